/*
 * Lets the user pick a cash register model from a spinner bound to a text field, listing every
 * ShtrihModel value, and passes the chosen model's kktType to the host on submit. onViewCreated
 * binds the field, the submit button and the picker in that order. The picker needs the field to
 * be found already, while the submit handler reads the picker only when it is clicked.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.kkt.bean.shtrih.ShtrihModel;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import java.util.Arrays;
import java.util.LinkedList;

import listadapters.KktModelAdapter;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.FormValidators;
import app.util.RxUtils;
import widget.ChoiceSpinner;

public class KktModelFragment extends BaseInputFragment {

	private TextInputLayout kktLayout;
	private ChoiceSpinner kktPicker;

	private void bindKktField(final View view) {
		kktLayout = (TextInputLayout) view.findViewById(ViewIds.kktModel);
		// Not focusable, so the keyboard never opens; the value can be set only through the
		// picker.
		kktLayout.getEditText().setFocusable(false);
	}

	public static KktModelFragment newInstance() {
		return new KktModelFragment();
	}

	private void setupPicker() {
		// All enum values, in declaration order, are copied into a LinkedList, which becomes the
		// picker's choice list with its own adapter.
		final LinkedList<ShtrihModel> kktList = new LinkedList<>();
		kktList.addAll(Arrays.asList(ShtrihModel.values()));
		kktPicker = new ChoiceSpinner(kktList, kktLayout, new KktModelAdapter(getActivity()));
	}

	private void bindSubmit(final View view) {
		// Clicks are throttled, and the subscription is handed to addDisposable rather than kept
		// here.
		addDisposable(RxUtils.clicksThrottled(view.findViewById(ViewIds.submitButton)).subscribe(new Consumer<Object>() {
			@Override public void accept(final Object o) {
				// With nothing selected, the field shows the model-required error and nothing is
				// sent. Otherwise the selected item is cast back to ShtrihModel, and its kktType
				// goes to the host as a KktSelectListener.
				if (kktPicker.getSelectedItem() == null) {
					FormValidators.checkBlank(kktLayout, getString(ResourceIds.errorKktModel));
					return;
				}
				((KktSelectListener) callbackHost).onKktSelected(((ShtrihModel) kktPicker.getSelectedItem()).kktType);
			}
		}));
	}

	@Override
	protected String getSubtitle() {
		return getString(ResourceIds.kktModelSubtitle);
	}

	@Override
	protected String getTitle() {
		return getString(ResourceIds.kktModelTitle);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(StringIds2.containerLayout, container, false);
		final ViewGroup rootView = (ViewGroup) view.findViewById(ViewIds.contentContainer);
		inflater.inflate(StringIds2.kktModelLayout, rootView);
		return view;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Swallows clicks on the root view
		addDisposable(RxUtils.clicksThrottled(view).subscribe(new Consumer<Object>() {
			@Override
			public void accept(final Object o) {
			}
		}));
		bindKktField(view);
		bindSubmit(view);
		setupPicker();
	}

	public interface KktSelectListener {
		void onKktSelected(final KktType type);
	}
}
