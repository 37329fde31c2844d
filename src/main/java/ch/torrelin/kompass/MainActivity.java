/*
 * Records a GPS track and shows it live on an osmdroid map. The Start and Stop buttons control
 * WegAufzeichnungsService, which fills the shared static list WegAufzeichnungsService.weg and
 * notifies this activity through a WegHandler; each notification redraws the path, distance,
 * coordinates and speed. A self-reposting Runnable counts total time and moving time once per
 * second while recording, and the orientation sensor feeds a running average of the heading. Save
 * and Clear write the track as GPX into the public Pictures directory through a small stack of
 * open FileWriters. The last position persists in the "Kompass" preferences as integer millionths,
 * and most state is static so it outlives a recreated activity.
 */
package ch.torrelin.kompass;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, SensorEventListener, Runnable  {
    /**
     * Static, so every new instance reassigns them in onCreate; WegHandler reaches buttonSave
     * through this field.
     */
    private static Button buttonStart, buttonStop, buttonSave;

    /**
     * Loaded from preferences in onCreate and handed to the service on every start.
     */
    private static int resolution = 5; // Meter Abstand zwischen den Punkten

    /**
     * Set in onCreate and onResume and cleared in onPause; WegHandler and run() skip all UI work
     * while it is false.
     */
    static boolean isrunningMainActivity = false;

    /**
     * In-memory copy of the persisted last position; getLastLocation fills it lazily from
     * preferences.
     */
    private static Location lastLocation = null;
    /**
     * richtung is the displayed average heading, built from richtungSumme divided by
     * anzahlAufsummierungenFuerRichtung, which onSensorChanged caps at maxAufsummierungen.
     */
    private static double richtung = 0d;
    private static double richtungSumme = 0d; // fuer aufsummierung der richtung
    private static int anzahlAufsummierungenFuerRichtung = 0;
    /**
     * 1-based id into openFileWriter of the GPX file being written, 0 while none is open;
     * fileWriteGpxTrackpoint refuses to write at 0.
     */
    static int gpxId = 0;
    /**
     * Save raises gpxNumber until gpxMusterName + gpxNumber + gpxMusterEndung names no existing
     * file; it is never lowered, so later saves continue from the last used number.
     */
    static int gpxNumber = 1;
    static String gpxName = "track1.gpx.jpg";
    public static String gpxMusterName = "track";
    public static String gpxMusterEndung = ".gpx.jpg";
    /**
     * Used as a stack: fileOpenW pushes, and fileCloseW only closes the writer whose id equals
     * numberOpenFiles.
     */
    static FileWriter[] openFileWriter = new FileWriter[10];
    static int numberOpenFiles = 0;

    /**
     * 0 means stopped and 2 means the timer runs; onDestroy sets 1 for a recording that was
     * running, so the next onCreate restarts it and startTime keeps lastTime.
     */
    private static int startFlag = 0;

    /**
     * zeit* counts only seconds whose speed reaches minSpeed (moving time); totalzeit* counts
     * every second. Both roll over at 60 seconds and 60 minutes.
     */
    private static int zeitSec = 0;
    private static int zeitMin = 0;
    private static int zeitStd = 0;
    private static int totalzeitSec = 0;
    private static int totalzeitMin = 0;
    private static int totalzeitStd = 0;
    /**
     * Both in km/h; actualSpeed is set by run() each second and by WegHandler on each new point.
     */
    private static float minSpeed = 0f;
    private static float actualSpeed = 0f;

    /**
     * The delay is just under a second, so a tick never skips a wall-clock second; run() catches
     * up any seconds that did pass by counting from lastTime, which holds epoch seconds already
     * counted.
     */
    private static Handler zeitHandler = new Handler();
    private static int almost1000 = 970; // die Zeit des Handlers
    private static long lastTime = 0;
    /**
     * Text about the last rejected time jump, shown in textViewTest2 by neuZeichnen.
     */
    static String timeError = "";

    private static TextView textViewKoordinaten;
    private TextView textViewNadel;
    private TextView textViewTest;
    private TextView textViewTest2;
    private TextView textViewCounter;
    private TextView textViewDist;
    private TextView textViewSpeed;
    final DecimalFormat f0 = new DecimalFormat("#0");
    final DecimalFormat f1 = new DecimalFormat("#0.0");
    final DecimalFormat f2 = new DecimalFormat("#0.00");
    /**
     * GPX coordinates need a '.' separator whatever the device locale is, so f6 uses the US
     * symbols; the other formats follow the default locale.
     */
    final DecimalFormat f6 = new DecimalFormat("#0.000000", DecimalFormatSymbols.getInstance(Locale.US)); // GPX needs a decimal point
    /**
     * Filled by the file helpers and shown by neuZeichnen before any warning; cleared by
     * resetWarnErr before each user action.
     */
    String errorString = "";
    String warnString = "";

    /**
     * Given to the service as updateHandler in startGps and again in onResume, so updates reach
     * the current instance.
     */
    private WegHandler handler = new WegHandler();
    final int maxAufsummierungen = 10; // begrenze Aufsummierung der Richtung Magnetfeldsensor

    private SensorManager sensorManager;
    private Sensor magnetfeldSensor;

    private MapView mapView;

    /**
     * 1 enables the geoid altitude correction in geoidcorrection; any other value makes it 0.
     */
    public static int geoidcorr = 1;

    public static int getResolution() {
        return resolution;
    }

    public static void setResolution(int resol) {
        resolution = resol;
    }

    void resetWarnErr() {
        errorString = "";
        warnString = "";
    }

    // unterstuetze letzte Position. Diese wird in Settings (Pref) als int gespeichert
    public Location getLastLocation() {
        // Positions are stored as int millionths of a degree, e.g. 47400000 reads back as 47.4.
        // When both latitude and longitude read 0 the key is treated as unset, lastLocation stays
        // null and null is returned.
        if (lastLocation == null) {
            SharedPreferences pref = getSharedPreferences("Kompass", MODE_PRIVATE);
            Double lat = pref.getInt("LastLocationLat", 0) * 1e-6;
            Double lon = pref.getInt("LastLocationLon", 0) * 1e-6;
            Double alt = pref.getInt("LastLocationAlt", 0) * 1e-6;
            if (lon != 0d || lat != 0d) {
                lastLocation = new Location("");
                lastLocation.setLatitude(lat);
                lastLocation.setLongitude(lon);
                lastLocation.setAltitude(alt);
            }
        }
        return lastLocation;
    }

    public void setLastLocation(Location location) {
        lastLocation = location;
        SharedPreferences pref = getSharedPreferences("Kompass", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Scaled by 1E6 and truncated to int, e.g. 8.5123456789 is stored as 8512345; apply()
        // writes to disk asynchronously.
        editor.putInt("LastLocationLat", (int) (location.getLatitude() * 1E6));
        editor.putInt("LastLocationLon", (int) (location.getLongitude() * 1E6));
        editor.putInt("LastLocationAlt", (int) (location.getAltitude() * 1E6));
        editor.apply();
    }

    private void setLastLocation(double lat, double lon, int alt) {
        // Reuses the cached object when there is one, then persists it through the public
        // overload.
        if (lastLocation == null) lastLocation = new Location("");
        lastLocation.setLatitude(lat);
        lastLocation.setLongitude(lon);
        lastLocation.setAltitude(alt);
        setLastLocation(lastLocation);
    }

    // =============================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setOnClickListener(this);
        buttonStop = (Button) findViewById(R.id.buttonStop);
        buttonStop.setOnClickListener(this);

        Button buttonDraw = (Button) findViewById(R.id.buttonDraw);
        buttonDraw.setOnClickListener(this);
        buttonSave = (Button) findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(this);
        Button buttonClr = (Button) findViewById(R.id.buttonClr);
        buttonClr.setOnClickListener(this);

        mapView = (MapView) findViewById(R.id.map);
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        mapView.getController().setZoom(16);

        textViewKoordinaten = (TextView) findViewById(R.id.textViewKoordinaten);
        textViewCounter = (TextView) findViewById(R.id.textViewCounter);
        textViewDist = (TextView) findViewById(R.id.textViewDist);
        textViewSpeed = (TextView) findViewById(R.id.textViewSpeed);
        textViewNadel = (TextView) findViewById(R.id.textViewNadel);
        textViewTest = (TextView) findViewById(R.id.textViewTest);
        textViewTest2 = (TextView) findViewById(R.id.textViewTest2);

        // Fallback start point so the coordinate display and map centre have a position before the
        // first fix.
        if (getLastLocation() == null) { // falls nicht gesetzt, merke ersten Punkt
            setLastLocation(47.4, 8.5, 400);
        }

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The orientation sensor's values[0] is the azimuth in degrees, which onSensorChanged
        // averages.
        magnetfeldSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        // Runs before the settings are read, so when the whole file is wiped the loads below fall
        // back to their defaults.
        clearSettings();

        resolution = loadSettingInt("resolution", resolution);
        String str = loadSettingString("gpxmuster");
        // loadSettingString returns "" when the key is missing, and patterns of four characters or
        // fewer are ignored, so the built-in pattern stays.
        if (str != null && str.length() > 4) setGpxMuster(str);
        minSpeed = loadSettingFloat("minspeed");
        geoidcorr = loadSettingInt("geoidcorr", 1);
        SettingsActivity.intAccuracy = loadSettingInt("accuracy", 20);
        isrunningMainActivity = true;
        // startFlag is still above 0 when onDestroy stopped a running recording, so the recreated
        // activity resumes it.
        if (startFlag > 0) {
            startGps();
        }
    }


    @Override
    protected void onDestroy() {
        zeitHandler.removeCallbacks(this); // the next instance starts its own time chain
        // Stops the service and timer, then marks startFlag as 1 instead of 0, so the next
        // onCreate restarts recording and startTime keeps lastTime; the first tick then counts the
        // seconds that passed in between.
        if (startFlag >= 2) {
            stopGps();
            startFlag = 1;
        }
        super.onDestroy();
    }


    // ========================= Magnetsensor: =========================
    @Override
    public void onSensorChanged(SensorEvent e) {
        // Example near north: with the average at 350 a reading of 10 stays 10, while readings
        // above 180 such as 355 are summed as -5, so the average stays close to 0 instead of
        // jumping to about 180.
        double r = e.values[0];
        double richtungVorher = richtung;
        anzahlAufsummierungenFuerRichtung++;

        // die Richtung ist im Intervall [0..359.999], um so Probleme mit dem Kreis zu ueberspringen,
        // subtrahiere 360 vom negativen (hintersten) Teil des Kreises. Allerdings darf ich dies nur
        // solange durchfuehren, solange die Richtung nicht
        // im hintersten Teil des Kreis war (zwischen 90 und 270 Grad).
        if (richtung > 270 || richtung < 90) {
            if (r > 180) r -= 360;
            if (richtungVorher > 180) richtungVorher -= 360;
        }
        richtungSumme += r;
        // Dividing by the current count, which is at most 10, before the cap below lowers it
        // again.
        richtung = richtungSumme / anzahlAufsummierungenFuerRichtung;

        // setze wieder zurueck in Interval [0..359.99]
        if (richtung < 0) richtung += 360d;
        else if (richtung > 360) richtung -= 360d;

        // Mittle von 9 Werten, also immer die letzten 9 Richtungen.
        // maxAufsummierungen = 10
        if (anzahlAufsummierungenFuerRichtung == maxAufsummierungen) {
            // Once ten readings are summed, the count drops back to nine and the previous average,
            // not a single older reading, is taken out of the sum; older readings therefore fade
            // out gradually.
            anzahlAufsummierungenFuerRichtung--;
            richtungSumme -= richtungVorher;
        }
        textViewNadel.setText(" " + f1.format(richtung));
    }

    @Override
    public void onAccuracyChanged(Sensor s, int accuracy) {
        // Shows the sensor accuracy and minimum delay in the heading field until the next reading
        // overwrites it.
        textViewNadel.setText("  Acc:" + accuracy + " " + s.getMinDelay());
    }

    // ========================= seltene: =========================
    private void clearSettings() {
        SharedPreferences pref = getSharedPreferences("Kompass", MODE_PRIVATE);

        // The presence of an "almost1000" key clears every key in "Kompass", including the saved
        // last position and all settings.
        if (pref.contains("almost1000")) {
            SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            editor.apply();
        }
    }

    private int loadSettingInt(String name, int n) {
        SharedPreferences pref = getSharedPreferences("Kompass", MODE_PRIVATE);
        return pref.getInt(name, n);
    }

    private String loadSettingString(String name) {
        SharedPreferences pref = getSharedPreferences("Kompass", MODE_PRIVATE);
        // Returns "" instead of null when the key is missing.
        return pref.getString(name, "");
    }

    private float loadSettingFloat(String name) {
        SharedPreferences pref = getSharedPreferences("Kompass", MODE_PRIVATE);
        return pref.getFloat(name, 0f);
    }

    // ========================= Main-menu =========================
    @Override  // Inflate the menu; this adds items to the action bar if it is present.
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override  // Handle action bar item clicks here. The action bar will automatically handle clicks on the Home/Up button, so long as you specify a parent activity in AndroidManifest.xml.
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId(); //noinspection SimplifiableIfStatement
        // Each menu item opens its own activity; the result of the superclass call is returned in
        // every case.
        if (id == R.id.action_settings) {
            final Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
        } else if (id == R.id.action_rename_tracks) {
            final Intent i = new Intent(this, TracksActivity.class);
            startActivity(i);
        } else if (id == R.id.action_statistics) {
            final Intent i = new Intent(this, StatisticsActivity.class);
            startActivity(i);
        } else if (id == R.id.action_heightprofile) {
            final Intent i = new Intent(this, HeightprofileActivity.class);
            startActivity(i);
        } else if (id == R.id.action_loadtrack) {
            final Intent i = new Intent(this, LoadtrackActivity.class);
            startActivity(i);
        }
        return super.onOptionsItemSelected(item);
    }

    // ========================= onClick-Buttons: =========================
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonStart: startGps();
                break;

            case R.id.buttonStop: stopGps();
                break;

            case R.id.buttonDraw: resetWarnErr(); neuZeichnen();
                break;

            case R.id.buttonSave:
                // Stores the service's latest fix as the persisted last position before the list
                // is written.
                saveLastPosition();
                resetWarnErr();
                // Searches upward from the current gpxNumber, e.g. with track1 and track2 existing
                // and gpxNumber at 1 the file becomes track3.gpx.jpg. fileExists returns false
                // when no storage is mounted, which also ends the loop.
                while (true) {
                    gpxName = gpxMusterName + gpxNumber + gpxMusterEndung;
                        if (fileExists(gpxName)) {
                            gpxNumber++;
                        } else break;
                }
                saveGpxFile(gpxName);
                neuZeichnen();
                textViewTest2.setText("saved " +gpxName);
                buttonSave.setEnabled(false); // soll sich erst nach einem Weg oder Zeichnen wieder
                // einschalten, sodass dieser Track nicht noch einmal versehentlich gespeichert werden kann.
                break;

            case R.id.buttonClr: // intern als tmp gespeichert
                saveLastPosition();
                resetWarnErr();
                // Keeps the current track in tmpundo.gpx.jpg before the shared list is emptied;
                // FileWriter replaces that file's earlier content on each Clear.
                saveGpxFile("tmpundo.gpx.jpg");
                WegAufzeichnungsService.weg.clear();
                // Clears both time counters, so the next track starts from 00:00.
                resetTime();
                neuZeichnen();
                buttonSave.setEnabled(false); // soll sich erst nach einem Weg oder Zeichnen wieder einschalten
                break;
        }
    }

    private void startGps() {
        resetWarnErr();
        // The handler and resolution are handed to the service before it is started.
        WegAufzeichnungsService.updateHandler = handler;
        WegAufzeichnungsService.setResolution(resolution);
        startService(new Intent(this, WegAufzeichnungsService.class));
        startTime();
        buttonStart.setBackgroundColor(getResources().getColor(R.color.colorBlueLight));
        buttonStart.setEnabled(false);  // soll sich erst mit Stop wieder einschalten
        buttonStop.setEnabled(true);
    }

    private void stopGps() {
        stopService(new Intent(this, WegAufzeichnungsService.class));
        // stopTime sets startFlag to 0, so the next run() returns without reposting and the tick
        // chain ends.
        stopTime();
        buttonStart.setBackgroundColor(getResources().getColor(R.color.colorAccentLight));
        buttonStart.setEnabled(true);
        buttonStop.setEnabled(false);   // soll sich erst mit Start wieder einschalten
    }

    private void saveLastPosition() {
        // Wird nur auf Druck von Save/Clr von der main-Activity aufgerufen
        Location location = WegAufzeichnungsService.lastLocation;
        if (location != null) {
            setLastLocation(location);
        }
    }


    @Override
    public void onPause() {

        // The sensor is only listened to while the activity is in the foreground; onResume
        // registers it again.
        sensorManager.unregisterListener(this);
        isrunningMainActivity = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service's static handler may still point to an earlier instance, so it is reattached
        // here.
        WegAufzeichnungsService.updateHandler = handler;
        sensorManager.registerListener(this, magnetfeldSensor, SensorManager.SENSOR_DELAY_NORMAL);
        isrunningMainActivity = true;
        // Save becomes available again when a track is held in the shared list, e.g. after the
        // activity returns.
        if (WegAufzeichnungsService.weg.size() > 0) buttonSave.setEnabled(true);
            neuZeichnen();
    }


    // ------------------------- ab hier Weg (mapView) ---------------------------

    private void neuZeichnen() {  // empfangen Update-Weg
        int anzahlWegpunkte = WegAufzeichnungsService.weg.size();
        String accuText = "";
        Location location = WegAufzeichnungsService.lastLocation;
        // Prefers the service's latest fix and falls back to the persisted position; when both are
        // null the coordinate text is left unchanged.
        if (location != null || (location = getLastLocation()) != null) {
            GeoPoint g = new GeoPoint(location);
            double latitude = g.getLatitude(), longitude = g.getLongitude();
            double altitude = g.getAltitude();

            // Subtracts the rounded geoid correction in metres from the altitude before it is
            // shown.
            altitude -= geoidcorrection(latitude, longitude);
            String txtLat;
            if (latitude >= 0) txtLat = "N ";
            else txtLat = "S ";
            String txtLon;
            if (longitude >= 0) txtLon = "E ";
            else txtLon = "W ";
            String frm = txtLat + "%1$.5f " + txtLon + "%2$.5f H: %3$.0f";
            textViewKoordinaten.setText(String.format(frm, latitude, longitude, altitude));
        }
        double dist = 0d;
        if (  anzahlWegpunkte > 0) {
            List<Location> weg = WegAufzeichnungsService.weg;
            GeoPoint g1, g2;
            // Each step compares the hop from point i-1 to i with the hop from i-1 straight to i+1
            // and keeps the shorter one. Example: A, B, C with AB = 12 m and AC = 8 m adds 8 m,
            // skips B, and the next step starts from C.
            for (int i = 1; i < anzahlWegpunkte; i++) {
                g1 = new GeoPoint(weg.get(i));
                g2 = new GeoPoint(weg.get(i - 1));
                double d = distance(g1, g2);
                // den ungenaueren, gebe ich noch einen Versuch der Naeherung:
                if (i < anzahlWegpunkte - 1) {
                    GeoPoint g3 = new GeoPoint(weg.get(i + 1));
                    double dist2 = distance(g2, g3);
                    if (dist2 < d) {
                        d = dist2;
                        i++;
                    }
                }
                dist += d;
            }
            String frm = "Ac=%1$.1f";
            // The accuracy shown is that of the newest track point.
            Location loc = weg.get(anzahlWegpunkte - 1);
            float a = loc.getAccuracy();
            accuText = String.format(frm, a);
        }
        // Whole metres below 1 km, two decimals below 10 km and one above, e.g. 2346 m shows as
        // 2.35 km, with the separator of the default locale.
        if (dist < 1000d) textViewDist.setText(f0.format(dist) + " m");
        else if (dist < 10000d) textViewDist.setText(f2.format(dist / 1000d) + " km");
        else textViewDist.setText(f1.format(dist / 1000d) + " km");
        textViewSpeed.setText(f1.format(actualSpeed) + " km/h");

        zeigeWeg();
        // Errors take precedence over warnings; only when both are empty are the point count and
        // accuracy shown.
        if (errorString != null && errorString.length() > 0)
            textViewTest.setText(errorString);
        else if (warnString != null && warnString.length() > 0)
            textViewTest.setText(warnString);
        else textViewTest.setText("n="+anzahlWegpunkte+" "+accuText);
        textViewTest2.setText(timeError);
    }


    /**
     * Great-circle distance on a sphere of 6371 km; one degree of latitude difference gives about
     * 111195 m.
     */
    public static double distanceInMeter(double lat1, double lon1, double lat2, double lon2) {
        // Haversine-Formel
        int R = 6371000; // Radius of the earth in meter
        double latDistance = Math.toRadians(lat2 - lat1);
        double lonDistance = Math.toRadians(lon2 - lon1);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        double c = 2d * Math.atan2(Math.sqrt(a), Math.sqrt(1d - a));
        double distance = R * c;
        return Math.abs(distance);
    }

    /**
     * Both overloads reduce their arguments to latitude and longitude, so altitude does not enter
     * the distance.
     */
    public static double distance(GeoPoint g1, GeoPoint g2) {
        double lat1 = g1.getLatitude(), lon1 = g1.getLongitude();
        double lat2 = g2.getLatitude(), lon2 = g2.getLongitude();
        double d = distanceInMeter(lat1, lon1, lat2, lon2);
        return d;
    }

    public static double distance(Location g1, Location g2) {
        double lat1 = g1.getLatitude(), lon1 = g1.getLongitude();
        double lat2 = g2.getLatitude(), lon2 = g2.getLongitude();
        double d = distanceInMeter(lat1, lon1, lat2, lon2);
        return d;
    }

    private double abs(double d) {
        return (d>=0?d:-d);
    }

    private void zeigeWeg() {
        // Removes every overlay on each redraw and rebuilds the path from the whole list.
        mapView.getOverlayManager().clear();
        List<Location> weg = WegAufzeichnungsService.weg;
        // A single point draws no line, but the map is still centred below.
        if (weg.size() > 1) {
            PathOverlay po = new PathOverlay(Color.BLUE, this);
            GeoPoint g;
            for (int i = 0; i < weg.size(); i++) {
                g = new GeoPoint(weg.get(i));
                po.addPoint(g);
            }
            mapView.getOverlayManager().add(po);
        }
        Location location = WegAufzeichnungsService.lastLocation;
        if (location == null) {
            location = getLastLocation();
            // Without any known position the map keeps its current centre.
            if (location == null) return;
        }
        mapView.getController().setCenter(new GeoPoint(location));
    }

    private int fileOpenGpxW(String name) {
        // Returns 0 when the file cannot be opened; fileOpenW has already set the reason, which is
        // extended here.
        int o = fileOpenW("/storage/sdcard0/Pictures", name);
        if (o < 1) {
            errorString = errorString + ", cant open " + name;
            return 0;
        } else { // schreibe den Anfang:
            fileWrite(o, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n");
            fileWrite(o, "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"KompassApp\"\n");
            fileWrite(o, "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
            fileWrite(o, "    xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
            // The track name is the text before the first '.', e.g. "track3.gpx.jpg" gives
            // "track3".
            String trackname = name.substring(0, name.indexOf('.')); // jpg oder gpx entfernen
            if (!fileWrite(o, "<trk><name>" + trackname + "</name>\n<trkseg>\n"))
                errorString = errorString + ", error in fileOpenGpxW";
            // From here on fileWriteGpxTrackpoint and fileCloseGpx write to this file through
            // gpxId.
            gpxId = o;
        }
        return o;
    }

    /**
     * Writes one trkpt with six-decimal coordinates, the altitude as whole metres and the time as
     * UTC in the form yyyy-MM-ddTHH:mm:ssZ; only the result of the closing tag's write is
     * returned.
     */
    private boolean fileWriteGpxTrackpoint(double latitude, double longitude, int altitude, Date date) {
        if (gpxId < 1) return false;

        fileWrite(gpxId, "<trkpt lat=\"" + f6.format(latitude) + "\" lon=\"" + f6.format(longitude) + "\">\n");
        fileWrite(gpxId, "<ele>" + altitude + "</ele>\n");
        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat df2 = new SimpleDateFormat("HH:mm:ss");
        df1.setTimeZone(TimeZone.getTimeZone("UTC")); // the time is written with Z, as UTC
        df2.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = df1.format(date) + "T" + df2.format(date) + "Z";
        fileWrite(gpxId, "<time>" + dateString + "</time>\n");
        return fileWrite(gpxId, "</trkpt>\n");
    }

    private boolean fileCloseGpx() {
        boolean b = false;
        // Returns true only when the footer was written and the file closed; gpxId is reset only
        // after a successful close.
        boolean w = fileWrite(gpxId, "</trkseg>\n</trk>\n</gpx>\n");
        if (fileCloseW(gpxId)) { // closed even when the last write failed
            gpxId = 0;
            b = w;
        }
        return b;
    }

    /**
     * Performs the same footer-and-close steps as fileCloseGpx.
     */
    private boolean fileResetGpx() {
        boolean b = false;
        boolean w = fileWrite(gpxId, "</trkseg>\n</trk>\n</gpx>\n");
        if (fileCloseW(gpxId)) { // closed even when the last write failed
            gpxId = 0;
            b = w;
        }
        return b;
    }

    public static String getGpxName() {
        return gpxName;
    }

    /**
     * Accepts only a name with at least five characters and a '.' after its first character.
     */
    public static boolean setGpxName(String name) {
        if (name == null) return false;
        if (name.length() < 5) return false;
        if (name.indexOf('.') < 1) return false;
        gpxName = name;
        return true;
    }

    public static boolean setGpxMuster(String muster) {
        if (muster == null) {
            Log.d("setGpxMuster", "(null)");
            return false;
        }
        int i;
        // The prefix ends at the first '1' when it is not the first character, otherwise at the
        // first '.'; the ending always starts at the first '.'. Examples: "walk1.gpx" gives "walk"
        // and ".gpx", and "route.gpx.jpg" gives "route" and ".gpx.jpg".
        if ((i = muster.indexOf('1')) < 1) i = muster.indexOf('.');
        if (i < 1 || muster.indexOf('.') < 0) { // the ending starts at the '.'
            Log.d("setGpxMuster", "i=" + i + " muster=\"" + muster + "\"");
            return false;
        } else {
            gpxMusterName = muster.substring(0, i);
            gpxMusterEndung = muster.substring(muster.indexOf('.'));
            // Rebuilds gpxName in the new pattern with the number SettingsActivity.stringToInt
            // returns for the current name, at least 1.
            i = SettingsActivity.stringToInt(gpxName);
            if (i < 1) i = 1;
            gpxName = gpxMusterName + i + gpxMusterEndung;
            return true;
        }
    }

    public static String getGpxMuster() {
        // Inverse of setGpxMuster with the number 1, e.g. "track1.gpx.jpg".
        return gpxMusterName + "1" + gpxMusterEndung;
    }


    /**
     * The parameter hides the static gpxName; the file it names is opened, filled with every point
     * of the shared list and closed, and the result is that of fileCloseGpx.
     */
    boolean saveGpxFile(String gpxName) {
        if (fileOpenGpxW(gpxName) < 1) return false;

        int anzahlWegpunkte = WegAufzeichnungsService.weg.size();
        for (int i = 0; i < anzahlWegpunkte; i++) {
            Location loc = WegAufzeichnungsService.weg.get(i);
            GeoPoint g = new GeoPoint(loc);
            double latitude = g.getLatitude(), longitude = g.getLongitude();
            // GeoPoint keeps the altitude as int, so whole metres are written after the geoid
            // correction.
            int altitude = g.getAltitude();
            altitude -= geoidcorrection(latitude, longitude);
            long t = loc.getTime();
            Date date = new Date(t);
            fileWriteGpxTrackpoint(latitude, longitude, altitude, date);
        }
        return fileCloseGpx();
    }

    /**
     * Looks in the public Pictures directory; with no readable storage it reports false.
     */
    public static boolean fileExists(String gpxFileName) {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)
                && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            return false;
        } else {
            File publicAlbumStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = new File(publicAlbumStorageDir, gpxFileName);
            return file.exists();
        }
    }

    private int fileOpenW(String uriName, String name) {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
        // The file is created in the public Pictures directory, and FileWriter truncates any
        // existing file of that name.
        File publicAlbumStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(publicAlbumStorageDir, name);
        try {
            FileWriter writer = new FileWriter(file);
            // The writer goes into the next free slot and its id is the new count, e.g. the first
            // open uses slot 0 and returns 1.
            openFileWriter[numberOpenFiles++] = writer;
            return numberOpenFiles;
        } catch (IOException e) {
            errorString = "cant open to write";
            return 0;
        }
        } else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            errorString = "read_only";
            return 0;
        } else {
            errorString = "not mounted";
            return 0;
        }
    }

    /**
     * Ids run from 1 to numberOpenFiles and map to slot id - 1; append does not flush, so the data
     * reaches the file on close.
     */
    private boolean fileWrite(int id, String stringData) {
        if (id >= 1 && id <= numberOpenFiles);
        else {
            errorString = "wrong id:" + id;
            return false;
        }


        FileWriter writer = openFileWriter[id - 1];
        try {
            writer.append(stringData);
        } catch (IOException e) {
            errorString = "cant write";
            return false;
        }
        return true;
    }

    private boolean fileCloseW(int id) {
        // Only the most recently opened writer, whose id equals numberOpenFiles, can be closed, so
        // files close in reverse order of opening.
        if (id >= 1 && id == numberOpenFiles);
        else {
            errorString = "wrong id:" + id;
            return false;
        }
        FileWriter writer = openFileWriter[id - 1];
        try {
            writer.flush();
            writer.close();
        } catch (IOException e) {
            errorString = "cant close";
            return false;
        } finally {
            numberOpenFiles--; // the slot is freed even when the close fails
        }
        return true;
    }

    public static float getMinSpeed() {
        return minSpeed;
    }

    public static void setMinSpeed(float speed) {
        // Negative values are stored as 0.
        minSpeed = speed < 0f ? 0f : speed;
    }


    // ======================= Zeit-Handler =========================
    @Override // empfaengt Zeit-Update vom Handler
    public void run() {
        // Once stopTime has cleared startFlag, returning here without reposting ends the tick
        // chain.
        if (startFlag < 2) return;
        zeitHandler.postDelayed(this, almost1000);
        long t = System.currentTimeMillis() / 1000;
        // Counts one second per loop pass until lastTime reaches now, e.g. lastTime 100 and t 103
        // counts three seconds and updates the screen only on the last pass. On the first tick
        // lastTime is 0, so it is set to now and one second is counted.
        while (t > lastTime) {
            if (lastTime == 0) lastTime = t;
            // Schutz vor Anomalien oder Zeitspruengen auf dem Smartphone
            else if (lastTime + 10000 < t) { // akzeptiere keine Sprung
                timeError = "last=" + lastTime + " t=" + t;
                lastTime = t;
                return;
            } else ++lastTime;
            actualSpeed = calculateSpeed();
            if (++totalzeitSec == 60) {
                totalzeitSec = 0;
                if (++totalzeitMin == 60) {
                    totalzeitMin = 0;
                    ++totalzeitStd;
                }
            }
            // Moving time advances only while the current speed reaches minSpeed; with minSpeed at
            // 0 both counters advance together for any non-negative speed.
            if (actualSpeed >= minSpeed) if (++zeitSec == 60) {
                zeitSec = 0;
                if (++zeitMin == 60) {
                    zeitMin = 0;
                    ++zeitStd;
                }
            }
            if (isrunningMainActivity && t == lastTime) { // updateUI nur alle Sekunde
                textViewCounter.setText(timeSinceStartString());
                textViewSpeed.setText(f1.format(actualSpeed) + " km/h");
            }
        }
    }

    /**
     * Minutes and seconds below an hour, e.g. "05:07", otherwise hours without padding, e.g.
     * "1:02:03".
     */
    String timeSinceStartString() {
        DecimalFormat f = new DecimalFormat("#00");
        if (zeitStd == 0) {
            return f.format(zeitMin) + ":" + f.format(zeitSec);
        } else return Integer.toString(zeitStd) + ":" + f.format(zeitMin) + ":" + f.format(zeitSec);
    }

    /**
     * Only the counters are cleared; startFlag and lastTime stay, so a running timer continues
     * from zero.
     */
    void resetTime() {
        zeitStd = 0;
        zeitMin = 0;
        zeitSec = 0;
        totalzeitStd = 0;
        totalzeitMin = 0;
        totalzeitSec = 0;
        textViewCounter.setText(timeSinceStartString());
    }

    void startTime() {
        // Schedules the first tick; lastTime is cleared only from the fully stopped state 0, while
        // state 1 after recreation keeps it so the gap is counted.
        zeitHandler.postDelayed(this, almost1000);
        if (startFlag == 0) lastTime = 0;
        startFlag = 2;
    }

    void stopTime() {
        startFlag = 0;
    }

    public static int getMovingTime() {
        // Moving time in seconds, e.g. 1:02:03 gives 3723.
        return zeitSec + zeitMin * 60 + zeitStd * 3600;
    }


    // ---- zur Geschwindigkeit:
    float calculateSpeed() {
        int anzahlWegpunkte = WegAufzeichnungsService.weg.size();
        if (anzahlWegpunkte > 0) {
            Location loc = WegAufzeichnungsService.weg.get(anzahlWegpunkte - 1);
            long t = System.currentTimeMillis();
            // A newest point older than 10 seconds counts as standing still; otherwise metres per
            // second become km/h, e.g. 2.5 m/s gives 9 km/h.
            if (loc.getTime() + 10000 < t) return 0;
            else return loc.getSpeed() * 3.6F;
        } else return 0;
    }

    /**
     * Unlike the instance version this checks neither the point's age nor an empty list.
     */
    static float calculateSpeed(int i) {
        Location loc = WegAufzeichnungsService.weg.get(i);
        return loc.getSpeed() * 3.6F;
    }


    private class WegHandler extends Handler {
        @Override // empfaengt Weg-Update vom Service
        public void handleMessage(Message m) {
            // Updates that arrive while the activity is paused are dropped; onResume redraws from
            // the shared list instead.
            if (isrunningMainActivity) {
                int anzahlWegpunkte = WegAufzeichnungsService.weg.size();
                if (anzahlWegpunkte > 0) {
                    buttonSave.setEnabled(true);
                    actualSpeed = calculateSpeed(anzahlWegpunkte - 1);
                    neuZeichnen();
                }
            }
        }
    }

    // ------------------ Geoid: ---------------
    public static int geoidcorrection(double latitude, double longitude) {
        // Rounds half away from zero, e.g. 47.6 gives 48 and -3.5 gives -4; Geoid.geoidcorr takes
        // longitude first. When geoidcorr is not 1 the result is 0.
        int g = 0;
        if (geoidcorr == 1) {
            float ig = Geoid.geoidcorr((float) longitude, (float) latitude);
            if (ig >= 0) g = (int) (ig + 0.5);
            else g = (int) (ig - 0.5);
        }
        return (g);
    }
}
