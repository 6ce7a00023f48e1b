/*
 * Menu screen with four tiles, each opening its own mspos screen: registration, receipt,
 * correction and parameters. onCreate inflates the tiles into the container layout and sets a
 * toolbar whose navigation icon closes the screen. It then subscribes to each tile's throttled
 * click stream from RxUtils and hands every subscription to addDisposable.
 */
package com.melrinia.cashdesk.mobile.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.util.RxUtils;
import ui.BaseActivity;

public class CustomOperationsMsposActivity extends BaseActivity {
    private LinearLayout registrationButton;
    private LinearLayout receiptButton;
    private LinearLayout correctionButton;
    private LinearLayout parametersButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityContainer);
        // The content goes into the container's content area, so the tiles can only be looked up
        // after this line.
        getLayoutInflater().inflate(LayoutIds.contentCustomOperationsMspos, ((ViewGroup) findViewById(ViewIds.contentContainer)));

        final Toolbar toolbar = setupToolbar(getString(ResourceIds.titleCustomOperations));
        toolbar.setSubtitle(getString(ResourceIds.subtitleCustomOperations));
        toolbar.setNavigationIcon(DrawableIds.navigationIcon);
        // The navigation icon finishes this screen directly rather than passing through
        // onBackPressed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        registrationButton = findViewById(ViewIds.msposRegistration);
        receiptButton = findViewById(ViewIds.msposReceipt);
        correctionButton = findViewById(ViewIds.msposCorrection);
        parametersButton = findViewById(ViewIds.msposParameters);

        // Each tile's click stream starts exactly one target activity, and the emitted click item
        // is not used.
        addDisposable(RxUtils.clicksThrottled(registrationButton).subscribe(this::openRegistration));
        addDisposable(RxUtils.clicksThrottled(receiptButton).subscribe(this::openReceipt));
        addDisposable(RxUtils.clicksThrottled(correctionButton).subscribe(this::openCorrection));
        addDisposable(RxUtils.clicksThrottled(parametersButton).subscribe(this::openParameters));
    }

    /**
     * The Object parameter exists only to match the subscriber signature and is ignored, as in the
     * three handlers below.
     */
    private void openRegistration(Object o) {
        startActivity(new Intent(this, MsposRegistrationActivity.class));
    }

    private void openReceipt(Object o) {
        startActivity(new Intent(this, MsposReceiptActivity.class));
    }

    private void openCorrection(Object o) {
        startActivity(new Intent(this, MsposCorrectionActivity.class));
    }

    private void openParameters(Object o) {
        startActivity(new Intent(this, MsposParametersActivity.class));
    }

}
