// Stand-in for the Facebook SDK's GraphResponse: a Graph API answer, here always local.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    public JSONObject getJSONObject() {
        return object;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: 200, graphObject: " + object + "}";
    }
}
