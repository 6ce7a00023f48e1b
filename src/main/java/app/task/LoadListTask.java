/*
 * Loads plugin parameters for an organization and plugin from the server and hands the raw,
 * untyped list back in ListResult.
 */
package app.task;

import app.api.PluginParamsRequest;

import java.util.List;

public class LoadListTask extends BaseAsyncTask<LoadListTask.ListResult> {

    private String organizationId;
    private String pluginId;

    public LoadListTask(String organizationId, String pluginId) {
        // false goes to BaseAsyncTask, unlike the tasks here that pass true.
        super(false);
        this.organizationId = organizationId;
        this.pluginId = pluginId;
    }

    @Override
    public ListResult doInBackground() {
        // The request result is cast to List; a null result passes through as a null list in
        // ListResult.
        List list = (List) new PluginParamsRequest(organizationId, pluginId).execute();
        return new ListResult(list);
    }

    public static class ListResult {
        private List list;

        public ListResult(List list) {
            this.list = list;
        }

        public List getList() {
            return list;
        }
    }
}
