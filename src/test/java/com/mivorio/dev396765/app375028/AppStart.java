package com.mivorio.dev396765.app375028;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: {@code mvn -q test -Dtest=AppStart -Dstation=Radio68128}. It does the host's part only (AppHost)
 * and prints the station's screen and the log; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String station = System.getProperty("station", "Radio68128");
        Class<? extends Activity> activity;
        try {
            activity = Class.forName(getClass().getPackage().getName() + "." + station).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println(station + " is not built yet.");
            return;
        }
        AppHost host = new AppHost();
        Activity screen = host.launch(activity, new Intent(RuntimeEnvironment.getApplication(), activity)).get();
        AppHost.print(screen);
    }
}
