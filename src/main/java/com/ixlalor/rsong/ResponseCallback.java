package com.ixlalor.rsong;

import java.io.IOException;

import okhttp3.Response;

/**
 * Receives the answer of an ImmersionService call, on okhttp's thread.
 */

public interface ResponseCallback {

    /**
     * Transport failures only; HTTP error codes come to onResponse.
     */
    void onFailure(IOException e);

    /**
     * Runs off the UI thread, so views must be touched through runOnUiThread.
     */
    void onResponse(Response response);
}
