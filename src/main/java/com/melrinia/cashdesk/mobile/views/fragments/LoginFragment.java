/*
 * A login screen that checks the phone and password fields and warns when the phone already
 * belongs to a stored user. It then passes the credentials and the set-PIN switch to the host
 * through LoginActions. It also offers registration, a phone-entered action, a demo sign-in shown
 * only when no users are stored, a hint link opened by ACTION_VIEW and a support email menu item.
 * The field texts and the switch are saved in onSaveInstanceState and written back in
 * onViewCreated, before the formatting watcher is attached.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.melrinia.cashdesk.mobile.application.App;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import app.database2.UserDao;
import app.filter.PhoneNumberFilter;
import app.resources.ColorIds;
import app.resources.LayoutIds2;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.AlertDialogs;
import app.util.AndroidUtils;
import app.util.CommonUtils;
import app.util.FormValidators;
import app.util.Logger;
import app.util.RxUtils;

public class LoginFragment extends BaseInputFragment {
	private TextInputLayout phoneLayout;
	private TextInputLayout passwordLayout;
	private TextView hintView;
	private Switch setPinSwitch;
	private Button demoButton;

	/**
	 * Set only by newInstance. After the system recreates the fragment, this field is back to
	 * false and only the arguments still hold the flag.
	 */
	private boolean root;

	public static LoginFragment newInstance(final boolean root) {
		final LoginFragment fragment = new LoginFragment();
		fragment.root = root;
		// The flag also goes into the arguments, because the arguments survive recreation and the
		// field does not.
		final Bundle args = new Bundle();
		args.putBoolean("root", root);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected String getTitle() {
		return getString(ResourceIds.loginTitle);
	}

	@Override
	protected boolean isHomeAsUpEnabled() {
		// The arguments win; the field is used as the default when there are no arguments or the
		// key is missing.
		return getArguments() != null ? getArguments().getBoolean("root", root) : root;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(LayoutIds2.loginMenu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Needed for onCreateOptionsMenu to be called, so that the support email item appears.
		setHasOptionsMenu(true);
		final View view = inflater.inflate(StringIds2.loginLayout, container, false);
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == ViewIds.supportEmailItem) {
			// Builds a mailto URI for the support address. The extras repeat the address and add
			// the subject and a body formatted with one parameter.
			final Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto", getString(ResourceIds.supportEmail), null));

			// When no app can handle the mailto intent, the address is shown in a message dialog
			// instead.
			if (AndroidUtils.hasActivityForIntent(getActivity(), mailIntent)) {
				mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(ResourceIds.supportEmail) });
				mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(ResourceIds.supportEmailSubject));
				mailIntent.putExtra(Intent.EXTRA_TEXT, getString(ResourceIds.supportEmailText, getString(ResourceIds.supportEmailTextParam)));
				// A chooser with an empty title. It is started from the application instance
				// rather than the activity, so FLAG_ACTIVITY_NEW_TASK is required.
				final Intent sendIntent = Intent.createChooser(mailIntent, "")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getInstance().startActivity(sendIntent);
			} else {
				AlertDialogs.showMessage(getActivity(), String.format("Email: %s", getString(ResourceIds.supportEmail)), null);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the raw field texts, formatting included, and the switch state; onViewCreated
		// writes them back.
		outState.putString("phone", phoneLayout.getEditText().getText().toString());
		outState.putString("password", passwordLayout.getEditText().getText().toString());
		outState.putBoolean("setPin", setPinSwitch.isChecked());
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		hintView = (TextView) getActivity().findViewById(ViewIds.linkHint);
		phoneLayout = (TextInputLayout) getActivity().findViewById(ViewIds.loginPhone);
		passwordLayout = (TextInputLayout) getActivity().findViewById(ViewIds.loginPassword);
		setPinSwitch = (Switch) getActivity().findViewById(ViewIds.setPinSwitch);
		demoButton = (Button) getActivity().findViewById(ViewIds.demoButton);

		// Colors the hint text from the seventh character on
		final SpannableString spannableString = new SpannableString(getString(ResourceIds.linkHint));
		// The span runs from index 6 to the end, so setSpan throws when the hint string is shorter
		// than six characters.
		spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), ColorIds.linkColor)),
				6, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		hintView.setText(spannableString);

		// Restored before the formatting watcher and filters are added below, so the saved text is
		// set as it was saved.
		if (savedInstanceState != null) {
			phoneLayout.getEditText().setText(savedInstanceState.getString("phone"));
			passwordLayout.getEditText().setText(savedInstanceState.getString("password"));
			setPinSwitch.setChecked(savedInstanceState.getBoolean("setPin"));
		}

		// The demo button is made visible only when the user table has no rows; otherwise it keeps
		// the visibility set in the layout.
		if (new UserDao().count() == 0) {
			demoButton.setVisibility(View.VISIBLE);
		}

		final Button signInButton = (Button) getActivity().findViewById(ViewIds.signInButton);

		addDisposable(RxUtils.clicksThrottled(hintView).subscribe(new Consumer<Object>() {
			@Override public void accept(final Object ignored) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(ResourceIds.linkUrl)));
				// When no app can open the link, the exception is only logged and nothing is shown
				// to the user.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Logger.logThrowable(e);
				}
			}
		}));

		// Puts the cursor at the end of any restored number.
		phoneLayout.getEditText().setSelection(phoneLayout.getEditText().getText().length());
		phoneLayout.getEditText().addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		phoneLayout.getEditText().setFilters(PhoneNumberFilter.createFilters());
		FormValidators.clearErrorOnChange(phoneLayout);
		FormValidators.clearErrorOnChange(passwordLayout);

		addDisposable(RxUtils.clicksThrottled(signInButton).subscribe(new Consumer<Object>() {
			@Override public void accept(final Object ignored) {

				// Both values are read before the confirmation dialog opens, so edits made while
				// it is showing are not used.
				final String phone = phoneLayout.getEditText().getText().toString();
				final String password = passwordLayout.getEditText().getText().toString();

				// The non-short-circuit | runs all three checks, so every failing field shows its
				// error at once. Each check returns true on failure, as the early return shows.
				// For example, an empty phone and an empty password flag both fields.
				if (FormValidators.checkBlank(phoneLayout, getString(ResourceIds.errorRequired))
						| FormValidators.checkPhoneNumber(phoneLayout,
						getString(ResourceIds.errorPhone)) | FormValidators.checkBlank(passwordLayout, getString(ResourceIds.errorRequired))) {
					return;
				}

				AndroidUtils.hideKeyboardForView(getView());

				// The lookup uses the phone with formatting characters stripped, so a formatted
				// entry can match the stored login. A match asks for confirmation before signIn,
				// and the negative button only cancels the dialog.
				if (new UserDao().findUniqueByColumn("login",
						CommonUtils.stripPhoneChars(phoneLayout.getEditText().getText().toString())) != null) {
					new AlertDialog.Builder(getActivity())
							.setTitle(getString(ResourceIds.existingUserTitle))
							.setMessage(getString(ResourceIds.existingUserMessage))
							.setPositiveButton(getString(ResourceIds.dialogPositive),
									new DialogInterface.OnClickListener() {
										// Sends the phone as typed, formatting included, with the
										// password and the switch state as it is when the button
										// is pressed.
										@Override
										public void onClick(final DialogInterface dialog,
																		final int which) {
											((LoginActions) callbackHost).signIn(phone, password, setPinSwitch.isChecked());
										}
									})
							.setNegativeButton(getString(ResourceIds.dialogNegative),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog,
																		final int which) {
											dialog.cancel();
										}
									})
							.show();
				} else {
					((LoginActions) callbackHost).signIn(phone, password, setPinSwitch.isChecked());
				}
			}
		}));

		addDisposable(RxUtils.clicksThrottled(getActivity().findViewById(ViewIds.registerButton)).subscribe(new Consumer<Object>() {
			@Override public void accept(final Object ignored) {
				((LoginActions) callbackHost).onRegisterClick();
			}
		}));

		addDisposable(RxUtils.clicksThrottled(getActivity().findViewById(ViewIds.phoneEnteredButton)).subscribe(new Consumer<Object>() {
			@Override public void accept(final Object ignored) {
				// Passes the raw field text with no validation, unlike sign-in.
				final String phone = phoneLayout.getEditText().getText().toString();
				((LoginActions) callbackHost).onPhoneEntered(phone);
			}
		}));

		// Signs in with fixed demo credentials and never sets a PIN.
		addDisposable(RxUtils.clicksThrottled(demoButton).subscribe(new Consumer<Object>() {
			@Override public void accept(final Object ignored) {
				((LoginActions) callbackHost).signIn("70000000000", "<DEMO_PASSWORD>", false);
			}
		}));
	}

	public interface LoginActions {
		void signIn(String phone, String password, boolean setPin);

		void onPhoneEntered(String phone);

		void onRegisterClick();
	}
}
