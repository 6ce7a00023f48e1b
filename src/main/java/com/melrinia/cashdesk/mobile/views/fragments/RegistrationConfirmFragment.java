/*
 * Shows the login from a RegistrationInfo and asks for a confirmation code. On submit it stores
 * the code in that same object and passes it to the host's ConfirmListener. The info is given only
 * through newInstance and kept in a plain field, not in fragment arguments.
 * setRetainInstance(true) keeps this instance, and so the field, across configuration changes.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;

import com.melrinia.cashdesk.mobile.models.RegistrationInfo;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import app.util.FormValidators;
import app.util.RxUtils;

public class RegistrationConfirmFragment extends BaseInputFragment {
    private RegistrationInfo registrationInfo;

    /**
     * The info must be non-null, because onViewCreated reads its user info immediately.
     */
    public static RegistrationConfirmFragment newInstance(RegistrationInfo registrationInfo) {
        RegistrationConfirmFragment fragment = new RegistrationConfirmFragment();
        fragment.registrationInfo = registrationInfo;
        return fragment;
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.registrationConfirmTitle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(StringIds2.fragmentRegistrationConfirm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final EditText loginEdit = (EditText) view.findViewById(ViewIds.loginInput);
        Button submit = (Button) view.findViewById(ViewIds.confirmButton);
        final TextInputLayout codeLayout = (TextInputLayout) view.findViewById(ViewIds.confirmationCodeInput);

        // The formatting watcher is added before setText, so the login loaded below is formatted
        // as a phone number too.
        loginEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        loginEdit.setText(registrationInfo.getUserInfo().getLogin());

        FormValidators.clearErrorOnChange(codeLayout);

        addDisposable(RxUtils.clicksThrottled(submit).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                String errorMessage = getString(ResourceIds.errorFieldRequired);
                // checkBlank returns true on an empty code and puts the message on the layout.
                // Submission then stops there, and the error is cleared on the next edit.
                if (FormValidators.checkBlank(codeLayout, errorMessage)) { return; }

                // The shared RegistrationInfo is changed in place, and the code is stored exactly
                // as typed, before the same object goes to the host.
                registrationInfo.setConfirmationCode(codeLayout.getEditText().getText().toString());
                ((ConfirmListener) callbackHost).onConfirm(registrationInfo);
            }
        }));
    }

    public interface ConfirmListener {
        public void onConfirm(RegistrationInfo info);
    }
}
