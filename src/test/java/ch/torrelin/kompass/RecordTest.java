/*
 * Checks recording with the fine location permission granted. The Start button starts
 * WegAufzeichnungsService, which the test then creates itself from the started intent. Simulated
 * GPS fixes are delivered through the shadow LocationManager. The tests check which fixes become
 * track points and what the main screen shows, and that Stop removes the location listener and
 * freezes the counter. They also check that seconds without enough speed add no moving time and
 * that the counter goes on in a recreated screen.
 */
package ch.torrelin.kompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Start records GPS fixes into the track, Stop ends the service and the time counter. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    @Before
    public void setUp() throws Exception {
        FirstStart.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Builds a GPS fix at 400 m height, stamped with the current wall clock and elapsed realtime;
     * TrackTest and LoadtrackTest reuse it.
     */
    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(400);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void startRecordsFixesAndStopEndsService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.buttonStart).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        assertNotNull(started);
        ServiceController<WegAufzeichnungsService> service = Robolectric.buildService(WegAufzeichnungsService.class, started).create().startCommand(0, 1);

        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Steps of 0.0001 degrees, about 11 m, then 0.00001, about 1 m. With the default
        // resolution of 5 m, the first two fixes become points and the third only becomes
        // lastLocation.
        for (double lat : new double[] {47.40000, 47.40010, 47.40011}) {
            shadowOf(lm).simulateLocation(fix(lat, 8.5));
            // Advancing the main looper by one second delivers the queued fix to the listener and
            // lets the time counter advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        assertEquals(2, WegAufzeichnungsService.weg.size());
        assertEquals(47.40011, WegAufzeichnungsService.lastLocation.getLatitude(), 1e-9);
        assertTrue(((TextView) activity.findViewById(R.id.textViewTest)).getText().toString().startsWith("n=2 "));
        // The distance is the single step between the two points, 11 m. The coordinates show the
        // last point, 47.40010, not lastLocation at 47.40011.
        assertEquals("11 m", ((TextView) activity.findViewById(R.id.textViewDist)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.textViewKoordinaten)).getText().toString().startsWith("N 47.40010 E 8.50000"));
        assertEquals(1, ((MapView) activity.findViewById(R.id.map)).getOverlays().size());
        TextView counter = activity.findViewById(R.id.textViewCounter);
        String running = counter.getText().toString();
        assertFalse(running, running.isEmpty() || running.equals("00:00"));

        activity.findViewById(R.id.buttonStop).performClick();
        assertEquals(WegAufzeichnungsService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // The stop only reaches the shadow, so the service is destroyed by hand; its onDestroy
        // removes the listener checked next.
        service.destroy();
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three more seconds leave the counter text unchanged, so counting stopped with Stop.
        assertEquals(running, counter.getText().toString());
    }

    @Test
    public void secondsBelowMinimumSpeedCountNoMovingTime() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.setMinSpeed(1f);
        activity.findViewById(R.id.buttonStart).performClick();
        // With no track point yet, three seconds are expected to add no moving time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, MainActivity.getMovingTime());

        Location moving = fix(47.4, 8.5);
        moving.setSpeed(2f);
        // A point moving at 2 m/s is shown as 2 × 3.6 = 7.2 km/h, above the minimum of 1, so at
        // least two of the next three seconds count.
        WegAufzeichnungsService.addWegpunkt(moving);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(MainActivity.getMovingTime() >= 2);
        assertEquals("7.2 km/h", ((TextView) activity.findViewById(R.id.textViewSpeed)).getText().toString());
    }

    @Test
    public void counterRunsOnInTheNewScreenAfterRotation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.buttonStart).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView oldCounter = controller.get().findViewById(R.id.textViewCounter);
        String shown = oldCounter.getText().toString();
        // recreate destroys the activity and builds a new one, as a rotation does. The old view
        // keeps its last text, while the new counter shows the moving time as 00:ss.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown, oldCounter.getText().toString());
        TextView counter = controller.get().findViewById(R.id.textViewCounter);
        assertTrue(MainActivity.getMovingTime() >= 4);
        assertEquals(String.format("00:%02d", MainActivity.getMovingTime()), counter.getText().toString());
    }
}
