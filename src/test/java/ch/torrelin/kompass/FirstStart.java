package ch.torrelin.kompass;

import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowEnvironment;

/** The app keeps its state in statics, which outlive a test: this puts them back as at a first start. */
final class FirstStart {
    private static final Map<Field, Object> firstValues = new HashMap<>();

    static void reset() throws IllegalAccessException {
        for (Class<?> c : new Class<?>[] {MainActivity.class, WegAufzeichnungsService.class, SettingsActivity.class, Fil.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                f.setAccessible(true);
                if (firstValues.containsKey(f)) f.set(null, firstValues.get(f));
                else firstValues.put(f, f.get(null));
            }
        }
        WegAufzeichnungsService.weg.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as on a device, the public Pictures folder lies in the external storage directory
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
    }
}
