/*
 * Runs one payment or day close for MultiposActivity on a background executor. It waits for the
 * terminal to become ready, then subscribes to pay or closeDay and handles the outcome on the main
 * thread, working directly on the activity's package-private fields. A failed payment shows the
 * retry button through ResetViewRunnable. A failed day close only shows a snackbar and keeps the
 * screen open.
 */
package com.melrinia.cashdesk.mobile.views.cp.sky_tech;

import com.crestwavetech.multipos.Result;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import print.jobs.TextPrintTask;

import app.util.SnackbarUtils;

import org.greenrobot.eventbus.util.AsyncExecutor;

import driver.SimpleTransactionResult;

class PaymentTask implements AsyncExecutor.RunnableEx {

    /**
     * Ignores the result; it only drops emissions after the activity is destroyed.
     */
    private boolean isPaymentAlive(SimpleTransactionResult result) {
        return activity.alive;
    }

    private void handlePaymentResult(SimpleTransactionResult result) {
        activity.cancelTimeout();
        // The terminal has answered, so onDestroy will stop the driver instead of cancelling the
        // operation.
        activity.interruptOnExit = false;
        activity.log.info("SkyPos payment_result << " + activity.formatResult(result));
        if (activity.isSuccessful(result))
            activity.finishWithResult(result, false);
        else {
            activity.log.info("SkyPos Ошибка " + result.getMessage());
            activity.appendLog("Ошибка " + result.getMessage());
            activity.runOnUiThread(new ResetViewRunnable(this));
        }
    }

    final MultiposActivity activity;

    PaymentTask(MultiposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Day close waits without offering retry and starts no timeout timer.
        if (activity.settlement) {
            activity.log.info("SkyPos >> closeDay");
            if (!activity.waitForReady(false))
                return;
            activity.disposables2.add(activity.terminal.closeDay()
                    .filter(result -> isCloseDayAlive(result))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> handleCloseDayResult(result),
                            error -> handleCloseDayError(error))
            );

        } else {
            activity.log.info("SkyPos >> payment" +
                    " amount=" + activity.amount);
            // The 60-second timer starts only after readiness, so the connection wait does not
            // count against it.
            if (!activity.waitForReady(true))
                return;
            activity.startTimeout();
            activity.appendLog("Следуйте инструкциям на терминале");
            activity.disposables2.add(activity.terminal.pay(activity.amount)
                    .filter(result -> isPaymentAlive(result))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> handlePaymentResult(result),
                            error -> handlePaymentError(error)));
        }
    }

    private void handleCloseDayResult(SimpleTransactionResult result) {
        activity.interruptOnExit = false;
        activity.log.info("SkyPos << " + activity.formatResult(result));
        // Only the Result value is checked here, with no result-code test as for payments.
        if (result.getResult() == Result.SUCCESS) {
            if (result.getSlip() != null) {
                TextPrintTask task = new TextPrintTask(result.getSlip());
                task.execute();
            } else
                SnackbarUtils.showShortSnackbar(activity, "Слип чек для печати отсутствует" + result.getMessage());
            // Finishes without setting a result, whether or not a slip was printed.
            activity.finish();
        } else {
            //Не выходим на этом этапе
            SnackbarUtils.showShortSnackbar(activity, "Ошибка при сверке итогов " + result.getMessage());
        }
    }

    private boolean isCloseDayAlive(SimpleTransactionResult result) {
        return activity.alive;
    }

    private void handlePaymentError(Throwable error) {
        // The timer is cancelled before the alive check. interruptOnExit stays true, so a later
        // onDestroy still cancels.
        activity.cancelTimeout();
        activity.log.info("SkyPos payment_error << " + error);
        if (!activity.alive)
            return;
        activity.appendLog("Ошибка " + error.getMessage());
        activity.runOnUiThread(new ResetViewRunnable(this));
    }

    private void handleCloseDayError(Throwable error) {
        // The error is logged even after destroy, but the snackbar is skipped then.
        activity.log.info("SkyPos closeDay_error << " + error);
        if (!activity.alive)
            return;
        SnackbarUtils.showShortSnackbar(activity, "Ошибка при сверке итогов " + error.getMessage());
    }
}
