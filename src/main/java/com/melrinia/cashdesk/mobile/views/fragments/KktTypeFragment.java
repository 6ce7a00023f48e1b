/*
 * Lets the user pick a KKT type from a list built for the current device, then passes the chosen
 * type to the host through KktTypeListener when the next button is clicked. onCreateView puts the
 * type content into the shared fragment container. onViewCreated then binds the views, subscribes
 * to the next button, fills the selector and hides the progress view. The selector is only created
 * in setupTabs, after the next-button subscription. This works because the subscription reads the
 * selector only when a click arrives, and by then setupTabs has run.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;

import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import java.util.LinkedList;
import java.util.List;

import widget.ChoiceSpinner;
import app.util.CommonUtils;
import app.util.RxUtils;
import renderers.KktTypeRenderer;

public class KktTypeFragment extends BaseInputFragment {
    private ChoiceSpinner kktTypeSelector;
    private TextInputLayout kktTypeLayout;
    private View progressView;
    private ViewPager pager;
    private TabLayout tabLayout;

    /**
     * Makes the type field's edit text non-focusable, so the value can't be typed and changes only
     * through the selector built in setupTabs. The fields set here are used later by setupTabs and
     * hideProgress.
     */
    private void bindViews(View view) {
        kktTypeLayout = (TextInputLayout) view.findViewById(ViewIds.kktTypeInput);
        kktTypeLayout.getEditText().setFocusable(false);
        progressView = view.findViewById(ViewIds.progress);
        pager = (ViewPager) view.findViewById(ViewIds.pager);
        tabLayout = (TabLayout) view.findViewById(ViewIds.tabs);

    }

    public static KktTypeFragment newInstance() {
        KktTypeFragment fragment = new KktTypeFragment();
        return fragment;
    }

    /**
     * FISCAL_PROCESSING is always added first, and the device checks then append their types in
     * this fixed order. On a Sunmi device that matches no other check, for example, the list is
     * [FISCAL_PROCESSING, MSPOS]. A device that passes several checks gets several extra entries.
     */
    private void setupTabs() {
        List<KktType> choiceList = new LinkedList<>();
        choiceList.add(KktType.FISCAL_PROCESSING);
        if (CommonUtils.isWizarposDevice()) {
            choiceList.add(KktType.SALUT);
        }
        if (CommonUtils.isSunmiDevice()) {
            choiceList.add(KktType.MSPOS);
        }
        if (CommonUtils.isKs8223Device()) {
            choiceList.add(KktType.AZUR_POS);
        }
        // Vanstone and Armax devices both map to BELNERIX. The single combined check adds it at
        // most once, even if both tests are true.
        if (CommonUtils.isVanstoneDevice() || CommonUtils.isArmaxDevice()) {
            choiceList.add(KktType.BELNERIX);
        }
        if (CommonUtils.isShtrihOrMidDevice()) {
            choiceList.add(KktType.SHTRIH_M);
        }
        if (CommonUtils.isPrinetecDevice()) {
            choiceList.add(KktType.PRINETEC);
        }
        kktTypeSelector = new ChoiceSpinner(choiceList, kktTypeLayout, new KktTypeRenderer(getActivity()));
        // The default is element 0, which always exists because FISCAL_PROCESSING is added
        // unconditionally.
        kktTypeSelector.setSelectedItem(choiceList.get(0));
        // Passing true as the second argument makes the tabs follow later changes to the pager's
        // adapter.
        tabLayout.setupWithViewPager(pager, true);
    }

    private void bindNextClick(View view) {
        // Clicks are throttled, and the subscription goes through addDisposable with the
        // fragment's other subscriptions. The host must implement KktTypeListener, or the cast
        // throws ClassCastException on the first click.
        addDisposable(RxUtils.clicksThrottled(view.findViewById(ViewIds.nextButton)).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                ((KktTypeListener) callbackHost).onKktTypeSelected((KktType) kktTypeSelector.getSelectedItem());
            }
        }));
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return super.isHomeAsUpEnabled();
    }

    @Override
    protected String getSubtitle() {
        return super.getSubtitle();
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.kktTypeTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The outer container is inflated without attaching to the parent. The type content is
        // then inflated straight into its contentContainer, because passing a root with no attach
        // flag attaches it.
        View view = inflater.inflate(StringIds2.fragmentContainer, container, false);
        inflater.inflate(StringIds2.kktTypeContent,
                (ViewGroup) view.findViewById(ViewIds.contentContainer));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addDisposable(RxUtils.clicksThrottled(view).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                // swallows clicks on the root view
            }
        }));
        // bindViews must run before setupTabs and hideProgress, because those two use the layout,
        // pager, tab and progress fields it sets.
        bindViews(view);
        bindNextClick(view);
        setupTabs();
        hideProgress();
    }

    /**
     * Implemented by the host that callbackHost refers to. It receives the type selected at the
     * moment the next button is clicked.
     */
    public interface KktTypeListener {
        public void onKktTypeSelected(KktType type);
    }
}
