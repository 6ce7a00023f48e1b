/*
 * Shows either the chosen image, with a send button and a delete menu item, or an empty state
 * whose two panels ask the host to open the gallery or the camera. Every click goes to the host
 * through ImagePreviewActions. The host sets the file with setFilePath, which runs updateView
 * again to switch between the two states. The path survives recreation: onSaveInstanceState stores
 * it and onCreate reads it back, before onViewCreated finds the views, binds clicks and calls
 * updateView.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.resources.ColorIds;
import app.resources.LayoutIds2;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.ImageUtils;

public class ImagePreviewFragment extends BaseInputFragment {
	private LinearLayout actionPanel1;
	private LinearLayout actionPanel2;
	private ImageView imageView;
	private TextView emptyText;
	private FloatingActionButton fab;

	/**
	 * The delete item, taken from the inflated menu; it is visible only while an image is shown.
	 */
	private MenuItem menuItem;

	/**
	 * Null means no image. updateView uses it to pick the state, and it is the value saved under
	 * EXTRA_FILE.
	 */
	private String filePath;

	/**
	 * Hides the image, the send button and the delete item, and shows the empty text with both
	 * action panels.
	 */
	private void showEmptyState() {
		menuItem.setVisible(false);
		imageView.setVisibility(View.GONE);
		fab.hide();
		emptyText.setVisibility(View.VISIBLE);
		actionPanel2.setVisibility(View.VISIBLE);
		actionPanel1.setVisibility(View.VISIBLE);
	}

	/**
	 * The opposite of showEmptyState for every view it touches, followed by decoding filePath into
	 * the image view.
	 */
	private void showImage() {
		menuItem.setVisible(true);
		imageView.setVisibility(View.VISIBLE);
		fab.show();
		emptyText.setVisibility(View.GONE);
		actionPanel2.setVisibility(View.GONE);
		actionPanel1.setVisibility(View.GONE);

		// The file is subsampled so that it decodes at no more than the screen size. An
		// unreadable file gives null, which leaves the image view blank.
		final Bitmap bitmap = ImageUtils.decodeForScreen(filePath);
		imageView.setImageBitmap(bitmap);
	}

	public static ImagePreviewFragment newInstance() {
		return new ImagePreviewFragment();
	}

	/**
	 * Each listener casts callbackHost to ImagePreviewActions, so a host that doesn't implement it
	 * throws ClassCastException on the first click.
	 */
	private void bindClicks() {
		actionPanel1.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				((ImagePreviewActions) callbackHost).onGalleryClick();
			}
		});
		actionPanel2.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				((ImagePreviewActions) callbackHost).onCameraClick();
			}
		});
		// filePath is read when the click happens, not when the listener is bound, so the path
		// sent is whatever is current at that moment.
		fab.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				((ImagePreviewActions) callbackHost).onSendFile(filePath);
			}
		});
	}

	private void findViews(final View view) {
		emptyText = (TextView) view.findViewById(ViewIds.imageEmptyText);
		imageView = (ImageView) view.findViewById(ViewIds.imagePreview);
		actionPanel1 = (LinearLayout) view.findViewById(ViewIds.actionPanel1);
		actionPanel2 = (LinearLayout) view.findViewById(ViewIds.actionPanel2);
		fab = (FloatingActionButton) view.findViewById(ViewIds.sendButton);
	}

	/**
	 * Sets the toolbar colour and title only when a toolbar exists, then colours the status bar
	 * and picks the image or empty state from filePath.
	 */
	private void updateView() {
		if (getToolbar() != null) {
			getToolbar().setBackgroundColor(getResources().getColor(ColorIds.imagePreviewBarColor));
			getToolbar().setTitle(ResourceIds.imagePreviewTitle);
		}
		// Without this flag the window does not draw the status bar background, and
		// setStatusBarColor has no effect.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getActivity().getWindow().setStatusBarColor(getResources().getColor(ColorIds.imagePreviewBarColor));

		if (filePath != null) {
			showImage();
		} else {
			showEmptyState();
		}
	}

	/**
	 * updateView touches the views at once, so they must already have been found by onViewCreated.
	 */
	public void setFilePath(final String filePath) {
		this.filePath = filePath;
		updateView();
	}

	@Override
	protected int getMenuResId() {
		return LayoutIds2.imagePreviewMenu;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the path is restored here; the views pick it up later, when onViewCreated calls
		// updateView.
		if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_FILE")) {
			filePath = savedInstanceState.getString("EXTRA_FILE");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The shared container layout is inflated first, and the preview layout is added into its
		// content container; passing a root attaches it there.
		final View view = inflater.inflate(StringIds2.containerLayout, container, false);
		final ViewGroup root = (ViewGroup) view.findViewById(ViewIds.contentContainer);
		inflater.inflate(StringIds2.imagePreviewLayout, root);
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Only the delete item is handled here, and the host is told to remove the file; other
		// items go to the base class.
		if (item.getItemId() == ViewIds.deleteItem) {
			((ImagePreviewActions) callbackHost).onDeleteClick();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Nothing is stored when no file is set, so the containsKey check in onCreate leaves
		// filePath null after restore.
		if (filePath != null) {
			outState.putString("EXTRA_FILE", filePath);
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Views are found first, because bindClicks and updateView both use the fields this sets.
		findViews(view);
		bindClicks();
		updateView();
	}

	@Override
	protected void onMenuInflated(final Menu menu) {
		menuItem = menu.findItem(ViewIds.deleteItem);
	}

	public interface ImagePreviewActions {
		void onSendFile(String filePath);

		void onGalleryClick();

		void onCameraClick();

		void onDeleteClick();
	}
}
