/*
 * Shows a receipt as a QR code in a dialog that cannot be cancelled, and follows the receipt's
 * status until it reaches a final state. onViewCreated loads the receipt by the id from the
 * arguments. It then either shows a server link at once (when the QR output preference is
 * SHOW_LINK), draws the fiscal QR for a closed receipt, or starts a one-second Timer that re-reads
 * the receipt. The timer thread passes each status change to handleReceiptStatus, which updates
 * the views on the UI thread, and falls back to the server link when the network is down or a read
 * fails. pollTimer is shared by the timer thread, the UI thread and onDetach.
 */
package app.cardpay.azur;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.database2.ReceiptDao;
import app.resources.DrawableIds;
import app.resources.LayoutIds2;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.CommonUtils;
import app.util.RxUtils;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.enums.TypeOfOutputQr;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.models.ReceiptType;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.util.AsyncExecutor;

public class ReceiptQrDialog extends RxDialogFragment {

    private String receiptId;

    private ImageView qrImage;
    private Button closeButton;
    private Timer pollTimer;
    private TextView messageText;
    private TextView subtitleText;
    /**
     * Status last seen by the poller; it is seeded from the first read, so the initial status is
     * not treated as a change.
     */
    private ReceiptStatus lastStatus;

    /**
     * Encodes code as a QR bitmap through App.executeAsync, then posts the image and message to
     * the UI thread. If the fragment is detached by then, getActivity returns null and the result
     * is dropped. If encoding throws, the views keep what they showed before.
     */
    private void showQrCode(final String code, @StringRes final int messageId){

        App.executeAsync(new AsyncExecutor.RunnableEx() {
            @Override
            public void run() {
                QRCodeWriter codeWriter = new QRCodeWriter();
                try {
                    BitMatrix bitMatrix = codeWriter.encode(code, BarcodeFormat.QR_CODE, 350, 350);
                    int width = bitMatrix.getWidth();
                    int height = bitMatrix.getHeight();
                    // Each matrix cell becomes one black or white pixel; the size comes from the
                    // matrix rather than the 350 requested.
                    Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    for(int x = 0; x < width; x++){
                        for(int y = 0; y < height; y++){
                            bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        }
                    }
                    Activity activity = getActivity();
                    if(activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                qrImage.setImageBitmap(bmp);
                                messageText.setText(messageId);
                                subtitleText.setText(null);
                            }
                        });
                    }
                } catch (Exception e){

                }
            }
        });
    }

    public ReceiptQrDialog() {
    }

    public static ReceiptQrDialog newInstance(String receiptId){
        ReceiptQrDialog dialog = new ReceiptQrDialog();
        Bundle args = new Bundle();
        args.putString("receipt_id", receiptId);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Synchronized because it is called from the timer thread, the UI thread and onDetach; repeat
     * calls do nothing because the field is cleared after cancel.
     */
    private synchronized void stopPolling(){
        if(pollTimer != null){
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Moves to the UI thread before touching any view, because it is called from the timer thread
     * as well as from onViewCreated; once the fragment has no activity, nothing happens.
     */
    private void handleReceiptStatus(final Receipt receipt){
        Activity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (receipt.getStatus() == ReceiptStatus.CLOSED) {
                        // Fiscal payload: t is the receipt time formatted to the minute in the
                        // device's default time zone, followed by amount, drive number, document
                        // number and fiscal sign. n is the type code plus 1 for SALE and
                        // SALE_RETURN and plus 2 for any other type, so a type with code 0 gives
                        // n=1 or n=2 respectively.
                        showQrCode("t=" + new SimpleDateFormat("yyyyMMdd'T'HHmm").format(new Date(receipt.getFiscalReceiptTime())) +
                                "&s=" + receipt.getTotalAmount() +
                                "&fn=" + receipt.getFiscalDriveNumber() +
                                "&i=" + receipt.getFiscalDocumentNumber() +
                                "&fp=" + receipt.getFiscalSign() +
                                "&n=" + (receipt.getReceiptType() == ReceiptType.SALE || receipt.getReceiptType() == ReceiptType.SALE_RETURN ? receipt.getReceiptType().code + 1 : receipt.getReceiptType().code + 2), StringIds2.cvt_receipt_qr_message);
                    } else if (receipt.getStatus() == ReceiptStatus.CLOUD) {
                        // A CLOUD receipt gets a link to the server by its external id instead of
                        // a fiscal code.
                        showQrCode(CommonUtils.getServerUrl() + "/transport-api/receipts/" + receipt.getExternalId(), StringIds2.cvt_receipt_printer_fault_message);
                    } else if (receipt.getStatus() == ReceiptStatus.REJECTED){
                        Activity activity = getActivity();
                        if(activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    qrImage.setImageResource(DrawableIds.ic_no_fiscalisation_64dp);
                                    messageText.setText(StringIds2.cvt_receipt_rejected_message);
                                    subtitleText.setVisibility(View.GONE);
                                }
                            });
                        }
                        // REJECTED is final, so polling ends here as well.
                        stopPolling();
                    } else {
                        // Any other status only changes the message; a QR already shown stays on
                        // screen.
                        messageText.setText(StringIds2.cvt_receipt_waiting_message);
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        // Neither the back key nor a touch outside closes the dialog, so the close button is the
        // only way out.
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        // Requested before any content is set, which requestFeature requires.
        dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dlg;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(LayoutIds2.dialog_receipt_qr, container, false);
        qrImage = (ImageView) mainView.findViewById(ViewIds.qr_image);
        subtitleText = (TextView) mainView.findViewById(ViewIds.sub_title);

        // The arguments must come from newInstance; without them getArguments is null and this
        // line throws.
        receiptId = getArguments().getString("receipt_id");

        closeButton = (Button) mainView.findViewById(ViewIds.close_button);
        messageText = (TextView) mainView.findViewById(ViewIds.message_text);

        return mainView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the timer so it does not keep reading the database and posting to a detached
        // fragment.
        stopPolling();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume: the dialog window fills the screen's width and its height
        // follows the content.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        addDisposable(RxUtils.clicksThrottled(closeButton).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                dismiss();
            }
        }));

        final ReceiptDao receiptDao = new ReceiptDao();
        // This first read seeds lastStatus and chooses the branch below.
        final Receipt receipt = receiptDao.findById(receiptId);
        lastStatus = receipt.getStatus();
        // With the SHOW_LINK preference no polling starts, and the server link is shown whatever
        // the status is.
        if(TypeOfOutputQr.SHOW_LINK.getValue().equals(PreferenceAccessor.getString(StringPref.TYPE_OF_OUTPUT_RECEIPT_QR))){
            stopPolling();
            showQrCode(CommonUtils.getServerUrl() + "/transport-api/receipts/" + receipt.getExternalId(), StringIds2.cvt_receipt_printer_fault_message);
        } else {
            if (receipt.getStatus() != ReceiptStatus.CLOSED) {
                // poll the receipt status every second until it is closed or rejected
                pollTimer = new Timer();
                // Delay 0 and period 1000 ms: the first check runs at once, then about once a
                // second, each on the Timer's own thread.
                pollTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        Receipt actualReceipt = receiptDao.findById(receiptId);
                        try {
                            // lastStatus is only compared and written here on the timer thread;
                            // handleReceiptStatus uses the status of the receipt it is given.
                            if (actualReceipt.getStatus() != lastStatus) {
                                lastStatus = actualReceipt.getStatus();
                                handleReceiptStatus(actualReceipt);
                            }
                            // CLOSED and REJECTED are terminal: the timer is cancelled and the
                            // final state is drawn.
                            if (actualReceipt.getStatus() == ReceiptStatus.CLOSED || actualReceipt.getStatus() == ReceiptStatus.REJECTED) {
                                stopPolling();
                                handleReceiptStatus(actualReceipt);
                            }
                            else if(!App.getInstance().isNetworkAvailable()){
                                // On the first tick that finds no network, the poller stops and
                                // shows the server link instead of waiting.
                                stopPolling();
                                showQrCode(CommonUtils.getServerUrl() + "/transport-api/receipts/" + actualReceipt.getExternalId(), StringIds2.cvt_receipt_printer_fault_message);
                            }
                        } catch (Exception e){
                            // Any failure while reading or handling the receipt also ends polling
                            // and falls back to the server link.
                            stopPolling();
                            showQrCode(CommonUtils.getServerUrl() + "/transport-api/receipts/" + actualReceipt.getExternalId(), StringIds2.cvt_receipt_printer_fault_message);
                        }
                    }
                }, 0, 1000);
                // Draws the initial status at once, because the timer reacts only to changes from
                // lastStatus and to terminal states.
                handleReceiptStatus(receipt);

            } else {
                // The receipt is already closed: the fiscal QR is drawn at once and no timer is
                // started.
                showQrCode("t=" + new SimpleDateFormat("yyyyMMdd'T'HHmm").format(new Date(receipt.getFiscalReceiptTime())) +
                        "&s=" + receipt.getTotalAmount() +
                        "&fn=" + receipt.getFiscalDriveNumber() +
                        "&i=" + receipt.getFiscalDocumentNumber() +
                        "&fp=" + receipt.getFiscalSign() +
                        "&n=" + (receipt.getReceiptType() == ReceiptType.SALE || receipt.getReceiptType() == ReceiptType.SALE_RETURN ? receipt.getReceiptType().code + 1 : receipt.getReceiptType().code + 2), StringIds2.cvt_receipt_qr_message);
            }
        }
    }
}
