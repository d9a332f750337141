package com.selvitra.thermostat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.selvitra.thermostat.Activities.NoDeviceActivity;
import com.selvitra.thermostat.Activities.SplashScreen;
import com.selvitra.thermostat.Activities.WizardNoDeviceFragment;
import com.selvitra.thermostat.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withNoStoredDeviceTheStartOpensTheWizard() {
        AndroidHost host = new AndroidHost().bindServices();
        Activity reached = host.launch(SplashScreen.class);

        assertTrue(String.valueOf(reached), reached instanceof NoDeviceActivity);
        Fragment step = ((NoDeviceActivity) reached).getSupportFragmentManager()
                .findFragmentById(R.id.content_base_navigation);
        assertTrue(step instanceof WizardNoDeviceFragment);
        assertEquals(View.VISIBLE, reached.findViewById(R.id.yes_thermostat).getVisibility());
    }
}
