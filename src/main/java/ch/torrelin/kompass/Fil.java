/*
 * Lists and reads text files on the device's external storage. fileSdKarte picks the storage root,
 * and readFileList and readFile resolve their dir argument against it. readFileList fills the
 * shared static files array and imax with the entries whose names match a pattern with at most one
 * star. getFiles then hands those entries out by index, so it only returns files after a
 * successful readFileList call.
 */
package ch.torrelin.kompass;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class Fil {
    static File[] files;  //statisch initialisiert mit null
    static int istart = 0, imax = 0; //istart = index ab welchem suchen, imax: Nutzlänge in files
    /**
     * Set to 1 to make fileSdKarte return the standard external storage directory directly,
     * without probing other directory names.
     */
    public static int sdemulatedflag = 0;

    /**
     * Any index at or past imax yields null, so before the first listing, while imax is 0, every
     * call does.
     */
    public static File getFiles(int i) {
        if (i >= imax) {
            return null;
        }
        return files[i];
    }

    static boolean musterVergleich(String name, String muster) {//Stern am Anfang, in Mitte, am Ende erlaubt. Maximal Stern in Textmitte
        int startindex;
        boolean ergebnis = false;
        int len = name.length();
        int mlen = muster.length() - 1; //wegen Stern, der dazu zaehlt
        if (len >= mlen) {
            startindex = muster.indexOf('*');
            if (startindex < 0) {
                return (name.equals(muster));
            } else if (startindex == 0) {//Stern als erster
                // With a leading star, the last mlen characters must equal the text after the
                // star, e.g. "track.gpx" against "*.gpx" compares ".gpx" with ".gpx" and matches.
                return (name.substring(len - mlen).equals(muster.substring(1)));
            } else {
                String pre = muster.substring(0, startindex);
                String suc = muster.substring(startindex + 1);
                // raus is the index where the suffix must begin, e.g. "abx" against "a*x" gives
                // raus 2, prefix "a" and suffix "x", so it matches.
                int raus = len - suc.length();
                if (raus < startindex || !name.substring(0, startindex).equals(pre) || !name.substring(raus).equals(suc))
                    return false;
            }
            ergebnis = true;
        }
        return ergebnis;
    }

    /**
     * Returns the directory path followed by one matching name per line, or a message if the
     * directory is missing or cannot be listed. Listing entries from index istart onward are
     * tested, at most max matches are kept in files, and imax is set to their count.
     */
    public static String readFileList(String muster, String dir, int max) {
        File dirpath = fileSdKarte();
        String rc;

        File dirfile = new File(dirpath, dir);
        if (!dirfile.exists()) {
            rc = dirfile.toString() + " existiert nicht";
        } else {
            rc = dirfile.toString() + "/";
            File[] d = dirfile.listFiles();
            files = new File[max];
            if (d != null) {
                int i, j;
                for (i = istart, j = 0; i < d.length; i++) {
                    String s = d[i].getName();
                    if (musterVergleich(s, muster) && j < max) {
                        files[j] = d[i];
                        rc += "\n" + s;
                        j++;
                    }
                }
                imax = j;
            } else {
                rc += "\nkeine Dateien gefunden";
            }
        }
        return rc;
    }

    /**
     * The parent of the parent of the standard directory is probed for the candidate names in the
     * order written, and the first one that exists wins; if none exists, the standard directory is
     * returned.
     */
    public static File fileSdKarte() {
        File f = Environment.getExternalStorageDirectory();
        if (sdemulatedflag == 1) {
            return f;
        }
        f = f.getParentFile().getParentFile();

        File sdcard0 = new File(f, "sdcard1");//versuche Liste von Namen
        if (!sdcard0.exists()) {
            sdcard0 = new File(f, "0403-0201");
            if (!sdcard0.exists()) {
                sdcard0 = new File(f, "sdcard0");
                if (!sdcard0.exists()) {
                    sdcard0 = new File(f, "sdcard");
                    if (!sdcard0.exists()) {
                        sdcard0 = Environment.getExternalStorageDirectory();
                    }
                }
            }
        }
        return sdcard0;
    }

    /**
     * Returns null unless the root reports mounted or mounted read-only, or when opening or
     * reading fails. With max 0 the buffer is sized to the file length, otherwise to max
     * characters. A single read fills it, and the string is cut to the count read, with Math.max
     * turning an end-of-stream -1 into an empty string.
     */
    public static String readFile(String file, String dir, int max) {
        File ext = fileSdKarte();
        String state = getExtStorState(ext);
        if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            File dirfile = new File(ext, dir);
            File filefile = new File(dirfile, file);
            int flen = max == 0 ? (int) filefile.length() : max;
            char[] c = new char[flen];
            String s = null;
            try (FileReader fr = new FileReader(filefile)) {
                int anz = fr.read(c);
                s = new String(c);
                s = s.substring(0, Math.max(anz, 0));
            } catch (FileNotFoundException e) {
                s = null;
            } catch (IOException e) {
                s = null;
            }
            return s;
        } else {
            return null;
        }
    }

    /**
     * Reads the same way as readFile(String, String, int), but takes the File directly and skips
     * the storage-state check.
     */
    public static String readFile(File filefile, int max) {
        int flen = max == 0 ? (int) filefile.length() : max;
        char[] c = new char[flen];
        String s = null;
        try (FileReader fr = new FileReader(filefile)) {
            int anz = fr.read(c);
            s = new String(c);
            s = s.substring(0, Math.max(anz, 0));
        } catch (FileNotFoundException e) {
            s = null;
        } catch (IOException e) {
            s = null;
        }
        return s;
    }

    public static String getExtStorState(File f) {
        String s;
        // Below API 21 the returned text matches neither mounted state, so readFile then returns
        // null.
        if (Build.VERSION.SDK_INT >= 21)
            s = Environment.getExternalStorageState(f);
        else
            s = "falsche SDK-Version";
        return s;
    }
}
