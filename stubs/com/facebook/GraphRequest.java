// Stand-in for the Facebook SDK's GraphRequest: only the me-request, answered locally from the
// token's profile fields (id, name, email; those named by a "fields" parameter when one is set,
// a missing one left out), on the main thread, posted. Nothing leaves the machine.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken,
                                            GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject object = me();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(object, new GraphResponse(object));
            }
        });
    }

    private JSONObject me() {
        String[] names = {"id", "name", "email"};
        String[] values = {accessToken.getUserId(), accessToken.name, accessToken.email};
        String fields = parameters.getString("fields");
        // With no fields parameter this answers id, name and email; the Graph API gives only id
        // and name by default.
        List<String> wanted = Arrays.asList(
                (fields != null ? fields : "id,name,email").replace(" ", "").split(","));
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < names.length; i++) {
                if (values[i] != null && wanted.contains(names[i])) {
                    object.put(names[i], values[i]);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
