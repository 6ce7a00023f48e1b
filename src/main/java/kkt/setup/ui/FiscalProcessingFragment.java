/*
 * Edits the token for a FISCAL_PROCESSING device and reports it to a host that implements
 * ProfileListener. Unlike the JSON-based forms, the token text itself is stored as the profile
 * settings, so onCreate parses only the outer profile. The field is filled first from saved
 * instance state and otherwise from the stored profile, and the typed token is written back to
 * that state on save. Submitting a non-blank token calls onProfileSaved, and the base class input
 * hook leads to onNextRequested.
 */
package kkt.setup.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.views.fragments.BaseInputFragment;
import com.melrinia.cashdesk.mobile.views.fragments.DrawableClickListener;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import app.database2.KkmInfoTable;
import json.JsonUtils;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.FormValidators;
import app.util.RxUtils;

public class FiscalProcessingFragment extends BaseInputFragment {

    /**
     * Bundle key under which the typed token survives recreation of the fragment.
     */
    private static final String TOKEN = "CONNECTOR_TOKEN";

    public static String KKM_ID_EXTRA = "EXTRA_KKM_ID";

    private Button submitButton;
    private TextInputLayout tokenLayout;
    private EditText tokenInput;

    /**
     * Stored profile of the device being edited, or null when newInstance got no id.
     */
    private KktProfile profile;

    @Override
    protected String getTitle() {
        return getString(ResourceIds.titleResId);
    }

    @Override
    protected String getSubtitle() {
        return getString(ResourceIds.subtitleResId);
    }

    private void setupListeners() {
        FormValidators.clearErrorOnChange(tokenLayout);

        // Touches on the token field's icon call bindInputField of the base class with this field.
        tokenInput.setOnTouchListener(new DrawableClickListener(tokenInput) {
            @Override
            public boolean onIconClick() {
                bindInputField(tokenInput);
                return true;
            }
        });

        addDisposable(RxUtils.clicksThrottled(submitButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object value) {
                // checkBlank returns true for a blank field, so valid is true only when some token
                // was entered.
                final boolean valid = !FormValidators.checkBlank(tokenLayout, getString(ResourceIds.fieldRequiredRes));

                if (valid) {
                    // The token text is stored as is as the settings string, with no JSON
                    // wrapping. callbackHost must implement ProfileListener, or the cast throws
                    // ClassCastException.
                    KktProfile profile = new KktProfile(KktType.FISCAL_PROCESSING, tokenLayout.getEditText().getText().toString());
                    ((ProfileListener)callbackHost).onProfileSaved(profile);
                }
            }
        }));
    }

    private void bindViews(View rootView) {
        tokenLayout = rootView.findViewById(ViewIds.tokenInputLayout);
        tokenInput = rootView.findViewById(ViewIds.tokenEditText);
        submitButton = rootView.findViewById(ViewIds.submitButton);
    }

    private void restoreToken(Bundle savedInstanceState) {
        // Saved state takes priority over the stored profile, so text typed before a recreation is
        // not replaced by the stored token.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            String token = savedInstanceState.getString(TOKEN);
            tokenLayout.getEditText().setText(token);

        } else if (profile != null) {
            tokenLayout.getEditText().setText(profile.getSettings());
        }
    }

    /**
     * A null id gives no arguments, so onCreate loads no profile and the token field starts empty.
     */
    public static FiscalProcessingFragment newInstance(String kkmId) {
        FiscalProcessingFragment fragment = new FiscalProcessingFragment();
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

        if (getArguments() == null) {
            return;
        }

        if (getArguments().containsKey(KKM_ID_EXTRA)) {
            String kkmId = getArguments().getString(KKM_ID_EXTRA);
            KkmInfo kkmInfo = new KkmInfoTable().findById(kkmId);
            profile = JsonUtils.fromJson(kkmInfo.getProfile(), KktProfile.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View scrollView = inflater.inflate(StringIds2.settingsScrollLayout, container, false);
        inflater.inflate(StringIds2.fiscalProcessingSettingsLayout, (ViewGroup)scrollView.findViewById(ViewIds.contentContainer));
        return scrollView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Reads the bound token field, so this relies on onViewCreated having run.
        outState.putString(TOKEN, tokenLayout.getEditText().getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        bindViews(rootView);
        restoreToken(savedInstanceState);
        setupListeners();
    }

    /**
     * Overrides the base class hook for finished input and asks the host to move to the next step.
     */
    @Override
    protected void onInputReady() {
        ((ProfileListener) callbackHost).onNextRequested();
    }

    /**
     * Lets an outside caller fill the token field; tokenLayout is set in bindViews, so this works
     * only once the view has been created.
     */
    public void setToken(String token) {
        tokenLayout.getEditText().setText(token);
    }

    /**
     * Callbacks the host must implement: onProfileSaved receives the built profile, and
     * onNextRequested follows onInputReady.
     */
    public interface ProfileListener {
        void onProfileSaved(KktProfile profile);
        void onNextRequested();
    }
}
