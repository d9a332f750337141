/*
 * Hands support actions to other apps through intents started on the Context given at
 * construction: the dialer with a fixed number, an email chooser with readable log files attached,
 * a browser on the documentation address, and a blank email. Each method builds its own intent and
 * keeps no state beyond the context, so the methods can be called in any order. Log files are
 * passed to the email app as content URIs from a FileProvider authority rather than as raw file
 * paths.
 */
package com.selvitra.thermostat.elements;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.selvitra.thermostat.R;

import java.io.File;
import java.util.ArrayList;

public class AppXilonSupport {
    private Context mContext = null;
    private static final String SELVITRA_PHONE_NUMBER = "+10005550100";
    private static final String SELVITRA_SUPPORT_EMAIL = "support@vendor.example";
    private static final String XILON_DOC_URL = "https://docs.vendor.example/docs";

    public AppXilonSupport(Context mContext) {
        this.mContext = mContext;
    }

    public void callSelvitra(){
        Uri number = Uri.parse("tel:"+SELVITRA_PHONE_NUMBER);
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, so no call permission is needed.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
        mContext.startActivity(callIntent);
    }

    public void sendAppLogs(){
        // SEND_MULTIPLE is used because the attachments go in EXTRA_STREAM as a list of URIs, even
        // when one or none are found.
        Intent mEmailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        mEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { SELVITRA_SUPPORT_EMAIL });
        mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "Xilon report");
        // The body is the localized intro, then the Android release, the fixed app version and the
        // device model, one per line.
        String messageBody = mContext.getString(R.string.logs_report_message) + "\n\n";
        messageBody += mContext.getString(R.string.android_version) + ": " + Build.VERSION.RELEASE+"\n";
        messageBody += mContext.getString(R.string.app_version) + ": 1.0.24\n";
        messageBody += mContext.getString(R.string.smartphone_model) + ": " + Build.MODEL+"\n";
        mEmailIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
        mEmailIntent.setType("message/rfc822");
        ArrayList<Uri> uris = new ArrayList<Uri>();
        File logsDir = new File(mContext.getFilesDir()+"/log");
        File[] filesInDir;
        // With no log directory the URI list stays empty, and the email carries only the device
        // details in its body.
        if(logsDir.exists()){
            filesInDir = logsDir.listFiles();
            for(int i=0; i<filesInDir.length; i++){
                File file = filesInDir[i];
                // Only files directly inside the log directory are attached; subdirectories are
                // skipped, not walked.
                if(file.isDirectory())
                    continue;
                if(file.exists() && file.canRead()){
                    // getUriForFile throws IllegalArgumentException when the file lies outside the
                    // paths configured for this authority.
                    Uri uri = FileProvider.getUriForFile(mContext.getApplicationContext(), "com.selvitra.xilon.provider", file);
                    uris.add(uri);
                }
            }
        }
        mEmailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        mContext.startActivity( Intent.createChooser(mEmailIntent, mContext.getString(R.string.select_app_to_send_email)));
    }

    public void openDoc(){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(XILON_DOC_URL));
        mContext.startActivity(intent);
    }

    public void sendEmail(){
        Intent mEmailIntent = new Intent(Intent.ACTION_SEND);
        mEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { SELVITRA_SUPPORT_EMAIL });
        mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "Xilon");
        mEmailIntent.putExtra(Intent.EXTRA_TEXT, "");
        mEmailIntent.setType("message/rfc822");
        mContext.startActivity( Intent.createChooser(mEmailIntent, mContext.getString(R.string.select_app_to_send_email)));
    }
}
