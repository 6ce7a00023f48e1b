/*
 * Builds a printer settings form: the user picks a printer type, and for three types also a
 * connection type, then a paired Bluetooth device or a host and port. onViewCreated runs in a
 * fixed order: it finds the views, builds the spinners, restores the form from the JSON stored
 * under the printer settings preference, and only then attaches listeners. The fields printerType,
 * connectionType and deviceAddresses mirror the current choices, and fillSettings and validateForm
 * read them when Save or Test is pressed. Save hands a filled PrinterSettings, or null for the
 * NONE type, to the host through PrinterSettingsListener; Test writes the settings to the
 * preference and starts a test print.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melrinia.cashdesk.mobile.kkt.bean.ConnectionType;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.printer.PrinterType;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.DefaultLabelProvider;
import app.cardpay.azur.BluetoothPermissionDialog;
import json.JsonUtils;
import print.jobs.TestPrintTask;
import app.printer.PrinterSettings;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.util.CommonUtils;
import app.util.FormValidators;
import app.util.Logger;
import app.util.RxUtils;
import widget.ChoiceSpinner;

/**
 * Bluetooth device listing starts in three ways: directly, after the permission dialog confirms
 * through onConfirmed, or after the system enable-Bluetooth screen returns OK to onActivityResult.
 */
public class PrinterSettingsFragment extends BaseInputFragment implements BluetoothPermissionDialog.ConfirmListener {

    private TextInputLayout printerLayout;
    private TextInputLayout hostLayout;
    private TextInputLayout portLayout;
    private TextInputLayout connectionTypeLayout;
    private TextInputLayout deviceLayout;
    private LinearLayout connectionContainer;
    private TextInputLayout codeLayout;
    private Button saveButton;
    private Button testButton;

    private EditText codeEditText;

    private ChoiceSpinner<PrinterType> printerSpinner;
    private ChoiceSpinner<ConnectionType> connectionSpinner;
    private ChoiceSpinner<String> deviceSpinner;

    /**
     * Mirrors the printer spinner choice. Its listener and loadSavedSettings set it for the three
     * connection-capable types, and fillSettings writes it into the saved settings.
     */
    private PrinterType printerType;
    /**
     * Mirrors the connection spinner. showBluetoothDialog, fillSettings and validateForm branch on
     * this field, not on the spinner.
     */
    private ConnectionType connectionType;
    /**
     * Maps each bonded device's display name, as shown in the device spinner, to its hardware
     * address. It is rebuilt on each successful Bluetooth search. If two devices share a name, the
     * single entry keeps the later address.
     */
    private Map<String, String> deviceAddresses;

    public static PrinterSettingsFragment newInstance() {
        PrinterSettingsFragment fragment = new PrinterSettingsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The generic content frame is inflated first and the printer form goes into its content
        // container, so both layouts share one root view.
        View v = inflater.inflate(LayoutIds.contentFragment, container, false);
        ViewGroup contentLayout = (ViewGroup)v.findViewById(ViewIds.content);
        inflater.inflate(LayoutIds.printerSettings, contentLayout);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getToolbar().setTitle(getString(StringIds.printerSettingsTitle));

        hostLayout = (TextInputLayout) view.findViewById(ViewIds.host);
        portLayout = (TextInputLayout) view.findViewById(ViewIds.port);
        codeLayout = (TextInputLayout) view.findViewById(ViewIds.code);
        codeEditText = codeLayout.getEditText();
        printerLayout = (TextInputLayout) view.findViewById(ViewIds.printerType);
        deviceLayout = (TextInputLayout) view.findViewById(ViewIds.device);
        connectionTypeLayout = (TextInputLayout) view.findViewById(ViewIds.connectionType);
        connectionContainer = (LinearLayout) view.findViewById(ViewIds.connectionContainer);
        saveButton = (Button) view.findViewById(ViewIds.save);
        testButton = (Button) view.findViewById(ViewIds.test);

        // Created before loadSavedSettings and the listeners, so fillSettings always finds a map,
        // which stays empty until a Bluetooth search fills it.
        deviceAddresses = new HashMap<>();

        // Both spinner builders must run before loadSavedSettings, which selects into them.
        // setupListeners comes last, so its handlers are not yet attached while the saved choices
        // are restored.
        setupPrinterSpinner();
        createSpinners();
        loadSavedSettings();
        setupListeners();

        printerLayout.setFocusable(false);

        // A restored Bluetooth connection lists paired devices at once, without the permission
        // dialog that a fresh selection shows.
        if (connectionType == ConnectionType.BLUETOOTH)
            searchBluetoothDevices();
    }

    private void setupPrinterSpinner() {
        // Copied into an ArrayList because the list from Arrays.asList cannot shrink, and entries
        // are removed below.
        List<PrinterType> printerList = new ArrayList<>(Arrays.asList(PrinterType.values()));

        // Each device-bound type is dropped unless its device check passes. NONE, SHTRICH,
        // XPRINTER and GPRINTER are never removed, so get(0) below always has an element.
        if (!CommonUtils.isWizarposDevice())
            printerList.remove(PrinterType.SALUT);

        if (!CommonUtils.isVanstoneDevice() && !CommonUtils.isArmaxDevice())
            printerList.remove(PrinterType.BELNERIX);

        if (!CommonUtils.isSunmiDevice())
            printerList.remove(PrinterType.MSPOS);

        if (!CommonUtils.isW9110Device())
            printerList.remove(PrinterType.MERCURIUS_SMARTPOS_POS);

        printerSpinner = new ChoiceSpinner<>(printerList, printerLayout, new DefaultLabelProvider<>());
        printerSpinner.select(printerList.get(0));
    }

    private void setupListeners() {

        printerSpinner.setSelectionListener(new ChoiceSpinner.SelectionListener<PrinterType>() {
            @Override
            public void onSelected(PrinterType printerType) {
                PrinterSettingsFragment.this.printerType = printerType;

                // Each branch limits the connection choices for the type: SHTRICH offers every
                // ConnectionType, XPRINTER only Bluetooth and GPRINTER only socket. Any other type
                // hides the connection section.
                if (PrinterSettingsFragment.this.printerType == PrinterType.SHTRICH) {
                    connectionContainer.setVisibility(View.VISIBLE);
                    connectionSpinner.setItems(Arrays.asList(ConnectionType.values()));
                } else if (PrinterSettingsFragment.this.printerType == PrinterType.XPRINTER) {
                    connectionContainer.setVisibility(View.VISIBLE);
                    connectionSpinner.setItems(Collections.singletonList(ConnectionType.BLUETOOTH));
                } else if (PrinterSettingsFragment.this.printerType == PrinterType.GPRINTER) {
                    connectionContainer.setVisibility(View.VISIBLE);
                    connectionSpinner.setItems(Arrays.asList(ConnectionType.SOCKET));
                } else {
                    connectionContainer.setVisibility(View.GONE);
                }
            }
        });

        connectionSpinner.setSelectionListener(new ChoiceSpinner.SelectionListener<ConnectionType>() {
            @Override
            public void onSelected(ConnectionType connectionType) {
                updateConnectionViews(connectionType);

                // The field is assigned before showBluetoothDialog because that method reads it to
                // decide whether to show the dialog.
                PrinterSettingsFragment.this.connectionType = connectionType;

                showBluetoothDialog();
            }
        });

        addDisposable(RxUtils.clicksThrottled(saveButton)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        // The NONE type skips validation and sends null to the host instead of a
                        // settings object.
                        if (printerType == PrinterType.NONE) {
                            ((PrinterSettingsListener)callbackHost).onSettingsReady(null);
                            return;
                        }

                        if (validateForm()) {
                            // An exception from filling the settings or from the host callback is
                            // only logged, and the click has no further effect.
                            try {
                                PrinterSettings printerSettings = new PrinterSettings();

                                fillSettings(printerSettings);

                                ((PrinterSettingsListener)callbackHost).onSettingsReady(printerSettings);
                            } catch (Exception e) {
                                Logger.logThrowable(e);
                            }
                        }
                    }
                }));

        addDisposable(RxUtils.clicksThrottled(testButton)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        if (validateForm()) {
                            try {
                                // Only the listed types run a test print. BELNERIX, SALUT and NONE
                                // match no case, so the click does nothing for them.
                                switch (printerSpinner.getSelected()) {
                                    case MSPOS:
                                    case MERCURIUS_SMARTPOS_POS:
                                    case SHTRICH:
                                    case XPRINTER:
                                    case GPRINTER:
                                        PrinterSettings printerSettings = new PrinterSettings();

                                        fillSettings(printerSettings);

                                        // The form is written to the same preference that
                                        // loadSavedSettings reads before the test task starts, so
                                        // pressing Test replaces the stored settings even if Save
                                        // is never pressed.
                                        PreferenceAccessor.setString(StringPref.PRINTER_SETTINGS, JsonUtils.toJson(printerSettings));
                                        new TestPrintTask().execute();
                                        break;
                                }
                            } catch (Exception e) {
                                Logger.logThrowable(e);
                            }
                        }
                    }
                }));
    }

    private void showDevices(List<String> names) {
        connectionTypeLayout.setErrorEnabled(false);
        deviceSpinner.setItems(names);
        // A single paired device is selected automatically; with several, the user must pick one.
        if (names.size() == 1)
            deviceSpinner.select(names.get(0));
    }

    /**
     * The error appears on the connection type field, and the device field is hidden because there
     * is nothing to pick.
     */
    private void showError(int messageResId) {
        connectionTypeLayout.setErrorEnabled(true);
        connectionTypeLayout.setError(getString(messageResId));
        deviceLayout.setVisibility(View.GONE);
    }

    private void createSpinners() {
        // The device list starts empty and searchBluetoothDevices fills it. The connection spinner
        // starts with every type until the printer listener narrows it.
        deviceSpinner = new ChoiceSpinner<>(new ArrayList<String>(), deviceLayout);
        connectionSpinner = new ChoiceSpinner<>(ConnectionType.values(), connectionTypeLayout);
    }

    private void loadSavedSettings() {
        // If this yields null, or settings with no printer type, the form keeps the defaults from
        // setupPrinterSpinner.
        PrinterSettings printerSettings = JsonUtils.fromJson(PreferenceAccessor.getString(StringPref.PRINTER_SETTINGS), PrinterSettings.class);

        if (printerSettings != null && printerSettings.getPrinterType() != null) {
            // Restored before the switch, so the Bluetooth check at the end of onViewCreated and a
            // later Save or Test see the saved connection.
            connectionType = printerSettings.getConnectionType();
            deviceSpinner.select(printerSettings.getConnectionAddress());

            switch (printerSettings.getPrinterType()) {
                case SHTRICH:
                    printerSpinner.select(PrinterType.SHTRICH);
                    connectionSpinner.select(printerSettings.getConnectionType());
                    printerType = PrinterType.SHTRICH;

                    // Before the saved address, because choosing socket fills in the defaults.
                    updateConnectionViews(printerSettings.getConnectionType());
                    if (printerSettings.getConnectionType().equals(ConnectionType.SOCKET)) {
                        String[] strings = printerSettings.getModelName().split(":");
                        hostLayout.getEditText().setText(strings[0]);
                        portLayout.getEditText().setText(strings[1]);
                    }

                    connectionContainer.setVisibility(View.VISIBLE);

                    break;
                case MSPOS:
                    printerSpinner.select(PrinterType.MSPOS);
                    break;
                case MERCURIUS_SMARTPOS_POS:
                    printerSpinner.select(PrinterType.MERCURIUS_SMARTPOS_POS);
                    break;
                case SALUT:
                    printerSpinner.select(PrinterType.SALUT);
                    break;
                case BELNERIX:
                    printerSpinner.select(PrinterType.BELNERIX);
                    break;
                case XPRINTER:
                    printerSpinner.select(PrinterType.XPRINTER);
                    // Narrowed to Bluetooth first, matching what the printer listener offers for
                    // this type, so the saved connection is selected from the same list.
                    connectionSpinner.setItems(Collections.singletonList(ConnectionType.BLUETOOTH));
                    connectionSpinner.select(printerSettings.getConnectionType());
                    printerType = PrinterType.XPRINTER;
                    connectionContainer.setVisibility(View.VISIBLE);
                    updateConnectionViews(printerSettings.getConnectionType());
                    break;
                case GPRINTER:
                    printerSpinner.select(PrinterType.GPRINTER);
                    connectionSpinner.setItems(Arrays.asList(ConnectionType.SOCKET));
                    connectionSpinner.select(printerSettings.getConnectionType());
                    printerType = PrinterType.GPRINTER;

                    // Before the saved address, because choosing socket fills in the defaults.
                    updateConnectionViews(printerSettings.getConnectionType());
                    if (printerSettings.getConnectionType().equals(ConnectionType.SOCKET)) {
                        String[] strings = printerSettings.getModelName().split(":", -1);
                        hostLayout.getEditText().setText(strings[0]);
                        portLayout.getEditText().setText(strings[1]);
                    }

                    connectionContainer.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    private void searchBluetoothDevices() {
        // getDefaultAdapter returns null on hardware without Bluetooth, and the first branch
        // handles that case.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        deviceLayout.setVisibility(View.VISIBLE);

        if (bluetoothAdapter == null) {
            showError(StringIds.bluetoothUnavailable);
        } else if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 0 is matched in onActivityResult, which repeats this search when the
            // user turns Bluetooth on.
            startActivityForResult(enableBtIntent, 0);
        } else {
            // Cleared so that devices unpaired since the last search drop out of the name lookup.
            deviceAddresses.clear();

            // Only devices that are already paired are listed; no discovery scan is started.
            List<BluetoothDevice> bondedDevices = new ArrayList<BluetoothDevice>(bluetoothAdapter.getBondedDevices());
            List<String> deviceNames = new ArrayList<>();

            for (BluetoothDevice device : bondedDevices) {
                deviceNames.add(device.getName());
                deviceAddresses.put(device.getName(), device.getAddress());
            }

            if (deviceNames.isEmpty())
                showError(StringIds.noDevicesFound);
            else
                showDevices(deviceNames);
        }
    }

    private void showBluetoothDialog() {
        if (connectionType == ConnectionType.BLUETOOTH) {
            BluetoothPermissionDialog dialog = BluetoothPermissionDialog.newInstance();
            // Setting this fragment as the target lets the dialog call back onConfirmed, which
            // starts the device search.
            dialog.setTargetFragment(this, 0);
            dialog.show(getSupportFragmentManager(), BluetoothPermissionDialog.class.getName());
        }
    }

    @Override
    public void onConfirmed() {
        searchBluetoothDevices();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0 is the enable-Bluetooth request from searchBluetoothDevices; other codes go to
        // the superclass.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK)
                    searchBluetoothDevices();
                else
                    showError(StringIds.bluetoothEnableFailed);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void updateConnectionViews(ConnectionType connectionType) {
        if (connectionType.equals(ConnectionType.SOCKET)) {
            hostLayout.setVisibility(View.VISIBLE);
            portLayout.setVisibility(View.VISIBLE);

            // Each switch to socket replaces the current host and port text with the defaults for
            // SHTRICH or GPRINTER. For any other selected type, the text is left as it is.
            if (printerSpinner.getSelected() == PrinterType.SHTRICH) {
                hostLayout.getEditText().setText("127.0.0.1");
                portLayout.getEditText().setText("12345");
            }
            if (printerSpinner.getSelected() == PrinterType.GPRINTER) {
                hostLayout.getEditText().setText("192.168.0.0");
                portLayout.getEditText().setText("9100");
            }
        } else {
            hostLayout.setVisibility(View.GONE);
            portLayout.setVisibility(View.GONE);
        }
        // The device picker is shown only for Bluetooth, whatever the host and port visibility
        // above.
        if (connectionType.equals(ConnectionType.BLUETOOTH))
            deviceLayout.setVisibility(View.VISIBLE);
        else
            deviceLayout.setVisibility(View.GONE);
    }

    private void fillSettings(PrinterSettings settings) {
        // The switch uses the spinner's current selection, but for the three connection types the
        // stored type comes from the printerType field.
        switch (printerSpinner.getSelected()) {
            case SHTRICH:
                settings.setPrinterType(printerType);
                // connectionAddress holds the device name shown in the spinner, not the hardware
                // address; the address goes into modelName below.
                settings.setConnectionAddress(deviceSpinner.getSelected());
                switch (connectionType) {
                    case USB:
                        settings.setModelName("shtrich");
                        settings.setConnectionType(ConnectionType.USB);
                        break;
                    case BLUETOOTH:
                        // For Bluetooth, the hardware address is stored without its colons, so
                        // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
                        settings.setModelName(deviceAddresses.get(deviceSpinner.getSelected()).replaceAll(":", ""));
                        settings.setConnectionType(ConnectionType.BLUETOOTH);
                        break;
                    case SOCKET:
                        // Socket settings are packed as host:port in modelName, the format that
                        // loadSavedSettings splits again.
                        settings.setModelName(String.format("%s:%s", hostLayout.getEditText().getText().toString(), portLayout.getEditText().getText().toString()));
                        settings.setConnectionType(ConnectionType.SOCKET);
                        break;
                }
                break;
            case XPRINTER:
                settings.setPrinterType(printerType);
                settings.setConnectionAddress(deviceSpinner.getSelected());
                // Unlike SHTRICH, XPRINTER stores the address with its colons.
                settings.setModelName(deviceAddresses.get(deviceSpinner.getSelected()));
                // Only Bluetooth sets a connection type here, matching the single choice the
                // listener offers for this printer.
                switch (connectionType) {
                    case BLUETOOTH:
                        settings.setConnectionType(ConnectionType.BLUETOOTH);
                        break;
                }
                break;
            case GPRINTER:
                settings.setPrinterType(printerType);
                settings.setConnectionAddress(deviceSpinner.getSelected());
                switch (connectionType) {
                    case SOCKET:
                        settings.setModelName(String.format("%s:%s", hostLayout.getEditText().getText().toString(), portLayout.getEditText().getText().toString()));
                        settings.setConnectionType(ConnectionType.SOCKET);
                        break;
                }
                break;
            case BELNERIX:
            case SALUT:
            case MSPOS:
            case MERCURIUS_SMARTPOS_POS:
                // These types carry no connection details, only the printer type.
                settings.setPrinterType(printerSpinner.getSelected());
                break;
        }
    }

    /**
     * Only SHTRICH, XPRINTER and GPRINTER get field checks. Returns false at the first failing group.
     */
    private boolean validateForm() {
        // The messages are read once and shared by every field check below.
        String requiredMessage = getString(StringIds.requiredField);
        String invalidHostPortMessage = getString(StringIds.invalidHostPort);

        if (printerSpinner.getSelected() == PrinterType.SHTRICH || printerSpinner.getSelected() == PrinterType.XPRINTER || printerSpinner.getSelected() == PrinterType.GPRINTER) {
            // An empty connection type stops validation before the switch on connectionType is
            // reached.
            if (FormValidators.checkBlank(connectionTypeLayout, requiredMessage))
                return false;

            switch (connectionType) {
                case SOCKET:
                    // The non-short-circuit | runs both checks, so the host and port fields are
                    // each checked and can each show the message.
                    if (FormValidators.checkBlank(hostLayout, invalidHostPortMessage) | FormValidators.checkBlank(portLayout, invalidHostPortMessage))
                        return false;
                    break;
                case BLUETOOTH:
                    if (FormValidators.checkBlank(deviceLayout, requiredMessage))
                        return false;
                    break;
            }
        }

        return true;
    }

    /**
     * The host behind callbackHost implements this. On Save it receives the filled settings, or
     * null when NONE is chosen.
     */
    public interface PrinterSettingsListener {
        void onSettingsReady(PrinterSettings printerSettings);
    }
}
