/*
 * User record stored in Realm under its pk, holding the name, active flag, last login, a play
 * count and three playback preferences. The two JSON fields are ignored by Realm and exist only in
 * memory. Each static update method opens the default Realm, starts a transaction if none is open,
 * changes one record found by pk, commits and closes. updateUserDataInRealm turns a server reply
 * into a new record with default preferences or refreshes an existing one. getUser() with no
 * argument returns the first stored record, which the splash screen treats as the current user.
 */
package com.ixlalor.rsong;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import org.json.JSONObject;

public class User extends RealmObject {

    /**
     * Primary key: createObject must be given it, and every lookup here matches on the field name
     * "pk".
     */
    @PrimaryKey
    private String pk;

    private String name;
    private boolean active;
    private int lastLogin;
    private int playCount;
    private boolean isShuffleOn;
    private boolean isRepeatSongOn;
    private boolean isStereoSelected;

    /**
     * Ignored fields are not persisted, so these values are gone when the record is read back from
     * Realm.
     */
    @Ignore
    private JSONObject metadata;
    @Ignore
    private JSONObject jsonObj;

    private static final String TAG = "User";

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(int lastLogin) {
        this.lastLogin = lastLogin;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    public JSONObject getJsonObj() {
        return jsonObj;
    }

    public void setJsonObj(JSONObject jsonObj) {
        this.jsonObj = jsonObj;
    }

    public boolean isShuffleOn() {
        return isShuffleOn;
    }

    public void setShuffleOn(boolean shuffleOn) {
        isShuffleOn = shuffleOn;
    }

    public boolean isRepeatSongOn() {
        return isRepeatSongOn;
    }

    public void setRepeatSongOn(boolean repeatSongOn) {
        isRepeatSongOn = repeatSongOn;
    }

    public boolean isStereoSelected() {
        return isStereoSelected;
    }

    public void setStereoSelected(boolean stereoSelected) {
        isStereoSelected = stereoSelected;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    /**
     * Expects the keys id, name, active, lastLogin, playCount and metadata, with metadata holding
     * JSON text, e.g.
     * {"id":"a1","name":"n","active":true,"lastLogin":5,"playCount":3,"metadata":"{}"}. A missing
     * key or wrong type throws before any transaction starts; the exception is printed and nothing
     * is stored.
     */
    public static void updateUserDataInRealm(String jsonString) {
        try {
            JSONObject userJsonObj = new JSONObject(jsonString);
            String userId = userJsonObj.getString("id");
            String userName = userJsonObj.getString("name");
            boolean active = userJsonObj.getBoolean("active");
            int lastLogin = userJsonObj.getInt("lastLogin");
            int playCount = userJsonObj.getInt("playCount");
            // The metadata text is parsed here, before any transaction, so text that is no JSON
            // object stores nothing.
            JSONObject metadata = new JSONObject(userJsonObj.getString("metadata"));

            // Lookup happens before the transaction, so it decides between creating and updating.
            User userObj = getUser(userId);

            if (userObj == null) {
                Realm mRealm = Realm.getDefaultInstance();
                // A transaction is begun only if none is open, but commit below runs regardless,
                // so a transaction the caller already opened is committed here.
                if (!mRealm.isInTransaction()) {
                    mRealm.beginTransaction();
                }

                // New records start with shuffle off, repeat off and stereo on; existing records
                // keep their stored preferences.
                userObj = mRealm.createObject(User.class, userId);

                userObj.setActive(active);
                userObj.setLastLogin(lastLogin);
                userObj.setName(userName);
                userObj.setMetadata(metadata);
                userObj.setJsonObj(userJsonObj);
                userObj.setPlayCount(playCount);
                userObj.setShuffleOn(false);
                userObj.setRepeatSongOn(false);
                userObj.setStereoSelected(true);

                mRealm.commitTransaction();
                mRealm.close();
            } else {
                Realm mRealm = Realm.getDefaultInstance();
                if (!mRealm.isInTransaction()) {
                    mRealm.beginTransaction();
                }

                userObj.setActive(active);
                userObj.setLastLogin(lastLogin);
                userObj.setName(userName);
                userObj.setMetadata(metadata);
                userObj.setJsonObj(userJsonObj);

                // The play count is only ever lowered: stored 10 with server 7 gives 7, while
                // stored 4 with server 7 stays 4.
                if(userObj.getPlayCount() > playCount) {
                    userObj.setPlayCount(playCount);
                }

                mRealm.copyToRealmOrUpdate(userObj);

                mRealm.commitTransaction();
                mRealm.close();
            }

        } catch (Exception e) {
            // Any exception is only printed, so callers cannot tell whether the record was saved.
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no record has this pk. The Realm instance stays open because the returned
     * object is managed and tied to it.
     */
    public static User getUser(String userId) {
        Realm mRealm = Realm.getDefaultInstance();
        return mRealm.where(User.class).equalTo("pk", userId).findFirst();
    }

    /**
     * No ordering is given, so with several stored records which one comes back is not defined
     * here.
     */
    public static User getUser() {
        Realm mRealm = Realm.getDefaultInstance();
        return mRealm.where(User.class).findFirst();
    }

    /**
     * With no record for the pk, the transaction is still committed, just with no change; the
     * three methods below follow the same pattern.
     */
    public static void updateShuffleModeState(String userId, boolean shuffleState) {
        try {
            Realm mRealm = Realm.getDefaultInstance();

            if (!mRealm.isInTransaction()) {
                mRealm.beginTransaction();
            }

            User user = mRealm.where(User.class).equalTo("pk", userId).findFirst();

            if (user != null) {
                user.setShuffleOn(shuffleState);
                mRealm.copyToRealmOrUpdate(user);
            }

            mRealm.commitTransaction();
            mRealm.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateRepeatModeState(String userId, boolean repeatModeState) {
        try {
            Realm mRealm = Realm.getDefaultInstance();

            if (!mRealm.isInTransaction()) {
                mRealm.beginTransaction();
            }

            User user = mRealm.where(User.class).equalTo("pk", userId).findFirst();

            if (user != null) {
                user.setRepeatSongOn(repeatModeState);
                mRealm.copyToRealmOrUpdate(user);
            }

            mRealm.commitTransaction();
            mRealm.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateIsStereoSelectedFlag(String userId, boolean isStereoSelected) {
        try {
            Realm mRealm = Realm.getDefaultInstance();

            if (!mRealm.isInTransaction()) {
                mRealm.beginTransaction();
            }

            User user = mRealm.where(User.class).equalTo("pk", userId).findFirst();

            if (user != null) {
                user.setStereoSelected(isStereoSelected);
                mRealm.copyToRealmOrUpdate(user);
            }

            mRealm.commitTransaction();
            mRealm.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the count as given, unlike updateUserDataInRealm, which only lowers it.
     */
    public static void updateSongPlayCount(String userId, int count) {
        try {
            Realm mRealm = Realm.getDefaultInstance();

            if (!mRealm.isInTransaction()) {
                mRealm.beginTransaction();
            }

            User user = mRealm.where(User.class).equalTo("pk", userId).findFirst();

            if (user != null) {
                user.setPlayCount(count);
                mRealm.copyToRealmOrUpdate(user);
            }

            mRealm.commitTransaction();
            mRealm.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
