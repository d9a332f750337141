/*
 * Opens device settings from the dashboard menu and presses each entry of the support dialog,
 * checking the intent each one starts. The entries are clicked in order and getNextStartedActivity
 * hands their intents back in that same order. A line is first written to the app's log file so
 * the attachment URI can be read back through the content resolver.
 */
package com.selvitra.thermostat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.selvitra.thermostat.Activities.DeviceSettingsActivity;
import com.selvitra.thermostat.Activities.SplashScreen;
import com.selvitra.thermostat.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void supportIntentsLeaveTheAppWithTheirData() throws Exception {
        AndroidHost host = new AndroidHost();
        BackgroundTest.storeBleDevice(host.app);
        host.bindServices();
        // A stored BLE device makes the splash screen lead to its dashboard, whose menu holds the
        // settings entry.
        shadowOf(host.launch(SplashScreen.class)).clickMenuItem(R.id.action_settings);
        Activity settings = host.follow();
        assertTrue(settings instanceof DeviceSettingsActivity);
        File log = new File(host.app.getFilesDir(), "log/log.txt");
        // FileWriter does not create directories, so the log directory under the files dir must
        // already exist once settings are shown.
        try (FileWriter out = new FileWriter(log)) {
            out.write("a log line\n");
        }

        assertTrue(settings.findViewById(R.id.support).performClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.xilon_doc).performClick();
        assertEquals("https://docs.vendor.example/docs", shadowOf(host.app).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.call_us).performClick();
        // ACTION_DIAL only opens the dialler with the number filled in.
        Intent dial = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+10005550100", dial.getDataString());
        dialog.findViewById(R.id.send_email).performClick();
        // The mail and log intents arrive wrapped in a chooser; the real intent is its
        // EXTRA_INTENT.
        Intent mail = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        dialog.findViewById(R.id.send_logs).performClick();
        Intent logs = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> attached = logs.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The log goes out as a content URI from the app's provider, for other apps to open.
        assertEquals(Uri.parse("content://com.selvitra.xilon.provider/log/log.txt"), attached.get(0));
        BufferedReader attachment = new BufferedReader(new InputStreamReader(host.app.getContentResolver().openInputStream(attached.get(0))));
        // Reading the first line back proves the URI resolves to the file written above.
        assertEquals("a log line", attachment.readLine());
    }
}
