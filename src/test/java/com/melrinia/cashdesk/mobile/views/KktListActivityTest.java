package com.melrinia.cashdesk.mobile.views;

import static com.melrinia.cashdesk.mobile.Desk.awaitText;
import static com.melrinia.cashdesk.mobile.Desk.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.database2.KkmInfoTable;
import app.database2.ReceiptDao;
import app.task.RegisterReceiptTask;

import belnerixserver.BelnerixServer;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.Desk;
import com.melrinia.cashdesk.mobile.Screens;
import com.melrinia.cashdesk.mobile.UiWait;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.views.fragments.BarcodeScannerFragment;

import fiscalprocessing.FiscalProcessingServer;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import json.JsonUtils;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

/**
 * Adding a KKT from the KKT list of the settings: the type chosen, its connection settings given,
 * the register connected with them, and the new KKT kept as the organization's default.
 */
@RunWith(RobolectricTestRunner.class)
public class KktListActivityTest {

    private FiscalProcessingServer processing;
    private BelnerixServer belnerix;

    @Before
    public void setUp() throws Exception {
        Desk.cashier();
        processing = FiscalProcessingServer.start("connection-token");
        PreferenceAccessor.setString(StringPref.FISCAL_PROCESSING_URL, processing.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        UiWait.settle();
        processing.stop();
        if (belnerix != null) belnerix.stop();
        AppTestSupport.reset();
    }

    /** The list on a POS terminal, with the add button pressed and a type chosen. */
    private Activity addKkt(String type) throws Exception {
        Activity list = Screens.start(new Intent(RuntimeEnvironment.getApplication(), KktListActivity.class));
        list.findViewById(resources.R.id.addKkmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitText(list, type);
        tap(list, "Далее");
        return list;
    }

    private static EditText tokenField(Activity list) {
        return list.findViewById(resources.R.id.tokenEditText);
    }

    /**
     * Shows the camera a QR code of the text, centred in the scanner's frame, as the back camera of
     * a phone held upright delivers it (rotated by 90 degrees).
     */
    private static void scan(BarcodeScannerFragment scanner, String text) throws Exception {
        ZXingScannerView view = find(scanner.getView(), ZXingScannerView.class);
        UiWait.until("the camera preview", () -> find(view, CameraPreview.class) != null);
        // The preview's surface appears. Robolectric's surface holder has no real surface, which
        // surfaceChanged waits for, so the preview is started here as surfaceChanged would.
        CameraPreview preview = find(view, CameraPreview.class);
        preview.surfaceCreated(preview.getHolder());
        preview.showCameraPreview();
        Field wrapper = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
        wrapper.setAccessible(true);
        Camera camera = ((CameraWrapper) wrapper.get(view)).mCamera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The upright picture is size.height wide and size.width high.
        int width = size.height, height = size.width;
        Rect frame = view.getFramingRectInPreview(width, height);
        int side = Math.min(frame.width(), frame.height());
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] upright = new byte[width * height];
        Arrays.fill(upright, (byte) 235);
        int left = frame.centerX() - side / 2, top = frame.centerY() - side / 2;
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                if (code.get(x, y)) upright[(top + y) * width + left + x] = 16;
        // The camera's own frame (NV21), turned back by 90 degrees.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(data, (byte) 128);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                data[y * size.width + x] = upright[x * width + width - 1 - y];
        shadowOf(camera).invokePreviewCallback(data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void fiscalProcessingAddedByTokenBecomesDefault() throws Exception {
        ShadowBuild.setModel("W9110");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Activity list = addKkt("Фискальный процессинг");

        // A typed token that the service does not know is refused, and no KKT is kept.
        EditText field = tokenField(list);
        field.setText("typed-token");
        tap(list, "Подключить");
        awaitText(list, "Неверный токен подключения");
        assertNull(new KkmInfoTable().findDefault(Desk.ORGANIZATION_ID));

        // A tap on the field's scan icon opens the camera; the scanned token fills the field.
        float x = field.getWidth() - field.getPaddingRight() - 10;
        field.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, x, field.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        scan((BarcodeScannerFragment) ((AppCompatActivity) list).getSupportFragmentManager()
                .findFragmentById(resources.R.id.fragment_container_confirm), "connection-token");
        assertEquals("connection-token", tokenField(list).getText().toString());

        // With it the service is reached, and the KKT is kept as the default and listed. The
        // button drops a second tap within 400 ms of the first, so the cashier's tap comes later.
        Thread.sleep(450);
        tap(list, "Подключить");
        ListView kkts = list.findViewById(resources.R.id.kkmList);
        UiWait.until("the KKT listed", () -> kkts.getChildCount() == 1);
        assertEquals("Фискальный процессинг", ((TextView) kkts.getChildAt(0).findViewById(resources.R.id.kkmModel)).getText().toString());
        KkmInfo added = new KkmInfoTable().findDefault(Desk.ORGANIZATION_ID);
        KktProfile profile = JsonUtils.fromJson(added.getProfile(), KktProfile.class);
        assertEquals(KktType.FISCAL_PROCESSING, profile.getKktType());
        assertEquals("connection-token", profile.getSettings());
    }

    private static void type(Activity activity, int layoutId, String text) {
        ((TextInputLayout) activity.findViewById(layoutId)).getEditText().setText(text);
    }

    @Test
    public void belnerixAddedOnVanstoneOpensShiftRegistersChecksReportsAndReprints() throws Exception {
        ShadowBuild.setManufacturer("Vanstone");
        belnerix = BelnerixServer.start("kassir", "secret");
        Activity list = Screens.start(new Intent(RuntimeEnvironment.getApplication(), KktListActivity.class));
        list.findViewById(resources.R.id.addKkmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Desk.choose(list, "Фискальный процессинг", "Belnerix");
        tap(list, "Далее");
        type(list, resources.R.id.hostInputLayout, "127.0.0.1");
        type(list, resources.R.id.portInputLayout, String.valueOf(belnerix.getPort()));
        type(list, resources.R.id.loginInputLayout, "kassir");
        type(list, resources.R.id.passwordInputLayout, "secret");
        tap(list, "Подключить");

        // The register answers with its model and number, and becomes the default KKT.
        ListView kkts = list.findViewById(resources.R.id.kkmList);
        UiWait.until("the KKT listed", () -> kkts.getChildCount() == 1);
        assertEquals(Arrays.asList("Белнерикс-Ф", "№0491000000012345"), UiWait.texts(kkts.getChildAt(0)));
        assertEquals("Белнерикс-Ф", new KkmInfoTable().findDefault(Desk.ORGANIZATION_ID).getModel());

        Activity reports = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ReportsActivity.class));
        tap(reports, "Открыть смену");
        Desk.confirm("Открыть новую смену?");
        UiWait.until("the shift opened", () -> belnerix.getPrinted().size() == 1);

        // A sale while the printer is out of paper is registered with its fiscal data, unprinted.
        belnerix.setPaperOut(true);
        RegisterReceiptTask.RegisterReceiptResult sale = new RegisterReceiptTask(null, null, new BigDecimal("45.00"), null,
                Collections.singletonMap(Desk.FARE_ID, BigDecimal.ONE)).doInBackground();
        Receipt receipt = new ReceiptDao().findById(sale.getId());
        assertEquals(ReceiptStatus.CLOSED, receipt.getStatus());
        assertEquals(Long.valueOf(9999078900012345L), receipt.getFiscalDriveNumber());
        assertEquals(Long.valueOf(1), receipt.getShiftNumber());
        assertEquals(1, belnerix.getPrinted().size());

        // With paper back, the next connection first reprints that check, then the X-report prints.
        belnerix.setPaperOut(false);
        tap(reports, "X-отчёт");
        Desk.confirm("Напечатать X-отчёт?");
        UiWait.until("the X-report", () -> belnerix.getPrinted().size() == 3);
        assertEquals(Arrays.asList("ОТКРЫТИЕ СМЕНЫ 1", "ПОВТОР ЧЕКА 1", "X-ОТЧЁТ, СМЕНА 1"), belnerix.getPrinted());
    }
}
