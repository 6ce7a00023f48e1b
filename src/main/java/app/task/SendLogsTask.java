package app.task;

import android.net.Uri;

import com.melrinia.cashdesk.mobile.application.App;

import app.resources.ResourceIds;
import app.util.AndroidUtils;
import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Packs the log files of the log directory into one zip and hands it to a mail app addressed to
 * support. The EmptyResult it posts tells the help screen that the mail was prepared.
 */
public class SendLogsTask extends BaseAsyncTask<SendLogsTask.EmptyResult> {

    public static class EmptyResult {
    }

    @Override
    public EmptyResult doInBackground() {
        List<String> paths = new ArrayList<>();
        for (File file : FileUtils.getLogDirectory().listFiles()) {
            // Hidden files (.nomedia) and an earlier archive are not logs.
            if (file.isFile() && !file.isHidden() && !file.getName().endsWith(".zip")) {
                paths.add(file.getAbsolutePath());
            }
        }
        File logsZip = FileUtils.zipLogs(paths);

        App app = App.getInstance();
        AndroidUtils.sendEmail(app.getString(ResourceIds.supportEmail),
                app.getString(ResourceIds.emailSubject),
                app.getString(ResourceIds.emailText, app.getString(ResourceIds.appName)),
                Uri.fromFile(logsZip));
        return new EmptyResult();
    }
}
