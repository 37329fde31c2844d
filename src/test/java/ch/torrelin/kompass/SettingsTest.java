/*
 * Opens SettingsActivity after FirstStart.reset, checks its fields against the defaults, and then
 * tests what OK, Cancel and a bad pattern do. OK is expected to store the values in the Kompass
 * shared preferences and close the screen. A second reset followed by a fresh MainActivity start
 * shows the values are read back from there, not kept in statics. The last two tests call the text
 * parsers and the pattern setter directly.
 */
package ch.torrelin.kompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The settings screen shows, checks and saves the settings that the next start reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        FirstStart.reset();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private TextView field(int id) {
        return settings.findViewById(id);
    }

    /**
     * Checks only whether the key exists in the Kompass preferences, not its value.
     */
    private boolean saved(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Kompass", Context.MODE_PRIVATE).contains(key);
    }

    @Test
    public void okSavesSettingsThatTheNextStartReads() throws Exception {
        assertEquals("5 m", field(R.id.editTextResol).getText().toString());
        assertEquals("track1.gpx.jpg", field(R.id.editTextMuster).getText().toString());
        assertEquals("0.0 km/h", field(R.id.editTextMinSpeed).getText().toString());
        assertEquals("20 m", field(R.id.editTextAccu).getText().toString());
        assertTrue(((CheckBox) settings.findViewById(R.id.checkBoxGeoidcorr)).isChecked());

        field(R.id.editTextResol).setText("12 m");
        field(R.id.editTextMuster).setText("weg1.gpx");
        field(R.id.editTextMinSpeed).setText("1.5 km/h");
        field(R.id.editTextAccu).setText("8 m");
        ((CheckBox) settings.findViewById(R.id.checkBoxGeoidcorr)).setChecked(false);
        settings.findViewById(R.id.buttonOk).performClick();
        assertTrue(settings.isFinishing());

        // Resetting the statics first means the values asserted below can only come from the saved
        // preferences.
        FirstStart.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(12, MainActivity.getResolution());
        assertEquals("weg1.gpx", MainActivity.getGpxMuster());
        assertEquals(1.5f, MainActivity.getMinSpeed(), 1e-6f);
        // The unchecked box is expected to give geoidcorr 0, the same value TrackTest sets to
        // write uncorrected heights.
        assertEquals(0, MainActivity.geoidcorr);
        assertEquals(8, SettingsActivity.intAccuracy);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void minimumSpeedKeepsItsFractionInALocaleWithDecimalComma() {
        // In a locale with a decimal comma, the stored 1.5 must survive being shown in the field
        // and read back on OK.
        MainActivity.setMinSpeed(1.5f);
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.buttonOk).performClick();
        assertEquals(1.5f, MainActivity.getMinSpeed(), 1e-6f);
    }

    @Test
    public void emptyResolutionBecomesOne() {
        // An empty field is expected to give resolution 1, not 0.
        field(R.id.editTextResol).setText("");
        settings.findViewById(R.id.buttonOk).performClick();
        assertEquals(1, MainActivity.getResolution());
    }

    @Test
    public void wrongPatternWarnsAndKeepsScreenOpen() {
        field(R.id.editTextMuster).setText("abc");
        settings.findViewById(R.id.buttonOk).performClick();
        // abc has no dot, so it is refused. The warning shows, the screen stays open, and neither
        // the preferences nor the current pattern change.
        assertEquals(settings.getString(R.string.warn_wrong_muster), field(R.id.textViewWarn).getText().toString());
        assertFalse(settings.isFinishing());
        assertFalse(saved("gpxmuster"));
        assertEquals("track1.gpx.jpg", MainActivity.getGpxMuster());
    }

    @Test
    public void cancelSavesNothing() {
        field(R.id.editTextResol).setText("30 m");
        settings.findViewById(R.id.buttonCancel).performClick();
        assertTrue(settings.isFinishing());
        assertFalse(saved("resolution"));
        assertEquals(5, MainActivity.getResolution());
    }

    @Test
    public void parsersReadTheFirstNumberOfAText() {
        // Only the first run of digits is read, so ab12c3 gives 12. The int parser drops a minus
        // sign, so -5 gives 5, while the float parser keeps it and accepts a leading dot. null and
        // text without digits give 0.
        assertEquals(12, SettingsActivity.stringToInt("ab12c3"));
        assertEquals(5, SettingsActivity.stringToInt("-5"));
        assertEquals(0, SettingsActivity.stringToInt(null));
        assertEquals(-1.25f, SettingsActivity.stringToFloat("-1.25 km/h"), 1e-6f);
        assertEquals(0.5f, SettingsActivity.stringToFloat(".5"), 1e-6f);
        assertEquals(0f, SettingsActivity.stringToFloat("km/h"), 0f);
    }

    @Test
    public void patternSplitsAtTheOneOrTheDot() {
        // When the name has a 1, what follows it up to the dot is dropped, so a1b.gpx becomes
        // a1.gpx. Otherwise a 1 is put before the dot, so weg.gpx becomes weg1.gpx. A name with
        // nothing before the dot, or with no dot at all, is refused.
        assertTrue(MainActivity.setGpxMuster("weg.gpx"));
        assertEquals("weg1.gpx", MainActivity.getGpxMuster());
        assertTrue(MainActivity.setGpxMuster("a1b.gpx"));
        assertEquals("a1.gpx", MainActivity.getGpxMuster());
        assertFalse(MainActivity.setGpxMuster(".gpx"));
        assertFalse(MainActivity.setGpxMuster("track1"));
    }
}
