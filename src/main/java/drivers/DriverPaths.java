package drivers;

import com.melrinia.cashdesk.mobile.application.App;

import java.io.File;

/**
 * Files of the Shtrih-M fiscal register driver. logPath is the driver's log, kept in the app's
 * "drivers" external files directory.
 */
public final class DriverPaths {

    public static final String logPath = new File(App.getInstance().getExternalFilesDir("drivers"), "fr_drv_ng.log").getPath();

    private DriverPaths() {
    }
}
