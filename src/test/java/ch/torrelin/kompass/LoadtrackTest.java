/*
 * Drives the track loading screen. A menu click on the main screen starts it, a pattern is typed,
 * and the files matching it in the Pictures folder are listed in text rows. A click on a row reads
 * that GPX file into WegAufzeichnungsService.weg and closes the screen. Further tests cover a
 * point without height, more files than rows, an empty row, the SD card toggle and Fil's one-star
 * pattern matching.
 */
package ch.torrelin.kompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** GPX files in Pictures are listed by pattern, and a clicked one loads into the track. */
@RunWith(RobolectricTestRunner.class)
public class LoadtrackTest {
    private ActivityController<MainActivity> main;
    private LoadtrackActivity load;

    @Before
    public void setUp() throws Exception {
        FirstStart.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Pauses the main activity before building the loading screen, as when one screen covers
     * another, so that a later main.resume replays the return to it.
     */
    private void openAndList(String muster) {
        shadowOf(main.get()).clickMenuItem(R.id.action_loadtrack);
        main.pause();
        load = Robolectric.buildActivity(LoadtrackActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        ((TextView) load.findViewById(R.id.editTextMuster)).setText(muster);
        load.findViewById(R.id.buttonListFiles).performClick();
    }

    private String text(int id) {
        return ((TextView) load.findViewById(id)).getText().toString();
    }

    @Test
    public void savedTrackLoadsBackAndMainScreenShowsIt() {
        WegAufzeichnungsService.addWegpunkt(RecordTest.fix(47.400, 8.5));
        WegAufzeichnungsService.addWegpunkt(RecordTest.fix(47.401, 8.6));
        // Save writes the two points under the first free name, track1.gpx.jpg. The track is then
        // cleared so that points found after loading can only have come from the file.
        main.get().findViewById(R.id.buttonSave).performClick();
        WegAufzeichnungsService.weg.clear();

        openAndList("*.gpx.jpg");
        // The status line names the folder that was searched, which ends in the Pictures folder.
        assertTrue(text(R.id.textViewStatus).endsWith("/Pictures/"));
        assertEquals("track1.gpx.jpg", text(R.id.textViewList1));
        assertEquals("", text(R.id.textViewList2));
        load.findViewById(R.id.textViewList1).performClick();

        assertTrue(load.isFinishing());
        assertEquals(2, WegAufzeichnungsService.weg.size());
        assertEquals(47.401, WegAufzeichnungsService.weg.get(1).getLatitude(), 1e-9);
        assertEquals(8.6, WegAufzeichnungsService.weg.get(1).getLongitude(), 1e-9);
        main.resume();
        // Back on the main screen, n=2 counts the loaded points, and Save is expected to be
        // enabled for the loaded track.
        assertTrue(((TextView) main.get().findViewById(R.id.textViewTest)).getText().toString().startsWith("n=2 "));
        assertTrue(main.get().findViewById(R.id.buttonSave).isEnabled());
    }

    @Test
    public void pointWithoutHeightLoadsAtZero() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        try (FileWriter w = new FileWriter(new File(pictures, "hand.gpx"))) {
            // A hand-written trkpt with lat and lon but no ele element; the loaded Location is
            // expected to keep altitude 0.
            w.write("<gpx><trk><trkseg><trkpt lat=\"46.5\" lon=\"-7.25\"></trkpt></trkseg></trk></gpx>");
        }
        openAndList("h*.gpx");
        load.findViewById(R.id.textViewList1).performClick();
        assertEquals(1, WegAufzeichnungsService.weg.size());
        assertEquals(-7.25, WegAufzeichnungsService.weg.get(0).getLongitude(), 0);
        assertEquals(0, WegAufzeichnungsService.weg.get(0).getAltitude(), 0);
    }

    @Test
    public void fifteenthFileIsListedAndLaterOnesGoToTheLastLine() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Seventeen matching files are more than the fifteen numbered rows.
        for (int i = 1; i <= 17; i++) new File(pictures, "w" + i + ".gpx").createNewFile();
        openAndList("w*.gpx");
        // Fil.getFiles counts from 0, so index 14 is the fifteenth file. Indexes 15 and 16 share
        // the last row, one name per line.
        assertEquals(Fil.getFiles(14).getName(), text(R.id.textViewList15));
        assertEquals(Fil.getFiles(15).getName() + "\n" + Fil.getFiles(16).getName(), text(R.id.textViewListLast));
    }

    @Test
    public void emptyRowLoadsNothing() {
        openAndList("*.gpx.jpg");
        // Only one file matches, so the third row is empty; a click on it must leave the track
        // empty and the screen open.
        load.findViewById(R.id.textViewList3).performClick();
        assertTrue(WegAufzeichnungsService.weg.isEmpty());
        assertFalse(load.isFinishing());
    }

    @Test
    public void sdButtonTogglesCard() {
        openAndList("*.gpx.jpg");
        load.findViewById(R.id.buttonSdSelect).performClick();
        assertEquals("emulated SD card selected", text(R.id.textViewStatus));
        load.findViewById(R.id.buttonSdSelect).performClick();
        assertEquals("real SD card selected", text(R.id.textViewStatus));
    }

    @Test
    public void patternHasOneStarAnywhere() {
        // The star stands for any run of characters, and the text around it must match the start
        // and end of the name. weg.gpxx fails on its end and xtrack.jpg on its start; without a
        // star the whole name must be equal.
        assertTrue(Fil.musterVergleich("weg.gpx", "*.gpx"));
        assertFalse(Fil.musterVergleich("weg.gpxx", "*.gpx"));
        assertTrue(Fil.musterVergleich("track1.gpx.jpg", "tr*.jpg"));
        assertFalse(Fil.musterVergleich("xtrack.jpg", "tr*.jpg"));
        assertTrue(Fil.musterVergleich("a.gpx", "a.gpx"));
        assertFalse(Fil.musterVergleich("b.gpx", "a.gpx"));
    }
}
