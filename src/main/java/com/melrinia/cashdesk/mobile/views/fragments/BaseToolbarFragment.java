/*
 * onViewCreated stores the root view and then builds the toolbar from the getter hooks: title,
 * subtitle, navigation icon, menu and drawer. onResume pushes the same title, subtitle and up flag
 * into the activity's support action bar. Subclasses change toolbar behaviour by overriding these
 * hooks rather than touching the toolbar. Helpers keep a card pay system in the arguments, tint
 * the status bar and collect subscriptions that are cleared with the view.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.util.AndroidUtils;

import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.views.AbstractActivityWithDrawer;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import json.JsonUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Base for fragments whose layout may contain R.id.toolbar. It configures that toolbar through the
 * overridable hooks below, keeps Rx subscriptions that are cleared when its view is destroyed and
 * on detach, and registers with
 * EventBus only while resumed.
 */
public abstract class BaseToolbarFragment extends Fragment {
    /**
     * Null when the layout has no R.id.toolbar, in which case getToolbar also returns null.
     */
    private Toolbar toolbar;
    /**
     * Created lazily by addDisposable, so it stays null for fragments that never subscribe.
     */
    private CompositeDisposable disposables;
    /**
     * Set in onViewCreated before the toolbar is configured.
     */
    public View rootView;
    /**
     * The status bar colour in place before the last setStatusBarColorCompat call, kept so
     * subclasses can restore it.
     */
    protected int savedStatusBarColor;

    private void setupToolbar(View container, Bundle savedInstanceState) {
        toolbar = (Toolbar) container.findViewById(R.id.toolbar);

        // Without a toolbar nothing below runs, including the drawer setup.
        if(toolbar == null)
            return;

        toolbar.getMenu().clear();

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return BaseToolbarFragment.this.onOptionsItemSelected(item);
            }
        });

        // Title and subtitle are set only when the hooks return non-null, so the toolbar otherwise
        // keeps what the layout gave it.
        if (getTitle() != null)
            toolbar.setTitle(getTitle());

        if(getSubtitle() != null)
            toolbar.setSubtitle(getSubtitle());

        // The navigation icon and back click exist only when isHomeAsUpEnabled is true. A non-zero
        // getNavigationIconOverride wins over getNavigationIconRes.
        if(isHomeAsUpEnabled()) {

            if(getNavigationIconOverride() == 0)
                toolbar.setNavigationIcon(getNavigationIconRes());
            else
                toolbar.setNavigationIcon(getNavigationIconOverride());

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateBack();
                }
            });
        }

        toolbar.getMenu().clear();
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return BaseToolbarFragment.this.onOptionsItemSelected(item);
            }
        });

        // A zero resource id means no menu. onMenuInflated receives the menu right after inflation
        // so subclasses can adjust its items.
        if (getMenuResId() != 0) {
            toolbar.inflateMenu(getMenuResId());
            onMenuInflated(toolbar.getMenu());
        }

        // setupDrawer also requires the activity to be an AbstractActivityWithDrawer, so
        // usesDrawer alone does not add a drawer.
        if (usesDrawer())
            setupDrawer(toolbar, savedInstanceState);
    }

    protected View findViewInRoot(int id) {
        // Returns null before onViewCreated has run.
        return rootView == null ? null : rootView.findViewById(id);
    }

    protected String getSubtitle(){
        return null;
    }

    protected String getTitle() {
        return null;
    }

    protected AppCompatActivity getAppCompatActivity() {
        // The cast throws ClassCastException if the host activity is not an AppCompatActivity, and
        // getSupportFragmentManager depends on it too.
        return (AppCompatActivity)getActivity();
    }

    protected int getMenuResId() {
        return 0;
    }

    protected int getNavigationIconRes() {
        return R.drawable.ic_arrow_back_white_24dp;
    }

    protected FragmentManager getSupportFragmentManager() {
        return getAppCompatActivity().getSupportFragmentManager();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    protected void setupDrawer(Toolbar toolbar, Bundle savedInstanceState) {

        // Any other activity is skipped without error, so subclasses may call this
        // unconditionally.
        if(!(getActivity() instanceof AbstractActivityWithDrawer))
            return;

        ((AbstractActivityWithDrawer)getActivity()).setupDrawer(toolbar, savedInstanceState);
    }

    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    protected boolean isEventBusEnabled() {
        return false;
    }

    /**
     * Non-zero picks the alternate enter and exit animations in BaseActivity.showFragment.
     */
    public int getAnimationType() {
        return 0;
    }

    /**
     * Zero means no override, and getNavigationIconRes is used instead.
     */
    public int getNavigationIconOverride() {
        return 0;
    }

    protected boolean usesDrawer() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // clear() disposes every subscription but leaves the container usable, so subscriptions
        // added for a new view still work.
        if(disposables != null)
            disposables.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Subscriptions added after onDestroyView are disposed here.
        if(disposables != null)
            disposables.clear();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must mirror onResume: isEventBusEnabled has to return the same value at both points so
        // each registration is undone.
        if(isEventBusEnabled())
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(isEventBusEnabled())
            EventBus.getDefault().register(this);

        // The cast assumes an AppCompatActivity. Without a support action bar the title and up
        // settings are skipped.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if (actionBar == null)
            return;

        // A null title or subtitle leaves the action bar showing whatever was set before.
        if (getTitle() != null)
            actionBar.setTitle(getTitle());

        if (getSubtitle() != null)
            actionBar.setSubtitle(getSubtitle());

        actionBar.setDisplayHomeAsUpEnabled(isHomeAsUpEnabled());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Hides the soft keyboard for this fragment's view when the screen stops.
        AndroidUtils.hideKeyboardForView(getView());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Consume clicks so they do not reach the views underneath
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // rootView is set first so hooks called from setupToolbar can already use findViewInRoot.
        rootView = view;
        setupToolbar(view, savedInstanceState);
    }

    protected void onMenuInflated(Menu menu) {}
    protected void navigateBack() {
        getActivity().onBackPressed();
    }
    protected void setStatusBarColorCompat(int color) {

        // On wide layouts the status bar and savedStatusBarColor are left unchanged.
        if(getResources().getBoolean(R.bool.wide_layout))
            return;

        final Window window = getActivity().getWindow();
        // The window must draw system bar backgrounds for setStatusBarColor to take effect.
        window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // A second call without restoring in between saves the colour the first call set, not the
        // original one.
        savedStatusBarColor = window.getStatusBarColor();
        window.setStatusBarColor(color);
    }

    /**
     * Keeps the card pay system a settings screen edits in the fragment's arguments, so a fragment
     * that the framework recreates (after a rotation or a process restore) still updates that
     * record instead of inserting a new one.
     */
    protected void keepCardPaySystem(CardPaySystem cardPaySystem) {
        // A fresh Bundle replaces any arguments set before, so keys from a newInstance factory are
        // dropped.
        Bundle arguments = new Bundle();
        arguments.putString("cardPaySystem", JsonUtils.toJson(cardPaySystem));
        setArguments(arguments);
    }

    /**
     * The card pay system kept by keepCardPaySystem, or null for a screen that makes a new one.
     */
    protected CardPaySystem keptCardPaySystem() {
        return getArguments() == null ? null : JsonUtils.fromJson(getArguments().getString("cardPaySystem"), CardPaySystem.class);
    }

    protected void addDisposable(Disposable disposable) {

        // Created on first use. After clear() the same container is reused.
        if(disposables == null)
            disposables = new CompositeDisposable();

        disposables.add(disposable);
    }
}
