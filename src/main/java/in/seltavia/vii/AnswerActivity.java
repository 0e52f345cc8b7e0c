/*
 * Shows a review list of the answered questions. The adapter takes the first session_val.last_qno
 * entries of QuestionActivity's answer list and pairs each one by position with the user's answer
 * list. Each row shows the question text or image, the correct choice text or image, and the
 * user's answer in red or green. Tapping an image shows it in the zoom overlay and hides the list
 * container; the close button reverses this. The session preferences are cleared whenever the
 * screen stops or back is pressed.
 */
package in.seltavia.vii;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.seltavia.vii.utility.Session;
import in.seltavia.vii.utility.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class AnswerActivity extends Util {

	private ListView lv_answerlist;
	private Session session_val;
	private ImageButton iv_close;
	private ImageView iv_zoom;	
	private RelativeLayout relative;
	private LinearLayout linear;
	private Bitmap bmp1, bmp;
	private Drawable d;
	private boolean is_local = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		removeTitleBar();
		setContentView(R.layout.answer);

		String filename = (String) getResources().getText(
				R.string.sharedfilename);
		session_val = new Session(AnswerActivity.this, filename);
		lv_answerlist = (ListView) findViewById(R.id.lv_answers);
		iv_close = (ImageButton) findViewById(R.id.btn_close);
		iv_zoom = (ImageView) findViewById(R.id.zoom);
		relative = (RelativeLayout)findViewById(R.id.relative);
		linear = (LinearLayout)findViewById(R.id.linear);
		Answeradapter adapter = new Answeradapter(this);
		lv_answerlist.setAdapter(adapter);
	}

	@Override
	public void onStop() {
		super.onStop();
		session_val.editor.clear().commit();
		session_val.clearSession();
	}

	@Override
	public void onBackPressed() {
		session_val.editor.clear().commit();
		session_val.clearSession();
		Intent intent = new Intent(AnswerActivity.this, CategoryActivity.class);
		startActivity(intent);
	}

	/**
	 * Turns the shared question and answer lists into rows. Row position is the index into both
	 * lists.
	 */
	private class Answeradapter extends BaseAdapter {
		private HashMap<String, String> hmap, hashmap;
		private ArrayList<HashMap<String, String>> answerarr, userarr,
				new_answerarr;
		private LayoutInflater mInflater;
		private Context mContext;
		private int counter = 1;

		public Answeradapter(Context c) {
			new_answerarr = new ArrayList<HashMap<String, String>>();
			mContext = c;
			answerarr = QuestionActivity.question_answer_arr;
			userarr = QuestionActivity.arr_useranswer;
			// If last_qno exceeds the list size, get throws, the exception is caught, and the rows
			// copied so far remain. For example, last_qno 5 with 3 answers gives 3 rows.
			try {
				for (int i = 0; i < session_val.last_qno; i++) {
					new_answerarr.add(answerarr.get(i));
				}
			} catch (Exception e) {
			}
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return new_answerarr.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View v, ViewGroup parent) {
			// A fresh row is inflated on every call; the recycled view v is not reused.
			View row = mInflater.inflate(R.layout.answeritem, null);
			try {
				hmap = new_answerarr.get(position);
				hashmap = userarr.get(position);
			} catch (Exception e) {
			}
			// "answer" holds the correct choice number used to build the lookup keys. For example,
			// "2" reads "choice2" and "choice_image2".
			String choiceid = hmap.get("answer");
			String answertext = hmap.get("choice" + choiceid);
			String useranswer = hashmap.get("useranswer");
			String choiceimage = hmap.get("choice_image" + choiceid);

			TextView tv_questionno = (TextView) row
					.findViewById(R.id.tv_questionno);
			TextView tv_question = (TextView) row
					.findViewById(R.id.tv_question_text);
			TextView tv_answer = (TextView) row
					.findViewById(R.id.tv_answer_text);
			TextView tv_useranswer = (TextView) row
					.findViewById(R.id.tv_useranswer_text);
			tv_questionno.setText(hmap.get("questionindex") + ".");
			ImageView iv_question = (ImageView) row
					.findViewById(R.id.iv_question_text);
			ImageView iv_answer = (ImageView) row
					.findViewById(R.id.iv_answer_text);
			// The font flag "0" applies the shared typeface tf to all three text views; any other
			// value keeps the layout's font.
			if (hmap.get("questionfont").equals("0")) {
				tv_question.setTypeface(tf);
				tv_answer.setTypeface(tf);
				tv_useranswer.setTypeface(tf);
			}
			// The literal string "null" counts as missing, the same as null or empty, and hides
			// the question text.
			if (hmap.get("question") == null
					|| hmap.get("question").equals("null")
					|| hmap.get("question").equals("")) {
				tv_question.setText("");
				tv_question.setVisibility(View.GONE);
			} else {
				tv_question.setVisibility(View.VISIBLE);
				tv_question.setText(hmap.get("question"));
			}
			// Image names are relative to folderPath. Each image is read from disk and decoded on
			// the UI thread as its row is built.
			String url = hmap.get("questionimage").trim();
			if (url != null && !url.equals("")) {
				iv_question.setVisibility(View.VISIBLE);
				iv_question.setImageBitmap(null);	
				File fileName = new File(folderPath+"/"+url);
				
				try {		
					FileInputStream fis = new FileInputStream(fileName);
					bmp = BitmapFactory.decodeStream(fis);
					fis.close();
					// A final local copy is captured because the bmp field is overwritten by later
					// rows. This keeps each listener on its own row's bitmap.
					final Bitmap zoom = bmp;
					iv_question.setImageBitmap(bmp);
					iv_question.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							iv_zoom.setImageBitmap(zoom);
							iv_zoom.setVisibility(View.VISIBLE);
							iv_close.setVisibility(View.VISIBLE);
							relative.setVisibility(View.VISIBLE);		
							linear.setVisibility(View.GONE);					
						}						
					});
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (!(choiceimage == null || choiceimage.equals(""))) {
				iv_answer.setVisibility(View.VISIBLE);
				
				File fileName = new File(folderPath+"/"+choiceimage);
				try {
					FileInputStream fis = new FileInputStream(fileName);
					bmp1 = BitmapFactory.decodeStream(fis);
					fis.close();
					final Bitmap zoom_choice = bmp1;
					iv_answer.setImageBitmap(bmp1);	
					iv_answer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							iv_zoom.setImageBitmap(zoom_choice);
							iv_zoom.setVisibility(View.VISIBLE);
							iv_close.setVisibility(View.VISIBLE);
							relative.setVisibility(View.VISIBLE);		
							linear.setVisibility(View.GONE);	
						}
					});
							
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Every row sets this listener again with the same action, so the last one set takes
			// effect.
			iv_close.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					iv_zoom.setVisibility(View.GONE);
					iv_close.setVisibility(View.GONE);
					relative.setVisibility(View.GONE);
					linear.setVisibility(View.VISIBLE);	
				}
			});						
			// The user's answer is compared as text with the correct choice text. A mismatch is
			// red and a match is green (51, 204, 128).
			if (!hashmap.get("useranswer").equals(answertext))
				tv_useranswer.setTextColor(Color.RED);
			else
				tv_useranswer.setTextColor(Color.rgb(51, 204, 128));
			// "Nil" marks an unanswered question and resets the typeface to the default.
			if (useranswer.equals("Nil")) {
				tv_useranswer.setTypeface(null);
				tv_useranswer.setText(useranswer);
			} else
				tv_useranswer.setText(useranswer);
			tv_answer.setText(answertext);
			counter = counter + 1;
			return row;
		}

	}

}
