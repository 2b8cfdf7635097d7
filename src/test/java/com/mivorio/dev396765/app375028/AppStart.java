package com.mivorio.dev396765.app375028;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: {@code mvn -q test -Dtest=AppStart -Dstation=Radio68128}. It starts the stand-in radio server unless
 * one answers on localhost:8000, does the host's part only (AppHost) and prints the station's screen and the log; it
 * asserts nothing. {@code -Dsteps=} adds what a user does,
 * comma-separated, each followed by a second of the app's time and the screen: {@code row:N} taps row N,
 * {@code click:ID} taps the view with that id (play, pause, stop, prev, next, indicator_shuffle, …),
 * {@code menu:ID} picks an options-menu item, {@code context:GROUP:N} picks a row's context-menu item,
 * {@code allow} grants the permission the screen asked for last, {@code rotate} recreates the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Defaults to Radio68128; the class is looked up by that simple name in this package.
        String station = System.getProperty("station", "Radio68128");
        Class<? extends Activity> activity;
        try {
            activity = Class.forName(getClass().getPackage().getName() + "." + station).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println(station + " is not built yet.");
            return;
        }
        // Started before the host, so the station's first requests find the server.
        AppHost.radioServer();
        AppHost host = new AppHost();
        ActivityController<? extends Activity> controller =
                host.launch(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
        host.settle();
        AppHost.print(controller.get());
        // With no steps the split gives one empty string; empty steps, also from stray commas, are
        // skipped.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("== step " + step);
            Activity screen = controller.get();
            // A step lacking the fields its kind reads throws here.
            String[] part = step.split(":");
            switch (part[0]) {
                case "row":
                    RecyclerView list = screen.findViewById(R.id.recycler);
                    // Measured and laid out 1080 by 100000 px so every row gets a holder; rows not
                    // laid out have none.
                    list.measure(0, 0);
                    list.layout(0, 0, 1080, 100000);
                    list.findViewHolderForAdapterPosition(Integer.parseInt(part[1])).itemView.performClick();
                    break;
                case "click":
                    screen.findViewById(id(part[1])).performClick();
                    break;
                case "menu":
                    shadowOf(screen).clickMenuItem(id(part[1]));
                    break;
                case "context":
                    // N becomes the item id, GROUP its group id.
                    RoboMenuItem item = new RoboMenuItem(Integer.parseInt(part[2]));
                    item.setGroupId(Integer.parseInt(part[1]));
                    screen.onContextItemSelected(item);
                    break;
                case "allow":
                    ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                    screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                            new int[asked.requestedPermissions.length]);
                    break;
                case "rotate":
                    // After recreate, controller.get() is the new instance, so each step reads the
                    // screen afresh.
                    controller.recreate();
                    break;
                default:
                    System.out.println("unknown step " + step);
            }
            host.settle();
            AppHost.print(controller.get());
        }
    }

    private static int id(String name) {
        // getIdentifier gives 0 for a name with no such id.
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }
}
