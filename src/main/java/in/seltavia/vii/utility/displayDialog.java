/*
 * Builds and shows AlertDialogs on the activity passed in. Most take one of two shapes: confirm
 * gives Yes and No, and message gives a single OK. Every No, Close and OK button uses the shared
 * close listener. A Yes or a choice button acts at once: it clears a named SharedPreferences file,
 * deletes a chapter through DBAdapter and hides its row buttons, or starts QuestionActivity,
 * ReadAnswer or CategoryActivity. The chapter screens get their extras from chapterIntent. The
 * only field is that listener, so one instance can show any number of dialogs.
 */
package in.seltavia.vii.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import in.seltavia.vii.CategoryActivity;
import in.seltavia.vii.QuestionActivity;
import in.seltavia.vii.ReadAnswer;

/**
 * The app's dialogs, each shown on the activity that asks for it.
 */
public class displayDialog {

	/**
	 * Shared by every dismiss button; cancel only closes the dialog and changes nothing else.
	 */
	private DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	};

	/**
	 * Another chapter's test is saved: yes drops it and starts this chapter's test.
	 */
	public void CreateDialog(final Util activity, final String filename, final String catid,
			final String catname, final String catfont) {
		// The root category does not come from a parameter but from the activity's categoryroot
		// preference, read through LoadPref when Yes is pressed.
		confirm(activity, "Saved test", "A test of another chapter is saved. Do you want to leave it and start this chapter?",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// commit writes the cleared file synchronously, so the other chapter's
						// saved answers are gone before the test screen starts.
						activity.getSharedPreferences(filename, Activity.MODE_PRIVATE).edit().clear().commit();
						activity.startActivity(chapterIntent(activity, QuestionActivity.class, catid, catname, catfont,
								activity.LoadPref("categoryroot")));
						// Finishing takes the chapter list off the back stack, so Back from the
						// new test does not return to it.
						activity.finish();
					}
				});
	}

	/**
	 * The chapter is downloaded: offers its test or its questions with their answers.
	 */
	public void CreateTestDialog(final Activity activity, final String catid, final String catname,
			final String catfont, final String categoryroot) {
		// Built by hand rather than through confirm, since it needs three buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Chapter downloaded");
		builder.setMessage("The chapter is ready. Take its test now, or read its questions with their answers.");
		// Take Test and Read Answers start different screens with the same four extras, and the
		// root category is passed in by the caller.
		builder.setPositiveButton("Take Test", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(chapterIntent(activity, QuestionActivity.class, catid, catname, catfont, categoryroot));
			}
		});
		builder.setNeutralButton("Read Answers", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(chapterIntent(activity, ReadAnswer.class, catid, catname, catfont, categoryroot));
			}
		});
		builder.setNegativeButton("Close", close);
		builder.show();
	}

	/**
	 * Yes deletes the chapter's downloaded questions and their image files.
	 */
	public void CreateDeleteDialog(Activity activity, final DBAdapter dbAdapter, final String catid,
			final Button deleteButton, final Button testButton) {
		// Only Yes deletes anything and hides the row's delete and test buttons; No leaves the row
		// as it is.
		confirm(activity, "Delete chapter", "Do you want to delete the downloaded questions of this chapter?",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// syncQuestion runs on the UI thread, before either button is hidden.
						dbAdapter.syncQuestion(catid);
						deleteButton.setVisibility(View.GONE);
						testButton.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Yes leaves the test and drops its answers.
	 */
	public void CreateExitDialog(final Activity activity, final String filename) {
		// Yes clears the test's preferences file, opens the category list and finishes the test
		// screen.
		confirm(activity, "Exit test", "Do you want to leave this test? Your answers will be lost.",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.getSharedPreferences(filename, Activity.MODE_PRIVATE).edit().clear().commit();
						activity.startActivity(new Intent(activity, CategoryActivity.class));
						activity.finish();
					}
				});
	}

	public void CreateNoDownloadDialog(Activity activity) {
		message(activity, "Not enough space", "There is not enough free space to download this chapter.");
	}

	/**
	 * The chapter could not be downloaded; its name is shown in its own font.
	 */
	public void createWebDialog(Util activity, String catid, String catname, String catfont) {
		// The name goes in its own TextView so it can take a typeface that the dialog's message
		// text does not use.
		TextView name = new TextView(activity);
		name.setPadding(48, 16, 48, 0);
		// Only the exact value "0" switches to activity.tf, so a null or any other catfont keeps
		// the default typeface.
		if ("0".equals(catfont)) {
			name.setTypeface(activity.tf);
		}
		name.setText(catname);
		// setView and setMessage are both set, so the message and the chapter name both appear.
		new AlertDialog.Builder(activity).setTitle("Download failed").setView(name)
				.setMessage("This chapter could not be downloaded now. Please try again later.")
				.setPositiveButton("OK", close).show();
	}

	public void createWebSyncDialog(Activity activity) {
		message(activity, "Sync failed", "This chapter could not be synced now. Please try again later.");
	}

	public void createAddNewCatDialog(Activity activity) {
		message(activity, "Add category", "Enter the keycode of the category you want to add.");
	}

	private void confirm(Activity activity, String title, String text, DialogInterface.OnClickListener yes) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setPositiveButton("Yes", yes)
				.setNegativeButton("No", close).show();
	}

	private void message(Activity activity, String title, String text) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setPositiveButton("OK", close).show();
	}

	/**
	 * Receivers read the keys catid, catname, catfont and rootcat, so renaming any of them here
	 * breaks both QuestionActivity and ReadAnswer.
	 */
	private Intent chapterIntent(Activity activity, Class<?> screen, String catid, String catname,
			String catfont, String rootcat) {
		Intent intent = new Intent(activity, screen);
		intent.putExtra("catid", catid);
		intent.putExtra("catname", catname);
		intent.putExtra("catfont", catfont);
		intent.putExtra("rootcat", rootcat);
		return intent;
	}
}
