package com.ixlalor.rsong;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.realm.Realm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    private static final String     TAG = AppUtils.class.getSimpleName();


    /**
     * Returns the Bank Gothic Bold font.
     */

    public static Typeface bankGothicBoldFont(Context context) {
        // Each call builds a new Typeface from assets, so callers that need it often should keep
        // the result. The file names must match the assets exactly, spaces included.
        return Typeface.createFromAsset(context.getAssets(), "fonts/BankGothic Bold.ttf");
    }


    /**
     * Returns the Eurostile font.
     */

    public static Typeface EurostileFont(Context context) {
        return Typeface.createFromAsset(context.getAssets(),"fonts/Eurostile.ttf");
    }


    /**
     * Returns the Tex Gyre Heros Bold webfont.
     */

    public static Typeface texGyreHerosBoldWebFont(Context context) {
        return Typeface.createFromAsset(context.getAssets(),"fonts/texgyreheros-bold-webfont.ttf");
    }


    /**
     * Returns the Tex Gyre Heros Bold Italic webfont.
     */

    public static Typeface texGyreHerosBoldItalicWebFont(Context context) {
        return Typeface.createFromAsset(context.getAssets(),"fonts/texgyreheros-bolditalic-webfont.ttf");
    }


    /**
     * Returns the Tex Gyre Heros Italic webfont.
     */

    public static Typeface texGyreHerosItalicWebFont(Context context) {
        return Typeface.createFromAsset(context.getAssets(),"fonts/texgyreheros-italic-webfont.ttf");
    }


    /**
     * Returns the Tex Gyre Heros Regular webfont.
     */

    public static Typeface texGyreHerosRegularWebFont(Context context) {
        return Typeface.createFromAsset(context.getAssets(),"fonts/texgyreheros-regular-webfont.ttf");
    }


    /**
     * Returns the Tex Gyre HeroscnBold webfont.
     */

    public static Typeface texGyreHeroscnBoldWebFont(Context context) {
        return Typeface.createFromAsset(context.getAssets(),"fonts/texgyreheroscn-bold-webfont.ttf");
    }


    /**
     * Returns the Tex Gyre HeroscnBoldItalic webfont.
     */

    public static Typeface texGyreHeroscnBoldItalicWebFont(Context context) {
        return Typeface.createFromAsset(context.getAssets(),"fonts/texgyreheroscn-bolditalic-webfont.ttf");
    }


    /**
     * Returns the Tex Gyre HeroscnItalic webfont.
     */

    public static Typeface texGyreHeroscnItalicWebFont(Context context) {
        return Typeface.createFromAsset(context.getAssets(),"fonts/texgyreheroscn-italic-webfont.ttf");
    }


    /**
     * Returns the Tex Gyre HeroscnRegular webfont.
     */

    public static Typeface texGyreHeroscnRegularWebFont(Context context) {
        return Typeface.createFromAsset(context.getAssets(),"fonts/texgyreheroscn-regular-webfont.ttf");
    }


    /**
     * Initializes Realm.
     */
    public static void initRealm(Context context) {
        Realm.init(context);
    }


    /**
     * Return the GUID/UUID
     * @return GUID
     */

    public static String getGuidString() {
        // A random UUID in its standard 36-character text form.
        return String.valueOf(UUID.randomUUID());
    }


    /**
     * Return the Song Name
     * @param song
     * @return String
     */

    public static String songName(Song song) {

        // The name is read from the album object. A missing object or name gives "".
        JSONObject albumJsonObj = song.getAlbumJsonObj();
        return albumJsonObj == null ? "" : albumJsonObj.optString("name","");
    }


    /**
     * Return the Artist Name
     * @param song
     * @return String
     */

    public static String artistName(Song song) {

        String artistName = "";
        JSONArray artistsArray = song.getArtistsArray();
        // Joins the names with ", ", e.g. entries A and B give "A, B". An entry without a name
        // adds "" but keeps its separator.
        for(int i=0; artistsArray != null && i < artistsArray.length(); i++) {
            try {
                artistName = artistName + ((JSONObject)artistsArray.get(i)).optString("name","");
                if(i < artistsArray.length()-1) {
                    artistName = artistName + ", ";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return artistName;
    }


    /**
     * Return the Song Image URL
     * @param song
     * @return String
     */

    public static String getSongImageUrl(Song song) {

        // With no artwork the url is null, for which Picasso shows the placeholder.
        String imageUrl = null;
        // Only the first artwork entry is read. An empty array makes get(0) throw, which leaves
        // the url null.
        JSONArray artworkArray = song.getArtworkArray();
        try {
            if (artworkArray != null)
                imageUrl = ((JSONObject)artworkArray.get(0)).getString("uri");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return imageUrl;
    }


    /**
     * Return the 3D Song URL
     * @param song
     * @return String
     */

    public static String get3DSongUrl(Song song) {

        // "" is returned when the audio field is missing or not a JSON array, because new
        // JSONArray("") throws.
        String sURL = "";
        try {
            String audioSong = song.getSongJsonObj().optString("audio","");

            // JSONArray of all the audio objects
            JSONArray jsonArray = new JSONArray(audioSong);

            // JSONObject of first audio object
            JSONObject jsonObject = (JSONObject)jsonArray.get(0);

            // The 3D entry is expected at index 0 or 1. When index 0 is not 3D, index 1 is taken
            // without checking its effect.
            String songEffect = jsonObject.getString("effect");
            if (songEffect.equalsIgnoreCase(Constants.type3D))
                sURL = jsonObject.getString("uri");
            else {
                JSONObject otherAudioObject = (JSONObject)jsonArray.get(1);
                sURL = otherAudioObject.getString("uri");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sURL;
    }


    /**
     * Return the Stereo Song URL
     * @param song
     * @return String
     */

    public static String getStereoSongUrl(Song song) {

        String sURL = "";
        try {
            String audioSong = song.getSongJsonObj().optString("audio","");

            // JSONArray of all the audio objects
            JSONArray jsonArray = new JSONArray(audioSong);

            // JSONObject of second audio object
            JSONObject jsonObject = (JSONObject)jsonArray.get(1);

            // Mirror of get3DSongUrl: index 1 is checked first, and index 0 is used otherwise.
            String songEffect = jsonObject.getString("effect");
            if (songEffect.equalsIgnoreCase(Constants.typeStereo))
                sURL = jsonObject.getString("uri");
            else {
                JSONObject otherAudioObject = (JSONObject)jsonArray.get(0);
                sURL = otherAudioObject.getString("uri");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sURL;
    }


    /**
     * Return the Percentage of overall song download
     * @param song
     * @return song download progress percentage
     */

    public static int getCurrentSongDownloadProgress(Song song) {
        // Progress is read from the stored copy, so it reflects the database rather than the song
        // that was passed in.
        Song storedSong = Song.getSong(song.getPk());
        int currStereoSongDownloadProgressInt = storedSong.getCurrStereoSongDownloadProgress();
        int curr3DSongDownloadProgressInt = storedSong.getCurr3DSongDownloadProgress();
        // Integer average, e.g. 100 and 50 give 75, and 99 and 100 give 99. With each value at
        // most 100, only both at 100 reach 100.
        int avgSongDownloadProgressInt = (currStereoSongDownloadProgressInt + curr3DSongDownloadProgressInt)/2;

        // update overall song download progress in db
        Song.updateOverallSongDownloadProgress(song.getPk(), avgSongDownloadProgressInt);

        // mark isSongDownloaded to true if song downloaded progress is 100%
        if(avgSongDownloadProgressInt == 100)
            Song.updateIsSongDownloaded(song.getPk(),true);
        else
            Song.updateIsSongDownloaded(song.getPk(),false);
        return avgSongDownloadProgressInt;
    }


    /**
     * Shows the alert dialog; on dismiss, returns to the song list unless stayOnSameScreen is set.
     */

    public static void showCustomAlertDialog(String firstLineDesc, String secondLineDesc, Boolean stayOnSameScreen, Context mContext, Activity mActivity) {

        // The dialog is attached to mActivity, while mContext is only used to start the next
        // screen.
        final Dialog dialog = new Dialog(mActivity);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.alertdialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        ((TextView) dialog.findViewById(R.id.firstLine)).setText(Constants.appName);
        ((TextView) dialog.findViewById(R.id.firstLineDesc)).setText(firstLineDesc);
        ((TextView) dialog.findViewById(R.id.secondLineDesc)).setText(secondLineDesc);
        LinearLayout dismissButtonLayout = dialog.findViewById(R.id.dismissButtonLayout);
        dismissButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(!stayOnSameScreen) {
                    // Opens the song list, then finishes this activity with the slide transition.
                    Intent initiateSongPlaybackActivityIntent = new Intent(mContext, SongListActivity.class);
                    mContext.startActivity(initiateSongPlaybackActivityIntent);
                    mActivity.overridePendingTransition(R.anim.slide_in_enter, R.anim.slide_in_exit);
                    mActivity.finishAfterTransition();
                }
            }
        });
    }


    /**
     * Shows the alert dialog; on dismiss, closes the app unless stayOnSameScreen is set.
     */

    public static void showCustomAlertDialogForCloseApp(String firstLineDesc, String secondLineDesc, Boolean stayOnSameScreen, Context mContext, Activity mActivity) {

        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.alertdialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        ((TextView) dialog.findViewById(R.id.firstLine)).setText(Constants.appName);
        ((TextView) dialog.findViewById(R.id.firstLineDesc)).setText(firstLineDesc);
        ((TextView) dialog.findViewById(R.id.secondLineDesc)).setText(secondLineDesc);
        LinearLayout dismissButtonLayout = dialog.findViewById(R.id.dismissButtonLayout);
        dismissButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(!stayOnSameScreen) {
                    // Finishes this activity and the ones below it that share its affinity, which
                    // closes the app's task.
                    mActivity.finishAffinity();
                }
            }
        });
    }


    /**
     * Check the application validity.
     * @return true once the current UTC date has reached the expiration date.
     */

    public static boolean checkAppValidity(){

        // Get the current UTC date
        Date currentDate = new Date();
        // The date is formatted in UTC, and both strings are parsed below in the default zone.
        // Both become midnights in that zone, so compareTo compares calendar days only.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentDateUTC = simpleDateFormat.format(currentDate);

        // Do the comparison
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        boolean validity = false;
        try {
            Date paramDate = formatter.parse(Constants.dateOfExpiration);
            Date currDateUTC = formatter.parse(currentDateUTC);
            int result = currDateUTC.compareTo(paramDate);

            // True from the expiration day onward, and false before it or when parsing fails.
            if (result < 0) {
                validity = false;
            }
            else {
                validity = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return validity;
    }
}
