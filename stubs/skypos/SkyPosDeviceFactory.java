// Stand-in for skypos.SkyPosDeviceFactory of the SkyPos terminal library.
package skypos;

import android.content.Context;

/**
 * Creates the SkyPos device object. The simulated terminal needs nothing from the context.
 */
public class SkyPosDeviceFactory {

    public static SkyPosDevice create(Context context) {
        return new SkyPosDevice();
    }
}
