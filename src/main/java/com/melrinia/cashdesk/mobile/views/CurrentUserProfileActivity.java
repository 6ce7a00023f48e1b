/*
 * Shows the signed-in user's profile for editing: login, INN, last, first and middle name fields,
 * plus a photo. bindViews fills the form from the app-wide current user and organization member
 * link. setupListeners wires field validation, the Save button and the photo tap. Tapping the
 * photo opens an ImageDialog on the back stack, and its callbacks start either a gallery pick
 * (request 0) or a camera capture (request 1). onActivityResult then puts the chosen file into
 * photoFile and the preview, and that file is uploaded only when Save passes validation.
 */
package com.melrinia.cashdesk.mobile.views;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import app.cardpay.azur.ImageDialog;
import app.database2.OrganizationMemberLinkDao;
import app.database2.UserDao;
import app.filter.MaxLengthFilter;
import app.filter.NoDotFilter;
import app.picture.PictureUpload;
import app.resources.ArrayIds;
import app.resources.ColorIds;
import app.resources.DimenIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.util.BitmapCache;
import app.util.CommonUtils;
import app.util.FileUtils;
import app.util.FormValidators;
import app.util.ImageUtils;
import app.util.Logger;
import app.util.RxUtils;
import ui.BaseActivity;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.OrganizationMemberLink;
import com.melrinia.cashdesk.mobile.models.User;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CurrentUserProfileActivity extends BaseActivity implements ImageDialog.Callback {
    /**
     * Rebuilt on each successful Save from the form values and the current picture id, then copied
     * field by field onto the current user and the link.
     */
    private User user;
    private ImageView photoView;
    private TextInputLayout loginLayout;
    private TextInputLayout innLayout;
    private TextInputLayout lastNameLayout;
    private TextInputLayout firstNameLayout;
    private TextInputLayout patronymicLayout;
    private Button saveButton;

    /**
     * Image picked or captured in this screen's life, null until then. takePhoto sets it before
     * the camera starts so the capture result can find the file. onSaveInstanceState keeps its
     * path so it survives recreation.
     */
    private File photoFile;

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result goes straight to the superclass, so photoFile and the
        // preview keep their earlier values.
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The dialog may still be open over the form. It is found by the class-name tag it was
        // added under in the photo click handler, so its own preview can show the new image too.
        ImageDialog imageDialog = (ImageDialog) getSupportFragmentManager().findFragmentByTag(ImageDialog.class.getName());
        // The path is resolved only for request 0 and stays null for any other code, so the first
        // branch handles picks alone.
        String pickedPath = requestCode == 0 ? FileUtils.getFilePathFromUri(this, data.getData()) : null;
        if (requestCode == 0 && pickedPath != null) {
            // A pick returns a URI that is resolved to a file path here; a URI with no file path
            // is ignored. For a capture, photoFile was already set in takePhoto before the camera
            // was launched.
            photoFile = new File(pickedPath);
            photoView.setImageBitmap(ImageUtils.decodeForScreen(photoFile.getAbsolutePath()));
            if (imageDialog != null) {
                imageDialog.showImage(photoFile.getAbsolutePath());
            }
        } else if (requestCode == 1) {
            // Capture result: the camera wrote into the file created in takePhoto, so photoFile is
            // read as it stands. After recreation it comes from the path restored in onCreate.
            photoView.setImageBitmap(ImageUtils.decodeForScreen(photoFile.getAbsolutePath()));
            if (imageDialog != null) {
                imageDialog.showImage(photoFile.getAbsolutePath());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // With no back-stack entries no ImageDialog is over the form, so the activity closes as
        // usual. Otherwise only the top entry is popped, and the status bar is drawn again with
        // the statusBar color.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getSupportFragmentManager().popBackStack();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(ColorIds.statusBar));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the path stored by onSaveInstanceState, so a capture result delivered after
        // recreation still finds its file.
        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
            photoFile = new File(savedInstanceState.getString("photoFile"));
        }

        setContentView(LayoutIds.activityContainer);
        setupToolbarWithSubtitle(
                getString(ResourceIds.profileTitle),
                null,
                true);

        // The profile form goes into the container layout's content area. bindViews must run after
        // this because it looks these views up.
        getLayoutInflater().inflate(LayoutIds.contentCurrentUserProfile, ((ViewGroup) findViewById(ViewIds.contentContainer)));

        bindViews();
        setupListeners();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getAbsolutePath());
        }
    }

    private void bindViews() {
        photoView = findViewById(ViewIds.profilePhoto);
        loginLayout = findViewById(ViewIds.loginInput);
        innLayout = findViewById(ViewIds.innInput);
        lastNameLayout = findViewById(ViewIds.lastNameInput);
        firstNameLayout = findViewById(ViewIds.firstNameInput);
        patronymicLayout = findViewById(ViewIds.patronymicInput);
        saveButton = findViewById(ViewIds.saveButton);

        // Names and INN come from the member link, the login from the user. Login and INN are
        // written only when non-empty, while the three names are set as they are.
        final User user = App.getInstance().getCurrentUser();
        final OrganizationMemberLink link = App.getInstance().getOrganizationMemberLink();

        if (CommonUtils.isNotEmpty(user.getLogin())) {
            loginLayout.getEditText().setText(user.getLogin());
        }
        lastNameLayout.getEditText().setText(link.getLastName());
        firstNameLayout.getEditText().setText(link.getFirstName());
        patronymicLayout.getEditText().setText(link.getPatronymic());

        if (CommonUtils.isNotEmpty(link.getInn())) {
            innLayout.getEditText().setText(link.getInn());
        }

        // The stored picture is shown only when the user has a picture id. A new pick or capture
        // replaces the preview only in onActivityResult.
        if (!CommonUtils.isNullOrEmpty(user.getPictureId())) {
            photoView.setImageBitmap(BitmapCache.getInstance().loadBitmap(user.getPictureId()));
        }
    }

    private void setupListeners() {
        FormValidators.clearErrorOnChange(innLayout);
        FormValidators.clearErrorOnChange(lastNameLayout);
        FormValidators.clearErrorOnChange(firstNameLayout);
        // The INN input rejects dots and holds at most 12 characters. The exact length is checked
        // against innLength on Save.
        innLayout.getEditText().setFilters(new InputFilter[]{new NoDotFilter(), new MaxLengthFilter(12)});

        addDisposable(RxUtils.clicksThrottled(saveButton).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                boolean lastNameEmpty;
                boolean firstNameEmpty;
                boolean empty;
                final String errorMessage = getString(ResourceIds.fieldRequired);
                lastNameEmpty = FormValidators.checkBlank(lastNameLayout, errorMessage);
                firstNameEmpty = FormValidators.checkBlank(firstNameLayout, errorMessage);
                // The non-short-circuit | makes both checks run, so both blank fields get their
                // error at once. With || a blank last name would leave the first name unmarked.
                empty = lastNameEmpty | firstNameEmpty;
                final int innFig = getResources().getInteger(DimenIds.innLength);

                // An empty INN is allowed, but a non-empty one must have exactly innLength
                // characters. If innLength were 10, an 11-character entry would show the length
                // error and nothing would be saved, even with both names filled.
                if (innLayout.getEditText().getText().toString().length() > 0 && innLayout.getEditText().getText().toString().length() != innFig) {
                    innLayout.setError(getString(ResourceIds.innLengthError, innFig));
                } else if (!empty) {
                    user = new User();
                    user.setInn(innLayout.getEditText().getText().toString());
                    user.setLastName(lastNameLayout.getEditText().getText().toString());
                    user.setFirstName(firstNameLayout.getEditText().getText().toString());
                    user.setPatronymic(patronymicLayout.getEditText().getText().toString());
                    // The picture id is carried over from the current user. A newly chosen photo
                    // does not change it here.
                    user.setPictureId(App.getInstance().getCurrentUser().getPictureId());

                    // The edited profile goes into the signed-in account and its stored row, and
                    // into the organization member link, which this screen and the receipts read.
                    User currentUser = App.getInstance().getCurrentUser();
                    currentUser.setInn(user.getInn());
                    currentUser.setLastName(user.getLastName());
                    currentUser.setFirstName(user.getFirstName());
                    currentUser.setPatronymic(user.getPatronymic());
                    new UserDao().update(currentUser);
                    OrganizationMemberLink link = App.getInstance().getOrganizationMemberLink();
                    link.setInn(user.getInn());
                    link.setLastName(user.getLastName());
                    link.setFirstName(user.getFirstName());
                    link.setPatronymic(user.getPatronymic());
                    new OrganizationMemberLinkDao().update(link);

                    // Only a photo picked or captured in this screen's life, or restored after
                    // recreation, is uploaded. Without one, only the text fields are stored.
                    if (photoFile != null) {
                        PictureUpload pictureUpload = new PictureUpload(photoFile);
                        pictureUpload.executeQuietly();
                    }
                }
            }
        }));


        addDisposable(RxUtils.clicksThrottled(photoView).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                // The dialog opens with this session's photo path, or with null when none was
                // chosen yet.
                final ImageDialog imageDialog = ImageDialog.newInstance(photoFile != null ? photoFile.getAbsolutePath() : null);

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // The dialog is added over android.R.id.content and tagged with its class name.
                // onActivityResult finds it by this tag, and onBackPressed removes it by popping
                // the back-stack entry.
                fragmentTransaction.add(android.R.id.content, imageDialog, imageDialog.getClass().getName());
                fragmentTransaction.addToBackStack(imageDialog.getClass().getName());
                fragmentTransaction.commit();
            }
        }));

    }

    public void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        // Request code 0 marks a gallery pick in onActivityResult. The chooser title is the first
        // entry of chooseImageTypeArray.
        startActivityForResult(Intent.createChooser(intent, getResources().
                getStringArray(ArrayIds.chooseImageTypeArray)[0]), 0);
    }

    public void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens when no app can handle the capture intent.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile;
            try {
                // The file is stored in the field before launch so that onActivityResult and
                // onSaveInstanceState can reach it. If creating it fails, the error is logged and
                // no camera is started.
                this.photoFile = photoFile = ImageUtils.createTempImageFile();
            } catch (IOException e) {
                Logger.logThrowable(e);
                return;
            }
            // The camera app gets a FileProvider content URI for the temp file rather than a raw
            // path, and writes the image through it.
            Uri photoURI = FileProvider.getUriForFile(
                    this,
                    "com.melrinia.cashdesk.mobile.transport.fileprovider",
                    photoFile
            );
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            grantUriPermissions(takePictureIntent, photoURI);
            startActivityForResult(takePictureIntent, 1);
        }
    }

    /**
     * Grants read and write access on the URI to every package whose activity matches the intent,
     * since any of them may handle it. Without the write grant the camera app could not store the
     * image in the file.
     */
    private void grantUriPermissions(Intent intent, Uri photoURI) {
        List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            this.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    @Override
    public void onDeleteClicked() {
        // The dialog's delete action is answered by starting a new camera capture.
        takePhoto();
    }

    @Override
    public void onShareClicked() {
        // The dialog's share action is answered by opening the image picker.
        pickImage();
    }
}
