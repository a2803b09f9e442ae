/*
 * Stand-in for the update server: the JDK's own https server, serving the files of one folder (a
 * feed JSON and APKs) on port 443 of this machine, with the key that resources.sh makes in
 * target/updates.p12. The hosts file in target/ points updates.example here.
 */
package app.evolve.learning;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class UpdateServer {
	static HttpsServer start(Path folder) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream input = new FileInputStream("target/updates.p12")) {
			keys.load(input, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			System.out.println("  update server: GET " + exchange.getRequestURI());
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (file.startsWith(folder) && Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(200, Files.size(file));
				try (OutputStream output = exchange.getResponseBody()) {
					Files.copy(file, output);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
