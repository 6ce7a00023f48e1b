/*
 * Edits or creates a SALUT profile from one address field. onCreate loads the stored profile when
 * a KKM id is passed, onViewCreated fills the field once, and a submit click with a non-blank
 * address builds a new SALUT profile. The profile goes to the hosting KktPresenter.
 */
package kkt.setup.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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

/**
 * Settings form for the SALUT fiscal core on the device. Its only setting is the core's address,
 * which becomes the profile's settings string as is; a new profile starts with the core's local
 * address.
 */
public class SalutFragment extends BaseInputFragment {

    public static String KKM_ID_EXTRA = "EXTRA_KKM_ID";

    /**
     * Shown when there is no stored profile or its settings are null.
     */
    private static final String DEFAULT_ADDRESS = "http://127.0.0.1:8080";

    private TextInputLayout addressLayout;
    private Button submitButton;

    /**
     * Profile parsed from the stored KKM row; stays null for a new register or when the stored
     * JSON is blank or malformed.
     */
    private KktProfile profile;

    @Override
    protected String getTitle() {
        return getString(R.string.salutSettingsTitle);
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.salutSettingsSubtitle);
    }

    /**
     * Arguments are set only for an existing register, so onCreate must allow getArguments() to be
     * null.
     */
    public static SalutFragment newInstance(String kkmId) {
        SalutFragment fragment = new SalutFragment();
        if (kkmId != null) {
            Bundle params = new Bundle();
            params.putString(KKM_ID_EXTRA, kkmId);
            fragment.setArguments(params);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(KKM_ID_EXTRA)) {
            KkmInfo kkmInfo = new KkmInfoTable().findById(getArguments().getString(KKM_ID_EXTRA));
            // fromJson gives null on blank or malformed text, in which case the form falls back to
            // the default address.
            profile = JsonUtils.fromJson(kkmInfo.getProfile(), KktProfile.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_salut_settings, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        addressLayout = rootView.findViewById(R.id.salutAddressLayout);
        submitButton = rootView.findViewById(R.id.submitButton);

        // A recreated view keeps what was typed; otherwise the stored address is shown.
        if (savedInstanceState == null) {
            addressLayout.getEditText().setText(profile != null && profile.getSettings() != null ? profile.getSettings() : DEFAULT_ADDRESS);
        }

        // Clears the field's error as soon as the user edits it after a failed check.
        FormValidators.clearErrorOnChange(addressLayout);
        // The click subscription goes through addDisposable instead of being kept in a field.
        addDisposable(RxUtils.clicksThrottled(submitButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object value) {
                // The profile is saved only when checkBlank returns false; otherwise the
                // required-field message is given to the layout.
                if (!FormValidators.checkBlank(addressLayout, getString(R.string.fieldRequiredMessage))) {
                    String address = addressLayout.getEditText().getText().toString().trim();
                    ((KktPresenter) callbackHost).saveProfile(new KktProfile(KktType.SALUT, address));
                }
            }
        }));
    }
}
