/*
 * Shows the receipt history with a filter panel, a detail view and a resend form. Filter changes
 * go straight to the list fragment, found by its class-name tag. Recreating a receipt runs
 * RecreateReceiptTask, then RegisterReceiptTask on its sticky result. The registration result
 * decides printing, pending cash receipts, error snackbars and the QR dialog. The id chosen for
 * sending is kept in a field and saved state until sendReceipt builds the resend request.
 */
package com.melrinia.cashdesk.mobile.views;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ResendReceiptRequest;
import com.melrinia.cashdesk.mobile.views.fragments.ReceiptDetailFragment;
import com.melrinia.cashdesk.mobile.views.fragments.ReceiptFilterFragment;
import com.melrinia.cashdesk.mobile.views.fragments.ReceiptListFragment;
import com.melrinia.cashdesk.mobile.views.fragments.ReceiptSendFragment;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.database2.ReceiptDao;

import app.task.RecreateReceiptTask;
import app.task.RegisterReceiptTask;
import app.task.SyncReceiptsTask;

import app.cardpay.azur.ReceiptQrDialog;

import app.util.PrintSettings;
import app.util.SnackbarUtils;

import print.jobs.PrintReceiptTask;

import receipt.request.ResendReceiptTask;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReceiptsHistoryActivity extends AbstractActivityWithDrawer implements ReceiptListFragment.ReceiptListListener,
        ReceiptFilterFragment.FilterCallback, ReceiptDetailFragment.ReceiptActionListener, ReceiptSendFragment.ReceiptSendCallback {

    /**
     * Set by onPrintRequested and read by sendReceipt; saved in onSaveInstanceState so it survives
     * recreation while the send form is open.
     */
    private String receiptId;

    private static final String STATE_RECEIPT_ID = "receiptId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityReceiptsHistory);

        // A fresh start places the list; after recreation the framework restores the fragments and
        // only the pending receipt id is read back.
        if (savedInstanceState == null) {
            replaceFragment(ReceiptListFragment.newInstance(), ViewIds.mainContainer);
        } else {
            receiptId = savedInstanceState.getString(STATE_RECEIPT_ID);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_RECEIPT_ID, receiptId);
    }

    @Override
    protected NavigationItem getNavigationItem() {
        return NavigationItem.RECEIPTS_HISTORY;
    }

    @Override
    public void onSyncRequested() {
        new SyncReceiptsTask(App.getInstance(), true).runAsync();
    }

    @Override
    public void onFilterRequested() {
        // Without the list fragment there are no current filters to show, so the request is
        // ignored.
        ReceiptListFragment list = (ReceiptListFragment) getSupportFragmentManager().findFragmentByTag(ReceiptListFragment.class.getName());
        if (list == null) {
            return;
        }

        // The filter panel is seeded with the list's current status, sync and type filters.
        showFragment(ReceiptFilterFragment.newInstance(list.getStatusFilter(), list.getSyncFilter(), list.getTypeFilter()), ViewIds.detailContainer);
    }

    @Override
    public void onCancelRequested() {
        // no-op
    }

    @Override
    public void onFiltersChanged(List statusFilter, List syncFilter, List receiptFilter) {
        ReceiptListFragment list = (ReceiptListFragment) getSupportFragmentManager().findFragmentByTag(ReceiptListFragment.class.getName());
        if (list == null) {
            return;
        }

        list.setStatusFilter(statusFilter);
        list.setSyncFilter(syncFilter);
        list.setTypeFilter(receiptFilter);
    }

    @Override
    public void onReceiptSelected(String receiptId) {
        showFragment(ReceiptDetailFragment.newInstance(receiptId), ViewIds.receiptDetailContainer);
    }

    @Override
    public void onPrintRequested(String receiptId) {
        this.receiptId = receiptId;

        // The send form opens with the default phone from resources already filled in.
        showFragment(ReceiptSendFragment.newInstance(receiptId, getString(StringIds.defaultPhone), true, null), ViewIds.detailContainer);
    }

    @Override
    public void onRecreateRequested(String receiptId) {
        new RecreateReceiptTask(receiptId).runAsync();
        // The task runs on its own; popping the back stack returns from the detail view at once,
        // and the result arrives as a sticky event.
        getSupportFragmentManager().popBackStack();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onReceiptRecreateResult(RecreateReceiptTask.RecreatedReceiptResult recreatedReceiptResult) {
        EventBus.getDefault().removeStickyEvent(recreatedReceiptResult);

        // A recreated receipt is registered again under the id reported by the recreate task.
        new RegisterReceiptTask(recreatedReceiptResult.getReceiptId()).runAsync();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onSyncResponse(SyncReceiptsTask.SyncResult result) {
        EventBus.getDefault().removeStickyEvent(result);

        if (result.success) {
            SnackbarUtils.showShortSnackbar(this, getString(StringIds.syncSuccess));
        } else {
            String errorMsg = result.error;
            // A failure without an error text falls back to the default sync error message.
            if (errorMsg == null) {
                errorMsg = getString(StringIds.syncErrorDefault);
            }
            SnackbarUtils.showIndefiniteSnackbar(this, errorMsg);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onKkmResult(RegisterReceiptTask.RegisterReceiptResult result) {
        EventBus.getDefault().removeStickyEvent(result);

        // A null id means the receipt could not be found, and no printing or QR output follows.
        if (result.getId() == null) {
            SnackbarUtils.showTimedSnackbar(this, getResources().getString(StringIds.receiptNotFound));
        } else {
            // Printing and queueing a pending cash receipt each need the matching setting and no
            // error text.
            if (PrintSettings.isTicketWithLinkPrint() && result.getError() == null) {
                new PrintReceiptTask(result.getId()).runAsync();
            }

            if (PrintSettings.isCashReceiptPrint() && result.getError() == null) {
                App.getInstance().addPendingReceipt(result.getId());
            }

            // For a failed registration, a generic timed message appears when there is no error
            // text; otherwise the error text stays on screen until dismissed.
            if (!result.isSuccess()) {
                if (result.getError() == null) {
                    SnackbarUtils.showTimedSnackbar(this, getResources().getString(StringIds.receiptSendError));
                } else {
                    SnackbarUtils.showIndefiniteSnackbar(this, "Ошибка: " + result.getError());
                }
            }

            // The QR dialog depends only on the setting, so it also appears after a failed
            // registration.
            if (PrintSettings.isQrOutputShown()) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                ReceiptQrDialog dialog = ReceiptQrDialog.newInstance(result.getId());
                dialog.show(fragmentManager, ReceiptQrDialog.class.getName());
            }
        }
    }

    @Override
    public void sendReceipt(String email, String phone) {
        // The send form is closed before the request is built.
        getSupportFragmentManager().popBackStack();

        ResendReceiptRequest request = new ResendReceiptRequest();
        // The receipt comes from the saved receiptId, and its server id is sent as a string.
        Receipt receipt = new ReceiptDao().findById(receiptId);
        request.setReceiptId(String.valueOf(receipt.getServerId()));
        request.setEmail(email);
        request.setPhone(phone);
        // The organization comes from the current trade object in App, not from the receipt.
        request.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());
        ResendReceiptTask task = new ResendReceiptTask(request);
        task.executeQuietly();
    }
}
