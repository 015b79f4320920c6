// Stand-in for the Facebook SDK: answers "/me" with the requested fields of the signed-in
// account's profile, on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    /**
     * The answer is built on the calling thread from the stored profile, and only the callback is
     * posted to the main looper; the SDK sends the request over the network in the background.
     */
    public void executeAsync() {
        final GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse execute() {
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
            return new GraphResponse(null, new FacebookException("Invalid access token"));
        }
        if (!"/me".equals(graphPath)) {
            return new GraphResponse(null, new FacebookException("Unknown path " + graphPath));
        }
        try {
            JSONObject answer = new JSONObject();
            String fields = parameters == null ? null : parameters.getString("fields");
            Iterator<String> keys = accessToken.profile.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (fields == null || key.equals("id") || ("," + fields).contains("," + key)) {
                    answer.put(key, accessToken.profile.get(key));
                }
            }
            return new GraphResponse(answer, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookException(e.getMessage()));
        }
    }
}
