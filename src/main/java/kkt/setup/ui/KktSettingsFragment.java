/*
 * Shows a form for connecting an ATOL cash register and saves the result as a profile. When the
 * arguments hold a device id, onCreate loads that device's saved connection settings.
 * onViewCreated then binds the views, builds the choice spinners, fills them from those settings
 * and attaches listeners, in that order. Choosing a connection type hides every transport field
 * and shows only the ones it needs, scanning USB or paired Bluetooth devices into the device
 * spinner. On confirm, the input is validated, turned into JSON settings inside a KktProfile and
 * handed to the hosting KktPresenter.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageSwitcher;

import com.melrinia.cashdesk.hardware.atol.AtolModel;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.kkt.bean.atol.AtolBaudRate;
import com.melrinia.cashdesk.mobile.kkt.bean.atol.AtolConnectionSettings;
import com.melrinia.cashdesk.mobile.kkt.bean.atol.AtolConnectionType;
import com.melrinia.cashdesk.mobile.kkt.bean.atol.AtolOfdConnectionType;
import com.melrinia.cashdesk.mobile.kkt.bean.atol.AtolProtocolType;
import com.melrinia.cashdesk.mobile.kkt.bean.atol.AtolUsbDevice;
import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.views.KktListActivity;
import com.melrinia.cashdesk.mobile.views.fragments.BaseInputFragment;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import adapters.DefaultSpinnerAdapter;
import animation.AnimationHelper;
import app.database2.KkmInfoTable;
import app.cardpay.azur.BluetoothPermissionDialog;
import json.JsonUtils;
import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import usb.SupportedUsbDevices;
import app.util.CommonUtils;
import app.util.FormValidators;
import app.util.RxUtils;
import widget.ChoiceSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements BluetoothPermissionDialog.ConfirmListener so that the permission dialog shown for a
 * new Bluetooth setup can start the scan through onConfirmed.
 */
public class KktSettingsFragment extends BaseInputFragment implements BluetoothPermissionDialog.ConfirmListener {

	/**
	 * Argument key for the id of the stored device record. When it is present, onCreate loads that
	 * device and the form edits it.
	 */
	public static String EXTRA_KKM_ID_KEY = "EXTRA_KKM_ID";

	private ChoiceSpinner protocolSpinner;
	private ChoiceSpinner baudRateSpinner;
	/**
	 * Maps each device label to a value. For Bluetooth a device name maps to its address; for USB
	 * the "VVVV:PPPP" id maps to itself. Each scan clears it first.
	 */
	private Map bluetoothDevices;
	/**
	 * Settings of the device being edited, or null for a new device. Several branches use this
	 * null check to tell the two cases apart.
	 */
	private AtolConnectionSettings savedSettings;
	/**
	 * Receiver for the USB permission answer. At most one is registered at a time; it is replaced
	 * on each USB selection and unregistered in onDestroy.
	 */
	private BroadcastReceiver usbReceiver;

	private Button confirmButton;
	private ChoiceSpinner connectionTypeSpinner;
	private ChoiceSpinner deviceSpinner;
	private ChoiceSpinner ofdSpinner;
	private EditText hostEdit;
	private EditText portEdit;
	private String regNumber;

	private TextInputLayout connectionTypeLayout;
	private TextInputLayout deviceLayout;
	private TextInputLayout ofdLayout;
	private TextInputLayout protocolLayout;
	private TextInputLayout hostLayout;
	private TextInputLayout portLayout;

	private EditText accessPasswordEdit;
	private TextInputLayout accessPasswordLayout;

	private EditText userPasswordEdit;
	private TextInputLayout userPasswordLayout;

	private View expandToggle;
	private ImageSwitcher connectionSwitcher;
	private View expandableContent;

	private TextInputLayout baudRateLayout;
	private TextInputLayout uartPathLayout;

	private ChoiceSpinner modelSpinner;
	private TextInputLayout modelLayout;

	/**
	 * Resets the form for the given transport. It hides the device, host, port, UART path and baud
	 * rate fields and clears the device text, then shows or fills only what that transport uses.
	 */
	private void applyConnectionType(final AtolConnectionType value) {
		deviceLayout.setVisibility(View.GONE);
		hostLayout.setVisibility(View.GONE);
		portLayout.setVisibility(View.GONE);

		uartPathLayout.setVisibility(View.GONE);
		baudRateLayout.setVisibility(View.GONE);

		deviceLayout.getEditText().setText(null);

		if (value == AtolConnectionType.USB) {

			// Devices that still lack USB permission get a permission request first. The list is
			// built only after an answer arrives, while scanUsb reads every attached device.
			UsbManager manager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
			List<UsbDevice> devices = SupportedUsbDevices.getDevicesWithoutPermission(manager);

			if (!devices.isEmpty()) {
				// rescan once a permission answer arrives
				if (usbReceiver != null) {
					// The previous receiver is unregistered first, so only one stays registered.
					getActivity().unregisterReceiver(usbReceiver);
				}
				usbReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						if ("USB_PERMISSION".equals(action)) {
							scanUsb();
						}
					}
				};

				IntentFilter permissionFilter = new IntentFilter("USB_PERMISSION");
				getActivity().registerReceiver(usbReceiver, permissionFilter);

				for (UsbDevice usbDevice : devices) {
					// Every request uses the same broadcast action, so each answer, granted or
					// not, triggers one full rescan.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent("USB_PERMISSION"), 0);
					manager.requestPermission(usbDevice, pendingIntent);
				}

			} else {
				scanUsb();
			}
		} else if (value == AtolConnectionType.BLUETOOTH) {
			// A new device first shows the Bluetooth permission dialog, whose confirmation reaches
			// scanBluetooth through onConfirmed. An edited device scans at once.
			if (savedSettings == null) {
				BluetoothPermissionDialog dialog = BluetoothPermissionDialog.newInstance();
				dialog.setTargetFragment(this, 0);
				dialog.show(getSupportFragmentManager(), BluetoothPermissionDialog.class.getName());
			} else {
				scanBluetooth();
			}
		} else if (value == AtolConnectionType.TCP_IP) {
			showNetworkFields();
		} else if (value == AtolConnectionType.UART) {
			showUartFields();
		}
	}

	private void bindViews(View view) {
		connectionTypeLayout = (TextInputLayout) view.findViewById(ViewIds.connectionTypeLayout);
		deviceLayout = (TextInputLayout) view.findViewById(ViewIds.deviceLayout);
		ofdLayout = (TextInputLayout) view.findViewById(ViewIds.ofdLayout);

		protocolLayout = (TextInputLayout) view.findViewById(ViewIds.protocolLayout);

		hostLayout = (TextInputLayout) view.findViewById(ViewIds.hostLayout);
		hostEdit = hostLayout.getEditText();

		portLayout = (TextInputLayout) view.findViewById(ViewIds.portLayout);
		portEdit = portLayout.getEditText();

		accessPasswordLayout = (TextInputLayout) view.findViewById(ViewIds.accessPasswordLayout);
		accessPasswordEdit = accessPasswordLayout.getEditText();

		userPasswordLayout = (TextInputLayout) view.findViewById(ViewIds.userPasswordLayout);
		userPasswordEdit = userPasswordLayout.getEditText();

		expandToggle = view.findViewById(ViewIds.expandToggle);
		connectionSwitcher = (ImageSwitcher) view.findViewById(ViewIds.connectionSwitcher);
		expandableContent = view.findViewById(ViewIds.expandableContent);

		baudRateLayout = (TextInputLayout) view.findViewById(ViewIds.baudRateLayout);
		uartPathLayout = (TextInputLayout) view.findViewById(ViewIds.uartPathLayout);

		confirmButton = (Button) view.findViewById(ViewIds.confirmButton);

		modelLayout = (TextInputLayout) view.findViewById(ViewIds.modelLayout);
	}

	@Override
	protected String getTitle() {
		return getString(ResourceIds.kktSettingsTitle);
	}

	@Override
	protected String getSubtitle() {
		return getString(ResourceIds.kktSettingsSubtitle);
	}

	@Override
	public int getNavigationIconOverride() {
		if (getActivity() instanceof KktListActivity) {
			return DrawableIds.kktListNavigationIcon;
		}

		return super.getNavigationIconOverride();
	}

	/**
	 * Collects the form into AtolConnectionSettings and wraps its JSON in an ATOL KktProfile. Only
	 * the fields of the selected transport are filled. Callers run validateInput first, because
	 * the USB branch parses the device id as hex.
	 */
	private KktProfile buildProfile() {
		AtolConnectionSettings settings = new AtolConnectionSettings();

		settings.setModel((AtolModel) modelSpinner.getSelectedItem());

		AtolConnectionType connectionType = (AtolConnectionType) connectionTypeSpinner.getSelectedItem();

		if (connectionType == AtolConnectionType.BLUETOOTH) {
			// The spinner shows device names; the address comes from the map filled by the last
			// Bluetooth scan or by fillFromSettings.
			settings.setBluetoothAddress((String) bluetoothDevices.get(deviceSpinner.getSelectedItem()));
			settings.setBluetoothDeviceName((String) deviceSpinner.getSelectedItem());
		} else if (connectionType == AtolConnectionType.USB) {
			// The USB label is "VVVV:PPPP" in hex and is stored as decimal strings. For example,
			// "00FF:0010" gives vendor "255" and product "16".
			String[] split = ((String) deviceSpinner.getSelectedItem()).split(":");
			settings.setVendorId(String.valueOf(Integer.parseInt(split[0], 16)));
			settings.setProductId(String.valueOf(Integer.parseInt(split[1], 16)));
		} else if (connectionType == AtolConnectionType.TCP_IP) {
			settings.setIp(hostEdit.getText().toString());
			settings.setPort(portEdit.getText().toString());
		} else if (connectionType == AtolConnectionType.UART) {
			settings.setUartPath(uartPathLayout.getEditText().getText().toString());
			settings.setBaudRate((AtolBaudRate) baudRateSpinner.getSelectedItem());
		}

		settings.setConnectionType(connectionType);
		settings.setOfdConnectionType((AtolOfdConnectionType) ofdSpinner.getSelectedItem());
		settings.setProtocolType((AtolProtocolType) protocolSpinner.getSelectedItem());

		settings.setUserPassword(userPasswordEdit.getText().toString());
		settings.setAccessPassword(accessPasswordEdit.getText().toString());

		return new KktProfile(KktType.ATOL, JsonUtils.toJson(settings));
	}

	/**
	 * Fills the device spinner and shows it, clearing any error left on the connection type field.
	 */
	private void showDeviceList(List<String> devices) {
		connectionTypeLayout.setErrorEnabled(false);

		deviceSpinner.setItems(devices);

		// with several devices, preselect the first ATOL one

		if (devices.size() != 1) {
			// The match ignores case. If no label contains "atol", nothing is preselected. Callers
			// return before this point on an empty list.
			for (String device : devices) {
				if (device.toLowerCase().contains("atol")) {
					deviceSpinner.setSelectedItem(device);
					break;
				}
			}
		}
		else {
			deviceSpinner.setSelectedItem(devices.get(0));
		}

		deviceLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the message on the connection type field and hides the device field.
	 */
	private void showError(int errorMessage) {
		connectionTypeLayout.setErrorEnabled(true);
		connectionTypeLayout.setError(getString(errorMessage));

		deviceLayout.setVisibility(View.GONE);
	}

	/**
	 * Builds each spinner over its enum values and sets the defaults: default protocol, no OFD
	 * channel and 115200 baud. The device spinner starts empty and is filled by scans.
	 */
	private void createSpinners() {
		protocolSpinner = new ChoiceSpinner<>(AtolProtocolType.values(), protocolLayout);

		ofdSpinner = new ChoiceSpinner<>(AtolOfdConnectionType.values(), ofdLayout);

		// UART is left out of the connection type list

		List<AtolConnectionType> connectionTypes = new ArrayList<>(Arrays.asList(AtolConnectionType.values()));
		// UART is instead selected in code, by the ATOL_150F model listener or from saved or
		// restored settings.
		connectionTypes.remove(AtolConnectionType.UART);
		connectionTypeSpinner = new ChoiceSpinner<>(connectionTypes, connectionTypeLayout);
		deviceSpinner = new ChoiceSpinner<>(new ArrayList<String>(), deviceLayout);

		baudRateSpinner = new ChoiceSpinner<>(AtolBaudRate.values(), baudRateLayout);

		modelSpinner = new ChoiceSpinner(AtolModel.values(), modelLayout, new DefaultSpinnerAdapter());

		protocolSpinner.setSelectedItem(AtolProtocolType.DEFAULT);
		ofdSpinner.setSelectedItem(AtolOfdConnectionType.NONE);
		baudRateSpinner.setSelectedItem(AtolBaudRate.RATE_115200);
	}

	/**
	 * Hides all transport fields and, when editing, copies the saved settings into the form. It
	 * runs before setupListeners, so no selection listener is attached yet, and this method shows
	 * the transport fields directly.
	 */
	private void fillFromSettings() {
		deviceLayout.setVisibility(View.GONE);
		hostLayout.setVisibility(View.GONE);
		portLayout.setVisibility(View.GONE);
		baudRateLayout.setVisibility(View.GONE);
		uartPathLayout.setVisibility(View.GONE);

		if (savedSettings == null) {
			return;
		}

		modelSpinner.setSelectedItem(savedSettings.getModel());
		confirmButton.setText(ResourceIds.buttonConnect);
		deviceLayout.setVisibility(View.VISIBLE);

		AtolConnectionType connectionType = savedSettings.getConnectionType();
		connectionTypeSpinner.setSelectedItem(connectionType);

		if (connectionType == AtolConnectionType.BLUETOOTH) {
			scanBluetooth();

			// The saved device is put after the scan has cleared the map, so its address is known
			// even when the scan stops early or does not list it.
			bluetoothDevices.put(savedSettings.getBluetoothDeviceName(), savedSettings.getBluetoothAddress());
			deviceSpinner.setSelectedItem(savedSettings.getBluetoothDeviceName());
		} else if (connectionType == AtolConnectionType.USB) {
			scanUsb();

			String pid = savedSettings.getProductId();
			String vid = savedSettings.getVendorId();

			// Saved decimal ids are turned back into the hex label that scanUsb builds. For
			// example, vendor "255" and product "16" give "00FF:0010".
			deviceSpinner.setSelectedItem(String.format("%04X:%04X", Integer.valueOf(vid), Integer.valueOf(pid)));
		} else if (connectionType == AtolConnectionType.TCP_IP) {


			showNetworkFields();

			hostEdit.setText(savedSettings.getIp());
			portEdit.setText(savedSettings.getPort());

		} else if (connectionType == AtolConnectionType.UART) {

			showUartFields();

			uartPathLayout.getEditText().setText(savedSettings.getUartPath());
			baudRateSpinner.setSelectedItem(savedSettings.getBaudRate());
		}

		// Passwords, protocol and OFD channel are restored for every transport.
		userPasswordEdit.setText(savedSettings.getUserPassword());
		accessPasswordEdit.setText(savedSettings.getAccessPassword());

		protocolSpinner.setSelectedItem(savedSettings.getProtocolType());
		ofdSpinner.setSelectedItem(savedSettings.getOfdConnectionType());
	}

	private void showUartFields() {
		uartPathLayout.setVisibility(View.VISIBLE);
		baudRateLayout.setVisibility(View.VISIBLE);
	}

	private void showNetworkFields() {
		hostLayout.setVisibility(View.VISIBLE);
		portLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Checks the fields the selected transport needs, then the fields every profile needs. It
	 * keeps going after a failure, so each invalid field shows its error at once. It returns true
	 * only when no check failed.
	 */
	private boolean validateInput() {
		boolean valid = true;

		AtolConnectionType connectionType = (AtolConnectionType) connectionTypeSpinner.getSelectedItem();

		if (connectionType == null) {
			valid = false;
			connectionTypeLayout.setError(getString(ResourceIds.selectValue));
		} else if (connectionType == AtolConnectionType.BLUETOOTH) {
			if (deviceSpinner.getSelectedItem() == null) {
				valid = false;
				deviceLayout.setError(getString(ResourceIds.selectValue));
			}
		} else if (connectionType == AtolConnectionType.USB) {
			if (deviceSpinner.getSelectedItem() == null) {
				valid = false;
				deviceLayout.setError(getString(ResourceIds.selectValue));
			} else {
				// The label must split into two hex parts. A label without a colon, or with
				// non-hex digits, fails here rather than in buildProfile.
				try {
					String[] split = ((String) deviceSpinner.getSelectedItem()).split(":");
					Integer.parseInt(split[0], 16);
					Integer.parseInt(split[1], 16);
				} catch (Exception e) {
					valid = false;
					deviceLayout.setError(getString(ResourceIds.invalidUsbId));
				}
			}
		} else if (connectionType == AtolConnectionType.TCP_IP) {
			// Both checks run on the host. When it is empty, the required-field error is set after
			// the format error, so that is the one left on the field.
			if (!CommonUtils.isIpv4(hostEdit.getText().toString())) {
				valid = false;
				hostLayout.setError(getString(ResourceIds.invalidHost));
			}

			if (hostEdit.getText().toString().isEmpty()) {
				valid = false;
				hostLayout.setError(getString(ResourceIds.fieldRequired));
			}

			if (portEdit.getText().toString().isEmpty()) {
				valid = false;
				portLayout.setError(getString(ResourceIds.fieldRequired));
			} else {
				try {
					// Ports must be from 1 to 65535. "0" and "70000" are rejected, and text such
					// as "80a" fails parsing and gets the same error.
					int port = Integer.parseInt(portEdit.getText().toString());
					if (port <= 0 || port > 65535) {
						valid = false;
						portLayout.setError(getString(ResourceIds.invalidPort));
					}
				} catch (NumberFormatException e) {
					valid = false;
					portLayout.setError(getString(ResourceIds.invalidPort));
				}
			}
		} else if (connectionType == AtolConnectionType.UART) {
			if (FormValidators.checkBlank(uartPathLayout, getString(ResourceIds.fieldRequired))) {
				valid = false;
			}
		}

		// As used here, a true result from checkBlank marks a blank field, which is then counted
		// as a failure.
		valid &= !FormValidators.checkBlank(modelLayout, getString(ResourceIds.selectValue));

		valid &= !FormValidators.checkBlank(connectionTypeLayout, getString(ResourceIds.selectValue));

		valid &= !FormValidators.checkBlank(accessPasswordLayout, getString(ResourceIds.fieldRequired));

		valid &= !FormValidators.checkBlank(userPasswordLayout, getString(ResourceIds.fieldRequired));

		return valid;
	}

	/**
	 * Request code 0 is the Bluetooth enable request from scanBluetooth. On success the scan
	 * reruns; otherwise an error replaces the device list.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				scanBluetooth();
			} else {
				showError(ResourceIds.bluetoothEnableFailed);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Called when the user confirms the Bluetooth permission dialog.
	 */
	@Override
	public void onConfirmed() {
		scanBluetooth();
	}

	/**
	 * Loads the stored device named in the arguments. It reads the registration number and the
	 * connection settings, parsing the profile JSON first and then the settings JSON nested in it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null && getArguments().containsKey(EXTRA_KKM_ID_KEY)) {
			KkmInfo kkmInfo = new KkmInfoTable().findById(getArguments().getString(EXTRA_KKM_ID_KEY));
			regNumber = kkmInfo.getRegNumber();

			KktProfile prof = JsonUtils.fromJson(kkmInfo.getProfile(), KktProfile.class);
			savedSettings = JsonUtils.fromJson(prof.getSettings(), AtolConnectionSettings.class);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the shared input layout and places the ATOL settings form in its content
		// container.
		View fragmentLayout = inflater.inflate(StringIds2.inputFragment, container, false);

		inflater.inflate(StringIds2.atolSettings, (ViewGroup) fragmentLayout.findViewById(ViewIds.contentContainer));

		return fragmentLayout;
	}

	/**
	 * Unregisters a pending USB permission receiver.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (usbReceiver != null) {
			getActivity().unregisterReceiver(usbReceiver);
			usbReceiver = null;
		}
	}

	/**
	 * Saves the selected enum names, both passwords and whether the advanced content is expanded,
	 * under the keys that onViewStateRestored reads. Model and connection type are stored only
	 * when chosen; the OFD and protocol spinners get defaults in createSpinners.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (modelSpinner.getSelectedItem() != null) {
			outState.putString("adapterModel", ((AtolModel) modelSpinner.getSelectedItem()).name());
		}
		if (connectionTypeSpinner.getSelectedItem() != null) {
			outState.putString("adapterConnectionType", ((AtolConnectionType) connectionTypeSpinner.getSelectedItem()).name());
		}
		outState.putString("adapterOfdConnection", ((AtolOfdConnectionType) ofdSpinner.getSelectedItem()).name());
		outState.putString("editPasswordAccess", accessPasswordEdit.getText().toString());
		outState.putString("editPasswordUser", userPasswordEdit.getText().toString());

		outState.putString("adapterProtocol", ((AtolProtocolType) protocolSpinner.getSelectedItem()).name());

		outState.putBoolean("expandable", expandableContent.getVisibility() == View.VISIBLE);
	}

	/**
	 * Binding, spinner creation, filling and listener setup must run in this order, since each
	 * step uses views or spinners made by the one before.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The map is created before fillFromSettings, whose Bluetooth branch writes into it.
		bluetoothDevices = new HashMap<>();

		// clicks on the root view are consumed and ignored

		addDisposable(RxUtils.clicksThrottled(view).subscribe(new Consumer<Object>() {
			@Override
			public void accept(Object unit) {
			}
		}));

		bindViews(view);
		createSpinners();
		fillFromSettings();
		setupListeners();

		confirmButton.setText(ResourceIds.buttonConnect);
	}

	/**
	 * Runs after onViewCreated, so values saved across recreation override those filled from the
	 * stored settings. A missing model or connection type key leaves that spinner as it is.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("adapterModel")) {
				modelSpinner.setSelectedItem(AtolModel.valueOf(savedInstanceState.getString("adapterModel")));
			}

			if (savedInstanceState.containsKey("adapterConnectionType")) {
				connectionTypeSpinner.setSelectedItem(AtolConnectionType.valueOf(savedInstanceState.getString("adapterConnectionType")));
			}

			ofdSpinner.setSelectedItem(AtolOfdConnectionType.valueOf(savedInstanceState.getString("adapterOfdConnection")));

			accessPasswordEdit.setText(savedInstanceState.getString("editPasswordAccess"));
			userPasswordEdit.setText(savedInstanceState.getString("editPasswordUser"));

			protocolSpinner.setSelectedItem(AtolProtocolType.valueOf(savedInstanceState.getString("adapterProtocol")));

			if (savedInstanceState.getBoolean("expandable")) {
				expandableContent.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Clears each field's error as soon as it changes, then wires the model, connection type,
	 * expand toggle and confirm button.
	 */
	private void setupListeners() {
		FormValidators.clearErrorOnChange(modelLayout);
		FormValidators.clearErrorOnChange(connectionTypeLayout);
		FormValidators.clearErrorOnChange(deviceLayout);
		FormValidators.clearErrorOnChange(ofdLayout);
		FormValidators.clearErrorOnChange(protocolLayout);
		FormValidators.clearErrorOnChange(hostLayout);
		FormValidators.clearErrorOnChange(portLayout);
		FormValidators.clearErrorOnChange(accessPasswordLayout);
		FormValidators.clearErrorOnChange(userPasswordLayout);
		FormValidators.clearErrorOnChange(baudRateLayout);
		FormValidators.clearErrorOnChange(uartPathLayout);

		modelSpinner.setSelectionListener(new ChoiceSpinner.SelectionListener<AtolModel>() {
			@Override
			public void onSelected(AtolModel value) {
				// ATOL_150F forces a UART connection and the PROTO OFD type. Other models bring
				// the connection type field back, drop a forced UART choice and hide the UART fields.
				if (value == AtolModel.ATOL_150F) {
					connectionTypeLayout.setVisibility(View.GONE);
					connectionTypeSpinner.setSelectedItem(AtolConnectionType.UART);
					applyConnectionType(AtolConnectionType.UART);
					ofdSpinner.setSelectedItem(AtolOfdConnectionType.PROTO);
				} else {
					connectionTypeLayout.setVisibility(View.VISIBLE);
					if (connectionTypeSpinner.getSelectedItem() == AtolConnectionType.UART) {
						connectionTypeSpinner.setSelectedItem(null);
					}
					uartPathLayout.setVisibility(View.GONE);
					baudRateLayout.setVisibility(View.GONE);
				}
			}
		});

		connectionTypeSpinner.setSelectionListener(new ChoiceSpinner.SelectionListener<AtolConnectionType>() {
			@Override
			public void onSelected(AtolConnectionType value) {
				// Applies the transport, then picks the matching OFD channel: USB gives USB,
				// Bluetooth gives BLUETOOTH and TCP/IP gives EOT. Other types keep the current
				// channel.
				applyConnectionType(value);

				switch (value) {
					case USB:
						ofdSpinner.setSelectedItem(AtolOfdConnectionType.USB);
						break;
					case BLUETOOTH:
						ofdSpinner.setSelectedItem(AtolOfdConnectionType.BLUETOOTH);
						break;
					case TCP_IP:
						ofdSpinner.setSelectedItem(AtolOfdConnectionType.EOT);
						break;
					default:
						break;
				}
			}
		});

		// The toggle switches the in-animation between expand and collapse, advances the switcher
		// image, and expands or collapses the content based on its current visibility.
		final Animation expandAnimation = AnimationUtils.loadAnimation(getActivity(), AttrIds.expand);
		final Animation collapseAnimation = AnimationUtils.loadAnimation(getActivity(), AttrIds.collapse);

		addDisposable(RxUtils.clicksThrottled(expandToggle).subscribe(new Consumer<Object>() {
			@Override
			public void accept(Object unit) {
				if (connectionSwitcher.getInAnimation() == null || connectionSwitcher.getInAnimation().equals(collapseAnimation)) {
					connectionSwitcher.setInAnimation(expandAnimation);
				} else {
					connectionSwitcher.setInAnimation(collapseAnimation);
				}

				connectionSwitcher.showNext();

				if (expandableContent.getVisibility() == View.GONE) {
					AnimationHelper.expand(expandableContent, getActivity());
				} else {
					AnimationHelper.collapse(expandableContent, getActivity());
				}
			}
		}));

		addDisposable(RxUtils.clicksThrottled(confirmButton).subscribe(new Consumer<Object>() {
			@Override
			public void accept(Object unit) {
				// The profile is built and handed on only after validation passes. The cast
				// requires callbackHost to be a KktPresenter.
				if (validateInput()) {
					KktProfile profile = buildProfile();

					((KktPresenter) callbackHost).saveProfile(profile);
				}
			}
		}));

		FormValidators.clearErrorOnChange(hostLayout);
	}

	/**
	 * Lists paired Bluetooth devices by name, without running discovery. With no adapter it shows
	 * an error. With the adapter off it asks the user to enable it and stops, and onActivityResult
	 * resumes the scan.
	 */
	private void scanBluetooth() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		if (btAdapter == null) {
			showError(ResourceIds.bluetoothUnavailable);
			return;
		}

		if (!btAdapter.isEnabled()) {
			Intent enableAdapterIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableAdapterIntent, 0);
			return;
		}

		bluetoothDevices.clear();
		List<String> devices = new ArrayList<>();
		ArrayList<BluetoothDevice> bondedDevices = new ArrayList<>(btAdapter.getBondedDevices());


		for (BluetoothDevice bt : bondedDevices) {
			devices.add(bt.getName());
			bluetoothDevices.put(bt.getName(), bt.getAddress());
		}

		if (devices.isEmpty()) {
			showError(ResourceIds.noDevicesFound);
			return;
		}

		showDeviceList(devices);
	}

	/**
	 * Lists the attached USB devices that AtolUsbDevice.isExist accepts, labelled with four-digit
	 * uppercase hex vendor and product ids. For example, vendor 255 and product 16 give
	 * "00FF:0010". The shared device map is cleared first, and each id maps to itself.
	 */
	private void scanUsb() {
		UsbManager manager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
		Iterator<Map.Entry<String, UsbDevice>> iterator = manager.getDeviceList().entrySet().iterator();

		List<String> devices = new ArrayList<>();
		bluetoothDevices.clear();

		while (iterator.hasNext()) {
			UsbDevice device = iterator.next().getValue();

			String usbId = String.format("%04X:%04X", device.getVendorId(), device.getProductId());
			if (AtolUsbDevice.isExist(device.getVendorId(), device.getProductId())) {
				usbId = String.format("%s", usbId);
				devices.add(usbId);
				bluetoothDevices.put(usbId, usbId);
			}
		}

		if (devices.isEmpty()) {
			showError(ResourceIds.noDevicesFound);
			return;
		}

		showDeviceList(devices);
	}

	/**
	 * A null id leaves the fragment without arguments, so it opens as an empty form for a new
	 * device.
	 */
	public static KktSettingsFragment newInstance(String kkmId) {
		KktSettingsFragment fragment = new KktSettingsFragment();
		if (kkmId != null) {
			Bundle args = new Bundle();
			args.putString(EXTRA_KKM_ID_KEY, kkmId);
			fragment.setArguments(args);
		}
		return fragment;
	}
}
