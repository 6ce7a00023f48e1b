/*
 * Reads the settings map from a PaylibRncbClient on the background path and hands it back, untyped
 * and unchanged, inside MapResult.
 */
package app.task;

import java.util.Map;

import com.melrinia.cashdesk.mobile.views.cp.dataphone.PaylibRncbClient;

public class DataphoneLoadTask extends BaseAsyncTask<DataphoneLoadTask.MapResult> {

    private PaylibRncbClient dataphone;

    /**
     * b goes straight to the BaseAsyncTask constructor; client must be non-null by the time
     * doInBackground runs.
     */
    public DataphoneLoadTask(boolean b, PaylibRncbClient client) {
        super(b);
        this.dataphone = client;
    }

    @Override
    public MapResult doInBackground() {
        Map data = dataphone.getSettings();
        return new MapResult(data);
    }

    public static class MapResult {
        private Map map;

        public MapResult(Map data) {
            this.map = data;
        }
        public Map getMap() {
            return map;
        }
    }
}
