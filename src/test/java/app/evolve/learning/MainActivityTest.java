/*
 * Launches MainActivity under Robolectric and checks that its bridge has a plugin registered under
 * the name ApkUpdate.
 */
package app.evolve.learning;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launchRegistersApkUpdate() throws Exception {
		MainActivity activity = AppHost.launch();
		assertNotNull(activity.getBridge().getPlugin("ApkUpdate"));
	}
}
