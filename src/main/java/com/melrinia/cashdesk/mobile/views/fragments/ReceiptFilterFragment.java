/*
 * newInstance turns each filter list into its integer codes and stores them in the arguments
 * bundle. onViewCreated reads the codes back and builds one check box per enum constant in three
 * containers, recording each box in an insertion-ordered map. The apply button turns the maps back
 * into value lists through checked and passes them to the host. The host activity has to implement
 * FilterCallback, because both the apply click and navigateBack cast it to that type.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.util.RxUtils;

import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.models.ReceiptType;
import com.melrinia.cashdesk.mobile.models.SyncStatus;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Filter panel of the receipt history: one check box per receipt status, sync status and receipt
 * type, checked as the list filters them now. Applying hands the checked values to the host's
 * FilterCallback and closes the panel; the toolbar's back arrow cancels without a change.
 */
public class ReceiptFilterFragment extends BaseToolbarFragment {

    /**
     * Bundle keys for the three code lists; newInstance writes them and onViewCreated reads them,
     * so both sides have to use these same constants.
     */
    private static final String ARG_STATUSES = "RECEIPT_STATUSES_CODE";
    private static final String ARG_SYNC_STATUSES = "SYNC_STATUSES_CODE";
    private static final String ARG_TYPES = "RECEIPT_TYPES";

    /**
     * LinkedHashMap keeps insertion order, which is enum order as onViewCreated fills them, so
     * checked returns values in that order.
     */
    private final Map<ReceiptStatus, CheckBox> statusBoxes = new LinkedHashMap<>();
    private final Map<SyncStatus, CheckBox> syncBoxes = new LinkedHashMap<>();
    private final Map<ReceiptType, CheckBox> typeBoxes = new LinkedHashMap<>();

    /**
     * The filters travel as their codes, like ReceiptListFragment saves them.
     */
    public static ReceiptFilterFragment newInstance(List<ReceiptStatus> statusFilter, List<SyncStatus> syncFilter, List<ReceiptType> typeFilter) {
        // Looping over a null list throws NullPointerException; an empty list stores no codes,
        // which leaves every box of that group unchecked.
        ArrayList<Integer> statusCodes = new ArrayList<>();
        for (ReceiptStatus status : statusFilter) {
            statusCodes.add(status.code);
        }
        ArrayList<Integer> syncCodes = new ArrayList<>();
        for (SyncStatus status : syncFilter) {
            syncCodes.add(status.code);
        }
        ArrayList<Integer> typeCodes = new ArrayList<>();
        for (ReceiptType type : typeFilter) {
            typeCodes.add(type.code);
        }

        Bundle arguments = new Bundle();
        arguments.putIntegerArrayList(ARG_STATUSES, statusCodes);
        arguments.putIntegerArrayList(ARG_SYNC_STATUSES, syncCodes);
        arguments.putIntegerArrayList(ARG_TYPES, typeCodes);

        ReceiptFilterFragment fragment = new ReceiptFilterFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.receipt_filter_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_receipt_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Codes are matched with contains, so a duplicate code changes nothing and a code that no
        // constant has is ignored.
        List<Integer> statusCodes = getArguments().getIntegerArrayList(ARG_STATUSES);
        List<Integer> syncCodes = getArguments().getIntegerArrayList(ARG_SYNC_STATUSES);
        List<Integer> typeCodes = getArguments().getIntegerArrayList(ARG_TYPES);

        LinearLayout statusOptions = (LinearLayout) view.findViewById(R.id.statusOptions);
        // For example, passed codes [1, 3] check exactly the constants whose code is 1 or 3; all
        // other boxes start unchecked.
        for (ReceiptStatus status : ReceiptStatus.values()) {
            statusBoxes.put(status, addCheckBox(statusOptions, status.description, statusCodes.contains(status.code)));
        }

        LinearLayout syncOptions = (LinearLayout) view.findViewById(R.id.syncOptions);
        for (SyncStatus status : SyncStatus.values()) {
            // Sync statuses take their label from a string resource, not from a description field.
            syncBoxes.put(status, addCheckBox(syncOptions, getString(status.nameResId), syncCodes.contains(status.code)));
        }

        LinearLayout typeOptions = (LinearLayout) view.findViewById(R.id.typeOptions);
        for (ReceiptType type : ReceiptType.values()) {
            typeBoxes.put(type, addCheckBox(typeOptions, type.description, typeCodes.contains(type.code)));
        }

        // The host gets the checked values first, and only then is the back stack popped, so the
        // panel is still attached during the callback.
        addDisposable(RxUtils.clicksThrottled(view.findViewById(R.id.applyButton)).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                ((FilterCallback) getActivity()).onFiltersChanged(checked(statusBoxes), checked(syncBoxes), checked(typeBoxes));
                // This path closes the panel without calling onCancelRequested.
                getSupportFragmentManager().popBackStack();
            }
        }));
    }

    /**
     * Cancel is reported before the base class navigates back, and no filter values are passed.
     */
    @Override
    protected void navigateBack() {
        ((FilterCallback) getActivity()).onCancelRequested();
        super.navigateBack();
    }

    /**
     * Each box is appended in call order, so the on-screen order follows the enum order of the
     * loops.
     */
    private CheckBox addCheckBox(LinearLayout container, String label, boolean checked) {
        CheckBox checkBox = new CheckBox(container.getContext());
        checkBox.setText(label);
        checkBox.setChecked(checked);
        container.addView(checkBox);
        return checkBox;
    }

    /**
     * The values whose box is checked, in the order of the enum.
     */
    private static <T> List<T> checked(Map<T, CheckBox> boxes) {
        // Empty when no box is checked, so the host then receives an empty list, never null.
        List<T> values = new ArrayList<>();
        for (Map.Entry<T, CheckBox> entry : boxes.entrySet()) {
            if (entry.getValue().isChecked()) {
                values.add(entry.getKey());
            }
        }
        return values;
    }

    /**
     * Implemented by the host activity.
     */
    public interface FilterCallback {
        /**
         * Raw lists holding ReceiptStatus, SyncStatus and ReceiptType values in enum order, as
         * built by checked.
         */
        void onFiltersChanged(List statusFilter, List syncFilter, List typeFilter);

        void onCancelRequested();
    }
}
