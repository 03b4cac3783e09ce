package com.lanvaro.intelligence.plugin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored user: getToken answers the page with toString, and the WebSocket handshake sends
 * toCookieString.
 */
public class User {
	private String name;
	private String token;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The same two cookies MainActivity.init sets on the user's url.
	 */
	public String toCookieString() throws UnsupportedEncodingException {
		// Only the name is URL-encoded, so a space becomes "+" ("a b" gives "a+b"). The token goes
		// out as stored. A null name makes URLEncoder throw.
		return "username=" + URLEncoder.encode(name, "UTF-8") + "; token=" + token;
	}

	/**
	 * The user as JSON, with the keys the page sends to saveToken.
	 */
	@Override
	public String toString() {
		try {
			// A null field is left out of the JSON.
			return new JSONObject().put("username", name).put("token", token).put("url", url).toString();
		} catch (JSONException e) {
			return "{}";
		}
	}
}
