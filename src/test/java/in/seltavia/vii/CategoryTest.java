/*
 * Drives CategoryActivity and the screens it opens against the quiz server replacement, then
 * checks rows, dialogs, toasts, the question database and image files. science() and
 * downloadHeat() give the common path: store a keycode, open the root list, follow its first row
 * into Science, then download the first chapter with 100 MiB free. Buttons are clicked on row
 * views built by row() from the list adapter, and idle() after each click lets the inline
 * AsyncTasks finish first. QuizTest reuses these static helpers. storedQuestions opens the
 * database file at DatabaseHelper.DB_NEWPATH, which is set once the app has made a helper.
 */
package in.seltavia.vii;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import in.seltavia.vii.utility.DBAdapter;
import in.seltavia.vii.utility.DatabaseHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import quizserver.QuizServer;

/** The category tree, a chapter's download, re-sync, delete and info, another keycode. */
public class CategoryTest extends AppTest {

	static String text(View row) {
		return ((TextView) row.findViewById(R.id.tv_bm_text)).getText().toString();
	}

	/** Opens the Science folder of the stored root category and returns its chapter list. */
	static CategoryActivity science() throws Exception {
		storeKeycode();
		CategoryActivity root = start(CategoryActivity.class);
		ListView list = root.findViewById(R.id.lv_bookmarks);
		// Clicks position 0 with id 0, which opens a folder as a new CategoryActivity; follow then
		// opens that screen.
		list.performItemClick(row(root, R.id.lv_bookmarks, 0), 0, 0);
		return follow(root);
	}

	/** Downloads the Heat chapter with room enough; returns its row. */
	static View downloadHeat(CategoryActivity chapters) {
		// 100L << 20 is 104,857,600 bytes; freeSpace divides this by 4096 and registers 25,600
		// free blocks for both data and external storage.
		freeSpace(100L << 20);
		View heat = row(chapters, R.id.lv_bookmarks, 0);
		// Uses this class's View overload of click, not AppTest's Activity one.
		click(heat, R.id.catdownload);
		return heat;
	}

	static void click(View row, int id) {
		row.findViewById(id).performClick();
		idle();
	}

	static int storedQuestions(String catid) {
		// Opened read-only and closed in finally, so a failing query leaves no handle on the file
		// the app writes.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DatabaseHelper.DB_NEWPATH, null, SQLiteDatabase.OPEN_READONLY);
		try {
			// longForQuery returns the first column of the first row, here the COUNT, cast down to
			// int.
			return (int) android.database.DatabaseUtils.longForQuery(db,
					"SELECT COUNT(*) FROM tstp_questionnaire WHERE cat_id = ?", new String[] { catid });
		} finally {
			db.close();
		}
	}

	static File image(String name) {
		return new File(Environment.getExternalStorageDirectory() + "/tstp_images/" + name);
	}

	@Test
	public void browsesTheTreeOfTheRootCategory() throws Exception {
		storeKeycode();
		CategoryActivity root = start(CategoryActivity.class);
		// The header shows when the tree was last fetched.
		assertTrue(((TextView) root.findViewById(R.id.tv_datetime)).getText().toString().startsWith("Last Synced on:"));
		assertEquals("Science", text(row(root, R.id.lv_bookmarks, 0)));
		assertEquals("jkpo;", text(row(root, R.id.lv_bookmarks, 1)));
		// The fetched tree is cached in tstp_Sharedpref under category_response.
		assertNotNull(prefs("tstp_Sharedpref").getString("category_response", null));

		ListView list = root.findViewById(R.id.lv_bookmarks);
		list.performItemClick(row(root, R.id.lv_bookmarks, 0), 0, 0);
		Intent opened = shadowOf(root).getNextStartedActivity();
		// The item click starts exactly one screen.
		assertNull(shadowOf(root).getNextStartedActivity());
		assertEquals("Home", opened.getStringExtra("parenttext"));
		CategoryActivity science = start(CategoryActivity.class, opened);
		assertEquals("Science", ((TextView) science.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("Light", text(row(science, R.id.lv_bookmarks, 1)));
		// Science is a sub folder, and the fetch button is expected to be hidden there.
		assertEquals(View.GONE, science.findViewById(R.id.btn_fetch).getVisibility());

		// The folder-name button goes back up: it finishes this screen and starts one with no text
		// extra.
		click(science, R.id.btn_foldername);
		assertFalse(lastStarted(science).hasExtra("text"));
		assertTrue(science.isFinishing());
	}

	@Test
	public void theCachedListShowsUntilSynced() {
		storeKeycode();
		// A cached empty array is shown as it is, with no rows, until btn_fetch gets the server's
		// two rows.
		prefs("tstp_Sharedpref").edit().putString("category_response", "[]").commit();
		CategoryActivity root = start(CategoryActivity.class);
		ListView list = root.findViewById(R.id.lv_bookmarks);
		assertEquals(0, list.getAdapter().getCount());
		click(root, R.id.btn_fetch);
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void downloadsAChapterWithItsImages() throws Exception {
		View heat = downloadHeat(science());
		// Heat is cat_id 11, with four questions; its images land under tstp_images on external
		// storage.
		assertEquals(4, storedQuestions("11"));
		assertTrue(image("candle.png").isFile());
		assertTrue(image("flame.png").isFile());
		assertEquals(View.GONE, heat.findViewById(R.id.catdownload).getVisibility());
		assertEquals(View.VISIBLE, heat.findViewById(R.id.taketest).getVisibility());
		// The download ends by offering the test through CreateTestDialog.
		assertEquals("Chapter downloaded", shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void tooLittleSpaceDownloadsNothing() throws Exception {
		// Nothing is given to freeSpace here, so the test relies on the space reported without
		// registration being too small for the chapter.
		CategoryActivity chapters = science();
		View heat = row(chapters, R.id.lv_bookmarks, 0);
		click(heat, R.id.catdownload);
		assertEquals("Not enough space", shadowOf(dialog()).getTitle().toString());
		assertEquals(View.VISIBLE, heat.findViewById(R.id.catdownload).getVisibility());
		assertEquals(View.GONE, heat.findViewById(R.id.taketest).getVisibility());
		assertFalse(new DBAdapter(app()).checkQuestion("11"));
	}

	@Test
	public void anUnansweredDownloadSaysSo() throws Exception {
		CategoryActivity chapters = science();
		// Only the port-80 server stops; the HTTPS one on 443 keeps running.
		server.stop(0);
		try {
			View heat = downloadHeat(chapters);
			assertEquals("Download failed", shadowOf(dialog()).getTitle().toString());
			assertEquals(View.VISIBLE, heat.findViewById(R.id.catdownload).getVisibility());
			assertEquals(View.GONE, heat.findViewById(R.id.taketest).getVisibility());
		} finally {
			// Restarted in finally because server is static, and startServer makes one only while
			// it is null; without this, later tests in the same JVM would run with no server on
			// port 80.
			server = QuizServer.start(Paths.get("stubs/server/data"), 80);
		}
	}

	@Test
	public void resyncAddsNoDuplicates() throws Exception {
		View heat = downloadHeat(science());
		click(heat, R.id.catsync);
		assertEquals("Category synced successfully", ShadowToast.getTextOfLatestToast());
		// Still 4 after the sync: the same questions come back, and none are stored twice.
		assertEquals(4, storedQuestions("11"));
		assertEquals(View.VISIBLE, heat.findViewById(R.id.taketest).getVisibility());
	}

	@Test
	public void deletesADownloadedChapter() throws Exception {
		CategoryActivity chapters = science();
		View heat = downloadHeat(chapters);
		click(heat, R.id.catdelete);
		// Presses Yes in the delete dialog.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, storedQuestions("11"));
		assertFalse(image("candle.png").exists());
		assertFalse(image("ice.png").exists());
		assertEquals(View.GONE, heat.findViewById(R.id.catdelete).getVisibility());
		assertEquals(View.GONE, heat.findViewById(R.id.taketest).getVisibility());
		// The other chapter, cat_id 12 with two questions, still downloads after the delete.
		click(row(chapters, R.id.lv_bookmarks, 1), R.id.catdownload);
		assertEquals(2, storedQuestions("12"));
	}

	/** Has the quiz server answer path with status and text alone while during runs. */
	static void whileServerAnswers(String path, int status, String text, Runnable during) {
		// HttpServer sends a request to the context with the longest matching path prefix, so only
		// this exact path gets the canned reply.
		server.createContext(path, exchange -> {
			byte[] reply = text.getBytes(StandardCharsets.UTF_8);
			// The body length is given up front, so the reply is sent with a fixed length.
			exchange.sendResponseHeaders(status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		try {
			during.run();
		} finally {
			// Removed in finally, so the server's own handling of the path returns even if during
			// throws.
			server.removeContext(path);
		}
	}

	@Test
	public void repliesOfAnotherFormAreNoSuccess() throws Exception {
		CategoryActivity chapters = science();
		// A 404 from filesize.php does not stop the download: all 4 Heat questions are still
		// stored.
		whileServerAnswers("/st7/mobile_api/filesize.php", 404, "Not found", () -> downloadHeat(chapters));
		assertEquals("Chapter downloaded", shadowOf(dialog()).getTitle().toString());
		assertEquals(4, storedQuestions("11"));

		// The reply is a JSON object under root, not an array; a reader expecting an array, as
		// ServerResponse does, gets null, so Light fails and stores 0 questions.
		whileServerAnswers("/st7/mobile_api/questionapi.php", 200, "{\"root\":[{\"question_id\":\"901\",\"question\":\"Q\","
				+ "\"choices\":[[{\"choice_text\":\"A\",\"choice_image\":\"\",\"is_answer\":\"1\"}]]}]}",
				() -> click(row(chapters, R.id.lv_bookmarks, 1), R.id.catdownload));
		assertEquals("Download failed", shadowOf(dialog()).getTitle().toString());
		assertEquals(0, storedQuestions("12"));
	}

	@Test
	public void showsTheInfoOfAChapter() throws Exception {
		CategoryActivity chapters = science();
		View heat = downloadHeat(chapters);
		click(heat, R.id.catinfo);
		// The info button starts CategoryInfoActivity with the text stored for the chapter.
		CategoryInfoActivity info = follow(chapters);
		assertEquals("Heat and temperature: how heat moves and how it is measured.",
				((TextView) info.findViewById(R.id.catinfo)).getText().toString());
		info.findViewById(R.id.btn_close).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void anotherKeycodeIsCheckedByTheLicenceServer() throws Exception {
		storeKeycode();
		CategoryActivity root = start(CategoryActivity.class);
		click(root, R.id.btn_addcategory);
		AddNewCategoryActivity add = follow(root);
		assertEquals("Add category", shadowOf(dialog()).getTitle().toString());
		// An empty keycode is refused before any request, with the blank_fields toast.
		click(add, R.id.btn_KeyCodeLogin);
		assertEquals(add.getString(R.string.blank_fields), ShadowToast.getTextOfLatestToast());
		StartTest.assertRefused(add, "EFGH-5678");
		// A refused keycode leaves the stored root category at 1.
		assertEquals("1", prefs("keycode").getString("rootcat", ""));
	}
}
