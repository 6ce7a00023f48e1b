/*
 * Lets the user pick one card payment system from a fixed list and passes the choice to the host
 * through PaySystemSelectionListener. The view is the shared input layout, with the choice content
 * inflated into its content container. onViewCreated builds the list and binds it to a
 * ChoiceSpinner over the text input. The next button then hands the spinner's current selection to
 * callbackHost, which must implement the listener.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import arrayadapters.PaySystemArrayAdapter;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.CommonUtils;
import app.util.RxUtils;
import widget.ChoiceSpinner;

public class CardPaySystemFragment extends BaseInputFragment {

    public static CardPaySystemFragment newInstance() {
        return new CardPaySystemFragment();
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.paySystemChoiceTitle);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return super.isHomeAsUpEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The choice content is inflated straight into contentContainer and attached there, so
        // onViewCreated can find paySystemInput and nextButton from the root view.
        View view = inflater.inflate(StringIds2.inputFragment, container, false);
        inflater.inflate(StringIds2.paySystemChoiceContent,
                (ViewGroup) view.findViewById(ViewIds.contentContainer));
        return view;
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

        TextInputLayout inputLayout = (TextInputLayout) view.findViewById(ViewIds.paySystemInput);
        // Insertion order here is the order in which the entries appear in the spinner.
        final List<CardPaySystemType> paySystemTypes = new ArrayList<CardPaySystemType>();

        paySystemTypes.add(CardPaySystemType.IBOX_PRO);
        paySystemTypes.add(CardPaySystemType.SBERBANK);
        paySystemTypes.add(CardPaySystemType.PAY_ME);
        paySystemTypes.add(CardPaySystemType.MERCURIUS);
        paySystemTypes.add(CardPaySystemType.SKY_TECH);
        paySystemTypes.add(CardPaySystemType.DATAPHONE);
        paySystemTypes.add(CardPaySystemType.AZUR);
        paySystemTypes.add(CardPaySystemType.INGENICO);
        paySystemTypes.add(CardPaySystemType.RAIFFEISEN);
        paySystemTypes.add(CardPaySystemType.IBANK_SBP);
        paySystemTypes.add(CardPaySystemType.GALTATRA);

        // AZUR stays only on devices for which isKs8223Device returns true; remove(Object) drops
        // it by equality and keeps the remaining entries in order.
        if (!CommonUtils.isKs8223Device()) {
            paySystemTypes.remove(CardPaySystemType.AZUR);
        }

        final ChoiceSpinner spinner =
                new ChoiceSpinner(paySystemTypes, inputLayout, new PaySystemArrayAdapter(getActivity()));
        // The first entry, IBOX_PRO, is preselected, so a choice is set even if the user never
        // opens the spinner.
        spinner.setSelected(paySystemTypes.get(0));

        addDisposable(RxUtils.clicksThrottled(view.findViewById(ViewIds.nextButton))
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        PaySystemSelectionListener callback =
                                (PaySystemSelectionListener) callbackHost;
                         // Only reports the selection; closing this screen or moving on is left to
                         // the host.
                         callback.onPaySystemSelected((CardPaySystemType) spinner.getSelected());
                    }
                }));
    }


    public interface PaySystemSelectionListener {
        void onPaySystemSelected(CardPaySystemType paySystemType);
    }
}
