/*
 * Builds trip statistics once in onCreate from the Location list WegAufzeichnungsService.weg:
 * distance, total and moving time, speed, pace, highest and lowest altitude, climb and descent.
 * All altitudes are corrected by one geoid value taken at the first point. Points whose accuracy
 * exceeds SettingsActivity.intAccuracy are left out of the altitude figures. The back button only
 * closes the screen.
 */
package ch.torrelin.kompass;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

@SuppressWarnings("unused")
public class StatisticsActivity extends Activity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        Button buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(this);
        
        TextView textViewDist = (TextView) findViewById(R.id.textViewStatDist2);        
        TextView textViewMax = (TextView) findViewById(R.id.textViewMax2);        
        TextView textViewMin = (TextView) findViewById(R.id.textViewMin2);        
        TextView textViewGeschw = (TextView) findViewById(R.id.textViewStatGeschw2);
        TextView textViewMinprokm = (TextView) findViewById(R.id.textViewMinprokm);
        TextView textViewTotalTime = (TextView) findViewById(R.id.textViewStatZeit2);
        TextView textViewMovingTime = (TextView) findViewById(R.id.textViewStatZeit4);

        TextView textViewSteigung = (TextView) findViewById(R.id.textViewSteigung2);
        TextView textViewGefaelle = (TextView) findViewById(R.id.textViewGefaelle2);
        TextView textViewTest3 = (TextView) findViewById(R.id.textViewTest3);
        
        double dist=0;
        int totaltime=0;
        int sec,min,std;
        int movingtime;
        double geschw;
        int minprokm;
        int steigung=0;
        int gefaelle=0;
        int Hmax=0, Hmin=0;
        int Hakt=0;
        int H0, Hlast;
        // Starts above any likely value so the first checked accuracy replaces it; stays 1000 with
        // fewer than two points.
        float minaccuracy=1000;
        
        int n=WegAufzeichnungsService.weg.size();
        
        List<Location> meineWege;
        meineWege=WegAufzeichnungsService.weg;
        // With no points every figure stays 0.
        if(n>0){
        	int corr=MainActivity.geoidcorrection(
        			meineWege.get(0).getLatitude(), 
        			meineWege.get(0).getLongitude());
        	H0=(int)(meineWege.get(0).getAltitude()-corr);
        	// H0 is the last accepted altitude, Hlast the altitude where climb or descent was last
        	// counted.
        	Hlast=H0;
        	Hmax=H0;
        	Hmin=H0;
        	for(int i=1;i<n;i++){
        		Location gps2;
        		Location gps1;
    			gps2=meineWege.get(i);
    			gps1=meineWege.get(i-1);
        		float accu=gps2.getAccuracy();
        		// Imprecise points still add distance below but leave the altitude figures alone.
        		if(accu<=SettingsActivity.intAccuracy){
	        		Hakt=(int)(gps2.getAltitude()-corr);	
	        		if(Hakt>Hmax) Hmax=Hakt;
	        		if(Hakt<Hmin) Hmin=Hakt;
	        		// count rise/fall only when the change exceeds the accuracy limit
	        		if((Hakt>=(Hlast+SettingsActivity.intAccuracy))&&(Hakt>=H0)){
	        			// E.g. limit 20, Hlast 400, H0 410, Hakt 425: 425 ≥ 420 and ≥ 410, so 25 m
	        			// of climb is added and Hlast becomes 425.
	        			steigung+=Hakt-Hlast;
	        			Hlast=Hakt;
	        		}
	        		else if((Hakt<=(Hlast-SettingsActivity.intAccuracy))&&(Hakt<=H0)){
	        			gefaelle+=Hlast-Hakt;
	        			Hlast=Hakt;
	        		}
	        		// H0 follows every accepted point, even when nothing was counted.
	        		H0=Hakt;
	        	}
	        	double d=gps2.distanceTo(gps1);
	        	// skip a point when bypassing it gives the shorter distance
	        	if(i<n-1){
	        		Location gps3;
	        		gps3=meineWege.get(i+1);
		       		double d2=gps1.distanceTo(gps3);
	        		// The middle point gps2 is bypassed: the shorter span replaces d, and i
	        		// advances so the next segment starts at gps3.
	        		if(d2<d){
	        			d=d2;
	        			i++;
	        		}
        		}
	        	if(accu<minaccuracy) minaccuracy=accu;
	        	dist+=d;
        	}
			// getTime is in milliseconds; total time spans the first to last point in seconds,
			// regardless of accuracy.
			int t1=(int)(meineWege.get(0).getTime()/1000);
			int t2=(int)(meineWege.get(n-1).getTime()/1000);
			totaltime=t2-t1;
   		}
        String unit=getResources().getString(R.string.n_meter);
        String unit2M=getResources().getString(R.string.x2_kilometer);
        String unit1M=getResources().getString(R.string.x1_kilometer);
        String str;
        // Up to 1000 m the distance shows as rounded meters (999.6 shows 1000), above that in
        // kilometers with a separate format past 10 km.
        if(dist<=1000){
        	int idist=(int)(dist+0.5);
            str=String.format(unit,idist);
        }
        else if(dist<=10000){
            str=String.format(unit2M,dist*0.001);
        }
        else{
            str=String.format(unit1M,dist*0.001);
        }
        textViewDist.setText(str);

        // E.g. 3725 s splits into 1 h, 2 min, 5 s.
        sec=totaltime%60;
        min=(totaltime/60)%60;
        std=totaltime/3600;
        str=getResources().getString(R.string.timeForm);
        textViewTotalTime.setText(String.format(str,std,min,sec));
        
        movingtime=MainActivity.getMovingTime();
        sec=movingtime%60;
        min=(movingtime/60)%60;
        std=movingtime/3600;
        textViewMovingTime.setText(String.format(str,std,min,sec));
  
        // Without a moving time from MainActivity, total time is used for speed and pace.
        if(movingtime==0) movingtime=totaltime;
        if(movingtime>0){
        	// m/s times 3.6 gives km/h: 5000 m in 1800 s gives 10 km/h.
        	geschw=3.6*(dist/movingtime);
        }
        else geschw=0;
        str=getResources().getString(R.string.x_km_pro_h);
        textViewGeschw.setText(String.format(str,geschw));
        if(dist==0) minprokm=0;
        else minprokm=(int)((movingtime/dist*1000)+0.5);
        min=minprokm/60;
        sec=minprokm%60;
        str=getResources().getString(R.string.minprokmForm);
        textViewMinprokm.setText(String.format(str,min,sec));

        str=getResources().getString(R.string.n_meter);
        textViewMax.setText(String.format(str,Hmax));
        textViewMin.setText(String.format(str,Hmin));
        textViewSteigung.setText(String.format(str,steigung));
        textViewGefaelle.setText(String.format(str,gefaelle));
        
        textViewTest3.setText("n="+n+" bestAccu="+minaccuracy);
    }

	@Override
	public void onClick(View v){
		switch (v.getId()){
		case R.id.buttonBack: 
			StatisticsActivity.this.finish(); 
			break;
		}
	}
}
