/*
 * Shows a category's information text. The category id arrives as the "catid" intent extra, is
 * trimmed, and is looked up through DBAdapter.viewCategoryInfo. The close button finishes the
 * activity.
 */
package in.seltavia.vii;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import in.seltavia.vii.utility.DBAdapter;
import in.seltavia.vii.utility.Util;

public class CategoryInfoActivity extends Util{
private TextView tv_info;
private String catid;
private DBAdapter db_adapter;
private ImageButton btn_close;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		removeTitleBar();
		setContentView(R.layout.categoryinfo);
		
		tv_info = (TextView)findViewById(R.id.catinfo);
		btn_close = (ImageButton)findViewById(R.id.btn_close);
		catid = getIntent().getExtras().getString("catid").trim();
		
		
		try {
			db_adapter = new DBAdapter(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The id was trimmed when read, so stray spaces in the extra do not affect the lookup.
		String info = db_adapter.viewCategoryInfo(catid);
		
		tv_info.setText(info);
		
		 btn_close.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
					
				}
			});
	}
}
