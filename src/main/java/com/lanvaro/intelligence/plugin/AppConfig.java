package com.lanvaro.intelligence.plugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the appconfig table; getLastServer and getLeaflet answer the page with toString.
 */
public class AppConfig {
	private String name;
	private String value;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		try {
			// org.json leaves out a key whose value is null, so an unset value gives
			// {"name":"leaflet"}.
			return new JSONObject().put("name", name).put("value", value).toString();
		} catch (JSONException e) {
			// put only throws for a null key or a non-finite number, and neither can happen with
			// these keys and String values.
			return "{}";
		}
	}
}
