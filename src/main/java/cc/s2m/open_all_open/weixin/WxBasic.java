/*
 * Wraps two calls to the WeChat public HTTP API. getToken exchanges an app id and secret for an
 * access token, and getServerIps passes that token to fetch the list of server IP addresses.
 * Neither method throws: blank input, an empty response or JSON that cannot be parsed each give an
 * empty string or an empty list.
 */
package cc.s2m.open_all_open.weixin;

import cc.s2m.util.HttpUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WxBasic {
	private static final Log LOGGER = LogFactory.getLog(WxBasic.class);

	/**
	 * 获取微信接口访问token
	 */
	public static String getToken(String appid, String secret) {
		if (Strings.isNullOrEmpty(appid)) {
			return "";
		}
		if (Strings.isNullOrEmpty(secret)) {
			return "";
		}
		// The grant type is fixed to client_credential, the mode that takes the app id and secret
		// directly.
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("grant_type", "client_credential");
		paramMap.put("appid", appid);
		paramMap.put("secret", secret);

		String result = HttpUtil.get("https://api.weixin.qq.com/cgi-bin/token", paramMap, null, true);
		if (Strings.isNullOrEmpty(result)) {
			return "";
		}
		try {
			JSONObject json = JSONObject.parseObject(result);
			if (json == null) {
				return "";
			}

			// Returns null, not an empty string, when the reply parses but has no access_token
			// field.
			return json.getString("access_token");
		} catch (Exception e) {
			LOGGER.error("getToken", e);
			return "";
		}

	}

	/**
	 * 获取服务器地址列表信息
	 */
	public static List<String> getServerIps(String accessToken) {
		if (Strings.isNullOrEmpty(accessToken)) {
			return Lists.newArrayList();
		}
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("access_token", accessToken);

		String result = HttpUtil.get("https://api.weixin.qq.com/cgi-bin/getcallbackip", paramMap, null, true);
		LOGGER.debug(result);
		if (Strings.isNullOrEmpty(result)) {
			return Lists.newArrayList();
		}
		try {
			JSONObject json = JSONObject.parseObject(result);
			if (json == null) {
				return Lists.newArrayList();
			}
			JSONArray array = json.getJSONArray("ip_list");
			if (array == null) {
				return Lists.newArrayList();
			}
			// If any element of ip_list is not a String, toArray throws ArrayStoreException, and
			// the catch below turns that into an empty list.
			return Lists.newArrayList(array.toArray(new String[0]));
		} catch (Exception e) {
			LOGGER.error("getServerIps", e);
			return Lists.newArrayList();
		}
	}

}
