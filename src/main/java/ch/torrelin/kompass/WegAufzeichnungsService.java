package ch.torrelin.kompass;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the track while started: each GPS fix becomes lastLocation, and a point of weg when it
 * lies at least resolution metres from the last point. updateHandler is told of each new point.
 */
public class WegAufzeichnungsService extends Service implements LocationListener {
    static List<Location> weg = new ArrayList<Location>();
    static Location lastLocation = null;
    static Handler updateHandler = null;
    private static int resolution = 5; // Meter Abstand zwischen den Punkten

    private LocationManager locationManager;

    public static void setResolution(int resol) {
        resolution = resol;
    }

    public static void addWegpunkt(Location location) {
        weg.add(location);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        if (weg.isEmpty() || MainActivity.distance(weg.get(weg.size() - 1), location) >= resolution) {
            addWegpunkt(location);
            if (updateHandler != null) updateHandler.sendEmptyMessage(0);
        }
    }
}
