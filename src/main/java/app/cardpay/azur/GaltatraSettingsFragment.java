/*
 * Edits and stores the settings of a Galtatra card payment system. When the view is built, the
 * record to edit is the system passed to newInstance, or the one kept in the arguments, and the
 * connection type picker is set up with RPC as its single choice. A click on save runs save, which
 * fills the record from the form, writes it to the card pay system table, starts a terminal save
 * task, notifies observers of the table and pops the back stack. The cardPaySystem field is shared
 * by all these steps and is created on the first save when no record was given.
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
import com.melrinia.cashdesk.mobile.models.GaltatraSettings;
import com.melrinia.cashdesk.mobile.views.fragments.BaseToolbarFragment;
import com.google.android.material.textfield.TextInputLayout;

import app.request.TerminalSaveTask;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.database2.BaseTable;
import app.database2.CardPaySystemTable;
import app.format.LabelFormatter;
import app.util.RxUtils;
import app.util.SnackbarUtils;

import widget.ChoiceSpinner;

import java.util.Calendar;
import java.util.Collections;

/**
 * Settings screen for an Galtatra card payment system. Saving writes the system record, registers a
 * terminal, then leaves the screen.
 */
public class GaltatraSettingsFragment extends BaseToolbarFragment {

    private Button saveButton;
    private TextInputLayout terminalIdLayout;
    private ChoiceSpinner connectionTypeSpinner;
    /**
     * The record being edited. It is null until a system is passed in, read back from the
     * arguments or created by buildSettings.
     */
    private CardPaySystem cardPaySystem;
    private Toolbar toolbar;

    public static GaltatraSettingsFragment newInstance() {
        return new GaltatraSettingsFragment();
    }

    /**
     * Passing an existing system makes a save update that record. It is kept in the fragment's
     * arguments too, so a fragment the framework recreates still updates it.
     */
    public static GaltatraSettingsFragment newInstance(CardPaySystem cardPaySystem) {
        GaltatraSettingsFragment fragment = new GaltatraSettingsFragment();
        fragment.setCardPaySystem(cardPaySystem);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared settings frame is inflated first, then the Galtatra form is inflated into its
        // container view.
        View view = inflater.inflate(ResourceIds.fragmentSettings, container, false);
        inflater.inflate(ResourceIds.galtatraSettings, (ViewGroup) view.findViewById(ViewIds.container));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After the framework recreates the fragment this field is null, so the record kept by
        // setCardPaySystem is read back here.
        if (cardPaySystem == null) cardPaySystem = keptCardPaySystem();
        toolbar = view.findViewById(ViewIds.toolbar);
        terminalIdLayout = (TextInputLayout) findViewInRoot(ViewIds.inputConnectionType);
        saveButton = (Button) view.findViewById(ViewIds.buttonSave);

        // The picker is built with a single RPC option and that option is selected at once, so
        // buildSettings reads RPC from it.
        connectionTypeSpinner = new ChoiceSpinner(
                Collections.singletonList(GaltatraSettings.ConnectionType.RPC), terminalIdLayout,
                new LabelFormatter(getActivity()));
        connectionTypeSpinner.select(GaltatraSettings.ConnectionType.RPC);

        addDisposable(RxUtils.clicksThrottled(saveButton).subscribe(this::onSaveClicked));
        toolbar.setTitle(CardPaySystemType.GALTATRA.name);
    }

    private void onSaveClicked(Object obj) {
        save();
    }

    private void save() {
        // buildSettings must run first because it creates cardPaySystem when none was given, and
        // saveCardPaySystem reads the record's id without a null check.
        GaltatraSettings galtatraSettings = buildSettings();
        saveCardPaySystem();
        registerTerminal(galtatraSettings.getTerminalId());
        // Observers of the card pay system content URI are told the table changed before the
        // screen is left.
        App.notifyUriChanged(new CardPaySystemTable().getContentUri());
        SnackbarUtils.showTimedSnackbar(getActivity(), getString(StringIds2.settingsSaved));
        getSupportFragmentManager().popBackStack();
    }

    private GaltatraSettings buildSettings() {
        if (cardPaySystem == null) {
            cardPaySystem = new CardPaySystem();
        }

        // Type and organization are set on every save, so an edited record takes the organization
        // of the current trade object.
        cardPaySystem.setType(CardPaySystemType.GALTATRA);
        cardPaySystem.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());
        GaltatraSettings galtatraSettings = new GaltatraSettings();
        galtatraSettings.setConnectionType((GaltatraSettings.ConnectionType) connectionTypeSpinner.getSelected());
        // The settings are stored on the record in their JSON form.
        cardPaySystem.setSettings(galtatraSettings.toJson());

        return galtatraSettings;
    }

    private void registerTerminal(String deviceNumber) {
        CardTerminal terminal = new CardTerminal();
        terminal.setCardPaySystemType(CardPaySystemType.GALTATRA);
        terminal.setDeviceNumber(deviceNumber);
        terminal.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());
        new TerminalSaveTask(terminal).execute();
    }

    private void saveCardPaySystem() {
        BaseTable table = new CardPaySystemTable();
        // A non-null id means the record already exists and is updated in place; otherwise it is
        // inserted.
        if (cardPaySystem.getId() != null) {
            table.update(cardPaySystem);
        } else {
            // New records take the current time as their id
            cardPaySystem.setId((int) Calendar.getInstance().getTimeInMillis());
            table.insert(cardPaySystem);
        }
    }

    /**
     * The record is also handed to keepCardPaySystem, and that is what keptCardPaySystem reads
     * back in onViewCreated.
     */
    private void setCardPaySystem(CardPaySystem cardPaySystem) {
        this.cardPaySystem = cardPaySystem;
        keepCardPaySystem(cardPaySystem);
    }
}
