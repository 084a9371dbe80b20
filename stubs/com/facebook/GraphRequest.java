// Stand-in for the Facebook SDK's GraphRequest. No Facebook app exists here: a GET of "me" answers
// from the stand-in's local profile (see FacebookSdk) with the fields asked for in the "fields"
// parameter (id, name, email, gender when none are asked); any other request answers with an
// error. The answer comes asynchronously on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;
    private Bundle mParameters;

    /**
     * The version argument is ignored here; the SDK uses it to choose the Graph API version in the
     * request URL.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback, String version) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mParameters = parameters != null ? parameters : new Bundle();
        mHttpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, null, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        }, null);
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, null, callback, null);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * Returns nothing and runs the request on the main thread in this stub; the SDK's executeAsync
     * returns a GraphRequestAsyncTask and runs the request in the background before calling back.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = execute();
                if (mCallback != null) {
                    mCallback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse execute() {
        if (mAccessToken == null || mAccessToken.isExpired()) {
            return new GraphResponse(null, new FacebookRequestError(190, "OAuthException",
                    "An active access token must be used to query information about the current user."));
        }
        if (!"me".equals(mGraphPath) || mHttpMethod != HttpMethod.GET) {
            return new GraphResponse(null, new FacebookRequestError(100, "GraphMethodException",
                    "The local Facebook stand-in does not serve " + mHttpMethod + " " + mGraphPath));
        }
        JSONObject me = new JSONObject();
        try {
            for (String field : mParameters.getString("fields", "id,name,email,gender").split(",")) {
                String value = FacebookSdk.profileValue(field.trim());
                if (!TextUtils.isEmpty(value)) {
                    me.put(field.trim(), value);
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(1, "JSONException", e.getMessage()));
        }
        return new GraphResponse(me, null);
    }
}
