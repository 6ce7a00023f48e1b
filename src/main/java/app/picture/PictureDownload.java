/*
 * Request for one named picture under protected/pictures that saves the response bytes as a file
 * in the images directory and returns that file. The file name is the picture name plus the
 * response content subtype, so a picture "logo" served as image/png becomes logo.png.
 */
package app.picture;

import java.io.File;
import java.io.IOException;

import app.request.ApiRequest;
import app.util.FileUtils;

import okhttp3.Response;

public class PictureDownload extends ApiRequest {
    private String pictureName;

    public PictureDownload(String pictureName) {
        super(false, true);
        this.pictureName = pictureName;
    }

    @Override
    protected int getMethod() {
        return 0;
    }

    @Override
    protected String getPath() {
        return "protected/pictures/" + this.pictureName;
    }

    @Override
    protected File parseResponse(Response response) throws IOException {
        // The extension comes from the content type the server sent, not from the requested name.
        File file = new File(FileUtils.getImagesDirectory(), String.format("%s.%s", this.pictureName, response.body().contentType().subtype()));
        // The boolean result is ignored; if a file with this name already exists, writeBytes
        // writes to that file.
        file.createNewFile();
        FileUtils.writeBytes(file, response.body().bytes());
        return file;
    }

    @Override
    protected Void getBody() {
        return null;
    }
}
