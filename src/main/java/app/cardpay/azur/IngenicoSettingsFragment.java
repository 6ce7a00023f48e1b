/*
 * Gives the settings form for the INGENICO card pay system, where the only choice is the
 * connection type. onViewCreated binds the views, wires a throttled click on the action button to
 * submit, builds the connection picker and then selects the stored connection type. submit builds
 * IngenicoSettings into the CardPaySystem, and only for the AAR connection does it store the
 * system, save a CardTerminal and close the screen. The edited system survives recreation through
 * keepCardPaySystem and keptCardPaySystem.
 */
package app.cardpay.azur;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.database2.BaseTable;
import app.database2.CardPaySystemTable;
import app.request.TerminalSaveTask;
import resources.R;
import app.util.FormValidators;
import app.util.RxUtils;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.CardTerminal;
import com.melrinia.cashdesk.mobile.models.IngenicoSettings;
import com.melrinia.cashdesk.mobile.views.cp.ingenico.IngenicoConnectionType;
import com.melrinia.cashdesk.mobile.views.fragments.BaseInputFragment;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import java.util.Calendar;

import widget.ChoiceSpinner;

public class IngenicoSettingsFragment extends BaseInputFragment {

    private TextInputLayout connectionLayout;
    private ChoiceSpinner connectionTypeAdapter;
    private Button actionButton;
    private CardPaySystem cardPaySystem;

    @Override
    protected String getTitle() {
        return CardPaySystemType.INGENICO.name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_card_pay_settings, container, false);
        inflater.inflate(R.layout.ingenico_settings, (ViewGroup) root.findViewById(R.id.settings_container));
        return root;
    }

    /**
     * Returns null, with an error shown on the field, when no connection type is chosen. Otherwise
     * it writes the type, JSON settings and current organization into cardPaySystem, creating it
     * when needed.
     */
    private IngenicoSettings buildSettings() {

        if (FormValidators.checkBlank(connectionLayout, getString(R.string.error_connection_type_required))) {
            return null;
        }

        if (cardPaySystem == null) {
            cardPaySystem = new CardPaySystem();
        }
        cardPaySystem.setType(CardPaySystemType.INGENICO);
        IngenicoSettings settings = new IngenicoSettings();
        settings.setConnectionType((IngenicoConnectionType) connectionTypeAdapter.getSelected());
        // For AAR a fixed terminal name is stored, and submit later passes it as the terminal's
        // device number.
        if (connectionTypeAdapter.getSelected() == IngenicoConnectionType.AAR) {
            settings.setTerminalName("Платёжное ядро");
        }

        cardPaySystem.setSettings(settings.toJson());
        cardPaySystem.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());
        return settings;
    }

    /**
     * Selects the stored connection type when the system has settings that parse; a missing system
     * or null settings leaves the picker empty. It must run after setupConnectionPicker, which
     * creates the adapter.
     */
    private void loadSettings() {
        IngenicoSettings settings = null;
        if (cardPaySystem != null) {
            settings = IngenicoSettings.fromJson(cardPaySystem.getSettings());
        }
        if (settings != null) {
            connectionTypeAdapter.setSelected(settings.getConnectionType());
        }
    }

    private void setupConnectionPicker() {
        connectionTypeAdapter = new ChoiceSpinner(IngenicoConnectionType.values(), connectionLayout);
        connectionTypeAdapter.setOnSelectedListener(new ChoiceSpinner.SelectionListener() {

            @Override
            public void onSelected(Object value) {
                onConnectionTypeSelected((IngenicoConnectionType) value);
            }

            // Choosing AAR relabels the button and requests the payment permission with request
            // code 1 if it is not yet granted. Other types change nothing here.
            public void onConnectionTypeSelected(IngenicoConnectionType type) {
                if (type == IngenicoConnectionType.AAR) {
                    actionButton.setText(R.string.ingenico_aar_button_text);
                    if (ContextCompat.checkSelfPermission(getActivity(), "com.alnolix.payment.permission.MAKE_PAYMENT") != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{"com.alnolix.payment.permission.MAKE_PAYMENT"}, 1);
                    }
                }
            }
        });
    }

    public static IngenicoSettingsFragment newInstance() {
        return new IngenicoSettingsFragment();
    }

    public static IngenicoSettingsFragment newInstanceFor(CardPaySystem cardPaySystem) {
        IngenicoSettingsFragment fragment = newInstance();
        fragment.setCardPaySystem(cardPaySystem);
        return fragment;
    }

    /**
     * For connection types other than AAR, the settings are built into cardPaySystem but nothing
     * is stored and the screen stays open.
     */
    private void submit() {
        IngenicoSettings settings = buildSettings();
        if (settings == null) {
            return;
        }

        if (settings.getConnectionType() == IngenicoConnectionType.AAR) {
            // save first
            saveCardPaySystem();

            saveTerminal(CardPaySystemType.INGENICO, settings.getTerminalName());
            closeScreen();
        }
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
     * The terminal gets the type, the current organization and the given device number, and is
     * saved through TerminalSaveTask.
     */
    private void saveTerminal(CardPaySystemType type, String deviceNumber) {
        CardTerminal cardTerminal = new CardTerminal();
        cardTerminal.setCardPaySystemType(type);
        cardTerminal.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());
        cardTerminal.setDeviceNumber(deviceNumber);

        new TerminalSaveTask(cardTerminal).execute();
    }

    private void setupSubmitClick() {
        addDisposable(RxUtils.clicksThrottled(actionButton).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                submit();
            }
        }));
    }

    private void bindViews(View root) {
        connectionLayout = (TextInputLayout) root.findViewById(R.id.choice_input);
        actionButton = (Button) root.findViewById(R.id.ingenico_action_button);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // After recreation the field is empty, so the system kept by setCardPaySystem is read back
        // before the views are filled.
        if (cardPaySystem == null) cardPaySystem = keptCardPaySystem();
        bindViews(root);
        setupSubmitClick();

        setupConnectionPicker();
        loadSettings();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only delegates to the superclass, so the result of the AAR permission request is not
        // checked here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
