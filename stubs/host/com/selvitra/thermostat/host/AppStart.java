/*
 * The start command (see README): starts the app the way Android would, in Robolectric, with the
 * stand-ins; prints the screen it reaches with the texts it shows and writes a PNG of it under
 * target/. Not a test: surefire runs it only when asked by name (-Dtest=AppStart).
 */
package com.selvitra.thermostat.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvitra.thermostat.Activities.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String broker = System.getProperty("thermostat.remote.broker", "tcp://127.0.0.1:1883");
        WeatherService weather = new WeatherService();
        Portal portal = new Portal(broker).start();
        // a Wi-Fi thermostat and a BLE thermostat waiting to be paired
        WifiThermostat wifi = new WifiThermostat(broker, "W1000001", "Living", 1234, "XILON-W100",
                "1.0.6", "1.0", "HomeNet").withPortal(portal).setPairing(true).start();
        ThermostatMdns mdns = null;
        try {
            AndroidHost host = new AndroidHost().bindServices();
            mdns = new ThermostatMdns(host.app, wifi, "127.0.0.1", URI.create(broker).getPort()).start();
            new BleThermostat("C0:FF:EE:00:00:01", "XILON", "B1000001", "XILON-T100").pairingMode(true);
            host.launch(SplashScreen.class);
            // the alarms SplashScreen arms: location and weather at +10 s, logs to the portal at +20 s
            host.passTime(25000);
            Activity reached = host.current();
            System.out.println("APP START reached: " + reached.getClass().getName());
            for (String text : texts(reached.getWindow().getDecorView(), new ArrayList<String>()))
                System.out.println("APP START shows: " + text);
            System.out.println("APP START screenshot: " + screenshot(reached, new File(System.getProperty("basedir"), "target/app-start.png")));
        } finally {
            if (mdns != null) mdns.stop();
            wifi.stop();
            portal.stop();
            weather.stop();
        }
    }

    public static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
