/*
 * Manages the stored card payment systems. A list fragment fills the content container, and
 * settings, picker and scanner fragments open in the fragment container above it. The activity
 * implements the listener interfaces of those fragments and routes their events. Adding a system
 * goes through the type picker to an empty settings screen, while opening a stored system passes
 * it to its settings screen. The barcode scanner serves settings screens that need a scanned
 * value, and its result goes back to the Raiffeisen or SBP settings fragment found by tag.
 */
package com.melrinia.cashdesk.mobile.views;

import android.os.Build;
import android.os.Bundle;

import app.cardpay.azur.AzurSettingsFragment;
import app.cardpay.azur.DataphoneSettingsFragment;
import app.cardpay.azur.IboxProSettingsFragment;
import app.cardpay.azur.IngenicoSettingsFragment;
import app.cardpay.azur.GaltatraSettingsFragment;
import app.cardpay.azur.MercuriusSettingsFragment;
import app.cardpay.azur.PayMeSettingsFragment;
import app.cardpay.azur.RaiffeisenSettingsFragment;
import app.cardpay.azur.SberbankSettingsFragment;
import app.cardpay.azur.SbpSettingsFragment;
import app.cardpay.azur.ElnoDexSettingsFragment;
import app.database2.BaseTable;
import app.database2.CardPaySystemTable;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.util.SnackbarUtils;

import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.views.fragments.BarcodeScannerFragment;
import com.melrinia.cashdesk.mobile.views.fragments.BaseInputFragment;
import com.melrinia.cashdesk.mobile.views.fragments.CardPaySystemFragment;
import com.melrinia.cashdesk.mobile.views.fragments.CardPaySystemListFragment;

import ui.BaseActivity;

public class CpsListActivity extends BaseActivity implements
            CardPaySystemListFragment.CardPaySystemActionsListener,
            CardPaySystemFragment.PaySystemSelectionListener,
            RaiffeisenSettingsFragment.Listener,
            BarcodeScannerFragment.ScannerCallback,
            SbpSettingsFragment.OnSettingsSavedListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityCpsList);

        // The list fragment is added only on first creation; after recreation the fragment manager
        // restores it, so it is not added twice.
        if (savedInstanceState == null) {

            replaceFragment( CardPaySystemListFragment.newInstance(), ViewIds.contentContainer);
        }
    }

    /**
     * A settings screen asks for a scanned value: the barcode scanner opens over it.
     */
    @Override
    public void onInputRequested() {

        showFragment(BarcodeScannerFragment.newInstance(false), ViewIds.fragmentContainer);
    }

    @Override
    public void onInputReady() {
        // Needing a ready input opens the scanner the same way as onInputRequested.
        onInputRequested();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onAddPaySystem() {

        showFragment( CardPaySystemFragment.newInstance(), ViewIds.fragmentContainer );
    }

    @Override
    public void onDelete(int which) {

        // The given number is used as the system's id: the system is looked up by it and then
        // deleted by its stored id.
        BaseTable<CardPaySystem> cps = new CardPaySystemTable();
        CardPaySystem system = cps.findById( String.valueOf( which ) );

        cps.deleteById( String.valueOf( system.getId() ));

        SnackbarUtils.showShortSnackbar( this, getString(ResourceIds.cardPaySystemDeleted) );
    }

    @Override
    public void onOpenPaySystem(CardPaySystem system) {

        // Each stored type opens its own settings fragment filled from the record. A type with no
        // case here opens nothing.
        switch (system.getType()) {

            case SKY_TECH:
                showFragment(ElnoDexSettingsFragment.newInstanceWith(system), ViewIds.fragmentContainer);
                break;
            case IBOX_PRO:
                showFragment(IboxProSettingsFragment.newInstanceFor(system), ViewIds.fragmentContainer);
                break;
            case SBERBANK:
                showFragment(SberbankSettingsFragment.newInstanceWith(system), ViewIds.fragmentContainer);
                break;
            case PAY_ME:
                showFragment(PayMeSettingsFragment.newInstance(system), ViewIds.fragmentContainer);
                break;
            case MERCURIUS:
                showFragment(MercuriusSettingsFragment.newInstance(system), ViewIds.fragmentContainer);
                break;

            case DATAPHONE:
                showFragment(DataphoneSettingsFragment.newInstance(system), ViewIds.fragmentContainer);
                break;
            case AZUR:
                showFragment(AzurSettingsFragment.newInstance(system), ViewIds.fragmentContainer);
                break;
            case INGENICO:
                showFragment(IngenicoSettingsFragment.newInstanceFor(system), ViewIds.fragmentContainer);
                break;
            case RAIFFEISEN:
                showFragment(RaiffeisenSettingsFragment.newInstance(system), ViewIds.fragmentContainer);
                break;
            case IBANK_SBP:
                showFragment(SbpSettingsFragment.newInstanceFor(system), ViewIds.fragmentContainer);
                break;

            case GALTATRA:
                showFragment(GaltatraSettingsFragment.newInstance(system), ViewIds.fragmentContainer);
                break;

        }
    }

    @Override
    public void onPaySystemSelected(CardPaySystemType type) {

        // The type picker is popped first, so the settings screen takes its place and Back returns
        // to the list rather than to the picker.
        getSupportFragmentManager().popBackStack();

        switch (type) {
            case SKY_TECH:
                showFragment(ElnoDexSettingsFragment.newInstance(), ViewIds.fragmentContainer);
                break;
            case IBOX_PRO:
                showFragment(IboxProSettingsFragment.newInstance(), ViewIds.fragmentContainer);
                break;
            case SBERBANK:
                showFragment(SberbankSettingsFragment.newInstance(), ViewIds.fragmentContainer);
                break;
            case PAY_ME:
                showFragment(PayMeSettingsFragment.newInstance(), ViewIds.fragmentContainer);
                break;
            case MERCURIUS:
                showFragment(MercuriusSettingsFragment.newInstance(), ViewIds.fragmentContainer);
                break;
            case DATAPHONE:
                showFragment(DataphoneSettingsFragment.newInstance(), ViewIds.fragmentContainer);
                break;
            case AZUR:
                showFragment(AzurSettingsFragment.newInstance(), ViewIds.fragmentContainer);
                break;
            case INGENICO:
                // Ingenico settings open only when the device ABI string contains "arm"; on other
                // ABIs a message is shown instead.
                if (Build.CPU_ABI.contains("arm")) {
                    showFragment(IngenicoSettingsFragment.newInstance(), ViewIds.fragmentContainer);
                } else {
                    SnackbarUtils.showShortSnackbar(this, getString(ResourceIds.ingenicoUnsupported));
                }
                break;
            case RAIFFEISEN:
                showFragment(RaiffeisenSettingsFragment.newInstance(), ViewIds.fragmentContainer);
                break;
            case IBANK_SBP:
                showFragment(SbpSettingsFragment.newInstance(), ViewIds.fragmentContainer);
                break;
            case GALTATRA:
                showFragment(GaltatraSettingsFragment.newInstance(), ViewIds.fragmentContainer);
                break;
        }
    }

    /**
     * The scanned value goes to whichever of the Raiffeisen or SBP settings fragments is present:
     * the Raiffeisen one receives it as its secret key, the SBP one as input text. The scanner is
     * then popped.
     */
    @Override
    public void onBarcodeScanned(final String barcode) {

        RaiffeisenSettingsFragment raiffeisenFragment = findRaiffeisenFragment();
        if(raiffeisenFragment != null) {
            raiffeisenFragment.setSecretKey(barcode);
        }

        BaseInputFragment ibankFragment = findIbankFragment();
        if(ibankFragment != null) {
            ibankFragment.setInputText(barcode);
        }

        getSupportFragmentManager().popBackStack();
    }

    /**
     * Looks the fragment up by a tag equal to its class name; the result is null when no such
     * fragment is present.
     */
    private RaiffeisenSettingsFragment findRaiffeisenFragment() {
        return ((RaiffeisenSettingsFragment) getSupportFragmentManager().findFragmentByTag(RaiffeisenSettingsFragment.class.getName()));
    }

    private SbpSettingsFragment findIbankFragment() {
        return ((SbpSettingsFragment) getSupportFragmentManager().findFragmentByTag(SbpSettingsFragment.class.getName()));
    }
}
