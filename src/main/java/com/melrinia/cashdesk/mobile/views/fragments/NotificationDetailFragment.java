/*
 * Shows one notification's HTML body in a WebView. The notification travels in the fragment
 * arguments as a Serializable and is rendered when the view is created.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;

import com.melrinia.cashdesk.mobile.models.Notification;

import databinding.NotificationBinding;

public class NotificationDetailFragment extends BaseToolbarFragment {

    private static String NOTIFICATION_KEY = "KEY_NOTIFICATION";

    private NotificationBinding binding;

    /**
     * The arguments hold a single entry, hence the Bundle capacity of 1; onCreateView reads it
     * back without a null check.
     */
    public static NotificationDetailFragment newInstance(Notification notification) {
        NotificationDetailFragment fragment = new NotificationDetailFragment();
        Bundle extras = new Bundle(1);
        extras.putSerializable(NOTIFICATION_KEY, notification);
        fragment.setArguments(extras);
        return fragment;
    }

    @Override public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        Notification notification =
                (Notification) getArguments().getSerializable(NOTIFICATION_KEY);
        binding = DataBindingUtil.inflate(
                inflater, R.layout.inflate_notification_view, container, false);
        // Pinch zoom works without on-screen zoom buttons. The wide viewport together with an
        // initial scale of 1 percent opens the page at its smallest zoom.
        binding.webView.getSettings().setJavaScriptEnabled(true);
        binding.webView.getSettings().setBuiltInZoomControls(true);
        binding.webView.getSettings().setDisplayZoomControls(false);
        binding.webView.getSettings().setUseWideViewPort(true);
        binding.webView.setInitialScale(1);
        String mimeType = "text/html";
        String encoding = "UTF-8";
        // The body is rendered as UTF-8 HTML. With a null base URL the page origin is about:blank,
        // so relative links in the body do not resolve.
        binding.webView.loadDataWithBaseURL(null, notification.getBody(), mimeType, encoding, null);
        return binding.getRoot();
    }
}
