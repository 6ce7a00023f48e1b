/*
 * Request that uploads a compressed copy of a file as a multipart form, optionally with an
 * organization query parameter, and returns the raw response text. The one- and two-argument
 * constructors chain to the three-argument one: the one-argument form passes a null organization,
 * and the two-argument form passes true for isShow. The three-argument constructor compresses the
 * file and passes isShow to ApiRequest as its first flag. buildBody builds the form once and
 * caches it.
 */
package app.picture;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import app.request.ApiRequest;
import app.util.ImageUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PictureUpload extends ApiRequest {
    private String organization;
    /**
     * Built on the first buildBody call and returned unchanged on every later call.
     */
    private RequestBody multipartBody;
    /**
     * Holds the result of ImageUtils.compressFile, not the file the caller passed.
     */
    private File uploadFile;

    /**
     * Wraps the response body string as is; its content is not parsed here.
     */
    public static class PictureUploadResult {
        private String text;

        public PictureUploadResult(String str) {
            this.text = str;
        }
    }

    public PictureUpload(File file, String organization) {
        this(file, organization, true);
    }

    @Override
    protected RequestBody buildBody() {
        if (this.multipartBody == null) {
            // One form part named file carries the file under its own name, with a media type that
            // URLConnection guesses from the name's extension; OkHttp reads the file when the body
            // is written, not here.
            this.multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", this.uploadFile.getName(), RequestBody.create(MediaType.parse(URLConnection.guessContentTypeFromName(this.uploadFile.getName())), this.uploadFile)).build();
        }
        return this.multipartBody;
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getPath() {
        // The organization is inserted as given: "42" gives protected/pictures?organization=42,
        // and null gives the bare path.
        if (this.organization != null) {
            return String.format("protected/pictures?organization=%s", this.organization);
        }
        return "protected/pictures";
    }

    @Override
    protected PictureUploadResult parseResponse(Response response) throws IOException {
        // string() reads the whole body into memory, and an OkHttp response body can be consumed
        // only once.
        return new PictureUploadResult(response.body().string());
    }

    @Override
    protected File getBody() {
        return this.uploadFile;
    }

    public PictureUpload(File file, String organization, boolean isShow) {
        super(isShow, true);
        // Compression runs on the constructing thread, before any request is sent.
        this.uploadFile = ImageUtils.compressFile(file);
        this.organization = organization;
    }

    public PictureUpload(File file) {
        this(file, null);
    }
}
