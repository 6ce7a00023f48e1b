/*
 * Builds a report over a date range for the cash register's operations. The interval spinner
 * offers every DateIntervalType, and applyDateInterval turns the choice into the shared dateFrom
 * and dateTo fields. The two date inputs are shown only for SELECT_PERIOD, where dates picked in
 * DatePickerFragment come back through onDateChosen. The generate button passes both bounds as
 * milliseconds to ReceiptReportTask, and a sticky KktTask.TaskResult on the EventBus is answered
 * with a timed snackbar.
 */
package com.melrinia.cashdesk.mobile.views;

import app.task.ReceiptReportTask;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentManager;

import app.cardpay.azur.DatePickerFragment;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.task.KktTask;
import app.util.CommonUtils;
import app.util.DateUtils;
import app.util.RxUtils;
import app.util.SnackbarUtils;

import com.melrinia.cashdesk.mobile.enums.DateIntervalType;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import java.util.Arrays;
import java.util.Calendar;

import widget.ChoiceSpinner;

import formatter.DateIntervalTypeFormatter;

import ui.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Окно отчёта по операциям ККТ
 */

public class KktOperationsReportActivity extends BaseActivity implements DatePickerFragment.OnDateChosenListener {

    private TextInputLayout dateIntervalLayout;
    private TextInputLayout dateFromLayout, dateToLayout;
    private ChoiceSpinner dateIntervalSpinner;

    private Button generateButton;

    /**
     * Report bounds read by generateReport, set first in setupIntervalSpinner and later replaced
     * whole by applyDateInterval or onDateChosen.
     */
    private Calendar dateFrom, dateTo;

    /**
     * Remembers which date input opened the picker, so onDateChosen knows which bound to update;
     * it is compared by reference with each layout's EditText.
     */
    private EditText activeDateEditText;

    private void bindListeners() {
        // The spinner hands back a plain object, which is cast here to DateIntervalType.
        dateIntervalSpinner.setOnSelectedListener(intervalType ->
                applyDateInterval((DateIntervalType) intervalType));

        generateButton.setOnClickListener(v -> generateReport(v));
    }

    private void findViews() {
        dateIntervalLayout = (TextInputLayout) findViewById(ViewIds.text_input_date_interval);
        dateFromLayout = (TextInputLayout) findViewById(ViewIds.text_input_date_from);
        dateToLayout = (TextInputLayout) findViewById(ViewIds.text_input_date_to);
        generateButton = (Button) findViewById(ViewIds.button_generate_report);
    }

    private void applyDateInterval(DateIntervalType intervalType) {
        Calendar minDate;
        // SELECT_PERIOD only reveals the two date inputs and keeps the current bounds; every other
        // case computes both bounds and hides the inputs.
        switch (intervalType) {
            case SELECT_PERIOD:
                dateFromLayout.setVisibility(View.VISIBLE);
                dateToLayout.setVisibility(View.VISIBLE);
                break;
            case TODAY:
                minDate = DateUtils.startOfDay(Calendar.getInstance());
                dateFrom = minDate;
                dateTo = DateUtils.endOfToday();
                dateFromLayout.setVisibility(View.GONE);
                dateToLayout.setVisibility(View.GONE);
                break;
            case YESTERDAY:
                minDate = DateUtils.startOfDay(Calendar.getInstance());
                // Example: on the 10th at 15:00, dateFrom becomes the 9th at 00:00 and dateTo, set
                // below, the 10th at 00:00.
                minDate.add(Calendar.DAY_OF_MONTH, -1);
                dateFrom = minDate;
                dateTo = DateUtils.startOfDay(Calendar.getInstance());
                dateFromLayout.setVisibility(View.GONE);
                dateToLayout.setVisibility(View.GONE);
                break;
            case WEEK:
                minDate = DateUtils.startOfDay(Calendar.getInstance());
                // Moves to the locale's first day of the current week; with Monday first and today
                // a Wednesday, dateFrom is Monday at 00:00.
                minDate.set(Calendar.DAY_OF_WEEK, Calendar.getInstance().getFirstDayOfWeek());
                dateFrom = minDate;
                dateTo = DateUtils.endOfToday();
                dateFromLayout.setVisibility(View.GONE);
                dateToLayout.setVisibility(View.GONE);
                break;
            case MONTH:
                minDate = DateUtils.startOfDay(Calendar.getInstance());
                // Example: on the 17th, dateFrom becomes the 1st of this month at 00:00 and dateTo
                // the end of today.
                minDate.set(Calendar.DAY_OF_MONTH, 1);
                dateFrom = minDate;
                dateTo = DateUtils.endOfToday();
                dateFromLayout.setVisibility(View.GONE);
                dateToLayout.setVisibility(View.GONE);
                break;
        }
        //Setting text to date-related inputs
        dateFromLayout.getEditText().setText(DateUtils.format(dateFrom));
        dateToLayout.getEditText().setText(DateUtils.format(dateTo));
    }

    private void showDatePicker(TextInputLayout parentLayout) {
        activeDateEditText = parentLayout.getEditText();
        FragmentManager fm = getSupportFragmentManager();
        // The from-date picker is limited by dateTo's time once the to-input shows text;
        // setupIntervalSpinner leaves both inputs blank, so until an interval is applied the
        // picker only gets a default date.
        if (parentLayout == dateFromLayout && CommonUtils.isNotEmpty(dateToLayout.getEditText().getText().toString()))
            DatePickerFragment.newInstanceWithLimit(dateFrom, dateTo.getTimeInMillis()).show(fm, DatePickerFragment.class.getName());
        else if (parentLayout == dateFromLayout)
            DatePickerFragment.newInstanceWithDefault(dateFrom).show(fm, DatePickerFragment.class.getName());
        else if (parentLayout == dateToLayout)
            DatePickerFragment.newInstanceWithDefault(dateTo).show(fm, DatePickerFragment.class.getName());
    }

    private void setupIntervalSpinner() {
        dateIntervalSpinner = new ChoiceSpinner(Arrays.asList(DateIntervalType.values()), dateIntervalLayout, new DateIntervalTypeFormatter());
        // The selection listener is attached later in onCreate, so this call does not reach
        // applyDateInterval; the TODAY bounds are set by hand below, with dateTo at the current
        // moment rather than the end of the day.
        dateIntervalSpinner.setSelected(DateIntervalType.TODAY);
        dateFrom = DateUtils.startOfDay(Calendar.getInstance());
        dateTo = Calendar.getInstance();
        dateFromLayout.setVisibility(View.GONE);
        dateToLayout.setVisibility(View.GONE);
    }

    private void subscribeToInputs() {
        Consumer<Object> openDateFromPicker = o -> onDateFromClicked(o);
        Consumer<Object> openDateToPicker = o -> onDateToClicked(o);

        // Both the layout and its inner EditText open the picker, each through a throttled click
        // stream kept with addDisposable.
        addDisposable(RxUtils.clicksThrottled(dateFromLayout).subscribe(openDateFromPicker));
        addDisposable(RxUtils.clicksThrottled(dateFromLayout.getEditText()).subscribe(openDateFromPicker));
        addDisposable(RxUtils.clicksThrottled(dateToLayout).subscribe(openDateToPicker));
        addDisposable(RxUtils.clicksThrottled(dateToLayout.getEditText()).subscribe(openDateToPicker));
    }

    private void generateReport(View v) {
        // Only the two millisecond bounds are passed, and the task's outcome is not awaited here.
        new ReceiptReportTask(dateFrom.getTimeInMillis(), dateTo.getTimeInMillis()).runAsync();
    }

    private void onDateFromClicked(Object o) {
        showDatePicker(dateFromLayout);
    }

    private void onDateToClicked(Object o) {
        showDatePicker(dateToLayout);
    }

    @Override
    public void onDateChosen(Calendar date) {
        activeDateEditText.setText(DateUtils.format(date));
        if (activeDateEditText == dateFromLayout.getEditText()) {
            // The from-bound is moved to midnight of the picked day, while the to-bound keeps the
            // picked Calendar as it is.
            dateFrom = DateUtils.startOfDay(date);
        }
        else if (activeDateEditText == dateToLayout.getEditText()) {
            dateTo = date;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataBindingUtil.setContentView(this, LayoutIds.activity_kkt_operations_report);
        setupToolbarWithSubtitle(getString(StringIds.kkt_operations_report_title), getString(StringIds.kkt_operations_report_subtitle), true);
        // findViews must run before setupIntervalSpinner, which needs the layouts, and the spinner
        // must exist before bindListeners attaches to it.
        findViews();
        setupIntervalSpinner();
        bindListeners();
        subscribeToInputs();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onReportResult(KktTask.TaskResult taskResult) {
        // Removing the sticky event stops it from being delivered again to this or a later
        // subscriber.
        EventBus.getDefault().removeStickyEvent(taskResult);
        SnackbarUtils.showTimedSnackbar(this, getString(StringIds.move_data_msg));
    }
}
