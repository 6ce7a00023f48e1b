/*
 * Lets the user fill in a correction receipt and send it to the cash register. onCreate runs
 * findViews, which locks the choice fields against typing, then setupSpinners, which fills them
 * with defaults, then bindEvents, which wires the details toggle, the document date picker, error
 * clearing and submit. Submit checks the required fields, parses the amount and hands all values
 * to CorrectionReceiptTask; a sticky KktTask.TaskResult clears the amount and shows a snackbar.
 * Selections, texts and the picked date survive recreation through matching Bundle keys in
 * onSaveInstanceState and onRestoreInstanceState.
 */
package com.melrinia.cashdesk.mobile.views;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageSwitcher;

import androidx.fragment.app.FragmentManager;

import app.cardpay.azur.DatePickerFragment;
import app.filter.SimpleTextWatcher;
import resources.AnimIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.task.BaseAsyncTask;
import app.task.CorrectionReceiptTask;
import app.task.KktTask;
import app.util.AndroidUtils;
import app.util.DateFormats;
import app.util.DecimalInputFilter;
import app.util.FormValidators;
import app.util.Logger;
import app.util.MoneyMath;
import app.util.RxUtils;
import app.util.SnackbarUtils;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.enums.CorrectionReason;
import com.melrinia.cashdesk.mobile.models.CorrectionPaymentType;
import com.melrinia.cashdesk.mobile.models.EnumVat;
import com.melrinia.cashdesk.mobile.models.ReceiptType;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;
import com.melrinia.cashdesk.mobile.views.custom_views.CashInputView;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import animation.AnimationHelper;

import widget.ChoiceSpinner;

import formatter.CorrectionPaymentTypeFormatter;
import formatter.TaxSystemCodeFormatter;
import formatter.VatFormatter;

import ui.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Окно коррекции чека ККТ<p>
 * Используется для работы с содержимым экрана
 * {@link LayoutIds#activity_pos_kass_correction}
 */

public class MsposCorrectionActivity extends BaseActivity implements DatePickerFragment.OnDateChosenListener {
    private TextInputLayout reasonLayout;
    private ChoiceSpinner reasonSpinner;

    private TextInputLayout documentDateLayout;
    private TextInputLayout documentNumberLayout;

    private View detailsPanel;
    private TextInputLayout taxSystemLayout, receiptTypeLayout;
    private ChoiceSpinner taxSystemSpinner, receiptTypeSpinner;

    private TextInputLayout paymentTypeLayout;
    private ChoiceSpinner paymentTypeSpinner;

    /**
     * Copy of all EnumVat values backing the VAT spinner; its first entry is the default.
     */
    private List vatList;
    private TextInputLayout vatLayout;
    private ChoiceSpinner vatSpinner;

    private TextInputLayout amountLayout;
    private CashInputView amountInput;

    /**
     * When true, submit also requires the document date and number.
     */
    private boolean hasDocumentFields;

    private Button submitButton;
    /**
     * Null until a date is picked or restored.
     */
    private Calendar documentDate;

    /**
     * Clickable view that expands or collapses detailsPanel and flips the arrow shown in
     * animationSwitcher.
     */
    private View submitTrigger;
    private ImageSwitcher animationSwitcher;

    private void bindEvents() {
        final Animation in = AnimationUtils.loadAnimation(this, AnimIds.switch_in);
        final Animation out = AnimationUtils.loadAnimation(this, AnimIds.switch_out);
        Consumer<Object> lamda = new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                // Alternates the in-animation: if one is set and it is not out, out is used next,
                // otherwise in; with none set at first, clicks use in, then out, then in again.
                if (animationSwitcher.getInAnimation() != null && !animationSwitcher.getInAnimation().equals(out)) {
                    animationSwitcher.setInAnimation(out);
                } else {
                    animationSwitcher.setInAnimation(in);
                }
                // Shows the switcher's other image, flipping the arrow.
                animationSwitcher.showNext();

                // GONE means the panel is collapsed, so the click expands it; any other state
                // collapses it.
                if (detailsPanel.getVisibility() == View.GONE) {
                    AnimationHelper.expand(detailsPanel, MsposCorrectionActivity.this);
                } else {
                    AnimationHelper.collapse(detailsPanel, MsposCorrectionActivity.this);
                }
            }
        };
        addDisposable(RxUtils.clicksThrottled(submitTrigger).subscribe(lamda));

        lamda = new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                showDocumentDatePicker();
            }
        };
        addDisposable(RxUtils.clicksThrottled(documentDateLayout.getEditText())
                .subscribe(lamda));

        // Each watched field drops its error as soon as its text changes, so an error shown by
        // submit lasts only until the user edits that field.
        FormValidators.clearErrorOnChange(amountLayout);
        documentDateLayout.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                documentDateLayout.setError(null);
            }
        });
        documentNumberLayout.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                documentNumberLayout.setError(null);
            }

        });

        lamda = new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                // The spinner holds description strings, so the type is found by description and
                // then looked up again by its code.
                ReceiptType receiptType = ReceiptType.fromCode(ReceiptType.fromDescription((String) receiptTypeSpinner.getSelected()).code);

                String emptyWarn = getString(StringIds.error_empty_field);
                // Each check returns true when it flagged its field; |= always evaluates the right
                // side, so every blank field shows the error at once, not only the first.
                boolean hasErrors = FormValidators.checkBlank(receiptTypeLayout, emptyWarn);
                hasErrors |= FormValidators.checkBlank(taxSystemLayout, emptyWarn);
                hasErrors |= FormValidators.checkBlank(paymentTypeLayout, emptyWarn);
                hasErrors |= FormValidators.checkBlank(vatLayout, emptyWarn);
                hasErrors |= FormValidators.checkBlank(amountLayout, emptyWarn);
                if (hasDocumentFields) {
                    hasErrors |= FormValidators.checkBlank(documentDateLayout, emptyWarn);
                    hasErrors |= FormValidators.checkBlank(documentNumberLayout, emptyWarn);
                }
                if (!hasErrors) {
                    AndroidUtils.hideKeyboard(MsposCorrectionActivity.this);
                    // Stays null when parsing throws, which skips the task and leaves the
                    // invalid-amount error on the field.
                    BigDecimal correctionAmount = null;
                    try {
                        // Parsed with scale 2; empty text cannot get here, since checkBlank has
                        // already rejected it.
                        correctionAmount = MoneyMath.parseOrZero(2, amountLayout.getEditText().getText().toString());
                    } catch (Exception e) {
                        Logger.logThrowable(e);
                        amountLayout.setError(getString(StringIds.error_invalid_amount));
                    }
                    if (correctionAmount != null) {
                        BaseAsyncTask task;
                        // The document date is sent as 0 when none has been picked. The reason is
                        // looked up by the field's description text, which is also the comment.
                        String reasonText = reasonLayout.getEditText().getText().toString();
                        // Spinner selections come back as plain objects and are cast to the types
                        // the task expects; the arguments are positional.
                        task = new CorrectionReceiptTask(correctionAmount, receiptType, (CorrectionPaymentType) paymentTypeSpinner.getSelected(),
                                (EnumVat) vatSpinner.getSelected(), CorrectionReason.fromDescription(reasonText), reasonText,
                                documentDate == null ? 0L : documentDate.getTimeInMillis(), documentNumberLayout.getEditText().getText().toString(),
                                (TaxSystemCode) taxSystemSpinner.getSelected(), true);
                        task.runAsync();
                    }
                }
            }
        };
        addDisposable(RxUtils.clicksThrottled(submitButton).subscribe(lamda));
    }

    private void showDocumentDatePicker() {
        FragmentManager fm = getSupportFragmentManager();
        // The picker opens without a default or a limit, and its choice arrives through
        // onDateChosen.
        DatePickerFragment.newInstance().show(fm, DatePickerFragment.class.getName());
    }

    private void setupSpinners() {
        // Only the two correction types are offered, as description strings, and the first,
        // CORRECTION_SALE, is preselected.
        List<String> receiptTypes = new ArrayList<>();
        receiptTypes.add(ReceiptType.CORRECTION_SALE.description);
        receiptTypes.add(ReceiptType.CORRECTION_PURCHASE.description);
        receiptTypeSpinner = new ChoiceSpinner(receiptTypes, receiptTypeLayout);
        receiptTypeSpinner.setSelected(receiptTypes.get(0));

        taxSystemSpinner = new ChoiceSpinner(TaxSystemCode.values(), taxSystemLayout, new TaxSystemCodeFormatter());
        // The first tax system from App is preselected only when the list is not empty; otherwise
        // nothing is selected, which onSaveInstanceState stores as null.
        if (App.getInstance().getTaxSystems().size() > 0) {
            taxSystemSpinner.setSelected((TaxSystemCode) App.getInstance().getTaxSystems().get(0));
        }

        // Reasons are description strings defaulting to BY_PRECEPT; submit turns the text back
        // into a CorrectionReason and also sends it as is.
        reasonSpinner = new ChoiceSpinner(CorrectionReason.getDescriptionList(), reasonLayout);
        reasonSpinner.setSelected(CorrectionReason.BY_PRECEPT.getDescription());

        paymentTypeSpinner = new ChoiceSpinner(Arrays.asList(CorrectionPaymentType.values()), paymentTypeLayout,
                new CorrectionPaymentTypeFormatter());
        paymentTypeSpinner.setSelected(CorrectionPaymentType.CASH);

        // Copied into an ArrayList, which unlike the fixed-size Arrays.asList view can change
        // size; the cast below relies on that type.
        vatList = new ArrayList(Arrays.asList(EnumVat.values()));
        vatSpinner = new ChoiceSpinner((ArrayList) vatList, vatLayout, new VatFormatter());
        vatSpinner.setSelected((EnumVat) vatList.get(0));
    }

    private void findViews() {
        receiptTypeLayout = (TextInputLayout) findViewById(ViewIds.text_input_receipt_type);
        taxSystemLayout = (TextInputLayout) findViewById(ViewIds.text_input_tax_system);
        reasonLayout = (TextInputLayout) findViewById(ViewIds.text_input_correction_reason);

        submitTrigger = findViewById(ViewIds.details_toggle);
        animationSwitcher = (ImageSwitcher) findViewById(ViewIds.image_switcher_arrow);
        detailsPanel = findViewById(ViewIds.details_panel);
        documentDateLayout = (TextInputLayout) findViewById(ViewIds.text_input_document_date);
        documentNumberLayout = (TextInputLayout) findViewById(ViewIds.text_input_document_number);
        paymentTypeLayout = (TextInputLayout) findViewById(ViewIds.text_input_payment_type);
        vatLayout = (TextInputLayout) findViewById(ViewIds.text_input_vat);

        // Each choice field gets no key listener, no input type and no focus, so the keyboard
        // cannot edit its text.
        taxSystemLayout.getEditText().setKeyListener(null);
        taxSystemLayout.getEditText().setInputType(InputType.TYPE_NULL);
        taxSystemLayout.getEditText().setFocusable(false);

        receiptTypeLayout.getEditText().setKeyListener(null);
        receiptTypeLayout.getEditText().setInputType(InputType.TYPE_NULL);
        receiptTypeLayout.getEditText().setFocusable(false);

        reasonLayout.getEditText().setKeyListener(null);
        reasonLayout.getEditText().setInputType(InputType.TYPE_NULL);
        reasonLayout.getEditText().setFocusable(false);

        paymentTypeLayout.getEditText().setKeyListener(null);
        paymentTypeLayout.getEditText().setInputType(InputType.TYPE_NULL);
        paymentTypeLayout.getEditText().setFocusable(false);

        vatLayout.getEditText().setKeyListener(null);
        vatLayout.getEditText().setInputType(InputType.TYPE_NULL);
        vatLayout.getEditText().setFocusable(false);

        amountLayout = (TextInputLayout) findViewById(ViewIds.text_input_amount);
        amountInput = (CashInputView) findViewById(ViewIds.cash_input_view);
        submitButton = (Button) findViewById(ViewIds.button_submit);

        // The filter's second argument, 2, matches the scale used when submit parses the amount.
        amountLayout.getEditText().setFilters(new InputFilter[]{new DecimalInputFilter(null, 2)});
        // The cash input view is attached to the amount layout's own EditText.
        amountInput.setEditText(amountLayout.getEditText());
    }

    @Override
    public void onDateChosen(Calendar date) {
        // Keeps the full Calendar for submit and shows it in the dotted date format; setting the
        // text also clears the field's error through its watcher.
        documentDate = date;
        documentDateLayout.getEditText().setText(DateFormats.dottedDateFormat().format(date.getTime()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The generic container layout is set first and the correction form is inflated into its
        // content_container, so findViews can only run after that.
        setContentView(LayoutIds.activity_container);
        LayoutInflater inflater = getLayoutInflater();

        // Инициализируем правильный контент окна коррекции для ККТ
        inflater.inflate(LayoutIds.activity_pos_kass_correction,
                (ViewGroup) findViewById(ViewIds.content_container));

        setupToolbar(getString(StringIds.correction_title)).setNavigationIcon(DrawableIds.ic_arrow_back_black_24px);
        findViews();

        // setupSpinners needs the layouts found by findViews, and bindEvents needs the spinners it
        // creates.
        setupSpinners();
        bindEvents();
        AndroidUtils.toggleKeyboard(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onKkmCash(KktTask.TaskResult taskResult) {
        EventBus.getDefault().removeStickyEvent(taskResult);
        // Only the amount is cleared; all other fields keep their values for the next correction.
        amountLayout.getEditText().setText(null);
        SnackbarUtils.showShortSnackbar(this, getResources().getString(StringIds.move_data_msg));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the spinners already exist; each key mirrors one written in
        // onSaveInstanceState.
        receiptTypeSpinner.setSelected(savedInstanceState.getString("adapterReceiptTypes"));
        String taxSystemName = savedInstanceState.getString("adapterTaxSystem");
        // The tax system is saved by enum name and is null when none was selected, so it is
        // restored only when present.
        if (taxSystemName != null) {
            taxSystemSpinner.setSelected(TaxSystemCode.valueOf(taxSystemName));
        }
        paymentTypeSpinner.setSelected(CorrectionPaymentType.fromType(savedInstanceState.getString("adapterPaymentTypes")));
        vatSpinner.setSelected(EnumVat.findFromName(savedInstanceState.getString("adapterVat")));
        amountLayout.getEditText().setText(savedInstanceState.getString("textInputAmount"));

        reasonSpinner.setSelected(savedInstanceState.getString("adapterCorrectionReasons"));
        documentDateLayout.getEditText().setText(savedInstanceState.getString("textInputDocumentDate"));
        // The picked date is restored from milliseconds only if one was saved; otherwise
        // documentDate stays null.
        if (savedInstanceState.containsKey("documentDateMillis")) {
            documentDate = Calendar.getInstance();
            documentDate.setTimeInMillis(savedInstanceState.getLong("documentDateMillis"));
        }
        documentNumberLayout.getEditText().setText(savedInstanceState.getString("textInputDocumentNumber"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("adapterReceiptTypes", (String) receiptTypeSpinner.getSelected());
        // Enum selections are stored as strings: the tax system by name, the payment type by
        // getType and VAT by getName, each read back by the matching lookup on restore.
        outState.putString("adapterTaxSystem", taxSystemSpinner.getSelected() != null ?
                ((TaxSystemCode) taxSystemSpinner.getSelected()).name()
                : null);
        outState.putString("adapterPaymentTypes", paymentTypeSpinner.getSelected() != null ?
                ((CorrectionPaymentType) paymentTypeSpinner.getSelected()).getType()
                : null);
        outState.putString("adapterVat", ((EnumVat) vatSpinner.getSelected()).getName());
        outState.putString("textInputAmount", amountLayout.getEditText().getText().toString());

        outState.putString("adapterCorrectionReasons", (String) reasonSpinner.getSelected());
        outState.putString("textInputDocumentDate", documentDateLayout.getEditText().getText().toString());
        // The key is written only for a picked date, which is what containsKey checks on restore.
        if (documentDate != null) {
            outState.putLong("documentDateMillis", documentDate.getTimeInMillis());
        }
        outState.putString("textInputDocumentNumber", documentNumberLayout.getEditText().getText().toString());
    }
}
