/*
 * Host stand-in: Robolectric runs Android's own APK signature verifier, whose file reader maps the
 * file into a DirectByteBuffer that the JDK does not let it build. This reads the same byte range
 * into a heap buffer and hands it to the same digester, so the verifier's work stays its own.
 */
package app.evolve.learning;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.ClassName;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ApkDataSourceShadow {
	@RealObject private Object real;

	@Implementation
	protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
		throws Exception {
		FileChannel channel = new FileInputStream((FileDescriptor) field("mFd")).getChannel();
		ByteBuffer buffer = ByteBuffer.allocate(size);
		long position = (long) field("mFilePosition") + offset;
		while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) != -1) {}
		buffer.flip();
		Method consume = Class.forName("android.util.apk.DataDigester").getDeclaredMethod("consume", ByteBuffer.class);
		consume.setAccessible(true);
		consume.invoke(digester, buffer);
	}

	private Object field(String name) throws Exception {
		Field field = real.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(real);
	}
}
