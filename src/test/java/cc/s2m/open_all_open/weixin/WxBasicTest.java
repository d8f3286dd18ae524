/*
 * Starts WxApiStub once for the class with a fixed appid and secret, then checks WxBasic's token
 * and IP lookups. A wrong secret must give a null token, and an empty appid an empty one.
 */
package cc.s2m.open_all_open.weixin;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpsServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.WxApiStub;

public class WxBasicTest {
	private static HttpsServer server;

	@BeforeClass
	public static void startStub() throws Exception {
		server = WxApiStub.start("wxappid", "wxsecret");
	}

	@AfterClass
	public static void stopStub() {
		server.stop(0);
	}

	@Test
	public void tokenGivesServerIps() {
		assertTrue(WxBasic.getServerIps(WxBasic.getToken("wxappid", "wxsecret")).contains("127.0.0.1"));
	}

	@Test
	public void badCredentialsGiveNoTokenAndNoIps() {
		assertNull(WxBasic.getToken("wxappid", "wrong"));
		assertEquals("", WxBasic.getToken("", "wxsecret"));
		assertTrue(WxBasic.getServerIps("never-issued").isEmpty());
	}
}
