/*
 * Lets the user get an image from the camera or the gallery and returns its file path.
 * ImagePreviewFragment calls back here for camera, gallery, delete and send. For the camera, a
 * temp jpg is created in the app's external pictures directory and exposed through FileProvider,
 * and its path is kept in imagePath, which is also saved in the instance state, because the camera
 * result carries no path. A gallery result is turned from a content Uri into a path, and sending
 * returns the path as EXTRA_IMAGE_PATH with RESULT_OK.
 */
package com.melrinia.cashdesk.mobile.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.util.AndroidUtils;
import app.util.FileUtils;
import app.util.Logger;

import com.melrinia.cashdesk.mobile.views.fragments.ImagePreviewFragment;

import java.io.File;
import java.io.IOException;

import ui.BaseActivity;

/**
 * Activity for picking an image from the gallery or taking it with the camera.
 */
public class SelectPictureActivity extends BaseActivity implements ImagePreviewFragment.ImagePreviewActions {

    // Константы
    private static final int REQUEST_CAMERA = 1;

    private static final int SELECT_FILE = 2;

    // Поля
    private String imagePath;

    private File createImageFile() throws IOException {
        // createTempFile inserts a generated part between "tmp" and ".jpg", so each capture gets a
        // new file.
        return File.createTempFile("tmp", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    private void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);

        intent.setType("image/*");

        startActivityForResult(intent, SELECT_FILE);
    }

    private void captureImage() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = null;

        // If the file cannot be created, the error is logged and the camera is not started, so the
        // tap has no visible effect.
        try {
            photoFile = createImageFile();
        } catch (IOException e) {
            Logger.logThrowable(e);
        }

        if (photoFile != null) {
            // The authority string must match the FileProvider declared for the app, or
            // getUriForFile cannot build the Uri.
            Uri photoURI = FileProvider.getUriForFile(this, "com.melrinia.cashdesk.mobile.transport.fileprovider", photoFile);

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            // Grants access to the Uri to apps that can handle the intent, so the camera app can
            // write the photo.
            AndroidUtils.grantUriPermissionToApps(this, cameraIntent, photoURI);

            startActivityForResult(cameraIntent, REQUEST_CAMERA);

            // onActivityResult reads this path on RESULT_OK.
            imagePath = photoFile.getAbsolutePath();
        }
    }

    private ImagePreviewFragment getPictureFragment() {
        return (ImagePreviewFragment) getSupportFragmentManager().findFragmentByTag(ImagePreviewFragment.class.getName());
    }

    @Override
    public void onCameraClick() {
        captureImage();
    }

    @Override
    public void onGalleryClick() {
        pickImageFromGallery();
    }

    @Override
    public void onDeleteClick() {
        // Clears only the preview's path; the file on disk is left in place.
        getPictureFragment().setFilePath(null);
    }

    @Override
    public void onSendFile(String filePath) {
        Intent intent = new Intent();

        intent.putExtra("EXTRA_IMAGE_PATH", filePath);

        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera result carries no path, so the one stored when capture started is used.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            getPictureFragment().setFilePath(imagePath);
        }

        if (requestCode == SELECT_FILE && resultCode == RESULT_OK) {
            // The gallery returns a content Uri, which FileUtils converts to a file path for the
            // preview.
            getPictureFragment().setFilePath(FileUtils.getFilePathFromUri(this, data.getData()));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_single);

        // A fresh start adds the preview fragment; after recreation the fragment is restored and
        // only the pending camera path is reloaded.
        if (savedInstanceState == null) {
            replaceFragment(ImagePreviewFragment.newInstance(), ViewIds.contentLayout);
        } else {
            imagePath = savedInstanceState.getString("EXTRA_IMAGE_PATH");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the camera target path alive if the activity is destroyed while the camera app is
        // open.
        outState.putString("EXTRA_IMAGE_PATH", imagePath);

        super.onSaveInstanceState(outState);
    }
}
