/*
 * Shows the score of a finished quiz, stores it as one row in the report database, and links to
 * the answer sheet and to past reports. The score arrives as intent extras (num_correct,
 * total_questions, catname, catfont, rootcat). The root category is cut at its first colon before
 * it is stored or passed on. The percentage is rounded to a whole number but shown as a float
 * string. Both links show a loaded interstitial first, then start AnswerActivity or
 * PastReportsActivity; back opens CategoryActivity.
 */
package in.seltavia.vii;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import in.seltavia.vii.utility.DBAdapterReport;
import in.seltavia.vii.utility.Session;
import in.seltavia.vii.utility.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportActivity extends Util {

	private String catfont;
	private String catname;
	String avgAns;
	private float avg;
	private int num_correct;
	private int total;
	String totalQuest;
	String correct;
	int wrongAns;
	String wrong;
	DBAdapterReport dbAdapter;
	InterstitialAd mInterstitialAd;
	private Session session_val;
	private String rootcat;
	String[] rootsep;
	private String rootCatSep;

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		removeTitleBar();

		mInterstitialAd = new InterstitialAd(this);

		mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		requestNewInterstitial();

		// Shared preferences to store the values at runtime
		String filename = (String) getResources().getText(R.string.sharedfilename);
		session_val = new Session(this, filename);
		// SavePref is inherited; on each entry it resets the categoryroot value to null.
		SavePref("categoryroot", null);

		setContentView(R.layout.report);

		dbAdapter = new DBAdapterReport(this);

		Bundle extras = getIntent().getExtras();
		// The activity must be started with extras, or getExtras returns null and this call
		// throws; an int extra that is absent reads as 0.
		num_correct = extras.getInt("num_correct");
		total = extras.getInt("total_questions");
		catname = extras.getString("catname");
		catfont = extras.getString("catfont");
		rootcat = extras.getString("rootcat");

		//sub-category root category splitng purpose
		try
		{
			// "A:B:C" is stored as "A". A null rootcat throws here, the empty catch swallows it,
			// and rootCatSep stays null for the insert and for the past-reports link.
			if(rootcat.contains(":"))
			{
				rootsep = rootcat.split(":");
				rootCatSep = rootsep[0];
			}
			else
			{
				rootCatSep = rootcat;
			}
		}
		catch(Exception e){}

		TextView tv_cat = (TextView) findViewById(R.id.report_category);

		// catfont must not be null; "0" selects the inherited typeface.
		if (catfont.equals("0")) {
			tv_cat.setTypeface(tf);
		}
		tv_cat.setText(catname);

		TextView tv_total = (TextView) findViewById(R.id.report_totalquestions);
		tv_total.setText(Integer.toString(total));

		TextView tv_correct = (TextView) findViewById(R.id.report_numcorrect);
		tv_correct.setText(Integer.toString(num_correct));

		TextView tv_wrong = (TextView) findViewById(R.id.report_numwrong);
		tv_wrong.setText(Integer.toString(total - num_correct));

		// Multiplying by 100.0F first makes this float division: 7 of 9 gives 77.77…, which rounds
		// to 78 and shows as "78.0". A total of 0 with 0 correct gives NaN, which Math.round turns
		// into 0, so "0.0" is shown.
		avg = 100.0F * num_correct / total;
		avg = Math.round(avg);
		String str_avg = Float.toString(avg);

		TextView tv_avg = (TextView) findViewById(R.id.report_average);
		tv_avg.setText(str_avg);

		// The day-month-year pattern uses the device's default time zone.
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
		String date = df.format(new Date());
		totalQuest = Integer.toString(total);
		correct = Integer.toString(num_correct);
		wrongAns = total - num_correct;
		wrong = Integer.toString(wrongAns);
		avgAns = str_avg;

		// One row is inserted when the report first opens; a recreated screen (a rotation) stored
		// it already.
		if (savedInstanceState == null) {
			// open and close wrap the single insert, and every value is stored as a string, the
			// average with its ".0".
			dbAdapter.open();
			dbAdapter.insertReportDet(rootCatSep,
					catname, totalQuest, correct,
					wrong, avgAns, date);
			dbAdapter.close();
		}

		//First Hyper Link for Answer sheet

		SpannableString answersText = new SpannableString("Click here to view your answers.");
		answersText.setSpan(new StyleSpan(Typeface.BOLD), 0, answersText.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


		answersText.setSpan(new UnderlineSpan(), 0, answersText.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		TextView textForAnswers = (TextView) findViewById(R.id.hyperlink);
		textForAnswers.setText(answersText);
		textForAnswers.setTextColor(0x993558AA);
		textForAnswers.setClickable(true);

		//Second Hyper link for Past Reports

		SpannableString reportText = new SpannableString("Click here to view past reports.");
		reportText.setSpan(new StyleSpan(Typeface.BOLD), 0, reportText.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


		reportText.setSpan(new UnderlineSpan(), 0, reportText.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		TextView textForReport = (TextView) findViewById(R.id.hyperlink2);
		textForReport.setText(reportText);
		textForReport.setTextColor(0x993558AA);
		textForReport.setClickable(true);

		textForAnswers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The ad is shown and the next screen starts in the same click; the code does not
				// wait for the ad to close.
				if (mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
				}
				// Go to answersheet.
				Intent intent = new Intent(ReportActivity.this,
						AnswerActivity.class);
				// AnswerActivity gets the total under the key "total", not "total_questions".
				intent.putExtra("num_correct", num_correct);
				intent.putExtra("total", total);
				startActivity(intent);
			}
		});

		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				requestNewInterstitial();
			}
		});

		textForReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				if (mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
				}

				// Go to pastreports.
				Intent intentToPastRecords = new Intent(ReportActivity.this,
						PastReportsActivity.class);

				intentToPastRecords.putExtra("catfont", catfont);
				intentToPastRecords.putExtra("catname", catname);
				// This passes the cut root, the part before any colon, not the raw extra.
				intentToPastRecords.putExtra("rootcat", rootCatSep);


				startActivity(intentToPastRecords);
			}
		});

		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				requestNewInterstitial();
			}
		});
	}

	private void requestNewInterstitial() {
		// The request is marked with a test device before the ad loads.
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice("YOUR_DEVICE_HASH")
		.build();

		mInterstitialAd.loadAd(adRequest);
	}


	@Override
	public void onBackPressed() 
	{
		// super.onBackPressed is not called, so this report stays under CategoryActivity in the
		// back stack.
		Intent intent = new Intent(ReportActivity.this, 
				CategoryActivity.class);
		startActivity(intent);
	}
}
