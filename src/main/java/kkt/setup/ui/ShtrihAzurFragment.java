/*
 * Edits or creates a Shtrih-M driver profile for the type passed in. newInstance stores the type
 * and an optional KKM id; onCreate reads them and loads the stored profile; onViewCreated sets USB
 * as the default channel and, on a fresh view, splits the stored URI back into channel and
 * address. On submit, buildUri joins the chosen channel, the trimmed address and the fixed options
 * into the settings string. restoreUri and buildUri must keep the same prefixes and suffix to
 * round-trip.
 */
package kkt.setup.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melrinia.cashdesk.mobile.kkt.bean.ConnectionType;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.views.fragments.BaseInputFragment;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import app.database2.KkmInfoTable;
import json.JsonUtils;
import app.util.FormValidators;
import app.util.RxUtils;
import resources.R;
import widget.ChoiceSpinner;

/**
 * Settings form for SHTRIH-M and AZUR POS registers, which both use the Shtrih-M driver. The
 * channel and the device address (Bluetooth name, USB device or host:port) make the driver's
 * connection URI, kept as the profile's settings string: "btserial://", "tcp://" or the bare
 * address for USB, followed by the driver's timeout and protocol options.
 */
public class ShtrihAzurFragment extends BaseInputFragment {

    public static String KKM_ID_EXTRA = "EXTRA_KKM_ID";

    public static String KKT_TYPE_EXTRA = "EXTRA_KKT_TYPE";

    /**
     * Appended to every URI built here and stripped again by restoreUri, so both must use this
     * exact text.
     */
    private static final String URI_OPTIONS = "?timeout=50000&protocol=v1";

    private TextInputLayout connectionTypeLayout;
    private TextInputLayout addressLayout;
    private Button submitButton;
    private ChoiceSpinner<ConnectionType> connectionTypeSpinner;

    /**
     * Comes from the arguments; it sets the screen title and the type of the saved profile, so
     * SHTRIH-M and AZUR POS share this form.
     */
    private KktType kktType;
    private KktProfile profile;

    @Override
    protected String getTitle() {
        return getString(kktType.getNameResId());
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.shtrihSettingsSubtitle);
    }

    /**
     * Arguments are always set because the type is required; onCreate reads them without a null
     * check, so the fragment must be created through this method.
     */
    public static ShtrihAzurFragment newInstance(String kkmId, KktType type) {
        ShtrihAzurFragment fragment = new ShtrihAzurFragment();
        Bundle params = new Bundle();
        params.putSerializable(KKT_TYPE_EXTRA, type);
        if (kkmId != null) {
            params.putString(KKM_ID_EXTRA, kkmId);
        }
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        kktType = (KktType) getArguments().getSerializable(KKT_TYPE_EXTRA);
        if (getArguments().containsKey(KKM_ID_EXTRA)) {
            KkmInfo kkmInfo = new KkmInfoTable().findById(getArguments().getString(KKM_ID_EXTRA));
            // Null on blank or malformed JSON, which leaves the form with USB and an empty
            // address.
            profile = JsonUtils.fromJson(kkmInfo.getProfile(), KktProfile.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shtrih_settings, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        connectionTypeLayout = rootView.findViewById(R.id.connectionTypeLayout);
        addressLayout = rootView.findViewById(R.id.addressLayout);
        submitButton = rootView.findViewById(R.id.submitButton);

        // Not focusable, so the keyboard cannot type into the channel field.
        connectionTypeLayout.getEditText().setFocusable(false);
        connectionTypeSpinner = new ChoiceSpinner<>(ConnectionType.values(), connectionTypeLayout);
        // USB is the default, and restoreUri only switches away from it for a recognised prefix.
        connectionTypeSpinner.setSelected(ConnectionType.USB);
        // Only a fresh view is filled from the stored URI; a recreated one keeps the user's input.
        if (savedInstanceState == null && profile != null && profile.getSettings() != null) {
            restoreUri(profile.getSettings());
        }

        // Clears the address error as soon as the user edits it after a failed check.
        FormValidators.clearErrorOnChange(addressLayout);
        addDisposable(RxUtils.clicksThrottled(submitButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object value) {
                // Only blankness is checked; the address format for the chosen channel is not
                // validated before saving.
                if (!FormValidators.checkBlank(addressLayout, getString(R.string.fieldRequiredMessage))) {
                    ((KktPresenter) callbackHost).saveProfile(new KktProfile(kktType, buildUri()));
                }
            }
        }));
    }

    private String buildUri() {
        String address = addressLayout.getEditText().getText().toString().trim();
        switch (connectionTypeSpinner.getSelected()) {
            case BLUETOOTH:
                return "btserial://" + address + URI_OPTIONS;
            case SOCKET:
                return "tcp://" + address + URI_OPTIONS;
            // USB and any other channel use the address with no scheme prefix.
            default:
                return address + URI_OPTIONS;
        }
    }

    /**
     * Splits a stored URI back into channel and address, the reverse of buildUri.
     */
    private void restoreUri(String uri) {
        // The options are stripped only when they are the exact suffix; a URI with other options
        // keeps them in the address field.
        String address = uri.endsWith(URI_OPTIONS) ? uri.substring(0, uri.length() - URI_OPTIONS.length()) : uri;
        if (address.startsWith("btserial://")) {
            connectionTypeSpinner.setSelected(ConnectionType.BLUETOOTH);
            address = address.substring("btserial://".length());
        } else if (address.startsWith("tcp://")) {
            connectionTypeSpinner.setSelected(ConnectionType.SOCKET);
            address = address.substring("tcp://".length());
        }
        // With neither prefix the channel stays USB and the whole remaining text is shown.
        addressLayout.getEditText().setText(address);
    }
}
