/*
 * Renames numbered track files whose names are MainActivity.gpxMusterName, a number and
 * MainActivity.gpxMusterEndung. onCreate shows the lowest and highest existing numbers with
 * editable new names. OK renames whichever changed and closes unless a rename fails. Renumber
 * closes the gaps so numbers run from 1, then refreshes both rows. renameFile checks the new name,
 * renames inside the external Pictures directory and puts every failure into the warning view.
 */
package ch.torrelin.kompass;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

@SuppressWarnings("unused")
public class TracksActivity extends Activity implements View.OnClickListener{

	private EditText editTextCurrentNew, editTextLastNew, editTextLastOld;
	private TextView textViewCurrentOld, textViewLastNew, textViewLastOld;
	private TextView textViewWarn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tracks);
        
        textViewCurrentOld=(TextView) findViewById(R.id.textViewCurrentOld);
        editTextCurrentNew=(EditText) findViewById(R.id.editTextCurrentNew);
        String s=findFirstGpxFilename();
        textViewCurrentOld.setText(s);
        editTextCurrentNew.setText(s);
        
        // Unlike the first row, the old name here is editable, so the user can also pick which
        // file to rename.
        editTextLastOld=(EditText) findViewById(R.id.editTextLastOld);
        editTextLastNew=(EditText) findViewById(R.id.editTextLastNew);
        s=findLastGpxFilename();
        editTextLastOld.setText(s);
        editTextLastNew.setText(s);
 
        Button buttonOk = (Button) findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);

        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        Button buttonRenumber = (Button) findViewById(R.id.buttonRenumber);
        buttonRenumber.setOnClickListener(this);
        
        textViewWarn=(TextView) findViewById(R.id.textViewWarn);
        textViewWarn.setText("");
	}

	String findLastGpxFilename(){
    	// Counts down from 99 to the first existing number; reaching 0 gives a "notfound" name.
    	int i=100;
    	String s;
    	do{
    		i--;
    		s=MainActivity.gpxMusterName+i+MainActivity.gpxMusterEndung;
    	}while((!MainActivity.fileExists(s))&&(i>0));
    	if(i==0) s="notfound"+MainActivity.gpxMusterEndung;
    	return s;
	}
	
	String findFirstGpxFilename(){
		// Counts up from 1; reaching 100 gives a "notfound" name.
		int i=0;
		String s;
		do{
			i++;
    		s=MainActivity.gpxMusterName+i+MainActivity.gpxMusterEndung;
    	}while((!MainActivity.fileExists(s))&&(i<100));
    	if(i==100) s="notfound"+MainActivity.gpxMusterEndung;
    	return s;
	}
	
	// Renumbers the existing tracks consecutively starting with 1
	private void renumberringAllTracks(){
		String newname="", oldname="";
		int i0;		
		int i;
		i=0;
		// i counts existing files so far, so the i-th one gets number i: files 2 and 5 become 1
		// and 2.
		for(i0=1;i0<100;i0++){
			oldname=MainActivity.gpxMusterName+i0+MainActivity.gpxMusterEndung;
			if(!MainActivity.fileExists(oldname)){
				continue;
			}
			i++;
			// A smaller i means a gap lies below, and number i is free, as every earlier file
			// already took a lower number.
			if(i<i0){
				newname=MainActivity.gpxMusterName+i+MainActivity.gpxMusterEndung;
				renameFile(oldname,newname);
			}
		}
		oldname=findFirstGpxFilename();
        textViewCurrentOld.setText(oldname);
        editTextCurrentNew.setText(oldname);
        
        oldname=findLastGpxFilename();
        editTextLastOld.setText(oldname);
        editTextLastNew.setText(oldname);
        MainActivity.gpxNumber=1;
 	}
	
	@Override
	public void onClick(View v){
		// Clearing first ties any shown warning to this click.
		textViewWarn.setText("");
		switch (v.getId()){
		case R.id.buttonOk: 
			String oldname, newname;
			oldname=textViewCurrentOld.getText().toString();
			newname=editTextCurrentNew.getText().toString();
			// A failed rename breaks out, keeping the screen open with renameFile's warning.
			if(!newname.equals(oldname)){
				if(!renameFile(oldname,newname)) break;
			}
			oldname=editTextLastOld.getText().toString();
			newname=editTextLastNew.getText().toString();
			if(!newname.equals(oldname)){
				if(!renameFile(oldname,newname)) break;
			}
		// Cancel lands here, as does OK after both renames passed or were skipped, since its case
		// has no break.
		default:
			TracksActivity.this.finish(); 
			break;
		case R.id.buttonRenumber:
			renumberringAllTracks();
			break;
		}
	}

	/**
	 * E.g. ".gpx" fails for its leading dot, "ab" for being too short, and "a.b" passes.
	 */
	private boolean checkFilename(String s){
		if(s==null) return false;
		if(s.length()<3) return false;
		if(s.charAt(0)=='.') return false;
		return true;
	}
	boolean renameFile(String oldname, String newname){
		boolean b=false;
		if(!checkFilename(newname)){
			textViewWarn.setText("incorrct filename \""+newname+"\"");
			return b;
		}
		Log.d("Test", "renameFile("+oldname+","+newname+")");
		String state = Environment.getExternalStorageState();
		// Besides mounted and read-only, any other storage state leaves b false and ends in the
		// generic message.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File gpxFolder;
			gpxFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);	    
			File gpxOldFile = new File(gpxFolder, oldname);
			File gpxNewFile = new File(gpxFolder, newname);
			b= gpxOldFile.renameTo(gpxNewFile);
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			textViewWarn.setText("media mounted read only");
			return b;
		}
		if(!b){
			textViewWarn.setText("cant rename "+oldname+" to "+newname);
		}
		return b;
	}
}
