/*
 * Receipt settings screen with three parts. It shows a list of items, has a button that asks the
 * host to add one, and offers a long-press context menu that asks the host to delete one. A form
 * of receipt type, tax system, payment type and amount is checked for blank fields and handed to
 * the host to save. Every action goes through ReceiptSettingsCallback on the attached host. Views
 * are bound after the base class has set up the toolbar, and click subscriptions are held as
 * disposables that the base class clears.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.FormValidators;
import app.util.MoneyMath;
import app.util.RxUtils;
import ui.ReceiptAdapter;

import com.melrinia.cashdesk.client.bean.PaymentType;
import com.melrinia.cashdesk.mobile.models.ReceiptType;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import widget.ChoiceSpinner;

import formatter.TaxSystemCodeFormatter;

public class ReceiptSettingsFragment extends BaseInputFragment {
    public interface ReceiptSettingsCallback {
        void onAddRequested();
        void onDeleteRequested(int viewPosition);
        void onSaveRequested(ReceiptType receiptType, TaxSystemCode taxSystemCode, PaymentType
                paymentType, BigDecimal sum);
    }

    private RecyclerView recyclerView;
    private FloatingActionButton addFab;
    private ReceiptAdapter adapter;
    private ChoiceSpinner<ReceiptType> receiptTypeSelector;
    private ChoiceSpinner<PaymentType> paymentTypeSelector;
    private ChoiceSpinner<TaxSystemCode> taxSystemSelector;
    /**
     * Adapter position of the last long-pressed row. onContextItemSelected reads it to know which
     * row the menu was opened for.
     */
    private int selectedPosition;
    private Button submitButton;
    private Toolbar toolbar;
    private TextInputLayout receiptTypeLayout, amountLayout, paymentTypeLayout, taxSystemLayout;

    private void bindViews(View view, Bundle savedState) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        submitButton = (Button) view.findViewById(R.id.button);
        receiptTypeLayout = (TextInputLayout)view.findViewById(R.id.receipt_type_layout);
        paymentTypeLayout = (TextInputLayout)view.findViewById(R.id.payment_type_layout);
        amountLayout = (TextInputLayout)view.findViewById(R.id.amount_layout);
        taxSystemLayout = (TextInputLayout)view.findViewById(R.id.tax_system_layout);

        // Runs after the base setupToolbar, so this title replaces the one set from getTitle on
        // the toolbar. The action bar still gets getTitle in onResume.
        toolbar.inflateMenu(R.menu.toolbar);
        toolbar.setTitle(getResources().getString(R.string.receipt_settings_title));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // Called directly, so the drawer depends only on the activity type and not on usesDrawer.
        setupDrawer(toolbar, savedState);


        recyclerView = (RecyclerView)view.findViewById(R.id.recycler);
        adapter = new ReceiptAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        addFab = (FloatingActionButton)view.findViewById(R.id.fab);

        // Only these four receipt types can be chosen here.
        receiptTypeSelector = new ChoiceSpinner<>(Arrays.asList
                        (ReceiptType.SALE, ReceiptType.SALE_RETURN, ReceiptType.PURCHASE, ReceiptType.PURCHASE_RETURN),
                receiptTypeLayout, ReceiptSettingsFragment::describeReceiptType);
        // Unlike receipt types, payment types and tax systems offer every enum constant.
        paymentTypeSelector = new ChoiceSpinner<>(PaymentType.values(), paymentTypeLayout, PaymentType::getDescription);
        taxSystemSelector = new ChoiceSpinner<>(TaxSystemCode.values(), taxSystemLayout, new TaxSystemCodeFormatter());

        // Registering the list is what lets showContextMenu in onItemContextRequested open the
        // menu built in onCreateContextMenu.
        registerForContextMenu(recyclerView);
        adapter.setItemLongClickListener(ReceiptSettingsFragment.this::onItemContextRequested);

        // Held through addDisposable so the base class clears the subscription with the view.
        addDisposable(
                RxUtils.clicksThrottled(addFab)
                        .subscribe(this::onFabClicked)
        );
    }

    public static ReceiptSettingsFragment newInstance() {
        ReceiptSettingsFragment result = new ReceiptSettingsFragment();
        return result;
    }
    private static String describeReceiptType(ReceiptType receiptType) {
        return receiptType.description;
    }
    private void onItemContextRequested(View view, int position) {
        // Stored before the menu opens, because onContextItemSelected runs later and gets no
        // position.
        selectedPosition = position;
        view.showContextMenu();
    }
    private void onFabClicked(Object click) {
        ((ReceiptSettingsCallback)callbackHost).onAddRequested();
    }
    private void onSubmitClicked(Object click) {
        String requiredMessage = getString(R.string.required_field_message);
        boolean validationFailed = false;
        // |= evaluates every check even after one fails, so each blank field gets its message in a
        // single pass.
        validationFailed |= FormValidators.checkBlank(
                receiptTypeLayout, requiredMessage
        );
        validationFailed |= FormValidators.checkBlank(
                taxSystemLayout, requiredMessage
        );
        validationFailed |= FormValidators.checkBlank(
                paymentTypeLayout, requiredMessage
        );
        validationFailed |= FormValidators.checkBlank(
                amountLayout, requiredMessage
        );
        // The selected values and the amount, parsed with MoneyMath.parseNumeric, reach the host
        // only when no check failed.
        if (!validationFailed) {
            ((ReceiptSettingsCallback) callbackHost)
                    .onSaveRequested(
                            receiptTypeSelector.getSelectedValue(),
                            taxSystemSelector.getSelectedValue(),
                            paymentTypeSelector.getSelectedValue(),
                            MoneyMath.parseNumeric(amountLayout.getEditText().getText().toString())
                    );
        }
    }

    public void setItems(List items) {adapter.setItems(items);}

    /**
     * The base class uses this for the toolbar before bindViews retitles it, and for the action
     * bar in onResume.
     */
    @Override
    protected String getTitle() {return getResources().getString(R.string.receipt_settings_name);}
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Copied before the callback so the reported position is the one the menu was opened for.
        int removedPosition = selectedPosition;

        if(item.getItemId() == R.id.delete) {
            ((ReceiptSettingsCallback)callbackHost).onDeleteRequested(removedPosition);
        }

        // Returns true for every item, so the selection is treated as handled even when it is not
        // delete.
        return true;
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu is inflated through the activity's inflater, and only its delete item is
        // handled.
        getActivity().getMenuInflater().inflate(R.menu.context_list_item, menu);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_receipt_settings, container, false);
        View parent = view.findViewById(R.id.parent);
        // Passing a root attaches the inflated list layout to the parent container, so its views
        // join this fragment's layout.
        inflater.inflate(R.layout.bl_list, (ViewGroup)parent);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews comes after the base onViewCreated, which sets rootView and runs the toolbar
        // hooks.
        bindViews(view, savedInstanceState);

        // Subscribed after bindViews, which is where submitButton is found.
        addDisposable(
                RxUtils.clicksThrottled(submitButton).subscribe(this::onSubmitClicked)
        );
    }
}
