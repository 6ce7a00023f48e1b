/*
 * Shows the cashier slots stored on the cash register identified by the intent's "id" extra, and
 * lets the user name or clear a slot or reset them all. The names offered come from the users
 * linked to the current trade object. Async tasks post their results as sticky EventBus events to
 * onLoadedKkmInfo, which rebuilds the list, updates one slot, or lists again after a reset. The
 * cashier list is saved to the instance state as JSON and rebuilt from there on restore.
 */
package com.melrinia.cashdesk.mobile.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CashierAdapter;
import app.database2.BaseTable;
import app.database2.TradeObjectMemberLinkDao;
import app.database2.UserDao;
import json.JsonUtils;
import app.resources.LayoutIds;
import resources.MenuIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.task.KktTask;
import app.task.ListCashiersTask;
import app.task.ResetCashiersTask;
import app.task.SetCashierTask;
import app.util.AlertDialogs;
import app.util.CommonUtils;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.kkt.bean.CashierInfo;
import com.melrinia.cashdesk.mobile.models.TradeObject;
import com.melrinia.cashdesk.mobile.models.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ui.BaseActivity;

public class CashiersInfoActivity extends BaseActivity {

    private TextView emptyView;
    private RecyclerView cashiersList;
    private RecyclerView.LayoutManager layoutManager;
    private CashierAdapter cashiersAdapter;
    private List<CashierInfo> cashiers;
    private List<String> userNames;


    /**
     * The list is registered for a context menu, which onCreateContextMenu fills for the slot the
     * adapter marks as selected.
     */
    private void setupViews() {

        setupToolbarWithSubtitle(
                getString( ResourceIds.cashiersTitle ),
                getString( ResourceIds.cashiersSubtitle ),
                true
        );

        cashiersList = findViewById(ViewIds.cashiersList);
        layoutManager = new LinearLayoutManager(this);
        cashiersList.setLayoutManager(layoutManager);
        cashiersList.setNestedScrollingEnabled(false);

        registerForContextMenu( cashiersList );

        emptyView = findViewById(ViewIds.emptyText);
    }


    private void setupAdapter() {

        cashiersAdapter = new CashierAdapter(cashiers);
        cashiersList.setAdapter(cashiersAdapter);
    }


    /**
     * Collects the full name of each user linked to the current trade object; the order follows
     * the iteration order of the returned Set.
     */
    private void loadUserNames() {

        TradeObject to = App.getInstance().getCurrentTradeObject();
        TradeObjectMemberLinkDao tradeObjectDao = new TradeObjectMemberLinkDao();
        BaseTable<User> usersDao = new UserDao();

        Set<String> linkedUsers = tradeObjectDao.getUserIdsByTradeObject(to.getId());
        userNames = new ArrayList<>();

        for (String uid : linkedUsers) {
            User user = usersDao.findById(uid);
            userNames.add(user.getFio());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityViewContainer);
        getLayoutInflater().inflate(LayoutIds.cashiersInfoContent, (ViewGroup) findViewById(ViewIds.contentContainer));

        setupViews();

        // The local user names are loaded before the async cashier list is requested from the
        // device.
        if (cashiers == null) {

            loadUserNames();
            new ListCashiersTask(getIntent().getStringExtra( "id" )).runAsync();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The cashier list is stored as JSON under the class's simple name, the same key
        // onRestoreInstanceState reads.
        outState.putString( CashierInfo.class.getSimpleName(), JsonUtils.toJson(cashiers) );
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {

            cashiers = JsonUtils.fromJson(savedInstanceState.getString( CashierInfo.class.getSimpleName() ), CashierInfo.class);

            // A missing or unparsable saved value becomes an empty list, so the adapter always
            // gets a non-null list.
            if ( cashiers == null ) {
                cashiers = new ArrayList<>();
            }

            setupAdapter();
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu is built only for the cashier list, and only once user names are loaded.
        if (v.getId() == ViewIds.cashiersList && userNames != null) {

            String cashierName = cashiers.get( cashiersAdapter.getSelectedPosition() ).getName();
            // A blank name becomes null, and any other name is trimmed, so an all-space slot
            // counts as empty.
            cashierName = CommonUtils.isEmpty( cashierName ) ? null : cashierName.trim();

            // An empty slot offers every user name that no cashier holds yet; for example, with
            // users A and B and A already assigned, only B is listed. A named slot offers a single
            // "unnamed" item, which clears it.
            if ( CommonUtils.isEmpty( cashierName ) ) {

                menu.setHeaderTitle( App.getInstance().getString( ResourceIds.selectCashierTitle ) );

                nextName: for (String name : userNames) {

                    for (CashierInfo cashier : cashiers) {
                        if ( name.equals(cashier.getName()) ) {
                            // The labeled continue skips this name as soon as any cashier already
                            // has it.
                            continue nextName;
                        }
                    }

                    menu.add( name );
                }
            }
            else {

                menu.add( getString( ResourceIds.unnamedCashier ) );
            }
        }
    }


    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLoadedKkmInfo(
            KktTask.TaskResult result) {

        // The subscription is sticky, so a result posted before registration still arrives. It is
        // then removed so it is not delivered twice.
        EventBus.getDefault().removeStickyEvent(result);

        if (result.getValue() != null) {

            emptyView.setVisibility(View.GONE);

            // The value's type decides the action: a List is the full slot list, a CashierInfo is
            // one changed slot, and an EmptyResult follows a reset.
            if ( result.getValue() instanceof List ) {

                cashiers = (List<CashierInfo>) result.getValue();
                setupAdapter();
            }
            else if ( result.getValue() instanceof CashierInfo ) {

                CashierInfo newCashier = (CashierInfo) result.getValue();
                // Only the name at the returned position changes, and the adapter redraws in
                // place.
                cashiersAdapter.getCashier( newCashier.getPosition() ).setName(newCashier.getName());
                cashiersAdapter.notifyDataSetChanged();
            }
            else if (result.getValue() instanceof ResetCashiersTask.EmptyResult) {

                // кассиры обнулены, получаем список заново
                new ListCashiersTask( getIntent().getStringExtra( "id" ) ).runAsync();
            }
        }
        else {

            // A null result shows the empty text instead of the list.
            emptyView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(MenuIds.cashiersInfo, menu);
        return true;
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The request targets the slot selected when the menu opened. Its name stays unset when
        // the "unnamed" item was chosen, so the slot is cleared.
        CashierInfo cashier = new CashierInfo();
        cashier.setPosition(cashiersAdapter.getSelectedPosition());

        if ( !item.getTitle().toString().equals( getString( ResourceIds.unnamedCashier ) ) ) {

            cashier.setName(item.getTitle().toString());
        }

        new SetCashierTask( getIntent().getStringExtra( "id" ) , cashier).runAsync();

        // Returning false leaves the context menu event to normal processing.
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == ViewIds.resetCashiers) {

            // The reset runs only after the user confirms. Its EmptyResult then triggers a fresh
            // listing in onLoadedKkmInfo.
            AlertDialogs.showConfirm(this, ResourceIds.confirmResetMessage, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new ResetCashiersTask( getIntent().getStringExtra( "id" ) ).runAsync();
                }
            });

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
