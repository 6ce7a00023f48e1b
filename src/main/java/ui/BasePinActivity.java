/*
 * Base for screens that ask for a PIN. It loads the PIN layout and, on first creation, places a
 * PinFragment built from overridable hooks for mode, title, subtitle and whether Back is allowed.
 * Results come back through the PinCallback methods. showPinError passes an error text to the
 * fragment, which it finds by class-name tag.
 */
package ui;

import android.os.Bundle;

import app.resources.StringIds2;
import app.resources.ViewIds;

import com.melrinia.cashdesk.mobile.views.fragments.PinFragment;

public abstract class BasePinActivity extends BaseActivity implements PinFragment.PinCallback {

    @Override
    public void onBackPressed() {
        // Back is ignored unless a subclass overrides isBackAllowed to return true.
        if (isBackAllowed()) super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(StringIds2.pinActivity);

        // A non-null bundle means the activity was recreated and the fragment manager restores the
        // existing PinFragment, so skipping this avoids adding a second one.
        if (bundle == null) {
            replaceFragment(PinFragment.newInstance(getPinMode(),
                                                                             getPinTitle(),
                                                                             getPinSubtitle(),
                                                                             isBackAllowed()), ViewIds.fragmentContainer);
        }
    }

    protected boolean isBackAllowed() {
        return false;
    }

    protected void showPinError(String errorText) {
        // Relies on the class-name tag that replaceFragment gives the fragment.
        PinFragment fragment = (PinFragment) getSupportFragmentManager().findFragmentByTag(
                PinFragment.class.getName());
        fragment.showError(errorText);
    }

    protected PinFragment.Mode getPinMode() {
        return PinFragment.Mode.INPUT_CODE;
    }

    protected String getPinSubtitle() {
        return null;
    }

    protected String getPinTitle() {
        return null;
    }

    @Override
    public void onPinCancel() {
        // no action
    }
}
