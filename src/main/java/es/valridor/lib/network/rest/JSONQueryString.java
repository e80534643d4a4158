package es.valridor.lib.network.rest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a query string (without the leading '?') from the params of a request. Keys and values
 * are URL-encoded as UTF-8. An array value (JSONArray or Object[]) repeats its key once per
 * element: {"messages": ["a","b"]} gives messages=a&messages=b.
 */
public class JSONQueryString {
	
	public String buildQueryString(JSONObject params) throws JSONException, UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		
		Iterator<String> it = params.keys();
		while (it.hasNext()) {
			String key = it.next();
			Object value = params.get(key);
			
			if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				for (int i = 0; i < array.length(); i++) {
					append(query, key, array.get(i));
				}
			} else if (value instanceof Object[]) {
				for (Object element : (Object[]) value) {
					append(query, key, element);
				}
			} else {
				append(query, key, value);
			}
		}
		
		return query.toString();
	}
	
	private static void append(StringBuilder query, String key, Object value) throws UnsupportedEncodingException {
		if (query.length() > 0) {
			query.append('&');
		}
		query.append(URLEncoder.encode(key, "UTF-8")).append('=')
			.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
	}
}
