/*
 * Asks a PaylibRncbClient to update its settings for a from/to date range and returns the map it
 * gives back, wrapped in MapResult.
 */
package app.task;

import java.util.Map;

import com.melrinia.cashdesk.mobile.views.cp.dataphone.PaylibRncbClient;

public class DataphoneMapTask extends BaseAsyncTask<DataphoneMapTask.MapResult> {

    private PaylibRncbClient dataphone;
    private String dateFrom;
    private String dateTo;

    /**
     * The date strings go to updateSettings exactly as given; nothing here parses or checks them,
     * so their format is whatever the client expects.
     */
    public DataphoneMapTask(boolean b, PaylibRncbClient client, String from, String to) {
        super(b);
        this.dataphone = client;
        this.dateFrom = from;
        this.dateTo = to;
    }

    @Override
    public MapResult doInBackground() {
        Map data = dataphone.updateSettings(dateFrom, dateTo);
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
