/*
 * Lists saved quiz reports for one category and root category, and lets the user delete them.
 * onCreate reads catfont, catname and rootcat from the intent, copies each row that
 * DBAdapterReport returns into a map of strings, and gives the list to ReportsAdapter, which
 * builds one row view per report. The clear button deletes by rootcat and closes the screen.
 */
package in.seltavia.vii;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import in.seltavia.vii.utility.DBAdapterReport;
import in.seltavia.vii.utility.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class PastReportsActivity extends Util {
	
	ArrayList<HashMap<String,String>> reportsArray = new ArrayList<HashMap<String, String>>();
	DBAdapterReport db;
	/**
	 * Temporaries for the cursor loop, plus the three intent extras used by the query, the delete
	 * and the adapter.
	 */
	String id, cat, totQuest, correctAns, wrongAns, avg, date, catfont, catname, rootcat;
	ListView listOfReports;
	Button btnForClear;
	
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.past_reports);
		
		db = new DBAdapterReport(PastReportsActivity.this);
		
		// getExtras must not be null, so the activity has to be started with these extras; catfont
		// must also be set, because getView calls equals on it.
		catfont = getIntent().getExtras().getString("catfont");
		catname = getIntent().getExtras().getString("catname");
		rootcat = getIntent().getExtras().getString("rootcat");
	
		listOfReports = (ListView) findViewById(R.id.listOfReports);
		btnForClear = (Button) findViewById(R.id.btnForClearReports);
		
		reportsArray.clear();
	
		db.open();
		
		Cursor curs = db.getAllReports(catname, rootcat);
		// Columns 0 and 2 to 7 become id, cat, totQuest, correctAns, wrongAns, avg and date, and
		// column 1 is not read; each row gets a new map, and an empty cursor leaves the list
		// empty.
		if(curs.moveToFirst())
		{
			do
			{
				id = curs.getString(0);
				cat = curs.getString(2);
				totQuest = curs.getString(3);
				correctAns = curs.getString(4);
				wrongAns = curs.getString(5);
				avg = curs.getString(6);
				date = curs.getString(7);
				
				HashMap<String, String> hashValues = new HashMap<String, String>();
				hashValues.put("id", id);
				hashValues.put("cat", cat);
				hashValues.put("totQuest", totQuest);
				hashValues.put("correctAns", correctAns);
				hashValues.put("wrongAns", wrongAns);
				hashValues.put("avg", avg);
				hashValues.put("date", date);
				
				reportsArray.add(hashValues);
				
			}while(curs.moveToNext());
		}
		// The cursor reads from the database, so it is closed before db.
		curs.close();
		db.close();
		
		Log.i("reportsArray:", "" + reportsArray.size());
		
		listOfReports.setAdapter(new ReportsAdapter(getBaseContext(), reportsArray));
		
		btnForClear.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				db.open();
				// The delete takes rootcat only; the screen then closes instead of refreshing the
				// list.
				db.deleteReport(rootcat);
				db.close();
				
				finish();
				
			}
		});
		
	}
	
	/**
	 * Keeps a reference to the activity's list, not a copy. getItem returns null and each id is 0,
	 * so only getCount and getView carry data.
	 */
	public class ReportsAdapter extends BaseAdapter
	{
		
		ArrayList<HashMap<String,String>> reports;
		Context mcontext;
		
		public ReportsAdapter(Context context, ArrayList<HashMap<String, String>> reportsArray)
		{
			mcontext = context;
			reports = reportsArray;
		}
		
		public int getCount() {
			return reports.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A new row is inflated on each call; convertView is not reused.
			View v = LayoutInflater.from(mcontext).inflate(R.layout.past_reports_item, null);
			
			TextView textForId, textForCat, textForTotQuest, textForCorrect, textForWrong, textForAvg, textForDate;
			
			textForId = (TextView) v.findViewById(R.id.report_sno);
			textForDate = (TextView) v.findViewById(R.id.report_date);
			textForCat = (TextView) v.findViewById(R.id.report_category);
			textForTotQuest = (TextView) v.findViewById(R.id.report_totalquestions);
			textForCorrect = (TextView) v.findViewById(R.id.report_numcorrect);
			textForWrong = (TextView) v.findViewById(R.id.report_numwrong);
			textForAvg = (TextView) v.findViewById(R.id.report_average);
			
			// A catfont of "0" switches the category text to tf; any other value keeps the
			// layout's typeface.
			if (catfont.equals("0")) {
				textForCat.setTypeface(tf);
			}
			
			textForCat.setText(reports.get(position).get("cat"));
			textForId.setText(reports.get(position).get("id"));
			textForDate.setText(reports.get(position).get("date"));
			textForTotQuest.setText(reports.get(position).get("totQuest"));
			textForCorrect.setText(reports.get(position).get("correctAns"));
			textForWrong.setText(reports.get(position).get("wrongAns"));
			textForAvg.setText(reports.get(position).get("avg"));
			
			return v;
			
		}
		
	}

}
