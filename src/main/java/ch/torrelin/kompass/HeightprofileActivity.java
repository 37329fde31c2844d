package ch.torrelin.kompass;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows GrafikView, the height profile of the recorded points in WegAufzeichnungsService.weg.
 */
public class HeightprofileActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_heightprofile);
	}
}
