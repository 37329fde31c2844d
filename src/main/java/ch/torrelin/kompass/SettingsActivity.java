/*
 * Edits settings kept as static values in MainActivity and in intAccuracy: resolution, GPX name
 * pattern, minimum speed, geoid correction and accuracy limit. onCreate fills the fields from
 * those values. OK parses them with stringToInt and stringToFloat, stores them back and in the
 * private "Kompass" preferences, then closes. A pattern that setGpxMuster rejects keeps the screen
 * open with a warning.
 */
package ch.torrelin.kompass;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

@SuppressWarnings("unused")
public class SettingsActivity extends Activity implements View.OnClickListener{

	private EditText editTextResol, editTextAccu, editTextMuster, editTextMinSpeed;
	private TextView textViewWarn;
	private CheckBox checkBoxGeoidcorr;
	/**
	 * Accuracy limit in meters read by StatisticsActivity, both to skip imprecise points and as
	 * the climb threshold; 20 until assigned.
	 */
	public static int intAccuracy=20;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        
        editTextResol = (EditText) findViewById(R.id.editTextResol);
        editTextMuster= (EditText) findViewById(R.id.editTextMuster);
        editTextMinSpeed=(EditText) findViewById(R.id.editTextMinSpeed);
        editTextAccu = (EditText) findViewById(R.id.editTextAccu);
        
        String str=getResources().getString(R.string.n_meter);
        editTextResol.setText(String.format(str,MainActivity.getResolution()));
        editTextAccu.setText(String.format(str,intAccuracy));
        editTextMuster.setText(MainActivity.getGpxMuster());
        str=getResources().getString(R.string.x_km_pro_h);
        editTextMinSpeed.setText(String.format(Locale.US,str,MainActivity.getMinSpeed())); // the parser reads a point
        
        Button buttonOk = (Button) findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);

        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);
        
        textViewWarn=(TextView) findViewById(R.id.textViewWarn);
		
        checkBoxGeoidcorr= (CheckBox) findViewById(R.id.checkBoxGeoidcorr);
        // Any geoidcorr other than 1 shows the box unchecked.
        if(MainActivity.geoidcorr==1){
        	checkBoxGeoidcorr.setChecked(true);
        }
        else{
        	checkBoxGeoidcorr.setChecked(false);
        }
	}

	@Override
	public void onClick(View v){
		switch (v.getId()){
		case R.id.buttonOk:
			int i;
			String str = editTextResol.getText().toString();
			i=stringToInt(str);
			// Empty or digit-free input parses to 0 and is raised to the minimum of 1.
			if(i<1) i=1;
			// Resolution is stored before the pattern check, so it is kept even when the pattern
			// is rejected.
			MainActivity.setResolution(i);
			saveSettingInt("resolution",i);
			str=editTextMuster.getText().toString();
			if(MainActivity.setGpxMuster(str)){
				// The text saved is read back from getGpxMuster, not the raw field.
				saveSettingString("gpxmuster",MainActivity.getGpxMuster());
				
				str=editTextMinSpeed.getText().toString();
				// Only a decimal point is read: "3,5" gives 3.0.
				float f = stringToFloat(str);
				MainActivity.setMinSpeed(f);
				saveSettingFloat("minspeed",f);
				
				if(checkBoxGeoidcorr.isChecked())
					MainActivity.geoidcorr=1;
				else
					MainActivity.geoidcorr=0;
				saveSettingInt("geoidcorr", MainActivity.geoidcorr);
				
				str = editTextAccu.getText().toString();
				i=stringToInt(str);
				if(i<1) i=1;
				saveSettingInt("accuracy",i);
				intAccuracy=i;
				
			}
			else{
				// wrong pattern: show warning and keep the activity open
				String strmuster=getResources().getString(R.string.warn_wrong_muster);
				textViewWarn.setText(strmuster);
				break;
			}
		// Cancel lands here, and so does OK after a valid save because its case has no break; both
		// close the screen.
		default:
			SettingsActivity.this.finish();
			break;
		}
	}
	
	/**
	 * Each helper opens the "Kompass" preferences and uses apply(), which updates memory at once
	 * and writes to disk in the background.
	 */
	private void saveSettingInt(String nam, int val){
		SharedPreferences pref = getSharedPreferences("Kompass",MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(nam,val);
		editor.apply();		
	}
	private void saveSettingString(String nam, String str){
		SharedPreferences pref = getSharedPreferences("Kompass",MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(nam,str);
		editor.apply();		
	}
	private void saveSettingFloat(String nam, float val){
		SharedPreferences pref = getSharedPreferences("Kompass",MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putFloat(nam,val);
		editor.apply();		
	}

	public static boolean isdigit(int c){
        if((c>='0')&&(c<='9')) return true;
        else return false;
    
	}
	// Reads the first run of digits, skipping any leading non-digit text
	public static int stringToInt(String str){
        if(str==null) return 0;
        // No sign is read, so "-5" gives 5, and "12.7 m" gives 12 because the dot ends the run;
        // long digit runs overflow int silently.
        int res=0;
        int i=0;
        while((i<str.length()) && (!isdigit(str.charAt(i)))) i++;
        while((i<str.length()) && (isdigit(str.charAt(i)))){
            res=10*res + str.charAt(i)-'0';
            i++;
        }
        return res;
    }
	// Reads the first signed decimal number, skipping any leading text
	public static float stringToFloat(String str){
        float res=0.0f;
        float x;
        int i=0;
        int vz;
        if(str==null) return 0.0f;
        while((i<str.length()) && (!isdigit(str.charAt(i))) && (str.charAt(i)!='-') && (str.charAt(i)!='.')) i++;
        if((i<str.length()) && (str.charAt(i)=='-')){
        	vz=-1;
        	i++;
        }
        else vz=1;
        while((i<str.length()) && (isdigit(str.charAt(i)))){
            res=10*res + str.charAt(i)-'0';
            i++;
        }
        // Each fraction digit is scaled by x, which shrinks tenfold per digit: "-3.25" builds 3,
        // 3.2, 3.25 and is negated to -3.25, with float rounding.
        if((i<str.length()) && (str.charAt(i)=='.')){
            x=0.1f;
            i++;
            while((i<str.length()) && (isdigit(str.charAt(i)))){
            	res=res+ (str.charAt(i)-'0') * x;
            	x*=0.1;
                i++;
            }
        }
        if(vz<0) res=-res;
        return res;
    }

}
