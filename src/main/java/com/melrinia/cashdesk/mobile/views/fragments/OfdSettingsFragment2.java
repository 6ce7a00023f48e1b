/*
 * Edits OFD connection settings: host, port, DNS, connection type, and the two intervals. An
 * operator picker fills in host and port. onViewCreated binds the views, builds the two selectors,
 * wires the listeners, and then restores the saved state. Any text edit or selection enables the
 * save button, and isEditable reports that flag. setSettings loads an OfdSettings into the form
 * and disables saving. getSettings parses the form back into a new OfdSettings, and
 * isSettingsValid checks the same fields with error messages on their layouts.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.TextView;

import app.resources.AttrIds;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;

import com.melrinia.cashdesk.mobile.kkt.bean.OfdSettings;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import animation.AnimationHelper;
import widget.ChoiceSpinner;
import app.filter.SimpleTextWatcher;
import app.util.FormValidators;
import app.util.RxUtils;
import renderers.ConnectionTypeRenderer;

public class OfdSettingsFragment2 extends OfdSettingsFragment {
    private EditText hostEdit;
    private EditText portEdit;
    private EditText dnsEdit;

    private TextInputLayout connectionTypeLayout;
    private ChoiceSpinner connectionTypeSelector;
    /**
     * Raw list of Pair(ConnectionType, label) in the order built by initSelectors. Saved state
     * stores only the label, so restoring matches on pair.second, while setSettings matches on
     * pair.first.
     */
    private List connectionTypes;

    private EditText intervalWaitingEdit;
    private EditText intervalRequestingEdit;

    private ImageSwitcher switcher;
    private View detailsPanel;
    private View toggleButton;

    private Button saveButton;
    private TextView messageView;
    private View messageContainer;

    private ChoiceSpinner ofdSelector;
    private TextInputLayout ofdNameLayout;
    private TextInputLayout hostLayout;
    private TextInputLayout portLayout;
    private TextInputLayout dnsLayout;
    private TextInputLayout intervalWaitingLayout;
    private TextInputLayout intervalRequestingLayout;

    /**
     * Must run after bindViews, because both selectors are attached to layouts that bindViews
     * looks up. The five pairs are added in a fixed order with labels from string resources.
     */
    private void initSelectors() {
        connectionTypes = new ArrayList();
        connectionTypes.add(Pair.create(OfdSettings.ConnectionType.EORS, getString(ResourceIds.connectionTypeEors)));
        connectionTypes.add(Pair.create(OfdSettings.ConnectionType.EOU, getString(ResourceIds.connectionTypeEou)));
        connectionTypes.add(Pair.create(OfdSettings.ConnectionType.ETHERNET, getString(ResourceIds.connectionTypeEthernet)));
        connectionTypes.add(Pair.create(OfdSettings.ConnectionType.GSM, getString(ResourceIds.connectionTypeGsm)));
        connectionTypes.add(Pair.create(OfdSettings.ConnectionType.WI_FI, getString(ResourceIds.connectionTypeWiFi)));
        connectionTypeSelector = new ChoiceSpinner(connectionTypes, connectionTypeLayout, new ConnectionTypeRenderer());

        List ofdNames = OfdSettings.OperatorOfdMap.ofdNames;
        // The operator selector gets the plain names from OperatorOfdMap and, unlike the
        // connection type selector, no renderer.
        ofdSelector = new ChoiceSpinner(ofdNames, ofdNameLayout);
    }

    private void bindListeners() {
        // Both animations are loaded once and captured by the listener. The toggle decides which
        // one to use by comparing against these same objects.
        final Animation inAni = AnimationUtils.loadAnimation(getActivity(), AttrIds.switchForward);
        final Animation outAni = AnimationUtils.loadAnimation(getActivity(), AttrIds.switchBackward);
        addDisposable(RxUtils.clicksThrottled(toggleButton).subscribe(new Consumer() {
            @Override
            public void accept(Object aVoid) {
                // The first click (no in-animation yet) or a click after outAni switches to inAni.
                // Any other click switches to outAni. The animations therefore alternate inAni,
                // outAni, inAni, and showNext flips the image each time.
                if (switcher.getInAnimation() == null || switcher.getInAnimation().equals(outAni)) {
                    switcher.setInAnimation(inAni);
                } else {
                    switcher.setInAnimation(outAni);
                }
                switcher.showNext();
                // Only GONE counts as closed. Any other visibility is treated as open and leads to
                // a collapse.
                if (detailsPanel.getVisibility() == View.GONE) {
                    AnimationHelper.expand(detailsPanel, getActivity());
                } else {
                    AnimationHelper.collapse(detailsPanel, getActivity());
                }
            }
        }));

        addDisposable(RxUtils.clicksThrottled(saveButton).subscribe(new Consumer() {
            @Override
            public void accept(Object aVoid) {
                // Saving is delegated to submit() in the base class.
                submit();
            }
        }));

        FormValidators.clearErrorOnChange(hostLayout);
        FormValidators.clearErrorOnChange(portLayout);
        FormValidators.clearErrorOnChange(dnsLayout);
        FormValidators.clearErrorOnChange(intervalWaitingLayout);
        FormValidators.clearErrorOnChange(intervalRequestingLayout);

        // One watcher is shared by all five text fields. Text set from code, as in setSettings,
        // the restore branch and handleOfdSelection, fires it as well, which is why those paths
        // set the save button state after their setText calls.
        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                saveButton.setEnabled(true);
            }
        };
        hostEdit.addTextChangedListener(watcher);
        portEdit.addTextChangedListener(watcher);
        dnsEdit.addTextChangedListener(watcher);
        intervalWaitingEdit.addTextChangedListener(watcher);
        intervalRequestingEdit.addTextChangedListener(watcher);
        connectionTypeSelector.setOnItemSelectedListener(new ChoiceSpinner.SelectionListener() {
            @Override
            public void onItemSelected(Object item) {
                handleSelection((Pair) item);
            }

            // The selected pair's values are not used. Any connection type selection only enables
            // saving.
            public void handleSelection(Pair pair) {
                saveButton.setEnabled(true);
            }
        });

        ofdSelector.setOnItemSelectedListener(new ChoiceSpinner.SelectionListener() {
            @Override
            public void onItemSelected(Object item) {
                handleOfdSelection((String) item);
            }

            public void handleOfdSelection(String name) {
                // Host and port are overwritten from the operator map. String.valueOf turns
                // whatever getPortByName returns into the port text, and both setText calls enable
                // save through the shared watcher.
                hostEdit.setText(OfdSettings.OperatorOfdMap.getHostByName(name));
                portEdit.setText(String.valueOf(OfdSettings.OperatorOfdMap.getPortByName(name)));

                // Only for this exact name is the details panel expanded, with no switcher image
                // change. No other name collapses it.
                if (name.equals("Другой")) {
                    AnimationHelper.expand(detailsPanel, getActivity());
                }
            }
        });
    }

    private void bindViews(View view) {
        ofdNameLayout = (TextInputLayout) view.findViewById(ViewIds.ofdNameInput);
        // Clearing the key listener and touch focus keeps the operator name from being typed, so
        // it changes only through ofdSelector or setSettings.
        ofdNameLayout.getEditText().setKeyListener(null);
        ofdNameLayout.getEditText().setFocusableInTouchMode(false);

        toggleButton = view.findViewById(ViewIds.ofdDetailsToggle);
        detailsPanel = view.findViewById(ViewIds.ofdDetailsPanel);
        switcher = (ImageSwitcher) view.findViewById(ViewIds.ofdDetailsSwitcher);

        hostLayout = (TextInputLayout) view.findViewById(ViewIds.ofdHostInput);
        hostEdit = hostLayout.getEditText();
        portLayout = (TextInputLayout) view.findViewById(ViewIds.ofdPortInput);
        portEdit = portLayout.getEditText();
        dnsLayout = (TextInputLayout) view.findViewById(ViewIds.ofdDnsInput);
        dnsEdit = dnsLayout.getEditText();

        connectionTypeLayout = (TextInputLayout) view.findViewById(ViewIds.connectionTypeInput);

        intervalWaitingLayout = (TextInputLayout) view.findViewById(ViewIds.intervalWaitingInput);
        intervalWaitingEdit = intervalWaitingLayout.getEditText();
        intervalRequestingLayout = (TextInputLayout) view.findViewById(ViewIds.intervalRequestingInput);
        intervalRequestingEdit = intervalRequestingLayout.getEditText();

        saveButton = (Button) view.findViewById(ViewIds.saveButton);

        messageContainer = view.findViewById(ViewIds.messageContainer);
        messageView = (TextView) view.findViewById(ViewIds.messageText);
    }

    public static OfdSettingsFragment2 newInstance() {
        OfdSettingsFragment2 fragment = new OfdSettingsFragment2();
        return fragment;
    }

    /**
     * Each check method returns true when it finds an error, hence the negations. Blank checks
     * stop at the first empty field, in the order host, port, DNS, waiting interval, requesting
     * interval. Then host and DNS are each limited to 64 characters. All three range checks then
     * run, so port 70000 and requesting interval 3 both show errors before false is returned.
     */
    @Override
    public boolean isSettingsValid() {
        final String requiredErrorMessage = getString(ResourceIds.errorFieldRequired);

        if (FormValidators.checkBlank(hostLayout, requiredErrorMessage)) { return false; }
        if (FormValidators.checkBlank(portLayout, requiredErrorMessage)) { return false; }
        if (FormValidators.checkBlank(dnsLayout, requiredErrorMessage)) { return false; }
        if (FormValidators.checkBlank(intervalWaitingLayout, requiredErrorMessage)) { return false; }
        if (FormValidators.checkBlank(intervalRequestingLayout, requiredErrorMessage)) { return false; }

        final String maxErrorMessage = getString(ResourceIds.errorMaxLength, 64);

        if (FormValidators.checkMaxLength(hostLayout, maxErrorMessage, 64)) { return false; }
        if (FormValidators.checkMaxLength(dnsLayout, maxErrorMessage, 64)) { return false; }

        // all range checks run so that every field shows its error
        boolean valid = true;
        // Limits per field: port 0 to 65535, requesting interval 5 to 120, waiting interval 1 to
        // 5. Each message is formatted with the same bounds it checks.
        valid &= !FormValidators.checkIntRange(portLayout, getString(ResourceIds.errorValueRange, 0, 65535), 0, 65535);
        valid &= !FormValidators.checkIntRange(intervalRequestingLayout, getString(ResourceIds.errorValueRange, 5, 120), 5, 120);
        valid &= !FormValidators.checkIntRange(intervalWaitingLayout, getString(ResourceIds.errorValueRange, 1, 5), 1, 5);
        return valid;
    }

    @Override
    protected String getSubtitle() {
        return getString(ResourceIds.ofdSettingsSubtitle);
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.ofdSettingsTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(StringIds2.fragmentContainer, container, false);
        inflater.inflate(StringIds2.ofdSettingsContent,
                (ViewGroup) view.findViewById(ViewIds.contentContainer));
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The selected operator name is cast to String. If nothing is selected, null is stored.
        outState.putString("text_name", (String) ofdSelector.getSelectedItem());
        outState.putString("text_host", hostLayout.getEditText().getText().toString());
        outState.putString("text_port", portLayout.getEditText().getText().toString());
        outState.putString("text_dns", dnsEdit.getText().toString());
        // The connection type is saved as its displayed label, not as the enum, so the restore
        // branch has to find the pair by label.
        outState.putString("connection_type", connectionTypeLayout.getEditText().getText().toString());
        outState.putString("interval_waiting", intervalWaitingEdit.getText().toString());
        outState.putString("interval_requesting", intervalRequestingEdit.getText().toString());

        // show_message reflects messageView, while setSettings and restore toggle
        // messageContainer. The two views are tracked separately.
        outState.putBoolean("show_message", messageView.getVisibility() == View.VISIBLE);
        outState.putBoolean("show_save_button", saveButton.isEnabled());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        initSelectors();
        bindListeners();
        // A fresh start hides the message container and keeps saving off until the first edit.
        if (savedInstanceState == null) {
            messageContainer.setVisibility(View.GONE);
            saveButton.setEnabled(false);
        } else {
            // When the message view was visible at save time, no field values are put back. Only
            // the container is hidden and saving is disabled.
            if (savedInstanceState.getBoolean("show_message")) {
                messageContainer.setVisibility(View.GONE);
                saveButton.setEnabled(false);
            } else {
                messageView.setVisibility(View.GONE);
                // The saved flag is read first and applied last, because the setText calls in
                // between fire the shared watcher, which enables save.
                boolean showSaveButton = savedInstanceState.getBoolean("show_save_button");
                ofdSelector.setSelectedItem(savedInstanceState.getString("text_name"));
                hostEdit.setText(savedInstanceState.getString("text_host"));
                portEdit.setText(savedInstanceState.getString("text_port"));
                dnsEdit.setText(savedInstanceState.getString("text_dns"));
                connectionTypeLayout.getEditText().setText(savedInstanceState.getString("connection_type"));
                String savedConnectionType = savedInstanceState.getString("connection_type");
                // The loop has no break, so if two labels were equal the last match would win. If
                // there is no match, the selector keeps its current item.
                for (Object object : connectionTypes) {
                    Pair pair = (Pair) object;
                    if (pair.second != null && pair.second.equals(savedConnectionType)) {
                        connectionTypeSelector.setSelectedItem(pair);
                    }
                }
                intervalWaitingLayout.getEditText().setText(savedInstanceState.getString("interval_waiting"));
                intervalRequestingLayout.getEditText().setText(savedInstanceState.getString("interval_requesting"));
                saveButton.setEnabled(showSaveButton);
            }
        }
    }

    /**
     * Port and both intervals go through Integer.parseInt, so blank or non-numeric text throws
     * NumberFormatException. isSettingsValid rejects blank and out-of-range values. The connection
     * type is null when nothing is selected.
     */
    @Override
    public OfdSettings getSettings() {
        String host = hostEdit.getText().toString();
        int port = Integer.parseInt(portEdit.getText().toString());
        String dns = dnsEdit.getText().toString();
        OfdSettings.ConnectionType connectionType = null;
        if (connectionTypeSelector.getSelectedItem() != null) {
            connectionType = (OfdSettings.ConnectionType) ((Pair) connectionTypeSelector.getSelectedItem()).first;
        }
        int intervalWaitingOfdTime = Integer.parseInt(intervalWaitingEdit.getText().toString());
        int intervalRequestingFn = Integer.parseInt(intervalRequestingEdit.getText().toString());
        return new OfdSettings(host, port, dns, connectionType,
                intervalWaitingOfdTime, intervalRequestingFn, null);
    }

    @Override
    public void setSettings(OfdSettings settings) {
        // The message container is shown while the message text itself stays hidden.
        messageContainer.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);

        hostEdit.setText(settings.getHost());

        // The operator name found for the host is written straight into the name field's text, not
        // through ofdSelector.setSelectedItem.
        String ofdName = OfdSettings.OperatorOfdMap.findNameOfdByHost(settings.getHost());
        ofdNameLayout.getEditText().setText(ofdName);

        // Numbers are formatted with %d in the default locale. A port of 7777, for example,
        // becomes the text 7777.
        portEdit.setText(String.format(Locale.getDefault(), "%d", settings.getPort()));
        dnsEdit.setText(settings.getDns());

        for (Object object : connectionTypes) {
            Pair pair = (Pair) object;
            // Matching uses ==, which identifies enum constants. If the settings carry a null
            // type, no pair matches and the selector is left unchanged.
            if (pair.first == settings.getConnectionType()) {
                connectionTypeSelector.setSelectedItem(pair);
            }
        }
        intervalWaitingEdit.setText(String.format(Locale.getDefault(), "%d",
                settings.getIntervalWaitingOfdTime()));
        intervalRequestingEdit.setText(String.format(Locale.getDefault(), "%d",
                settings.getIntervalRequestingFn()));
        // Disabled last, after every setText has fired the watcher, so freshly loaded settings
        // count as unedited.
        saveButton.setEnabled(false);
    }

    @Override
    public boolean isEditable() {
        // True only after some edit or selection since the last setSettings call or restore.
        return saveButton.isEnabled();
    }

}
