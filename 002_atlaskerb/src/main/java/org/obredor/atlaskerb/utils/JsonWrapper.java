package org.obredor.atlaskerb.utils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * The plug-in's access to org.json.
 */
@Component
public class JsonWrapper {
    /**
     * A blank text gives an empty array.
     */
    public JSONArray parseArray(String json) {
        return StringUtils.isBlank(json) ? new JSONArray() : new JSONArray(json);
    }

    /**
     * The value under the key as text, or null when absent.
     */
    public String optString(JSONObject json, String key) {
        return json == null || json.isNull(key) ? null : String.valueOf(json.get(key));
    }
}
