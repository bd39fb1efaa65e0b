/*
 * Runs the app under Robolectric and prints what the launcher screen shows: its title and class,
 * each visible text, each list entry and each visible options-menu title. When the system property
 * open names a home entry, the test clicks it and takes the intent the home records. It builds the
 * screen that intent names, starting a ShoutcastServer on port 8000 if that port is free, and runs
 * the AppHost created before it. It then idles the main looper and prints that screen the same
 * way.
 */
package com.mivorio.dev278432.app473381;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric, its host here: opens the launcher and prints what its screen
 * shows. -Dopen=<entry title> taps that entry of the home and prints the screen it opens.
 * Run: mvn -q test -Dtest=Start -Dopen="Contact us"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // setupActivity takes Activity000 through create, start and resume, so its views and
        // options menu exist before they are printed.
        Activity screen = Robolectric.setupActivity(Activity000.class);
        print(screen);
        // With the empty default, a run without -Dopen prints only the launcher.
        String open = System.getProperty("open", "");
        if (!open.isEmpty()) {
            AdapterView<?> list = screen.findViewById(R.id.sections);
            for (int i = 0; i < list.getCount(); i++) {
                // The match is exact and case-sensitive, and only against adapter items equal to
                // the given string.
                if (open.equals(list.getItemAtPosition(i))) {
                    // The view is passed as null, and the position and id are both the index,
                    // which reach the home's item click listener.
                    list.performItemClick(null, i, i);
                }
            }
            // Robolectric records started activities instead of launching them; null here means no
            // click started one, for example when no entry matched.
            Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                System.out.println("No entry titled \"" + open + "\"");
                return;
            }
            // The intent's component names the screen class, which is loaded by name so it can be
            // built with that same intent and its extras.
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            AppHost host = new AppHost();
            // Port 8000 is also where StationTest starts this server for the stations' tracks.
            shoutcast.ShoutcastServer server = new shoutcast.ShoutcastServer(8000);
            try {
                server.start();
            } catch (java.io.IOException e) {
                System.out.println("(port 8000 is taken: using the Shoutcast stand-in already there)");
                // Left null so the server already on the port, which this run did not start, is
                // not stopped at the end.
                server = null;
            }
            Activity opened = Robolectric.buildActivity(type, next).setup().get();
            // The host runs after the screen is set up, and the looper is then idled so work
            // posted to the main thread shows in the printout.
            host.run();
            ShadowLooper.idleMainLooper();
            print(opened);
            if (server != null) {
                server.stop();
            }
        }
    }

    private static void print(Activity screen) {
        System.out.println("=== " + screen.getTitle() + " (" + screen.getClass().getSimpleName() + ")");
        // The walk starts at the decor view, so text the window adds around the content is printed
        // too.
        print(screen.getWindow().getDecorView(), "");
        System.out.println("Menu: " + describeMenu(screen));
    }

    private static String describeMenu(Activity screen) {
        // The shadow's options menu is null when none was created; the loop condition then yields
        // an empty string.
        android.view.Menu menu = Shadows.shadowOf(screen).getOptionsMenu();
        StringBuilder out = new StringBuilder();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                out.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
            }
        }
        return out.toString();
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // AdapterView is tested before ViewGroup, since it is one too; its adapter's items are
        // printed rather than its row views, so rows that are off screen also appear.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(indent + "- " + list.getItemAtPosition(i));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
