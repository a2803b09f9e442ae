/*
 * A Capacitor plugin that finds, downloads, verifies and opens Android app updates. prepare runs
 * on the worker thread: it reads the JSON feed at the build-configured HTTPS URL and parses it
 * into an ApkUpdateRelease. It compares the feed's version code with the installed one. If the
 * feed is newer, it reuses or downloads the APK and checks its size, SHA-256, package name,
 * version and signers, then deletes other cached files. install uses the release stored by the
 * last successful prepare to open the system installer, or it opens the unknown-sources settings
 * page first.
 */
package app.evolve.learning;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "ApkUpdate")
public class ApkUpdatePlugin extends Plugin {
	/**
	 * 16 KiB cap on the feed body: with 16,000 bytes already buffered, a 4,096-byte read gives
	 * 20,096 > 16,384 and fails.
	 */
	private static final int MAX_FEED_BYTES = 16 * 1024;
	// Sink used when only re-verifying an already downloaded file.
	private static final OutputStream DISCARD = new OutputStream() {
		@Override
		public void write(int value) {}

		@Override
		public void write(byte[] buffer, int offset, int length) {}
	};

	/**
	 * One thread runs prepare and install tasks one at a time, in the order they arrive, so an
	 * install queued after a prepare sees that prepare's result in prepared.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Only the worker thread reads or writes this. It is null after a "current" result, and a
	 * prepare that throws leaves the previous value in place.
	 */
	private ApkUpdateRelease prepared;

	@PluginMethod
	public void prepare(PluginCall call) {
		worker.execute(() -> {
			try {
				// A bad or non-HTTPS URL throws IllegalArgumentException, which the catch below
				// turns into a rejection.
				URI feed = ApkUpdateRelease.https(BuildConfig.APK_UPDATE_MANIFEST_URL);
				ApkUpdateRelease release = ApkUpdateRelease.parse(feed, readFeed(feed));
				long installed = PackageInfoCompat.getLongVersionCode(installedPackage());
				// An equal version counts as current (installed 1024, feed 1024). retainOnly(null)
				// matches no entry, so every cached file is deleted.
				if (release.versionCode() <= installed) {
					prepared = null;
					retainOnly(null);
					call.resolve(new JSObject().put("status", "current"));
					return;
				}

				// prepareFile throws on any failed check, so prepared is set only for a verified
				// file; retainOnly then keeps just that file.
				prepareFile(release);
				prepared = release;
				retainOnly(release.file(directory()));
				call.resolve(new JSObject()
					.put("status", "ready")
					.put("versionCode", release.versionCode())
					.put("versionName", release.versionName()));
			} catch (Exception failure) {
				// Feed, network, checksum and signer failures all end here; JavaScript gets one
				// generic message and the details go only to the log.
				Log.w("EvolveApkUpdate", "Update check did not complete", failure);
				call.reject("Could not check or download the Android update.");
			}
		});
	}

	@PluginMethod
	public void install(PluginCall call) {
		worker.execute(() -> {
			// The file is checked again because the system may clear cache files between prepare
			// and install.
			File file = prepared == null ? null : prepared.file(directory());
			if (file == null || !file.isFile()) {
				call.resolve(new JSObject().put("status", "missing"));
				return;
			}
			// Activities are started on the UI thread; launchInstaller resolves or rejects the
			// call itself.
			getActivity().runOnUiThread(() -> launchInstaller(call, file));
		});
	}

	private void launchInstaller(PluginCall call, File file) {
		String applicationId = getContext().getPackageName();
		try {
			// From API 26 the user must allow this app to install packages. Until then the
			// settings page opens, the call resolves "permission", and install has to be called
			// again; the prepared file is kept.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& !getContext().getPackageManager().canRequestPackageInstalls()) {
				Intent permission = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + applicationId));
				getActivity().startActivity(permission);
				call.resolve(new JSObject().put("status", "permission"));
				return;
			}
			// The authority must match a declared FileProvider whose paths cover the file;
			// otherwise getUriForFile throws IllegalArgumentException, caught below.
			Uri uri = FileProvider.getUriForFile(getContext(), applicationId + ".apkupdates", file);
			Intent installer = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(uri, "application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			getActivity().startActivity(installer);
			// "opened" means only that the installer started; the install result is not reported.
			call.resolve(new JSObject().put("status", "opened"));
		} catch (RuntimeException failure) {
			Log.w("EvolveApkUpdate", "Could not open the Android installer", failure);
			call.reject("Could not open the Android installer.");
		}
	}

	private File directory() {
		return new File(getContext().getCacheDir(), "apk-updates");
	}

	/**
	 * Deletes every regular file in the update directory except release; null deletes them all. A
	 * missing directory makes listFiles return null, and a failed delete is only logged.
	 */
	private void retainOnly(File release) {
		File[] entries = directory().listFiles();
		if (entries == null) return;
		for (File entry : entries) {
			if (!entry.equals(release) && entry.isFile() && !entry.delete()) {
				Log.w("EvolveApkUpdate", "Could not remove an old update file");
			}
		}
	}

	private void prepareFile(ApkUpdateRelease release) throws IOException, PackageManager.NameNotFoundException {
		File directory = directory();
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Could not create the update cache.");
		}

		// The name holds both version code and hash, so a cached file matches only the same feed
		// entry.
		File releaseFile = release.file(directory);
		// A cached file is re-hashed and re-checked on every prepare. If a check fails it is
		// deleted and downloaded again; if the delete fails, the error propagates.
		if (releaseFile.isFile()) {
			try (InputStream existing = new FileInputStream(releaseFile)) {
				release.verifyAndCopy(existing, DISCARD);
				verifyPackage(releaseFile, release);
				return;
			} catch (IOException rejected) {
				if (!releaseFile.delete()) throw rejected;
			}
		}

		// Downloads go to a fixed temporary name and are renamed only after every check passes, so
		// the final name only ever holds a verified APK.
		File partial = new File(directory, "download.part.apk");
		HttpURLConnection connection = open(release.apk());
		try {
			try (InputStream input = connection.getInputStream();
				OutputStream output = new FileOutputStream(partial)) {
				release.verifyAndCopy(input, output);
			}

			// The hash is checked while copying; the package checks need the closed file.
			verifyPackage(partial, release);
			if (!partial.renameTo(releaseFile)) {
				throw new IOException("Could not complete the APK download.");
			}
		} finally {
			connection.disconnect();
			if (partial.exists() && !partial.delete()) {
				Log.w("EvolveApkUpdate", "Could not remove a partial update");
			}
		}
	}

	/**
	 * Buffers the whole body, decodes it as UTF-8 and parses it; a body that is not a JSON object
	 * throws JSONException.
	 */
	private JSONObject readFeed(URI feed) throws Exception {
		HttpURLConnection connection = open(feed);
		try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) != -1) {
				if (output.size() + count > MAX_FEED_BYTES) throw new IOException("Update feed is too large.");
				output.write(buffer, 0, count);
			}
			return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
		} finally {
			connection.disconnect();
		}
	}

	private static HttpURLConnection open(URI uri) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
		// A 3xx response is not followed; it fails the status check below instead of leading to
		// another host.
		connection.setInstanceFollowRedirects(false);
		connection.setUseCaches(false);
		connection.setConnectTimeout(10_000);
		connection.setReadTimeout(20_000);
		try {
			// getResponseCode sends the request; any status other than 200 fails. The connection
			// is closed here because the caller never receives it.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Update server did not return a file.");
			}
		} catch (IOException failure) {
			connection.disconnect();
			throw failure;
		}
		return connection;
	}

	private PackageInfo installedPackage() throws PackageManager.NameNotFoundException {
		return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), signingFlags());
	}

	/**
	 * The archive must match the installed package name, the feed's versionCode and versionName,
	 * and the installed signer set. getPackageArchiveInfo returns null for a file it cannot parse.
	 */
	private void verifyPackage(File file, ApkUpdateRelease expected) throws IOException, PackageManager.NameNotFoundException {
		PackageInfo installed = installedPackage();
		PackageInfo candidate = getContext().getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), signingFlags());
		if (candidate == null) throw new IOException("The download is not the promised Evolve APK.");
		if (!installed.packageName.equals(candidate.packageName)
			|| PackageInfoCompat.getLongVersionCode(candidate) != expected.versionCode()
			|| !expected.versionName().equals(candidate.versionName)) {
			throw new IOException("The download is not the promised Evolve APK.");
		}

		Signature[] installedSigners = signers(installed);
		Signature[] candidateSigners = signers(candidate);
		// Set equality ignores order and duplicates: installed {A} against candidate {A, B} fails,
		// and an empty installed set is rejected.
		if (installedSigners == null || candidateSigners == null || installedSigners.length == 0
			|| !new HashSet<>(Arrays.asList(installedSigners)).equals(new HashSet<>(Arrays.asList(candidateSigners)))) {
			throw new IOException("The APK signing certificate differs from the installed app.");
		}
	}

	/**
	 * The flag must match the field signers() reads: signingInfo from API 28, signatures before
	 * it.
	 */
	private static int signingFlags() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
			? PackageManager.GET_SIGNING_CERTIFICATES
			: PackageManager.GET_SIGNATURES;
	}

	@SuppressWarnings("deprecation")
	private static Signature[] signers(PackageInfo packageInfo) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
			? packageInfo.signingInfo == null ? null : packageInfo.signingInfo.getApkContentsSigners()
			: packageInfo.signatures;
	}

	@Override
	protected void handleOnDestroy() {
		// shutdownNow interrupts a running task, which verifyAndCopy detects between reads, and
		// drops queued tasks.
		worker.shutdownNow();
	}
}
