/*
 * Renders each song of a list as a row showing artist, title, cover art and a status icon, and
 * reacts to taps on the row. A tap on a finished song whose stereo and 3D files both exist in the
 * app's external files directory opens the player. Otherwise, after play-count and connectivity
 * checks, the tap resets the row's progress widgets and starts or re-checks the stereo download.
 * One ProgressDialog, built in the constructor, is shared by every row, and each download started
 * installs its own cancel listener on it. Setting a listener replaces the previous one, so only
 * the most recently started download reacts to a cancel. A cancel deletes the partial stereo file
 * and resets the song's stored download flag and all its progress values to zero.
 */
package com.ixlalor.rsong;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import me.tankery.lib.circularseekbar.CircularSeekBar;

public class CustomPlayListAdapter extends ArrayAdapter<String> {

    private static final String TAG = "CustomPlayListAdapter";
    /**
     * Replaced in the constructor by the caller's list, cast to ArrayList of Song, so the list
     * passed in must be an ArrayList of Song or the cast throws.
     */
    private ArrayList<Song> songList = new ArrayList<>();
    private Context context;
    private Activity mActivity;
    /**
     * Read once at construction; its play count decides, on every tap, whether a download or
     * playback may start.
     */
    private User userObj;
    /**
     * Shared by all rows and all downloads, so progress values and the cancel listener on it
     * always belong to the download started last.
     */
    ProgressDialog mProgressDialog;

    public CustomPlayListAdapter(Context context, List songObjList,Activity mActivity){
        super(context, R.layout.song, songObjList);
        this.context = context;
        this.songList = (ArrayList<Song>) songObjList;
        this.mActivity = mActivity;
        this.userObj = User.getUser();

        mProgressDialog = new ProgressDialog(mActivity, R.style.MyAlertDialogStyle);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back can cancel the dialog, which runs the cancel listener and aborts the download, but
        // a touch outside it does nothing.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(100);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        // Declared final so the click listener created below can capture it, along with the song
        // for this position.
        final ViewHolder viewHolder;
        View rowView = convertView;

        try{
            final Song song = songList.get(position);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Views are recycled, so both branches bind every label, icon and image again for the
            // current position. The only differences are that a new row is inflated and gets its
            // holder stored as a tag, while a recycled row reads the holder back from its tag.
            if (convertView == null) {
                rowView = inflater.inflate(R.layout.song, null);

                viewHolder = new ViewHolder();

                viewHolder.artistNameTextLabel = rowView.findViewById(R.id.artistNameTextLabel);
                viewHolder.artistNameTextLabel.setTypeface(AppUtils.texGyreHerosRegularWebFont(context));

                String artistName = AppUtils.artistName(song);
                viewHolder.artistNameTextLabel.setText(artistName);

                viewHolder.songOuterImage = rowView.findViewById(R.id.songOuterImage);

                viewHolder.songNameTextLabel = rowView.findViewById(R.id.songNameTextLabel);
                viewHolder.songNameTextLabel.setTypeface(AppUtils.texGyreHerosBoldWebFont(context));

                String songName = AppUtils.songName(song);
                viewHolder.songNameTextLabel.setText(songName);

                viewHolder.downloadImage = rowView.findViewById(R.id.downloadImage);

                viewHolder.songDownloadSeekBar = rowView.findViewById(R.id.songDownloadSeekBar);

                viewHolder.overAllLayout = rowView.findViewById(R.id.overAllLayout);

                viewHolder.pauseImage = rowView.findViewById(R.id.pauseIcon);
                viewHolder.pauseImage.setVisibility(View.VISIBLE);
                // Icon choice: a song not yet downloaded shows the download icon, and a downloaded
                // song with progress strictly between 0 and 100 shows the pause icon. Anything
                // else shows the checkmark; for example progress 45 gives pause, while 100 or 0
                // gives the checkmark.
                if (song.isDownloaded() == false) {
                    viewHolder.pauseImage.setBackgroundResource(R.drawable.icondownload);
                } else if (song.getCurrSongProgress() > 0 && song.getCurrSongProgress() < 100
                        && song.isDownloaded() == true) {
                    viewHolder.pauseImage.setBackgroundResource(R.drawable.smallpause);
                } else {
                    viewHolder.pauseImage.setBackgroundResource(R.drawable.checkmark);
                }

                viewHolder.songImage = rowView.findViewById(R.id.songImage);
                String songImageUrl = AppUtils.getSongImageUrl(song);

                // Picasso loads the cover asynchronously; the default image is shown while loading
                // and again if the load fails. centerCrop with fit scales the cover to fill the
                // view.
                Picasso.get().load(songImageUrl)
                        .placeholder(R.drawable.defaultimg)
                        .error(R.drawable.defaultimg)
                        .centerCrop()
                        .fit()
                        .into(viewHolder.songImage);

                // Sets the seek bar and cover layout from the overall progress; this runs after
                // the icon choice, which is based on the downloaded flag.
                showDownloadProgress(viewHolder.songDownloadSeekBar, song, viewHolder.songImage, viewHolder.songOuterImage);

                rowView.setTag(viewHolder);
            }
            else {
                // The holder fields are looked up again below, so a recycled row ends up with the
                // same views as a freshly inflated one.
                viewHolder = (ViewHolder) convertView.getTag();

                viewHolder.artistNameTextLabel = convertView.findViewById(R.id.artistNameTextLabel);
                viewHolder.artistNameTextLabel.setTypeface(AppUtils.texGyreHerosRegularWebFont(context));

                String artistName = AppUtils.artistName(song);
                viewHolder.artistNameTextLabel.setText(artistName);

                viewHolder.songOuterImage = convertView.findViewById(R.id.songOuterImage);

                viewHolder.songNameTextLabel = convertView.findViewById(R.id.songNameTextLabel);
                viewHolder.songNameTextLabel.setTypeface(AppUtils.texGyreHerosBoldWebFont(context));

                String songName = AppUtils.songName(song);
                viewHolder.songNameTextLabel.setText(songName);

                viewHolder.downloadImage = convertView.findViewById(R.id.downloadImage);

                viewHolder.songDownloadSeekBar = convertView.findViewById(R.id.songDownloadSeekBar);

                viewHolder.overAllLayout = convertView.findViewById(R.id.overAllLayout);

                viewHolder.pauseImage = convertView.findViewById(R.id.pauseIcon);
                viewHolder.pauseImage.setVisibility(View.VISIBLE);
                if (song.isDownloaded() == false) {
                    viewHolder.pauseImage.setBackgroundResource(R.drawable.icondownload);
                } else if (song.getCurrSongProgress() > 0 && song.getCurrSongProgress() < 100
                        && song.isDownloaded() == true) {
                    viewHolder.pauseImage.setBackgroundResource(R.drawable.smallpause);
                }else {
                    viewHolder.pauseImage.setBackgroundResource(R.drawable.checkmark);
                }

                viewHolder.songImage = convertView.findViewById(R.id.songImage);
                String songImageUrl = AppUtils.getSongImageUrl(song);

                Picasso.get().load(songImageUrl)
                        .placeholder(R.drawable.defaultimg)
                        .error(R.drawable.defaultimg)
                        .centerCrop()
                        .fit()
                        .into(viewHolder.songImage);

                showDownloadProgress(viewHolder.songDownloadSeekBar, song, viewHolder.songImage, viewHolder.songOuterImage);
            }

            // The listener is set again on every bind, so a recycled row always acts on the song
            // now shown in it, not the one it first displayed.
            viewHolder.overAllLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The song counts as finished only when the overall progress is exactly 100
                    // and the downloaded flag is set. If either of the two files is missing, the
                    // tap does nothing.
                    if (song.getOverallDownloadProgress() == 100 && song.isDownloaded() == true) {
                        String stereoFileId = song.getPk();
                        String stereoFileName = stereoFileId + "_Stereo.izr";
                        File stereoFile = new File(context.getExternalFilesDir(null), stereoFileName);

                        String threeDFileName = stereoFileId + "_3D.izr";
                        File threeDFile = new File(context.getExternalFilesDir(null), threeDFileName);

                        if (stereoFile.exists() && threeDFile.exists()) {
                            redirectToPlayer(song);
                        }

                    } else {
                        // A play count of exactly 0 blocks new downloads here; redirectToPlayer
                        // uses a separate check of less than 1 before playback.
                        if (userObj.getPlayCount() == 0) {
                            String title = Constants.playCountOverToDownloadLine1;
                            String message = Constants.playCountOverToDownloadLine2;
                            AppUtils.showCustomAlertDialog(title, message, true, context, mActivity);
                            return;
                        }

                        // A connectivity status of 0 is treated as having no network, so no
                        // download is attempted.
                        if (NetworkUtils.getConnectivityStatus(context) == 0) {
                            String title = Constants.internetConnectionNotAvailableLine1;
                            String message = Constants.internetConnectionNotAvailableLine2;
                            AppUtils.showCustomAlertDialog(title, message, true, context, mActivity);
                            return;
                        }

                        // The pause icon is hidden now, and it is passed on below as the image
                        // that is shown again if the download is cancelled.
                        initDownloadProgressUI(viewHolder.downloadImage,
                                viewHolder.songDownloadSeekBar, viewHolder.pauseImage);

                        String songId = song.getPk();
                        checkAndDownloadStereoSongFromServer(songId, viewHolder.songDownloadSeekBar, viewHolder.pauseImage);
                    }
                }
            });
        }catch (Exception e){
            // Any failure while binding is only printed, and whatever rowView holds at that point
            // is returned.
            e.printStackTrace();
        }

        return rowView;
    }

    /**
     * Prepares the row for a new download: the icons are hidden, the seek bar is fully opaque at 0
     * of 100, and the shared dialog's progress is reset. It does not show the dialog.
     */
    private void initDownloadProgressUI(ImageView downloadImage, CircularSeekBar songDownloadSeekBar,
                                        ImageView pauseImage) {
        pauseImage.setVisibility(View.INVISIBLE);
        downloadImage.setVisibility(View.GONE);

        songDownloadSeekBar.setAlpha(1.0f);
        songDownloadSeekBar.setProgress(0);
        songDownloadSeekBar.setMax(100);

        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(100);
    }

    private void checkAndDownloadStereoSongFromServer(final String songId,
                                               final CircularSeekBar songDownloadSeekBar,
                                               final ImageView downloadImage) {
        // Reloads the song by id instead of using the row's object, so the URL and name come from
        // the stored record.
        Song songObj = Song.getSong(songId);
        if(songObj!=null) {
            String stereoSongUrl = AppUtils.getStereoSongUrl(songObj);
            String stereoFileName = songId + "_Stereo.izr";
            final File stereoFile = new File(context.getExternalFilesDir(null), stereoFileName);
            // With a local file present, its size decides between playing it and downloading it
            // again. With no file, the download starts straight away on the UI thread in the else
            // branch below.
            if (stereoFile.exists()) {
                // The size check is network access, which Android does not allow on the UI
                // thread, so it runs on a thread of its own, and the next step is posted back.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL(stereoSongUrl);
                            URLConnection conn = url.openConnection();
                            // Compare the local file size with the size reported by the server.
                            conn.connect();
                            // getContentLength returns -1 when the server sends no length, which
                            // never equals a file size, so that case also re-downloads. For
                            // example, a server length of 5,000,000 against a local 3,200,000
                            // bytes deletes the file and fetches it again.
                            if (conn.getContentLength() == stereoFile.length()) {
                                // The player starts an activity and changes transitions, which
                                // must happen on the UI thread, so it is posted back there.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        redirectToPlayer(songObj);
                                    }
                                });
                            } else {
                                if (stereoFile.exists()) {
                                    // The stale file is removed before the new download starts, so
                                    // the download does not begin with the old partial data still
                                    // on disk.
                                    stereoFile.delete();
                                }
                                // The task, dialog message and cancel listener all touch UI
                                // objects, so they are set up on the UI thread.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String songName = AppUtils.songName(songObj);
                                        mProgressDialog.setMessage("Downloading " + songName);
                                        final DownloadTaskForStereo downloadTask = new DownloadTaskForStereo(mActivity,
                                                songObj.getPk(), songDownloadSeekBar, mProgressDialog, downloadImage);
                                        // The task gets the seek bar, the shared dialog and the
                                        // icon, so it can report progress into the row and the
                                        // dialog.
                                        downloadTask.execute(stereoSongUrl);

                                        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                // Cancelling with true allows the running task to be
                                                // interrupted. The partial file is then deleted so
                                                // that a later tap does not find it and compare
                                                // sizes against incomplete data.
                                                downloadTask.cancel(true);
                                                String stereoFileId = songObj.getPk();
                                                String stereoFileName = stereoFileId + "_Stereo.izr";
                                                final File stereoFile = new File(context.getExternalFilesDir(null), stereoFileName);
                                                if (stereoFile.exists()) {
                                                    stereoFile.delete();
                                                }
                                                // A cancel normally dismisses the dialog itself;
                                                // this check only dismisses it if it is still
                                                // showing.
                                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                    mProgressDialog.dismiss();
                                                }
                                                // Clears the downloaded flag and zeroes the stereo
                                                // progress, the 3D progress and the overall
                                                // progress, so the next bind shows the download icon
                                                // and a later tap downloads from scratch.
                                                Song.updateIsSongDownloaded(songId, false);
                                                Song.updateCurrentSongDownloadProgress(context, songId, 0, Constants.typeStereo);
                                                Song.updateCurrentSongDownloadProgress(context, songId, 0, Constants.type3D);
                                                Song.updateOverallSongDownloadProgress(songId, 0);
                                                // Alpha 0 hides the seek bar while keeping its place
                                                // in the layout, and the icon passed in as
                                                // downloadImage is shown again.
                                                songDownloadSeekBar.setAlpha(0);
                                                downloadImage.setVisibility(View.VISIBLE);
                                                String songName = AppUtils.songName(songObj);
                                                Toast.makeText(context, songName + Constants.downloadCancelAlertLine1 + Constants.downloadCancelAlertLine2,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                });
                            }
                            ((HttpURLConnection) conn).disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                // Same download start and cancel handling as in the size-mismatch path, but it
                // runs directly because the click handler is already on the UI thread.
                final DownloadTaskForStereo downloadTask = new DownloadTaskForStereo(mActivity,
                        songObj.getPk(), songDownloadSeekBar, mProgressDialog, downloadImage);
                downloadTask.execute(stereoSongUrl);

                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        downloadTask.cancel(true);
                        String stereoFileId = songObj.getPk();
                        String stereoFileName = stereoFileId + "_Stereo.izr";
                        final File stereoFile = new File(context.getExternalFilesDir(null), stereoFileName);
                        if (stereoFile.exists()) {
                            stereoFile.delete();
                        }
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        Song.updateIsSongDownloaded(songId, false);
                        Song.updateCurrentSongDownloadProgress(context, songId, 0, Constants.typeStereo);
                        Song.updateCurrentSongDownloadProgress(context, songId, 0, Constants.type3D);
                        Song.updateOverallSongDownloadProgress(songId, 0);
                        songDownloadSeekBar.setAlpha(0);
                        downloadImage.setVisibility(View.VISIBLE);
                        String songName = AppUtils.songName(songObj);
                        Toast.makeText(context, songName + Constants.downloadCancelAlertLine1 + Constants.downloadCancelAlertLine2,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }else{
            ((SongListActivity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, Constants.genericErrorMessage,
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * The seek bar stays hidden in both cases; only the cover placement differs. Each call
     * replaces the cover's layout params with new RelativeLayout params, which drops any rules set
     * for it in the layout file.
     */
    private void showDownloadProgress(CircularSeekBar songDownloadSeekBar, Song song, ImageView songImage, ImageView songOuterImage) {
        // A finished song shows the cover with no margin and hides the outer image. Anything below
        // 100 insets the cover by 10 pixels on each side and shows the outer image around it.
        if(song.getOverallDownloadProgress() == 100){
            songDownloadSeekBar.setAlpha(0);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0);
            songImage.setLayoutParams(layoutParams);
            songOuterImage.setVisibility(View.INVISIBLE);
        }else{
            songDownloadSeekBar.setAlpha(0);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(10, 10, 10, 10);
            songImage.setLayoutParams(layoutParams);
            songOuterImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reached from a tap on a finished song and from a matching size check after a download
     * request, so both paths apply the same play-count limit.
     */
    private void redirectToPlayer(Song song) {
        if(userObj.getPlayCount() < 1){
            String title = Constants.playCountOverLine1;
            String message = Constants.playCountOverLine2;
            AppUtils.showCustomAlertDialog(title, message, true, context, mActivity);
            return;
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("songId", song.getPk());
        // NEW_TASK lets the adapter's context start the activity even when that context is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        // Closes the list screen after the slide transition, so going back from the player does
        // not return to this list.
        mActivity.finishAfterTransition();
    }

    /**
     * Caches the row's views and is stored as the row's tag, so a recycled row can get its holder
     * back without creating a new one.
     */
    private class ViewHolder {
        TextView artistNameTextLabel;
        ImageView songOuterImage;
        TextView songNameTextLabel;
        ImageView downloadImage;
        CircularSeekBar songDownloadSeekBar;
        ImageView pauseImage;
        ImageView songImage;
        LinearLayout overAllLayout;
    }
}
