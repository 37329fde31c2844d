/*
 * Checks the Draw, Save and Clr buttons of MainActivity on a track filled directly into
 * WegAufzeichnungsService.weg, with lastLocation following the newest point. Saved files are read
 * back from the public Pictures folder, which FirstStart.reset places inside the external storage
 * directory.
 */
package ch.torrelin.kompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** Draw, Save and Clr on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    private MainActivity activity;
    private File pictures;

    @Before
    public void setUp() throws Exception {
        FirstStart.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Sets time 0 on each fix so the saved GPX time is the epoch, and moves lastLocation along
     * with the points.
     */
    private void track(double... latitudes) {
        for (double lat : latitudes) {
            Location l = RecordTest.fix(lat, 8.5);
            l.setTime(0);
            WegAufzeichnungsService.addWegpunkt(l);
            WegAufzeichnungsService.lastLocation = l;
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(pictures, name).toPath()));
    }

    @Test
    public void drawShowsDistanceAndPosition() {
        track(47.400, 47.401);
        activity.findViewById(R.id.buttonDraw).performClick();
        // One step of 0.001 degrees latitude is about 111 m. The height 353 is the fix's 400 less
        // the 47 m geoid correction at this position.
        assertEquals("111 m", text(R.id.textViewDist));
        assertEquals("N 47.40100 E 8.50000 H: 353", text(R.id.textViewKoordinaten));
    }

    @Test
    public void distanceIsShownInMetresThenKilometres() {
        // 0.02 degrees is about 2.22 km, shown with two decimals. A further 0.10 degrees gives
        // 13.3 km with one decimal, so fewer decimals are shown as the distance grows.
        track(47.40, 47.42);
        activity.findViewById(R.id.buttonDraw).performClick();
        assertEquals("2.22 km", text(R.id.textViewDist));
        track(47.52);
        activity.findViewById(R.id.buttonDraw).performClick();
        assertEquals("13.3 km", text(R.id.textViewDist));
    }

    @Test
    @Config(qualifiers = "de-rDE") // a locale with a decimal comma
    public void saveWritesGpxUnderNextFreeName() throws Exception {
        // The comma locale and the Zurich zone check that the file still uses dots in numbers and
        // writes time 0 in UTC, as 00:00:00Z.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
        try {
            track(47.400, 47.401);
            activity.findViewById(R.id.buttonSave).performClick();
        } finally {
            TimeZone.setDefault(zone);
        }
        String gpx = read("track1.gpx.jpg");
        assertTrue(gpx.contains("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">"));
        assertTrue(gpx.contains("<trk><name>track1</name>"));
        assertTrue(gpx.contains("<trkpt lat=\"47.400000\" lon=\"8.500000\">\n<ele>353</ele>\n<time>1970-01-01T00:00:00Z</time>\n</trkpt>\n"
                + "<trkpt lat=\"47.401000\" lon=\"8.500000\">"));
        assertTrue(gpx.endsWith("</trkseg>\n</trk>\n</gpx>\n"));
        assertEquals("saved track1.gpx.jpg", text(R.id.textViewTest2));
        // After saving, Save is disabled. performClick still runs the listener on a disabled view,
        // so a second save takes the next free name, track2.gpx.jpg.
        assertFalse(activity.findViewById(R.id.buttonSave).isEnabled());

        activity.findViewById(R.id.buttonSave).performClick();
        assertEquals("saved track2.gpx.jpg", text(R.id.textViewTest2));
        assertTrue(new File(pictures, "track2.gpx.jpg").exists());
    }

    @Test
    public void heightsAreWrittenUncorrectedWhenGeoidCorrectionIsOff() throws Exception {
        // With geoidcorr 0, the file keeps the fix's 400 m height instead of 353.
        MainActivity.geoidcorr = 0;
        track(47.4);
        activity.findViewById(R.id.buttonSave).performClick();
        assertTrue(read("track1.gpx.jpg").contains("<ele>400</ele>"));
    }

    @Test
    public void saveWithoutMountedStorageShowsError() {
        // With storage unmounted, no file is written and the error goes to the first status line.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        track(47.4);
        activity.findViewById(R.id.buttonSave).performClick();
        assertEquals("not mounted, cant open track1.gpx.jpg", text(R.id.textViewTest));
        assertFalse(new File(pictures, "track1.gpx.jpg").exists());
    }

    @Test
    public void clearKeepsUndoFileThenEmptiesTrackAndTime() throws Exception {
        track(47.400, 47.401);
        activity.findViewById(R.id.buttonClr).performClick();
        // Clr first writes the track to tmpundo.gpx.jpg, then empties the track and resets the
        // counter and distance.
        assertTrue(read("tmpundo.gpx.jpg").contains("<trkpt lat=\"47.401000\""));
        assertTrue(WegAufzeichnungsService.weg.isEmpty());
        assertEquals("00:00", text(R.id.textViewCounter));
        assertEquals("0 m", text(R.id.textViewDist));
    }
}
