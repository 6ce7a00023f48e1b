package protocol;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON-RPC request for the Salut fiscal core on the device. It is serialized with JsonUtils and
 * sent in the jsonrpc query parameter; type is the core's operation group, method the command and
 * params its named arguments (left out when there are none).
 */
public class RequestBuilder {

    private final String jsonrpc = "2.0";
    private Integer type;
    private String method;
    private Map<String, Object> params;

    public RequestBuilder type(int type) {
        this.type = type;
        return this;
    }

    public RequestBuilder method(String method) {
        this.method = method;
        return this;
    }

    public RequestBuilder param(String name, Object value) {
        if (params == null) {
            params = new LinkedHashMap<>();
        }
        params.put(name, value);
        return this;
    }
}
