/*
 * Shows an editable form for a BELNERIX connection and hands the result to the host. onCreate
 * loads any stored settings for the id passed to newInstance. onViewCreated binds the views, fills
 * them from those settings and then attaches the submit listener, so the views must be bound
 * before either of those steps. On submit the four required fields are checked and the values are
 * copied into a new BelnerixConnectionSettings. That object is serialized to JSON inside a
 * KktProfile and passed to saveProfile on the host, which is cast to KktPresenter. The settings
 * field is shared by loading, restoring and saving.
 */
package kkt.setup.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;

import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.kkt.bean.belnerix.BelnerixConnectionSettings;
import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.views.KktListActivity;
import com.melrinia.cashdesk.mobile.views.fragments.BaseInputFragment;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import app.database2.KkmInfoTable;
import json.JsonUtils;
import app.resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.FormValidators;
import app.util.Logger;
import app.util.RxUtils;

/**
 * Settings form for BELNERIX devices. It collects host, port, login, password, client id and a
 * print flag, and saves them as JSON in a KktProfile.
 */
public class BelnerixFragment extends BaseInputFragment {

    /**
     * Argument key for the stored device id; the same text is used as the key by the other setup
     * fragments in this package.
     */
    public static String KKM_ID_EXTRA = "EXTRA_KKM_ID";

    private TextInputLayout hostLayout;
    private TextInputLayout portLayout;
    private TextInputLayout loginLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout clientIdLayout;
    private Switch printSwitch;
    private Button submitButton;

    /**
     * Parsed settings of the device being edited, or null for a new device; restoreSettings reads
     * it, and each successful submit replaces it.
     */
    private BelnerixConnectionSettings settings;

    @Override
    protected String getTitle() {
        return getString(ResourceIds.titleResId);
    }

    @Override
    protected String getSubtitle() {
        return getString(ResourceIds.subtitleResId);
    }

    /**
     * A KktListActivity host gets its own navigation icon; any other host keeps the base class
     * choice.
     */
    @Override
    public int getNavigationIconOverride() {
        if (getActivity() instanceof KktListActivity) {
            return DrawableIds.kktListNavigationIcon;
        }
        return super.getNavigationIconOverride();
    }

    private void setupListeners() {

        // Clicks arrive through RxUtils.clicksThrottled, and the subscription is handed to
        // addDisposable of the base class.
        addDisposable(RxUtils.clicksThrottled(submitButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object value) {
                // Nothing is built while a required field is blank. Client id and the switch are
                // read without validation, so client id may be saved empty.
                if (isFormValid()) {
                    try {
                        settings = new BelnerixConnectionSettings();
                        settings.setHost(hostLayout.getEditText().getText().toString());
                        // Integer.valueOf throws for non-numeric text or a value outside the int
                        // range. The catch below logs it and marks the port field, so nothing is saved.
                        settings.setPort(Integer.valueOf(portLayout.getEditText().getText().toString()));
                        settings.setLogin(loginLayout.getEditText().getText().toString());
                        settings.setPassword(passwordLayout.getEditText().getText().toString());
                        settings.setClientId(clientIdLayout.getEditText().getText().toString());
                        settings.setPrint(printSwitch.isChecked());
                        // The settings become a JSON string nested inside the profile, which is
                        // the same shape onCreate parses back in two steps.
                        KktProfile profile = new KktProfile(KktType.BELNERIX, JsonUtils.toJson(settings));
                        ((KktPresenter) callbackHost).saveProfile(profile);
                    } catch (NumberFormatException e) {
                        Logger.logThrowable(e);
                        portLayout.setError(getString(ResourceIds.invalidPort));
                    } catch (Exception e) {
                        Logger.logThrowable(e);
                    }
                }
            }
        }));
    }

    private void bindViews(View rootView) {
        hostLayout = rootView.findViewById(ViewIds.hostInputLayout);
        portLayout = rootView.findViewById(ViewIds.portInputLayout);
        loginLayout = rootView.findViewById(ViewIds.loginInputLayout);
        passwordLayout = rootView.findViewById(ViewIds.passwordInputLayout);
        clientIdLayout = rootView.findViewById(ViewIds.clientIdInputLayout);
        printSwitch = rootView.findViewById(ViewIds.printSwitch);
        submitButton = rootView.findViewById(ViewIds.submitButton);
    }


    /**
     * Does nothing for a new device; otherwise copies every stored value into its field, turning
     * the port number into text.
     */
    private void restoreSettings() {
        if (settings != null) {
            hostLayout.getEditText().setText(settings.getHost());
            portLayout.getEditText().setText(Integer.valueOf(settings.getPort()).toString());
            loginLayout.getEditText().setText(settings.getLogin());
            passwordLayout.getEditText().setText(settings.getPassword());
            clientIdLayout.getEditText().setText(settings.getClientId());
            printSwitch.setChecked(settings.isPrint());
        }
    }

    /**
     * A null id leaves the fragment without arguments, which onCreate treats as a new device with
     * an empty form.
     */
    public static BelnerixFragment newInstance(String kkmId) {
        BelnerixFragment fragment = new BelnerixFragment();
        if (kkmId != null) {
            Bundle params = new Bundle();
            params.putString(KKM_ID_EXTRA, kkmId);
            fragment.setArguments(params);
        }
        return fragment;
    }

    /**
     * checkBlank returns true for a blank field, hence the negations. The single & keeps
     * evaluating, so every required field is checked even after the first blank one. For example,
     * with host and port both blank, both are checked rather than stopping at host.
     */
    private boolean isFormValid() {
        String validationMessage = getString(ResourceIds.fieldRequiredRes);
        return !FormValidators.checkBlank(hostLayout, validationMessage)
                & !FormValidators.checkBlank(portLayout, validationMessage)
                & !FormValidators.checkBlank(loginLayout, validationMessage)
                & !FormValidators.checkBlank(passwordLayout, validationMessage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No arguments means a new device, so settings stays null.
        if (getArguments() == null) {
            return;
        }

        // This runs in onCreate, before the view exists, so restoreSettings in onViewCreated can
        // use the parsed result.
        if (getArguments().containsKey(KKM_ID_EXTRA)) {
            String kkmId = getArguments().getString(KKM_ID_EXTRA);
            KkmInfo kkmInfo = new KkmInfoTable().findById(kkmId);
            // The profile JSON holds a settings string that is itself BelnerixConnectionSettings
            // JSON.
            KktProfile nKktSettings = JsonUtils.fromJson(kkmInfo.getProfile(), KktProfile.class);
            String settings = nKktSettings.getSettings();
            this.settings = JsonUtils.fromJson(settings, BelnerixConnectionSettings.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared scroll layout is inflated unattached, and the BELNERIX form is inflated into
        // its content container; the wrapper is returned as the fragment view.
        final View scrollView = inflater.inflate(StringIds2.settingsScrollLayout, container, false);
        inflater.inflate(StringIds2.belnerixSettingsLayout, (ViewGroup)scrollView.findViewById(ViewIds.contentContainer));
        return scrollView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        addDisposable(RxUtils.clicksThrottled(rootView).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object value) {
                // clicks on the background are consumed and ignored
            }
        }));

        // Binding must come first because restoreSettings and setupListeners both use the bound
        // fields.
        bindViews(rootView);
        restoreSettings();
        setupListeners();
    }
}
