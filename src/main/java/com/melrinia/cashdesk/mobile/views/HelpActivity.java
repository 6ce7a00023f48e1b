package com.melrinia.cashdesk.mobile.views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.logging.ServerLogger;
import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.task.SendLogsTask;
import app.util.AlertDialogs;
import app.util.AndroidUtils;
import app.util.CommonUtils;
import app.util.Logger;
import app.util.RxUtils;
import app.util.SnackbarUtils;
import com.melrinia.cashdesk.mobile.application.App;

import io.reactivex.functions.Consumer;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Help activity
 */
public class HelpActivity extends AbstractActivityWithDrawer {
    private View emailButton;
    private Button logsButton;
    /**
     * Read in bindViews, only to decide whether the logs button is shown.
     */
    private File logFile;
    private View forumButton;
    private View docsButton;
    private View supportButton;
    private View websiteButton;
    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityContainer);
        setupDrawer(setupToolbar(getString(ResourceIds.helpTitle)), savedInstanceState);

        getLayoutInflater().inflate(LayoutIds.contentHelp, ((ViewGroup) findViewById(ViewIds.contentContainer)));

        bindViews();
        setupClickListeners();
    }

    private void setupClickListeners() {
        addDisposable(RxUtils.clicksThrottled(logsButton).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                new SendLogsTask().runAsync();
            }
        }));

        addDisposable(RxUtils.clicksThrottled(emailButton).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                // The mailto URI with the support address is first used to check that some app can
                // handle it. The address, subject and body are added as extras only after that
                // check passes.
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", getString(ResourceIds.supportEmail), null));

                if (AndroidUtils.hasActivityForIntent(HelpActivity.this, intent)){
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(ResourceIds.supportEmail)});
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(ResourceIds.emailSubject));
                    intent.putExtra(Intent.EXTRA_TEXT, getString(ResourceIds.emailText, getString(ResourceIds.appName)));
                    // The chooser is started through the application context, which is not an
                    // activity, so FLAG_ACTIVITY_NEW_TASK is required. The chooser title is empty.
                    App.getInstance().startActivity(Intent.createChooser(intent, "").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    // When no email app is present, the support address is shown in a dialog
                    // instead.
                    AlertDialogs.showMessage(HelpActivity.this, String.format("Email: %s", getString(ResourceIds.supportEmail)), null);
                }
            }
        }));

        addDisposable(RxUtils.clicksThrottled(websiteButton).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setData(Uri.parse(getString(ResourceIds.websiteUrl)));

                // If no app can open the URL, the exception is only logged and the tap has no
                // visible effect. The docs, forum and support buttons below work the same way with
                // their own URLs.
                try {
                    startActivity(launchIntent);
                } catch (ActivityNotFoundException e) {
                    Logger.logThrowable(e);
                }
            }
        }));

        addDisposable(RxUtils.clicksThrottled(docsButton).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setData(Uri.parse(getString(ResourceIds.docsUrl)));
                try {
                    startActivity(launchIntent);
                } catch (ActivityNotFoundException e) {
                    Logger.logThrowable(e);
                }
            }
        }));

        addDisposable(RxUtils.clicksThrottled(forumButton).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setData(Uri.parse(getString(ResourceIds.forumUrl)));
                try {
                    startActivity(launchIntent);
                } catch (ActivityNotFoundException e) {
                    Logger.logThrowable(e);
                }
            }
        }));

        addDisposable(RxUtils.clicksThrottled(supportButton).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setData(Uri.parse(getString(ResourceIds.supportUrl)));
                try {
                    startActivity(launchIntent);
                } catch (ActivityNotFoundException e) {
                    Logger.logThrowable(e);
                }
            }
        }));

    }

    @Subscribe(
            threadMode = ThreadMode.MAIN,
            sticky = true
    )
    public void logs(SendLogsTask.EmptyResult emptyResult) {
        // The sticky event is removed so that the same snackbar is not shown again when the screen
        // registers anew, for example after rotation.
        EventBus.getDefault().removeStickyEvent(emptyResult);
        SnackbarUtils.showTimedSnackbar(this, getString(ResourceIds.logsSentMessage));
    }

    private void bindViews() {
        emailButton = findViewById(ViewIds.emailButton);
        logsButton = findViewById(ViewIds.logsButton);
        forumButton = findViewById(ViewIds.forumButton);
        docsButton = findViewById(ViewIds.docsButton);
        supportButton = findViewById(ViewIds.supportButton);
        websiteButton = findViewById(ViewIds.websiteButton);

        final TextView bugReportButton = findViewById(ViewIds.bugReportText);
        final SpannableString text = new SpannableString(getString(ResourceIds.spannableHint));
        // The underline and link color cover the hint from character 6 to its end, leaving the
        // first six characters plain. SpannableString.setSpan throws when the start index is past
        // the end, so the hint must be at least 6 characters long.
        text.setSpan(new UnderlineSpan(), 6, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(getResources().getColor(ColorIds.linkText)), 6, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        bugReportButton.setText(text);

        versionText = findViewById(ViewIds.versionText);
        // versionFormat is filled with the app name as its only argument.
        versionText.setText(getString(ResourceIds.versionFormat, getString(ResourceIds.appName)));
        ((TextView)findViewById(ViewIds.copyrightText)).setText(CommonUtils.getCopyright());

        logFile = ServerLogger.instance.getLogFile();
        // The logs button is only ever made visible here, never hidden, so its hidden state when
        // no log file exists comes from the layout.
        if (logFile.exists()) {
            logsButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected NavigationItem getNavigationItem() {
        return NavigationItem.HELP;
    }

}
