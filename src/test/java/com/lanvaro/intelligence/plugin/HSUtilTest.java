/*
 * Tests HSUtil's actions as the page calls them through Page.exec, and SQLiteHelper directly. It
 * covers saving and reading the user and its cookies, the last server and leaflet settings, which
 * each keep one row, and the cookies set at launch from the stored user. It also covers upgrading
 * a version 1 database and the device actions. A reply counts as right when the encoded JavaScript
 * contains the expected argument list.
 */
package com.lanvaro.intelligence.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.CookieManager;

import com.lanvaro.intelligence.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HSUtilTest {
	private static final String URL = "http://server.example/";
	private static final String USER = "{\"username\":\"Ann Lee\",\"token\":\"t0k\",\"url\":\"" + URL + "\"}";

	/** The JavaScript argument list the page gets for a reply. */
	private static String answer(String reply) {
		// For example, answer("success!") gives ["success!"].
		return "[" + JSONObject.quote(reply) + "]";
	}

	/** The same for a JSON reply, which org.json writes with its slashes escaped. */
	private static String answerJson(String json) throws Exception {
		// Parsing and writing again with org.json gives the form the app sends, in which each '/'
		// of the url is written as '\/'.
		return answer(new JSONObject(json).toString());
	}

	private static void assertCookies(String url, String... cookies) {
		// getCookie answers all cookies for the url in one string; each expected name=value must
		// be a part of it, and the string is the failure message.
		String set = CookieManager.getInstance().getCookie(url);
		for (String cookie : cookies) {
			assertTrue(set, set.contains(cookie));
		}
	}

	@Test
	public void saveTokenAndGetToken() throws Exception {
		Page page = new Page();
		// With no user stored, getToken answers an empty object.
		assertTrue(page.exec("getToken", "[]").contains(answer("{}")));
		assertTrue(page.exec("saveToken", answer(USER)).contains(answer("success!")));
		assertTrue(page.exec("getToken", "[]").contains(answerJson(USER)));
		// saveToken also sets the cookies on the user's url, with the name URL-encoded.
		assertCookies(URL, "username=Ann+Lee", "token=t0k");

		// A payload missing a field clears the user and still answers success.
		assertTrue(page.exec("saveToken", answer("{\"username\":\"Ann\"}")).contains(answer("success!")));
		assertTrue(page.exec("getToken", "[]").contains(answer("{}")));
	}

	@Test
	public void lastServerAndLeafletKeepOneRow() throws Exception {
		Page page = new Page();
		page.exec("saveLastServer", "[\"http://old.example/\",\"en\"]");
		// The second save replaces the first value, and its second argument becomes the HS.locale
		// cookie on the new url.
		assertTrue(page.exec("saveLastServer", "[\"" + URL + "\",\"zh\"]").contains(answer("success!")));
		assertTrue(page.exec("getLastServer", "[]").contains(answerJson("{\"name\":\"lastserver\",\"value\":\"" + URL + "\"}")));
		assertCookies(URL, "HS.locale=zh");

		page.exec("saveLeaflet", "[\"first\"]");
		// The leaflet, too, keeps only its last value.
		assertTrue(page.exec("saveLeaflet", "[\"second\"]").contains(answer("success!")));
		assertTrue(page.exec("getLeaflet", "[]").contains(answer("{\"name\":\"leaflet\",\"value\":\"second\"}")));
	}

	@Test
	public void launchSetsTheStoredUsersCookies() throws Exception {
		// The user is written before launch, so only MainActivity's startup can have set these
		// cookies, together with appType=2.
		SQLiteHelper helper = new SQLiteHelper(RuntimeEnvironment.getApplication());
		helper.addUser("Ann Lee", "t0k", URL);
		helper.close();
		new Page();
		assertCookies(URL, "username=Ann+Lee", "token=t0k", "appType=2");
	}

	@Test
	public void versionOneDatabaseKeepsItsUserAndGainsAppconfig() {
		// A version 1 database is built by hand with only the user table; opening it through
		// SQLiteHelper must keep the user row and make addLeaflet work.
		String path = RuntimeEnvironment.getApplication().getDatabasePath("db_lanvaro").getPath();
		// The databases folder may not exist yet in a fresh Robolectric app.
		new java.io.File(path).getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		db.execSQL("create table user (id INTEGER PRIMARY KEY,username varchar(50) not null,token varchar(50),url varchar(50))");
		db.execSQL("insert into user (username, token, url) values ('ann', 't0k', '" + URL + "')");
		db.setVersion(1);
		db.close();

		SQLiteHelper helper = new SQLiteHelper(RuntimeEnvironment.getApplication());
		assertEquals("ann", helper.getUser().getName());
		helper.addLeaflet("text");
		assertEquals("{\"name\":\"leaflet\",\"value\":\"text\"}", helper.getLeaflet().toString());
		helper.close();
	}

	@Test
	public void deviceActions() throws Exception {
		Page page = new Page();
		page.exec("makeCall", "[\"123\"]");
		// Robolectric records started activities rather than running them, and
		// getNextStartedActivity takes them in order.
		Intent call = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:123", call.getDataString());

		page.exec("sendEmail", "[\"a@b.example\"]");
		Intent mail = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:a@b.example", mail.getDataString());

		// toast answers an empty object and shows its argument.
		assertTrue(page.exec("toast", "[\"hello\"]").contains(answer("{}")));
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		// getVersion answers the version name, which here is 1.0.0.
		assertTrue(page.exec("getVersion", "[]").contains(answer("1.0.0")));
		assertTrue(page.exec("openAppStore", "[]").contains(answer("{}")));
	}
}
