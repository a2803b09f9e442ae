/*
 * Host stand-in: Robolectric keeps each APK that it loads by path for the whole run, so a second
 * download to the same path would be read as the first. Android reads the file anew each time;
 * this drops the path's entry before Android's own getPackageArchiveInfo runs.
 */
package app.evolve.learning;

import android.content.pm.PackageInfo;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class PackageArchiveShadow extends ShadowApplicationPackageManager {
	@Implementation
	@Override
	protected PackageInfo getPackageArchiveInfo(String path, int flags) {
		try {
			Field cache = ApkAssetsCache.class.getDeclaredField("cachedApkAssetsPtrs");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).remove(ApkAssetsCache.Key.newInstance(path, false, 0));
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException(failure);
		}
		return super.getPackageArchiveInfo(path, flags);
	}
}
