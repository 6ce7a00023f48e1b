/*
 * Collects a buyer's phone and email in a dialog that neither back nor outside touches cancel,
 * prefilled from the values passed to newInstance. Confirm hides the keyboard, dismisses and hands
 * both strings to the host activity's ContactsListener; cancel only hides the keyboard and
 * dismisses. When the view is created, the phone field takes focus with the caret at its end and
 * the keyboard is toggled.
 */
package app.cardpay.azur;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.AndroidUtils;
import app.util.RxUtils;

import io.reactivex.functions.Consumer;

public class PhoneEmailDialog extends RxDialogFragment {
   private Button confirmButton;
   private EditText phoneInput;
   private EditText emailInput;
   private Button cancelButton;

   public static PhoneEmailDialog newInstance(String phone, String email) {
      PhoneEmailDialog fragment = new PhoneEmailDialog();
      Bundle arguments = new Bundle();
      // Null values are left out of the bundle, so the matching field keeps whatever text the
      // layout gives it.
      if (email != null) {
         arguments.putString("email", email);
      }

      if (phone != null) {
         arguments.putString("phone", phone);
      }

      fragment.setArguments(arguments);
      return fragment;
   }

   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Dialog dialog = super.onCreateDialog(savedInstanceState);
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);
      dialog.getWindow().requestFeature(1);
      return dialog;
   }

   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(StringIds2.dialogPhoneEmail, container, false);
      this.emailInput = (EditText)view.findViewById(ViewIds.emailInput);
      this.phoneInput = (EditText)view.findViewById(ViewIds.phoneInput);
      // A null arguments bundle or an absent key skips the prefill.
      if (this.getArguments() != null && this.getArguments().containsKey("email")) {
         this.emailInput.setText(this.getArguments().getString("email"));
      }

      if (this.getArguments() != null && this.getArguments().containsKey("phone")) {
         this.phoneInput.setText(this.getArguments().getString("phone"));
      }

      this.confirmButton = (Button)view.findViewById(ViewIds.confirmButton);
      this.cancelButton = (Button)view.findViewById(ViewIds.cancelButton);
      return view;
   }

   public void onResume() {
      super.onResume();
      // The window attributes are set again each time the fragment resumes, once getDialog() has a
      // window.
      WindowManager.LayoutParams params = this.getDialog().getWindow().getAttributes();
      params.width = -1;
      params.height = -2;
      this.getDialog().getWindow().setAttributes(params);
   }

   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      this.addDisposable(RxUtils.clicksThrottled(this.confirmButton).subscribe(new Consumer() {
         public void accept(Object v) {
            AndroidUtils.hideKeyboardForView(PhoneEmailDialog.this.confirmButton);
            PhoneEmailDialog.this.dismiss();
            // The host activity must implement ContactsListener, because the result goes there
            // rather than to a target fragment; an empty email field arrives as an empty string,
            // not null.
            String phone = PhoneEmailDialog.this.phoneInput.getText().toString();
            // A bare country code counts as no phone entered
            if ("+7".equals(phone)) {
               phone = null;
            }

            ((ContactsListener)PhoneEmailDialog.this.getActivity())
               .onContactsEntered(phone, PhoneEmailDialog.this.emailInput.getText().toString());
         }
      }));
      this.addDisposable(RxUtils.clicksThrottled(this.cancelButton).subscribe(new Consumer() {
         public void accept(Object v) {
            AndroidUtils.hideKeyboardForView(PhoneEmailDialog.this.cancelButton);
            PhoneEmailDialog.this.dismiss();
         }
      }));
      // Places the caret after any prefilled phone text, for example after +7, so typing continues
      // the number.
      this.phoneInput.setSelection(this.phoneInput.getText().length());
      this.phoneInput.requestFocus();
      // Focus is requested before the keyboard toggle so that typed input lands in the phone
      // field.
      AndroidUtils.toggleKeyboard(this.phoneInput.getContext());
   }

   public interface ContactsListener {
      void onContactsEntered(String phone, String email);
   }
}
