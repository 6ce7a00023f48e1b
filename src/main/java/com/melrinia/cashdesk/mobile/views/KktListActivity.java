/*
 * Manages the KKMs of the current trade object's organization, starting from KkmListFragment.
 * Adding a device goes through a type picker, then for Shtrih-M a model picker, then a profile
 * fragment from KktFragmentFactory. The emulator is instead created locally, and MSPOS is set up
 * by a task on Sunmi devices. A KkmInfo posted as a sticky event is saved as the organization's
 * default. Deleting removes the local row and runs KkmDeleteTask. Selecting a bound device opens
 * KktMenuActivity. Scanned barcodes are handed to the fiscal processing fragment as tokens.
 */
package com.melrinia.cashdesk.mobile.views;

import android.content.Intent;
import android.os.Bundle;

import app.database2.KkmInfoTable;
import json.JsonUtils;
import resources.R;
import app.util.CommonUtils;
import app.util.SnackbarUtils;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.models.KkmStatus;
import com.melrinia.cashdesk.mobile.preference.BoolPref;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.views.fragments.BarcodeScannerFragment;
import com.melrinia.cashdesk.mobile.views.fragments.BaseToolbarFragment;
import com.melrinia.cashdesk.mobile.views.fragments.KkmListFragment;
import com.melrinia.cashdesk.mobile.views.fragments.KktModelFragment;
import com.melrinia.cashdesk.mobile.views.fragments.KktTypeFragment;
import com.melrinia.cashdesk.mobile.views.tasks.DefaultKkmConnectTask;

import java.util.UUID;

import profile.MsposSetupTask;
import profile.ProfileUpdateTask;
import registration.KkmDeleteTask;
import kkt.setup.ui.FiscalProcessingFragment;
import kkt.setup.ui.KktFragmentFactory;
import kkt.setup.ui.KktPresenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ui.BaseActivity;

public class KktListActivity extends BaseActivity implements KkmListFragment.KkmListListener,
        KktTypeFragment.KktTypeListener, KktPresenter, KktModelFragment.KktSelectListener, FiscalProcessingFragment.ProfileListener, BarcodeScannerFragment.ScannerCallback {

    /**
     * Overrides the base hook with true; onKkmInfoLoaded below is a sticky subscriber.
     */
    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        if (savedInstanceState == null) {
            replaceFragment(KkmListFragment.newInstance(), R.id.fragment_container);
        }
    }


    /**
     * Because the subscription is sticky, it also receives a KkmInfo posted before this screen
     * subscribed. The device is stored as the default, and the topmost back-stack entry is popped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onKkmInfoLoaded(KkmInfo kkmInfo) {
        EventBus.getDefault().removeStickyEvent(kkmInfo);
        kkmInfo.setDefault(true);
        saveDefaultKkm(kkmInfo);
        getSupportFragmentManager().popBackStack();
    }


    @Override
    public void onProfileConfirmed(KktProfile profile) {
        new ProfileUpdateTask(profile).execute();
    }

    @Override
    public void onProfileSaved(KktProfile profile) {
        new ProfileUpdateTask(profile).execute();
    }

    @Override
    public void addKkm() {
        showFragment(KktTypeFragment.newInstance(), R.id.fragment_container_confirm);
    }

    /**
     * Deletes the row locally first, then runs KkmDeleteTask with the KKM id and the current trade
     * object's id. If KEEP_KKT_CONNECTION_TYPE is set, a default connect task follows.
     */
    private void registerKkm(KkmInfo kkmInfo) {
        new KkmInfoTable().deleteById(kkmInfo.getId());
        new KkmDeleteTask(kkmInfo.getId(), App.getInstance().getCurrentTradeObject().getId()).execute();

        SnackbarUtils.showShortSnackbar(this, getString(R.string.kkmDeletedMessage));

        if (PreferenceAccessor.getBool(BoolPref.KEEP_KKT_CONNECTION_TYPE)) {
            new DefaultKkmConnectTask().execute();
        }
    }

    @Override
    public void deleteKkm(String kkmId) {
        registerKkm(new KkmInfoTable().findById(kkmId));
    }

    @Override
    public void selectKkm(KkmInfo kkmInfo) {
        // Unbound devices open nothing. Otherwise title, optional subtitle and id go as extras
        // that KktMenuActivity reads; for kkmNumber "123" the subtitle is "№123".
        if (kkmInfo.getStatus() == KkmStatus.UNBOUND) return;
        Intent intent = new Intent(this, KktMenuActivity.class);
        intent.putExtra("title", kkmInfo.getModel());
        if (kkmInfo.getKkmNumber() != null) {
            intent.putExtra("subtitle", String.format("№%s", kkmInfo.getKkmNumber()));
        }
        intent.putExtra("id", kkmInfo.getId());
        startActivity(intent);
    }

    @Override
    public void onKktTypeSelected(KktType kktType) {
        // The type picker is popped before any branch runs, so it closes whatever the outcome.
        getSupportFragmentManager().popBackStack();
        if (kktType == KktType.EMULATOR) {
            createEmulatorKkm();
        } else if (kktType == KktType.MSPOS) {
            // MSPOS is set up only on a Sunmi device, and only when the organization has no stored
            // MSPOS model; if one exists, nothing happens.
            if (CommonUtils.isSunmiDevice()) {
                if (!new KkmInfoTable().hasMsposModel(App.getInstance().getCurrentTradeObject().getOrganizationId())) {
                    new MsposSetupTask().execute();
                }
            } else {
                SnackbarUtils.showIndefiniteSnackbar(this, "Доступно только на устройствах MSPOS");
            }
        } else if (kktType.code == KktType.SHTRIH_M.code) {
            showFragment(KktModelFragment.newInstance(), R.id.fragment_container_confirm);
        } else {
            openKktProfileFragment(kktType);
        }
    }

    @Override
    public void onKktSelected(KktType kktType) {
        getSupportFragmentManager().popBackStack();
        openKktProfileFragment(kktType);
    }

    private void openKktProfileFragment(KktType kktType) {
        // A null id asks the factory for a fragment for a new device, whereas KkmSettingsActivity
        // passes an existing one; a null fragment shows nothing.
        BaseToolbarFragment settingsFragment = KktFragmentFactory.createFragment(kktType, null);
        if (settingsFragment!= null ){
            showFragment(settingsFragment, R.id.fragment_container_confirm);
        }
    }

    /**
     * The emulator needs no setup: model, registration number and KKM number all take its display
     * name, the id is a random UUID, and the record is saved as the ACTIVE default.
     */
    private void createEmulatorKkm() {
        KkmInfo kkmInfo = new KkmInfo();
        kkmInfo.setProfile(JsonUtils.toJson(new KktProfile(KktType.EMULATOR, null)));
        kkmInfo.setModel(getString(KktType.EMULATOR.nameResId));
        kkmInfo.setRegNumber(getString(KktType.EMULATOR.nameResId));
        kkmInfo.setKkmNumber(getString(KktType.EMULATOR.nameResId));
        kkmInfo.setStatus(KkmStatus.ACTIVE);
        kkmInfo.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());
        kkmInfo.setId(UUID.randomUUID().toString());

        saveDefaultKkm(kkmInfo);
        getSupportFragmentManager().popBackStack();
    }

    private void saveDefaultKkm(KkmInfo kkmInfo) {
        KkmInfoTable table = new KkmInfoTable();

        // The default flag is cleared within the current organization before the insert, and the
        // new record is flagged as default.
        table.clearDefault(App.getInstance().getCurrentTradeObject().getOrganizationId());
        kkmInfo.setDefault(true);
        table.insert(kkmInfo);
    }

    private FiscalProcessingFragment findKktListFragment(){
        return (FiscalProcessingFragment)getSupportFragmentManager().findFragmentByTag(FiscalProcessingFragment.class.getName());
    }

    @Override
    public void onCancel() {
        SnackbarUtils.showTimedSnackbar(this, getString(R.string.cancelLabel));
    }

    @Override
    public void onNextRequested() {
        showFragment(BarcodeScannerFragment.newInstance(false), R.id.fragment_container_confirm);
    }

    @Override
    public void onBarcodeScanned(String barcode) {
        findKktListFragment().setToken(barcode);
        getSupportFragmentManager().popBackStack();
    }
}
