/*
 * Boots the webapp in an embedded Jetty on a free port and drives UIServlet over real HTTP,
 * checking pages for the messages and field values each action should give. All tests share one
 * server and, through the default CookieManager, one HTTP session. They also share the bean's
 * static person store, so each test must use names of its own. assertHas checks substrings only,
 * so the markup around them may change.
 */
package edu.jallanex.ooc.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Starts the webapp, src/main/webapp with its web.xml, in an embedded Jetty and sends it HTTP requests.
 */
public class UIServletTest {
	/**
	 * Form field names, in the order post() fills them from its values.
	 */
	private static final String[] FIELDS = {"name_first", "name_middle", "name_last", "address", "city", "state", "zip"};
	private static final File FOLDER = new File("target/ooc_files/");
	private static Server server;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		// Installed before any request so that every connection sends back the session cookie;
		// without it each request would start a new session, and the tests that rely on the last
		// person found would fail.
		CookieHandler.setDefault(new CookieManager());
		// Port 0 asks for any free port, which is read back from the connector once the server has
		// started.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading makes the webapp use the test classpath's classes, such as Person,
		// rather than any copies in its own WEB-INF.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/UIServlet";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String send(String query, String contentType, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + query).openConnection();
		c.setReadTimeout(10000);
		// With no body the request goes out as a GET; opening the output stream switches
		// HttpURLConnection to POST.
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		// getInputStream throws IOException on an error status, so a failing servlet fails the
		// test instead of yielding an error page.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	// Posts the form: userAction, then the seven fields.
	private static String post(String action, String... values) throws Exception {
		String body = "userAction=" + URLEncoder.encode(action, "UTF-8");
		for (int i = 0; i < FIELDS.length; i++)
			body += "&" + FIELDS[i] + "=" + URLEncoder.encode(i < values.length ? values[i] : "", "UTF-8");
		return send("", "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
	}

	// Posts multipart/form-data: name and value pairs, then the file when one is named.
	private static String multipart(String fileName, byte[] file, String... pairs) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Pairs alternate name and value, so pairs.length must be even, and the boundary XyZ must
		// not occur in any value.
		for (int i = 0; i < pairs.length; i += 2)
			body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + pairs[i] + "\"\r\n\r\n" + pairs[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		if (fileName != null) {
			body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"" + fileName + "\"\r\nContent-Type: text/plain\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(file);
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		return send("", "multipart/form-data; boundary=XyZ", body.toByteArray());
	}

	private static void assertHas(String page, String text) {
		assertTrue("expected " + text + " in " + page, page.contains(text));
	}

	@Test
	public void getAnswersTheWelcomeForm() throws Exception {
		String page = send("", null, null);
		assertHas(page, "Welcome.");
		for (String field : FIELDS)
			assertHas(page, "name=\"" + field + "\" value=\"\"");
	}

	@Test
	public void getWithAnActionAnswersAnError() throws Exception {
		assertHas(send("?userAction=Add", null, null), "Error in URL for AddressServlet");
	}

	@Test
	public void addRefusesASecondPersonOfTheSameName() throws Exception {
		assertHas(post("Add", "Ada", "", "Adder", "1 Road"), "Add successful.");
		assertHas(post("Add", "Ada", "", "Adder", "2 Road"), "Add failed.");
	}

	@Test
	public void searchFindsTheStoredAddressAsTyped() throws Exception {
		post("Add", "Sam", "Q", "Seeker", "5 <Elm> & Co", "Montréal", "CA", "90000");
		// Only the names are given; the stored middle name Q and the address are expected back
		// from the store.
		String page = post("Search", "Sam", "", "Seeker");
		assertHas(page, "Search successful.");
		assertHas(page, "value=\"5 <Elm> &amp; Co\"");
		assertHas(page, "value=\"Q\"");
		assertHas(page, "value=\"Montr&eacute;al\"");
		assertHas(post("Search", "Nobody", "", "Seeker"), "Search unsuccessful.");
	}

	@Test
	public void updateReplacesTheStoredPerson() throws Exception {
		post("Add", "Uma", "", "Updater", "1 Old Street");
		assertHas(post("Update", "Uma", "", "Updater", "2 New Street"), "Update successful.");
		assertHas(post("Search", "Uma", "", "Updater"), "2 New Street");
		assertHas(post("Update", "Uma", "", "Unknown"), "Update failed.");
	}

	@Test
	public void deleteRemovesTheStoredPerson() throws Exception {
		post("Add", "Dan", "", "Deleter", "9 Gone Road");
		assertHas(post("Delete", "Dan", "", "Deleter"), "Delete successful.");
		assertHas(post("Search", "Dan", "", "Deleter"), "Search unsuccessful.");
		assertHas(post("Delete", "Dan", "", "Deleter"), "Delete failed.");
	}

	@Test
	public void getFormAndGetReportShowTheLastPersonFound() throws Exception {
		post("Add", "Gus", "", "Getter", "7 Shown Street");
		post("Search", "Gus", "", "Getter");
		// Get Form sends every field empty yet shows the person from the previous search, which is
		// kept in the HTTP session.
		assertHas(post("Get Form"), "value=\"7 Shown Street\"");
		String report = post("Get Report");
		assertHas(report, "Data for a person.");
		assertHas(report, "7 Shown Street");
	}

	@Test
	public void clearAnswersAnEmptyForm() throws Exception {
		// When Ada Adder is stored, this puts a found person in the session, so that Clear has
		// something to discard.
		post("Search", "Ada", "", "Adder");
		String page = post("Clear");
		assertHas(page, "Add data for a person.");
		for (String field : FIELDS)
			assertHas(page, "name=\"" + field + "\" value=\"\"");
	}

	@Test
	public void eachUserHasAPersonOfItsOwn() throws Exception {
		post("Add", "Ola", "", "Owner", "8 Own Road");
		post("Search", "Ola", "", "Owner");
		// Swaps in a fresh cookie store so the next request starts a new session, then restores
		// the original so that the later tests keep theirs.
		CookieHandler user = CookieHandler.getDefault();
		CookieHandler.setDefault(new CookieManager());
		try {
			assertHas(post("Get Form"), "name=\"address\" value=\"\"");
		}
		finally {
			CookieHandler.setDefault(user);
		}
		assertHas(post("Get Form"), "value=\"8 Own Road\"");
	}

	@Test
	public void concurrentRequestsEachGetTheirOwnAnswer() throws Exception {
		post("Add", "Cal", "", "Concurrent", "6 Both Road");
		Callable<String> search = () -> post("Search", "Cal", "", "Concurrent");
		// 40 identical searches over 4 threads share one cookie store and so one session; each
		// page must still carry the result of its own request.
		for (Future<String> answer : Executors.newFixedThreadPool(4).invokeAll(Collections.nCopies(40, search)))
			assertHas(answer.get(), "value=\"6 Both Road\"");
	}

	@Test
	public void quitEndsTheSessionButKeepsThePersons() throws Exception {
		post("Add", "Quinn", "", "Quitter", "3 Kept Lane");
		// Ending the session drops the found person, but the bean's store is static, so the next
		// search still finds Quinn.
		assertHas(post("Quit"), "Ending session");
		assertHas(post("Search", "Quinn", "", "Quitter"), "3 Kept Lane");
	}

	@Test
	public void postWithNoOrAnUnknownActionAnswersNoAction() throws Exception {
		assertHas(send("", "application/x-www-form-urlencoded", new byte[0]), "No action specified for AddressServlet");
		assertHas(post("Dance"), "No action specified for AddressServlet");
	}

	@Test
	public void multipartAddStoresTheUploadedFile() throws Exception {
		byte[] bytes = "photo bytes".getBytes(StandardCharsets.UTF_8);
		// photo.txt is expected back with its extension as .TXT, and README, which has no
		// extension, with none.
		String page = multipart("photo.txt", bytes, "userAction", "Add", "0", "258", "name_first", "Fay", "name_middle", "", "name_last", "Filer",
				"address", "4 Upload Café", "city", "", "state", "", "zip", "");
		assertHas(page, "Add successful.");
		assertHas(page, "value=\"4 Upload Caf&eacute;\"");
		assertArrayEquals(bytes, Files.readAllBytes(new File(FOLDER, "0/0/1/2.TXT").toPath()));
		assertHas(multipart("README", bytes, "userAction", "Add", "0", "259", "name_first", "Rex", "name_last", "Readme"), "Add successful.");
		assertArrayEquals(bytes, Files.readAllBytes(new File(FOLDER, "0/0/1/3").toPath()));
		// A file that can't be stored, here for want of an id, still leaves the person's action to be done.
		assertHas(multipart("photo.txt", bytes, "userAction", "Add", "name_first", "Ned", "name_last", "Noid"), "Add successful.");
	}

	@Test
	public void deleteFileRemovesTheStoredFileInsideTheFolderOnly() throws Exception {
		File stored = new File(FOLDER, "0/0/1/2.TXT");
		File outside = new File(FOLDER, "0/0/x");
		// Creates both files itself, so this test doesn't depend on the upload test having run
		// first.
		stored.getParentFile().mkdirs();
		Files.write(stored.toPath(), new byte[] {1});
		Files.write(outside.toPath(), new byte[] {1});
		// A name that climbs out of the stored folder must delete nothing, neither the outside
		// file nor the stored one.
		multipart(null, null, "userAction", "Delete File", "0", "258", "2", "/../../x");
		assertTrue(outside.exists());
		assertTrue(stored.exists());
		// The pair "2" = ".TXT" names the stored file; the page shows the no-action message, yet
		// the file is gone.
		assertHas(multipart(null, null, "userAction", "Delete File", "0", "258", "2", ".TXT"), "No action specified for AddressServlet");
		assertFalse(stored.exists());
	}
}
