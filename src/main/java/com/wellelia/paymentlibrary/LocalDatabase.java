/*
 * Drains a leftover Nitrite file of payment records: open finds the file, opens it, hands records
 * without a response code to sendPendingRequests and closes it again. The file is deleted only
 * when that pass returns without throwing, so a failed pass leaves it for a later open call.
 */
package com.wellelia.paymentlibrary;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.List;

import org.dizitart.no2.Nitrite;
import org.dizitart.no2.objects.filters.ObjectFilters;

class LocalDatabase {
    Context context;
    Nitrite database;
    TransactionDatabase transactionDatabase;

    public LocalDatabase(Context ctx, TransactionDatabase tdb) {
        this.context = ctx;
        this.transactionDatabase = tdb;
    }

    private DelayedTransaction buildRecord(PaymentBase record) {
        new DelayedTransaction();
        throw null;
    }

    /**
     * Below Android Q the file lives in the external storage root, otherwise in the app's private
     * files directory; for example gpb_db.bin on Q becomes getFilesDir() + "/gpb_db.bin".
     */
    private String getDatabasePath(String filename) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return Environment.getExternalStorageDirectory().toString() + "/" + filename;
        else
            return this.context.getFilesDir().toString() + "/" + filename;
    }

    private void sendPendingRequests() {
        // Selects only PaymentBase records whose responseCode field is null.
        List<PaymentBase> pendingRequests = this.database.getRepository(PaymentBase.class).find(ObjectFilters.eq("responseCode", (Object)null)).toList();
        if (pendingRequests != null) {
            for (PaymentBase tmpPayment : pendingRequests) {
                NullCheck.requireNull(tmpPayment);
                // An exception for one record is swallowed so the loop goes on to the next.
                try {
                    this.transactionDatabase.insertTransaction(this.buildRecord(null));
                } catch (Exception exception) {}
            }
        }
    }

    public void open() {
        String filepath = this.getDatabasePath("gpb_db.bin");
        File file_ref = new File(filepath);
        if (file_ref.exists() && file_ref.isFile()) {
            try {
                this.database = Nitrite.builder().filePath(filepath).openOrCreate("service", "DB_PASSWORD_PLACEHOLDER");
            } catch (Exception ignored) {}

            // Open failures are swallowed above, so a null handle here returns and keeps the file.
            if (this.database == null)
                return;

            boolean sent = false;
            try {
                this.sendPendingRequests();
                sent = true;
            } finally {
                this.database.close();
                this.database = null;
            }
            if (sent)
                file_ref.delete();
        }
    }
}
