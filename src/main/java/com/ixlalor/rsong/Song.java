/*
 * Song is a Realm record for one song of one user: the server's song, artist, artwork and album
 * JSON kept as strings, plus download and playback progress. Static helpers open the default
 * Realm, find a song by pk, change it inside a transaction, then commit and close. updateSongList
 * turns a server JSON array into records and checks each record's saved download state against its
 * stereo and 3D files on external storage. The next, previous and shuffle helpers pick among the
 * user's downloaded songs by their position in the user's full song query. The token flag is
 * cleared on the user's downloaded songs before it is set on one song.
 */
package com.ixlalor.rsong;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Song extends RealmObject {

    private static final String TAG = "Song";

    /**
     * Primary key matched by every "pk" lookup and used as the prefix of the two local file names,
     * so changing it cuts a record off from its downloaded files.
     */
    @PrimaryKey
    private String pk;
    /**
     * Kept as text because the record holds no JSON types; the getters parse it again and the
     * setters serialise it.
     */
    private String songJsonObj;
    private String artistsArray;
    private String artworkArray;
    private String albumJsonObj;

    /**
     * The three download values count 0 to 100, and updateSongList treats exactly 100 in the
     * overall value as a finished download.
     */
    private int curr3DSongDownloadProgress;
    private int currStereoSongDownloadProgress;
    private int overallDownloadProgress;
    /**
     * Playback position; updateAllOtherSongProgressToZero resets it together with currElapsedTime
     * on the user's other downloaded songs.
     */
    private int currSongProgress;
    private float currElapsedTime;
    /**
     * Written only through setTotalSongDuration, which updateTotalSongProgress calls with its
     * maxSongProgress argument, so it holds the same units as currSongProgress.
     */
    private int totalSongDuration;

    /**
     * Set only by SetToken, which first clears it on the user's downloaded songs.
     */
    private boolean hasToken;

    private String userId;
    /**
     * Queried by name as "isDownloaded" in getAllDownloadedSongs and getFirstDownloadedSong, so
     * renaming the field changes those queries.
     */
    private boolean isDownloaded;

    public Song() {
        hasToken = false;
    }

    public boolean HasToken() {
        return hasToken;
    }

    /**
     * Opens its own default Realm and starts a transaction only if one is not already open, then
     * commits and closes it.
     */
    public void ClearToken() {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction())
            realm.beginTransaction();
        hasToken = false;
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Loads the current user's downloaded songs first, then inside one transaction finds each
     * again by pk, clears its flag and writes it back. Only after that does it set this song's
     * flag, so the commit turns the flag off on the user's other downloaded songs. Any exception
     * is printed and not passed to the caller.
     */
    public void SetToken() {
        RealmResults<Song> downloadedSongs = getAllDownloadedSongs(User.getUser().getPk());
        try {
            Realm realm = Realm.getDefaultInstance();
            if (!realm.isInTransaction())
                realm.beginTransaction();

            for(int i=0; i<downloadedSongs.size(); i++) {
                String tempSongPk = downloadedSongs.get(i).getPk();
                // Fetches the object again by pk from this Realm instance so the change is made on
                // the record that belongs to the open transaction.
                Song song = realm.where(Song.class).equalTo("pk", tempSongPk).findFirst();
                if(song != null) {
                    song.hasToken = false;
                    realm.copyToRealmOrUpdate(song);
                }
            }

            hasToken = true;

            realm.commitTransaction();
            realm.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //<editor-fold desc="Getter / Setter methods">
    public String getPk() {
        return pk;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) { this.userId = userId; }

    public void setPk(String pk) {
        this.pk = pk;
    }

    /**
     * Parses the stored string again on every call, so changes to the returned object are not
     * saved until it goes back through setSongJsonObj. A parse failure is printed and null is
     * returned.
     */
    public JSONObject getSongJsonObj() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(songJsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Stores the object's string form; null clears the field.
     */
    public void setSongJsonObj(JSONObject songJsonObj) {

        if (songJsonObj != null) {
            this.songJsonObj = songJsonObj.toString();
        } else {
            this.songJsonObj = null;
        }
    }

    /**
     * Returns null when nothing is stored or the text does not parse; each call builds a new
     * array.
     */
    public JSONArray getArtistsArray() {
        JSONArray jsonArray = null;
        try {
            if (artistsArray != null) {
                jsonArray = new JSONArray(artistsArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    public void setArtistsArray(JSONArray artistsArray) {

        if (artistsArray != null) {
            this.artistsArray = artistsArray.toString();
        } else {
            this.artistsArray = null;
        }
    }

    /**
     * Same as getArtistsArray: null when nothing is stored or the text does not parse, and a new
     * array on each call.
     */
    public JSONArray getArtworkArray() {
        JSONArray jsonArray = null;
        try {
            if (artworkArray != null) {
                jsonArray = new JSONArray(artworkArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    public void setArtworkArray(JSONArray artworkArray) {

        if (artworkArray != null) {
            this.artworkArray = artworkArray.toString();
        } else {
            this.artworkArray = null;
        }
    }

    /**
     * Returns null when nothing is stored or the text does not parse; edits to the result are not
     * saved until passed to setAlbumJsonObj.
     */
    public JSONObject getAlbumJsonObj() {
        JSONObject jsonObject = null;
        try {
            if (albumJsonObj != null) {
                jsonObject = new JSONObject(albumJsonObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public void setAlbumJsonObj(JSONObject albumJsonObj) {

        if (albumJsonObj != null) {
            this.albumJsonObj = albumJsonObj.toString();
        } else {
            this.albumJsonObj = null;
        }
    }

    public int getCurr3DSongDownloadProgress() {
        return curr3DSongDownloadProgress;
    }

    public void setCurr3DSongDownloadProgress(int curr3DSongDownloadProgress) {
        this.curr3DSongDownloadProgress = curr3DSongDownloadProgress;
    }

    public int getCurrStereoSongDownloadProgress() {
        return currStereoSongDownloadProgress;
    }

    public void setCurrStereoSongDownloadProgress(int currStereoSongDownloadProgress) {
        this.currStereoSongDownloadProgress = currStereoSongDownloadProgress;
    }

    public int getOverallDownloadProgress() {
        return overallDownloadProgress;
    }

    public void setOverallDownloadProgress(int overallDownloadProgress) {
        this.overallDownloadProgress = overallDownloadProgress;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public int getCurrSongProgress() {
        return currSongProgress;
    }

    public void setCurrSongProgress(int currSongProgress) {
        this.currSongProgress = currSongProgress;
    }

    public float getCurrElapsedTime() {
        return currElapsedTime;
    }

    public void setCurrElapsedTime(float currElapsedTime) {
        this.currElapsedTime = currElapsedTime;
    }

    public int getTotalSongDuration() {
        return totalSongDuration;
    }

    public void setTotalSongDuration(int totalSongDuration) {
        this.totalSongDuration = totalSongDuration;
    }

    //</editor-fold>

    //<editor-fold desc="Static methods">
    public static void updateSongList(String jsonString, User user, Context context) {

        if (!jsonString.isEmpty()) {

            try {
                JSONArray bundleArray = new JSONArray(jsonString);

                if (bundleArray != null && bundleArray.length() > 0) {

                    for (int i = 0; i < bundleArray.length(); i++) {

                        JSONObject obj = (JSONObject) bundleArray.get(i);

                        // optString returns nested JSON as text and JSON null as the string
                        // "null", so both cases are checked before parsing.
                        String _songJsonString = obj.optString("song", null);
                        // A missing or null "song" entry ends the whole loop, not only this
                        // element, so later elements are not synced.
                        if (_songJsonString == null || _songJsonString.equalsIgnoreCase("null"))
                            break;

                        JSONObject _songJsonObj = new JSONObject(_songJsonString);

                        // The song's "id" becomes the primary key; getString throws if it is
                        // absent, which ends the loop through the catch below.
                        String songPk = _songJsonObj.getString("id");

                        JSONArray _artistArray = null;
                        String _artistArrayString = obj.optString("artists", null);
                        if (_artistArrayString != null && !_artistArrayString.equalsIgnoreCase("null"))
                            _artistArray = new JSONArray(_artistArrayString);

                        JSONArray _artworkArray = null;
                        String artworkArrayString = obj.optString("artwork", null);
                        if (artworkArrayString != null && !artworkArrayString.equalsIgnoreCase("null"))
                            _artworkArray = new JSONArray(artworkArrayString);

                        JSONObject _albumObj = null;
                        String albumObjString = obj.optString("album", null);
                        if (albumObjString != null && !albumObjString.equalsIgnoreCase("null"))
                            _albumObj = new JSONObject(albumObjString);

                        // Sync all user songs with realm DB
                        Song song = getSong(songPk);
                        if (song == null) {

                            Realm realm = Realm.getDefaultInstance();
                            if (!realm.isInTransaction())
                                realm.beginTransaction();

                            // createObject with the pk value makes the record already managed, so
                            // the setters below write straight into the open transaction.
                            song = realm.createObject(Song.class, songPk);
                            song.setSongJsonObj(_songJsonObj);
                            song.setArtistsArray(_artistArray);
                            song.setArtworkArray(_artworkArray);
                            song.setAlbumJsonObj(_albumObj);
                            song.setUserId(user.getPk());
                            song.setDownloaded(false);
                            song.setCurrStereoSongDownloadProgress(0);
                            song.setCurr3DSongDownloadProgress(0);
                            song.setOverallDownloadProgress(0);
                            song.setCurrSongProgress(0);
                            song.setCurrElapsedTime(0);
                            song.setTotalSongDuration(0);

                            realm.commitTransaction();
                            realm.close();
                        } else {

                            Realm realm = Realm.getDefaultInstance();
                            if (!realm.isInTransaction())
                                realm.beginTransaction();

                            song.setSongJsonObj(_songJsonObj);
                            song.setArtistsArray(_artistArray);
                            song.setArtworkArray(_artworkArray);
                            song.setAlbumJsonObj(_albumObj);
                            song.setUserId(user.getPk());

                            // A download counts as finished only if it reached 100 and both files
                            // are still there. Example: overall 100 but the 3D file was removed,
                            // so all progress goes back to 0 and isDownloaded to false.
                            if (song.getOverallDownloadProgress() == 100) {
                                boolean downloadedFilesExists = checkBothFilesExists(song, context);
                                if (downloadedFilesExists) {
                                    song.setDownloaded(true);
                                    song.setCurrStereoSongDownloadProgress(100);
                                    song.setCurr3DSongDownloadProgress(100);
                                    song.setOverallDownloadProgress(100);
                                }
                                else {
                                    song.setDownloaded(false);
                                    song.setCurrStereoSongDownloadProgress(0);
                                    song.setCurr3DSongDownloadProgress(0);
                                    song.setOverallDownloadProgress(0);
                                }
                            }
                            else {
                                // Any unfinished download (for example overall 40) is reset and
                                // its leftover files deleted, so the next download starts from
                                // nothing.
                                song.setDownloaded(false);
                                song.setCurrStereoSongDownloadProgress(0);
                                song.setCurr3DSongDownloadProgress(0);
                                song.setOverallDownloadProgress(0);
                                checkAndDeletePartiallyDownloadedSongFile(song, context);
                            }

                            realm.copyToRealmOrUpdate(song);
                            realm.commitTransaction();
                            realm.close();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both files sit in the app's external files directory, named pk plus "_Stereo.izr" and pk
     * plus "_3D.izr"; pk "42" gives "42_Stereo.izr" and "42_3D.izr". It returns true only when
     * both exist.
     */
    private static boolean checkBothFilesExists(Song song, Context context) {
        String songPk = song.getPk();
        // check for stereo song file
        String stereoFileName = songPk + "_Stereo.izr";
        File stereoFilePath = new File(context.getExternalFilesDir(null), stereoFileName);
        boolean isStereoFileExists = stereoFilePath.exists();

        // check for 3D song file
        String threeDFileName = songPk + "_3D.izr";
        File threeDFilePath = new File(context.getExternalFilesDir(null), threeDFileName);
        boolean isThreeDFileExists = threeDFilePath.exists();

        return isStereoFileExists && isThreeDFileExists;
    }

    /**
     * Deletes whichever of the two files exists; if neither exists it does nothing.
     */
    private static void checkAndDeletePartiallyDownloadedSongFile(Song song, Context context) {
        String songPk = song.getPk();
        // check for stereo song file
        String stereoFileName = songPk + "_Stereo.izr";
        File stereoFilePath = new File(context.getExternalFilesDir(null), stereoFileName);

        if (stereoFilePath.exists())
            stereoFilePath.delete();

        // check for 3D song file
        String threeDFileName = songPk + "_3D.izr";
        File threeDFilePath = new File(context.getExternalFilesDir(null), threeDFileName);

        if (threeDFilePath.exists())
            threeDFilePath.delete();
    }

    /**
     * Runs the lookup on a default Realm instance left open, so the returned managed object stays
     * readable; it is null when no pk matches.
     */
    public static Song getSong(String songPK) {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(Song.class).equalTo("pk", songPK).findFirst();
    }

    /**
     * Returns all of the user's songs, downloaded or not; the next and previous helpers use
     * positions in this result as song indexes.
     */
    public static RealmResults<Song> getAllSongs(String userPk) {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(Song.class).equalTo("userId", userPk).findAll();
    }

    /**
     * Same query as getAllSongs, narrowed to downloaded songs; its size and last entry drive the
     * navigation helpers.
     */
    public static RealmResults<Song> getAllDownloadedSongs(String userPk) {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(Song.class).equalTo("userId", userPk).equalTo("isDownloaded", true).findAll();
    }

    /**
     * Writes the progress of one of the two downloads. A progressType equal to
     * Constants.typeStereo, ignoring case, updates the stereo value; any other string updates the
     * 3D value. A progress of 0 deletes that kind's file first, so a restarted download does not
     * keep stale data. An unknown pk still commits an empty transaction.
     */
    public static void updateCurrentSongDownloadProgress(Context context, String pk, int progress, String progressType) {
        try {
            Realm realm = Realm.getDefaultInstance();
            if (!realm.isInTransaction())
                realm.beginTransaction();

            Song song = realm.where(Song.class).equalTo("pk", pk).findFirst();

            if (song != null) {
                if (progressType.equalsIgnoreCase(Constants.typeStereo)) {
                    if (progress == 0) {
                        String fileName = song.getPk() + "_Stereo.izr";
                        File fileUri = new File(context.getExternalFilesDir(null), fileName);
                        fileUri.delete();
                    }
                    song.setCurrStereoSongDownloadProgress(progress);
                } else {
                    if (progress == 0) {
                        String fileName = song.getPk() + "_3D.izr";
                        File fileUri = new File(context.getExternalFilesDir(null), fileName);
                        fileUri.delete();
                    }
                    song.setCurr3DSongDownloadProgress(progress);
                }

                realm.copyToRealmOrUpdate(song);
            }

            realm.commitTransaction();
            realm.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets only the isDownloaded flag; progress values are left as they are.
     */
    public static void updateIsSongDownloaded(String pk, boolean downloaded) {
        try {
            Realm realm = Realm.getDefaultInstance();
            if (!realm.isInTransaction())
                realm.beginTransaction();

            Song song = realm.where(Song.class).equalTo("pk", pk).findFirst();

            if (song != null) {
                song.setDownloaded(downloaded);
                realm.copyToRealmOrUpdate(song);
            }

            realm.commitTransaction();
            realm.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This value is the one updateSongList checks for exactly 100 on the next sync.
     */
    public static void updateOverallSongDownloadProgress(String pk, int progress) {
        try {
            Realm realm = Realm.getDefaultInstance();
            if (!realm.isInTransaction())
                realm.beginTransaction();

            Song song = realm.where(Song.class).equalTo("pk", pk).findFirst();

            if (song != null) {
                song.setOverallDownloadProgress(progress);
                realm.copyToRealmOrUpdate(song);
            }

            realm.commitTransaction();
            realm.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets playback position, elapsed time and the token flag on every downloaded song of the
     * current user except currSongPk. It compares pks ignoring case and commits once per song, so
     * an exception on one song is printed and the loop moves on to the next.
     */
    public static void updateAllOtherSongProgressToZero(String currSongPk) {
        RealmResults<Song> downloadedSongs = getAllDownloadedSongs(User.getUser().getPk());
        for(int i=0; i<downloadedSongs.size(); i++) {
            String songPk = downloadedSongs.get(i).getPk();
            if(!songPk.equalsIgnoreCase(currSongPk)) {
                try {
                    Realm realm = Realm.getDefaultInstance();
                    if (!realm.isInTransaction())
                        realm.beginTransaction();

                    Song song = realm.where(Song.class).equalTo("pk", songPk).findFirst();

                    if (song != null) {
                        song.setCurrSongProgress(0);
                        song.setCurrElapsedTime(0.0f);
                        song.hasToken = false;
                        realm.copyToRealmOrUpdate(song);
                    }

                    realm.commitTransaction();
                    realm.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the playback position and elapsed time of one song in a single transaction.
     */
    public static void updateCurrentSongProgress(String pk, int progress, float currElapsedTime) {
        try {
            Realm realm = Realm.getDefaultInstance();
            if (!realm.isInTransaction())
                realm.beginTransaction();

            Song song = realm.where(Song.class).equalTo("pk", pk).findFirst();

            if (song != null) {
                song.setCurrSongProgress(progress);
                song.setCurrElapsedTime(currElapsedTime);
                realm.copyToRealmOrUpdate(song);
            }

            realm.commitTransaction();
            realm.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite the name, this stores maxSongProgress as the song's total duration.
     */
    public static void updateTotalSongProgress(String pk, int maxSongProgress) {
        try {
            Realm realm = Realm.getDefaultInstance();
            if (!realm.isInTransaction())
                realm.beginTransaction();

            Song song = realm.where(Song.class).equalTo("pk", pk).findFirst();

            if (song != null) {
                song.setTotalSongDuration(maxSongProgress);
                realm.copyToRealmOrUpdate(song);
            }

            realm.commitTransaction();
            realm.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With zero or one downloaded songs it returns currentSong unchanged. Otherwise it picks
     * uniformly among the downloaded songs other than the current one. Example: downloaded A, B, C
     * with current B gives A or C, each with chance one half.
     */
    public static Song getSongInShuffledManner(Song currentSong, User currentUser) {
        RealmResults<Song> downloadedSongs = getAllDownloadedSongs(currentUser.getPk());
        if(downloadedSongs.size() <= 1)
            return currentSong;

        ArrayList<Song> updatedSongList = getDownloadedListExceptCurrentSong(currentSong, downloadedSongs);
        return getRandomSongFromDownloadedList(updatedSongList);
    }

    /**
     * Keeps the result order and drops every entry whose pk matches the given song's pk, ignoring
     * case.
     */
    public static ArrayList<Song> getDownloadedListExceptCurrentSong(Song song, RealmResults<Song> downloadedSongsResultSet) {
        ArrayList<Song> downloadedSongs = new ArrayList<>();
        for(int i=0; i < downloadedSongsResultSet.size(); i++) {
            Song s = downloadedSongsResultSet.get(i);
            if(s.getPk().equalsIgnoreCase(song.getPk()))
                continue;

            downloadedSongs.add(s);
        }

        return downloadedSongs;
    }

    /**
     * Random.nextInt throws IllegalArgumentException on an empty list, so callers must pass at
     * least one song.
     */
    public static Song getRandomSongFromDownloadedList(ArrayList<Song> downloadedSongs) {
        Random random = new Random();
        int index = random.nextInt(downloadedSongs.size());
        return downloadedSongs.get(index);
    }

    /**
     * Returns null when the user has fewer than two downloaded songs or the current song is not
     * found. It returns the same song when the current song sits at the last downloaded song's
     * position. Otherwise it returns the first downloaded song after it. Example: songs [A done, B
     * not, C done] with current A scans B, skips it and returns C.
     */
    public static Song getNextSongInLinearManner(Song song, User currentUser) {
        String currUserPk = currentUser.getPk();
        String currSongPk = song.getPk();

        RealmResults<Song> downloadedSongs = getAllDownloadedSongs(currUserPk);
        int downloadedSongsCount = downloadedSongs.size();
        RealmResults<Song> songs = getAllSongs(currUserPk);

        if(downloadedSongsCount <= 1) {
            return null;
        }

        int currentSongIndex = getCurrentSongRealmIndex(currSongPk, currUserPk);
        if(currentSongIndex == -1)
            return null;

        // Compares a position from the full song list with one worked out from the downloaded
        // list, so both queries must list songs in the same relative order.
        int lastDownloadedSongIndex = getLastDownloadedSongRealmIndex(currUserPk);
        if(currentSongIndex == lastDownloadedSongIndex)
            return song;

        Song nextSong = null;
        for(int i=currentSongIndex+1; i<songs.size(); i++) {
            Song tempSong = songs.get(i);
            if(tempSong.isDownloaded() == false)
                continue;

            nextSong = tempSong;
            break;
        }

        return nextSong;
    }

    /**
     * Returns null in the same cases as the next helper and the same song at position 0. Otherwise
     * it walks back to the nearest downloaded song and falls back to the current song when there
     * is none. Example: [A not, B done, C done] with current B looks at A, finds it not downloaded
     * and returns B.
     */
    public static Song getPreviousSongInLinearManner(Song song, User currentUser) {
        String currUserPk = currentUser.getPk();
        String currSongPk = song.getPk();

        RealmResults<Song> downloadedSongs = getAllDownloadedSongs(currUserPk);
        int downloadedSongsCount = downloadedSongs.size();
        RealmResults<Song> songs = getAllSongs(currUserPk);

        if(downloadedSongsCount <= 1) {
            return null;
        }

        int currentSongIndex = getCurrentSongRealmIndex(currSongPk, currUserPk);
        if(currentSongIndex == -1)
            return null;

        if(currentSongIndex == 0)
            return song;

        Song previousSong = null;
        boolean previousSongFound = false;

        // At position 1 only song 0 is checked, which gives the same result the loop below would
        // give.
        if(currentSongIndex - 1 == 0) {
            Song tempSong = songs.get(0);
            if(tempSong.isDownloaded())
                previousSongFound = true;

            previousSong = tempSong;
        }
        else {
            for(int i=currentSongIndex - 1; i >= 0; i--) {
                Song tempSong = songs.get(i);
                if(tempSong.isDownloaded() == false)
                    continue;

                previousSong = tempSong;
                previousSongFound = true;
                break;
            }
        }

        return previousSongFound == true ? previousSong : song;
    }

    /**
     * Linear scan of the user's full song list, ignoring case; returns -1 when the pk is absent.
     */
    public static int getCurrentSongRealmIndex(String currSongPk, String currUserPk) {
        RealmResults<Song> songs = getAllSongs(currUserPk);
        int currSongIndexInRealm = -1;

        for(int i=0; i<songs.size(); i++) {
            Song song = songs.get(i);
            if(song.getPk().equalsIgnoreCase(currSongPk)) {
                currSongIndexInRealm = i;
                break;
            }
        }

        return currSongIndexInRealm;
    }

    /**
     * Returns the user's first downloaded song in query order, or null when none is downloaded.
     */
    public static Song getFirstDownloadedSong(String userPk) {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(Song.class).equalTo("userId", userPk).equalTo("isDownloaded", true).findFirst();
    }

    /**
     * Needs at least one downloaded song, since get(size-1) on an empty result fails; the
     * navigation callers check for two or more first. Returns -1 if that pk is not in the full
     * list.
     */
    public static int getLastDownloadedSongRealmIndex(String userPk) {
        RealmResults<Song> downloadedSongs = getAllDownloadedSongs(userPk);
        String lastDownloadedSongPk = downloadedSongs.get(downloadedSongs.size()-1).getPk();

        RealmResults<Song> songs = getAllSongs(userPk);
        int lastDownloadedSongIndexInRealm = -1;

        for(int i=0; i<songs.size(); i++) {
            Song song = songs.get(i);
            if(song.getPk().equalsIgnoreCase(lastDownloadedSongPk)) {
                lastDownloadedSongIndexInRealm = i;
                break;
            }
        }

        return lastDownloadedSongIndexInRealm;
    }

    //</editor-fold>
}
