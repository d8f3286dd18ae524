/*
 * Tests two WxRecieveMsg steps without a server: the SHA-1 signature check on token, timestamp and
 * nonce, and the reading of a pushed XML body, sent through a mock POST request, into a map of
 * element name to text.
 */
package cc.s2m.open_all_open.weixin;

import static org.junit.Assert.*;

import com.google.common.collect.ImmutableMap;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class WxRecieveMsgTest {
	@Test
	public void checkIsRealAcceptsOnlyTheTokensSignature() {
		// token, timestamp and nonce sorted as strings: "1700000000" < "abc" < "tok"
		String sign = DigestUtils.sha1Hex("1700000000abctok");
		assertTrue(WxRecieveMsg.checkIsReal("tok", sign, "1700000000", "abc"));
		assertFalse(WxRecieveMsg.checkIsReal("other", sign, "1700000000", "abc"));
		// An empty timestamp changes the hashed string, so the same signature must fail.
		assertFalse(WxRecieveMsg.checkIsReal("tok", sign, "", "abc"));
	}

	@Test
	public void getWeixinPushDataReadsFieldsAndRefusesDoctype() {
		// CDATA wrappers and the whitespace around CreateTime are expected to be stripped.
		assertEquals(ImmutableMap.of("ToUserName", "gh_1", "CreateTime", "1700000000", "MsgType", "text"),
				push("<xml><ToUserName><![CDATA[gh_1]]></ToUserName><CreateTime> 1700000000 </CreateTime>"
						+ "<MsgType>text</MsgType></xml>"));
		// A body with a DOCTYPE declaration must give an empty map instead of expanding the
		// entity.
		assertTrue(push("<!DOCTYPE xml [<!ENTITY x \"y\">]><xml><A>&x;</A></xml>").isEmpty());
	}

	private static Map<String, String> push(String body) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/wx");
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		return WxRecieveMsg.getWeixinPushData(request);
	}
}
