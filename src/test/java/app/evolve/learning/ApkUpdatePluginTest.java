/*
 * Tests the ApkUpdate plugin's prepare and install calls end to end: a Robolectric-hosted
 * MainActivity talks through its bridge to a local HTTPS server that serves files from
 * target/test-updates. Each test writes a feed entry, sometimes building a signed APK first, then
 * presses buttons. It checks what the page shows, the cache folder, the logged error and the
 * started intent. Setup order matters: the folder must exist before the server serves it, and the
 * server must be up before the activity may fetch from it.
 */
package app.evolve.learning;

import static app.evolve.learning.AppHost.cache;
import static app.evolve.learning.AppHost.press;
import static app.evolve.learning.AppHost.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdatePluginTest {
	private static final Path UPDATES = Path.of("target/test-updates").toAbsolutePath();
	private HttpsServer server;
	private MainActivity activity;

	@Before
	public void launch() throws Exception {
		Files.createDirectories(UPDATES);
		server = UpdateServer.start(UPDATES);
		activity = AppHost.launch();
	}

	@After
	public void stop() {
		// Frees port 443 so the next test's server can bind it again.
		server.stop(0);
	}

	/** Makes an APK signed with key, as the README does, and serves its feed entry. */
	private static JSONObject serve(int versionCode, String key) throws Exception {
		// Arguments are the folder, version code, version name and key alias; the script prints
		// the feed entry on stdout, and its stderr is inherited so a failing build shows in the
		// test output.
		Process make = new ProcessBuilder("bash", "make-update.sh", UPDATES.toString(), "" + versionCode, "0.2.0", key)
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		JSONObject entry = new JSONObject(new String(make.getInputStream().readAllBytes()));
		return serve(entry);
	}

	private static JSONObject serve(JSONObject entry) throws Exception {
		// Overwrites the one feed file, so the next prepare fetches only this entry.
		Files.writeString(UPDATES.resolve("latest-evolve-beta.json"), entry.toString());
		return entry;
	}

	@Test
	public void prepareMakesANewerApkReady() throws Exception {
		serve(1025, "app-signing");
		assertEquals("{\"status\":\"ready\",\"versionCode\":1025,\"versionName\":\"0.2.0\"}", shown(press(activity, "prepare")));
		assertEquals(1, cache(activity).size());
	}

	@Test
	public void prepareAnswersCurrentForNoNewerVersionAndEmptiesTheCache() throws Exception {
		JSONObject entry = serve(1025, "app-signing");
		press(activity, "prepare");
		// Keeps every field of the served entry but lowers versionCode to 1024, so only the
		// version decides the answer, and the cache file from the first prepare must be removed.
		serve(entry.put("versionCode", 1024));
		assertEquals("{\"status\":\"current\"}", shown(press(activity, "prepare")));
		assertEquals(List.of(), cache(activity));
	}

	@Test
	public void prepareRefusesAnotherSigner() throws Exception {
		serve(1026, "other-signing");
		// The page gets only a general message; the signer mismatch reason appears solely as the
		// logged throwable under the EvolveApkUpdate tag, and the download is not left in the
		// cache.
		assertEquals("Could not check or download the Android update.", shown(press(activity, "prepare")));
		assertEquals("The APK signing certificate differs from the installed app.",
			ShadowLog.getLogsForTag("EvolveApkUpdate").get(0).throwable.getMessage());
		assertEquals(List.of(), cache(activity));
	}

	@Test
	public void installOpensThePreparedApk() throws Exception {
		serve(1025, "app-signing");
		press(activity, "prepare");
		// With install permission granted, install opens the APK instead of sending the user to
		// settings.
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
		assertEquals("{\"status\":\"opened\"}", shown(press(activity, "install")));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("application/vnd.android.package-archive", started.getType());
		// Reads the APK back through the intent's content URI and compares it byte for byte with
		// the served file.
		try (InputStream input = activity.getContentResolver().openInputStream(started.getData())) {
			assertArrayEquals(Files.readAllBytes(UPDATES.resolve("evolve-1025.apk")), input.readAllBytes());
		}
	}

	@Test
	public void installAnswersMissingWithoutPrepareThenAsksForPermission() throws Exception {
		// With nothing prepared, install answers missing; after prepare, and without install
		// permission, it opens this package's unknown-sources settings page.
		assertEquals("{\"status\":\"missing\"}", shown(press(activity, "install")));
		serve(1025, "app-signing");
		press(activity, "prepare");
		assertEquals("{\"status\":\"permission\"}", shown(press(activity, "install")));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
		assertEquals("package:app.evolve.learning", started.getDataString());
	}
}
