/*
 * Shows a dialog that outside touches do not close, which asks for Bluetooth scan and connect
 * permissions as soon as its view exists and then reports confirmation to the fragment that opened
 * it. The title text depends on whether that target fragment is a DataphoneSettingsFragment. The
 * OK button calls the target's ConfirmListener and then dismisses.
 */
package app.cardpay.azur;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.RxUtils;

import io.reactivex.functions.Consumer;

public class BluetoothPermissionDialog extends RxDialogFragment {
   private Button okButton;
   private TextView titleView;

   public static BluetoothPermissionDialog newInstance() {
      return new BluetoothPermissionDialog();
   }

   private void requestBluetoothPermissions() {
      // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are requested only on API 31 and above, with request
      // code 1; on older versions nothing is asked.
      if (Build.VERSION.SDK_INT >= 31) {
         String[] permissions = new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};
         this.requestPermissions(permissions, 1);
      }
   }

   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Dialog dialog = super.onCreateDialog(savedInstanceState);
      dialog.getWindow().requestFeature(1);
      dialog.setCanceledOnTouchOutside(false);
      return dialog;
   }

   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(StringIds2.dialogBluetoothPermission, container, false);
   }

   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // The request runs each time the view is created and does not depend on the OK button.
      this.requestBluetoothPermissions();
      this.titleView = (TextView)view.findViewById(ViewIds.titleText);
      if (this.getTargetFragment() instanceof DataphoneSettingsFragment) {
         this.titleView.setText(this.getString(ResourceIds.bluetoothTitleForSettings));
      } else {
         this.titleView.setText(this.getString(ResourceIds.bluetoothTitleDefault));
      }

      this.okButton = (Button)view.findViewById(ViewIds.okButton);
      // Precondition: a target fragment that implements ConfirmListener must be set, since the
      // click casts it and calls it; the listener is notified first, then the dialog closes.
      this.addDisposable(RxUtils.clicksThrottled(this.okButton).subscribe(new Consumer() {
         public void accept(Object o) {
            ((ConfirmListener)BluetoothPermissionDialog.this.getTargetFragment()).onConfirmed();
            BluetoothPermissionDialog.this.dismiss();
         }
      }));
   }

   public interface ConfirmListener {
      void onConfirmed();
   }
}
