/*
 * Gives the settings form for the IBANK_SBP (fast payment) system: a token, a device id, an
 * account and a bank picked from stored SBP providers. onViewCreated binds the fields, wires the
 * icon taps and the throttled confirm click, loads the providers, restores any saved settings and
 * then builds the bank picker. On confirm, buildSettings validates the fields and writes
 * IbankSbpSettings as JSON into the CardPaySystem, including the base URL of the chosen provider.
 * submit then stores the system, saves a CardTerminal keyed by the device id and closes the
 * screen.
 */
package app.cardpay.azur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.database2.BaseTable;
import app.database2.CardPaySystemTable;
import app.database2.SbpProviderTable;
import app.request.TerminalSaveTask;
import resources.R;
import app.util.FormValidators;
import app.util.RxUtils;

import com.melrinia.cashdesk.client.bean.SbpProvider;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.CardTerminal;
import com.melrinia.cashdesk.mobile.models.IbankSbpSettings;
import com.melrinia.cashdesk.mobile.views.fragments.BaseInputFragment;
import com.melrinia.cashdesk.mobile.views.fragments.DrawableClickListener;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import widget.ChoiceSpinner;

public class SbpSettingsFragment extends BaseInputFragment {

    /**
     * Callback that the hosting component must implement; onInputReady casts callbackHost to it.
     */
    public interface OnSettingsSavedListener {
        void onInputReady();
    }

    private TextInputLayout deviceIdLayout;
    private TextInputLayout accountLayout;
    private TextInputLayout tokenLayout;
    private TextInputLayout bankNameLayout;

    private ChoiceSpinner providerAdapter;
    /**
     * SbpProvider rows loaded in onViewCreated. They supply the bank picker names and the base URL
     * lookup.
     */
    private List providers;
    private Button confirmButton;
    private CardPaySystem cardPaySystem;

    @Override
    protected String getTitle() {
        return CardPaySystemType.IBANK_SBP.name;
    }

    @Override
    protected void onInputReady() {
        ((OnSettingsSavedListener) callbackHost).onInputReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_card_pay_settings, container, false);
        inflater.inflate(R.layout.sbp_settings, (ViewGroup) root.findViewById(R.id.settings_container));
        return root;
    }

    /**
     * Each icon tap on the token, device id or account field hands that field to bindInputField
     * and returns true to consume the touch.
     */
    private void setupTouchListeners() {
        addDisposable(RxUtils.clicksThrottled(confirmButton).subscribe(this::onPayClicked));
        tokenLayout.getEditText().setOnTouchListener(new DrawableClickListener(tokenLayout.getEditText()) {
            @Override
            public boolean onIconClick() {
                bindInputField(tokenLayout.getEditText());
                return true;
            }
        });
        deviceIdLayout.getEditText().setOnTouchListener(new DrawableClickListener(deviceIdLayout.getEditText()) {
            @Override
            public boolean onIconClick() {
                bindInputField(deviceIdLayout.getEditText());
                return true;
            }
        });
        accountLayout.getEditText().setOnTouchListener(new DrawableClickListener(accountLayout.getEditText()) {
            @Override
            public boolean onIconClick() {
                bindInputField(accountLayout.getEditText());
                return true;
            }
        });
    }

    private void bindViews(View root) {
        confirmButton = (Button) root.findViewById(R.id.save_button);

        tokenLayout = (TextInputLayout) root.findViewById(R.id.sbp_token_input);
        deviceIdLayout = (TextInputLayout) root.findViewById(R.id.sbp_device_id_input);
        bankNameLayout = (TextInputLayout) root.findViewById(R.id.choice_input);
        accountLayout = (TextInputLayout) root.findViewById(R.id.sbp_account_input);

        // Only the three required fields clear their errors on change; the bank name has no error
        // to clear.
        FormValidators.clearErrorOnChange(tokenLayout);
        FormValidators.clearErrorOnChange(deviceIdLayout);
        FormValidators.clearErrorOnChange(accountLayout);
    }

    private IbankSbpSettings buildSettings() {

        // The non-short-circuit | checks all three required fields, so each blank one shows an
        // error together. The bank name is not required.
        if (FormValidators.checkBlank(tokenLayout, getString(R.string.error_required_field))
                | FormValidators.checkBlank(deviceIdLayout, getString(R.string.error_required_field))
                | FormValidators.checkBlank(accountLayout, getString(R.string.error_required_field))) {
            return null;
        }

        if (cardPaySystem == null) {
            cardPaySystem = new CardPaySystem();
        }
        cardPaySystem.setType(CardPaySystemType.IBANK_SBP);
        IbankSbpSettings settings = new IbankSbpSettings();
        settings.setToken(tokenLayout.getEditText().getText().toString());
        settings.setDeviceId(deviceIdLayout.getEditText().getText().toString());
        settings.setAccount(accountLayout.getEditText().getText().toString());
        settings.setBankName(bankNameLayout.getEditText().getText().toString());

        // The base URL comes from the first provider whose name equals the chosen bank. With no
        // match, for example an empty bank field, no base URL is set.
        for (Object p : providers) {
            SbpProvider sbpProvider = (SbpProvider) p;
            if (sbpProvider.getName().equals(bankNameLayout.getEditText().getText().toString())) {
                settings.setBaseUrl(sbpProvider.getUrl());
                break;
            }
        }

        cardPaySystem.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());
        cardPaySystem.setSettings(settings.toJson());
        return settings;
    }

    /**
     * Lists the provider names in the order findAll returned them, for the bank picker.
     */
    private List providerNames() {
        List names = new ArrayList();
        for (Object p : providers) {
            names.add(((SbpProvider) p).getName());
        }
        return names;
    }

    private void setupProviderAdapter() {
        providerAdapter = new ChoiceSpinner(providerNames(), bankNameLayout);
    }

    private void onPayClicked(Object unused) {
        submit();
    }

    public static SbpSettingsFragment newInstance() {
        return new SbpSettingsFragment();
    }

    public static SbpSettingsFragment newInstanceFor(CardPaySystem cardPaySystem) {
        SbpSettingsFragment fragment = newInstance();
        fragment.setCardPaySystem(cardPaySystem);
        return fragment;
    }

    /**
     * Stops without saving when buildSettings reports a blank field. Otherwise it stores the
     * system first, then saves the terminal with the device id as its device number, then closes
     * the screen.
     */
    private void submit() {
        IbankSbpSettings settings = buildSettings();
        if (settings == null) {
            return;
        }

        // save first
        saveCardPaySystem();

        saveTerminal(CardPaySystemType.IBANK_SBP, settings.getDeviceId());
        closeScreen();
    }

    /**
     * Stores the system both in the field and through keepCardPaySystem, so onViewCreated can
     * recover it with keptCardPaySystem.
     */
    private void setCardPaySystem(CardPaySystem cardPaySystem) {
        this.cardPaySystem = cardPaySystem;
        keepCardPaySystem(cardPaySystem);
    }

    /**
     * Notifies observers of the card pay system table so they reload, then leaves the screen.
     */
    private void closeScreen() {
        App.notifyUriChanged(new CardPaySystemTable().getContentUri());

        getSupportFragmentManager().popBackStack();
    }

    /**
     * Updates when an id exists. Otherwise it assigns one from the current time in milliseconds,
     * narrowed to int, and inserts.
     */
    private void saveCardPaySystem() {
        BaseTable baseTable = new CardPaySystemTable();
        if (cardPaySystem.getId() != null) {
            baseTable.update(cardPaySystem);
        } else {
            cardPaySystem.setId((int) Calendar.getInstance().getTimeInMillis());
            baseTable.insert(cardPaySystem);
        }
    }

    /**
     * The terminal gets the type, the current organization and the device number, and is saved
     * through TerminalSaveTask.
     */
    private void saveTerminal(CardPaySystemType type, String deviceNumber) {
        CardTerminal cardTerminal = new CardTerminal();
        cardTerminal.setCardPaySystemType(type);
        cardTerminal.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());
        cardTerminal.setDeviceNumber(deviceNumber);

        new TerminalSaveTask(cardTerminal).execute();
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        if (cardPaySystem == null) cardPaySystem = keptCardPaySystem();
        bindViews(root);
        setupTouchListeners();

        // Providers must be loaded before the bank name is restored and before
        // setupProviderAdapter builds the picker from them.
        providers = new SbpProviderTable().findAll();

        // restore settings from existing card pay system
        if (cardPaySystem != null) {
            IbankSbpSettings settings = IbankSbpSettings.fromJson(cardPaySystem.getSettings());
            if (settings != null) {
                tokenLayout.getEditText().setText(settings.getToken());
                deviceIdLayout.getEditText().setText(settings.getDeviceId());

                // The stored bank name is shown only when a current provider has exactly that
                // name; otherwise the field stays empty.
                for (Object p : providers) {
                    SbpProvider sbpProvider = (SbpProvider) p;
                    if (settings.getBankName() != null && settings.getBankName().equals(sbpProvider.getName())) {
                        bankNameLayout.getEditText().setText(sbpProvider.getName());
                    }
                }
                accountLayout.getEditText().setText(settings.getAccount());
            }
        }

        // The picker is created after the bank field text has been restored.
        setupProviderAdapter();
    }

}
