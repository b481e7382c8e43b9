/*
 * Holds app-wide constants: the server base URL chosen by environment, user-facing message
 * strings, feature flags, and the storage permissions requested together under one request code.
 */
package com.ixlalor.rsong;

import android.Manifest;

public class Constants {

    public static final String      ixlaLorIntDomain = "203.0.113.10/v1/";
    public static final String      ixlaLorProdDomain = "api-dev.example/v1/";
    static final String      appName = "RSong";
    static final String      serverEnvironment = "PPE";


    /**
     * Returns the server domain for the current environment.
     */

    public static String getImmersionDomain() {
        // Matching ignores case: "Int" selects the first domain, "PPE" the second, and any other
        // value falls back to the first. With serverEnvironment set to "PPE", the result is the
        // second domain.
        if (serverEnvironment.equalsIgnoreCase("Int")) {
            return ixlaLorIntDomain;
        } else if (serverEnvironment.equalsIgnoreCase("PPE")) {
            return ixlaLorProdDomain;
        } else {
            return ixlaLorIntDomain;
        }
    }

    /**
     * Computed once during class initialization. The call works there because the strings it reads
     * are compile-time constants, which are set before any static initializer runs.
     */
    static final String      serverUrl = "http://" + getImmersionDomain();
    static final int         currentOffSetCount = 0;

    // these messages are used in various screens
    static final String      downloadCancelAlertLine1 = " song download has ";
    static final String      downloadCancelAlertLine2 = "been cancelled.";
    static final String      resumeSongPlayingInOfflineErrorMsg1 = "Song cannot be played in offline mode.";
    static final String      resumeSongPlayingInOfflineErrorMsg2 = "Please connect to the Internet and try again.";
    static final String      internetConnectionNotAvailableLine1 = "You are not connected to internet.";
    static final String      internetConnectionNotAvailableLine2 = "Please connect to the internet and try again.";
    static final String      audioTrackUnitialized1 = "Failed to create an audio track.";
    static final String      audioTrackUnitialized2 = "Delete background apps and try again.";
    static final String      genericErrorMessage = "An error occurred while processing the request. Please try again.";
    static final String      playCountOverLine1 = "You do not have enough tokens";
    static final String      playCountOverLine2 = "to play the song.";
    static final String      playCountOverToDownloadLine1 = "You do not have enough tokens";
    static final String      playCountOverToDownloadLine2 = " to download the song.";
    static final String      tokenLeftSuffixMsg = " Listening Tokens Currently Available";
    static final String      appExpiredMsg1 = "Failed to load songs because";
    /**
     * The appName concatenation is a compile-time constant, so the final message is fixed when the
     * class is built.
     */
    static final String      appExpiredMsg2 = "the " + appName + " demo has expired.";
    static final String      appExpiredForPlayerMsg1 = "Failed to play song because";
    static final String      appExpiredForPlayerMsg2 = "the " + appName + " demo has expired.";
    static final String      dataErrorMessage = "Data not available.";
    static final String      errorWhileUpdatingTokenLine1 = "Unable to updates token,";
    static final String      errorWhileUpdatingTokenLine2 = "song can't be played.";


    // date of application expiration
    static final String      dateOfExpiration = "2019-06-30";


    // static Variables
    static final String type3D = "3D";
    static final String typeStereo = "Stereo";
    static final boolean autoPlaybackMode = false;
    static final int     currSongPlaybackDecrementCount = 1;
    static final boolean enableLog = false;

    /**
     * Both storage permissions are meant to be requested in one call, with PERMISSIONS_ALL as the
     * request code that identifies the result.
     */
    static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * A caller compares this code with the one in the permission result to recognize the response
     * to the storage request.
     */
    static final int PERMISSIONS_ALL = 1;
}
