/*
 * Unit-tests ApkUpdateRelease without Android, starting from one valid entry and changing a single
 * field at a time. parse must refuse each bad field, and verifyAndCopy must reject a body whose
 * length or SHA-256 checksum differs.
 */
package app.evolve.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ApkUpdateReleaseTest {
	/**
	 * The apkUrl must match this feed's host; the valid entry's capitalised host, explicit port
	 * 443 and query string still pass parse.
	 */
	private static final URI FEED = URI.create("https://updates.example/latest-evolve-beta.json");

	/** A good entry for the three bytes "abc", its checksum in capitals. */
	private static JSONObject entry() throws JSONException {
		return new JSONObject().put("versionCode", 1025).put("versionName", "0.2.0").put("size", 3)
			.put("apkUrl", "https://UPDATES.example:443/evolve.apk?v=1")
			.put("sha256", "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD");
	}

	@Test
	public void parseRefusesEachBadField() throws Exception {
		// Each pair replaces one field; either exception counts as a refusal. Putting null removes
		// the key in org.json, so the last pair checks a missing size.
		Object[][] bad = {{"versionCode", 0}, {"versionCode", 2100000001L}, {"versionCode", "1025"}, {"versionCode", 1025.0},
			{"versionName", " "}, {"versionName", "v".repeat(81)}, {"size", 0}, {"size", ApkUpdateRelease.MAX_APK_BYTES + 1},
			{"apkUrl", "http://updates.example/evolve.apk"}, {"apkUrl", "https://other.example/evolve.apk"},
			{"apkUrl", "https://updates.example:8443/evolve.apk"}, {"apkUrl", "https://user@updates.example/evolve.apk"},
			{"apkUrl", "https://updates.example/evolve.apk#top"}, {"sha256", "ba7816bf"}, {"sha256", 5}, {"size", null}};
		for (Object[] field : bad) {
			try {
				ApkUpdateRelease.parse(FEED, entry().put((String) field[0], field[1]));
				fail("accepted " + field[0] + " " + field[1]);
			} catch (JSONException | IllegalArgumentException refused) {
			}
		}
	}

	@Test
	public void verifyAndCopyRefusesWrongSizeOrChecksum() throws Exception {
		ApkUpdateRelease release = ApkUpdateRelease.parse(FEED, entry());
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// The valid body is copied whole to the output.
		release.verifyAndCopy(new ByteArrayInputStream("abc".getBytes()), copy);
		assertEquals("abc", copy.toString());
		// "ab" is too short, "abcd" too long, and "abd" has the right size but the wrong checksum.
		for (String body : new String[] {"ab", "abcd", "abd"}) {
			try {
				release.verifyAndCopy(new ByteArrayInputStream(body.getBytes()), OutputStream.nullOutputStream());
				fail("accepted " + body);
			} catch (IOException refused) {
			}
		}
	}
}
