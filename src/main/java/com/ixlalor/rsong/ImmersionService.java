/*
 * Wraps three server calls as OkHttp requests built on Constants.serverUrl: creating a user,
 * listing a user's songs from an offset, and posting a play of one song. Every request goes
 * through enqueue on one shared client, so the answer reaches the given ResponseCallback on
 * OkHttp's worker thread and not on the caller's. Callers that touch views must post back to the
 * UI thread themselves, as the song list does.
 */
package com.ixlalor.rsong;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous calls to the server at Constants.serverUrl.
 */

public class ImmersionService {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Static, so every short-lived ImmersionService instance shares one client and its connection
     * pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public void createUser(String userId, ResponseCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        enqueue(new Request.Builder().url(Constants.serverUrl + "users")
                .post(RequestBody.create(JSON, body.toString())).build(), callback);
    }

    public void getUserSongs(String userId, int offset, ResponseCallback callback) {
        enqueue(new Request.Builder().url(Constants.serverUrl + "users/" + userId + "/songs?offset=" + offset)
                .build(), callback);
    }

    public void decrementTokenCount(String userId, String songId, ResponseCallback callback) {
        // OkHttp needs a body for a POST, so the play call sends an empty JSON one; the song id
        // travels only in the path.
        enqueue(new Request.Builder().url(Constants.serverUrl + "users/" + userId + "/songs/" + songId + "/play")
                .post(RequestBody.create(JSON, "")).build(), callback);
    }

    private void enqueue(Request request, final ResponseCallback callback) {
        // The Response is passed on unread and unclosed, so the callback owns its body and must
        // read or close it.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                callback.onResponse(response);
            }
        });
    }
}
