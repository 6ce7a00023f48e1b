/*
 * Collects a new user's phone, names, password and optional INN, validates them and hands a
 * RegistrationInfo to the host through RegistrationListener. All the wiring happens in
 * onViewStateRestored: it looks up the views through the activity, formats and filters the phone
 * input, and attaches the click handlers. On submit, every field check runs first and then the INN
 * length rule is applied. A phone whose login already exists in the local user table is refused.
 * Only then are the User and RegistrationInfo built and the host called.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import app.database2.UserDao;
import app.filter.PhoneNumberFilter;
import app.resources.DimenIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.util.AndroidUtils;
import app.util.CommonUtils;
import app.util.FormValidators;
import app.util.RxUtils;

import com.melrinia.cashdesk.mobile.models.RegistrationInfo;
import com.melrinia.cashdesk.mobile.models.User;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

public class RegistrationFragment extends BaseInputFragment {

    public static RegistrationFragment newInstance(){
        final RegistrationFragment registrationFragment = new RegistrationFragment();
        return registrationFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragmentRegistration, container, false);

    }

    public interface RegistrationListener {
        void submitRegistration(RegistrationInfo registrationInfo);
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.registrationTitle);
    }


    /**
     * This runs after the views have restored their saved text, so the cursor placement below also
     * applies to a restored phone number. The handlers are attached again each time it runs.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);


        // Views are found through the activity rather than the fragment root, so the first view in
        // the activity's hierarchy with each id is used.
        final TextInputLayout phoneNumberLayout = (TextInputLayout) getActivity().findViewById(ViewIds.phoneNumberLayout);

        final TextInputLayout surnameLayout = (TextInputLayout) getActivity().findViewById(ViewIds.lastNameLayout);
        final TextInputLayout middleNameLayout = (TextInputLayout) getActivity().findViewById(ViewIds.patronymicLayout);
        final TextInputLayout nameLayout = (TextInputLayout) getActivity().findViewById(ViewIds.firstNameLayout);


        final TextInputLayout passwordLayout = (TextInputLayout) getActivity().findViewById(ViewIds.passwordLayout);
        final TextInputLayout innLayout = (TextInputLayout) getActivity().findViewById(ViewIds.innLayout);

        final CheckBox acceptCheck = (CheckBox) getActivity().findViewById(ViewIds.acceptCheckBox);
        // Lets links inside the checkbox text respond to taps.
        acceptCheck.setMovementMethod(LinkMovementMethod.getInstance());

        final Button submitButton = (Button) getActivity().findViewById(ViewIds.registerButton);

        // Moves the cursor to the end of the current phone text before the formatter and the input
        // filters are attached.
        phoneNumberLayout.getEditText().setSelection(phoneNumberLayout.getEditText().getText().length());
        phoneNumberLayout.getEditText().addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        phoneNumberLayout.getEditText().setFilters(PhoneNumberFilter.createFilters());

        FormValidators.clearErrorOnChange(phoneNumberLayout);
        FormValidators.clearErrorOnChange(surnameLayout);
        FormValidators.clearErrorOnChange(nameLayout);
        FormValidators.clearErrorOnChange(middleNameLayout);
        FormValidators.clearErrorOnChange(passwordLayout);
        FormValidators.clearErrorOnChange(innLayout);


        // Any click on the checkbox clears the error that checkChecked may have set on it.
        addDisposable(RxUtils.clicksThrottled(acceptCheck)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object ignored) {
                        acceptCheck.setError(null);
                    }
                }));

        addDisposable(RxUtils.clicksThrottled(submitButton)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        int minPasswordLength = getResources().getInteger(DimenIds.minPasswordLength);
                        int innLength = getResources().getInteger(DimenIds.innLength);
                        String requiredMsg = getString(ResourceIds.errorRequired);

                        // Joined with the non-short-circuit |, so every check runs and marks its
                        // own field instead of stopping at the first failure. Middle name and INN
                        // are not part of this result.
                        boolean isFormInvalid = FormValidators.checkPhoneNumber(phoneNumberLayout,
                                getString(ResourceIds.errorPhoneNumber))
                                | FormValidators.checkInvalidCharacters(passwordLayout,
                                        getString(ResourceIds.errorInvalidCharacters))
                                | FormValidators.checkMinLength(passwordLayout,
                                        getString(ResourceIds.errorMinLength, minPasswordLength),
                                        minPasswordLength)
                                | FormValidators.checkChecked(acceptCheck,
                                        getString(ResourceIds.errorAcceptTerms))

                                | FormValidators.checkBlank(phoneNumberLayout,
                                        requiredMsg)
                                | FormValidators.checkBlank(nameLayout,
                                        requiredMsg)
                                | FormValidators.checkBlank(surnameLayout,
                                        requiredMsg)
                                | FormValidators.checkBlank(passwordLayout,
                                        requiredMsg);

                        // The INN is optional, but when given it must have the exact length
                        if (CommonUtils.isBlank(innLayout.getEditText().getText().toString())) {
                            // With a blank INN, only the checks above decide whether to stop.
                            if (isFormInvalid) {
                                return;
                            }
                        } else if (innLayout.getEditText().getText().toString().length() != innLength) {
                            // A non-blank INN of the wrong length sets its error and stops, even
                            // when everything else is valid. If the length resource were 12, for
                            // example, a 10-character entry would fail here. An INN of the correct
                            // length falls through to the general result.
                            innLayout.setError(getString(ResourceIds.errorInnLength,innLength));
                            return;
                        } else if (isFormInvalid) {
                            return;
                        }

                        final UserDao userDao = new UserDao();

                        // This lookup runs only for a form that passed validation. It searches the
                        // login column for the phone text passed through
                        // CommonUtils.stripPhoneChars. If a user is found, a dialog is shown and
                        // registration stops.
                        if (userDao.findUniqueByColumn("login",
                                CommonUtils.stripPhoneChars(phoneNumberLayout.getEditText().getText().toString())) != null) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(ResourceIds.userExistsTitle))
                                    .setMessage(getString(ResourceIds.userExistsMessage))
                                    .setPositiveButton(getString(ResourceIds.ok), null)
                                    .show();
                            return;
                        }

                        final RegistrationInfo registrationInfo = new RegistrationInfo();
                        final User userInfo = new User();
                        // Each field's text is copied as it stands, so middle name and INN may be
                        // empty strings.
                        userInfo.setLogin(phoneNumberLayout.getEditText().getText().toString());
                        userInfo.setFirstName(nameLayout.getEditText().getText().toString());
                        userInfo.setLastName(surnameLayout.getEditText().getText().toString());
                        userInfo.setPatronymic(middleNameLayout.getEditText().getText().toString());
                        userInfo.setPassword(passwordLayout.getEditText().getText().toString());
                        userInfo.setInn(innLayout.getEditText().getText().toString());
                        registrationInfo.setUserInfo(userInfo);

                        // The keyboard is hidden before the host receives the registration.
                        AndroidUtils.hideKeyboardForView(getView());

                        ((RegistrationListener) callbackHost).submitRegistration(registrationInfo);
                    }
                }));
    }
}
