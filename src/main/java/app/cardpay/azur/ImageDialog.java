/*
 * Shows one image in a dialog with a black toolbar that offers share, delete and close. The image
 * comes from a file path passed through newInstance; with no path, the current user's cached
 * picture is used, and with neither a placeholder text is shown. onCreate reads the path and takes
 * the host activity as the Callback before onCreateView inflates the layout, fills the views and
 * wires the toolbar, so share and delete are forwarded to the activity.
 */
package app.cardpay.azur;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.resources.DrawableIds;
import app.resources.LayoutIds2;
import app.resources.MenuIds;
import app.resources.ViewIds;
import app.util.BitmapCache;
import app.util.CommonUtils;
import app.util.ImageUtils;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.User;

public class ImageDialog extends DialogFragment {

    private Toolbar toolbar;
    private ImageView imageView;
    private TextView placeholderText;
    /**
     * Set only when the host activity implements Callback; otherwise it stays null and the share
     * and delete items do nothing.
     */
    private Callback callback;
    /**
     * Path from the arguments; when it is non-null it wins over the user's picture.
     */
    private String imagePath;

    public ImageDialog() {
    }

    private void setupListeners() {
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == ViewIds.share) {
                    if (callback != null) {
                        callback.onShareClicked();
                    }
                } else if (menuItem.getItemId() == ViewIds.delete) {
                    if(callback != null){
                        callback.onDeleteClicked();
                    }
                }
                // Returns true for every item, so a click counts as consumed even when it matches
                // neither id or no callback is set.
                return true;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close behaves like the back key on the host activity.
                getActivity().onBackPressed();
            }
        });
    }

    private void initViews(View root) {
        toolbar = (Toolbar) root.findViewById(ViewIds.toolbar);
        imageView = (ImageView) root.findViewById(ViewIds.image_view);
        placeholderText = (TextView) root.findViewById(ViewIds.placeholder_text);
        User user = App.getInstance().getCurrentUser();
        // The user's picture is shown only when no path was passed and its id is not empty
        // according to isEmpty2.
        if (!CommonUtils.isEmpty2(App.getInstance().getCurrentUser().getPictureId()) && imagePath == null) {
            imageView.setImageBitmap(BitmapCache.getInstance().loadBitmap(user.getPictureId()));
        } else if(imagePath != null){
            imageView.setImageBitmap(ImageUtils.decodeForScreen(imagePath));
        } else {
            placeholderText.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
        }

        // These lines color the host activity's window, not the dialog's; the flag is required for
        // setStatusBarColor to have an effect.
        final Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(android.R.color.black));
        toolbar.setBackgroundColor(getResources().getColor(android.R.color.black));
        toolbar.setNavigationIcon(DrawableIds.ic_close_white_24dp);
        // The menu must be inflated here so that the share and delete ids matched in
        // setupListeners exist.
        toolbar.inflateMenu(MenuIds.image_menu);
    }

    /**
     * The path travels in the arguments bundle so it survives re-creation of the fragment;
     * onCreate reads it back under the same key.
     */
    public static ImageDialog newInstance(String pathFile) {
        ImageDialog imageDialog = new ImageDialog();
        Bundle args = new Bundle();
        args.putString("extra_path_id", pathFile);
        imageDialog.setArguments(args);
        return imageDialog;
    }

    /**
     * imageView is assigned only in onCreateView, so call this only after the view exists; a null
     * path leaves the current image as it is.
     */
    public void showImage(String path){
        if(path == null){
            return;
        }
        imageView.setImageBitmap(ImageUtils.decodeForScreen(path));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getActivity() instanceof Callback){
            callback = (Callback) getActivity();
        }
        if(getArguments() != null && getArguments().containsKey("extra_path_id")){
            imagePath = getArguments().getString("extra_path_id");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title area so that the layout's own toolbar is the only header.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(LayoutIds2.dialog_image, container, false);
        initViews(mainView);
        setupListeners();
        return mainView;
    }

    public interface Callback{
        void onShareClicked();
        void onDeleteClicked();
    }
}
