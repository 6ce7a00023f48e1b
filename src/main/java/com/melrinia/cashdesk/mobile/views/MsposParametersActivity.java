/*
 * Shows and edits the cash register's organization and connection parameters. onCreate builds the
 * form and at once starts KktParametersGetTask; a sticky KktTask.TaskResult that carries a value
 * fills the seven fields. The save button reads the same seven fields back into a
 * KktParametersInfo and runs KktParametersSetTask, with no check of the text.
 */
package com.melrinia.cashdesk.mobile.views;

import app.task.KktParametersGetTask;
import app.task.KktParametersSetTask;
import app.task.KktTask;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.util.RxUtils;

import com.melrinia.cashdesk.mobile.models.KktParametersInfo;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ui.BaseActivity;

public class MsposParametersActivity extends BaseActivity {

    private TextInputLayout orgNameLayout;
    private TextInputLayout orgAddressLayout;
    private TextInputLayout physicalAddressLayout;
    private TextInputLayout senderEmailLayout;
    private TextInputLayout fnsServerLayout;

    private TextInputLayout cashierTaxIdLayout;
    private TextInputLayout vendingSerialLayout;
    private Button saveButton;

    private void bindSaveButton() {
        Consumer<Object> lamda = new Consumer<Object>() {
            @Override
            public void accept(Object o) {
               // The constructor arguments are positional, so they stay in the same order as the
               // fields: organization name, organization address, physical address, sender email,
               // fnsServer, cashier tax id, vending serial.
               new KktParametersSetTask(new KktParametersInfo(
                       orgNameLayout.getEditText().getText().toString(),
                       orgAddressLayout.getEditText().getText().toString(),
                       physicalAddressLayout.getEditText().getText().toString(),
                       senderEmailLayout.getEditText().getText().toString(),
                       fnsServerLayout.getEditText().getText().toString(),
                       cashierTaxIdLayout.getEditText().getText().toString(),
                       vendingSerialLayout.getEditText().getText().toString()
               )).runAsync();
            }
        };
        // Taps go through a throttled click stream, kept with addDisposable.
        addDisposable(RxUtils.clicksThrottled(saveButton).subscribe(lamda));
    }

    private void findViews() {
        orgNameLayout = (TextInputLayout) findViewById(ViewIds.text_input_org_name);
        orgAddressLayout = (TextInputLayout) findViewById(ViewIds.text_input_org_address);
        physicalAddressLayout = (TextInputLayout) findViewById(ViewIds.text_input_physical_address);
        senderEmailLayout = (TextInputLayout) findViewById(ViewIds.text_input_sender_email);
        fnsServerLayout = (TextInputLayout) findViewById(ViewIds.text_input_fns_server);
        cashierTaxIdLayout = (TextInputLayout) findViewById(ViewIds.text_input_cashier_tax_id);
        vendingSerialLayout = (TextInputLayout) findViewById(ViewIds.text_input_vending_serial);

        saveButton = (Button) findViewById(ViewIds.button_save);
    }

    /**
     * Copies each parameter into its field; TextView.setText shows a null value as an empty field.
     */
    private void fillFields(KktParametersInfo parameters) {
        orgNameLayout.getEditText().setText(parameters.getOrgName());
        orgAddressLayout.getEditText().setText(parameters.getOrgAddress());
        physicalAddressLayout.getEditText().setText(parameters.getPhysicalAddress());
        senderEmailLayout.getEditText().setText(parameters.getSenderEmail());
        fnsServerLayout.getEditText().setText(parameters.getFnsServerAddress());
        cashierTaxIdLayout.getEditText().setText(parameters.getCashierTaxId());
        vendingSerialLayout.getEditText().setText(parameters.getVendingSerial());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The generic container layout is set first and the parameters form is inflated into its
        // content_container before findViews looks up the fields.
        setContentView(LayoutIds.activity_container);
        LayoutInflater inflater = getLayoutInflater();

        inflater.inflate(LayoutIds.activity_mspos_parameters,
                (ViewGroup) findViewById(ViewIds.content_container));

        setupToolbarWithSubtitle(getString(StringIds.kkt_parameters_title), getString(StringIds.kkt_parameters_subtitle), true).setNavigationIcon(DrawableIds.ic_arrow_back_black_24px);
        findViews();
        bindSaveButton();
        // Started after findViews, so the fields exist when fillFields runs on the result.
        new KktParametersGetTask().runAsync();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onParametersReaded(KktTask.TaskResult taskResult) {
        // Removing the sticky event keeps it from being delivered again, for example after the
        // screen is recreated.
        EventBus.getDefault().removeStickyEvent(taskResult);
        // A result without a value leaves the fields as they are; otherwise the value is cast to
        // KktParametersInfo.
        if (taskResult.getValue() != null) {
            fillFields((KktParametersInfo) taskResult.getValue());
        }
    }
}
