package com.melrinia.cashdesk.mobile.views.fragments;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.textfield.TextInputLayout;

import app.util.AndroidUtils;
import app.util.CommonUtils;
import app.util.FormValidators;
import app.util.RxUtils;

import io.reactivex.functions.Consumer;

/**
 * Form for sending a receipt to the customer again, by phone and/or e-mail. The fields start with
 * the given values; the phone field is shown only when asked for. Sending hands the contacts to the
 * host's ReceiptSendCallback, which closes the form.
 */
public class ReceiptSendFragment extends BaseToolbarFragment {

    private static final String ARG_RECEIPT_ID = "RECEIPT_ID";
    private static final String ARG_PHONE = "PHONE";
    private static final String ARG_SHOW_PHONE = "SHOW_PHONE";
    private static final String ARG_EMAIL = "EMAIL";

    private TextInputLayout phoneLayout;
    private TextInputLayout emailLayout;

    public static ReceiptSendFragment newInstance(String receiptId, String phone, boolean showPhone, String email) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_RECEIPT_ID, receiptId);
        arguments.putString(ARG_PHONE, phone);
        arguments.putBoolean(ARG_SHOW_PHONE, showPhone);
        arguments.putString(ARG_EMAIL, email);

        ReceiptSendFragment fragment = new ReceiptSendFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.receipt_send_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_receipt_send, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        phoneLayout = (TextInputLayout) view.findViewById(R.id.phoneLayout);
        emailLayout = (TextInputLayout) view.findViewById(R.id.emailLayout);
        FormValidators.clearErrorOnChange(phoneLayout);
        FormValidators.clearErrorOnChange(emailLayout);

        if (getArguments().getBoolean(ARG_SHOW_PHONE)) {
            phoneLayout.getEditText().setText(getArguments().getString(ARG_PHONE));
        } else {
            phoneLayout.setVisibility(View.GONE);
        }
        emailLayout.getEditText().setText(getArguments().getString(ARG_EMAIL));

        addDisposable(RxUtils.clicksThrottled(view.findViewById(R.id.sendButton)).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                send();
            }
        }));
    }

    /**
     * A bare country code counts as no phone, as in the customer contacts dialog. At least one
     * contact is required, and each given one must be valid.
     */
    private void send() {
        String phone = phoneLayout.getVisibility() == View.VISIBLE ? phoneLayout.getEditText().getText().toString().trim() : "";
        if ("+7".equals(phone)) {
            phone = "";
        }
        String email = emailLayout.getEditText().getText().toString().trim();

        if (CommonUtils.isBlank(phone) && CommonUtils.isBlank(email)) {
            emailLayout.setError(getString(R.string.receipt_send_contacts_required));
            return;
        }
        if (!CommonUtils.isBlank(phone) && FormValidators.checkPhoneNumber(phoneLayout, getString(R.string.receipt_send_invalid_phone))) {
            return;
        }
        if (!CommonUtils.isBlank(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailLayout.setError(getString(R.string.receipt_send_invalid_email));
            return;
        }

        AndroidUtils.hideKeyboardForView(getView());
        ((ReceiptSendCallback) getActivity()).sendReceipt(
                CommonUtils.isBlank(email) ? null : email,
                CommonUtils.isBlank(phone) ? null : phone);
    }

    /**
     * Implemented by the host activity; it sends the receipt and closes the form.
     */
    public interface ReceiptSendCallback {
        void sendReceipt(String email, String phone);
    }
}
