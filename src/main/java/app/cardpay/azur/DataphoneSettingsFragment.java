/*
 * Lets a user configure a dataphone card-payment system, save it locally, report it as a terminal,
 * and push settings to the device. onViewCreated binds views, wires click handlers, builds the
 * dropdowns, fills the form from the stored settings JSON and then handles any sticky results
 * still waiting on the EventBus. For the AIDL type, clicks share one lazily created
 * PaylibRncbClient and start async tasks whose results come back as sticky MapResult events. For
 * BluePad-50, a settings update, a sign-on and a cutover run as a chain of external activities
 * linked through onActivityResult. The mutable cardPaySystem field is shared by restore, build and
 * persist, and buildSettings must run before persistPaySystem.
 */
package app.cardpay.azur;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.CardTerminal;
import com.melrinia.cashdesk.mobile.views.cp.dataphone.DataphoneConnectionType;
import com.melrinia.cashdesk.mobile.views.cp.dataphone.PaylibRncbClient;
import com.melrinia.cashdesk.mobile.views.cp.dataphone.DataphoneSettings;
import com.melrinia.cashdesk.mobile.views.fragments.BaseInputFragment;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.util.AlertDialogs;
import app.util.CommonUtils;
import app.util.FormValidators;
import app.util.RxUtils;
import app.util.SnackbarUtils;

import app.format.LabelFormatter;
import widget.ChoiceSpinner;

import app.task.DataphoneLoadTask;
import app.task.DataphoneMapTask;
import app.request.TerminalSaveTask;
import app.database2.BaseTable;
import app.database2.CardPaySystemTable;
import app.logging.ServerLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Edits the settings of a dataphone card-payment system. AIDL terminals are driven through a
 * PaylibRncbClient. BluePad-50 is driven through intents to another app, with results coming
 * back in onActivityResult.
 */
public class DataphoneSettingsFragment extends BaseInputFragment implements BluetoothPermissionDialog.ConfirmListener {

    private ChoiceSpinner typeSpinner;
    private ChoiceSpinner transportSpinner;
    private ChoiceSpinner deviceSpinner;
    private TextInputLayout typeLayout;
    private TextInputLayout transportLayout;
    private TextInputLayout merchantIdLayout;
    private TextInputLayout deviceLayout;
    private TextInputLayout loginLayout;
    private TextInputLayout tokenLayout;
    private Button saveButton;
    private Button loginButton;
    private Button connectButton;
    private Button merchantIdsButton;

    /**
     * The record being edited; it is null for a new system until buildSettings creates it, and its
     * id decides between update and insert on save.
     */
    private CardPaySystem cardPaySystem;
    /**
     * Maps each bonded device name to its hardware address; it is rebuilt on every scan, so a
     * later device with the same name replaces an earlier one.
     */
    private Map bluetoothDevices;
    /**
     * Set from restored settings, or set to true when more than one merchant id comes back. It
     * decides whether the MID extra is sent and is saved as the settings' enabled flag.
     */
    private boolean midEnabled;

    /**
     * Request codes that tell onActivityResult which started activity is answering; only their
     * distinctness matters.
     */
    private static final int ENABLE_BLUETOOTH = 0;
    private static final int AIDL_CONNECT = 100;
    private static final int AVAILABLE_MERCHANT_IDS = 248;
    private static final int CUTOVER = 802;
    private static final int UPDATE_DATAPHONE_SETTINGS = 1100;

    private NestedScrollView logScroll;
    private TextView logView;

    private View progressView;

    /**
     * One client is shared by the connect and login buttons; whichever creates it first fixes the
     * onConnected action, and onDestroy unbinds it.
     */
    private PaylibRncbClient client;

    private ServerLogger logger = ServerLogger.instance;

    /**
     * Must run after bindViews, because every subscription below reads the bound buttons and
     * layouts; typeSpinner is only read when a click happens, so setting it up later is fine.
     */
    private void bindListeners() {
        addDisposable(RxUtils.clicksThrottled(saveButton)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) {
                        saveTerminal();
                    }
                }));

        FormValidators.clearErrorOnChange(loginLayout);
        FormValidators.clearErrorOnChange(tokenLayout);

        // For AIDL, the first click creates the client and waits for onConnected; later clicks
        // start the update only if the client reports it is connected. For BluePad-50, the click
        // starts the external settings-update activity, which opens the chain handled in
        // onActivityResult.
        addDisposable(RxUtils.clicksThrottled(connectButton).
                subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) {
                        if (typeSpinner.getSelectedItem() == DataphoneConnectionType.AIDL) {
                            if (client == null) {
                                client = new PaylibRncbClient(getActivity(), new PaylibRncbClient.Listener() {
                                    @Override
                                    public void onOperationStatus(String status) {
                                        logOnUi(status);
                                    }

                                    @Override
                                    public void onConnected() {
                                        startSettingsUpdate();
                                    }
                                });
                                progressView.setVisibility(View.VISIBLE);
                                logScroll.setVisibility(View.VISIBLE);
                            } else if (isConnectorReady()) {
                                progressView.setVisibility(View.VISIBLE);
                                logScroll.setVisibility(View.VISIBLE);
                                startSettingsUpdate();
                            } else {
                                SnackbarUtils.showIndefiniteSnackbar(getActivity(), getString(StringIds.terminalNotConnected));
                            }
                        } else {
                            if (typeSpinner.getSelectedItem() == DataphoneConnectionType.BLUE_PAD_50) {
                                Intent blueIntent = new Intent("com.sccp.gpb.emv.UPDATE_TERMINAL_SETTINGS");
                                // The typed merchant id is passed only when midEnabled is true;
                                // otherwise the intent carries no MID extra.
                                if (midEnabled) {
                                    String id = merchantIdLayout.getEditText().getText().toString();
                                    blueIntent.putExtra("MID", id);
                                    logger.write("BluePad-50 MerchantID >> " + id);
                                }
                                startActivityForResult(blueIntent, UPDATE_DATAPHONE_SETTINGS);

                            }
                        }
                    }
                }));

        // Asks the external app for its merchant ids; the answer arrives under
        // AVAILABLE_MERCHANT_IDS and opens a picker dialog.
        addDisposable(RxUtils.clicksThrottled(merchantIdsButton).
                subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) {
                        Intent blueIntent = new Intent("com.sccp.gpb.emv.REQUEST_AVAILABLE_MERCHANT_IDS");
                        startActivityForResult(blueIntent, AVAILABLE_MERCHANT_IDS);
                    }
                }));

        addDisposable(RxUtils.clicksThrottled(loginButton).
                subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) {
                        // Both fields are checked so that both can show their errors, but an empty
                        // token returns at once; an empty login returns only after the token check
                        // has passed.
                        boolean hasError = false;
                        if (CommonUtils.isEmpty2(loginLayout.getEditText().getText().toString())) {
                            loginLayout.setError(getText(StringIds.requiredField));
                            hasError = true;
                        }
                        if (CommonUtils.isEmpty2(tokenLayout.getEditText().getText().toString())) {
                            tokenLayout.setError(getText(StringIds.requiredField));
                            return;
                        }

                        if (hasError) {
                            return;
                        }

                        // Same lazy-creation pattern as the connect button, except that a fresh
                        // connection runs the merchant login instead of the settings update.
                        if (client == null) {
                            client = new PaylibRncbClient(getActivity(), new PaylibRncbClient.Listener() {
                                @Override
                                public void onOperationStatus(String status) {
                                    logOnUi(status);
                                }

                                @Override
                                public void onConnected() {
                                    startMerchantLogin();
                                }
                            });
                            progressView.setVisibility(View.VISIBLE);
                            logScroll.setVisibility(View.VISIBLE);
                        } else if (isConnectorReady()) {
                            progressView.setVisibility(View.VISIBLE);
                            logScroll.setVisibility(View.VISIBLE);
                            startMerchantLogin();
                        } else {
                            SnackbarUtils.showIndefiniteSnackbar(getActivity(), getString(StringIds.terminalNotConnected));
                        }
                    }
                }));
    }

    /**
     * Sends the typed login and token through the shared client; the result arrives later as a
     * DataphoneMapTask.MapResult handled by onBmsSettingsUpdated.
     */
    private void startMerchantLogin() {
        DataphoneMapTask task = new DataphoneMapTask(true, client,
                loginLayout.getEditText().getText().toString(),
                tokenLayout.getEditText().getText().toString());
        task.runAsync();
    }

    /**
     * The outcome arrives as a sticky DataphoneLoadTask.MapResult and is handled by
     * onSettingsUpdated, possibly after the view has been recreated.
     */
    private void startSettingsUpdate() {
        DataphoneLoadTask task = new DataphoneLoadTask(true, client);
        task.runAsync();
    }

    private void bindViews(View view) {
        typeLayout = (TextInputLayout) view.findViewById(ViewIds.typeLayout);

        transportLayout = (TextInputLayout) view.findViewById(ViewIds.transportLayout);
        deviceLayout = (TextInputLayout) view.findViewById(ViewIds.deviceLayout);
        saveButton = (Button) view.findViewById(ViewIds.saveButton);
        loginLayout = (TextInputLayout) view.findViewById(ViewIds.loginLayout);
        tokenLayout = (TextInputLayout) view.findViewById(ViewIds.tokenLayout);
        merchantIdLayout = (TextInputLayout) view.findViewById(ViewIds.merchantIdLayout);
        loginButton = (Button) view.findViewById(ViewIds.loginButton);
        connectButton = (Button) view.findViewById(ViewIds.connectButton);
        merchantIdsButton = (Button) view.findViewById(ViewIds.merchantIdsButton);
        progressView = view.findViewById(ViewIds.progressView);
        logScroll = (NestedScrollView) view.findViewById(ViewIds.logScroll);
        logView = (TextView) view.findViewById(ViewIds.logView);
    }

    /**
     * Returns null and leaves cardPaySystem untouched when no type is chosen. Otherwise it creates
     * cardPaySystem if needed, forces its type to DATAPHONE, sets the organization from the
     * current trade object and stores the new settings as JSON, so the record changes even for a
     * type that saveTerminal later skips.
     */
    private DataphoneSettings buildSettings() {
        if (FormValidators.checkBlank(typeLayout, getString(StringIds.typeRequired))) {
            return null;
        }
        if (cardPaySystem == null) {
            cardPaySystem = new CardPaySystem();
        }
        cardPaySystem.setType(CardPaySystemType.DATAPHONE);
        DataphoneSettings settings = new DataphoneSettings();
        settings.setType((DataphoneConnectionType) typeSpinner.getSelectedItem());
        // Only the four AIDL variants and BluePad-50 get a model, which is the type's description;
        // sendTerminalSettings later reports that model as the device number.
        if (typeSpinner.getSelectedItem() == DataphoneConnectionType.AIDL
                || typeSpinner.getSelectedItem() == DataphoneConnectionType.AIDL_VTB
                || typeSpinner.getSelectedItem() == DataphoneConnectionType.AIDL_GPB
                || typeSpinner.getSelectedItem() == DataphoneConnectionType.AIDL_ALPHA
                || typeSpinner.getSelectedItem() == DataphoneConnectionType.BLUE_PAD_50)
            settings.setModel(((DataphoneConnectionType) typeSpinner.getSelectedItem()).getDescription());
        // For BluePad-50 the transport is always saved as Bluetooth. The address is whatever text
        // the device field shows, and the merchant id is saved in the serial-number slot.
        if (typeSpinner.getSelectedItem() == DataphoneConnectionType.BLUE_PAD_50) {
            settings.setTransport(DataphoneSettings.ConnectionType.BLUETOOTH);
            settings.setAddress(deviceLayout.getEditText().getText().toString());
            settings.setSerialNumber(merchantIdLayout.getEditText().getText().toString());
            settings.setEnabled(midEnabled);
        }
        // The login and token are saved only for plain AIDL and only when non-empty, so blank
        // fields keep the JSON free of those values.
        if (typeSpinner.getSelectedItem() == DataphoneConnectionType.AIDL) {
            if (!CommonUtils.isEmpty2(loginLayout.getEditText().getText().toString())) {
                settings.setLogin(loginLayout.getEditText().getText().toString());
            }
            if (!CommonUtils.isEmpty2(tokenLayout.getEditText().getText().toString())) {
                settings.setToken(tokenLayout.getEditText().getText().toString());
            }
        }
        cardPaySystem.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());
        cardPaySystem.setSettings(settings.toJson());
        return settings;
    }

    /**
     * Errors from the Bluetooth scan are always shown on the device field, whichever step failed.
     */
    private void showFieldError(int message) {
        deviceLayout.setErrorEnabled(true);
        deviceLayout.setError(getString(message));
    }

    /**
     * Needs typeSpinner, so it runs after setUpDropdowns. It does nothing for a new system or when
     * the stored JSON does not parse.
     */
    private void restoreSettings() {
        DataphoneSettings settings = null;
        if (cardPaySystem != null) {
            settings = DataphoneSettings.parse(cardPaySystem.getSettings());
        }
        if (settings != null) {
            typeSpinner.setSelectedItem(settings.getType());
            if (settings.getType() == DataphoneConnectionType.BLUE_PAD_50) {
                transportLayout.setVisibility(View.VISIBLE);
                // BluePad-50 settings have their transport set by buildSettings, so getTransport
                // is expected to be non-null here.
                transportLayout.getEditText().setText(settings.getTransport().getDescription());
                if (!CommonUtils.isEmpty2(settings.getAddress())) {
                    deviceLayout.getEditText().setText(settings.getAddress());
                    deviceLayout.setVisibility(View.VISIBLE);
                }
                merchantIdLayout.setVisibility(View.VISIBLE);
                merchantIdLayout.getEditText().setText(settings.getSerialNumber());
                merchantIdsButton.setVisibility(View.VISIBLE);
                connectButton.setVisibility(View.VISIBLE);
                midEnabled = settings.isEnabled();
            }
            if (settings.getType() == DataphoneConnectionType.AIDL) {
                // For a stored AIDL system, the client connects as soon as the form opens; its
                // onConnected only hides the progress view, so later connect and login clicks must
                // find it ready.
                client = new PaylibRncbClient(getActivity(), new PaylibRncbClient.Listener() {
                    @Override
                    public void onOperationStatus(String status) {
                        logOnUi(status);
                    }

                    @Override
                    public void onConnected() {
                        progressView.setVisibility(View.GONE);
                    }
                });

                progressView.setVisibility(View.VISIBLE);
                logScroll.setVisibility(View.VISIBLE);

                loginLayout.setVisibility(View.VISIBLE);
                tokenLayout.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.VISIBLE);
                connectButton.setVisibility(View.VISIBLE);

                if (!CommonUtils.isEmpty2(settings.getLogin())) {
                    loginLayout.getEditText().setText(settings.getLogin());
                }
                if (!CommonUtils.isEmpty2(settings.getToken())) {
                    tokenLayout.getEditText().setText(settings.getToken());
                }
            }
        }
    }

    /**
     * The type dropdown shows or hides the field groups for AIDL, BluePad-50 and all other types.
     * The transport dropdown opens the Bluetooth picker, and the device dropdown starts empty
     * until a scan fills it.
     */
    private void setUpDropdowns() {
        typeSpinner = new ChoiceSpinner(DataphoneConnectionType.values(), typeLayout);
        typeSpinner.setSelectionListener(new ChoiceSpinner.SelectionListener() {
            @Override
            public void onItemSelected(Object item) {
                onTypeSelected((DataphoneConnectionType) item);
            }

            public void onTypeSelected(DataphoneConnectionType item) {
                if (item == DataphoneConnectionType.AIDL) {
                    loginLayout.setVisibility(View.VISIBLE);
                    tokenLayout.setVisibility(View.VISIBLE);
                    merchantIdLayout.setVisibility(View.GONE);
                    transportLayout.setVisibility(View.GONE);
                    deviceLayout.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);
                    connectButton.setVisibility(View.VISIBLE);
                    merchantIdsButton.setVisibility(View.GONE);
                } else {
                    if (item == DataphoneConnectionType.BLUE_PAD_50) {
                        loginLayout.setVisibility(View.GONE);
                        tokenLayout.setVisibility(View.GONE);
                        // The device field is not shown here; it appears only after a successful
                        // Bluetooth scan or when a stored address is restored.
                        merchantIdLayout.setVisibility(View.VISIBLE);
                        transportLayout.setVisibility(View.VISIBLE);
                        loginButton.setVisibility(View.GONE);
                        connectButton.setVisibility(View.VISIBLE);
                        merchantIdsButton.setVisibility(View.VISIBLE);
                    } else {
                        loginLayout.setVisibility(View.GONE);
                        tokenLayout.setVisibility(View.GONE);
                        merchantIdLayout.setVisibility(View.GONE);
                        transportLayout.setVisibility(View.GONE);
                        deviceLayout.setVisibility(View.GONE);
                        merchantIdsButton.setVisibility(View.GONE);
                        loginButton.setVisibility(View.GONE);
                        connectButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        transportSpinner = new ChoiceSpinner(Arrays.asList(DataphoneSettings.ConnectionType.values()),
                transportLayout, new LabelFormatter(getActivity()));
        transportSpinner.setSelectionListener(new ChoiceSpinner.SelectionListener() {
            @Override
            public void onItemSelected(Object item) {
                onTransportSelected((DataphoneSettings.ConnectionType) item);
            }

            public void onTransportSelected(DataphoneSettings.ConnectionType item) {
                // Only BLUETOOTH has an action; picking any other transport does nothing.
                switch (item) {
                    case BLUETOOTH:
                        showDevicePicker();
                        break;
                }
            }
        });

        deviceSpinner = new ChoiceSpinner(new ArrayList(), deviceLayout);
    }

    /**
     * The permission dialog targets this fragment, and its confirmation comes back through
     * onConfirmed, which starts the scan.
     */
    private void showDevicePicker() {
        BluetoothPermissionDialog dialog = BluetoothPermissionDialog.newInstance();
        dialog.setTargetFragment(this, 0);
        dialog.show(getSupportFragmentManager(), BluetoothPermissionDialog.class.getName());
    }

    /**
     * The map is replaced before the adapter checks, so a failed scan leaves it empty. When
     * Bluetooth is off, the system is asked to enable it, and the ENABLE_BLUETOOTH result calls
     * this method again.
     */
    private void loadBluetoothDevices() {
        bluetoothDevices = new HashMap();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            showFieldError(StringIds.bluetoothNotSupported);
            return;
        }
        if (!adapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, ENABLE_BLUETOOTH);
            return;
        }

        bluetoothDevices.clear();
        List deviceNames = new ArrayList();
        // Only already bonded devices are listed; no discovery is started, so an unpaired
        // dataphone never appears.
        for (BluetoothDevice device : new ArrayList<BluetoothDevice>(adapter.getBondedDevices())) {
            deviceNames.add(device.getName());
            bluetoothDevices.put(device.getName(), device.getAddress());
        }

        if (deviceNames.isEmpty()) {
            showFieldError(StringIds.noPairedDevices);
            return;
        }

        showDevices(deviceNames);
        deviceLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the error left by an earlier failed scan. A list of exactly one name is selected at
     * once, so a single paired device needs no tap.
     */
    private void showDevices(List deviceNames) {
        deviceLayout.setErrorEnabled(false);
        deviceSpinner.setItems(deviceNames);
        if (deviceNames.size() == 1) {
            deviceSpinner.setSelectedItem((String) deviceNames.get(0));
        }
    }


    /**
     * True only when a client exists and reports a live connection.
     */
    private boolean isConnectorReady() {
        return client != null && client.isConnected();
    }


    public static DataphoneSettingsFragment newInstance() {
        DataphoneSettingsFragment fragment = new DataphoneSettingsFragment();
        return fragment;
    }

    /**
     * Keeps the record through keepCardPaySystem as well as in the field, so onViewCreated can get
     * it back through keptCardPaySystem when the field is null.
     */
    public static DataphoneSettingsFragment newInstance(CardPaySystem cardPaySystem) {
        DataphoneSettingsFragment fragment = new DataphoneSettingsFragment();
        fragment.setCardPaySystem(cardPaySystem);
        return fragment;
    }

    /**
     * Client callbacks may arrive off the main thread, so the append is moved onto the UI thread.
     * The scroll is posted so that it runs after the new text has been laid out; otherwise it
     * could stop short of the last line.
     */
    private void logOnUi(final String message) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                logView.append("\n" + message);
                logScroll.post(() -> scrollLogToEnd());
            }
        });
    }

    private void scrollLogToEnd() {
        logScroll.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Drops the work when the fragment has no activity, so late callbacks after detach do nothing.
     */
    private void runOnUi(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    /**
     * Stops when buildSettings returns null. Otherwise it saves, reports the terminal and closes
     * the screen, but only for the AIDL variants and BluePad-50; any other type leaves the screen
     * open with nothing saved.
     */
    private void saveTerminal() {
        final DataphoneSettings settings = buildSettings();

        if (settings == null) {
            return;
        }

        if (settings.getType() == DataphoneConnectionType.AIDL
                || settings.getType() == DataphoneConnectionType.AIDL_VTB
                || settings.getType() == DataphoneConnectionType.AIDL_GPB
                || settings.getType() == DataphoneConnectionType.AIDL_ALPHA
                || settings.getType() == DataphoneConnectionType.BLUE_PAD_50) {
            persistPaySystem();
            sendTerminalSettings(CardPaySystemType.DATAPHONE, settings.getModel());
            finishWithResult();
        }
    }

    /**
     * Notifies observers of the card-pay-system content URI so that lists reload, then pops this
     * fragment off the back stack.
     */
    private void finishWithResult() {
        App.notifyUriChanged(new CardPaySystemTable().getContentUri());
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Requires buildSettings to have run, since cardPaySystem is dereferenced without a null
     * check.
     */
    private void persistPaySystem() {
        BaseTable table = new CardPaySystemTable();
        if (cardPaySystem.getId() != null) {
            table.update(cardPaySystem);
        } else {
            // New records take their id from the current time in milliseconds cast to int, which
            // keeps only the low 32 bits of the clock value.
            cardPaySystem.setId((int) Calendar.getInstance().getTimeInMillis());
            table.insert(cardPaySystem);
        }
    }

    private void setCardPaySystem(CardPaySystem cardPaySystem) {
        this.cardPaySystem = cardPaySystem;
        keepCardPaySystem(cardPaySystem);
    }

    @Override
    protected String getTitle() {
        return CardPaySystemType.DATAPHONE.name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragmentContainer, container, false);
        inflater.inflate(LayoutIds.dataphoneSettings,
                (ViewGroup) view.findViewById(ViewIds.contentContainer));
        return view;
    }

    /**
     * The order matters: views are bound before listeners use them, and dropdowns exist before
     * restoreSettings selects a type. Sticky results are checked last because the subscribers
     * ignored them while progressView was still null.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (cardPaySystem == null) cardPaySystem = keptCardPaySystem();
        bindViews(view);
        bindListeners();
        setUpDropdowns();
        restoreSettings();
        DataphoneLoadTask.MapResult pendingResult =
                EventBus.getDefault().getStickyEvent(DataphoneLoadTask.MapResult.class);
        if (pendingResult != null) {
            onSettingsUpdated(pendingResult);
        }
        DataphoneMapTask.MapResult pendingLogin =
                EventBus.getDefault().getStickyEvent(DataphoneMapTask.MapResult.class);
        if (pendingLogin != null) {
            onBmsSettingsUpdated(pendingLogin);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The response code stays null when there is no intent or it has no extras; a null code
        // never equals "000", so it takes the error branch.
        String responseCode = null;
        if (intent != null && intent.getExtras() != null) {
            responseCode = intent.getStringExtra("transaction_response_code");
        }
        // BluePad-50: settings update is followed by SIGN_ON, then CUTOVER
        switch (requestCode) {
            case ENABLE_BLUETOOTH:
                if (resultCode == Activity.RESULT_OK) {
                    loadBluetoothDevices();
                } else {
                    showFieldError(StringIds.bluetoothNotEnabled);
                }
                break;
            // This code is the request for the SIGN_ON step. On "000" it schedules the CUTOVER
            // activity 400 ms later; the task cancels its own Timer, so the timer thread does not
            // outlive the single run.
            case AIDL_CONNECT:
                if ("000".equals(responseCode)) {
                    final java.util.Timer timer = new java.util.Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            Intent updateintent = new Intent("com.sccp.gpb.emv.CUTOVER");
                            startActivityForResult(updateintent, CUTOVER);
                        }
                    };
                    timer.schedule(task, 400);
                } else {
                    showBluePadError(responseCode, intent);
                }
                break;
            // This is the first step of the BluePad-50 chain; on "000" it starts SIGN_ON 400 ms
            // later under the AIDL_CONNECT code. For example, codes "000", "000", "000" end in the
            // success dialog, while a non-"000" code at any step stops the chain with the error
            // dialog.
            case UPDATE_DATAPHONE_SETTINGS:
                if ("000".equals(responseCode)) {
                    final java.util.Timer timer = new java.util.Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            Intent updateintent = new Intent("com.sccp.gpb.emv.SIGN_ON");
                            startActivityForResult(updateintent, AIDL_CONNECT);
                        }
                    };
                    timer.schedule(task, 400);

                } else {
                    showBluePadError(responseCode, intent);
                }
                break;
            case CUTOVER:
                if ("000".equals(responseCode)) {
                    showBluePadSuccess(responseCode);
                } else {
                    showBluePadError(responseCode, intent);
                }
                break;
            // Each returned id is cut at its first semicolon, so "12345;Shop" becomes "12345". Two
            // or more ids turn midEnabled on, and choosing an item writes it into the merchant-id
            // field. An empty or missing list goes to the error dialog.
            case AVAILABLE_MERCHANT_IDS:
                ArrayList<String> ids = intent != null
                        ? intent.getStringArrayListExtra("available_merchant_ids") : null;
                List<CharSequence> cuttedIds = new ArrayList<>();
                if (ids != null && !ids.isEmpty()) {
                    if (ids.size() > 1) midEnabled = true;
                    for (String id: ids) {
                        cuttedIds.add(StringUtils.substringBefore(id, ";"));
                    }
                    // The array is sized from ids, which has the same length as cuttedIds because
                    // each id adds exactly one entry.
                    final CharSequence[] items = cuttedIds.toArray(new CharSequence[ids.size()]);
                    merchantIdLayout.setVisibility(View.VISIBLE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // A fixed dialog title; the list is shown with no cancel button, so the dialog
                    // is left by picking an item or dismissing it.
                    builder.setTitle("\u0412\u044b\u0431\u043e\u0440 \u043c\u0435\u0440\u0447\u0430\u043d\u0442\u0430");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            merchantIdLayout.getEditText().setText(items[item]);
                        }
                    });
                    builder.create();
                    builder.show();
                } else {
                    showBluePadError(responseCode, intent);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    /**
     * Shows the response code and the error description from the extras; a missing description is
     * printed as "null" by string concatenation. Both values are also written to the server log.
     */
    private void showBluePadError(String resultCode, Intent intent) {
        Object description = intent != null && intent.getExtras() != null
                ? intent.getExtras().get("error_description") : null;
        AlertDialogs.showTitledMessage(getActivity(),
                "\u041e\u043f\u0435\u0440\u0430\u0446\u0438\u044f \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0430",
                "\u041a\u043e\u0434 \u043e\u0442\u0432\u0435\u0442\u0430: " + resultCode
                        + "\n\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u043e\u0448\u0438\u0431\u043a\u0438: "
                        + description, null);
        String error = intent != null ? intent.getStringExtra("error_description") : null;
        logger.write("BluePad-50 transaction_response_code << " + resultCode + ": " + error);
    }

    /**
     * Called only after the CUTOVER step returns "000", so resultCode is always "000" here.
     */
    private void showBluePadSuccess(String resultCode) {
        AlertDialogs.showTitledMessage(getActivity(),
                "\u041e\u043f\u0435\u0440\u0430\u0446\u0438\u044f \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u043e",
                "\u041a\u043e\u0434 \u043e\u0442\u0432\u0435\u0442\u0430: " + resultCode, null);
        logger.write("BluePad-50 transaction_response_code << " + resultCode);
    }

    /**
     * The user accepted the Bluetooth permission dialog, so the paired-device scan can start.
     */
    @Override
    public void onConfirmed() {
        loadBluetoothDevices();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSettingsUpdated(DataphoneLoadTask.MapResult updateResult) {
        // Before the views are bound the event is kept, and onViewCreated handles it then.
        if (progressView == null) {
            return;
        }
        // The sticky event is removed before handling, so onViewCreated will not process the same
        // result again after a recreation.
        EventBus.getDefault().removeStickyEvent(updateResult);

        Map result = updateResult.getMap();
        if (result != null) {
            String resCode = (String) result.get("result_code");
            String errorDes = (String) result.get("error_description");
            // Only "000" counts as success; a null code falls into the error text, formatted with
            // the code and with the description only when one is present. A null map shows a short
            // snackbar instead.
            if (resCode != null && resCode.equals("000")) {
                progressView.setVisibility(View.GONE);
                logOnUi(getString(StringIds.settingsUpdated));
            } else {
                progressView.setVisibility(View.GONE);
                logOnUi(getString(StringIds.operationError, resCode) +
                        (errorDes != null ? " " + errorDes : ""));
            }
        } else {
            SnackbarUtils.showShortSnackbar(getActivity(),
                    getString(StringIds.emptyResponse));
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onBmsSettingsUpdated(DataphoneMapTask.MapResult updateResult) {
        // Before the views are bound the event is kept, and onViewCreated handles it then.
        if (progressView == null) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(updateResult);

        Map result = updateResult.getMap();
        if (result != null) {
            String resCode = (String) result.get("result_code");
            String errorDes = (String) result.get("error_description");
            // Unlike the settings result, a null code here counts as success and logs that login
            // completed; a null map does nothing after the sticky event is removed.
            if (resCode != null && !resCode.equals("000")) {
                progressView.setVisibility(View.GONE);
                logOnUi(getString(StringIds.operationError, resCode) +
                        (errorDes != null ? " " + errorDes : ""));
            } else {
                progressView.setVisibility(View.GONE);
                logOnUi(getString(StringIds.loginCompleted));
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registering delivers any sticky MapResult at once; it is ignored while progressView is
        // still null and handled later in onViewCreated. The isRegistered check avoids a second
        // registration, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering on detach stops results from reaching a fragment with no activity; sticky
        // events sent meanwhile are kept for the next attach.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the client's service binding and clears the field, so a later instance starts
        // with a fresh client.
        if (client != null) {
            client.unbind();
            client = null;
        }
    }

    /**
     * Starts a background save of a terminal for the current organization; the caller passes the
     * dataphone model as the device number.
     */
    private void sendTerminalSettings(CardPaySystemType cpType, String deviceNumber) {
        CardTerminal cardTerminal = new CardTerminal();
        cardTerminal.setCardPaySystemType(cpType);
        cardTerminal.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());
        cardTerminal.setDeviceNumber(deviceNumber);
        TerminalSaveTask task = new TerminalSaveTask(cardTerminal);
        task.start();
    }
}
