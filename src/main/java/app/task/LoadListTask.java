package app.task;

import app.api.ReceiptListRequest;

import java.util.List;

public class LoadListTask extends BaseAsyncTask<LoadListTask.ListResult> {

    private String from;
    private String to;

    public LoadListTask(String from, String to) {
        super(false);
        this.from = from;
        this.to = to;
    }

    @Override
    public ListResult doInBackground() {
        // A non-List result from the request throws ClassCastException here.
        List list = (List) new ReceiptListRequest(from, to).execute();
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
