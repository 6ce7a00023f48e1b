/*
 * Gives the settings form for the IBOX_PRO card pay system, where the user enters a login,
 * password, company name, reader type and a reader device. onViewCreated binds the views, builds
 * the Bluetooth and reader-type pickers from paired devices and device abilities, then fills the
 * form from the stored CardPaySystem or from defaults through updateForm. A throttled click on
 * save runs validateAndSave, which writes the settings as JSON into the CardPaySystem, stores it,
 * saves a CardTerminal and pops the screen. Form text survives recreation through
 * onSaveInstanceState and onViewStateRestored, and the edited CardPaySystem survives through
 * keepCardPaySystem and keptCardPaySystem.
 */
package app.cardpay.azur;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import app.database2.BaseTable;
import app.database2.CardPaySystemTable;
import app.database2.OrganizationTable;
import app.request.TerminalSaveTask;
import resources.R;
import app.util.CommonUtils;
import app.util.FormValidators;
import app.util.RxUtils;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.CardTerminal;
import com.melrinia.cashdesk.mobile.models.IboxProSettings;
import com.melrinia.cashdesk.mobile.models.Organization;
import com.melrinia.cashdesk.mobile.views.fragments.BaseToolbarFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.galvevik.sdk.PaymentController;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import widget.ChoiceSpinner;

public class IboxProSettingsFragment extends BaseToolbarFragment implements BluetoothPermissionDialog.ConfirmListener {

    private TextInputLayout loginLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout deviceLayout;
    private TextInputLayout readerTypeLayout;
    private TextInputLayout bluetoothDeviceLayout;
    private TextInputLayout companyLayout;

    /**
     * Picker over the names of paired Bluetooth devices. It writes the chosen name into
     * bluetoothDeviceLayout.
     */
    private ChoiceSpinner bluetoothDeviceAdapter;
    /**
     * Picker over the keys of readerTypes. Its selection is the display name, not the enum.
     */
    private ChoiceSpinner readerTypeAdapter;
    private View loaderView;
    private Button submitButton;

    private CardPaySystem cardPaySystem;
    private Toolbar toolbar;

    /**
     * Paired BluetoothDevice objects keyed by device name, filled in onViewCreated. If two devices
     * share a name, the later one replaces the earlier.
     */
    private Map bluetoothDevices;
    /**
     * Raw paired-device list from PaymentController, kept so that updateForm can match a stored
     * address back to a device name.
     */
    private List pairedDevices;

    /**
     * Maps a reader display name to its PaymentController.ReaderType. P17 is always present; TTK
     * and SOFTPOS ("Tap2Go") are added only when onViewCreated finds the device supports them.
     */
    private Map readerTypes = new HashMap();

    /**
     * Reads the text of the TextInputLayout with this id from the root view, or gives "" when the
     * view is not found.
     */
    private String getFieldText(int fieldId) {
        TextInputLayout view = (TextInputLayout) findViewInRoot(fieldId);
        return view != null ? view.getEditText().getText().toString() : "";
    }

    /**
     * Validates the form and saves it; returns false and leaves everything unsaved if any field is
     * invalid. The Bluetooth name, or null for TTK and SOFTPOS, becomes the terminal's device
     * number.
     */
    private boolean validateAndSave() {
        boolean invalidEmail = !CommonUtils.isValidEmail(loginLayout.getEditText().getText().toString());
        if (invalidEmail) {
            loginLayout.setError(getString(R.string.error_invalid_email));
        }

        boolean hasErrors = invalidEmail;

        // The non-short-circuit | makes every checkBlank run, so each blank field shows its own
        // error at once. For example, with login and company both empty, both fields get marked
        // instead of only the first.
        hasErrors |=
                FormValidators.checkBlank(loginLayout, getString(R.string.error_required_field))
                        | FormValidators.checkBlank(passwordLayout, getString(R.string.error_required_field))
                        | FormValidators.checkBlank(readerTypeLayout, getString(R.string.error_required_field))
                        | FormValidators.checkBlank(companyLayout, getString(R.string.error_required_field));

        String deviceName = null;
        // The device field that is required depends on the reader: TTK needs the free-text device
        // field, Bluetooth readers such as P17 need a paired device, and SOFTPOS needs neither.
        if (readerTypeAdapter.getSelected() != null) {
            PaymentController.ReaderType currentType = (PaymentController.ReaderType) readerTypes.get(readerTypeAdapter.getSelected());
            if (currentType.isTTK()) {
                hasErrors |= FormValidators.checkBlank(this.deviceLayout, getString(R.string.error_required_field));
            } else if (currentType != PaymentController.ReaderType.SOFTPOS) {
                hasErrors |= FormValidators.checkBlank(bluetoothDeviceLayout, getString(R.string.error_required_field));
            }
        }

        if (hasErrors) {
            return false;
        }

        if (this.cardPaySystem == null) {
            this.cardPaySystem = new CardPaySystem();
        }
        this.cardPaySystem.setType(CardPaySystemType.IBOX_PRO);

        IboxProSettings settings = new IboxProSettings();
        settings.setLogin(getFieldText(R.id.ibox_login_input));
        settings.setPassword(getFieldText(R.id.ibox_password_input));
        settings.setCompanyName(getFieldText(R.id.ibox_company_name_input));
        // The reader type is looked up again from the field text, which ChoiceSpinner keeps equal
        // to a readerTypes key.
        PaymentController.ReaderType readerType = (PaymentController.ReaderType) readerTypes.get(readerTypeLayout.getEditText().getText().toString());
        settings.setReaderType(readerType);
        if (readerType.isTTK()) {
            settings.setDevice(this.deviceLayout.getEditText().getText().toString());
        } else if (readerType != PaymentController.ReaderType.SOFTPOS) {
            deviceName = bluetoothDeviceLayout.getEditText().getText().toString();
            // A name that is not among the paired devices, such as a restored raw address, leaves
            // the device address unset but still stores the name.
            if (bluetoothDevices.containsKey(deviceName)) {
                BluetoothDevice device = (BluetoothDevice) bluetoothDevices.get(deviceName);
                settings.setDevice(device.getAddress());
            }
            settings.setBluetoothName(deviceName);
        } else {
            // SOFTPOS uses the phone itself as the device, so its manufacturer and model are
            // stored, e.g. "Acme X1".
            settings.setDevice(Build.MANUFACTURER + ' ' + Build.MODEL);
            deviceName = null;
        }

        this.cardPaySystem.setSettings(settings.toJson());

        // save first
        saveCardPaySystem();

        CardPaySystemType type = CardPaySystemType.IBOX_PRO;
        saveTerminal(type, deviceName);
        closeScreen();

        return true;
    }

    /**
     * Stores the system both in the field and through keepCardPaySystem, so onViewCreated can
     * recover it with keptCardPaySystem after the fragment is recreated.
     */
    private void setCardPaySystem(CardPaySystem cardPaySystem) {
        this.cardPaySystem = cardPaySystem;
        keepCardPaySystem(cardPaySystem);
    }

    /**
     * Shows the Bluetooth permission dialog targeted at this fragment, so that confirming it calls
     * back into onConfirmed.
     */
    private void showDevicePicker() {
        BluetoothPermissionDialog dialog = BluetoothPermissionDialog.newInstance();
        dialog.setTargetFragment(this, 0);
        dialog.show(getSupportFragmentManager(), BluetoothPermissionDialog.class.getName());
    }

    @Override
    public void onConfirmed() {
        // Refreshes the form after permission is given, passing false so the picker dialog does
        // not open again.
        updateForm(false);
    }

    /**
     * Notifies observers of the CardPaySystem table URI first, so lists that show card pay systems
     * reload, then leaves this screen.
     */
    private void closeScreen() {
        App.notifyUriChanged(new CardPaySystemTable().getContentUri());

        getSupportFragmentManager().popBackStack();
    }

    /**
     * Updates a system that already has an id. Otherwise it gives the system an id from the
     * current time in milliseconds, narrowed to int, and inserts it.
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
     * Builds a terminal for the current trade object and its organization and saves it through
     * TerminalSaveTask. deviceAddress holds whatever the caller passes, here a Bluetooth name or
     * null.
     */
    private void saveTerminal(CardPaySystemType type, String deviceAddress) {
        CardTerminal cardTerminal = new CardTerminal();
        cardTerminal.setCardPaySystemType(type);
        cardTerminal.setDeviceNumber(deviceAddress);
        cardTerminal.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());
        cardTerminal.setTradeObjectId(App.getInstance().getCurrentTradeObject().getId());

        new TerminalSaveTask(cardTerminal).execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save form state by ourself
        outState.putString("iboxproTextInputLogin", loginLayout.getEditText().getText().toString());
        outState.putString("iboxproTextInputPassword", passwordLayout.getEditText().getText().toString());
        outState.putString("iboxproTextInputDevice", bluetoothDeviceLayout.getEditText().getText().toString());
        outState.putString("iboxproTextInputCompanyName", companyLayout.getEditText().getText().toString());
    }

    private void setFieldText(int fieldId, String text) {
        TextInputLayout view = (TextInputLayout) findViewInRoot(fieldId);
        if (view != null) {
            view.getEditText().setText(text);
        }
    }

    /**
     * Clears errors and fills the form by one of three paths: from an existing IBOX_PRO system,
     * from the fixed TTK setup on model "KS8223", or from the P17 defaults. The flag only decides
     * whether the default path opens the permission dialog.
     */
    private void updateForm(boolean shouldShowDevicePicker) {
        loaderView.setVisibility(View.VISIBLE);

        loginLayout.setError(null);
        loginLayout.setErrorEnabled(false);

        passwordLayout.setError(null);
        passwordLayout.setErrorEnabled(false);

        bluetoothDeviceLayout.setError(null);
        bluetoothDeviceLayout.setErrorEnabled(false);

        companyLayout.setError(null);
        companyLayout.setErrorEnabled(false);

        // restore settings from existing card pay system
        CardPaySystem cardPaySystem = this.cardPaySystem;
        if (cardPaySystem != null && cardPaySystem.getType() == CardPaySystemType.IBOX_PRO) {
            IboxProSettings settings = IboxProSettings.fromJson(this.cardPaySystem.getSettings());
            setFieldText(R.id.ibox_login_input, settings.getLogin());
            setFieldText(R.id.ibox_password_input, settings.getPassword());
            setFieldText(R.id.ibox_company_name_input, settings.getCompanyName());

            if (settings.getReaderType().isTTK()) {
                setFieldText(R.id.ibox_device_input, settings.getDevice());
                this.deviceLayout.setVisibility(View.VISIBLE);
            } else if (settings.getReaderType() != PaymentController.ReaderType.SOFTPOS) {
                // Selects the name of the paired device whose address equals the stored device; if
                // several match, the last one wins.
                for (BluetoothDevice bluetoothDevice : (List<BluetoothDevice>) pairedDevices) {
                    if (bluetoothDevice.getAddress().equals(settings.getDevice())) {
                        bluetoothDeviceAdapter.setSelected(bluetoothDevice.getName());
                    }
                }
                // With no paired match, the stored address itself is shown, so the field is not
                // left empty.
                if (bluetoothDeviceAdapter.getSelected() == null) {
                    bluetoothDeviceAdapter.setSelected(settings.getDevice());
                }
                bluetoothDeviceLayout.setVisibility(View.VISIBLE);
            }

            readerTypeAdapter.setSelected(settings.getReaderType().getName());
        } else if (Build.MODEL.equals("KS8223")) {
            readerTypeAdapter.setSelected(PaymentController.ReaderType.TTK.getName());
            this.deviceLayout.setVisibility(View.VISIBLE);
            bluetoothDeviceLayout.setVisibility(View.GONE);
        } else {
            if (shouldShowDevicePicker) {
                showDevicePicker();
            }

            this.deviceLayout.setVisibility(View.GONE);
            bluetoothDeviceLayout.setVisibility(View.VISIBLE);
            readerTypeAdapter.setSelected(PaymentController.ReaderType.P17.getName());

            List devices = bluetoothDeviceAdapter.getItems();
            // Picks the first paired device whose name begins with "mpos" in any case, e.g.
            // "MPOS-123", and stops there; otherwise nothing is selected.
            for (Object device : devices) {
                String deviceName = (String) device;
                if (deviceName.toLowerCase().startsWith("mpos")) {
                    // prefilled based on the available paired devices
                    bluetoothDeviceAdapter.setSelected(deviceName);
                    return;
                }
            }
        }
    }

    public static IboxProSettingsFragment newInstance() {
        return new IboxProSettingsFragment();
    }

    /**
     * Opens the form for editing an existing card pay system.
     */
    public static IboxProSettingsFragment newInstanceFor(CardPaySystem cardPaySystem) {
        IboxProSettingsFragment fragment = newInstance();
        fragment.setCardPaySystem(cardPaySystem);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared card-pay settings layout is inflated, then the IBOX Pro form is added into
        // its settings_container.
        View root = inflater.inflate(R.layout.fragment_card_pay_settings, container, false);
        inflater.inflate(R.layout.ibox_pro_settings, (ViewGroup) root.findViewById(R.id.settings_container));
        return root;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // After recreation the field is empty, so the system kept by setCardPaySystem is read back
        // here.
        if (cardPaySystem == null) cardPaySystem = keptCardPaySystem();

        toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        loaderView = root.findViewById(R.id.ibox_form_container);
        loginLayout = (TextInputLayout) findViewInRoot(R.id.ibox_login_input);
        passwordLayout = (TextInputLayout) findViewInRoot(R.id.ibox_password_input);
        deviceLayout = (TextInputLayout) findViewInRoot(R.id.ibox_device_input);
        bluetoothDeviceLayout = (TextInputLayout) findViewInRoot(R.id.ibox_bluetooth_device_input);
        // These two fields are not focusable, so they are filled only through their pickers.
        bluetoothDeviceLayout.getEditText().setFocusable(false);

        readerTypeLayout = (TextInputLayout) findViewInRoot(R.id.ibox_reader_type_input);
        readerTypeLayout.getEditText().setFocusable(false);

        companyLayout = (TextInputLayout) findViewInRoot(R.id.ibox_company_name_input);

        submitButton = (Button) root.findViewById(R.id.save_button);

        FormValidators.clearErrorOnChange(loginLayout);
        FormValidators.clearErrorOnChange(passwordLayout);
        FormValidators.clearErrorOnChange(bluetoothDeviceLayout);
        FormValidators.clearErrorOnChange(readerTypeLayout);
        FormValidators.clearErrorOnChange(companyLayout);

        addDisposable(RxUtils.clicksThrottled(submitButton).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                validateAndSave();
            }
        }));

        this.toolbar.setTitle(CardPaySystemType.IBOX_PRO.name);

        // Paired devices are read here and must be ready before updateForm, which matches against
        // them and selects from the Bluetooth picker.
        bluetoothDevices = new HashMap();
        pairedDevices = PaymentController.getInstance().getPairedDevices(getActivity());
        for (Object o : pairedDevices) {
            BluetoothDevice device = (BluetoothDevice) o;
            bluetoothDevices.put(device.getName(), device);
        }
        bluetoothDeviceAdapter = new ChoiceSpinner(new ArrayList(bluetoothDevices.keySet()), bluetoothDeviceLayout);

        readerTypes.put(PaymentController.ReaderType.P17.getName(), PaymentController.ReaderType.P17);
        // TTK is offered only on model "KS8223" or when CommonUtils.isSunmiDevice() is true.
        if (Build.MODEL.equals("KS8223") || CommonUtils.isSunmiDevice()) {
            readerTypes.put(PaymentController.ReaderType.TTK.getName(), PaymentController.ReaderType.TTK);
        }

        if (getActivity() != null) {
            NfcManager manager = (NfcManager) getActivity().getSystemService(Context.NFC_SERVICE);
            NfcAdapter adapter = manager.getDefaultAdapter();
            // SOFTPOS is offered only when the device has an NFC adapter and it is turned on.
            if (adapter != null && adapter.isEnabled()) {
                readerTypes.put("Tap2Go", PaymentController.ReaderType.SOFTPOS);
            }
        }

        // readerTypes is a HashMap, so the picker lists its names in no fixed order.
        readerTypeAdapter = new ChoiceSpinner(new ArrayList(readerTypes.keySet()), readerTypeLayout);
        readerTypeAdapter.setOnSelectedListener(new ChoiceSpinner.SelectionListener() {
            @Override
            public void onSelected(Object s) {
                onReaderTypeSelected((String) s);
            }

            // Shows the device field that matches the chosen reader: the text field for TTK, none
            // for SOFTPOS, and the Bluetooth picker for the rest.
            public void onReaderTypeSelected(String selectedReaderType) {
                PaymentController.ReaderType readerType2 = (PaymentController.ReaderType) readerTypes.get(selectedReaderType);
                if (readerType2.isTTK()) {
                    deviceLayout.setVisibility(View.VISIBLE);
                    bluetoothDeviceLayout.setVisibility(View.GONE);
                } else if (readerType2 == PaymentController.ReaderType.SOFTPOS) {
                    deviceLayout.setVisibility(View.GONE);
                    bluetoothDeviceLayout.setVisibility(View.GONE);
                } else {
                    deviceLayout.setVisibility(View.GONE);
                    bluetoothDeviceLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // A new form with saved state skips updateForm, so the dialog does not reopen and
        // onViewStateRestored fills the fields. An existing system is reloaded on every creation
        // and its stored device is shown as the subtitle.
        if (this.cardPaySystem == null && savedInstanceState == null) {
            updateForm(true);
        } else if (this.cardPaySystem != null) {
            IboxProSettings settings = IboxProSettings.fromJson(this.cardPaySystem.getSettings());
            toolbar.setSubtitle(settings.getDevice());
            updateForm(true);
        }

        // The current organization's name, when it exists, replaces the company name that
        // updateForm restored.
        Organization organization = new OrganizationTable().findById(App.getInstance().getCurrentTradeObject().getOrganizationId());
        if (organization != null && organization.getName() != null) {
            companyLayout.getEditText().setText(organization.getName());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // restore form state by ourself
        if (savedInstanceState != null) {
            loginLayout.getEditText().setText(savedInstanceState.getString("iboxproTextInputLogin"));
            passwordLayout.getEditText().setText(savedInstanceState.getString("iboxproTextInputPassword"));
            bluetoothDeviceLayout.getEditText().setText(savedInstanceState.getString("iboxproTextInputDevice"));
            companyLayout.getEditText().setText(savedInstanceState.getString("iboxproTextInputCompanyName"));
        }
    }
}
