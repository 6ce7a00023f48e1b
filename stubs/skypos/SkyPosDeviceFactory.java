// Stand-in for skypos.SkyPosDeviceFactory of the SkyPos terminal library.
package skypos;

import android.content.Context;

/**
 * Creates the SkyPos device object. The simulated terminal needs nothing from the context; the
 * last one created is the terminal at hand.
 */
public class SkyPosDeviceFactory {

    private static volatile SkyPosDevice created;

    public static SkyPosDevice create(Context context) {
        created = new SkyPosDevice();
        return created;
    }

    public static SkyPosDevice getCreated() {
        return created;
    }
}
