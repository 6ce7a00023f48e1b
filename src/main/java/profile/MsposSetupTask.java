package profile;

import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;

/**
 * Adds the built-in fiscal core of an MSPOS terminal: its profile needs no settings, so the
 * register is connected and its KKM row posted at once.
 */
public class MsposSetupTask extends ProfileUpdateTask {

    public MsposSetupTask() {
        super(new KktProfile(KktType.MSPOS, null));
    }
}
