/*
 * Lets the user edit the settings profile of one stored KKM, whose id comes from the "id" intent
 * extra or from saved state. onCreate loads the stored record, reads the KKT type from its JSON
 * profile and asks KktFragmentFactory for the matching settings fragment. Profile confirmations
 * and saves from that fragment start a ProfileUpdateTask tagged with this KKM's id. A scanned
 * barcode goes back to the fiscal processing fragment as a token. When a KkmInfo event arrives,
 * the stored profile and registration number are updated, the connection is forced again if this
 * is the current KKM, and the screen closes.
 */
package com.melrinia.cashdesk.mobile.views;

import android.os.Bundle;

import app.database2.KkmInfoTable;
import json.JsonUtils;
import resources.R;
import app.util.SnackbarUtils;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.views.fragments.BarcodeScannerFragment;
import com.melrinia.cashdesk.mobile.views.fragments.BaseToolbarFragment;
import com.melrinia.cashdesk.mobile.views.tasks.DefaultKkmConnectTask;

import profile.ProfileUpdateTask;
import kkt.setup.ui.FiscalProcessingFragment;
import kkt.setup.ui.KktFragmentFactory;
import kkt.setup.ui.KktPresenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ui.BaseActivity;

public class KkmSettingsActivity extends BaseActivity implements KktPresenter, FiscalProcessingFragment.ProfileListener, BarcodeScannerFragment.ScannerCallback{

    /**
     * Stored record loaded in onCreate; its id is what profile updates, saved state and the event
     * handler use to find this device again.
     */
    private KkmInfo kkmInfo;

    /**
     * Both profile callbacks route through here, so every update task carries this screen's KKM
     * id.
     */
    private void sendProfileUpdate(ProfileUpdateTask task) {
        task.setKkmId(kkmInfo.getId()).execute();
    }

    private FiscalProcessingFragment findSettingsFragment(){
        return (FiscalProcessingFragment) getSupportFragmentManager().findFragmentByTag(FiscalProcessingFragment.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        String kkmId;
        // A fresh launch reads the id from the intent; after recreation it comes from the bundle
        // written in onSaveInstanceState.
        if (savedInstanceState == null) {
            kkmId = getIntent().getStringExtra("id");
        } else {
            kkmId = savedInstanceState.getString("id");
        }
        // Without an id there is no record to edit, so creation fails at once.
        if (kkmId == null) {
            throw new IllegalArgumentException();
        }

        kkmInfo = new KkmInfoTable().findById(kkmId);
        KktProfile kktProfile = JsonUtils.fromJson(kkmInfo.getProfile(), KktProfile.class);
        // On recreation the fragment manager restores the earlier fragment, so adding another
        // would stack a duplicate; the record is still loaded above because the callbacks need its
        // id.
        if (savedInstanceState != null) return;

        // The factory picks the fragment from the stored profile's type; if it returns null, the
        // container stays empty.
        BaseToolbarFragment settingsFragment = KktFragmentFactory.createFragment(kktProfile.getKktType(), kkmId);
        if (settingsFragment!= null ){
            replaceFragment(settingsFragment, R.id.fragment_container);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onKktInfoResult(KkmInfo kkmInfo) {
        // Removing the sticky event stops it from being delivered again when a subscriber
        // registers later.
        EventBus.getDefault().removeStickyEvent(kkmInfo);
        KktProfile newProfile = JsonUtils.fromJson(kkmInfo.getProfile(), KktProfile.class);

        KkmInfoTable table = new KkmInfoTable();
        // The row is read again by id, and only the profile and registration number are copied
        // from the event; other stored fields keep their values.
        KkmInfo current = table.findById(this.kkmInfo.getId());
        current.setProfile(JsonUtils.toJson(newProfile));
        current.setRegNumber(kkmInfo.getRegNumber());
        table.update(current);

        // reconnect when the edited KKM is the current one
        if (App.getCurrentKkm() != null && App.getCurrentKkm().getId().equals(current.getId())) {
            new DefaultKkmConnectTask(DefaultKkmConnectTask.Action.FORCE_CONNECT).execute();
        }

        finish();
    }

    @Override
    public void onCancel() {
        SnackbarUtils.showTimedSnackbar(this, getString(R.string.cancelLabel));
    }

    @Override
    public void onProfileConfirmed(KktProfile profile) {

        sendProfileUpdate(new ProfileUpdateTask(profile));
    }

    @Override
    public void onProfileSaved(KktProfile profile) {

        sendProfileUpdate(new ProfileUpdateTask(profile));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("id", kkmInfo.getId());
    }

    @Override
    public void onNextRequested() {
        showFragment(BarcodeScannerFragment.newInstance(false), R.id.fragment_container_confirm);
    }

    @Override
    public void onBarcodeScanned(String barcode) {
        getSupportFragmentManager().popBackStack();
        findSettingsFragment().setToken(barcode);
    }
}
