package com.ixlalor.rsong;

/**
 * HTTP status code classes.
 */

public class NetworkOperation {

    public static boolean IsHttpSuccess(int code) {
        return code >= 200 && code < 300;
    }

    public static boolean IsHttp4xx(int code) {
        return code >= 400 && code < 500;
    }
}
