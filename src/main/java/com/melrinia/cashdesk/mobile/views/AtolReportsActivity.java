/*
 * Shows one tile per report type and prints the chosen report on the cash register identified by
 * the intent's "id" extra. Each tile's throttled click stream builds an AtolReport of a fixed type
 * and passes it to sendReport. The subscriptions are registered with addDisposable, and onCreate
 * binds the views before wiring the clicks, because the click streams need the bound views.
 */
package com.melrinia.cashdesk.mobile.views;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.task.PrintAtolReportTask;
import app.util.RxUtils;

import com.melrinia.cashdesk.mobile.enums.AtolReportType;
import com.melrinia.cashdesk.mobile.models.AtolReport;

import io.reactivex.functions.Consumer;

import ui.BaseActivity;

public class AtolReportsActivity extends BaseActivity {

    private View departmentReportView;
    private View cashiersReportView;
    private View clockReportView;
    private View countReportView;
    private View xReportView;
    private View zReportView;


    /**
     * Maps each tile to one report type: department, cashiers, by clock, by count, X and Z.
     * Throttling stops a quick double tap from starting the same print twice.
     */
    private void bindReportClicks() {

        addDisposable(RxUtils.clicksThrottled(departmentReportView).subscribe(new Consumer<Object>() {

            @Override
            public void accept(Object o) throws Exception {
                sendReport(new AtolReport(AtolReportType.DEPARTMENT));
            }
        }));
        addDisposable(RxUtils.clicksThrottled(cashiersReportView).subscribe(new Consumer<Object>() {

            @Override
            public void accept(Object o) throws Exception {
                sendReport(new AtolReport(AtolReportType.CASHIERS));
            }
        }));
        addDisposable(RxUtils.clicksThrottled(clockReportView).subscribe(new Consumer<Object>() {

            @Override
            public void accept(Object o) throws Exception {
                sendReport(new AtolReport(AtolReportType.BY_CLOCK));
            }
        }));
        addDisposable(RxUtils.clicksThrottled(countReportView).subscribe(new Consumer<Object>() {

            @Override
            public void accept(Object o) throws Exception {
                sendReport(new AtolReport(AtolReportType.BY_COUNT));
            }
        }));
        addDisposable(RxUtils.clicksThrottled(xReportView).subscribe(new Consumer<Object>() {

            @Override
            public void accept(Object o) throws Exception {
                sendReport(new AtolReport(AtolReportType.X));
            }
        }));
        addDisposable(RxUtils.clicksThrottled(zReportView).subscribe(new Consumer<Object>() {

            @Override
            public void accept(Object o) throws Exception {
                sendReport(new AtolReport(AtolReportType.Z));
            }
        }));
    }


    private void bindViews() {

        departmentReportView    = findViewById(ViewIds.departmentReport);
        cashiersReportView  = findViewById(ViewIds.cashiersReport);
        clockReportView     = findViewById(ViewIds.byClockReport);
        countReportView     = findViewById(ViewIds.byCountReport);
        xReportView         = findViewById(ViewIds.xReport);
        zReportView         = findViewById(ViewIds.zReport);
    }


    /**
     * Starts the print asynchronously for the device id from the intent.
     */
    private void sendReport(final AtolReport report) {

        new PrintAtolReportTask(getIntent().getStringExtra( "id" ), report).runAsync();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityViewContainer);
        getLayoutInflater().inflate(LayoutIds.atolReportsContent, (ViewGroup) findViewById(ViewIds.contentContainer));

        setupToolbarWithSubtitle(getString( ResourceIds.reportsTitle ), getString( ResourceIds.reportsSubtitle ), true);

        bindViews();
        bindReportClicks();
    }
}
