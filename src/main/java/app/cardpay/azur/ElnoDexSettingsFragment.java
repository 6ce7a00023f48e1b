/*
 * Lets the user configure and save an ElnoDex card pay system, restoring a stored configuration
 * into the form when one was passed in. onViewCreated binds the views and builds four choice
 * selectors, then setupSelectors wires their listeners and fills them from the stored JSON
 * settings. Picking a driver or connection type toggles which layouts show and loads the matching
 * Bluetooth or USB device list. On save the form is validated, turned into settings JSON on the
 * shared paySystem, written to the pay system table, and a terminal record is handed to a save
 * task before the screen pops off the back stack.
 */
package app.cardpay.azur;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.CardTerminal;
import com.melrinia.cashdesk.mobile.models.ElnoDexConnectionType;
import com.melrinia.cashdesk.mobile.models.ElnoDexDriver;
import com.melrinia.cashdesk.mobile.models.ElnoDexSettings;
import com.melrinia.cashdesk.mobile.views.fragments.BaseInputFragment;
import com.crestwavetech.multipos.Mode;
import com.google.android.material.textfield.TextInputLayout;
import com.galvevik.sdk.PaymentController;

import app.database2.BaseTable;
import app.database2.CardPaySystemTable;
import app.request.TerminalSaveTask;
import resources.R;
import app.util.FormValidators;
import app.util.RxUtils;
import app.util.SnackbarUtils;
import driver.MultiPosDriver;
import driver.PosDriver;
import widget.ChoiceSpinner;
import adapter.DefaultLabelProvider;
import labels.ModeLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Settings screen for a ElnoDex pay system. It covers two drivers: MULTIPOS, which needs a mode, a
 * connection type and a Bluetooth or USB device, and SMART_SKY, which needs only the driver.
 */
public class ElnoDexSettingsFragment extends BaseInputFragment {

    private ChoiceSpinner modeSelector;

    private ChoiceSpinner bluetoothDeviceSelector;

    /**
     * Backs usbDeviceSpinner; its items are the multi-line strings from describeUsbDevice, which
     * are also what gets saved as the USB device.
     */
    private ArrayAdapter usbDeviceAdapter;

    private Spinner usbDeviceSpinner;

    private ChoiceSpinner connectionTypeSelector;

    /**
     * Null for a new system until buildSettings creates one.
     */
    private CardPaySystem paySystem;

    private Button saveButton;

    private LinearLayout usbLayout;

    private TextInputLayout deviceLayout;

    private TextInputLayout modeLayout;

    private TextInputLayout connectionLayout;

    private ChoiceSpinner driverSelector;

    private TextInputLayout driverLayout;

    /**
     * Created in setupSelectors; supplies the USB device list.
     */
    private PosDriver deviceManager;

    private TextView usbEmptyText;

    private Toolbar toolbar;

    /**
     * Builds one line per field, skipping the name, manufacturer and product when they are null.
     * The whole text is both the spinner label and the stored device value, so changing its format
     * stops saved USB devices from being matched again in loadUsbDevices.
     */
    private static String describeUsbDevice(UsbDevice device) {
        StringBuilder messageBuilder = new StringBuilder();
        if (device.getDeviceName() != null) {
            messageBuilder.append("mName=").append(device.getDeviceName()).append("\n");
        }
        messageBuilder.append("mVendorId=").append(device.getVendorId()).append("\n");
        messageBuilder.append("mProductId=").append(device.getProductId()).append("\n");
        messageBuilder.append("mClass=").append(device.getDeviceClass()).append("\n");
        messageBuilder.append("mSubclass=").append(device.getDeviceClass()).append("\n");
        messageBuilder.append("mProtocol=").append(device.getDeviceSubclass()).append("\n");
        if (device.getManufacturerName() != null) {
            messageBuilder.append("mManufacturerName=").append(device.getManufacturerName()).append("\n");
        }
        if (device.getProductName() != null) {
            messageBuilder.append("mProductName=").append(device.getProductName()).append("\n");
        }
        return messageBuilder.toString();
    }

    /**
     * Must run after onViewCreated has built every selector and layout. The driver is created
     * first because loadUsbDevices, reached from here for a stored USB setup, reads devices from
     * it.
     */
    private void setupSelectors() {
        deviceManager = MultiPosDriver.createDriver(getContext());
        driverSelector.setSelectionListener((item) -> applyDriverVisibility((ElnoDexDriver) item));
        connectionTypeSelector.setSelectionListener((item) -> applyConnectionVisibility((ElnoDexConnectionType) item));

        ElnoDexSettings elnoDexSettings;
        // A new system keeps the layout defaults; only a stored one restores its driver, mode,
        // connection type and device.
        if (this.paySystem != null) {
            elnoDexSettings = ElnoDexSettings.fromJson(this.paySystem.getSettings());

            driverSelector.setSelected(elnoDexSettings.getDriver());

            switch (elnoDexSettings.getDriver()) {
                case MULTIPOS:
                    modeLayout.setVisibility(View.VISIBLE);
                    connectionLayout.setVisibility(View.VISIBLE);

                    modeSelector.setSelected(elnoDexSettings.getMode());

                    connectionTypeSelector.setSelected(elnoDexSettings.getConnectionType());

                    if (elnoDexSettings.getConnectionType() == ElnoDexConnectionType.BLUETOOTH) {
                        deviceLayout.setVisibility(View.VISIBLE);

                        bluetoothDeviceSelector.setSelected(elnoDexSettings.getDevice());
                    } else {
                        usbLayout.setVisibility(View.VISIBLE);
                        usbEmptyText.setVisibility(View.GONE);

                        // Passes the stored device description so the spinner can reselect it if
                        // the same device is still attached.
                        loadUsbDevices(elnoDexSettings.getDevice());
                    }
                    break;
                case SMART_SKY:
                    modeLayout.setVisibility(View.GONE);
                    connectionLayout.setVisibility(View.GONE);
                    usbLayout.setVisibility(View.GONE);
                    deviceLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Lists paired devices by name; a single paired device is selected automatically so the user
     * need not choose it.
     */
    private void loadBluetoothDevices() {
        List<String> pairedDevices = new ArrayList<>();
        ArrayList<BluetoothDevice> bluetoothDevices = PaymentController.getInstance().getPairedDevices(getActivity());

        for (BluetoothDevice device : bluetoothDevices) {
            pairedDevices.add(device.getName());
        }

        bluetoothDeviceSelector.setItems(pairedDevices);

        if (pairedDevices.size() == 1) {
            bluetoothDeviceSelector.setSelected(pairedDevices.get(0));
        }
    }

    /**
     * Clears and refills the adapter on each call, so choosing USB again rescans the attached
     * devices.
     */
    private void loadUsbDevices(String deviceToSelect) {
        usbDeviceAdapter.clear();
        List<UsbDevice> usbDevices = deviceManager.getDevices();
        List<String> deviceList = new ArrayList<>();
        for (UsbDevice device : usbDevices) {
            deviceList.add(describeUsbDevice(device));
        }

        if (!deviceList.isEmpty()) {
            usbDeviceAdapter.addAll(deviceList);
        }

        usbDeviceAdapter.notifyDataSetChanged();

        // The stored value is matched by exact text against the freshly built descriptions.
        if (deviceToSelect != null) {
            usbDeviceSpinner.setSelection(usbDeviceAdapter.getPosition(deviceToSelect));
        }

        // With no devices the spinner has no selected item, which isInputValid reports as a
        // missing USB device.
        if (usbDeviceAdapter.getCount() > 0) {
            usbEmptyText.setVisibility(View.GONE);
            usbDeviceSpinner.setEnabled(true);
        } else {
            usbEmptyText.setVisibility(View.VISIBLE);
            usbDeviceSpinner.setEnabled(false);
        }
    }

    /**
     * Returns true when the form can be saved. A blank driver stops all other checks. For MULTIPOS
     * the checks are joined with the non-short-circuit |, so every blank field gets its error
     * marked in one pass instead of only the first. SMART_SKY needs nothing beyond the driver.
     */
    private boolean isInputValid() {
        boolean hasErrors = FormValidators.checkBlank(driverLayout, getString(R.string.m_empty_input_field));
        if (!hasErrors) {
            switch ((ElnoDexDriver)driverSelector.getSelected()) {
                case MULTIPOS:
                    hasErrors = hasErrors | FormValidators.checkBlank(modeLayout, getString(R.string.m_empty_input_field));
                    hasErrors = hasErrors | FormValidators.checkBlank(connectionLayout, getString(R.string.m_empty_input_field));

                    if (connectionTypeSelector.getSelected() == ElnoDexConnectionType.BLUETOOTH) {
                        hasErrors = hasErrors | FormValidators.checkBlank(deviceLayout, getString(R.string.m_empty_input_field));
                    } else if (connectionTypeSelector.getSelected() == ElnoDexConnectionType.USB) {
                        // The USB spinner has no text layout to mark, so a missing choice is
                        // reported through an indefinite snackbar instead.
                        if (usbDeviceSpinner.getSelectedItem() == null) {
                            SnackbarUtils.showIndefiniteSnackbar(getActivity(), getString(R.string.msg_elnodex_no_usb_selected));
                            hasErrors = true;
                        }
                    }
                    break;
            }
        }
        return !hasErrors;
    }

    /**
     * Only SMART_SKY hides layouts; choosing MULTIPOS shows mode and connection but leaves the
     * device layouts as the connection listener last set them.
     */
    private void applyDriverVisibility(ElnoDexDriver item) {
        switch (item) {
            case MULTIPOS:
                modeLayout.setVisibility(View.VISIBLE);
                connectionLayout.setVisibility(View.VISIBLE);
                break;
            case SMART_SKY:
                modeLayout.setVisibility(View.GONE);
                connectionLayout.setVisibility(View.GONE);
                usbLayout.setVisibility(View.GONE);
                deviceLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Shows exactly one of the two device areas and reloads its list each time a type is chosen.
     */
    private void applyConnectionVisibility(ElnoDexConnectionType item) {
        switch (item) {
            case USB:
                usbLayout.setVisibility(View.VISIBLE);
                deviceLayout.setVisibility(View.GONE);

                loadUsbDevices(null);
                break;
            case BLUETOOTH:
                usbLayout.setVisibility(View.GONE);
                usbEmptyText.setVisibility(View.GONE);
                deviceLayout.setVisibility(View.VISIBLE);

                loadBluetoothDevices();
                break;
        }
    }

    private void onSaveClicked(Object o) {
        trySave(true);
    }

    public static ElnoDexSettingsFragment newInstance() {
        return new ElnoDexSettingsFragment();
    }

    public static ElnoDexSettingsFragment newInstanceWith(CardPaySystem paySystem) {
        ElnoDexSettingsFragment nexoSettingsFragment = new ElnoDexSettingsFragment();
        nexoSettingsFragment.setPaySystem(paySystem);
        return nexoSettingsFragment;
    }

    /**
     * Order matters: buildSettings creates paySystem when it is null, which persistPaySystem
     * relies on. The terminal's device number joins the driver and the device with a colon.
     * Returns false and changes nothing when validation fails.
     */
    private boolean trySave(boolean close) {
        if (isInputValid()) {
            ElnoDexSettings settings = buildSettings();

            persistPaySystem();

            createTerminal(CardPaySystemType.SKY_TECH, settings.getDriver() + ":" + settings.getDevice());

            if (close) {
                closeScreen();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Hands the system to keepCardPaySystem so onViewCreated can get it back through
     * keptCardPaySystem when the field is null.
     */
    private void setPaySystem(CardPaySystem paySystem) {
        this.paySystem = paySystem;
        keepCardPaySystem(paySystem);
    }

    private void closeScreen() {
        // Notifying the pay system table's content URI lets anything observing it reload and show
        // the saved entry.
        App.notifyUriChanged(new CardPaySystemTable().getContentUri());

        SnackbarUtils.showTimedSnackbar(getActivity(), getString(R.string.msg_terminal_saved));

        getSupportFragmentManager().popBackStack();
    }

    /**
     * The organization is taken from the current trade object on every save. A system with an id
     * is updated; one without gets an id from the current time in milliseconds cast to int and is
     * inserted.
     */
    private void persistPaySystem() {
        BaseTable paySystemBaseTable = new CardPaySystemTable();

        paySystem.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());

        if (paySystem.getId() != null) {
            paySystemBaseTable.update(paySystem);
        } else {
            paySystem.setId((int) (Calendar.getInstance().getTimeInMillis()));
            paySystemBaseTable.insert(paySystem);
        }
    }

    /**
     * Ties the terminal to the current trade object and its organization, then hands it to a
     * TerminalSaveTask.
     */
    private void createTerminal(CardPaySystemType paySystemType, String deviceName) {
        CardTerminal cardTerminal = new CardTerminal();
        cardTerminal.setCardPaySystemType(paySystemType);
        cardTerminal.setDeviceNumber(deviceName);
        cardTerminal.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());
        cardTerminal.setTradeObjectId(App.getInstance().getCurrentTradeObject().getId());
        new TerminalSaveTask(cardTerminal).start();
    }

    /**
     * Writes the form into paySystem as JSON and returns the same settings for the terminal's
     * device number. Mode and connection type are copied whatever the driver, and the device is
     * copied only when Bluetooth or USB is the chosen connection.
     */
    private ElnoDexSettings buildSettings() {
        if (paySystem == null) {
            paySystem = new CardPaySystem();
        }

        paySystem.setType(CardPaySystemType.SKY_TECH);

        ElnoDexSettings settings = new ElnoDexSettings();
        settings.setConnectionType((ElnoDexConnectionType) connectionTypeSelector.getSelected());
        settings.setMode((Mode) modeSelector.getSelected());
        settings.setDriver((ElnoDexDriver) driverSelector.getSelected());

        if (connectionTypeSelector.getSelected() == ElnoDexConnectionType.BLUETOOTH) {
            settings.setDevice((String) bluetoothDeviceSelector.getSelected());
        } else {
            if (connectionTypeSelector.getSelected() == ElnoDexConnectionType.USB) {
                settings.setDevice((String) usbDeviceSpinner.getSelectedItem());
            }
        }

        paySystem.setSettings(settings.toJson());

        return settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_terminal_settings, container, false);
        // The ElnoDex fields are inflated into the shared layout's settingsContainer and attached
        // to it.
        inflater.inflate(R.layout.elnodex_details, (ViewGroup) rootView.findViewById(R.id.settingsContainer));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Falls back to the system stored by keepCardPaySystem when the field is null.
        if (paySystem == null) paySystem = keptCardPaySystem();

        toolbar = view.findViewById(R.id.toolbar);
        driverLayout = (TextInputLayout) findViewInRoot(R.id.driverLayout);
        modeLayout = (TextInputLayout) findViewInRoot(R.id.modeLayout);
        connectionLayout = (TextInputLayout) findViewInRoot(R.id.connectionLayout);
        deviceLayout = (TextInputLayout) findViewInRoot(R.id.deviceLayout);
        saveButton = view.findViewById(R.id.buttonSave);

        toolbar.setTitle(CardPaySystemType.SKY_TECH.name);

        usbLayout = view.findViewById(R.id.usbLayout);
        usbDeviceSpinner = view.findViewById(R.id.usb_device_spinner);
        usbEmptyText = view.findViewById(R.id.usb_empty_text);
        usbDeviceAdapter = new ArrayAdapter(getActivity(), R.layout.elnodex_device_pref, new ArrayList());
        usbDeviceAdapter.setDropDownViewResource(R.layout.elnodex_device_dropdown_pref);
        usbDeviceSpinner.setAdapter(usbDeviceAdapter);

        // The Bluetooth selector starts empty and is filled by loadBluetoothDevices once Bluetooth
        // is chosen.
        bluetoothDeviceSelector = new ChoiceSpinner(Collections.emptyList(),  deviceLayout);
        connectionTypeSelector = new ChoiceSpinner(Arrays.asList(ElnoDexConnectionType.values()), connectionLayout,new DefaultLabelProvider());
        modeSelector = new ChoiceSpinner(Arrays.asList(Mode.values()), modeLayout, new ModeLabelProvider());
        driverSelector = new ChoiceSpinner(Arrays.asList(ElnoDexDriver.values()), driverLayout, new DefaultLabelProvider());

        // Save clicks go through a throttled stream, and the subscription is handed to
        // addDisposable.
        addDisposable(RxUtils.clicksThrottled(saveButton).subscribe(this::onSaveClicked));

        // Runs last because it reads every view and selector set up above.
        setupSelectors();
    }
}
