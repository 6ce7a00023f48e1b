/*
 * Edits and stores a Raiffeisen card payment system made of a merchant id, a secret key and a
 * build type picked from BuildType. onViewCreated binds the views and listeners, starts the picker
 * at RELEASE, then lets a stored record overwrite the fields and the picker. A touch on the secret
 * key field's icon passes that field to bindInputField, and onInputReady asks the host Listener
 * for input; setSecretKey writes a key into the field from outside. Save validates both text
 * fields, writes the record as JSON, starts a terminal save task keyed by the merchant id and pops
 * the back stack.
 */
package app.cardpay.azur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.enums.BuildType;
import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.CardTerminal;
import com.melrinia.cashdesk.mobile.models.RaiffeisenSettings;
import com.melrinia.cashdesk.mobile.views.fragments.BaseInputFragment;
import com.melrinia.cashdesk.mobile.views.fragments.DrawableClickListener;
import com.google.android.material.textfield.TextInputLayout;

import app.request.TerminalSaveTask;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.database2.BaseTable;
import app.database2.CardPaySystemTable;
import app.util.FormValidators;
import app.util.RxUtils;
import app.util.SnackbarUtils;

import widget.ChoiceSpinner;

import java.util.Calendar;

public class RaiffeisenSettingsFragment extends BaseInputFragment {

    private Button saveButton;
    private TextInputLayout merchantIdLayout;
    private TextInputLayout secretKeyLayout;
    private TextInputLayout buildTypeLayout;
    private CardPaySystem cardPaySystem;
    /**
     * Picks the build type, which is stored as the settings' connection type.
     */
    private ChoiceSpinner buildTypeSpinner;

    public static RaiffeisenSettingsFragment newInstance() {
        return new RaiffeisenSettingsFragment();
    }

    public static RaiffeisenSettingsFragment newInstance(CardPaySystem cardPaySystem) {
        RaiffeisenSettingsFragment fragment = new RaiffeisenSettingsFragment();
        fragment.setCardPaySystem(cardPaySystem);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.fragmentSettings, container, false);
        inflater.inflate(ResourceIds.raiffeisenSettings, (ViewGroup) view.findViewById(ViewIds.container));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation this field is null, so the record kept by setCardPaySystem is read back
        // here.
        if (cardPaySystem == null) cardPaySystem = keptCardPaySystem();
        bindViews(view);
        bindListeners();

        buildTypeSpinner = new ChoiceSpinner(BuildType.values(), buildTypeLayout,
                item -> ((BuildType) item).getDescription());
        // RELEASE is the default, and it is replaced below when a stored record carries a
        // connection type.
        buildTypeSpinner.select(BuildType.RELEASE);
        if (cardPaySystem != null) {
            RaiffeisenSettings settings = RaiffeisenSettings.fromJson(cardPaySystem.getSettings());
            // If the record's JSON yields no settings, the fields stay empty and the picker stays
            // at RELEASE.
            if (settings != null) {
                merchantIdLayout.getEditText().setText(settings.getMerchantId());
                secretKeyLayout.getEditText().setText(settings.getSecretKey());
                if (settings.getConnectionType() != null) {
                    buildTypeSpinner.select(settings.getConnectionType());
                }
            }
        }
    }

    @Override
    protected String getTitle() {
        return CardPaySystemType.RAIFFEISEN.name;
    }

    /**
     * The callback host must implement Listener, or this cast throws ClassCastException.
     */
    @Override
    protected void onInputReady() {
        ((Listener) callbackHost).onInputRequested();
    }

    /**
     * The views must be bound first: before onViewCreated, secretKeyLayout is still null.
     */
    public void setSecretKey(String secretKey) {
        secretKeyLayout.getEditText().setText(secretKey);
    }

    private void onSaveClicked(Object obj) {
        save();
    }

    private void save() {
        RaiffeisenSettings settings = buildSettings();
        // Null means a required field was blank. Its error is already shown and nothing is
        // written.
        if (settings == null) {
            return;
        }

        saveCardPaySystem();
        // The merchant id becomes the terminal's device number.
        registerTerminal(CardPaySystemType.RAIFFEISEN, settings.getMerchantId());
        close();
    }

    private RaiffeisenSettings buildSettings() {
        String emptyErrorMessage = getString(StringIds2.requiredField);
        boolean fieldsEmpty = FormValidators.checkBlank(
                merchantIdLayout, emptyErrorMessage);
        // |= runs both checks, so both blank fields are flagged in one pass.
        fieldsEmpty |= FormValidators.checkBlank(
                secretKeyLayout, getString(StringIds2.requiredField));

        if (fieldsEmpty) {
            return null;
        }

        if (cardPaySystem == null) {
            cardPaySystem = new CardPaySystem();
        }

        cardPaySystem.setType(CardPaySystemType.RAIFFEISEN);
        RaiffeisenSettings raiffeisenSettings = new RaiffeisenSettings();
        raiffeisenSettings.setMerchantId(merchantIdLayout.getEditText().getText().toString());
        raiffeisenSettings.setSecretKey(secretKeyLayout.getEditText().getText().toString());
        raiffeisenSettings.setConnectionType((BuildType) buildTypeSpinner.getSelected());
        cardPaySystem.setSettings(raiffeisenSettings.toJson());
        // The organization is set from the current trade object on each save.
        cardPaySystem.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());

        return raiffeisenSettings;
    }

    private void close() {
        App.notifyUriChanged(new CardPaySystemTable().getContentUri());
        SnackbarUtils.showShortSnackbar(getActivity(), getString(StringIds2.settingsSaved));
        getSupportFragmentManager().popBackStack();
    }

    private void saveCardPaySystem() {
        BaseTable table = new CardPaySystemTable();
        if (cardPaySystem.getId() != null) {
            table.update(cardPaySystem);
        } else {
            // New records take the current time as their id
            cardPaySystem.setId((int) Calendar.getInstance().getTimeInMillis());
            table.insert(cardPaySystem);
        }
    }

    private void registerTerminal(CardPaySystemType cardPaySystemType, String deviceNumber) {
        CardTerminal terminal = new CardTerminal();
        terminal.setCardPaySystemType(cardPaySystemType);

        terminal.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());
        terminal.setDeviceNumber(deviceNumber);
        new TerminalSaveTask(terminal).execute();
    }

    private void bindViews(View view) {
        saveButton = (Button) view.findViewById(ViewIds.buttonSave);
        merchantIdLayout = view.findViewById(ViewIds.inputMerchantId);
        secretKeyLayout = view.findViewById(ViewIds.inputSecretKey);
        buildTypeLayout = view.findViewById(ViewIds.inputBuildType);

        FormValidators.clearErrorOnChange(merchantIdLayout);
        FormValidators.clearErrorOnChange(secretKeyLayout);
    }

    private void bindListeners() {
        addDisposable(RxUtils.clicksThrottled(saveButton).subscribe(this::onSaveClicked));
        // A touch on the field's icon binds the secret key field for input through bindInputField.
        secretKeyLayout.getEditText().setOnTouchListener(new DrawableClickListener(secretKeyLayout.getEditText()) {
            @Override
            public boolean onIconClick() {
                bindInputField(secretKeyLayout.getEditText());
                return true;
            }
        });
    }

    private void setCardPaySystem(CardPaySystem cardPaySystem) {
        this.cardPaySystem = cardPaySystem;
        keepCardPaySystem(cardPaySystem);
    }

    /**
     * The callback host must implement this interface, because onInputReady casts the host to it.
     */
    public interface Listener {
        void onInputRequested();
    }
}
