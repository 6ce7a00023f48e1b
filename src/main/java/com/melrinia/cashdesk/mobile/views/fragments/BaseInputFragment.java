/*
 * Base for input screens. It keeps the attached context as the callback host and binds one
 * EditText, and its ready hook only runs when camera access is available.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.content.Context;
import android.widget.EditText;

import app.util.AndroidUtils;

public abstract class BaseInputFragment extends BaseToolbarFragment {
    protected Object callbackHost;
    private EditText inputField;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Subclasses cast this to their own callback interface, so the host must implement it. It
        // is null between onDetach and the next onAttach.
        this.callbackHost = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbackHost = null;
    }

    public void setInputText(String text) {

        if (inputField != null) {
            inputField.setText(text);

            // Puts the cursor after the last character. Null or empty text skips this step.
            if (text != null && text.length() > 0)
                inputField.setSelection(text.length());
        }
    }

    protected void onInputReady() {}
    protected void bindInputField(EditText inputField) {
        this.inputField = inputField;
        inputField.clearFocus();

        // onInputReady runs only when the device has a camera and the permission is granted.
        // Otherwise a short toast is shown and the hook is not called.
        if(!AndroidUtils.hasCamera() || !AndroidUtils.hasCameraPermission()) {
            AndroidUtils.showShortToast();
            return;
        }

        onInputReady();
    }
}
