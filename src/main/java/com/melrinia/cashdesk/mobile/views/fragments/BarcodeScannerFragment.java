/*
 * Shows a full-screen camera barcode scanner inside the shared input layout and reports each
 * decoded code to the host through ScannerCallback. The arguments set single or multi-scan mode,
 * which onCreate reads. onViewCreated builds the scanner view, the accept button and the optional
 * flash toggle. onResume starts the camera after a short delay, and onPause cancels that pending
 * start and stops the camera. The cameraStarted flag keeps start and stop calls paired, and
 * flashOn is kept in saved state; the host is reached by casting callbackHost, so it must
 * implement ScannerCallback.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melrinia.cashdesk.mobile.preference.BoolPref;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import io.reactivex.functions.Consumer;

import java.util.Timer;
import java.util.TimerTask;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import app.resources.DrawableIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.RxUtils;

public class BarcodeScannerFragment extends BaseInputFragment implements
        ZXingScannerView.ResultHandler {

    /**
     * Implemented by the host held in callbackHost; it receives each decoded code, and onCancel
     * arrives from both the accept button and every teardown of this view.
     */
    public interface ScannerCallback {
        void onBarcodeScanned(String barcode);
        void onCancel();
    }

    private static final String KEY_MULTI_SCAN = "EXTRA_MULTI_SCAN";
    private static final String KEY_FLASH_ENABLED = "EXTRA_FLASH_ENABLED";
    /**
     * Used only in multi-scan mode: the preview resumes this many milliseconds after a result has
     * been delivered.
     */
    private static final int DELAY_PREVIEW_MILIS = 1000;
    private ZXingScannerView scannerView;
    private boolean multiScan;
    /**
     * Guards startScanning and stopScanning so each camera start is matched by at most one stop;
     * onResume forces it back to false.
     */
    private boolean cameraStarted;
    /**
     * Holds the delayed camera start posted in onResume, so that onPause can remove it and a pause
     * within the delay never opens the camera.
     */
    private final Handler startHandler = new Handler();
    private View hintContainer;
    private TextView titleView;
    private TextView subtitleView;
    private FloatingActionButton flashButton;
    private boolean flashOn;

    /**
     * Only place the KEY_MULTI_SCAN argument is set; onCreate reads getArguments() without a null
     * check, so a fragment built with the plain constructor throws there.
     */
    public static BarcodeScannerFragment newInstance(boolean multiScan) {
        BarcodeScannerFragment fragment = new BarcodeScannerFragment();
        Bundle extras = new Bundle();
        extras.putBoolean(KEY_MULTI_SCAN, multiScan);
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * Toggles the torch. The icon is chosen from flashOn as it stood before the call. flashOn then
     * becomes the inverse of the camera's current flash state, and that value is applied to the
     * camera.
     */
    private void updateFlashIcon() {
        flashButton.setImageDrawable(ContextCompat.getDrawable(getContext(),
                flashOn? DrawableIds.flashOffIcon : DrawableIds.flashOnIcon));

        try {
            flashOn = !scannerView.getFlash();
        } catch (Throwable exception) {
            flashOn = false; //flash not found
        }

        scannerView.setFlash(flashOn);
    }

    public void startScanning() {
        if (!cameraStarted) {
            scannerView.startCamera();
            cameraStarted = true;
        }
    }

    public void stopScanning() {
        if (cameraStarted) {
            scannerView.stopCamera();
            cameraStarted = false;
        }
    }

    @Override
    public void handleResult(Result result) {
        String barcode = result.getText();
        // UPC-A results get a leading zero, which turns the 12-digit code into its 13-digit EAN-13
        // form; for example 036000291452 becomes 0036000291452. Other formats pass through
        // unchanged.
        if (result.getBarcodeFormat() == BarcodeFormat.UPC_A) {
            barcode = String.format("0%s", barcode);
        }
        ScannerCallback scannerCallback = (ScannerCallback) callbackHost;
        scannerCallback.onBarcodeScanned(barcode);
        // Only multi-scan mode resumes the preview, passing this fragment again as the result
        // handler after DELAY_PREVIEW_MILIS.
        if (multiScan) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scannerView.resumeCameraPreview(BarcodeScannerFragment.this);
                }
            }, DELAY_PREVIEW_MILIS);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        multiScan = getArguments().getBoolean(KEY_MULTI_SCAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(StringIds2.scannerFragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the black status bar set in onViewCreated, using the color held in
        // savedStatusBarColor.
        setStatusBarColorCompat(savedStatusBarColor);
        BarcodeScannerFragment.ScannerCallback callback =
                (BarcodeScannerFragment.ScannerCallback) callbackHost;
        // Runs on every view teardown, so the host also gets onCancel after the accept button has
        // already sent it and popped the back stack.
        callback.onCancel();
        stopScanning();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a camera start still waiting from onResume before the camera is stopped.
        startHandler.removeCallbacksAndMessages(null);
        stopScanning();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset so the delayed startScanning calls startCamera again after onPause stopped it.
        cameraStarted = false;
        // Starts the camera after 400 ms. The task runs on the main thread.
        startHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scannerView.setResultHandler(BarcodeScannerFragment.this);
                startScanning();
            }
        }, 400);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so onViewCreated can switch the torch back on after recreation.
        outState.putBoolean(KEY_FLASH_ENABLED, flashOn);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // consume clicks on the root view
        addDisposable(RxUtils.clicksThrottled(view).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {

            }
        }));
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View contentView = layoutInflater.inflate(StringIds2.scannerContent,
                (ViewGroup) view.findViewById(ViewIds.contentContainer));

        hintContainer = view.findViewById(ViewIds.hintContainer);
        titleView = (TextView) view.findViewById(ViewIds.titleText);
        subtitleView = (TextView) view.findViewById(ViewIds.subtitleText);
        // Created in code and added to the layout's scanner frame; it gets its result handler only
        // when the delayed start from onResume runs.
        scannerView = new ZXingScannerView(getActivity());
        FrameLayout frameLayout = (FrameLayout) contentView.findViewById(ViewIds.scannerFrame);
        frameLayout.addView(scannerView);

        FloatingActionButton acceptButton =
                (FloatingActionButton) contentView.findViewById(ViewIds.acceptButton);
        // In multi-scan mode the accept button shows a done icon. In both modes it sends onCancel
        // to the host and pops the back stack.
        if (multiScan) {
            acceptButton.setImageDrawable(getResources().
                    getDrawable(DrawableIds.doneIcon, getContext().getTheme()));
        }

        addDisposable(RxUtils.clicksThrottled(acceptButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                ScannerCallback scannerCallback = (ScannerCallback) callbackHost;
                scannerCallback.onCancel();
                getSupportFragmentManager().popBackStack();
            }
        }));

        setStatusBarColorCompat(Color.BLACK);

        flashButton = (FloatingActionButton) contentView.findViewById(ViewIds.flashButton);

        // Without a flash feature the button is hidden and the method returns, so neither the
        // saved state nor the preference is applied and no flash click handler is added.
        if (!getActivity().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flashButton.setVisibility(View.GONE);
            return;
        }

        // Restored state takes precedence over the FLASHLIGHT preference. When either is true,
        // updateFlashIcon is called once, switching the torch from off to on.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(KEY_FLASH_ENABLED)) {
                updateFlashIcon();
            }
        } else if (PreferenceAccessor.getBool(BoolPref.FLASHLIGHT)) {
            updateFlashIcon();
        }

        addDisposable(RxUtils.clicksThrottled(flashButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                updateFlashIcon();
            }
        }));
    }
}
