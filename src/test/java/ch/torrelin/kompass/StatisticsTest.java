/*
 * Fills the track with points of given latitude, height, time and accuracy, opens
 * StatisticsActivity from the main menu, and checks its text fields for distance, time, speed,
 * pace, extreme heights, rise and fall.
 */
package ch.torrelin.kompass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The statistics screen sums up the recorded track. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    @Before
    public void setUp() throws Exception {
        FirstStart.reset();
    }

    /**
     * All points share longitude 8.5 and differ only in latitude, so 0.001 degrees is about 111 m.
     * The time is given in seconds since the epoch.
     */
    static void point(double lat, double alt, long seconds, float accuracy) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(8.5);
        l.setAltitude(alt);
        l.setTime(seconds * 1000);
        l.setAccuracy(accuracy);
        WegAufzeichnungsService.addWegpunkt(l);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Activity openFromMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_statistics);
        return Robolectric.buildActivity(StatisticsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void showsDistanceTimeSpeedHeightsRiseAndFall() {
        // heights 500, 530, 510, 470 less the geoid's 47 m here
        point(47.400, 500, 0, 5f);
        point(47.401, 530, 600, 5f);
        point(47.402, 510, 1200, 5f);
        point(47.403, 470, 1800, 5f);
        Activity stats = openFromMenu();
        // Three steps of about 111 m give 334 m in 30 minutes, 0.334 km per half hour ≈ 0.7 km/h.
        // 30 minutes over 0.334 km is about 89.9 minutes per km, shown as 89:57.
        assertEquals("334 m", text(stats, R.id.textViewStatDist2));
        assertEquals("0:30:00", text(stats, R.id.textViewStatZeit2));
        assertEquals("0:00:00", text(stats, R.id.textViewStatZeit4));
        assertEquals("0.7 km/h", text(stats, R.id.textViewStatGeschw2));
        assertEquals("89:57 min/km", text(stats, R.id.textViewMinprokm));
        // Less 47 m: the maximum is 530 - 47 = 483 and the minimum 470 - 47 = 423. The rise is 500
        // to 530 = 30, and the fall is 20 + 40 = 60.
        assertEquals("483 m", text(stats, R.id.textViewMax2));
        assertEquals("423 m", text(stats, R.id.textViewMin2));
        assertEquals("30 m", text(stats, R.id.textViewSteigung2));
        assertEquals("60 m", text(stats, R.id.textViewGefaelle2));
    }

    @Test
    public void inaccuratePointsAndSmallStepsCountNoHeight() {
        point(47.400, 500, 0, 5f);
        // The point with 50 m accuracy is expected to be left out of the heights, so 900 never
        // shows as the maximum.
        point(47.401, 900, 60, 50f);
        point(47.402, 510, 120, 5f);
        point(47.403, 515, 180, 5f);
        point(47.404, 530, 240, 5f);
        Activity stats = openFromMenu();
        assertEquals("483 m", text(stats, R.id.textViewMax2));
        // The rise stays 30 m, from 500 to 530 in any split, and there is no fall. The inaccurate
        // point still counts for distance: four steps give 445 m.
        assertEquals("30 m", text(stats, R.id.textViewSteigung2));
        assertEquals("0 m", text(stats, R.id.textViewGefaelle2));
        assertEquals("445 m", text(stats, R.id.textViewStatDist2));
    }
}
