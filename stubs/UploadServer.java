/*
 * Stand-in for the upload server at https://uploads.example/upload/, which can't be had here.
 * From the project's root, as root: java stubs/UploadServer.java [folder]
 * It listens on 127.0.0.1:443 with the self-signed certificate for uploads.example in
 * stubs/uploads.example.p12 (password changeit) and takes the app's multipart POST to /upload/.
 * With a token and an image it stores the image in the folder (uploads by default) as
 * SITE.jpg and answers {"success": true, "site_id": "SITE"}, SITE being the site sent or a new
 * id when none was; otherwise it answers {"success": false}.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UploadServer {
	public static void main(String[] args) throws Exception {
		Path folder = Files.createDirectories(Paths.get(args.length > 0 ? args[0] : "uploads"));
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/uploads.example.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(managers.getKeyManagers(), null, null);

		AtomicInteger lastSite = new AtomicInteger(1000);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/upload/", exchange -> {
			// Each part's name and content, read byte for byte as ISO-8859-1
			Map<String, String> fields = new HashMap<>();
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
			for (String part : body.split(Pattern.quote(boundary))) {
				int name = part.indexOf("name=\"");
				int content = part.indexOf("\r\n\r\n");
				if (name >= 0 && content > name) {
					fields.put(part.substring(name + 6, part.indexOf('"', name + 6)),
							part.substring(content + 4, part.length() - 2));
				}
			}

			String answer = "{\"success\": false}";
			if (fields.containsKey("token") && fields.containsKey("image")) {
				String site = fields.getOrDefault("site", String.valueOf(lastSite.incrementAndGet()));
				Files.write(folder.resolve(site + ".jpg"), fields.get("image").getBytes(StandardCharsets.ISO_8859_1));
				answer = "{\"success\": true, \"site_id\": \"" + site + "\"}";
			}
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		System.out.println("Listening on https://uploads.example/upload/");
	}
}
