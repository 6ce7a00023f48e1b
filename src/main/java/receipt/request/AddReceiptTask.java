/*
 * Sends an AddReceiptRequest as the body to the protected/receipts path and reads back the new
 * receipt's numeric ID, wrapped in AddReceiptResult.
 */
package receipt.request;

import com.melrinia.cashdesk.mobile.models.AddReceiptRequest;

import app.request.ApiRequest;
import okhttp3.Response;

public class AddReceiptTask extends ApiRequest {
    private AddReceiptRequest request;

    public AddReceiptTask(AddReceiptRequest request, boolean medicineSale) {
        super(medicineSale, true);
        this.request = request;
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getPath() {
        return "protected/receipts";
    }

    @Override
    protected AddReceiptResult parseResponse(Response response) throws Exception {
        // The whole response body is read as text and parsed with Long.parseLong. A body that is
        // not a bare integer, for example one with a trailing newline, throws
        // NumberFormatException.
        return new AddReceiptResult(Long.parseLong(response.body().string()));
    }

    @Override
    protected AddReceiptRequest getBody() {
        return request;
    }

    public static class AddReceiptResult {
        /**
         * This is a boxed Long, though parseResponse always fills it with a parsed value.
         */
        private Long receiptId;

        public AddReceiptResult(Long receiptId) {
            this.receiptId = receiptId;
        }

        public Long getReceiptId() {
            return receiptId;
        }
    }
}
