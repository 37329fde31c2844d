/*
 * Registers a fake orientation sensor with the Robolectric sensor manager and then starts
 * MainActivity. It feeds azimuth readings to the sensor's listeners and reads the needle text,
 * checking that several readings are shown as one averaged direction, even across north.
 */
package ch.torrelin.kompass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Orientation events reach the main screen as an averaged direction. */
@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    private SensorManager sensorManager;
    private Sensor sensor;
    private TextView nadel;

    @Before
    public void setUp() throws Exception {
        FirstStart.reset();
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        // The sensor is added before the activity is built, so it already exists when the activity
        // is set up.
        shadowOf(sensorManager).addSensor(sensor);
        nadel = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.textViewNadel);
    }

    private String turn(float... directions) {
        for (float d : directions) {
            // Only values[0], the azimuth, changes between events; pitch and roll stay 0.
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {d, 0f, 0f}).build());
        }
        return nadel.getText().toString();
    }

    @Test
    public void orientationEventsShowAveragedDirection() {
        assertEquals(" 90.0", turn(80f, 100f));
    }

    @Test
    public void averageAcrossNorthStaysNorth() {
        // A plain mean of 350 and 10 would be 180; the expected 0.0 shows the average must wrap
        // around north.
        assertEquals(" 0.0", turn(350f, 10f));
    }
}
