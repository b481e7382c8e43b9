/*
 * Downloads a song's 3D audio file over HTTP on an AsyncTask worker thread and saves it in the
 * app's external files directory as pk + "_3D.izr", while a partial wake lock keeps the CPU
 * running. doInBackground streams the bytes and publishes percentages. onProgressUpdate stores
 * them on the Song record and shows the combined progress in the dialog and the circular seek bar.
 * A non-null result from doInBackground means failure: the song's stored download state is reset
 * and an alert is shown. On success the song screen opens, but only when the song record reports a
 * complete download and the user has plays left.
 */
package com.ixlalor.rsong;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.tankery.lib.circularseekbar.CircularSeekBar;

class DownloadTaskFor3D extends AsyncTask<String,Integer,String> {
    private static final String TAG = DownloadTaskFor3D.class.getSimpleName();

    private Context context;
    private String pk;
    private User userObj;
    private Song currSongObj;
    ProgressDialog mProgressDialog;
    CircularSeekBar songDownloadSeekBar;
    ImageView downloadImage;

    private PowerManager.WakeLock mWakeLock;

    /**
     * Loads the user and song records once, so every callback reads the same Song object. The seek
     * bar starts at the progress AppUtils computes from the stored record, not at zero, because
     * the stereo part may already be done.
     */
    public DownloadTaskFor3D(Context context, String pk, CircularSeekBar songDownloadSeekBar, ProgressDialog mProgressDialog, ImageView downloadImage) {
        this.context = context;
        this.pk = pk;
        this.songDownloadSeekBar = songDownloadSeekBar;
        this.mProgressDialog = mProgressDialog;
        this.downloadImage = downloadImage;
        userObj = User.getUser();
        currSongObj = Song.getSong(this.pk);

        // set current progress of the song to progress bar
        int p = AppUtils.getCurrentSongDownloadProgress(currSongObj);
        this.songDownloadSeekBar.setProgress(p);
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // Only the first argument passed to execute() is used as the download URL.
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                resetCurrentSongDownloadStateToDefault();
                return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            }

            // Progress Bar
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();

            // 3D file
            output = new FileOutputStream(context.getExternalFilesDir(null) + "/" + pk + "_3D.izr");

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // allow canceling with back button
                if (isCancelled()) {
                    // Returning null after a cancel ends the task without onPostExecute; AsyncTask
                    // calls onCancelled instead, which releases the wake lock.
                    input.close();
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) {
                    // total is a long, so total * 100 cannot overflow for large files. For
                    // example, 2048 bytes read of 8192 gives 204800 / 8192 = 25 percent.
                    publishProgress((int)(total * 100 / fileLength));
                }
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any exception, including a failed connect or write, deletes the partial file so a
            // truncated copy is not later taken as a finished download. The non-null message
            // returned below marks the failure for onPostExecute.
            File file = new File(context.getExternalFilesDir(null), pk + "_3D.izr");
            if (file.exists()) {
                file.delete();
            }
            resetCurrentSongDownloadStateToDefault();
            return e.toString();
        } finally {
            // Runs on every exit path, including the early returns for a bad HTTP status and for
            // cancellation. Errors from close are ignored so that disconnect still runs.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Posts to the UI thread because doInBackground also calls it. The context must be a
     * SongListActivity or the cast fails. It clears both the stereo and 3D progress and the
     * downloaded flag, hides the seek bar by setting alpha to 0, and shows the download icon
     * again.
     */
    private void resetCurrentSongDownloadStateToDefault() {
        ((SongListActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Song.updateIsSongDownloaded(pk, false);
                Song.updateCurrentSongDownloadProgress(context, pk, 0, Constants.typeStereo);
                Song.updateCurrentSongDownloadProgress(context, pk, 0, Constants.type3D);
                Song.updateOverallSongDownloadProgress(pk, 0);
                songDownloadSeekBar.setAlpha(0);
                downloadImage.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();
    }

    //ON PROGRESS...
    @Override
    protected void onProgressUpdate(Integer... integers) {
        super.onProgressUpdate(integers);
        // A progress message posted just before a cancel must not undo the cancel's reset.
        if (isCancelled()) {
            return;
        }
        // Throttles saves to steps of more than 5 points, plus the final 100. For example, if the
        // stored 3D progress is 10, an update of 15 is skipped and 16 is saved.
        if ((integers[0] > (currSongObj.getCurr3DSongDownloadProgress() + 5)) || (integers[0] > 99)) {
            // saving the progress...
            Song.updateCurrentSongDownloadProgress(context, currSongObj.getPk(), integers[0], Constants.type3D);
            int p = AppUtils.getCurrentSongDownloadProgress(currSongObj);

            // updating the progress in FOREGROUND...
            mProgressDialog.setProgress(p);
            songDownloadSeekBar.setProgress(p);
        }
    }

    // onPostExecute does not run for a cancelled task, so the wake lock is released here then.
    @Override
    protected void onCancelled() {
        mWakeLock.release();
    }

    @Override
    protected void onPostExecute(String result) {
        // Released first so that every completed run gives the lock back, whatever the result.
        mWakeLock.release();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (result != null) {
            // reset the current song download state to default...
            resetCurrentSongDownloadStateToDefault();

            // show custom alert...
            ((SongListActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every failure shows the same connection alert, whatever the error message
                    // says.
                    AppUtils.showCustomAlertDialog(Constants.internetConnectionNotAvailableLine1, Constants.internetConnectionNotAvailableLine2, true, context, ((SongListActivity) context));
                }
            });
        } else {
            // if both, stereo and 3d song has been downloaded successfully, start the song...
            File file = new File(context.getExternalFilesDir(null) + "/" + pk + "_3D.izr");
            if (file.exists()) {
                // The 3D file alone is not enough. The record must be flagged as downloaded and
                // report overall progress of 100 (above 99).
                if (currSongObj.isDownloaded() && currSongObj.getOverallDownloadProgress() > 99) {
                    // OPEN EXISTING SONG SCREEN...
                    if (userObj.getPlayCount() == 0) {
                        AppUtils.showCustomAlertDialog(Constants.playCountOverLine1, Constants.playCountOverLine2, true, context, ((SongListActivity) context));
                    } else if (DownloadTaskForStereo.lastOpenedSongPk == null || !DownloadTaskForStereo.lastOpenedSongPk.equals(pk)) {
                        DownloadTaskForStereo.lastOpenedSongPk = pk;
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("songId", currSongObj.getPk());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        ((SongListActivity) context).overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                        // finish the song list screen
                        ((SongListActivity) context).finishAfterTransition();
                    }
                } else {
                    // The file is on disk but the record does not show the song complete. If the
                    // file is missing, nothing is shown at all.
                    Toast.makeText(context, Constants.dataErrorMessage, Toast.LENGTH_LONG).show();
                }

            }
        }
    }
}
