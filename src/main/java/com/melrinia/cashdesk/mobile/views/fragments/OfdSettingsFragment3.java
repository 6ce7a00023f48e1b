/*
 * Edits the OFD connection host, port and timeout inside the layout supplied by
 * OfdSettingsFragment. An operator picker fills host and port from OperatorOfdMap. setSettings
 * shows the form filled from loaded OfdSettings and hides the save button. Any later text change
 * makes the button visible again, and clicking it calls the inherited submit. getSettings and
 * isSettingsValid read the same inputs back. onSaveInstanceState and onViewCreated carry the
 * texts, the chosen operator and the visibility of the message and save button across recreation.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.filter.SimpleTextWatcher;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.util.CommonUtils;
import app.util.RxUtils;

import com.melrinia.cashdesk.mobile.kkt.bean.OfdSettings;
import com.melrinia.cashdesk.mobile.kkt.bean.OfdSettings.OperatorOfdMap;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import java.util.List;

import widget.ChoiceSpinner;

/**
 * Фрагмент с настройками для ОФД
 */
public class OfdSettingsFragment3 extends OfdSettingsFragment {
    /**
     * Every input and layout is set in bindViews, so each is null before onViewCreated.
     */
    private EditText hostInput;
    private EditText portInput;
    private EditText timeOutInput;
    private View settingsContainer;
    private TextView messageView;
    private Button saveButton;
    /**
     * Created in setupListeners rather than in bindViews, so it exists only after setupListeners
     * has run.
     */
    private ChoiceSpinner ofdPicker;
    private TextInputLayout operatorLayout;
    private TextInputLayout hostLayout;
    private TextInputLayout portLayout;
    private TextInputLayout timeOutLayout;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(LayoutIds.fragmentOfdSettings, container, false);
        // The screen-specific content is inflated straight into the content container of the
        // shared settings layout.
        inflater.inflate(LayoutIds.ofdSettingsContent3, (ViewGroup) root.findViewById(ViewIds.contentContainer));
        return root;
    }

    /**
     * Подключить слушателей
     */
    private void setupListeners() {
        addDisposable(RxUtils.clicksThrottled(saveButton)
             .subscribe(new Consumer<Object>() {
                 @Override
                 public void accept(Object o) {
                     submit();
                 }
             })
        );

        // One watcher serves all three inputs. Any edit, including text set by code, reveals the
        // save button.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                saveButton.setVisibility(View.VISIBLE);
            }
        };
        hostInput.addTextChangedListener(textWatcher);
        portInput.addTextChangedListener(textWatcher);
        timeOutInput.addTextChangedListener(textWatcher);

        // The picker is tied to the operator layout and offers the names in
        // OperatorOfdMap.ofdNames.
        List<String> listOfNamesOfOfds = OperatorOfdMap.ofdNames;
        ofdPicker = new ChoiceSpinner(listOfNamesOfOfds, operatorLayout);

        ofdPicker.setSelectionListener(new ChoiceSpinner.SelectionListener() {
            @Override
            public void onItemSelected(Object item) {
                onOfdSelected((String)item);
            }

            public void onOfdSelected(String item) {
                // When CommonUtils.isShtrihOrMidDevice is true, the host field gets the operator's
                // IP; otherwise it gets the host name. The port comes from the same map in both
                // cases. These setText calls also fire the watcher, so picking an operator shows
                // the save button.
                if(!CommonUtils.isShtrihOrMidDevice()){
                    hostInput.setText(OperatorOfdMap.getHostByName(item));
                } else {
                    hostInput.setText(OperatorOfdMap.getIpByName(item));
                }

                portInput.setText(String.valueOf(OperatorOfdMap.getPortByName(item)));
            }
        });
    }

    private void bindViews(View root) {
        operatorLayout = root.findViewById(ViewIds.ofdNameLayout);
        // The operator field takes no typing and no focus by touch.
        operatorLayout.getEditText().setKeyListener(null);
        operatorLayout.getEditText().setFocusableInTouchMode(false);
        hostLayout = root.findViewById(ViewIds.ofdHostLayout);
        hostInput = hostLayout.getEditText();
        portLayout = root.findViewById(ViewIds.ofdPortLayout);
        portInput = portLayout.getEditText();
        timeOutLayout = root.findViewById(ViewIds.ofdTimeoutLayout);
        timeOutInput = timeOutLayout.getEditText();
        settingsContainer = root.findViewById(ViewIds.ofdSettingsContainer);
        messageView = (TextView) root.findViewById(ViewIds.ofdMessageText);
        saveButton = (Button) root.findViewById(ViewIds.ofdSaveButton);
    }

    public static OfdSettingsFragment3 newInstance() {
        return new OfdSettingsFragment3();
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.ofdSettingsTitle);
    }

    @Override
    protected String getSubtitle() {
        return getString(ResourceIds.ofdSettingsSubtitle);
    }

    @Override
    public boolean isSettingsValid() {
        // Only the port is checked here. Text that Integer.parseInt rejects, such as an empty
        // field or "80a", sets the port error and makes validation fail.
        try {
            Integer.parseInt(portInput.getText().toString());
        } catch (NumberFormatException e) {
            portLayout.setError(getString(ResourceIds.invalidPort));
            return false;
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onViewCreated. Both visibility flags are saved so that the
        // restore can choose between message mode and form mode.
        outState.putString("text_name", (String) ofdPicker.getSelectedItem());
        outState.putString("text_host", hostInput.getText().toString());
        outState.putString("text_port", portInput.getText().toString());
        outState.putString("text_time_out", timeOutInput.getText().toString());
        outState.putBoolean("show_message", messageView.getVisibility() == View.VISIBLE);
        outState.putBoolean("show_save_button", saveButton.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setupListeners();

        // On a fresh start the form and the save button stay hidden until setSettings fills them.
        if (savedInstanceState == null) {
            settingsContainer.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        } else {
            // If the message was showing, the form stays hidden. Otherwise the message is hidden
            // and the saved operator and texts are put back.
            if (savedInstanceState.getBoolean("show_message")) {
                settingsContainer.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
            } else {
                messageView.setVisibility(View.GONE);
                ofdPicker.setSelectedItem(savedInstanceState.getString("text_name"));
                hostInput.setText(savedInstanceState.getString("text_host"));
                portInput.setText(savedInstanceState.getString("text_port"));
                timeOutInput.setText(savedInstanceState.getString("text_time_out"));
                // Set after the texts, whose watcher has just made the button visible.
                saveButton.setVisibility(savedInstanceState.getBoolean("show_save_button") ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public OfdSettings getSettings() {
        // Port and timeout go through Integer.parseInt, which throws NumberFormatException on
        // non-numeric text. The other OfdSettings arguments are passed as null or 0.
        String host = hostInput.getText().toString();
        int port = Integer.parseInt(portInput.getText().toString());
        int timeOut = Integer.parseInt(timeOutInput.getText().toString());
        return new OfdSettings(host, port, null, null, timeOut, 0, null);
    }

    @Override
    public void setSettings(OfdSettings ofdSettings) {
        settingsContainer.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
        hostInput.setText(ofdSettings.getHost());
        portInput.setText(String.valueOf(ofdSettings.getPort()));
        // The timeout field shows the settings' interval-waiting value.
        timeOutInput.setText(String.valueOf(ofdSettings.getIntervalWaitingOfdTime()));
        String ofdName;

        // The operator name is looked up from the host, either by IP or by host name. This follows
        // the same device rule that is used when an operator is picked.
        if(!CommonUtils.isShtrihOrMidDevice()){
            ofdName = OperatorOfdMap.findNameOfdByHost(ofdSettings.getHost());
        } else {
            ofdName = OperatorOfdMap.findNameOfdByIp(ofdSettings.getHost());
        }

        ofdPicker.setSelectedItem(ofdName);
        // Hidden last, because the setText calls above fired the watcher and made the button
        // visible.
        saveButton.setVisibility(View.GONE);

    }

    @Override
    public boolean isEditable() {
        return false;
    }

}
