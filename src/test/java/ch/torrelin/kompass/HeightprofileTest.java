/*
 * Puts three points into the track that rise 50 m and then fall 30 m, and opens the height profile
 * through the main menu. It draws the profile's view onto a Canvas subclass that keeps only the
 * blue lines. It checks for one line per step between points. On screen, y grows downwards, so the
 * first line's end y must be smaller than its start and the second's larger. The second line must
 * also lie further right.
 */
package ch.torrelin.kompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The menu opens the height profile, which GrafikView draws. */
@RunWith(RobolectricTestRunner.class)
public class HeightprofileTest {
    @Before
    public void setUp() throws Exception {
        FirstStart.reset();
    }

    @Test
    public void profileRisesThenFalls() {
        StatisticsTest.point(47.4000, 400, 0, 5f);
        StatisticsTest.point(47.4005, 450, 60, 5f);
        StatisticsTest.point(47.4010, 420, 120, 5f);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_heightprofile);
        // The intent started by the menu click is taken from the main activity's shadow and used
        // to build the profile screen, as the system would.
        HeightprofileActivity profile = Robolectric.buildActivity(HeightprofileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View view = ((ViewGroup) profile.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(view instanceof GrafikView);
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);

        List<float[]> blueLines = new ArrayList<>();
        // The override only records lines; 0xff0000ff is opaque blue in ARGB, and lines of any
        // other colour are ignored.
        view.draw(new Canvas() {
            @Override
            public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
                if (paint.getColor() == 0xff0000ff) blueLines.add(new float[] {x1, y1, x2, y2});
            }
        });
        assertEquals(2, blueLines.size());
        assertTrue("rises", blueLines.get(0)[3] < blueLines.get(0)[1]);
        assertTrue("falls", blueLines.get(1)[3] > blueLines.get(1)[1]);
        assertTrue("goes on", blueLines.get(1)[2] > blueLines.get(0)[2]);
    }
}
