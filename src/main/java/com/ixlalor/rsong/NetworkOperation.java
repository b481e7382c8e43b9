package com.ixlalor.rsong;

/**
 * HTTP status code classes.
 */

public class NetworkOperation {

    /**
     * Any 2xx counts: 200 and 204 give true, 304 and 404 false.
     */
    public static boolean IsHttpSuccess(int code) {
        return code >= 200 && code < 300;
    }
}
