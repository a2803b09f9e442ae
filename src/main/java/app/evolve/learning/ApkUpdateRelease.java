/*
 * An immutable description of one feed entry. parse checks every JSON field and requires the APK
 * URL to share the feed's HTTPS host and port. file gives the cache path from version code and
 * hash, and verifyAndCopy streams the bytes while enforcing the declared size and SHA-256.
 */
package app.evolve.learning;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable update metadata and validation logic.
 */
record ApkUpdateRelease(
	long versionCode,
	String versionName,
	URI apk,
	long size,
	String sha256
) {
	/**
	 * 256 MiB, which is 268,435,456 bytes: the largest size a manifest may declare.
	 */
	static final long MAX_APK_BYTES = 256L * 1024L * 1024L;

	/**
	 * Requires an https scheme in any case, a host, no user info and no fragment; a query is
	 * allowed. URI.create throws IllegalArgumentException on bad syntax.
	 */
	static URI https(String value) {
		URI uri = URI.create(value);
		if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
			|| uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
			throw new IllegalArgumentException("The Android update URL must use HTTPS.");
		}
		return uri;
	}

	static ApkUpdateRelease parse(URI feed, JSONObject manifest) throws JSONException {
		// The version code must be between 1 and 2,100,000,000.
		long versionCode = integer(manifest, "versionCode", 2100000000L);
		String versionName = string(manifest, "versionName");
		// A blank version name, or one longer than 80 characters, is rejected.
		if (versionName.trim().isEmpty() || versionName.length() > 80) {
			throw new JSONException("Invalid version name.");
		}

		long size = integer(manifest, "size", MAX_APK_BYTES);
		URI apk = https(string(manifest, "apkUrl"));
		if (!apk.getHost().equalsIgnoreCase(feed.getHost()) || port(apk) != port(feed)) {
			throw new JSONException("The APK must come from the update feed's HTTPS origin.");
		}

		String sha256 = string(manifest, "sha256");
		// The hash must be exactly 64 hex digits. It is stored in lowercase to match the lowercase
		// digest built in verifyAndCopy.
		if (!sha256.matches("[0-9a-fA-F]{64}")) {
			throw new JSONException("Invalid APK checksum.");
		}
		return new ApkUpdateRelease(versionCode, versionName, apk, size, sha256.toLowerCase(Locale.ROOT));
	}

	private static long integer(JSONObject object, String key, long maximum) throws JSONException {
		// A missing key makes get throw JSONException. Doubles such as 5.0 and strings such as "5"
		// fail the type check.
		Object value = object.get(key);
		if (!(value instanceof Integer || value instanceof Long) || ((Number) value).longValue() < 1
			|| ((Number) value).longValue() > maximum) {
			throw new JSONException("Invalid integer: " + key);
		}
		return ((Number) value).longValue();
	}

	private static String string(JSONObject object, String key) throws JSONException {
		Object value = object.get(key);
		if (!(value instanceof String)) throw new JSONException("Invalid string: " + key);
		return (String) value;
	}

	private static int port(URI uri) {
		return uri.getPort() == -1 ? 443 : uri.getPort();
	}

	File file(File directory) {
		// For example, version 1025 gives evolve-1025-<64 hex digits>.apk.
		return new File(directory, "evolve-" + versionCode + "-" + sha256 + ".apk");
	}

	void verifyAndCopy(InputStream input, OutputStream output) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException failure) {
			throw new IllegalStateException(failure);
		}

		byte[] buffer = new byte[32 * 1024];
		long copied = 0;
		int count;
		while ((count = input.read(buffer)) != -1) {
			copied += count;
			// The check runs after every read, so an oversized stream stops early and an interrupt
			// from shutdownNow ends the transfer.
			if (copied > size || Thread.currentThread().isInterrupted()) {
				throw new IOException("APK transfer interrupted or oversized.");
			}
			digest.update(buffer, 0, count);
			output.write(buffer, 0, count);
		}

		StringBuilder calculated = new StringBuilder(64);
		// Each byte becomes two lowercase hex digits, for example 0xAB gives "ab".
		for (byte value : digest.digest()) {
			calculated.append(Character.forDigit((value & 0xff) >>> 4, 16))
				.append(Character.forDigit(value & 0x0f, 16));
		}
		// A stream that ends short also fails, even when its hash could be computed.
		if (copied != size || !sha256.contentEquals(calculated)) {
			throw new IOException("APK checksum or size does not match.");
		}
	}
}
