/*
 * Handles calls from the WeChat server. checkIsReal tells whether a request is genuine by hashing
 * the shared token with the request's timestamp and nonce and comparing the result with the
 * signature. getWeixinPushData reads the request body as XML and flattens it into a map from
 * element names to trimmed text. The signature check needs only the four string values. The
 * payload read consumes the request input stream, so it can run once per request.
 */
package cc.s2m.open_all_open.weixin;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 接收微信信息处理
 */
public class WxRecieveMsg {
	private static final Log LOGGER = LogFactory.getLog(WxRecieveMsg.class);

	/**
	 * 校验是否为微信发送信息
	 * 
	 * @param token
	 *            默认一般开发者自定义的token
	 * @param signature
	 *            微信加密签名，signature结合了开发者填写的token参数和请求中的timestamp参数、nonce参数。
	 * @param timestamp
	 *            时间戳
	 * @param nonce
	 *            随机数
	 * @return 是否是微信发送的信息
	 */
	public static boolean checkIsReal(String token, String signature, String timestamp, String nonce) {
		// A blank value in any of the four parameters counts as a failed check, so an empty
		// configured token rejects every request.
		if (Strings.isNullOrEmpty(token)) {
			return false;
		}
		if (Strings.isNullOrEmpty(signature)) {
			return false;
		}
		if (Strings.isNullOrEmpty(timestamp)) {
			return false;
		}
		if (Strings.isNullOrEmpty(nonce)) {
			return false;
		}

		LOGGER.debug("signature:" + signature + ",timestamp:" + timestamp + ",nonce:" + nonce);
		// 开发者获得加密后的字符串可与signature对比，标识该请求来源于微信
		List<String> tmpArr = Lists.newArrayList(token, timestamp, nonce);
		// Sorting the three values before joining them makes the hash independent of their order.
		// For example, token "b", timestamp "c" and nonce "a" are joined as "abc" before SHA-1 is
		// applied.
		Collections.sort(tmpArr);
		String newSign = DigestUtils.sha1Hex(tmpArr.get(0) + tmpArr.get(1) + tmpArr.get(2));

		LOGGER.debug("newSign:" + newSign);

		// sha1Hex returns lowercase hex, so the case-insensitive compare also accepts an uppercase
		// signature.
		if (newSign.equalsIgnoreCase(signature)) {
			return true;
		}
		return false;
	}

	/**
	 * 微信推送信息
	 * 
	 * @param request
	 *            RequestData
	 * @return 推送信息
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getWeixinPushData(HttpServletRequest request) {
		// Any exception is caught and logged, so the caller gets an empty map instead of an
		// exception.
		Map<String, String> reciveMap = Maps.newHashMap();
		try {
			SAXReader reader = new SAXReader();
			// 禁止DOCTYPE声明，防止外部实体注入
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = reader.read(request.getInputStream());

			if (document != null) {
				Element root = document.getRootElement();

				// Only the root's direct children are read, and getTextTrim takes each child's own
				// text, not the text of nested elements. When an element name repeats, the last
				// value wins.
				Iterator<Element> iterator = root.elementIterator();
				if (iterator != null) {
					while (iterator.hasNext()) {
						Element node = iterator.next();
						reciveMap.put(node.getName(), node.getTextTrim());
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("getWeixinPushData", e);
		}

		LOGGER.debug(reciveMap);
		return reciveMap;
	}
}
