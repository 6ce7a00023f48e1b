/*
 * Maps a device type to the settings fragment that edits it and passes along the stored device id,
 * which is null for a new device. SHTRIH_M and AZUR_POS share one fragment that also receives the
 * type. A null type or any type not listed yields null, so callers must check the result.
 */
package kkt.setup.ui;

import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.views.fragments.BaseToolbarFragment;

public abstract class KktFragmentFactory {

    public static BaseToolbarFragment createFragment(KktType type, String kkmId) {
        if (type == null) {
            return null;
        }

        switch (type) {
            case PRINETEC:
                return PrinetecFragment.newInstance(kkmId);
            case SHTRIH_M:
            case AZUR_POS:
                return ShtrihAzurFragment.newInstance(kkmId, type);
            case SALUT:
                return SalutFragment.newInstance(kkmId);
            case BELNERIX:
                return BelnerixFragment.newInstance(kkmId);
            case FISCAL_PROCESSING:
                return FiscalProcessingFragment.newInstance(kkmId);
            case ATOL:
                return KktSettingsFragment.newInstance(kkmId);
            default:
                return null;
        }
    }
}
