/*
 * Builds a PosDriver for a given Mode. Only the INGENICO and SKYPOS cases construct a driver. The
 * SBERBANK, CASTLES and LAN4GATE builders return null, and AUTO has no case, so it also falls
 * through to null. Each of the two device objects is created lazily on first use and kept in a
 * static field, so every later driver of that mode wraps the same device instance.
 */
package driver;

import android.content.Context;

import com.crestwavetech.ingenicopos.e_2;
import com.crestwavetech.multipos.Mode;

import skypos.SkyPosDevice;
import skypos.SkyPosDeviceFactory;

abstract class DriverFactory {

    /**
     * The device is built from the context of the first create call for its mode; once the field
     * is set, contexts passed later are ignored.
     */
    private static e_2 ingenicoDevice = null;
    private static SkyPosDevice skyPosDevice = null;

    static PosDriver create(Context context, Mode mode) {
        switch (mode) {
            case INGENICO:
                return createIngenico(context);
            case SKYPOS:
                return createSkyPos(context);
            case SBERBANK:
                return createSberbank(context);
            case CASTLES:
                return createCastles(context);
            case LAN4GATE:
                return createLan4Gate();
        }
        return null;
    }

    private static PosDriver createIngenico(Context context) {
        if (ingenicoDevice == null) {
            ingenicoDevice = e_2.e(context);
        }
        return new IngenicoDriver(ingenicoDevice);
    }

    private static PosDriver createSkyPos(Context context) {
        if (skyPosDevice == null) {
            skyPosDevice = SkyPosDeviceFactory.create(context);
        }
        return new SkyPosDriver(skyPosDevice);
    }

    private static PosDriver createSberbank(Context context) {
        return null;
    }

    private static PosDriver createCastles(Context context) {
        return null;
    }

    private static PosDriver createLan4Gate() {
        return null;
    }

    static boolean isSupported(Mode mode) {
        return mode != Mode.SBERBANK && mode != Mode.CASTLES && mode != Mode.LAN4GATE;
    }
}
