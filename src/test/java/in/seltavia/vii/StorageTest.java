package in.seltavia.vii;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.os.Environment;

import in.seltavia.vii.utility.DBAdapter;
import in.seltavia.vii.utility.DBAdapterReport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/** The rules the screens rest on: the question and report stores and the category list parser. */
public class StorageTest extends AppTest {

	static HashMap<String, String> question(String id, String text, String image, String limit, String... choices) {
		HashMap<String, String> question = new HashMap<String, String>();
		question.put("questionid", id);
		question.put("question", text);
		question.put("questionimage", image);
		question.put("questionfont", "1");
		question.put("questionlimit", limit);
		question.put("answer", "1");
		for (int i = 0; i < choices.length; i += 2) {
			if (choices[i] != null) {
				question.put("choice" + i / 2, choices[i]);
			}
			question.put("choice_image" + i / 2, choices[i + 1]);
		}
		return question;
	}

	@Test
	public void questionsAndChoicesComeBackAsStored() throws Exception {
		DBAdapter db = new DBAdapter(app());
		db.insertQuestion("5", new ArrayList<HashMap<String, String>>(Arrays.asList(
				question("7", "Q", "q.png", "9", "A", "", null, "b.png", "C", "", null, null, null, null))));
		HashMap<String, String> back = db.fetchQuestion("5").get(0);
		assertEquals("Q", back.get("question"));
		assertEquals("q.png", back.get("questionimage"));
		assertEquals("A", back.get("choice0"));
		assertFalse(back.containsKey("choice1"));
		assertEquals("b.png", back.get("choice_image1"));
		assertEquals("C", back.get("choice2"));
		assertFalse(back.containsKey("choice3") || back.containsKey("choice_image3") || back.containsKey("choice4"));
		assertEquals("1", back.get("answer"));

		db.insertQuestion("6", new ArrayList<HashMap<String, String>>(Arrays.asList(
				question("8", "Q", "", "9", "", "c.png", "", "", "D", ""))));
		HashMap<String, String> empty = db.fetchQuestion("6").get(0);
		assertFalse(empty.containsKey("choice0") || empty.containsKey("choice1") || empty.containsKey("choice_image1"));
		assertEquals("c.png", empty.get("choice_image0"));
		assertEquals("D", empty.get("choice2"));
		assertEquals("c.png", db.fetchImageList("6").get(0).get("choice_image0"));
	}

	@Test
	public void aTestTakesAtMostTheLimitAndReturnsInTheSavedOrder() throws Exception {
		DBAdapter db = new DBAdapter(app());
		ArrayList<HashMap<String, String>> questions = new ArrayList<HashMap<String, String>>();
		for (String id : new String[] { "3", "7", "9", "12" }) {
			questions.add(question(id, "Q" + id, "", "2", "A", "", "B", ""));
		}
		db.insertQuestion("5", questions);
		db.insertQuestion("5", questions);
		assertEquals(2, db.fetchQuestion("5").size());
		ArrayList<HashMap<String, String>> visited = db.fetchVisitedQuestion("5", "9,3,12,7");
		assertEquals(4, visited.size());
		assertEquals("9", visited.get(0).get("questionid"));
		assertEquals("3", visited.get(1).get("questionid"));
		assertEquals("7", visited.get(3).get("questionid"));
		assertEquals("3", visited.get(2).get("questionindex"));
	}

	@Test
	public void deletingAChapterRemovesOnlyImagesInsideTheImageFolder() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "tstp_images");
		folder.mkdirs();
		File inside = new File(folder, "q.png"), choice = new File(folder, "c.png");
		File outside = new File(Environment.getExternalStorageDirectory(), "keep.png");
		assertTrue(inside.createNewFile() && choice.createNewFile() && outside.createNewFile());
		DBAdapter db = new DBAdapter(app());
		db.insertQuestion("5", new ArrayList<HashMap<String, String>>(Arrays.asList(
				question("7", "Q", "q.png", "1", "A", "c.png", "B", "../keep.png"))));
		db.syncQuestion("5");
		assertFalse(db.checkQuestion("5"));
		assertFalse(inside.exists() || choice.exists());
		assertTrue(outside.exists());
	}

	@Test
	public void categoryInfoIsReplacedWhole() throws Exception {
		DBAdapter db = new DBAdapter(app());
		HashMap<String, String> first = new HashMap<String, String>(), second = new HashMap<String, String>();
		first.put("catid", "11");
		first.put("catinfo", "old");
		second.put("catid", "12");
		second.put("catinfo", "new");
		db.insertCategoryInfo(new ArrayList<HashMap<String, String>>(Arrays.asList(first)));
		db.insertCategoryInfo(new ArrayList<HashMap<String, String>>(Arrays.asList(second)));
		assertEquals("", db.viewCategoryInfo("11"));
		assertEquals("new", db.viewCategoryInfo("12"));
	}

	@Test
	public void reportsAreReadPerChapterAndClearedPerRoot() {
		DBAdapterReport reports = new DBAdapterReport(app()).open();
		reports.insertReportDet("Science", "Heat", "3", "1", "2", "33.0", "01-12-2026");
		reports.insertReportDet("Science", "Light", "2", "2", "0", "100.0", "02-12-2026");
		reports.insertReportDet("Maths", "Heat", "2", "0", "2", "0.0", "03-12-2026");
		Cursor heat = reports.getAllReports("Heat", "Science");
		assertEquals(1, heat.getCount());
		assertTrue(heat.moveToFirst());
		assertEquals("33.0", heat.getString(6));
		assertEquals("01-12-2026", heat.getString(7));
		heat.close();
		assertEquals(2, reports.deleteReport("Science"));
		assertEquals(1, reports.getAllReports("Heat", "Maths").getCount());
		reports.close();
	}

	@Test
	public void parseArrayKeepsThePresentKeysAndTheChildrenAsText() {
		AboutActivity screen = start(AboutActivity.class);
		ArrayList<HashMap<String, String>> parsed = screen.parseArray(
				"[{\"id\":\"10\",\"text\":\"Science\",\"type\":\"folder\",\"children\":[{\"id\":\"11\",\"text\":\"Heat\"}]}]");
		assertEquals(1, parsed.size());
		assertFalse(parsed.get(0).containsKey("font"));
		assertEquals("Heat", screen.parseArray(parsed.get(0).get("children")).get(0).get("text"));
		assertTrue(screen.parseArray("not json").isEmpty());
	}
}
