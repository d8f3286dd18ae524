/* A stand-in for WeChat's API server (/cgi-bin/token, /cgi-bin/getcallbackip): HTTPS on 127.0.0.1:443. */
package stubs;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.*;

public class WxApiStub {
	static final String STORE = "target/wxstub.p12", PASS = "wxstub";

	public static void main(String[] args) throws Exception {
		start(args[0], args[1]);
	}

	/** Issues tokens for appid and secret, and gives the IP list for a token it issued. */
	public static HttpsServer start(String appid, String secret) throws Exception {
		if (!new File(STORE).exists()) {
			new File("target").mkdirs();
			// The certificate is self-signed, unlike WeChat's CA-signed one, so clients must trust
			// this store.
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
					"-dname", "CN=api.weixin.qq.com", "-ext", "SAN=dns:api.weixin.qq.com", "-validity", "3650",
					"-storetype", "PKCS12", "-keystore", STORE, "-storepass", PASS).inheritIO().start().waitFor();
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(STORE), PASS.toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, PASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		Set<String> tokens = ConcurrentHashMap.newKeySet();
		server.createContext("/cgi-bin/token", ex -> {
			Map<String, String> q = query(ex);
			String reply = !"client_credential".equals(q.get("grant_type")) ? error(40002, "invalid grant_type")
					: !appid.equals(q.get("appid")) ? error(40013, "invalid appid")
					: !secret.equals(q.get("secret")) ? error(40125, "invalid appsecret") : null;
			if (reply == null) {
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.add(token);
				// Tokens stay valid while the server runs, whatever expires_in says, unlike
				// WeChat, where they expire.
				reply = "{\"access_token\":\"" + token + "\",\"expires_in\":7200}";
			}
			send(ex, reply);
		});
		server.createContext("/cgi-bin/getcallbackip", ex -> send(ex, tokens.contains(query(ex).get("access_token"))
				? "{\"ip_list\":[\"" + ex.getLocalAddress().getAddress().getHostAddress() + "\"]}"
				: error(40001, "invalid credential")));
		server.start();
		return server;
	}

	static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return q;
	}

	static String error(int code, String message) {
		return "{\"errcode\":" + code + ",\"errmsg\":\"" + message + "\"}";
	}

	static void send(HttpExchange ex, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
