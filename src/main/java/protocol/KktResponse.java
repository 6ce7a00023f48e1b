package protocol;

import java.util.Map;

/**
 * JSON-RPC answer of the Salut fiscal core, as read by the Gson converter of SalutApi: the
 * command's result or, on failure, an error object with code and message.
 */
public class KktResponse {

    private String jsonrpc;
    private Object result;
    private Map<String, Object> error;

    public Object getResult() {
        return result;
    }

    public Map<String, Object> getError() {
        return error;
    }
}
