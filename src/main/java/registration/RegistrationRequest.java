package registration;

import app.request.ApiRequest;

import okhttp3.Response;

/**
 * POSTs a JSON body to one of the sign-up and password restore calls, which need no bearer key.
 * The reply text is returned as it is, for the calling task to read.
 */
class RegistrationRequest extends ApiRequest {

    private final String path;
    private final Object body;

    RegistrationRequest(String path, Object body) {
        super(false);
        this.path = path;
        this.body = body;
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getPath() {
        return path;
    }

    @Override
    protected Object getBody() {
        return body;
    }

    @Override
    protected String parseResponse(Response response) throws Exception {
        return response.body().string();
    }
}
