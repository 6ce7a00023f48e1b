/*
 * Hides the progress bar and shows the retry button of the task's activity; PaymentTask posts it
 * to the UI thread after a failed payment.
 */
package com.melrinia.cashdesk.mobile.views.cp.sky_tech;

import android.view.View;

class ResetViewRunnable implements Runnable {

    final PaymentTask paymentTask;

    ResetViewRunnable(PaymentTask paymentTask) {
        this.paymentTask = paymentTask;
    }

    @Override
    public void run() {
        paymentTask.activity.progressBar.setVisibility(View.GONE);
        paymentTask.activity.retryButton.setVisibility(View.VISIBLE);
    }
}
