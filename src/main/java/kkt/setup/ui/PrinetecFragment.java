/*
 * Edits the connection of a PRINETEC device: a model, a connection type, a device found on the
 * phone for USB or Bluetooth, and an OFD check box. onCreate loads stored settings, and
 * onViewCreated builds the three ChoiceSpinner adapters, restores the stored values and then
 * attaches the listeners. onViewStateRestored then reapplies any values kept in instance state.
 * Choosing a connection type starts a device search whose results fill deviceAddresses, a map from
 * shown name to address that the submit handler reads. USB searches may wait for a permission
 * broadcast and Bluetooth searches for a dialog or an enable request, so results can arrive later
 * through receivers and callbacks.
 */
package kkt.setup.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.kkt.bean.prinetec.PrinetecModel;
import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.views.KktListActivity;
import com.melrinia.cashdesk.mobile.views.fragments.BaseInputFragment;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import app.cardpay.azur.BluetoothPermissionDialog;
import app.database2.KkmInfoTable;
import app.device.tables.UsbDeviceIds;
import app.format.ItemFormatter;
import json.JsonUtils;
import app.resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.FormValidators;
import app.util.Logger;
import app.util.RxUtils;
import widget.ChoiceSpinner;
import prinetec.PrinetecSettings;
import usb.SupportedUsbDevices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Settings form for PRINETEC devices. It picks a model, a connection type and, for USB or
 * Bluetooth, a device. The result is saved through callbackHost as KktPresenter.
 */
public class PrinetecFragment extends BaseInputFragment implements BluetoothPermissionDialog.ConfirmListener {

    /**
     * Argument key for the stored device id, read in onCreate.
     */
    public static String KKM_ID_EXTRA = "EXTRA_KKM_ID";

    private TextInputLayout modelLayout;
    private TextInputLayout deviceLayout;
    private TextInputLayout connectionTypeLayout;
    private CheckBox ofdCheckBox;
    private RelativeLayout advancedLayout;
    private Button submitButton;
    /**
     * Spinners over the model list, the found devices and the connection names; they are created
     * in setupAdapters, so they are null before onViewCreated.
     */
    private ChoiceSpinner modelAdapter;
    private ChoiceSpinner deviceAdapter;
    private ChoiceSpinner connectionAdapter;
    /**
     * Registration number of the edited device, read in onCreate.
     */
    private String regNumber;
    /**
     * Stored settings parsed in onCreate, or null for a new device. Besides restoring the form,
     * whether it is null decides if Bluetooth shows the permission dialog first.
     */
    private PrinetecSettings savedSettings;
    //настройки к кассе
    private KktProfile nKktSettings;

    /**
     * Receiver for the USB permission answer; onConnectionTypeChanged keeps at most one
     * registered, and onDestroy unregisters it.
     */
    private BroadcastReceiver usbPermissionReceiver;
    /**
     * Maps each shown device name to its address and is rebuilt by every search. For USB both are
     * the same vendor:product text, and for Bluetooth the value is the hardware address. It is
     * created in onViewCreated.
     */
    private Map deviceAddresses;

    @Override
    protected String getTitle() {
        return getString(ResourceIds.titleResId);
    }

    @Override
    protected String getSubtitle() {
        return getString(ResourceIds.subtitleResId);
    }

    @Override
    public int getNavigationIconOverride() {
        if (getActivity() instanceof KktListActivity) {
            return DrawableIds.kktListNavigationIcon;
        }
        return super.getNavigationIconOverride();
    }

    private void setupListeners() {
        FormValidators.clearErrorOnChange(modelLayout);
        FormValidators.clearErrorOnChange(connectionTypeLayout);
        FormValidators.clearErrorOnChange(deviceLayout);


        // Every change of connection type clears the device field and starts a new search for that
        // type.
        connectionAdapter.setSelectionListener(new ChoiceSpinner.SelectionListener() {
            @Override
            public void onSelectionChanged(Object connectionType){
                onConnectionTypeChanged((String) connectionType);
            }
        });

        addDisposable(RxUtils.clicksThrottled(submitButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object value) {
                if (isFormValid()) {
                    try {
                        PrinetecSettings connectionSettings = new PrinetecSettings();
                        // The chosen connection type text is stored through setSerialNumber and
                        // the device address through setVersion; restoreSavedSettings reads these
                        // two back in the same roles.
                        connectionSettings.setSerialNumber(connectionTypeLayout.getEditText().getText().toString());
                        String deviceName = (String) deviceAdapter.getSelected();
                        // The address is looked up by the shown device name, so it depends on the
                        // last search having filled deviceAddresses.
                        connectionSettings.setVersion((String) deviceAddresses.get(deviceName));
                        connectionSettings.setEnabled(ofdCheckBox.isChecked());
                        connectionSettings.setModel((PrinetecModel) modelAdapter.getSelected());

                        KktProfile profile = new KktProfile(KktType.PRINETEC, JsonUtils.toJson(connectionSettings));
                        ((KktPresenter) callbackHost).saveProfile(profile);
                    } catch (Exception e) {
                        // Any failure here, such as a host that is not a KktPresenter, is only
                        // logged and nothing is saved.
                        Logger.logThrowable(e);
                    }
                }
            }
        }));



        // Selecting MERCURIUS_SMART_POS hides the connection parts of the form through
        // onModelSelected.
        modelAdapter.setSelectionListener(new ChoiceSpinner.SelectionListener() {
            @Override
            public void onSelectionChanged(Object model){
                onModelSelected((PrinetecModel) model);
            }
        });


    }

    private void bindViews(View rootView) {
        modelLayout = rootView.findViewById(ViewIds.modelInputLayout);
        connectionTypeLayout = rootView.findViewById(ViewIds.connectionTypeInputLayout);
        deviceLayout = rootView.findViewById(ViewIds.deviceInputLayout);
        advancedLayout = rootView.findViewById(ViewIds.advancedSettingsLayout);
        ofdCheckBox = rootView.findViewById(ViewIds.ofdCheckBox);
        submitButton = rootView.findViewById(ViewIds.submitButton);
    }

    /**
     * Puts the message on the connection type field and hides the device field; a search that
     * finds nothing, or missing or disabled Bluetooth, ends here.
     */
    private void showError(int errorRes) {
        connectionTypeLayout.setErrorEnabled(true);
        connectionTypeLayout.setError(getString(errorRes));

        deviceLayout.setVisibility(View.GONE);
    }

    /**
     * Replaces the device list and shows it. A single device is selected at once. With several,
     * the first whose lowercase name contains "serial port device" is chosen, and with no match
     * nothing is preselected. For example, ["A", "USB Serial Port Device"] selects the second
     * entry.
     */
    private void showDevices(List<String> devices) {
        connectionTypeLayout.setErrorEnabled(false);
        deviceAdapter.setItems(devices);
        if(devices.size() == 1){
            deviceAdapter.setSelected(devices.get(0));
        }
        else{
            for (String device: devices)
                if(device.toLowerCase().contains("serial port device")){
                    deviceAdapter.setSelected(device);
                    break;
                }
        }
        deviceLayout.setVisibility(View.VISIBLE);
    }

    private void setupAdapters() {
        // Connection choices come from UsbDeviceIds.getUsbNames, and the device list starts empty
        // until a search fills it.
        connectionAdapter = new ChoiceSpinner(UsbDeviceIds.getUsbNames(), connectionTypeLayout);
        deviceAdapter = new ChoiceSpinner(new ArrayList<String>(), deviceLayout);

        // Every PrinetecModel value is offered, shown by its getName text through the formatter
        // below.
        List<PrinetecModel> modelNames = new ArrayList<>(Arrays.asList(PrinetecModel.values()));
        modelAdapter = new ChoiceSpinner(modelNames, modelLayout, new ItemFormatter(){
            public String format(Object item){
                return formatModel((PrinetecModel) item);
            }
            public String formatModel(PrinetecModel model){
                return model.getName();
            }
        });
    }

    private void onModelSelected(PrinetecModel model){
        // This model needs no connection type, device or advanced options, so their fields are
        // hidden, and isFormValid skips validation for it too. Other models leave visibility
        // unchanged here.
        if (model == PrinetecModel.MERCURIUS_SMART_POS) {
            connectionTypeLayout.setVisibility(View.GONE);
            advancedLayout.setVisibility(View.GONE);
            deviceLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Copies stored values into the adapters. It runs before setupListeners, so the selection
     * listeners are not yet attached while these values are set.
     */
    private void restoreSavedSettings() {
        if (savedSettings != null) {
            modelAdapter.setSelected(savedSettings.getModel());
            if (savedSettings.getModel() == PrinetecModel.MERCURIUS_SMART_POS) {
                deviceLayout.setVisibility(View.GONE);
                connectionTypeLayout.setVisibility(View.GONE);
                advancedLayout.setVisibility(View.GONE);
            } else {
                ofdCheckBox.setChecked(savedSettings.isEnabled());
                deviceLayout.setVisibility(View.VISIBLE);
                // The connection type was stored via setSerialNumber, so getSerialNumber selects
                // it back.
                connectionAdapter.setSelected(savedSettings.getSerialNumber());
                // Only the exact text "USB" restores a device selection, taken from the stored
                // version value; for other connection types the device field is left empty.
                if((savedSettings.getSerialNumber() != null) && (savedSettings.getSerialNumber().equals("USB")))
                    deviceAdapter.setSelected(savedSettings.getVersion());
            }
        }
    }

    private void searchBluetoothDevices() {
        // A null default adapter means the phone has no Bluetooth.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            showError(ResourceIds.bluetoothUnavailableRes);
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            // Asks the user to turn Bluetooth on and returns. onActivityResult with request code 0
            // repeats the search on success.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 0);
            return;
        }

        // Old entries are dropped so that only currently paired devices can be looked up at
        // submit.
        deviceAddresses.clear();
        List<String> deviceNames = new ArrayList<String>();

        List<BluetoothDevice> paired = new ArrayList<BluetoothDevice>(bluetoothAdapter.getBondedDevices());
        // Paired devices are listed by name with their address as the value. Two devices with the
        // same name give two list entries but only one map entry, which holds the later address.
        for (BluetoothDevice nDevice : paired) {
            deviceNames.add(nDevice.getName());
            deviceAddresses.put(nDevice.getName(), nDevice.getAddress());
        }

        if (deviceNames.isEmpty()) {
            showError(ResourceIds.noBluetoothDevicesRes);
        } else {
            showDevices(deviceNames);
        }

    }

    /**
     * Resets the device field, maps the shown label through UsbDeviceIds.getUsbName and compares
     * the result with "USB", "WiFi" and "BLUETOOTH"; any other result does nothing more.
     */
    private void onConnectionTypeChanged(String connectionName) {
        deviceLayout.setVisibility(View.GONE);
        deviceLayout.getEditText().setText(null);
        connectionName = UsbDeviceIds.getUsbName(connectionName);

        if ("USB".equals(connectionName)) {
            UsbManager usbService = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
            // If any supported device still lacks permission, the search waits for the permission
            // broadcast; otherwise it runs at once.
            List<UsbDevice> devicesWithoutPermission = SupportedUsbDevices.getDevicesWithoutPermission(usbService);
            if(!devicesWithoutPermission.isEmpty()){
                // A receiver left from an earlier choice is unregistered before a new one replaces
                // it, so only one is registered at a time.
                if (usbPermissionReceiver != null) {
                    getActivity().unregisterReceiver(usbPermissionReceiver);
                }
                usbPermissionReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        // Each broadcast with this action reruns searchUsbDevices.
                        if ("USB_PERMISSION".equals(action)) {
                            searchUsbDevices();
                        }
                    }
                };

                IntentFilter intentFilter = new IntentFilter("USB_PERMISSION");
                getActivity().registerReceiver(usbPermissionReceiver, intentFilter);

                // A permission request is sent for every device lacking permission, each with a
                // PendingIntent that broadcasts the same "USB_PERMISSION" action.
                for (UsbDevice device : devicesWithoutPermission) {
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent("USB_PERMISSION"), 0);
                    usbService.requestPermission(device, permissionIntent);
                }

            }
            else {
                searchUsbDevices();
            }

        }
        else if ("WiFi".equals(connectionName)) {
            // no device search for WiFi
        }
        else if ("BLUETOOTH".equals(connectionName) && savedSettings == null) {
            BluetoothPermissionDialog permissionDialog = BluetoothPermissionDialog.newInstance();
            permissionDialog.setTargetFragment(this, 0);
            permissionDialog.show(getSupportFragmentManager(), BluetoothPermissionDialog.class.getName());
        } else if ("BLUETOOTH".equals(connectionName)) {
            searchBluetoothDevices();
        }
    }

    /**
     * Lists attached USB devices that UsbDeviceIds.isPairAllowed accepts, naming each by its
     * vendor and product ids as four-digit upper-case hex. For example, vendor 4660 and product
     * 22136 give "1234:5678", which is both the shown name and the stored address.
     */
    private void searchUsbDevices() {
        UsbManager usbService = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);

        Iterator iterator = usbService.getDeviceList().entrySet().iterator();
        List<String> deviceNames = new ArrayList<String>();
        deviceAddresses.clear();

        while (iterator.hasNext()) {
            UsbDevice device = (UsbDevice) ((Map.Entry) iterator.next()).getValue();
            String nUsbID = String.format("%04X:%04X", device.getVendorId(), device.getProductId());

            if (UsbDeviceIds.isPairAllowed(device.getVendorId(), device.getProductId())) {
                String deviceName = String.format("%s", nUsbID);
                deviceNames.add(deviceName);
                deviceAddresses.put(deviceName, nUsbID);
            }
        }

        if (deviceNames.isEmpty()) {
            showError(ResourceIds.noUsbDevicesRes);
        } else {
            showDevices(deviceNames);
        }
    }


    /**
     * A null id gives no arguments, so onCreate loads nothing and the form starts empty.
     */
    public static PrinetecFragment newInstance(String kkmId) {
        PrinetecFragment fragment = new PrinetecFragment();
        if (kkmId != null) {
            Bundle params = new Bundle();
            params.putString(KKM_ID_EXTRA, kkmId);
            fragment.setArguments(params);
        }
        return fragment;
    }

    /**
     * checkBlank returns true for a blank field. The short-circuit || and && stop at the first
     * blank field: a blank connection type skips the device check, and the model is checked only
     * when both of those are filled.
     */
    private boolean isFormValid() {
        String validationMessage = getString(ResourceIds.selectionRequiredRes);
        // This model has no connection fields, so the form is valid whatever else is entered.
        if (modelAdapter.getSelected() == PrinetecModel.MERCURIUS_SMART_POS) {
            return true;
        }
        return !(FormValidators.checkBlank(connectionTypeLayout, validationMessage)
                || FormValidators.checkBlank(deviceLayout, validationMessage))
                && !FormValidators.checkBlank(modelLayout, validationMessage);
    }

    /**
     * Confirmation from BluetoothPermissionDialog, whose target is set to this fragment in
     * onConnectionTypeChanged, starts the Bluetooth search.
     */
    @Override
    public void onConfirmed() {
        searchBluetoothDevices();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the Bluetooth enable request from searchBluetoothDevices; other codes
        // go to the base class.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    searchBluetoothDevices();
                } else {
                    showError(ResourceIds.bluetoothDisabledRes);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null) {
            return;
        }

        // The profile JSON holds a settings string that is itself PrinetecSettings JSON, so it is
        // parsed twice.
        if (getArguments().containsKey(KKM_ID_EXTRA)) {
            String kkmId = getArguments().getString(KKM_ID_EXTRA);
            KkmInfo kkmInfo = new KkmInfoTable().findById(kkmId);
            // The registration number is kept alongside the parsed profile and settings.
            regNumber = kkmInfo.getRegNumber();
            nKktSettings = JsonUtils.fromJson(kkmInfo.getProfile(), KktProfile.class);
            String settings = nKktSettings.getSettings();
            savedSettings = JsonUtils.fromJson(settings, PrinetecSettings.class);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View scrollView = inflater.inflate(StringIds2.settingsScrollLayout, container, false);
        inflater.inflate(StringIds2.prinetecSettingsLayout, (ViewGroup)scrollView.findViewById(ViewIds.contentContainer));
        return scrollView;
    }

    @Override
    public void onDestroy() {
        // Unregisters the USB receiver if one is still registered, and clears the field so it is
        // not unregistered a second time.
        super.onDestroy();

        if (usbPermissionReceiver != null) {
            getActivity().unregisterReceiver(usbPermissionReceiver);
            usbPermissionReceiver = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the current choices by value; the model is kept by its name, which
        // onViewStateRestored maps back through PrinetecModel.findByName.
        outState.putString("adapterModel", ((PrinetecModel)modelAdapter.getSelected()).getName());
        outState.putString("adapterConnectionType", (String)connectionAdapter.getSelected());
        outState.putString("adapterDevice", (String)deviceAdapter.getSelected());
        outState.putBoolean("cbSendReceiptInOfd", ofdCheckBox.isChecked());

    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // The address map is created here, before any search can start from the listeners attached
        // below.
        deviceAddresses = new HashMap<>();

       addDisposable(RxUtils.clicksThrottled(rootView).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object value) {
                // clicks on the background are consumed and ignored
            }
        }));

        // Order matters: views are bound before the adapters wrap them, the adapters exist before
        // stored values are restored, and the listeners come last.
        bindViews(rootView);
        setupAdapters();
        if (savedSettings != null) {
            restoreSavedSettings();
        }
        setupListeners();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Runs after onViewCreated, so values kept in instance state override those restored from
        // the stored settings.
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            modelAdapter.setSelected( PrinetecModel.findByName((String) savedInstanceState.getString("adapterModel")));
            connectionAdapter.setSelected((String)savedInstanceState.getString("adapterConnectionType"));
            deviceAdapter.setSelected((String)savedInstanceState.getString("adapterDevice"));
            ofdCheckBox.setChecked((boolean)savedInstanceState.getBoolean("cbSendReceiptInOfd"));
        }
    }
}
