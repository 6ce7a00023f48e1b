/*
 * Sets up a PayMe card payment system from a login, password, token, app name and a reader chosen
 * from the devices PMEngine reports. For a new setup the BluetoothPermissionDialog is shown first,
 * and its confirmation reveals and fills the hidden form. An existing record fills the form at
 * once and shows its device as the toolbar subtitle. Form visibility and all five fields are saved
 * with instance state and put back after recreation. Save validates login, password and device,
 * writes the record as JSON, starts a terminal save task for the chosen device and pops the back
 * stack. The cardPaySystem field is shared by every step and is kept through setCardPaySystem.
 */
package app.cardpay.azur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.CardTerminal;
import com.melrinia.cashdesk.mobile.models.PayMeSettings;
import com.melrinia.cashdesk.mobile.views.fragments.BaseToolbarFragment;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import app.request.TerminalSaveTask;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.database2.BaseTable;
import app.database2.CardPaySystemTable;
import app.util.FormValidators;
import app.util.RxUtils;

import widget.ChoiceSpinner;

import java.util.Calendar;

import ru.elsatra.PMCore.PMEngine;

public class PayMeSettingsFragment extends BaseToolbarFragment implements BluetoothPermissionDialog.ConfirmListener {

    private Button saveButton;
    private ChoiceSpinner deviceSpinner;
    private TextInputLayout loginLayout;
    private TextInputLayout tokenLayout;
    private TextInputLayout appNameLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout deviceLayout;
    private CardPaySystem cardPaySystem;
    /**
     * This view holds the fields. fillForm makes it visible, and onSaveInstanceState records its
     * visibility as paymeFormVisible.
     */
    private View formContainer;
    private Toolbar toolbar;

    public static PayMeSettingsFragment newInstance() {
        return new PayMeSettingsFragment();
    }

    public static PayMeSettingsFragment newInstance(CardPaySystem cardPaySystem) {
        PayMeSettingsFragment fragment = new PayMeSettingsFragment();
        fragment.setCardPaySystem(cardPaySystem);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.fragmentSettings, container, false);
        inflater.inflate(ResourceIds.paymeSettings, (ViewGroup) view.findViewById(ViewIds.container));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation this field is null, so the record kept by setCardPaySystem is read back
        // here.
        if (cardPaySystem == null) cardPaySystem = keptCardPaySystem();
        toolbar = view.findViewById(ViewIds.toolbar);
        formContainer = view.findViewById(ViewIds.paymeForm);
        loginLayout = (TextInputLayout) findViewInRoot(ViewIds.inputPaymeLogin);
        passwordLayout = (TextInputLayout) findViewInRoot(ViewIds.inputPaymePassword);
        deviceLayout = (TextInputLayout) findViewInRoot(ViewIds.inputPaymeDevice);
        // The field is not focusable, so the keyboard cannot type into it; its text is set through
        // deviceSpinner.
        deviceLayout.getEditText().setFocusable(false);
        tokenLayout = (TextInputLayout) findViewInRoot(ViewIds.inputPaymeToken);
        appNameLayout = (TextInputLayout) findViewInRoot(ViewIds.inputPaymeAppName);

        FormValidators.clearErrorOnChange(loginLayout);
        FormValidators.clearErrorOnChange(passwordLayout);
        FormValidators.clearErrorOnChange(deviceLayout);

        saveButton = (Button) view.findViewById(ViewIds.buttonSave);
        addDisposable(RxUtils.clicksThrottled(saveButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object obj) {
                save();
            }
        }));
        toolbar.setTitle(CardPaySystemType.PAY_ME.name);

        // The choices are the reader list PMEngine reports, and they are bound to the device
        // field.
        deviceSpinner = new ChoiceSpinner(PMEngine.getDevices(), deviceLayout);
        // The dialog is shown only on a first open of a new setup. After a restore it is not shown
        // again: a form that was visible is filled again here, otherwise the restored dialog's
        // onConfirmed runs fillForm.
        if (cardPaySystem == null && savedInstanceState == null) {
            showDeviceDialog();
        } else if (cardPaySystem != null) {
            PayMeSettings settings = PayMeSettings.fromJson(cardPaySystem.getSettings());
            // Shows which reader the stored record uses, with surrounding whitespace removed.
            toolbar.setSubtitle(settings.getDevice().trim());
            fillForm();
        } else if (savedInstanceState.getBoolean("paymeFormVisible")) {
            fillForm();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys carry a "payme" prefix. Each must match its read in onViewStateRestored or onViewCreated.
        outState.putBoolean("paymeFormVisible", formContainer.getVisibility() == View.VISIBLE);
        outState.putString("paymeTextInputLogin", loginLayout.getEditText().getText().toString());
        outState.putString("paymeTextInputPassword", passwordLayout.getEditText().getText().toString());
        outState.putString("paymeTextInputDevice", deviceLayout.getEditText().getText().toString());
        outState.putString("paymeTextInputToken", tokenLayout.getEditText().getText().toString());
        outState.putString("paymeTextInputAppName", appNameLayout.getEditText().getText().toString());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This runs after onViewCreated, so these saved texts override what fillForm chose,
        // including any preselected device.
        if (savedInstanceState != null) {
            loginLayout.getEditText().setText(savedInstanceState.getString("paymeTextInputLogin"));
            passwordLayout.getEditText().setText(savedInstanceState.getString("paymeTextInputPassword"));
            deviceLayout.getEditText().setText(savedInstanceState.getString("paymeTextInputDevice"));
            tokenLayout.getEditText().setText(savedInstanceState.getString("paymeTextInputToken"));
            appNameLayout.getEditText().setText(savedInstanceState.getString("paymeTextInputAppName"));
        }
    }

    @Override
    public void onConfirmed() {
        // Confirmation from the device dialog reveals the form and fills it.
        fillForm();
    }

    private void showDeviceDialog() {
        BluetoothPermissionDialog usbDialog = BluetoothPermissionDialog.newInstance();
        // This fragment is set as the dialog's target with request code 0, and the dialog is added
        // under its class name as tag.
        usbDialog.setTargetFragment(this, 0);
        usbDialog.show(getSupportFragmentManager(), BluetoothPermissionDialog.class.getName());
    }

    private boolean save() {
        // This is the same view as loginLayout, looked up again by id. The login is checked as a
        // phone number that must start with 7.
        TextInputLayout phoneLayout = (TextInputLayout) findViewInRoot(ViewIds.inputPaymeLogin);
        boolean fieldsEmpty = FormValidators.checkStartsWith(phoneLayout, getString(StringIds2.invalidPhoneNumber), "7");
        // |= keeps every check running, so the prefix error and all blank errors show in one pass.
        // Token and app name are not checked.
        fieldsEmpty |= FormValidators.checkBlank(loginLayout, getString(StringIds2.requiredField));
        fieldsEmpty |= FormValidators.checkBlank(passwordLayout, getString(StringIds2.requiredField));
        fieldsEmpty |= FormValidators.checkBlank(deviceLayout, getString(StringIds2.requiredField));
        if (fieldsEmpty) {
            return false;
        }

        if (cardPaySystem == null) {
            cardPaySystem = new CardPaySystem();
        }
        cardPaySystem.setType(CardPaySystemType.PAY_ME);

        PayMeSettings settings = new PayMeSettings();
        settings.setLogin(readFieldText(ViewIds.inputPaymeLogin));
        settings.setAppName(readFieldText(ViewIds.inputPaymeAppName));
        // The device comes from the field text, which holds the value deviceSpinner selected or
        // the restored text.
        settings.setDevice(deviceLayout.getEditText().getText().toString());
        settings.setToken(readFieldText(ViewIds.inputPaymeToken));
        settings.setPassword((readFieldText(ViewIds.inputPaymePassword)));
        cardPaySystem.setSettings(settings.toJson());
        saveCardPaySystem();
        // The chosen device becomes the terminal's device number.
        registerTerminal(CardPaySystemType.PAY_ME, settings.getDevice());
        close();
        return true;
    }

    /**
     * Observers of the table are notified and the screen is left. No snackbar is shown here.
     */
    private void close() {
        App.notifyUriChanged(new CardPaySystemTable().getContentUri());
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
        terminal.setDeviceNumber(deviceNumber);
        terminal.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());
        new TerminalSaveTask(terminal).execute();
    }

    private void fillForm() {
        // Revealing the form here is what makes onSaveInstanceState record it as visible.
        formContainer.setVisibility(View.VISIBLE);
        loginLayout.setError(null);
        loginLayout.setErrorEnabled(false);
        passwordLayout.setError(null);
        passwordLayout.setErrorEnabled(false);
        deviceLayout.setError(null);
        deviceLayout.setErrorEnabled(false);

        // Stored settings are loaded only for a PAY_ME record. Any other case falls through to
        // preselecting a reader.
        if (cardPaySystem != null && cardPaySystem.getType() == CardPaySystemType.PAY_ME) {
            PayMeSettings settings = PayMeSettings.fromJson(cardPaySystem.getSettings());
            setFieldText(ViewIds.inputPaymeLogin, settings.getLogin());
            setFieldText(ViewIds.inputPaymePassword, settings.getPassword());
            setFieldText(ViewIds.inputPaymeToken, settings.getToken());
            setFieldText(ViewIds.inputPaymeAppName, settings.getAppName());
            deviceSpinner.select(settings.getDevice());
        } else {
            // Preselect a connected PayMe reader, if any
            for (String deviceSerialNumber : PMEngine.getDevices()) {
                if (deviceSerialNumber != null && deviceSerialNumber.toLowerCase().contains("payme")) {
                    deviceSpinner.select(deviceSerialNumber);
                }
            }
        }
    }

    private String readFieldText(int viewId) {
        TextInputLayout layout = (TextInputLayout) findViewInRoot(viewId);
        if (layout != null) {
            return layout.getEditText().getText().toString();
        }
        // An empty string is returned when the layout is not found.
        return "";
    }

    private void setFieldText(int viewId, String text) {
        TextInputLayout layout = (TextInputLayout) findViewInRoot(viewId);
        if (layout != null) {
            layout.getEditText().setText(text);
        }
    }

    private void setCardPaySystem(CardPaySystem cardPaySystem) {
        this.cardPaySystem = cardPaySystem;
        // The record is kept so that keptCardPaySystem can return it after recreation.
        keepCardPaySystem(cardPaySystem);
    }
}
