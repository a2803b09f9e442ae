/*
 * Stand-in for an Android device, with Robolectric as the host. Its WebView runs no JavaScript, so
 * this presses the page's buttons as Capacitor's native-bridge.js would and prints what it shows.
 */
package app.evolve.learning;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
	private static int calls;

	/** Launches the app, whose installed signer, as Android would know it, is the key in target/. */
	static MainActivity launch() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream input = new FileInputStream("target/app-signing.p12")) {
			keys.load(input, "changeit".toCharArray());
		}
		Signature signer = new Signature(keys.getCertificate("app-signing").getEncoded());
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
			.getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID).signingInfo = new SigningInfo(3, List.of(signer), null, null);
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.google.android.webview";
		webView.versionName = "120.0.0.0";
		ShadowWebView.setCurrentWebViewPackage(webView);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Presses the page's button for method; returns the answer that the bridge hands the page. */
	static JSONObject press(MainActivity activity, String method) throws Exception {
		WebView webView = activity.getBridge().getWebView();
		String callbackId = String.valueOf(++calls);
		((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
			.put("callbackId", callbackId).put("pluginId", "ApkUpdate").put("methodName", method)
			.put("options", new JSONObject()).toString());
		for (int wait = 0; wait < 300; wait++) {
			shadowOf(Looper.getMainLooper()).idle();
			String script = shadowOf(webView).getLastEvaluatedJavascript();
			if (script != null && script.startsWith("window.Capacitor.fromNative(")) {
				JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
				if (callbackId.equals(answer.getString("callbackId"))) return answer;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("The bridge did not answer " + method);
	}

	/** What the page shows: the resolved object, or the message that the call rejects with. */
	static String shown(JSONObject answer) throws Exception {
		return answer.getBoolean("success") ? answer.getJSONObject("data").toString()
			: answer.getJSONObject("error").getString("message");
	}

	/** The cached update files, as prepare leaves them. */
	static List<String> cache(MainActivity activity) {
		String[] names = new File(activity.getCacheDir(), "apk-updates").list();
		return names == null ? List.of() : List.of(names);
	}

	/** Presses install; prints what the page shows and the intent started. */
	private static void install(MainActivity activity) throws Exception {
		System.out.println("install: " + shown(press(activity, "install")));
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started == null) return;
		System.out.println("  started: " + started.getAction() + " " + started.getData() + " " + started.getType());
		if (Intent.ACTION_VIEW.equals(started.getAction())) {
			try (InputStream input = activity.getContentResolver().openInputStream(started.getData())) {
				byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(input.readAllBytes());
				System.out.println("  its bytes' sha256: " + HexFormat.of().formatHex(sha256));
			}
		} else {
			// The user allows this app to install packages in the settings page.
			shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
		}
	}

	/** The README's start: serves each feed in the -Dupdates folder, then presses prepare and install. */
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		MainActivity activity = launch();
		System.out.println("MainActivity is up; ApkUpdate registered: " + (activity.getBridge().getPlugin("ApkUpdate") != null));
		install(activity);
		String updates = System.getProperty("updates", "");
		if (updates.isEmpty()) {
			System.out.println("prepare: " + shown(press(activity, "prepare")));
			return;
		}
		Path folder = Path.of(updates).toAbsolutePath();
		HttpsServer server = UpdateServer.start(folder);
		try (Stream<Path> files = Files.list(folder)) {
			for (Path feed : files.filter(file -> file.toString().endsWith(".json")
				&& !file.endsWith("latest-evolve-beta.json")).sorted().toList()) {
				Files.copy(feed, folder.resolve("latest-evolve-beta.json"), StandardCopyOption.REPLACE_EXISTING);
				System.out.println(feed.getFileName() + ": prepare: " + shown(press(activity, "prepare")) + "; cache: " + cache(activity));
				install(activity);
			}
		} finally {
			server.stop(0);
		}
	}
}
