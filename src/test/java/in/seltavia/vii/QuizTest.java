/*
 * Runs chapter tests end to end through the real screens, with the quiz server replacement
 * standing behind the downloads. answer() and choose() pick choices using the answer index stored
 * in the static question_answer_arr list of QuestionActivity or ReadAnswer. heatReport answers
 * Heat's three questions right, wrong and not at all. The tests then check the report, the stored
 * reports, the answer sheet and the past reports. A saved test lives in the preferences file named
 * by R.string.sharedfilename. The tests cover resuming it from the menu, resuming once its chapter
 * is deleted, and dropping it when the test is left or another chapter starts.
 */
package in.seltavia.vii;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import in.seltavia.vii.utility.DBAdapterReport;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A test, its saving and resuming, the report, the answer sheet, past reports, reading answers. */
public class QuizTest extends AppTest {

	/**
	 * The answer value is used as an index into this array, so here it counts from 0 over the five
	 * radio buttons.
	 */
	static final int[] CHOICES = { R.id.rdbtn_choice1, R.id.rdbtn_choice2, R.id.rdbtn_choice3, R.id.rdbtn_choice4,
			R.id.rdbtn_choice5 };

	/** Downloads a chapter of Science (0 Heat, 1 Light) and starts its test. */
	static QuestionActivity startTest(CategoryActivity chapters, int chapter) throws Exception {
		freeSpace(100L << 20);
		View row = row(chapters, R.id.lv_bookmarks, chapter);
		CategoryTest.click(row, R.id.catdownload);
		CategoryTest.click(row, R.id.taketest);
		return follow(chapters);
	}

	/** Checks the right choice of the question shown, or a wrong one, then goes on. */
	static void answer(QuestionActivity test, int question, boolean right) {
		// The wrong pick is index 1 when the answer is 0, and 0 otherwise, so it always differs
		// from the right one; for example, answer "2" gives CHOICES[2] when right and CHOICES[0]
		// when wrong.
		int answer = Integer.parseInt(QuestionActivity.question_answer_arr.get(question).get("answer"));
		click(test, CHOICES[right ? answer : answer == 0 ? 1 : 0]);
		click(test, R.id.btn_next);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(android.app.Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The Heat test answered right, wrong, and not at all. */
	static ReportActivity heatReport() throws Exception {
		QuestionActivity test = startTest(CategoryTest.science(), 0);
		answer(test, 0, true);
		answer(test, 1, false);
		// Leaves the third question unanswered; this Next on the last question starts
		// ReportActivity.
		click(test, R.id.btn_next);
		return follow(test);
	}

	@Test
	public void takesATestWithImagesAndZoom() throws Exception {
		QuestionActivity test = startTest(CategoryTest.science(), 1);
		// The counter text carries a space on each side.
		assertEquals(" Question 1 Of 2 ", text(test, R.id.txt_question_no));
		// Previous is disabled on the first question.
		assertFalse(test.findViewById(R.id.btn_prev).isEnabled());
		click(test, R.id.btn_next);
		assertEquals(" Question 2 Of 2 ", text(test, R.id.txt_question_no));
		click(test, R.id.btn_prev);
		assertEquals(" Question 1 Of 2 ", text(test, R.id.txt_question_no));
		// The image question may come at either position, so the test moves to the second one when
		// the first has no image.
		if (QuestionActivity.question_answer_arr.get(0).get("questionimage").isEmpty()) {
			click(test, R.id.btn_next);
		}
		assertEquals("A prism splits white light into", text(test, R.id.tv_question));
		// Tapping the image shows the zoom layer rl1 in place of the question layout rl, and Close
		// brings rl back.
		click(test, R.id.iv_question);
		assertEquals(View.VISIBLE, test.findViewById(R.id.rl1).getVisibility());
		assertEquals(View.GONE, test.findViewById(R.id.rl).getVisibility());
		assertNotNull(((android.widget.ImageView) test.findViewById(R.id.zoom)).getDrawable());
		click(test, R.id.btn_close);
		assertEquals(View.VISIBLE, test.findViewById(R.id.rl).getVisibility());
		click(test, R.id.btn_next);
		click(test, R.id.btn_next);
		// lastStarted gives only the latest started screen, which must be the report.
		assertEquals(ReportActivity.class.getName(), lastStarted(test).getComponent().getClassName());
	}

	@Test
	public void reportShowsAndStoresTheScore() throws Exception {
		ReportActivity report = heatReport();
		assertEquals("Heat", text(report, R.id.report_category));
		assertEquals("3", text(report, R.id.report_totalquestions));
		assertEquals("1", text(report, R.id.report_numcorrect));
		assertEquals("2", text(report, R.id.report_numwrong));
		// One right of three gives 33.0, so the score is brought to a whole percent before it is
		// shown as a decimal.
		assertEquals("33.0", text(report, R.id.report_average));
		DBAdapterReport reports = new DBAdapterReport(app()).open();
		Cursor stored = reports.getAllReports("Heat", "Science");
		assertTrue(stored.moveToFirst());
		// Column 6 of a stored report holds that average.
		assertEquals("33.0", stored.getString(6));
		// Creating the report again from the same intent stores a second row, so each creation of
		// the screen writes one report.
		Robolectric.buildActivity(ReportActivity.class, report.getIntent()).setup().recreate();
		assertEquals(2, reports.getAllReports("Heat", "Science").getCount());
		reports.close();
		click(report, R.id.hyperlink2);
		Intent past = lastStarted(report);
		assertEquals(PastReportsActivity.class.getName(), past.getComponent().getClassName());
		// Past reports are asked for by the root category's name, not its id.
		assertEquals("Science", past.getStringExtra("rootcat"));
	}

	@Test
	public void answerSheetShowsEachAnswerBesideTheStudents() throws Exception {
		ReportActivity report = heatReport();
		click(report, R.id.hyperlink);
		AnswerActivity sheet = follow(report);
		assertEquals(3, ((ListView) sheet.findViewById(R.id.lv_answers)).getAdapter().getCount());
		View right = row(sheet, R.id.lv_answers, 0), wrong = row(sheet, R.id.lv_answers, 1), none = row(sheet, R.id.lv_answers, 2);
		assertEquals(text(right, R.id.tv_answer_text), text(right, R.id.tv_useranswer_text));
		assertEquals(Color.RED, ((TextView) wrong.findViewById(R.id.tv_useranswer_text)).getCurrentTextColor());
		// An unanswered question shows Nil in place of the student's answer.
		assertEquals("Nil", text(none, R.id.tv_useranswer_text));
	}

	/** Checks choice after choice of the question shown: true the right one, false a wrong one. */
	static void choose(android.app.Activity test, java.util.HashMap<String, String> question, boolean... right) {
		int answer = Integer.parseInt(question.get("answer"));
		for (boolean r : right) {
			// Each value is a separate click on the same question, so the last value is the choice
			// that stays.
			click(test, CHOICES[r ? answer : answer == 0 ? 1 : 0]);
		}
	}

	@Test
	public void aChangedOrRevisitedAnswerCountsOnce() throws Exception {
		QuestionActivity test = startTest(CategoryTest.science(), 0);
		// Right, wrong, right leaves the first question right; right then wrong leaves the second
		// one wrong.
		choose(test, QuestionActivity.question_answer_arr.get(0), true, false, true);
		click(test, R.id.btn_next);
		choose(test, QuestionActivity.question_answer_arr.get(1), true, false);
		click(test, R.id.btn_next);
		click(test, R.id.btn_prev);
		click(test, R.id.btn_prev);
		click(test, R.id.btn_next);
		click(test, R.id.btn_next);
		click(test, R.id.btn_next);
		// Going back and forth must not count an answer again: one correct is expected, and -1
		// would mean the extra is missing.
		assertEquals(1, lastStarted(test).getIntExtra("num_correct", -1));
	}

	@Test
	public void pastReportsListsAndClears() throws Exception {
		ReportActivity report = heatReport();
		click(report, R.id.hyperlink2);
		PastReportsActivity past = follow(report);
		View first = row(past, R.id.listOfReports, 0);
		assertEquals("Heat", text(first, R.id.report_category));
		assertEquals("1", text(first, R.id.report_numcorrect));
		// Clearing deletes the stored reports and closes the screen.
		click(past, R.id.btnForClearReports);
		assertTrue(past.isFinishing());
		DBAdapterReport reports = new DBAdapterReport(app()).open();
		assertFalse(reports.getAllReports("Heat", "Science").moveToFirst());
		reports.close();
	}

	@Test
	public void aChapterAtTheTopShowsItsPastReports() throws Exception {
		// With root category 10, Heat sits in the top list itself, and its past reports are asked
		// for by its own name.
		prefs("keycode").edit().putString("keycode", "TESTKEY").putString("rootcat", "10").commit();
		CategoryActivity top = start(CategoryActivity.class);
		CategoryTest.downloadHeat(top);
		CategoryTest.click(row(top, R.id.lv_bookmarks, 0), R.id.btnForViewPastReports);
		assertEquals("Heat", lastStarted(top).getStringExtra("rootcat"));
	}

	@Test
	public void savedTestResumesFromTheMenu() throws Exception {
		QuestionActivity test = startTest(CategoryTest.science(), 0);
		answer(test, 0, true);
		// Read after Next, so this is the second question, where the resumed test should start.
		String chosen = ((TextView) test.findViewById(R.id.tv_question)).getText().toString();
		// The skill-set button goes to the chapter list and keeps the saved test, unlike exit.
		click(test, R.id.btn_skill_set);
		assertEquals(CategoryActivity.class.getName(), lastStarted(test).getComponent().getClassName());

		MenuActivity menu = start(MenuActivity.class);
		// The menu shows Continue only while a test is saved.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_continue).getVisibility());
		click(menu, R.id.btn_continue);
		QuestionActivity resumed = follow(menu);
		assertEquals(" Question 2 Of 3 ", text(resumed, R.id.txt_question_no));
		assertEquals(chosen, text(resumed, R.id.tv_question));
		answer(resumed, 1, true);
		answer(resumed, 2, false);
		ReportActivity report = follow(resumed);
		// The answer given before leaving counts together with the two given after resuming, for 2
		// right of 3.
		assertEquals("2", text(report, R.id.report_numcorrect));
		click(report, R.id.hyperlink);
		AnswerActivity sheet = follow(report);
		View first = row(sheet, R.id.lv_answers, 0);
		assertEquals(text(first, R.id.tv_answer_text), text(first, R.id.tv_useranswer_text));
	}

	@Test
	public void savedTestResumesFromTheServerOnceItsChapterIsDeleted() throws Exception {
		QuestionActivity test = startTest(CategoryTest.science(), 0);
		answer(test, 0, true);
		String chosen = text(test, R.id.tv_question);
		click(test, R.id.btn_skill_set);
		// Deleting Heat's downloaded questions leaves the saved test to be resumed from the
		// server, at the same question.
		CategoryActivity chapters = CategoryTest.science();
		CategoryTest.click(row(chapters, R.id.lv_bookmarks, 0), R.id.catdelete);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, CategoryTest.storedQuestions("11"));

		MenuActivity menu = start(MenuActivity.class);
		click(menu, R.id.btn_continue);
		QuestionActivity resumed = follow(menu);
		assertEquals(" Question 2 Of 3 ", text(resumed, R.id.txt_question_no));
		assertEquals(chosen, text(resumed, R.id.tv_question));
	}

	@Test
	public void anotherChapterAsksBeforeDroppingTheSavedTest() throws Exception {
		QuestionActivity test = startTest(CategoryTest.science(), 0);
		answer(test, 0, true);
		click(test, R.id.btn_skill_set);
		CategoryActivity chapters = CategoryTest.science();

		CategoryTest.click(row(chapters, R.id.lv_bookmarks, 0), R.id.taketest);
		Intent same = lastStarted(chapters);
		// The same chapter resumes straight away at the saved index 1, with no dialog.
		assertTrue(same.getBooleanExtra("restoresession", false));
		assertEquals(1, same.getIntExtra("lastquestionindex", 0));

		View light = row(chapters, R.id.lv_bookmarks, 1);
		CategoryTest.click(light, R.id.catdownload);
		CategoryTest.click(light, R.id.taketest);
		// For another chapter, nothing starts until Yes is pressed in the saved-test dialog.
		assertNull(lastStarted(chapters));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent other = lastStarted(chapters);
		assertEquals("12", other.getStringExtra("catid"));
		assertFalse(other.getBooleanExtra("restoresession", false));
		// Yes clears the saved test, and Light starts fresh.
		assertEquals("", prefs(app().getString(R.string.sharedfilename)).getString("catid", ""));
	}

	@Test
	public void exitingATestDropsItsAnswers() throws Exception {
		QuestionActivity test = startTest(CategoryTest.science(), 0);
		answer(test, 0, true);
		click(test, R.id.btn_exit_test);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(test.isFinishing());
		assertEquals(CategoryActivity.class.getName(), lastStarted(test).getComponent().getClassName());
		// Leaving through exit empties the whole preferences file.
		assertTrue(prefs(app().getString(R.string.sharedfilename)).getAll().isEmpty());
	}

	@Test
	public void readsAChaptersQuestionsWithTheirAnswers() throws Exception {
		CategoryActivity chapters = CategoryTest.science();
		CategoryTest.downloadHeat(chapters);
		// Presses Read Answers in the download dialog.
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		ReadAnswer read = follow(chapters);
		// ReadAnswer then starts QuestionAndAnswer, the list of questions with their answers.
		QuestionAndAnswer list = follow(read);
		assertEquals(3, ((ListView) list.findViewById(R.id.lv_answers)).getAdapter().getCount());
		java.util.HashMap<String, String> question = ReadAnswer.question_answer_arr.get(0);
		View first = row(list, R.id.lv_answers, 0);
		// The answer text is the choice stored under choice followed by the answer value.
		assertEquals(question.get("choice" + question.get("answer")), text(first, R.id.tv_answer_text));
		// In reading mode no student answer is shown.
		assertEquals(View.GONE, first.findViewById(R.id.tv_useranswer_text).getVisibility());
	}

	@Test
	public void readsAChapterFromTheServerAndScoresEachAnswerOnce() {
		// Light is not downloaded here, so ReadAnswer gets its two questions from the server.
		Intent light = new Intent(app(), ReadAnswer.class).putExtra("catid", "12").putExtra("catname", "Light")
				.putExtra("catfont", "1").putExtra("rootcat", "Science");
		ReadAnswer read = start(ReadAnswer.class, light);
		assertEquals(" Question 1 Of 2 ", text(read, R.id.txt_question_no));
		choose(read, ReadAnswer.question_answer_arr.get(0), true, false, true);
		click(read, R.id.btn_next);
		choose(read, ReadAnswer.question_answer_arr.get(1), false);
		click(read, R.id.btn_prev);
		click(read, R.id.btn_next);
		click(read, R.id.btn_next);
		// Only the last choice on each question counts, once: the first question ends right and
		// the second wrong, so one is correct.
		assertEquals(1, lastStarted(read).getIntExtra("num_correct", -1));
	}
}
