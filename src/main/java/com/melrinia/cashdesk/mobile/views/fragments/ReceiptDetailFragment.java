/*
 * Shows one stored receipt in detail. onCreate loads the receipt by the id that newInstance put in
 * the arguments. If a receipt was found, onViewCreated binds the views, starts the item loader and
 * the history list, fills texts, visibilities and QR images from the receipt and related tables,
 * and then wires the collapsible panels. The receipt field is shared state read by the title, the
 * menu visibility rules and the menu actions; the title and menu rules handle a null receipt, and
 * each action item is hidden when it is null. Print and recreate requests go to the host through
 * ReceiptActionListener, while adding a pending receipt goes straight to App.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.HistoryAdapter;
import app.adapters.PairListAdapter;
import app.adapters.ReceiptItemAdapter;
import animation.AnimationHelper;
import app.database2.OrganizationTable;
import app.database2.ReceiptDao;
import app.database2.ReceiptHistoryTable;
import app.database2.ReceiptItemTable;
import app.database2.TradeObjectDao;
import app.database2.UserDao;
import decorations.ListDividerDecoration;
import json.JsonUtils;
import loaders.CursorLoaderCallbacks;
import loaders.ReceiptItemsLoader;
import app.printer.PrinterSettings;
import resources.AnimIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import resources.MenuIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.util.CommonUtils;
import app.util.MoneyFormat;
import app.util.MoneyMath;
import app.util.RxUtils;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.ActionType;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.History;
import com.melrinia.cashdesk.mobile.models.Organization;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptHistory;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.models.ReceiptType;
import com.melrinia.cashdesk.mobile.models.SyncStatus;
import com.melrinia.cashdesk.mobile.models.TradeObject;
import com.melrinia.cashdesk.mobile.models.User;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.reactivex.functions.Consumer;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.util.AsyncExecutor;

/**
 * Depends on base-class members that this class reads without defining: callbackHost,
 * addDisposable and findViewInRoot. The host activity must implement ReceiptActionListener or the
 * print and recreate menu actions fail their cast.
 */
public class ReceiptDetailFragment extends BaseInputFragment {

    /**
     * true, если контейнер не помечен тегом "secondary"
     **/
    private boolean isSecondary;

    /**
     * Детали чека
     **/
    private Receipt receipt;

    private TextView organizationName;
    private TextView organizationInn;
    private TextView userName;
    private TextView tradeObjectName;
    private TextView receiptTypeText;
    private TextView taxSystemText;
    private TextView paymentTotalText;
    private TextView discountText;
    private TextView totalText;
    private TextView errorText;
    private View taxSystemRow;
    private TextView statusRow;
    private View activeStatusRow;
    private View kkmRow;
    private TextView kkmIdText;
    private View cashTotalRow;
    private View cashDiscountRow;
    private TextView discountLabel;

    private RecyclerView itemsList;
    private RecyclerView historyList;
    private RecyclerView paymentsList;

    /**
     * The fiscal, history, notification and info sections each pair a clickable toggle with an
     * ImageSwitcher icon and a collapsible view; setupToggles keeps the icon and the panel in
     * step.
     */
    private ImageSwitcher fiscalSwitcher;
    private View fiscalToggle;
    private View fiscalPanel;

    private ImageView cardProviderIcon;
    private TextView slipText;

    private ImageSwitcher historySwitcher;
    private View historyToggle;

    private TextView locationText;

    private View notificationToggle;
    private ImageSwitcher notificationSwitcher;
    private RelativeLayout notificationPanel;

    private View infoToggle;
    private ImageSwitcher infoSwitcher;
    private RelativeLayout infoPanel;

    /**
     * Each label and value pair below is made visible by fillReceiptDetails only when its fiscal
     * or notification value is present and, for fiscal numbers, nonzero.
     */
    private TextView fiscalDriveLabel;
    private TextView fiscalDriveText;
    private TextView fiscalDocLabel;
    private TextView fiscalDocText;
    private TextView fiscalTimeLabel;
    private TextView fiscalTimeText;
    private TextView fiscalSignLabel;
    private TextView fiscalSignText;

    private TextView phoneLabel;
    private TextView phoneText;
    private TextView emailLabel;
    private TextView emailText;

    private TextView receiptLinkText;
    private ImageView qrImage;
    private ImageView qrCodeImage;

    /**
     * Built in fillReceiptDetails from the server URL and the receipt's external id; the link
     * click handler reads it at click time, so it must be set before the user can tap the link.
     */
    private String receiptUrl;

    /**
     * Needs the list views bound and receipt non-null, so it runs after bindViews. Items arrive
     * asynchronously through a cursor loader, while history is read synchronously when the view is
     * built.
     */
    private void setupLists() {
        // Список позиций
        final ReceiptItemAdapter adapter = new ReceiptItemAdapter();
        itemsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        itemsList.setAdapter(adapter);
        itemsList.addItemDecoration(new ListDividerDecoration(getActivity(), DrawableIds.list_divider));

        // Passing the receipt id makes the loader query only this receipt's items; each new cursor
        // it delivers replaces the adapter's current one.
        final CursorLoaderCallbacks loaderCallbacks = new ReceiptItemsLoader(null, getActivity(), receipt.getId());
        loaderCallbacks.setCursorListener(new CursorLoaderCallbacks.CursorListener() {
            @Override
            public void onCursorLoaded(Cursor cursor) {
                adapter.swapCursor(cursor);
            }
        });
        // Loader id 0 is the only loader this fragment starts, so on a configuration change the
        // LoaderManager reconnects the existing loader instead of querying again.
        getLoaderManager().initLoader(0, null, loaderCallbacks);

        // История чека
        historyList.setLayoutManager(new LinearLayoutManager(getActivity()));
        historyList.addItemDecoration(new ListDividerDecoration(getActivity()));

        // History is read once here and is not refreshed while the fragment stays open.
        final HistoryAdapter historyAdapter = new HistoryAdapter(History.readHistory(receipt.getId(), getActivity()));
        historyList.setAdapter(historyAdapter);
    }

    /**
     * The two animations are loaded once and shared by all four toggles; each toggle decides its
     * next in-animation by comparing against the same out instance.
     */
    private void setupToggles() {
        final Animation in = AnimationUtils.loadAnimation(getActivity(), AnimIds.toggle_in);
        final Animation out = AnimationUtils.loadAnimation(getActivity(), AnimIds.toggle_out);
        addDisposable(RxUtils.clicksThrottled(fiscalToggle).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                // This alternates the icon animation: with no in-animation set, the first click
                // uses in; after that, a switcher whose current in-animation is not out gets out,
                // and one whose current in-animation is out gets in again. The sequence is in,
                // out, in, and so on.
                if (fiscalSwitcher.getInAnimation() != null &&
                        !fiscalSwitcher.getInAnimation().equals(out)) {
                    fiscalSwitcher.setInAnimation(out);
                } else {
                    fiscalSwitcher.setInAnimation(in);
                }

                fiscalSwitcher.showNext();

                // Expansion or collapse is chosen from the panel's current visibility rather than
                // from a stored flag, so the panel's starting visibility in the layout decides
                // what the first click does.
                if (fiscalPanel.getVisibility() == View.GONE) {
                    AnimationHelper.expand(fiscalPanel, getActivity());
                } else {
                    AnimationHelper.collapse(fiscalPanel, getActivity());
                }
            }
        }));

        addDisposable(RxUtils.clicksThrottled(historyToggle).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (historySwitcher.getInAnimation() != null &&
                        !historySwitcher.getInAnimation().equals(out)) {
                    historySwitcher.setInAnimation(out);
                } else {
                    historySwitcher.setInAnimation(in);
                }

                historySwitcher.showNext();

                if (historyList.getVisibility() == View.GONE) {
                    AnimationHelper.expand(historyList, getActivity());
                } else {
                    AnimationHelper.collapse(historyList, getActivity());
                }
            }
        }));

        addDisposable(RxUtils.clicksThrottled(notificationToggle).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (notificationSwitcher.getInAnimation() != null &&
                        !notificationSwitcher.getInAnimation().equals(out)) {
                    notificationSwitcher.setInAnimation(out);
                } else {
                    notificationSwitcher.setInAnimation(in);
                }

                notificationSwitcher.showNext();

                if (notificationPanel.getVisibility() == View.GONE) {
                    AnimationHelper.expand(notificationPanel, getActivity());
                } else {
                    AnimationHelper.collapse(notificationPanel, getActivity());
                }
            }
        }));

        addDisposable(RxUtils.clicksThrottled(infoToggle).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (infoSwitcher.getInAnimation() != null &&
                        !infoSwitcher.getInAnimation().equals(out)) {
                    infoSwitcher.setInAnimation(out);
                } else {
                    infoSwitcher.setInAnimation(in);
                }

                infoSwitcher.showNext();

                if (infoPanel.getVisibility() == View.GONE) {
                    AnimationHelper.expand(infoPanel, getActivity());
                } else {
                    AnimationHelper.collapse(infoPanel, getActivity());
                }
            }
        }));

        // Opens receiptUrl in whatever app handles ACTION_VIEW. When no such app is installed,
        // startActivity throws ActivityNotFoundException, which is turned into a short toast
        // instead of a crash.
        addDisposable(RxUtils.clicksThrottled(receiptLinkText).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(receiptUrl));
                try {
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Нет браузера для открытия ссылки", Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    /**
     * Must run before every other setup step, because they all use the fields assigned here.
     */
    private void bindViews(View view) {

        // Данные чека
        organizationName = (TextView) view.findViewById(ViewIds.organization_name);
        organizationInn = (TextView) view.findViewById(ViewIds.organization_inn);
        userName = (TextView) view.findViewById(ViewIds.user_name);
        tradeObjectName = (TextView) view.findViewById(ViewIds.trade_object_name);
        receiptTypeText = (TextView) view.findViewById(ViewIds.receipt_type);
        errorText = (TextView) view.findViewById(ViewIds.error);
        paymentTotalText = (TextView) view.findViewById(ViewIds.payment_total);
        cashDiscountRow = view.findViewById(ViewIds.cash_discount_row);
        cashTotalRow = view.findViewById(ViewIds.cash_total_row);
        discountText = (TextView) view.findViewById(ViewIds.discount);
        discountLabel = (TextView) view.findViewById(ViewIds.discount_label);
        totalText = (TextView) view.findViewById(ViewIds.total);
        kkmIdText = (TextView) view.findViewById(ViewIds.kkm_id);
        kkmRow = view.findViewById(ViewIds.kkm_row);
        statusRow = (TextView) view.findViewById(ViewIds.deleted_status);
        activeStatusRow = view.findViewById(ViewIds.active_status_row);

        // Позиции чека
        itemsList = (RecyclerView) view.findViewById(ViewIds.items_list);

        // Панель истории чека
        historyList = (RecyclerView) view.findViewById(ViewIds.history_list);

        // Слип оплаты картой
        fiscalSwitcher = (ImageSwitcher) view.findViewById(ViewIds.fiscal_switcher);
        fiscalToggle = view.findViewById(ViewIds.fiscal_toggle);
        fiscalPanel = view.findViewById(ViewIds.fiscal_panel);
        slipText = (TextView) view.findViewById(ViewIds.slip);
        cardProviderIcon = (ImageView) view.findViewById(ViewIds.card_provider_icon);

        historySwitcher = (ImageSwitcher) view.findViewById(ViewIds.history_switcher);
        historyToggle = view.findViewById(ViewIds.history_toggle);

        notificationSwitcher = (ImageSwitcher) view.findViewById(ViewIds.notification_switcher);
        notificationToggle = view.findViewById(ViewIds.notification_toggle);
        notificationPanel = (RelativeLayout) view.findViewById(ViewIds.notification_panel);

        infoSwitcher = (ImageSwitcher) view.findViewById(ViewIds.info_switcher);
        infoPanel = (RelativeLayout) view.findViewById(ViewIds.info_panel);
        infoToggle = view.findViewById(ViewIds.info_toggle);
        qrImage = (ImageView) view.findViewById(ViewIds.receipt_qr);
        receiptLinkText = (TextView) view.findViewById(ViewIds.receipt_link);
        phoneLabel = (TextView) view.findViewById(ViewIds.phone_label);
        phoneText = (TextView) view.findViewById(ViewIds.phone);
        emailLabel = (TextView) view.findViewById(ViewIds.email_label);
        emailText = (TextView) view.findViewById(ViewIds.email);
        fiscalDriveLabel = (TextView) view.findViewById(ViewIds.fiscal_drive_label);
        fiscalDriveText = (TextView) view.findViewById(ViewIds.fiscal_drive);
        fiscalDocLabel = (TextView) view.findViewById(ViewIds.fiscal_doc_label);
        fiscalDocText = (TextView) view.findViewById(ViewIds.fiscal_doc);
        fiscalSignLabel = (TextView) view.findViewById(ViewIds.fiscal_sign_label);
        fiscalSignText = (TextView) view.findViewById(ViewIds.fiscal_sign);
        fiscalTimeLabel = (TextView) view.findViewById(ViewIds.fiscal_time_label);
        fiscalTimeText = (TextView) view.findViewById(ViewIds.fiscal_time);
        qrCodeImage = (ImageView) view.findViewById(ViewIds.fiscal_qr);

        // Список платежей
        paymentsList = (RecyclerView) view.findViewById(ViewIds.payments_list);

        // These three views are looked up through findViewInRoot instead of the inflated fragment
        // view passed in.
        taxSystemRow = findViewInRoot(ViewIds.tax_system_row);
        taxSystemText = (TextView) findViewInRoot(ViewIds.tax_system);

        locationText = (TextView) findViewInRoot(ViewIds.location);

    }

    /**
     * Called once per view creation, after bindViews and setupLists. It may change the receipt in
     * memory (its total amount) before any total is displayed, and it sets receiptUrl for the link
     * handler.
     */
    private void fillReceiptDetails() {
        // A missing total falls back to the discounted sum of the receipt's items from the item
        // table.
        if (receipt.getTotalAmount() == null) {
            receipt.setTotalAmount(new ReceiptItemTable().getTotalDiscounted(receipt.getId()));
        }

        // Cash entry and cash payout receipts always show their cash amount as the total, even
        // over a stored or computed value, and their discount and total rows are hidden.
        if (receipt.getReceiptType() == ReceiptType.ENTRY_CASH || receipt.getReceiptType() == ReceiptType.PAY_CASH) {
            receipt.setTotalAmount(receipt.getCashAmount());
            cashDiscountRow.setVisibility(View.GONE);
            cashTotalRow.setVisibility(View.GONE);
        }

        // The organization is found from App's current trade object, not from the receipt's own
        // tradeObjectId, which is used separately below for the trade object name.
        final Organization org = new OrganizationTable().findById(App.getInstance().getCurrentTradeObject().getOrganizationId());
        organizationName.setText(org.getName());
        if (CommonUtils.isEmpty2(org.getInn())) {
            organizationInn.setVisibility(View.GONE);
        } else {
            organizationInn.setText(String.format(getString(StringIds.inn_format), org.getInn()));
        }

        // The author shown is the user whose device token matches the latest CREATED history
        // entry; when no user matches that token, the unknown-user string is shown instead.
        final ReceiptHistory creationHistory = new ReceiptHistoryTable().findLatest(receipt.getId(), ActionType.CREATED);
        final User user = new UserDao().findByDeviceToken(creationHistory.getDeviceToken());
        userName.setText(user != null ? user.getShortFio() : getString(StringIds.unknown_user));

        // Each payment entry becomes a pair of its map key and its amount formatted in rubles.
        // Rows follow the map's iteration order, and the list gets no adapter at all when the info
        // is null.
        if (receipt.getPaymentAmountsInfo() != null) {
            List<Pair<String, String>> pairedPayments = new ArrayList<>();
            for (Map.Entry<String, BigDecimal> paymentAmount : receipt.getPaymentAmountsInfo().entrySet()) {
                pairedPayments.add(Pair.create(paymentAmount.getKey(), MoneyFormat.formatRubles(paymentAmount.getValue())));
            }
            paymentsList.setLayoutManager(new LinearLayoutManager(getActivity()));
            paymentsList.setAdapter(new PairListAdapter((pairedPayments)));
        }

        if (!CommonUtils.isBlank(receipt.getTradeObjectId())) {
            final TradeObject tradeObject = new TradeObjectDao().findById(receipt.getTradeObjectId());
            tradeObjectName.setText(tradeObject.getName());
        } else {
            tradeObjectName.setVisibility(View.GONE);
        }

        receiptTypeText.setText(receipt.getReceiptType().description);

        if (receipt.getError() != null) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(receipt.getError());
        }

        final BigDecimal fullTotal = new ReceiptItemTable().getTotal(receipt.getId());
        paymentTotalText.setText(MoneyFormat.formatRubles(fullTotal));

        // A zero difference hides the discount row. A positive difference is labelled Скидка and a
        // negative one Надбавка, and only the magnitude is shown. For example, a difference of -20
        // shows Надбавка with the formatted value of 20.
        final BigDecimal discount = MoneyMath.differenceScaled2(fullTotal, receipt.getTotalAmount());
        if (discount.compareTo(BigDecimal.ZERO) == 0) {
            discountLabel.setVisibility(View.GONE);
            discountText.setVisibility(View.GONE);
        } else {
            discountLabel.setText(String.format("%s по позициям",discount.signum() == 1 ? "Скидка" : "Надбавка"));
            discountText.setText(MoneyFormat.formatRubles(discount.abs()));
        }

        totalText.setText(MoneyFormat.formatRubles(receipt.getTotalAmount()));

        // The deleted-status row and the active-status row are mutually exclusive, so exactly one
        // of them is visible for any status.
        statusRow.setVisibility(receipt.getStatus() == ReceiptStatus.DELETED ? View.VISIBLE : View.GONE);
        activeStatusRow.setVisibility(receipt.getStatus() == ReceiptStatus.DELETED ? View.GONE : View.VISIBLE);

        // Without slip text, the toggle for the card slip panel is hidden, so that panel can never
        // be expanded.
        if (CommonUtils.isEmpty2(receipt.getSlip())) {
            fiscalToggle.setVisibility(View.GONE);
        }

        if (CommonUtils.isEmpty2(receipt.getPhoneNotificationAddress()) &&
                CommonUtils.isEmpty2(receipt.getEmailNotificationAddress())) {
            notificationToggle.setVisibility(View.GONE);
        }

        if (!CommonUtils.isEmpty2(receipt.getKkmId())) {
            kkmRow.setVisibility(View.VISIBLE);
            kkmIdText.setText(receipt.getKkmId());
        }

        if (!CommonUtils.isEmpty2(receipt.getSlip())) {
            // Only these three providers set an icon; any other provider, or null, leaves the icon
            // as the layout defines it.
            if (receipt.getCardReaderProvider() == CardPaySystemType.IBOX_PRO) {
                cardProviderIcon.setImageDrawable(getResources().getDrawable(DrawableIds.ic_ibox_pro));
            } else if (receipt.getCardReaderProvider() == CardPaySystemType.SBERBANK) {
                cardProviderIcon.setImageDrawable(getResources().getDrawable(DrawableIds.ic_sberbank));
            } else if (receipt.getCardReaderProvider() == CardPaySystemType.PAY_ME) {
                cardProviderIcon.setImageDrawable(getResources().getDrawable(DrawableIds.ic_pay_me));
            }

            // A monospace font gives every character the same width, so the slip's fixed-width
            // column layout stays aligned.
            slipText.setTypeface(Typeface.MONOSPACE);
            slipText.setText(receipt.getSlip());
        }

        if (!CommonUtils.isEmpty2(receipt.getPhoneNotificationAddress())) {
            phoneLabel.setVisibility(View.VISIBLE);
            phoneText.setVisibility(View.VISIBLE);
            phoneText.setText(receipt.getPhoneNotificationAddress());
        }

        if (!CommonUtils.isEmpty2(receipt.getEmailNotificationAddress())) {
            emailLabel.setVisibility(View.VISIBLE);
            emailText.setVisibility(View.VISIBLE);
            emailText.setText(receipt.getEmailNotificationAddress());
        }

        if (!CommonUtils.isBlank(receipt.getLocation())) {
            locationText.setText(receipt.getLocation());
        }

        // The fiscal QR code is generated only when all four fiscal values are non-null and
        // nonzero; the individual rows below are shown independently, each on its own value.
        if (receipt.getFiscalDriveNumber() != null && receipt.getFiscalDriveNumber() != 0 &&
                receipt.getFiscalDocumentNumber() != null && receipt.getFiscalDocumentNumber() != 0 &&
                receipt.getFiscalSign() != null && receipt.getFiscalSign() != 0 &&
                receipt.getFiscalReceiptTime() != null && receipt.getFiscalReceiptTime() != 0) {
            // The time parameter is formatted as a four-digit year, month and day, a literal T,
            // then hours and minutes, using the device's default time zone.
            final DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmm");
            final String timeFiscal = df.format(new Date(receipt.getFiscalReceiptTime()));
            // The query string uses keys t, s, fn, i, fp and n. The n value is the receipt type
            // code plus 1 for SALE and SALE_RETURN and plus 2 for any other type; for example, a
            // type with code 3 would give 4 or 5 depending on which branch it falls in.
            String urlSberbank = "t=" + timeFiscal + "&s=" + receipt.getTotalAmount()
                    + "&fn=" + receipt.getFiscalDriveNumber()
                    + "&i=" + receipt.getFiscalDocumentNumber()
                    + "&fp=" + receipt.getFiscalSign()
                    + "&n=" + (receipt.getReceiptType() == ReceiptType.SALE || receipt.getReceiptType() == ReceiptType.SALE_RETURN ? (receipt.getReceiptType().code + 1) : (receipt.getReceiptType().code + 2));

            showQrCode(urlSberbank, qrCodeImage);
        }

        if (receipt.getFiscalDriveNumber() != null && receipt.getFiscalDriveNumber() != 0) {
            fiscalDriveLabel.setVisibility(View.VISIBLE);
            fiscalDriveText.setVisibility(View.VISIBLE);
            fiscalDriveText.setText(String.valueOf(receipt.getFiscalDriveNumber()));
        }

        if (receipt.getFiscalDocumentNumber() != null && receipt.getFiscalDocumentNumber() != 0) {
            fiscalDocLabel.setVisibility(View.VISIBLE);
            fiscalDocText.setVisibility(View.VISIBLE);
            fiscalDocText.setText(String.valueOf(receipt.getFiscalDocumentNumber()));
        }

        if (receipt.getFiscalSign() != null && receipt.getFiscalSign() != 0) {
            fiscalSignLabel.setVisibility(View.VISIBLE);
            fiscalSignText.setVisibility(View.VISIBLE);
            fiscalSignText.setText(String.valueOf(receipt.getFiscalSign()));
        }

        if (receipt.getFiscalReceiptTime() != null && receipt.getFiscalReceiptTime() != 0) {
            fiscalTimeLabel.setVisibility(View.VISIBLE);
            fiscalTimeText.setVisibility(View.VISIBLE);
            // Unlike the QR string, the displayed fiscal time uses the default locale's date and
            // time style.
            fiscalTimeText.setText(DateFormat.getDateTimeInstance().format(new Date(receipt.getFiscalReceiptTime())));
        }

        if (receipt.getTaxSystemCode() != null) {
            taxSystemText.setText(receipt.getTaxSystemCode().getDescription());
        } else {
            taxSystemRow.setVisibility(View.GONE);
        }

        // The receipt link and its QR code are always produced, whatever the fiscal state, and
        // they depend only on the server URL and the receipt's external id.
        receiptUrl = CommonUtils.getServerUrl() + "/transport-api/receipts/" + receipt.getExternalId();
        showQrCode(receiptUrl, qrImage);

        // Underlining is set on the text paint directly, which marks the link text without needing
        // a styled string.
        receiptLinkText.getPaint().setUnderlineText(true);
    }

    /**
     * Encoding runs on App's background executor so the pixel loop does not block the UI thread.
     * Only the final bitmap is posted back to the main thread.
     */
    private void showQrCode(final String urlName, final ImageView imageView) {
        App.executeAsync(new AsyncExecutor.RunnableEx() {
            @Override
            public void run() {
                final QRCodeWriter writer = new QRCodeWriter();
                try {
                    EnumMap<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                    // The QR content is encoded as UTF-8 with a quiet-zone margin of one module,
                    // requested at 256 by 256 pixels.
                    hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                    hintMap.put(EncodeHintType.MARGIN, 1);
                    final BitMatrix bitMatrix = writer.encode(urlName, BarcodeFormat.QR_CODE, 256, 256, hintMap);
                    // The bitmap is sized from the matrix the writer returns, rather than from the
                    // requested size, so each matrix cell maps to exactly one pixel.
                    final int width = bitMatrix.getWidth();
                    final int height = bitMatrix.getHeight();
                    // RGB_565 has no alpha channel; that is enough here because every pixel is set
                    // to either black or white.
                    final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    for (int x = 0; x < width; x++) {
                        for (int y = 0; y < height; y++) {
                            bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        }
                    }
                    // If the fragment has been detached by the time encoding finishes, getActivity
                    // returns null and the bitmap is dropped instead of being posted.
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bmp);
                            }
                        });
                    }
                } catch (Exception ignored) { }
            }
        });

    }

    /**
     * Prefers the fiscal document number when it is positive, then the receipt number when it
     * parses to a positive long, and otherwise returns a dash. A receipt number that is not
     * numeric makes parseLong throw NumberFormatException.
     */
    private String getDisplayNumber(Receipt receipt) {
        if (receipt.getFiscalDocumentNumber() != null && receipt.getFiscalDocumentNumber() > 0) {
            return String.valueOf(receipt.getFiscalDocumentNumber());
        } else if (receipt.getReceiptNumber() != null && Long.parseLong(receipt.getReceiptNumber()) > 0) {
            return receipt.getReceiptNumber();
        } else {
            return "-";
        }
    }

    /**
     * The id travels in the fragment arguments under the same key onCreate reads, so it survives
     * the fragment being recreated by the system.
     */
    public static ReceiptDetailFragment newInstance(String receiptId) {
        final ReceiptDetailFragment fragment = new ReceiptDetailFragment();
        final Bundle arguments = new Bundle();
        arguments.putString("RECEIPT_ID", receiptId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected String getTitle() {
        // Before a receipt is loaded, or when the id matched nothing, the plain title is used;
        // otherwise the number from getDisplayNumber is inserted into the title format.
        return receipt == null ?
                getString(StringIds.receipt_title) :
                String.format(getString(StringIds.receipt_title_format), getDisplayNumber(receipt));
    }

    @Override
    protected int getMenuResId() {
        return MenuIds.receipt_detail;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        // Up navigation follows isSecondary, which onCreateView sets from the container tag.
        return isSecondary;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receipt is read synchronously from the DAO. A missing id or an unknown id leaves
        // receipt null, and onViewCreated then skips all binding.
        final String receiptId = getArguments().getString("RECEIPT_ID");
        if (receiptId != null) {
            receipt = new ReceiptDao().findById(receiptId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null container, isSecondary keeps its previous value, which starts as false.
        if (null != container) {
            final Object tag = container.getTag();
            isSecondary = !"secondary".equals(tag);
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutIds.fragment_receipt_detail, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // These handlers use receipt without a null check; this relies on onMenuInflated hiding
        // each of these items whenever receipt is null.
        if (id == ViewIds.action_print) {
            ((ReceiptActionListener) callbackHost).onPrintRequested(receipt.getId());
            return true;
        } else if (id == ViewIds.action_add_pending) {
            App.getInstance().addPendingReceipt(receipt.getId());
            return true;
        } else if (id == ViewIds.action_recreate) {
            ((ReceiptActionListener) callbackHost).onRecreateRequested(String.valueOf(receipt.getId()));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a receipt the inflated layout is left untouched: no views are bound, no loader
        // is started and no click handlers are registered.
        if (receipt == null) return;

        // Order matters: fields are bound first, lists need the receipt id, filling sets
        // receiptUrl and hides toggles, and the click handlers are attached last.
        bindViews(view);
        setupLists();
        fillReceiptDetails();
        setupToggles();

        // Turning off nested scrolling for the items list lets it scroll together with the
        // surrounding page instead of on its own.
        itemsList.setNestedScrollingEnabled(false);
    }

    @Override
    protected void onMenuInflated(Menu menu) {
        super.onMenuInflated(menu);

        // Adding a pending receipt is offered only when stored printer settings parse into a
        // PrinterSettings object and the receipt is CLOSED.
        if (JsonUtils.fromJson(PreferenceAccessor.getString(StringPref.PRINTER_SETTINGS), PrinterSettings.class) == null
                || receipt == null || receipt.getStatus() != ReceiptStatus.CLOSED) {
            menu.findItem(ViewIds.action_add_pending).setVisible(false);
        }
        // Printing is offered only for a synchronized receipt that is not deleted and is not a
        // cash entry or cash payout.
        if (receipt == null || receipt.getSyncStatus().intValue() != SyncStatus.SYNCHRONIZED.code
                || receipt.getStatus() == ReceiptStatus.DELETED
                || receipt.getReceiptType() == ReceiptType.ENTRY_CASH || receipt.getReceiptType() == ReceiptType.PAY_CASH) {
            menu.findItem(ViewIds.action_print).setVisible(false);
        }
        // Recreation is offered only for a rejected receipt that has not already been recreated,
        // that is, one whose recreated receipt id is null.
        if (receipt == null || receipt.getStatus() != ReceiptStatus.REJECTED || receipt.getRecreatedReceiptId() != null) {
            menu.findItem(ViewIds.action_recreate).setVisible(false);
        }
    }

    /**
     * Implemented by the host activity; onOptionsItemSelected casts callbackHost to this type for
     * the print and recreate actions, passing the receipt id as a string.
     */
    public interface ReceiptActionListener {

        void onPrintRequested(String receiptId);
        void onRecreateRequested(String receiptId);
    }

}
