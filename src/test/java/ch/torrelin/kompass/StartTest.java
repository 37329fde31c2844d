/*
 * Starts MainActivity with the launch intent that the package manager gives for the app. It prints
 * the toolbar title, the menu entries, the button row, the position text and the map class, and
 * then checks them. Each of the five menu items is then performed in turn and the activity it
 * starts is built, so the test fails if any screen cannot be set up from its intent.
 */
package ch.torrelin.kompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start command: launches the app as the launcher would. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        FirstStart.reset();
    }

    @Test
    public void launcherOpensMainScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the same intent a launcher would send, taken from the package manager instead of
        // built by hand.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs anything the start posted to the main looper before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        System.out.println("Title: " + toolbar.getTitle());
        for (int i = 0; i < menu.size(); i++) System.out.println("Menu: " + menu.getItem(i).getTitle());
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.buttonStart).getParent();
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < buttons.getChildCount(); i++) row.append("[").append(((Button) buttons.getChildAt(i)).getText()).append("] ");
        System.out.println("Buttons: " + row);
        String coordinates = ((TextView) activity.findViewById(R.id.textViewKoordinaten)).getText().toString();
        System.out.println("Position: " + coordinates);
        System.out.println("Map: " + activity.findViewById(R.id.map).getClass().getName());

        assertEquals(5, menu.size());
        assertEquals("[Start] [Stop] [Draw] [Save] [Clr] ", row.toString());
        // Before any fix, the position is expected to read N 47.40000 E 8.50000 followed by a
        // height.
        assertTrue(coordinates, coordinates.startsWith("N 47.40000 E 8.50000 H: "));
        assertTrue(activity.findViewById(R.id.map) instanceof MapView);

        // The order must follow the menu, since item i is expected to open screens[i].
        Class<?>[] screens = {SettingsActivity.class, TracksActivity.class, StatisticsActivity.class, HeightprofileActivity.class, LoadtrackActivity.class};
        for (int i = 0; i < screens.length; i++) {
            menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup();
            System.out.println("Opened: " + screens[i].getSimpleName());
        }
    }
}
