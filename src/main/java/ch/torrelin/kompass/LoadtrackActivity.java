/*
 * Lists files matching a pattern and loads the track points of a chosen GPX file. The list button
 * hands the pattern to Fil.readFileList and cuts the returned text with splitLines. It shows the
 * first line in the status view and the next ones in fifteen clickable rows. Clicking a row takes
 * the matching File from Fil, reads it into one string and pulls points out with readGpxPoint
 * until none is left, passing each to WegAufzeichnungsService before the activity closes. The SD
 * button flips Fil.sdemulatedflag.
 */
package ch.torrelin.kompass;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

@SuppressWarnings("unused")
public class LoadtrackActivity extends Activity implements View.OnClickListener{

    EditText editTextMuster;
    TextView textViewStatus, textViewListLast;
    /**
     * Must match the fifteen row ids read in onCreate; a larger value leaves null slots in
     * textViewList and the setup loop fails.
     */
    final static int maxlist=15;
    TextView textViewList[];


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loadtrack);

        Button buttonListFiles = (Button) findViewById(R.id.buttonListFiles);
        buttonListFiles.setOnClickListener(this);

        Button buttonSdSelect = (Button) findViewById(R.id.buttonSdSelect);
        buttonSdSelect.setOnClickListener(this);

        editTextMuster = (EditText) findViewById(R.id.editTextMuster);

        textViewStatus = (TextView) findViewById(R.id.textViewStatus);

        textViewList=new TextView[maxlist];
        textViewList[ 0] = (TextView) findViewById(R.id.textViewList1 );
        textViewList[ 1] = (TextView) findViewById(R.id.textViewList2 );
        textViewList[ 2] = (TextView) findViewById(R.id.textViewList3 );
        textViewList[ 3] = (TextView) findViewById(R.id.textViewList4 );
        textViewList[ 4] = (TextView) findViewById(R.id.textViewList5 );
        textViewList[ 5] = (TextView) findViewById(R.id.textViewList6 );
        textViewList[ 6] = (TextView) findViewById(R.id.textViewList7 );
        textViewList[ 7] = (TextView) findViewById(R.id.textViewList8 );
        textViewList[ 8] = (TextView) findViewById(R.id.textViewList9 );
        textViewList[ 9] = (TextView) findViewById(R.id.textViewList10);
        textViewList[10] = (TextView) findViewById(R.id.textViewList11);
        textViewList[11] = (TextView) findViewById(R.id.textViewList12);
        textViewList[12] = (TextView) findViewById(R.id.textViewList13);
        textViewList[13] = (TextView) findViewById(R.id.textViewList14);
        textViewList[14] = (TextView) findViewById(R.id.textViewList15);
        for(int i=0;i<maxlist;i++){
            textViewList[i].setOnClickListener(this);
            textViewList[i].setText("");
        }

        textViewListLast = (TextView) findViewById(R.id.textViewListLast);
        textViewListLast.setOnClickListener(this);
    }

    @Override
    public void onClick(View v){
        int FileIndex=0;
        switch (v.getId()){
            case R.id.buttonSdSelect:
                // XOR with 1 flips the flag between 0 and 1, so each press switches the card type
                // shown.
                Fil.sdemulatedflag^=1;
                String type;
                if(Fil.sdemulatedflag==1){
                    type="emulated SD card";
                }
                else{
                    type="real SD card";
                }
                textViewStatus.setText(type+" selected");
                break;
            case R.id.buttonListFiles:
                String muster=editTextMuster.getText().toString();
                String files=Fil.readFileList(muster, Environment.DIRECTORY_PICTURES, 20);
                // At most 17 pieces come back: the status line, fifteen row lines and the unsplit
                // rest.
                String[] str=splitLines(files, 17);
                Log.d("Test","str.length="+str.length);
                int nback;
                // nback is capped at maxlist+1. With 5 entries, nback is 5 and views 0 to 3 get
                // entries 1 to 4.
                if(str.length<=maxlist) nback=str.length; else nback=maxlist+1;
                int i;
                if(str.length>0){
                    Log.d("Test","str[0]="+str[0]);
                    textViewStatus.setText(str[0]);
                    // Row i shows str[i+1], since str[0] went to the status view.
                    for(i=0;i<nback-1;i++){
                        textViewList[i].setText(str[i+1]);
                    }
                }
                else{
                    textViewStatus.setText("Error: missing path");
                    i=0;
                }
                // Clears every row not filled above, so names from an earlier listing do not
                // linger.
                for(;i<maxlist;i++) textViewList[i].setText("");
                // Only a split that hit its limit leaves the unsplit rest in str[nback]: 18
                // entries give nback 16, and the last row shows str[16].
                if(str.length>nback+1){
                    textViewListLast.setText(str[nback]);
                }
                else{
                    textViewListLast.setText("");
                }
                break;
            case R.id.textViewList1 : FileIndex= 1;break;
            case R.id.textViewList2 : FileIndex= 2;break;
            case R.id.textViewList3 : FileIndex= 3;break;
            case R.id.textViewList4 : FileIndex= 4;break;
            case R.id.textViewList5 : FileIndex= 5;break;
            case R.id.textViewList6 : FileIndex= 6;break;
            case R.id.textViewList7 : FileIndex= 7;break;
            case R.id.textViewList8 : FileIndex= 8;break;
            case R.id.textViewList9 : FileIndex= 9;break;
            case R.id.textViewList10: FileIndex=10;break;
            case R.id.textViewList11: FileIndex=11;break;
            case R.id.textViewList12: FileIndex=12;break;
            case R.id.textViewList13: FileIndex=13;break;
            case R.id.textViewList14: FileIndex=14;break;
            case R.id.textViewList15: FileIndex=15;break;
            case R.id.textViewListLast: textViewStatus.setText("only first 15 files loadable yet"); break;
        }
        // Row k shows str[k] but loads Fil file k-1; the buttons and the last row leave FileIndex
        // at 0, so nothing is loaded for them.
        if(FileIndex>0 && Fil.getFiles(FileIndex-1)!=null){ // an empty row holds no file
            File f=Fil.getFiles(FileIndex-1);
            textViewStatus.setText("loading "+f.getName());
            String gpxfile=Fil.readFile(f,0);
            Log.d("Test",gpxfile.length()+" Bytes gelesen");
            // Each pass feeds the text after the current point back in, so the loop ends once no
            // "<trkpt" remains.
            while(true){
                Object[] obj=readGpxPoint(gpxfile);
                if(obj[0]==null) break;
                gpxfile=(String)obj[0];
                Double lat=(Double)obj[1];
                Double lon=(Double)obj[2];
                Double alt=(Double)obj[3];
                // Only position and altitude are set; time and accuracy keep the Location
                // defaults.
                Location point=new Location("location");
                point.setLatitude(lat);
                point.setLongitude(lon);
                point.setAltitude(alt);

                WegAufzeichnungsService.addWegpunkt(point);
            }
            LoadtrackActivity.this.finish();
        }
    }

    // Splits the text into at most maxrow lines, the last entry keeps the remaining text
    private String[] splitLines(String str, int maxrow){
        int i,i1,n;
        i1=1;
        String s=str;
        // The first pass only counts: n becomes the number of pieces, lines found plus the rest,
        // capped at maxrow.
        for(i=1;i<maxrow;i++){
            i1=s.indexOf('\n');
            if(i1<0) break;
            s=s.substring(i1+1);
        }
        n=i;
        String[] resultat=new String[n+1];
        s=str;
        // Cuts n-1 lines and drops each newline; "a\nb\nc" with maxrow 2 yields "a" and the rest
        // "b\nc".
        for(i=0;i<n-1;i++){
            i1=s.indexOf('\n');
            resultat[i]=s.substring(0,i1);
            s=s.substring(i1+1);
        }
        resultat[i]=s;
        return resultat;
    }

    // Returns {rest of file, latitude, longitude, altitude, 0}, or null as first entry when no point is left
    private Object[] readGpxPoint(String in){
        Object[] resultat=new Object[5];
        int i0, i1;
        String s;
        i0=in.indexOf("<trkpt");
        if(i0<0){
            resultat[0]=null;
        }
        else{
            s=in.substring(i0);
            // 8 is the length of "</trkpt>", so i1 lands just past the end tag; without one,
            // indexOf gives -1 and i1 is 7.
            i1=s.indexOf("</trkpt>")+8;
            if(i1<8) i1=s.indexOf("/>")+2; // a point written as <trkpt .../> has no end tag
            String pt=s.substring(0, i1);
            resultat[0]=s.substring(i1);
            // Latitude is taken as the first quoted attribute and longitude as the next, so lat
            // must be written before lon: <trkpt lat="47.1" lon="8.5"> gives 47.1 and 8.5. A
            // non-numeric value makes parseDouble throw NumberFormatException.
            i0=pt.indexOf('\"')+1;
            i1=pt.indexOf('\"',i0);
            Double latitude=Double.parseDouble(pt.substring(i0,i1));
            s=pt.substring(i1+1);
            i0=s.indexOf('\"')+1;
            i1=s.indexOf('\"',i0);
            Double longitude=Double.parseDouble(s.substring(i0,i1));
            resultat[1]=latitude;
            resultat[2]=longitude;
            // The search runs only inside the point, after the latitude; <ele>420</ele> gives
            // 420.0, and a point without it gets altitude 0.0.
            i0=s.indexOf("<ele>");
            if(i0>=0){
                i1=s.indexOf("</ele>");
                resultat[3]=Double.parseDouble(s.substring(i0+5,i1));
            }
            else{
                resultat[3]=0.0;
            }
            resultat[4]=0;
        }
        return resultat;
    }

}
