/*
 * Edits the OFD settings of one KKM, named by the "id" intent extra. On first creation it reads
 * the stored KKM profile and picks the settings fragment for the device type. ATOL gets
 * OfdSettingsFragment2, SHTRIH_M and AZUR_POS get OfdSettingsFragment3, and any other type closes
 * the screen. It then starts GetOfdSettingsTask, whose sticky TaskResult event fills the active
 * fragment or closes the screen when it carries no value. Submitted settings are written back with
 * SetOfdSettingsTask, and pressing back over an editable form asks whether to save first.
 */
package com.melrinia.cashdesk.mobile.views;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.database2.KkmInfoTable;
import json.JsonUtils;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.task.GetOfdSettingsTask;
import app.task.KktTask;
import app.task.SetOfdSettingsTask;
import ui.BaseActivity;

import com.wellelia.paymentlibrary.NullCheck;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.kkt.bean.OfdSettings;
import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.views.fragments.AbstractSettingsFragment;
import com.melrinia.cashdesk.mobile.views.fragments.OfdSettingsFragment;
import com.melrinia.cashdesk.mobile.views.fragments.OfdSettingsFragment2;
import com.melrinia.cashdesk.mobile.views.fragments.OfdSettingsFragment3;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * OFD settings of a KKM
 */
public class KkmOfdSettingsActivity extends BaseActivity implements OfdSettingsFragment.OfdSettingsCallback {
    /**
     * Set from the intent on every onCreate, recreation included, and read again when settings are
     * submitted.
     */
    private static String kkmId;
    private KktType kktType;

    /**
     * Finds the shown settings fragment by its class-name tag, checking OfdSettingsFragment3
     * before OfdSettingsFragment2. The result is null when neither is present.
     */
    private OfdSettingsFragment findActiveFragment() {
        final Fragment ofd3Fragment = getSupportFragmentManager().findFragmentByTag(OfdSettingsFragment3.class.getName());
        if (ofd3Fragment != null) {
            return ((OfdSettingsFragment3) ofd3Fragment);
        }
        final Fragment ofd2Fragment = getSupportFragmentManager().findFragmentByTag(OfdSettingsFragment2.class.getName());
        if (ofd2Fragment != null) {
            return ((OfdSettingsFragment) ofd2Fragment);
        }
        final Fragment activeFragment = getSupportFragmentManager().findFragmentByTag(AbstractSettingsFragment.class.getName());
        if (activeFragment != null) {
            NullCheck.requireNull(activeFragment);
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityFragmentContainer);

        // The id is read on every creation, so submits still have it after recreation. A missing
        // extra throws here instead of leaving an empty screen.
        kkmId = getIntent().getStringExtra("id");

        if (kkmId == null) {
            throw new IllegalArgumentException("kkmId == null");
        }

        if (savedInstanceState == null) {
            final KkmInfo kkmInfo = new KkmInfoTable().findById(kkmId);
            // The device type comes from the KKM's profile, which is stored as JSON in its table
            // row.
            final KktProfile kktProfile = JsonUtils.fromJson(kkmInfo.getProfile(), KktProfile.class);
            kktType = kktProfile.getKktType();

            switch (kktType) {
                case ATOL: {
                    replaceFragment(OfdSettingsFragment2.newInstance(), ViewIds.contentContainer);
                    break;
                }

                case SHTRIH_M:
                case AZUR_POS: {
                    replaceFragment(OfdSettingsFragment3.newInstance(), ViewIds.contentContainer);
                    break;
                }

                // Any device type other than the three above closes the screen.
                default: {
                    finish();
                    break;
                }
            }

            // The fetch starts only on first creation. Its result arrives as a sticky event, so it
            // still reaches the screen if it is recreated while the task is running.
            new GetOfdSettingsTask(kkmId).runAsync();
        }
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN,
            sticky = true
    )
    public void onOfdSettings(KktTask.TaskResult taskResult) {
        // The event is removed at once so that a recreated screen does not apply the same result
        // again.
        EventBus.getDefault().removeStickyEvent(taskResult);
        // A result without a value closes the screen. Otherwise the value is cast to OfdSettings
        // and handed to the active fragment.
        if (taskResult.getValue() != null) {
            findActiveFragment().setSettings((OfdSettings) taskResult.getValue());
        } else {
            finish();
        }
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    public void onSettingsSubmitted(OfdSettings settings) {
        // The submitted settings are written to the same KKM in a background task.
        new SetOfdSettingsTask(kkmId, settings).runAsync();
    }

    @Override
    public void onBackPressed() {
        // The dialog appears only when a settings fragment is shown and reports itself editable.
        // The positive button submits that fragment's form, and the negative button closes without
        // saving.
        if (findActiveFragment() != null && findActiveFragment().isEditable()) {
            new AlertDialog.Builder(this)
                    .setMessage(ResourceIds.discardChangesMessage)
                    .setPositiveButton(ResourceIds.saveButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            findActiveFragment().submit();
                        }
                    })
                    .setNegativeButton(ResourceIds.cancelLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .create()
                    .show();
        } else {
            super.onBackPressed();
        }
    }
}
