/*
 * A form fragment for entering one receipt item: name, price, quantity, a computed total sum, VAT
 * rate, calculation method and payment subject. onViewCreated binds the views, sets defaults,
 * attaches listeners and then restores the saved name, quantity and VAT, in that order because
 * each step uses fields set by the step before it. Edits to price or quantity and the plus and
 * minus buttons recompute the total as price times quantity, held back while the total field
 * itself has focus, which focusedField tracks from the focus listeners. The add button, or Done on
 * the quantity keyboard, validates the form, builds a ReceiptItem and hands it to the host through
 * ReceiptItemListener.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.melrinia.cashdesk.mobile.models.CalculationMethod;
import com.melrinia.cashdesk.mobile.models.EnumVat;
import com.melrinia.cashdesk.mobile.models.PaymentSubject;
import com.melrinia.cashdesk.mobile.models.Permission;
import com.melrinia.cashdesk.mobile.models.ReceiptItem;
import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;

import adapter.DefaultLabelProvider;
import formatter.VatFormatter;
import app.filter.MaxLengthFilter;
import app.filter.NoDotFilter;
import app.filter.SimpleTextWatcher;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.util.AndroidUtils;
import app.util.CommonUtils;
import app.util.FormValidators;
import app.util.MoneyFormat;
import app.util.MoneyMath;
import app.util.RxUtils;
import widget.ChoiceSpinner;
import ui.Permissions;

public class MsposCreateReceiptItemFragment extends BaseInputFragment {
    private TextInputLayout nameLayout;
    private TextInputLayout priceLayout;
    private TextInputLayout totalSumLayout;
    private TextInputLayout quantityLayout;
    private Button minusButton;
    private Button plusButton;
    private TextInputLayout vatLayout;
    private ChoiceSpinner<EnumVat> vatAdapter;
    private TextInputLayout calculationMethodLayout;
    private ChoiceSpinner<CalculationMethod> calculationMethodAdapter;
    private TextInputLayout paymentSubjectLayout;
    private ChoiceSpinner<PaymentSubject> paymentSubjectAdapter;
    private Button addButton;
    private ReceiptItem receiptItem;

    /**
     * Records which of the three amount fields has focus, or null after one loses it;
     * updateTotalSum reads it so that it does not overwrite the total while the user is editing
     * that field.
     */
    private CurrentFocus focusedField = CurrentFocus.PRICE;

    private enum CurrentFocus {
        PRICE, TOTAL_SUM, QUANTITY
    }

    /**
     * The host held in callbackHost must implement this, because createReceiptItem casts it to
     * deliver the finished item.
     */
    public interface ReceiptItemListener {
        void onReceiptItemReady(ReceiptItem item);
    }

    @Override
    protected String getTitle() {
        return getResources().getString(ResourceIds.createReceiptItemTitle);
    }

    @Override
    protected int getNavigationIconRes() {
        return DrawableIds.navigationIcon;
    }

    @Override
    public int getNavigationIconOverride() {
        return DrawableIds.navigationIcon;
    }

    /**
     * The arguments are an empty Bundle; the fragment takes no input values.
     */
    public static MsposCreateReceiptItemFragment newInstance() {
        final MsposCreateReceiptItemFragment fragment = new MsposCreateReceiptItemFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        View view = inflater.inflate(LayoutIds.fragmentContainer, container, false);
        // The form is inflated into the contentContainer of the shared container layout, and that
        // container layout is what the method returns; the two-argument inflate attaches the form
        // to contentContainer.
        inflater.inflate(LayoutIds.fragmentCreateReceiptItem, (ViewGroup) view.findViewById(ViewIds.contentContainer));
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only name, quantity and VAT are saved, under the keys read back in onViewCreated; VAT is
        // stored by its name and looked up again with EnumVat.findFromName.
        outState.putString("textInputName", nameLayout.getEditText().getText().toString());
        outState.putString("textInputQuantity", quantityLayout.getEditText().getText().toString());
        outState.putString("adapterVat", vatAdapter.getSelected().getName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view's throttled clicks go to a handler that does nothing; the subscription is
        // kept through addDisposable with the others.
        addDisposable(RxUtils.clicksThrottled(view).subscribe(MsposCreateReceiptItemFragment::onViewShown));
        // bindViews must come first because initDefaults and setupListeners read the bound fields;
        // initDefaults must come before the restore so that the saved quantity and VAT replace the
        // defaults of 1 and VAT_20.
        bindViews(view);
        initDefaults();
        setupListeners();
        // Listeners are attached by now, so setting the restored quantity also fires its text
        // watcher and recomputes the total.
        if (savedInstanceState != null) {
            nameLayout.getEditText().setText(savedInstanceState.getString("textInputName"));
            quantityLayout.getEditText().setText(savedInstanceState.getString("textInputQuantity"));
            vatAdapter.setSelected(EnumVat.findFromName(savedInstanceState.getString("adapterVat")));
        }
    }

    @Override
    protected void onMenuInflated(Menu menu) {
        super.onMenuInflated(menu);
        // The remove item is shown only when the current user holds RECEIPTS_ITEM_REMOVE.
        menu.findItem(ViewIds.menuItemRemove).setVisible(Permissions.hasCurrentPermission(Permission.RECEIPTS_ITEM_REMOVE));
    }

    private void setupListeners() {
        priceLayout.getEditText().setOnFocusChangeListener(this::onPriceFocusChanged);
        quantityLayout.getEditText().setOnFocusChangeListener(this::onQuantityFocusChanged);
        // Losing focus clears focusedField, so updateTotalSum may write the total again.
        totalSumLayout.getEditText().setOnFocusChangeListener((v, hasFocus) ->
                focusedField = hasFocus ? CurrentFocus.TOTAL_SUM : null);
        priceLayout.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateTotalSum();
            }
        });
        quantityLayout.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateTotalSum();
            }
        });
        // Done on the quantity keyboard is routed to the add button.
        quantityLayout.getEditText().setOnEditorActionListener(this::onEditorAction);
        addDisposable(RxUtils.clicksThrottled(
                minusButton).subscribe(this::onMinusClicked));
        addDisposable(RxUtils.clicksThrottled(
                plusButton).subscribe(this::onPlusClicked));
        // This listener is on the TextInputLayout; the quantity EditText reaches the same keyboard
        // handling through onQuantityFocusChanged.
        quantityLayout.setOnFocusChangeListener(this::onKeyboardFocusChanged);
        addDisposable(RxUtils.clicksThrottled(
                addButton).subscribe(this::onAddClicked));
        FormValidators.clearErrorOnChange(priceLayout);
        FormValidators.clearErrorOnChange(quantityLayout);
    }

    private void bindViews(View view) {
        nameLayout = view.findViewById(ViewIds.textInputName);
        priceLayout = view.findViewById(ViewIds.textInputPrice);
        totalSumLayout = view.findViewById(ViewIds.textInputTotalSum);
        quantityLayout = view.findViewById(ViewIds.textInputQuantity);
        minusButton = view.findViewById(ViewIds.buttonMinus);
        plusButton = view.findViewById(ViewIds.buttonPlus);
        vatLayout = view.findViewById(ViewIds.textInputVat);
        calculationMethodLayout = view.findViewById(ViewIds.textInputCalculationMethod);
        paymentSubjectLayout = view.findViewById(ViewIds.textInputPaymentSubject);
        addButton = view.findViewById(ViewIds.buttonAdd);
    }

    /**
     * Both blank checks run before stopping because |= does not short-circuit, so price and
     * quantity can show their errors at the same time. If either fails, receiptItem is left as an
     * empty new object and no callback is made. Otherwise the fields and the three spinner choices
     * fill the item, which is passed to callbackHost; a host that does not implement
     * ReceiptItemListener makes the cast throw ClassCastException.
     */
    private void createReceiptItem() {
        receiptItem = new ReceiptItem();
        boolean errorFields = false;
        errorFields |= FormValidators.checkBlank(priceLayout, getString(ResourceIds.fieldRequired));
        errorFields |= FormValidators.checkBlank(quantityLayout, getString(ResourceIds.fieldRequired));
        if (errorFields)
            return;
        receiptItem.setDescription(nameLayout.getEditText().getText().toString());
        // Price and quantity use two different MoneyMath parsers, the same pair that
        // updateTotalSum uses.
        receiptItem.setPrice(MoneyMath.parseOrZero(2, priceLayout.getEditText().getText().toString()));
        receiptItem.setQuantity(MoneyMath.parseMoney(quantityLayout.getEditText().getText().toString()));
        receiptItem.setVatValue(vatAdapter.getSelected().getValue());
        receiptItem.setCalculationMethod(calculationMethodAdapter.getSelected());
        receiptItem.setPaymentSubject(paymentSubjectAdapter.getSelected());
        ((ReceiptItemListener) callbackHost).onReceiptItemReady(receiptItem);
    }

    /**
     * Recomputes the total as price times quantity. Example: a price of 12.50 and a quantity of 3
     * give 37.50 through productScaled2, and that value is written only if it differs from the
     * total already shown and the total field does not have focus.
     */
    private void updateTotalSum() {
        BigDecimal price = null;
        if (!CommonUtils.isEmpty(priceLayout.getEditText().getText().toString()))
            price = MoneyMath.parseOrZero(2, priceLayout.getEditText().getText().toString());
        // An empty price clears the total, except while the user is typing in the total field.
        if (price == null) {
            if (focusedField != CurrentFocus.TOTAL_SUM)
                totalSumLayout.getEditText().setText("");
            return;
        }
        // An empty quantity leaves the total already shown in place rather than clearing it.
        if (!CommonUtils.isNotEmpty(quantityLayout.getEditText().getText().toString())) {
            return;
        }
        BigDecimal newTotalSum = MoneyMath.productScaled2(price, MoneyMath.parseMoney(
                quantityLayout.getEditText().getText().toString()));
        // An empty total counts as zero, so any nonzero product gets written. BigDecimal.equals
        // compares scale as well as value, so 37.5 and 37.50 count as different.
        BigDecimal oldTotalSum = CommonUtils.isEmpty(totalSumLayout.getEditText().getText().toString()) ? BigDecimal.ZERO :
                MoneyMath.parseScaled(2, totalSumLayout.getEditText().getText().toString());
        if (!oldTotalSum.equals(newTotalSum)
                && focusedField != CurrentFocus.TOTAL_SUM) {
            totalSumLayout.getEditText().setText(MoneyFormat.formatAmountTwoDecimals(newTotalSum));
        }
    }

    /**
     * Called from initDefaults only when the price field starts out empty.
     */
    private void makeTotalSumEditable() {
        totalSumLayout.getEditText().setFocusable(true);
        totalSumLayout.getEditText().setFocusableInTouchMode(true);
    }

    private void initDefaults() {
        vatAdapter = new ChoiceSpinner<>(EnumVat.values(), vatLayout, new VatFormatter());
        calculationMethodAdapter = new ChoiceSpinner<>(CalculationMethod.values(),
                calculationMethodLayout, CalculationMethod::getDescription);
        paymentSubjectAdapter = new ChoiceSpinner<>(PaymentSubject.values(),
                paymentSubjectLayout, new DefaultLabelProvider<>());
        vatAdapter.setSelected(EnumVat.VAT_20);
        calculationMethodAdapter.setSelected(CalculationMethod.FULL_PAY);
        paymentSubjectAdapter.setSelected(PaymentSubject.PRODUCT);
        // On a fresh view the price is empty, so the price field takes focus and the total field
        // is made focusable for direct entry.
        if (priceLayout.getEditText().getText().toString().length() == 0) {
            priceLayout.getEditText().requestFocus();
            makeTotalSumEditable();
        }
        // Quantity starts at 1. setupListeners has not run yet, so this does not trigger
        // updateTotalSum.
        quantityLayout.getEditText().setText("1");
        quantityLayout.getEditText().setFilters(new InputFilter[] { new NoDotFilter(), new MaxLengthFilter(6) });
        addButton.setText(ResourceIds.add);
    }

    private void onPriceFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            focusedField = CurrentFocus.PRICE;
        } else
            focusedField = null;
    }

    /**
     * Shows or hides the keyboard the same way as the layout's listener, then records QUANTITY or
     * clears focusedField.
     */
    private void onQuantityFocusChanged(View view, boolean hasFocus) {
        onKeyboardFocusChanged(view, hasFocus);
        if (hasFocus) {
            focusedField = CurrentFocus.QUANTITY;
        } else
            focusedField = null;
    }

    /**
     * Returning false leaves the action unconsumed, so the editor's default Done handling still
     * runs after the add click.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            addButton.performClick();
        }
        return false;
    }

    /**
     * Steps the quantity down by one through FormValidators.normalizeDecimalInput, then recomputes
     * the total right away.
     */
    private void onMinusClicked(Object event) {
        FormValidators.normalizeDecimalInput(quantityLayout, false,
                BigDecimal.ONE.negate());
        updateTotalSum();
    }

    private void onPlusClicked(Object event) {
        FormValidators.normalizeDecimalInput(quantityLayout, false,
                BigDecimal.ONE);
        updateTotalSum();
    }

    /**
     * Gaining focus toggles the keyboard through AndroidUtils.toggleKeyboard; losing focus hides
     * the keyboard for the view that lost it.
     */
    private void onKeyboardFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            AndroidUtils.toggleKeyboard(getContext());
        } else {
            AndroidUtils.hideKeyboardForView(view);
        }
    }

    private void onAddClicked(Object event) {
        createReceiptItem();
    }

    // Swallows clicks on the root view
    private static void onViewShown(Object event) {
    }

}
