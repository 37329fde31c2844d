/*
 * Drives TracksActivity under Robolectric against real files in the public Pictures directory.
 * setUp calls FirstStart.reset, then creates empty files track2, track3 and track5 before building
 * the activity. Each test edits the name fields, clicks a button, and then checks the files on
 * disk and whether the activity is finishing.
 */
package ch.torrelin.kompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first and last numbered tracks are renamed, and Renumber closes the gaps. */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {
    /**
     * The same directory is used both to create the track files and to check their names
     * afterwards.
     */
    private File pictures;
    private TracksActivity tracks;

    @Before
    public void setUp() throws Exception {
        FirstStart.reset();
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The gaps at 1 and 4 give Renumber work to do: 2, 3 and 5 become 1, 2 and 3.
        for (int n : new int[] {2, 3, 5}) new File(pictures, "track" + n + ".gpx.jpg").createNewFile();
        // The files must exist before setup, because the tests read the shown names right after
        // it.
        tracks = Robolectric.buildActivity(TracksActivity.class).setup().get();
    }

    private TextView field(int id) {
        return tracks.findViewById(id);
    }

    private boolean exists(String name) {
        return new File(pictures, name).exists();
    }

    @Test
    public void okRenamesFirstAndLastTrack() {
        // The lowest and highest numbers, 2 and 5, fill the two old-name fields.
        assertEquals("track2.gpx.jpg", field(R.id.textViewCurrentOld).getText().toString());
        assertEquals("track5.gpx.jpg", field(R.id.editTextLastOld).getText().toString());
        field(R.id.editTextCurrentNew).setText("start.gpx.jpg");
        field(R.id.editTextLastNew).setText("ende.gpx.jpg");
        tracks.findViewById(R.id.buttonOk).performClick();
        assertTrue(exists("start.gpx.jpg") && exists("ende.gpx.jpg"));
        assertFalse(exists("track2.gpx.jpg") || exists("track5.gpx.jpg"));
        assertTrue(tracks.isFinishing());
    }

    @Test
    public void shortNameWarnsAndKeepsScreenOpen() {
        field(R.id.editTextCurrentNew).setText("ab");
        tracks.findViewById(R.id.buttonOk).performClick();
        // A two-character name shows this warning, leaves track2 untouched and keeps the screen
        // open.
        assertEquals("incorrct filename \"ab\"", field(R.id.textViewWarn).getText().toString());
        assertTrue(exists("track2.gpx.jpg"));
        assertFalse(tracks.isFinishing());
    }

    @Test
    public void renumberClosesTheGaps() {
        tracks.findViewById(R.id.buttonRenumber).performClick();
        assertTrue(exists("track1.gpx.jpg") && exists("track2.gpx.jpg") && exists("track3.gpx.jpg"));
        assertFalse(exists("track5.gpx.jpg"));
        // After renumbering, the old-name fields show the new first and last names.
        assertEquals("track1.gpx.jpg", field(R.id.textViewCurrentOld).getText().toString());
        assertEquals("track3.gpx.jpg", field(R.id.editTextLastOld).getText().toString());
    }
}
