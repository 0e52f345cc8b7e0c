/*
 * Main menu that offers resuming a saved quiz, choosing a category or opening the about screen,
 * and asks for confirmation before leaving. onCreate loads the Session named by the sharedfilename
 * resource and shows the continue option only for a saved quiz that is not finished. onClick
 * passes that session's state to QuestionActivity as extras. Back shows an interstitial if one is
 * loaded, then a leave dialog.
 */
package in.seltavia.vii;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import in.seltavia.vii.utility.Session;
import in.seltavia.vii.utility.Util;

public class MenuActivity extends Util implements View.OnClickListener{
	
	private ConnectivityManager cm;
	private Session session_val;
	
	InterstitialAd mInterstitialAd ;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		removeTitleBar();
		setContentView(R.layout.menu);
		cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		String filename = (String) this.getResources().getText(R.string.sharedfilename);
		session_val = new Session(MenuActivity.this, filename);
		ImageView btn_about = (ImageView) findViewById(R.id.btn_about);
		btn_about.setOnClickListener(this);
		ImageView btn_skill = (ImageView) findViewById(R.id.btn_skill);
		btn_skill.setOnClickListener(this);
		ImageView btn_continue = (ImageView) findViewById(R.id.btn_continue);
		btn_continue.setOnClickListener(this);
		TextView tv_continue = (TextView) findViewById(R.id.tv_continue);
		
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		requestNewInterstitial();
		
		// When the == test of catid against "" holds, there is nothing to resume, so continue and
		// its label are hidden.
		if (session_val.catid == "") {
			btn_continue.setVisibility(View.GONE);
			tv_continue.setVisibility(View.GONE);
		}
		
		else
		{
			// A session whose last question number equals the total is finished, so continue is
			// hidden and the stored values are cleared before clearSession runs.
			if(session_val.last_qno == session_val.total){
				btn_continue.setVisibility(View.GONE);
				tv_continue.setVisibility(View.GONE);
				session_val.editor.clear().commit();   
				session_val.clearSession();
			}
			else
			{
				btn_continue.setVisibility(View.VISIBLE);
				tv_continue.setVisibility(View.VISIBLE);
				
			}
			
		}
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		case R.id.btn_continue:
			
			// With no saved category, this button falls back to category selection; otherwise
			// QuestionActivity receives each saved field plus restoresession set to true.
			if (session_val.catid == "") {
				Intent intent_cat = new Intent(MenuActivity.this,
				CategoryActivity.class);
				startActivity(intent_cat);
				overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
			} else {
				Intent intent = new Intent(MenuActivity.this, QuestionActivity.class);
				intent.putExtra("catid", session_val.catid);
				intent.putExtra("catname", session_val.catname);
				intent.putExtra("catfont", session_val.catfont);
				intent.putExtra("lastquestionindex", session_val.last_qno);
				intent.putExtra("answered_arr", session_val.hmap);
				intent.putExtra("questionids_list", session_val.questionids_list);
				intent.putExtra("correct_answer", session_val.num_correct);
				intent.putExtra("question_header", session_val.question_header);
				intent.putExtra("restoresession", true);
				startActivity(intent);
			}
			break;
			
		case R.id.btn_skill:
			Intent intent_skill = new Intent(MenuActivity.this,
					CategoryActivity.class);
			startActivity(intent_skill);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			break;
		case R.id.btn_about:
			Intent intent_about = new Intent(MenuActivity.this,
					AboutActivity.class);
			startActivity(intent_about);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			break;
		}
	}
	
	
	
	@Override
	public void onBackPressed() {
		backButtonHandler();
	}

	public void backButtonHandler(){
		// The dialog is built and shown right after this call, so an ad and the dialog can appear
		// together.
		if (mInterstitialAd.isLoaded()) {
		  mInterstitialAd.show();
		}
		// After each ad closes, the listener loads the next one.
		mInterstitialAd.setAdListener(new AdListener() {
		    @Override
		    public void onAdClosed() {
		           requestNewInterstitial();
		    }
		});
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Leave application?");
		alertDialog.setMessage("Are you sure you want to leave the application?");
		alertDialog.setPositiveButton("YES",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						// YES finishes only this activity.
						finish();
					}
				});

		alertDialog.setNegativeButton("NO",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		alertDialog.show();
	}


    /**
     * isLoaded stays false until this load completes, so a back press before then shows no ad.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_DEVICE_HASH")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }
	
	
	
}
