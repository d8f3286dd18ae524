package cc.s2m.util;

import com.google.common.io.CharStreams;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Plain HTTP helpers; a failed request gives an empty string instead of an exception.
 */
public class HttpUtil {
	private static final Log LOGGER = LogFactory.getLog(HttpUtil.class);

	/**
	 * GET url with params as the query string (values URL-encoded as UTF-8 when encode is set)
	 * and the headers, if any; returns the reply body, or "" on any failure.
	 */
	public static String get(String url, Map<String, Object> params, Map<String, String> headers, boolean encode) {
		// A null params map, a bad URL, a non-2xx status (getInputStream throws) or a read error
		// all end in the catch.
		try {
			StringBuilder query = new StringBuilder(url);
			char separator = '?';
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// A null value is sent as the text "null".
				String value = String.valueOf(entry.getValue());
				query.append(separator).append(entry.getKey()).append('=')
						.append(encode ? URLEncoder.encode(value, "UTF-8") : value);
				separator = '&';
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(query.toString()).openConnection();
			if (headers != null) {
				headers.forEach(conn::setRequestProperty);
			}
			// The body is read as UTF-8 whatever Content-Type says.
			try (Reader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
				return CharStreams.toString(in);
			}
		} catch (Exception e) {
			// Only the base url is logged, not the query built from params.
			LOGGER.error("get " + url, e);
			return "";
		}
	}
}
