/*
 * Builds a receipt from items the user adds and sends it with ReceiptSendTask.
 * ReceiptSettingsFragment shows the item list and calls back here to add, delete or save.
 * MsposCreateReceiptItemFragment is shown over it to build one item, which comes back through
 * onReceiptItemReady. The receipt and its item list are held here, and the whole list is pushed
 * back to the settings fragment after each change. A send result starts a new empty receipt.
 */
package com.melrinia.cashdesk.mobile.views;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.melrinia.cashdesk.client.bean.PaymentType;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptItem;
import com.melrinia.cashdesk.mobile.models.ReceiptType;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;
import com.melrinia.cashdesk.mobile.views.fragments.MsposCreateReceiptItemFragment;
import com.melrinia.cashdesk.mobile.views.fragments.ReceiptSettingsFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import resources.R;
import app.task.ReceiptSendTask;
import ui.BaseActivity;
import app.util.MoneyMath;
import app.util.SnackbarUtils;

public class MsposReceiptActivity extends BaseActivity implements ReceiptSettingsFragment.ReceiptSettingsCallback, MsposCreateReceiptItemFragment.ReceiptItemListener {

    private Receipt receipt;
    /**
     * Items in the order they were added. Positions from onDeleteRequested index into this list,
     * and this same list object is shown by the settings fragment and handed to ReceiptSendTask.
     */
    private List<ReceiptItem> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mspos_receipt);
        replaceFragment(ReceiptSettingsFragment.newInstance(), R.id.fragment_container);
        receipt = new Receipt();
        items = new ArrayList<>();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onReceiptPrinted(ReceiptSendTask.SendResult sendResult) {
        // Any SendResult resets the receipt, whatever it contains. The sticky copy is removed so
        // it is not delivered again when the activity registers again.
        EventBus.getDefault().removeStickyEvent(sendResult);
        receipt = new Receipt();
        // A new list is made instead of clearing the old one, so the list already handed to
        // ReceiptSendTask is left as it was.
        items = new ArrayList<>();
        getReceiptFragment().setItems(items);
    }

    @Override
    public void onDeleteRequested(int position) {
        // The position must be valid for the current list; an out-of-range index throws
        // IndexOutOfBoundsException.
        items.remove(position);
        getReceiptFragment().setItems(items);
    }

    @Override
    public void onAddRequested() {
        showFragment(MsposCreateReceiptItemFragment.newInstance(), R.id.fragment_container);
    }

    @Override
    public void onReceiptItemReady(ReceiptItem item) {
        // Popping the item fragment first returns to the settings fragment, which then receives
        // the longer list.
        getSupportFragmentManager().popBackStack();
        items.add(item);
        getReceiptFragment().setItems(items);
    }

    @Override
    public void onSaveRequested(ReceiptType receiptType, TaxSystemCode taxSystemCode, PaymentType paymentType, BigDecimal amount) {
        if(items.isEmpty()) {
            SnackbarUtils.showShortSnackbar(this, getString(R.string.noItemsText));
            return ;
        }

        // Type and tax code are written before the total is checked, so a rejected save still
        // leaves them on the receipt until the next save overwrites them.
        receipt.setReceiptType(receiptType);
        receipt.setTaxSystemCode(taxSystemCode);

        BigDecimal totalAmount = BigDecimal.ZERO;

        // Adds each item's discounted line total through MoneyMath.sumScaled2. For items of 100.00
        // and 50.50 the total is 150.50.
        for(ReceiptItem item : items)
            totalAmount = MoneyMath.sumScaled2(totalAmount, item.getPriceForAllDiscounted());

        // The entered amount may be more than the total but not less. With a total of 150.50, an
        // amount of 200 passes and 150 shows the snackbar.
        if(amount.compareTo(totalAmount) < 0) {
            SnackbarUtils.showShortSnackbar(this, getString(R.string.totalTooSmallText));
            return ;
        }

        receipt.setTotalAmount(totalAmount);

        amount.subtract(totalAmount);

        Map<String, BigDecimal> paymentInfo = new HashMap<>();
        // Only the chosen payment type is listed, keyed by its code as the driver reads it, and it
        // carries the receipt total rather than the amount entered.
        paymentInfo.put(String.valueOf(paymentType.getCode()), totalAmount);

        receipt.setPaymentAmountsInfo(paymentInfo);

        // The tendered amount is stored for the chosen payment type
        if(paymentType == PaymentType.CASH) {
            receipt.setCashAmount(amount);
        }
        else if(paymentType == PaymentType.CARD) {
            receipt.setCardAmount(amount);
        }

        ReceiptSendTask task = new ReceiptSendTask(receipt, items);
        task.execute();
    }

    private ReceiptSettingsFragment getReceiptFragment() {
        // Looks up the settings fragment by its class name used as the tag; a null lookup result
        // passes through the cast unchanged.
        Fragment f = getSupportFragmentManager().findFragmentByTag(ReceiptSettingsFragment.class.getName());
        return (ReceiptSettingsFragment) f;
    }
}
