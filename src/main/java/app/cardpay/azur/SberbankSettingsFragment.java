/*
 * Lets the user configure and save a Sberbank card pay system by choosing a connection type, with
 * host and port fields that only the SBP type shows and stores. onViewCreated binds the views,
 * wires the save button, builds the connection selector and restores any stored settings into it.
 * Saving builds settings JSON onto paySystem, writes it to the pay system table, hands a terminal
 * record to a save task and pops the screen.
 */
package app.cardpay.azur;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.CardTerminal;
import com.melrinia.cashdesk.mobile.models.SberbankConnectionType;
import com.melrinia.cashdesk.mobile.models.SberbankSettings;
import com.melrinia.cashdesk.mobile.views.fragments.BaseToolbarFragment;
import com.google.android.material.textfield.TextInputLayout;

import app.database2.BaseTable;
import app.database2.CardPaySystemTable;
import app.request.TerminalSaveTask;
import resources.R;
import app.util.FormValidators;
import app.util.RxUtils;
import widget.ChoiceSpinner;

import java.util.Calendar;

public class SberbankSettingsFragment extends BaseToolbarFragment {

    private TextInputLayout hostLayout;

    private TextInputLayout portLayout;

    private ChoiceSpinner connectionTypeSelector;

    private Button saveButton;

    private TextInputLayout deviceNameLayout;

    /**
     * Null for a new system until buildSettings creates one.
     */
    private CardPaySystem paySystem;

    public static SberbankSettingsFragment newInstance() {
        return new SberbankSettingsFragment();
    }

    public static SberbankSettingsFragment newInstanceWith(CardPaySystem paySystem) {
        SberbankSettingsFragment sberbankSettingsFragment = new SberbankSettingsFragment();
        sberbankSettingsFragment.setPaySystem(paySystem);
        return sberbankSettingsFragment;
    }

    /**
     * Any type other than SBP, null included, hides host and port. For SBP the port text is
     * cleared on every call, so restoreSettings must fill the fields after calling this.
     */
    private void applyConnectionType(SberbankConnectionType connectionType) {
        connectionTypeSelector.setSelected(connectionType);
        int visibility = connectionType == SberbankConnectionType.SBP ? View.VISIBLE : View.GONE;

        hostLayout.setVisibility(visibility);
        portLayout.setVisibility(visibility);

        if (connectionType == SberbankConnectionType.SBP) {
            hostLayout.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
            portLayout.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);

            hostLayout.getEditText().setHint(App.getInstance().getApplicationContext().getString(R.string.l_sberbank_host_preview));
            portLayout.getEditText().setHint(App.getInstance().getApplicationContext().getString(R.string.l_sberbank_port_preview));
            portLayout.getEditText().setText(null);
        }
    }

    /**
     * Stops without saving when buildSettings has marked the empty connection field. For SBP the
     * terminal's device number is a fixed string resource; for other types it is the type's
     * description stored in the settings.
     */
    private void registerTerminal() {

        SberbankSettings sberbankSettings = buildSettings();

        if (sberbankSettings == null) return;

        persistPaySystem();

        createTerminal(CardPaySystemType.SBERBANK, connectionTypeSelector.getSelected() == SberbankConnectionType.SBP ?
                App.getInstance().getApplicationContext().getResources().getString(R.string.msg_sberbank_sbp_preview) :
                sberbankSettings.getDeviceName());

        closeScreen();
    }

    private void setPaySystem(CardPaySystem paySystem) {
        this.paySystem = paySystem;
        keepCardPaySystem(paySystem);
    }

    private void closeScreen() {
        App.notifyUriChanged(new CardPaySystemTable().getContentUri());
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Updates a system that has an id; otherwise assigns one from the current time in milliseconds
     * cast to int and inserts it. Unlike the ElnoDex save, organizationId is left as it is.
     */
    private void persistPaySystem() {
        BaseTable paySystemBaseTable = new CardPaySystemTable();
        if (paySystem.getId() != null) {
            paySystemBaseTable.update(paySystem);
        } else {
            paySystem.setId((int) (Calendar.getInstance().getTimeInMillis()));
            paySystemBaseTable.insert(paySystem);
        }
    }

    /**
     * Ties the terminal to the current trade object and its organization before starting the save
     * task.
     */
    private void createTerminal(CardPaySystemType paySystemType, String deviceName) {
        CardTerminal cardTerminal = new CardTerminal();
        cardTerminal.setCardPaySystemType(paySystemType);
        cardTerminal.setDeviceNumber(deviceName);
        cardTerminal.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());
        cardTerminal.setTradeObjectId(App.getInstance().getCurrentTradeObject().getId());
        new TerminalSaveTask(cardTerminal).start();
    }

    private void bindConfirmButton() {
        addDisposable(RxUtils.clicksThrottled(saveButton)
                .subscribe(o -> registerTerminal()));
    }

    private void bindViews(View rootView) {
        deviceNameLayout = rootView.findViewById(R.id.nameLayout);
        saveButton = rootView.findViewById(R.id.buttonSave);
        hostLayout = rootView.findViewById(R.id.hostLayout);
        portLayout = rootView.findViewById(R.id.portLayout);
    }

    /**
     * Returns null and writes nothing when no connection type is chosen, since deviceNameLayout is
     * the field the connection selector fills. The saved device name is the type's description,
     * and host and port are saved only for SBP.
     */
    private SberbankSettings buildSettings() {

        if (FormValidators.checkBlank(deviceNameLayout, getString(R.string.m_select_connection_type))) {
            return null;
        }

        if (paySystem == null) {
            paySystem = new CardPaySystem();
        }

        paySystem.setType(CardPaySystemType.SBERBANK);

        SberbankSettings sberbankSettings = new SberbankSettings();
        sberbankSettings.setConnectionType((SberbankConnectionType) connectionTypeSelector.getSelected());
        sberbankSettings.setDeviceName(((SberbankConnectionType) connectionTypeSelector.getSelected()).getDescription());
        if (connectionTypeSelector.getSelected() == SberbankConnectionType.SBP) {
            sberbankSettings.setHost(hostLayout.getEditText().getText().toString());
            sberbankSettings.setPort(portLayout.getEditText().getText().toString());
        }
        paySystem.setSettings(sberbankSettings.toJson());

        return sberbankSettings;
    }

    private void restoreSettings() {
        // With no stored system, applyConnectionType(null) still runs so host and port start
        // hidden.
        SberbankSettings sberbankSettings = paySystem != null ? SberbankSettings.fromJson(paySystem.getSettings()) : null;

        if (sberbankSettings == null) {
            applyConnectionType(null);
        } else {
            // The type is applied first because it clears the port text; the stored host and port
            // are written afterwards so they survive.
            if (sberbankSettings.getConnectionType() == SberbankConnectionType.SBP) {
                applyConnectionType(sberbankSettings.getConnectionType());
                hostLayout.getEditText().setText(sberbankSettings.getHost());
                portLayout.getEditText().setText(sberbankSettings.getPort());
                connectionTypeSelector.setSelected(sberbankSettings.getConnectionType());
            } else {
                connectionTypeSelector.setSelected(sberbankSettings.getConnectionType());
            }
        }
    }

    private void setupConnectionSelector() {
        // Bound to deviceNameLayout, the same field buildSettings checks for blank input.
        connectionTypeSelector = new ChoiceSpinner(SberbankConnectionType.values(), deviceNameLayout);
        connectionTypeSelector.setSelectionListener(new ChoiceSpinner.SelectionListener() {
            @Override
            public void onSelected(Object item) {
                onTypeSelected((SberbankConnectionType) item);
            }

            private void onTypeSelected(SberbankConnectionType item) {
                applyConnectionType(item);
            }
        });
    }

    @Override
    protected String getTitle() {
        return CardPaySystemType.SBERBANK.name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_terminal_settings, container, false);
        inflater.inflate(R.layout.sberbank_details, (ViewGroup) rootView.findViewById(R.id.settingsContainer));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (paySystem == null) paySystem = keptCardPaySystem();

        // Order matters: the views must exist before the selector binds to deviceNameLayout, and
        // the selector must exist before restoreSettings selects the stored type.
        bindViews(view);
        bindConfirmButton();
        setupConnectionSelector();
        restoreSettings();
    }
}
