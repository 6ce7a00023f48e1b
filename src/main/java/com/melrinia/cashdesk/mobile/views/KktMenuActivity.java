/*
 * Shows the action menu for one stored KKM, named by the "id" extra, with title and subtitle taken
 * from the intent. initViews reads the stored profile to get the KKT type. It closes the screen if
 * the type can't be read, then hides or shows buttons for that type. bindClickListeners attaches
 * throttled handlers that open the matching screens, mostly passing the id. For the emulator, most
 * handlers show an unavailable message instead. The log button emails a driver log file whose path
 * depends on the type.
 */
package com.melrinia.cashdesk.mobile.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import drivers.DriverPaths;
import resources.R;
import app.database2.KkmInfoTable;
import json.JsonUtils;
import app.util.AndroidUtils;
import app.util.RxUtils;
import app.util.SnackbarUtils;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.KkmInfo;

import io.reactivex.functions.Consumer;

import java.io.File;

import ui.BaseActivity;

public class KktMenuActivity extends BaseActivity {

    private View cashiersButton;
    private View ofdButton;
    private View kktInfoButton;
    private View settingsButton;
    private View customOperationsButton;
    private View progParamsButton;
    private View reportsButton;
    private Button logButton;

    /**
     * Taken from the intent; every launched screen except custom operations receives it as "id".
     */
    private String kktId;
    /**
     * Read from the stored profile; decides which buttons show and which log file is sent.
     */
    private KktType kktType;
    /**
     * Set only for EMULATOR; most click handlers then show the unavailable message.
     */
    private boolean isEmulator;

    /**
     * Overrides the base hook with false; this screen has no subscribers.
     */
    @Override
    protected boolean useEventBus() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kkt_info);
        // The menu is inflated and kktId read before initViews, which looks up the buttons and the
        // stored record. initViews must also run before bindClickListeners, which subscribes to
        // those buttons.
        getLayoutInflater().inflate(R.layout.view_kkt_menu, ((ViewGroup) findViewById(R.id.fragment_container)));
        kktId = getIntent().getStringExtra("id");
        initViews();
        bindClickListeners();
    }

    private void initViews() {
        Toolbar toolbar = setupToolbar(getIntent().getStringExtra("title"));

        // The subtitle is optional; KktListActivity sets it only when the KKM number exists.
        if (getIntent().getStringExtra("subtitle") != null) {
            toolbar.setSubtitle(getIntent().getStringExtra("subtitle"));
        }

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        // The back arrow closes the menu.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cashiersButton = findViewById(R.id.km1_cashiersButton);
        ofdButton = findViewById(R.id.km1_ofdButton);
        kktInfoButton = findViewById(R.id.km1_kktButton);
        settingsButton = findViewById(R.id.km1_settingsButton);
        customOperationsButton = findViewById(R.id.km1_customOperations);
        progParamsButton = findViewById(R.id.km1_progParams);
        reportsButton = findViewById(R.id.km1_reportsButton);
        logButton = (Button) findViewById(R.id.km1_logButton);

        KkmInfo kkmInfo = new KkmInfoTable().findById(kktId);

        // A missing row makes getProfile throw, and this catch handles that too. So a missing
        // record and a profile that fails to parse both close the screen.
        try {
            kktType = JsonUtils.fromJson(kkmInfo.getProfile(), KktProfile.class).getKktType();
        } catch (Exception e) {
            finish();
            return;
        }

        if (kktType == null) {
            finish();
            return;
        }

        // Types not listed keep the layout's default visibility. EMULATOR hides nothing: its
        // buttons stay visible and answer with the unavailable message. Only MSPOS gets custom
        // operations, and only ATOL the programming parameters button.
        switch (kktType) {
            case EMULATOR:
                isEmulator = true;
                break;
            case SHTRIH_M:
            case AZUR_POS:
                cashiersButton.setVisibility(View.GONE);
                reportsButton.setVisibility(View.GONE);
                break;
            case MSPOS:
                logButton.setVisibility(View.GONE);
                cashiersButton.setVisibility(View.GONE);
                settingsButton.setVisibility(View.GONE);
                reportsButton.setVisibility(View.GONE);
                customOperationsButton.setVisibility(View.VISIBLE);
                break;
            case SALUT:
            case BELNERIX:
            case FISCAL_PROCESSING:
            case PRINETEC:
                logButton.setVisibility(View.GONE);
                cashiersButton.setVisibility(View.GONE);
                reportsButton.setVisibility(View.GONE);
                ofdButton.setVisibility(View.GONE);
                kktInfoButton.setVisibility(View.GONE);
                break;
            case ATOL:
                progParamsButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void bindClickListeners() {
        // Every subscription is passed to addDisposable; clicks go through
        // RxUtils.clicksThrottled.
        addDisposable(RxUtils.clicksThrottled(cashiersButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (isEmulator) {
                    showUnavailableMessage();
                } else {
                    Intent intent = new Intent(KktMenuActivity.this, CashiersInfoActivity.class);
                    intent.putExtra("id", kktId);
                    startActivity(intent);
                }
            }
        }));

        addDisposable(RxUtils.clicksThrottled(customOperationsButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (isEmulator) {
                    showUnavailableMessage();
                } else {
                    // Only MSPOS has a custom-operations screen; for other types a click does
                    // nothing, and no id extra is sent.
                    switch (kktType) {
                        case MSPOS:
                            startActivity(new Intent(KktMenuActivity.this, CustomOperationsMsposActivity.class));
                            break;
                    }

                }
            }
        }));

        addDisposable(RxUtils.clicksThrottled(ofdButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (isEmulator) {
                    showUnavailableMessage();
                } else {
                    Intent intent = new Intent(KktMenuActivity.this, KkmOfdSettingsActivity.class);
                    intent.putExtra("id", kktId);
                    startActivity(intent);
                }
            }
        }));

        addDisposable(RxUtils.clicksThrottled(kktInfoButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (isEmulator) {
                    showUnavailableMessage();
                } else {
                    Intent intent = new Intent(KktMenuActivity.this, KktInfoActivity.class);
                    intent.putExtra("id", kktId);
                    startActivity(intent);
                }
            }
        }));

        addDisposable(RxUtils.clicksThrottled(settingsButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (isEmulator) {
                    showUnavailableMessage();
                } else {
                    Intent intent = new Intent(KktMenuActivity.this, KkmSettingsActivity.class);
                    intent.putExtra("id", kktId);
                    startActivity(intent);
                }
            }
        }));

        // No emulator check here; initViews makes this button visible only for ATOL.
        addDisposable(RxUtils.clicksThrottled(progParamsButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                Intent intent = new Intent(KktMenuActivity.this, AtolProgParamsActivity.class);
                intent.putExtra("id", kktId);
                startActivity(intent);
            }
        }));

        // Opens AtolReportsActivity for any non-emulator type whose reports button stays visible.
        // The switch hides it for SHTRIH_M, AZUR_POS, MSPOS, SALUT, BELNERIX, FISCAL_PROCESSING
        // and PRINETEC.
        addDisposable(RxUtils.clicksThrottled(reportsButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (isEmulator) {
                    showUnavailableMessage();
                } else {
                    Intent intent = new Intent(KktMenuActivity.this, AtolReportsActivity.class);
                    intent.putExtra("id", kktId);
                    startActivity(intent);
                }
            }
        }));

        addDisposable(RxUtils.clicksThrottled(logButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                File log;
                // Shtrih-M and Azur POS use DriverPaths.logPath; every other type uses
                // fptr_log.txt in the app's external "drivers9" files directory. This handler has
                // no emulator check, and the file is offered by email only if it exists.
                switch (kktType) {
                    case AZUR_POS:
                    case SHTRIH_M:
                        log = new File(DriverPaths.logPath);
                        break;
                    default:
                        log = new File(App.getInstance().getApplicationContext().getExternalFilesDir("drivers9"), "fptr_log.txt");
                        break;
                }

                if (log.exists()) {
                    // The email subject is built by formatting the intent's title into
                    // titleFormat.
                    AndroidUtils.sendEmail(getString(R.string.sendLogTitle),
                            String.format(getString(R.string.titleFormat), getIntent().getStringExtra("title")),
                            getString(R.string.sendLogButton),
                            Uri.fromFile(log));
                } else {
                    SnackbarUtils.showIndefiniteSnackbar(KktMenuActivity.this, getString(R.string.logNotFoundMessage));
                }
            }
        }));
    }

    /**
     * Shared by every emulator branch above.
     */
    private void showUnavailableMessage() {
        SnackbarUtils.showShortSnackbar(this, getString(R.string.unavailableMessage));
    }
}
