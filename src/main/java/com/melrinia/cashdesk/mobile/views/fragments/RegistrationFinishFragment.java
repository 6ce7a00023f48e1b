/*
 * Finishes registration by asking for a password for a phone number already carried in a
 * RegistrationBean. newInstance keeps the bean in a field, and onCreate retains the instance so
 * the field survives configuration changes. onViewCreated binds the views, attaches the submit
 * handler and shows the phone number. When every check passes, submit builds a new
 * RegistrationBean from the original session id, phone and code plus the entered password. It
 * hands that bean to the host through RegistrationDataListener.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.resources.DimenIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.util.AndroidUtils;
import app.util.FormValidators;
import app.util.RxUtils;

import com.melrinia.cashdesk.mobile.models.RegistrationBean;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

public class RegistrationFinishFragment extends BaseInputFragment {
    /**
     * Set only by newInstance. fillPhone and submit both read it, so the fragment has to be
     * created through newInstance.
     */
    private RegistrationBean registrationData;

    public static RegistrationFinishFragment newInstance(RegistrationBean registrationData) {
        final RegistrationFinishFragment finishFragment = new RegistrationFinishFragment();
        finishFragment.registrationData = registrationData;
        return finishFragment;
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.registrationFinishTitle);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragmentRegistrationFinish, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
        setupListeners();
        fillPhone();
    }

    /**
     * Implemented by the host behind callbackHost. It receives the completed RegistrationBean.
     */
    public interface RegistrationDataListener {
        void submitRegistration(RegistrationBean registration);
    }


    private void setupListeners() {
        FormValidators.clearErrorOnChange(codeLayout);

        addDisposable(RxUtils.clicksThrottled(submitButton)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        submit();
                    }
                }));
    }

    private void bindViews() {
        phoneLayout = (TextInputLayout) findViewInRoot(ViewIds.phoneLayout);
        // Although the field is named codeLayout, it is bound to the new-password layout and holds
        // the password the user chooses.
        codeLayout = (TextInputLayout) findViewInRoot(ViewIds.newPasswordLayout);
        submitButton = (Button) findViewInRoot(ViewIds.submitButton);
    }

    private void fillPhone() {
        phoneLayout.getEditText().setText(registrationData.phoneNumber);
        codeLayout.requestFocus();
    }

    private void submit() {
        int minPasswordLength = getResources().getInteger(DimenIds.minPasswordLength);
        String requiredMsg = getString(ResourceIds.errorRequired);

        // The non-short-circuit | makes every check run, so each failing rule puts its own error
        // on the field instead of stopping at the first one.
        boolean isFormInvalid = FormValidators.checkBlank(codeLayout,
                requiredMsg)
                | FormValidators.checkInvalidCharacters(codeLayout,
                getString(ResourceIds.errorInvalidCharacters));

        // Length is checked as well. With a minimum of 6, for example, a 4-character password
        // fails here even when it is non-blank and uses only valid characters.
        if (FormValidators.checkMinLength(codeLayout,
                getString(ResourceIds.errorMinLength, minPasswordLength),
                minPasswordLength)
                | isFormInvalid) {
            return;
        }

        ((RegistrationDataListener) callbackHost).submitRegistration(new RegistrationBean(registrationData.sessionId, registrationData.phoneNumber,
                registrationData.code, codeLayout.getEditText().getText().toString()));
        // The keyboard is hidden only after the host has been given the data.
        AndroidUtils.hideKeyboardForView(getView());
    }

    private TextInputLayout phoneLayout;
    private TextInputLayout codeLayout;
    private Button submitButton;
}
