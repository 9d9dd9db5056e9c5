/*
 * Receives configuration updates from the web script as a JSON string and applies a
 * bypassBufferSize value, when present, to the shared FloatSetting.
 */
package com.dorsaren.jsbridge;

import android.webkit.JavascriptInterface;

import com.dorsaren.setting.FloatSetting;
import com.dorsaren.a.util.TeleportLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigJsInterface {
	private FloatSetting config;

	public ConfigJsInterface(FloatSetting config) {
		this.config = config;
	}

	@JavascriptInterface
	public void onConfigUpdated(String param) {
		try {
			JSONObject jsonObject = new JSONObject(param);

			// Without the key the setting keeps its value. A non-numeric value makes getDouble
			// throw, and that is logged like unparsable JSON.
			if (jsonObject.has("bypassBufferSize")) {
				float bypassBufferSize = (float) jsonObject.getDouble("bypassBufferSize");
				config.setValue(bypassBufferSize);
			}
		} catch (JSONException e) {
			TeleportLog.error(getClass().getSimpleName(), "Can`t parse extern config." + param);
		}
	}
}
