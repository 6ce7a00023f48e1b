/*
 * Shows a confirmation-code form for a phone number and hands the typed code to the host.
 * newInstance stores the phone number and request type in fields and also in the arguments, and
 * onCreate reads them back from the arguments. onViewCreated then binds the views, attaches the
 * click handlers and fills the phone field. It does these in that order because the handlers and
 * fillPhone use the bound fields. On submit, a non-blank code is passed to the host through
 * ConfirmCodeListener, together with the stored request type and phone number.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.util.FormValidators;
import app.util.RxUtils;

import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

public class ConfirmCodeFragment extends BaseInputFragment {

    /**
     * Bound in bindViews from the inflated layout, so it stays null until onViewCreated has run.
     */
    private Button submitButton;
    private TextView resendHint;
    private TextInputLayout phoneLayout;
    private TextInputLayout codeLayout;

    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARG_REQUEST_TYPE = "requestType";
    private static final String ARG_PHONE_NUMBER = "phoneNumber";

    private String requestType;
    private String phoneNumber;

    /**
     * The values are stored in fields and in the arguments, from which onCreate restores them
     * when the fragment is recreated. setRetainInstance in onCreate keeps them across
     * configuration changes.
     */
    public static ConfirmCodeFragment newInstance(String phoneNumber, String requestType) {
        final ConfirmCodeFragment confirmCodeFragment = new ConfirmCodeFragment();
        confirmCodeFragment.phoneNumber = phoneNumber;
        confirmCodeFragment.requestType = requestType;
        final Bundle args = new Bundle();
        args.putString(ARG_PHONE_NUMBER, phoneNumber);
        args.putString(ARG_REQUEST_TYPE, requestType);
        confirmCodeFragment.setArguments(args);
        return confirmCodeFragment;
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.confirmCodeTitle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        final Bundle args = getArguments();
        // Without arguments, for example when the fragment was built without newInstance, the
        // fields keep whatever values they already hold.
        if (args != null) {
            phoneNumber = args.getString(ARG_PHONE_NUMBER);
            requestType = args.getString(ARG_REQUEST_TYPE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragmentConfirmCode, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must come first, because setupListeners and fillPhone dereference the fields
        // it sets.
        bindViews();
        setupListeners();
        fillPhone();
    }


    private void bindViews() {
        phoneLayout = (TextInputLayout) findViewInRoot(ViewIds.phoneLayout);
        codeLayout = (TextInputLayout) findViewInRoot(ViewIds.codeLayout);
        submitButton = (Button) findViewInRoot(ViewIds.submitButton);
        resendHint = (TextView) findViewInRoot(ViewIds.resendCodeText);
    }


    private void setupListeners() {
        // Typing in the code field clears any error that checkBlank has put on it.
        FormValidators.clearErrorOnChange(codeLayout);

        addDisposable(RxUtils.clicksThrottled(submitButton)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        // checkBlank returns true for a blank field, so the host is called only
                        // with a non-empty code. callbackHost must implement ConfirmCodeListener,
                        // or this cast throws ClassCastException.
                        if (!FormValidators.checkBlank(codeLayout, getString(ResourceIds.errorRequired))) {
                            ((ConfirmCodeListener) callbackHost).confirmCode(requestType, phoneNumber,
                                    codeLayout.getEditText().getText().toString());
                        }
                    }
                }));

        addDisposable(RxUtils.clicksThrottled(resendHint)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {

                    }
                }));
    }


    private void fillPhone() {
        // The phone number is shown for reference. Focus moves to the code field, which is the
        // only input the submit handler reads.
        phoneLayout.getEditText().setText(phoneNumber);
        codeLayout.getEditText().requestFocus();
    }


    /**
     * Implemented by the host. It receives the request type and phone number from the arguments,
     * plus the code the user typed.
     */
    public interface ConfirmCodeListener {
        void confirmCode(String requestType, String phoneNumber, String responseCode);
    }

}
