/*
 * Shows the correct answer to each quiz question in a list, and lets the user tap a question or
 * answer image to see it enlarged. onCreate sets up the views and a Session, then hands the list
 * an inner adapter that copies ReadAnswer.question_answer_arr and builds one row per entry from
 * that entry's map keys. All image taps share one overlay, made of iv_zoom, iv_close and relative,
 * which hides linear until close is tapped. Leaving through onStop or back clears the session
 * values, and back also opens CategoryActivity.
 */
package in.seltavia.vii;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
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
import in.seltavia.vii.utility.displayDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Util supplies the inherited helpers used here without declaration: removeTitleBar, the tf
 * typeface and folderPath.
 */
public class QuestionAndAnswer extends Util {

    private ListView lv_answerlist;
    private Session session_val;

    private displayDialog dialog;

    /**
     * bmp and bmp1 hold the last decoded question and choice bitmaps, so every getView call
     * overwrites them; each row keeps its own bitmap in a final local for its click handler.
     */
    private Bitmap bmp;
    private ImageButton iv_close;
    private ImageView iv_zoom;
    private Bitmap bmp1;
    private RelativeLayout relative;
    private LinearLayout linear;
    private boolean is_local = false;
    @SuppressWarnings("unused")
    private Drawable d;

    /**
     * Called when the activity is created; shows the list of questions with their answers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        removeTitleBar();
        setContentView(R.layout.answer);

        // Shared preferences to store the values at runtime
        String filename = (String) getResources().getText(R.string.sharedfilename);
        // The session file is named by the sharedfilename string resource; onStop and
        // onBackPressed both clear it.
        session_val = new Session(this, filename);

        lv_answerlist = (ListView) findViewById(R.id.lv_answers);

        iv_close = (ImageButton) findViewById(R.id.btn_close);
        iv_zoom = (ImageView) findViewById(R.id.zoom);
        relative = (RelativeLayout) findViewById(R.id.relative);
        linear = (LinearLayout) findViewById(R.id.linear);

        dialog = new displayDialog();
        // The adapter copies the list once here, so entries added to or removed from the shared
        // list later never reach the screen.
        Answeradapter adapter = new Answeradapter(QuestionAndAnswer.this);
        lv_answerlist.setAdapter(adapter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop also runs when another activity covers this one, so the session values are gone
        // whenever this screen stops being visible.
        session_val.editor.clear().commit();
        session_val.clearSession();

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so this activity is not finished; it stays in the
        // back stack under the new CategoryActivity.
        session_val.editor.clear().commit();
        session_val.clearSession();
        Intent intent = new Intent(this, CategoryActivity.class);
        startActivity(intent);
    }

    /**
     * Rows are found by position alone: getItem and getItemId return fixed values.
     */
    private class Answeradapter extends BaseAdapter {
        private int counter = 1;
        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<HashMap<String, String>> answerarr;
        private ArrayList<HashMap<String, String>> userarr;
        private HashMap<String, String> hmap;
        private HashMap<String, String> hashmap;
        /**
         * Holds the same map objects as the shared list, not copies, so a change made to a map
         * shows in this list too.
         */
        private ArrayList<HashMap<String, String>> new_answerarr = new ArrayList<HashMap<String, String>>();

        public Answeradapter(Context context) {
            mContext = context;
            // The shared list must be filled before this screen opens; a null list throws on the
            // size call.
            answerarr = ReadAnswer.question_answer_arr;
            for (int i = 0; i < answerarr.size(); i++) {
                new_answerarr.add(answerarr.get(i));
            }
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            Log.i("new Ans array size :", "" + new_answerarr.size());
            return new_answerarr.size();
        }

        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {

            // convertView is not reused, so each call builds a fresh row and fresh listeners, and
            // nothing carries over from an earlier row.
            final View row = mInflater.inflate(R.layout.answeritem, null);

            hmap = new_answerarr.get(position);

            String answertext, choiceimage;
            // The answer value is a choice id joined to key names: for an answer of "2", the text
            // comes from "choice2" and the image from "choice_image2".
            String choiceid = hmap.get("answer");

            answertext = hmap.get("choice" + choiceid);
            choiceimage = hmap.get("choice_image" + choiceid);

            TextView tv_questionno = (TextView) row.findViewById(R.id.tv_questionno);
            TextView tv_question = (TextView) row.findViewById(R.id.tv_question_text);
            TextView tv_answer_text = (TextView) row.findViewById(R.id.tv_answer);
            TextView tv_answer = (TextView) row.findViewById(R.id.tv_answer_text);
            TextView tv_useranswer_text = (TextView) row.findViewById(R.id.tv_useranswer);
            TextView tv_useranswer = (TextView) row.findViewById(R.id.tv_useranswer_text);

            // The user-answer views stay hidden, so each row shows only the correct answer.
            tv_useranswer_text.setVisibility(View.GONE);
            tv_useranswer.setVisibility(View.GONE);
            tv_answer_text.setText("Answer : ");

            // The number comes from the map's questionindex, not from the position, so the
            // numbering follows the data.
            tv_questionno.setText(hmap.get("questionindex") + ".");

            ImageView iv_question = (ImageView) row.findViewById(R.id.iv_question_text);
            ImageView iv_answer = (ImageView) row.findViewById(R.id.iv_answer_text);

            // Setting the custom font
            if (hmap.get("questionfont").equals("0")) {
                // Every map must carry questionfont, because equals is called on it directly; "0"
                // switches both the question and the answer to the inherited typeface.
                tv_question.setTypeface(tf);
                tv_answer.setTypeface(tf);
            }

            // Question TextView
            if (hmap.get("question") == null || hmap.get("question").equals("null") || hmap.get("question").equals("")) {
                tv_question.setText("");
                tv_question.setVisibility(View.GONE);
            } else {
                tv_question.setVisibility(View.VISIBLE);
                tv_question.setText(hmap.get("question"));
            }

            // Question - Imageview
            String url = hmap.get("questionimage");
            if (url != null) {
                // Trimming first makes a value of only spaces count as having no image.
                url = url.trim();
            }
            if (url != null && !url.equals("")) {

                iv_question.setVisibility(ImageView.VISIBLE);
                iv_question.setImageBitmap(null);
                final Bitmap zoom;

                // Images are files under the inherited folderPath, named by the map value.
                File fileName = new File(folderPath + "/" + url);

                try {
                    FileInputStream fis = new FileInputStream(fileName);
                    // decodeStream returns null for data it cannot decode, and then the view stays
                    // blank.
                    bmp = BitmapFactory.decodeStream(fis);
                    fis.close();
                    // zoom is final, so the listener keeps this row's bitmap after bmp is
                    // overwritten by later rows.
                    zoom = bmp;

                    // Setting the image to the imageview.
                    iv_question.setImageBitmap(bmp);
                    // A tap swaps the layouts: the overlay appears with the enlarged image and the
                    // close button, and linear is hidden.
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
                    // A missing or unreadable file is only logged; the row still shows its text,
                    // with the image view visible but empty.
                    e.printStackTrace();
                }
            }

            // Choice(Answer) - Imageview
            if (choiceimage != null && !choiceimage.equals("")) {

                // Loads the answer image and wires its zoom in the same way as the question image,
                // using the key chosen by choiceid.
                iv_answer.setVisibility(ImageView.VISIBLE);
                final Bitmap zoom_choice;

                String url1 = choiceimage;
                File fileName = new File(folderPath + "/" + url1);

                try {
                    FileInputStream fis = new FileInputStream(fileName);
                    bmp1 = BitmapFactory.decodeStream(fis);
                    fis.close();
                    zoom_choice = bmp1;
                    // Setting the image to the imageview.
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
            // Each getView call replaces the listener on the one shared close button, and every
            // version restores the list in the same way.
            iv_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    iv_zoom.setVisibility(View.GONE);
                    iv_close.setVisibility(View.GONE);
                    relative.setVisibility(View.GONE);
                    linear.setVisibility(View.VISIBLE);
                }
            });
            tv_answer.setText(answertext);
            counter++;
            return row;
        }
    }
}
