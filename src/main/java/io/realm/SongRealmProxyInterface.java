/*
 * Declares one getter and one setter, named realmGet$ or realmSet$ plus the field name, for each
 * stored field of a song record: its pk, JSON text for album, song, artwork and artists, duration
 * and playback progress, download state with overall and per-format progress, a user id and a
 * token flag.
 */
package io.realm;

public interface SongRealmProxyInterface {
    public String realmGet$pk();
    public void realmSet$pk(String value);
    public String realmGet$albumJsonObj();
    public void realmSet$albumJsonObj(String value);
    public String realmGet$artworkArray();
    public void realmSet$artworkArray(String value);
    public String realmGet$artistsArray();
    public void realmSet$artistsArray(String value);
    public String realmGet$songJsonObj();
    public void realmSet$songJsonObj(String value);
    public int realmGet$totalSongDuration();
    public void realmSet$totalSongDuration(int value);
    public int realmGet$currSongProgress();
    public void realmSet$currSongProgress(int value);
    /**
     * Elapsed time is a float, while duration and the other progress values are ints.
     */
    public float realmGet$currElapsedTime();
    public void realmSet$currElapsedTime(float value);
    public boolean realmGet$isDownloaded();
    public void realmSet$isDownloaded(boolean value);
    public int realmGet$overallDownloadProgress();
    public void realmSet$overallDownloadProgress(int value);
    public int realmGet$currStereoSongDownloadProgress();
    public void realmSet$currStereoSongDownloadProgress(int value);
    public int realmGet$curr3DSongDownloadProgress();
    public void realmSet$curr3DSongDownloadProgress(int value);
    /**
     * The user id is a plain string, not a link to a User record.
     */
    public String realmGet$userId();
    public void realmSet$userId(String value);
    public boolean realmGet$hasToken();
    public void realmSet$hasToken(boolean value);
}
