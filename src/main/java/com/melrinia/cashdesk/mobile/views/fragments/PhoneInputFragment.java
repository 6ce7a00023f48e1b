/*
 * Asks for a phone number, prefilled from the value given to newInstance, and passes the field
 * text to the host's PhoneSubmitListener once it passes the format and required checks.
 * onViewCreated finds the views, attaches formatting, filters and the throttled submit, then fills
 * in the number.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import app.filter.PhoneNumberFilter;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.FormValidators;
import app.util.RxUtils;

public class PhoneInputFragment extends BaseInputFragment {
	private TextInputLayout phoneLayout;
	private Button submitButton;
	/**
	 * Kept only in this field and never placed in arguments or saved state; null leaves the field
	 * empty.
	 */
	private String initialPhone;

	public static PhoneInputFragment newInstance(final String initialPhone) {
		final PhoneInputFragment fragment = new PhoneInputFragment();
		fragment.initialPhone = initialPhone;
		return fragment;
	}

	private void setupListeners() {
		FormValidators.clearErrorOnChange(phoneLayout);
		// Formats digits as they are typed, while the filters limit what can be entered; both act
		// on text set later by fillPhone.
		phoneLayout.getEditText().addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		phoneLayout.getEditText().setFilters(PhoneNumberFilter.createFilters());

		addDisposable(RxUtils.clicksThrottled(submitButton).subscribe(new Consumer<Object>() {
			@Override public void accept(final Object ignored) {
				// The | runs both checks even when the first fails, so either error can appear;
				// true from either one stops the submit.
				if (FormValidators.checkPhoneNumber(phoneLayout, getString(ResourceIds.errorPhone))
						| FormValidators.checkBlank(phoneLayout, getString(ResourceIds.errorRequired))
						) {
					return;
				}
				((PhoneSubmitListener) callbackHost).onPhoneSubmitted(
						phoneLayout.getEditText().getText().toString());
			}
		}));
	}

	private void findViews() {
		phoneLayout = (TextInputLayout) findViewInRoot(ViewIds.phoneInput);
		submitButton = (Button) findViewInRoot(ViewIds.submitButton);
	}

	/**
	 * Runs after setupListeners, so the initial number passes through the formatting watcher and
	 * filters as it is set; the cursor then moves to the end.
	 */
	private void fillPhone() {
		if (initialPhone != null) {
			phoneLayout.getEditText().setText(initialPhone);
		}
		phoneLayout.getEditText().setSelection(phoneLayout.getEditText().length());
	}

	@Override
	protected String getTitle() {
		return getString(ResourceIds.phoneInputTitle);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(StringIds2.phoneInputLayout, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		findViews();
		setupListeners();
		fillPhone();
	}

	public interface PhoneSubmitListener {
		void onPhoneSubmitted(final String phone);
	}
}
