/*
 * Downloads a song's stereo file over HTTP into external storage as pk + "_Stereo.izr" on an
 * AsyncTask, then goes on to the 3D file, so the song opens only once the record reports both
 * complete. onPreExecute takes a partial wake lock and shows the progress dialog. doInBackground
 * streams the bytes and publishes percentages, and onProgressUpdate stores them on the Song record
 * and updates the dialog and the seek bar. After a successful stereo download, onPostExecute
 * either opens the song screen or calls checkAndDownload3DSongFromServer. That method reuses a
 * local 3D file whose size equals the server's Content-Length, or else starts a DownloadTaskFor3D
 * that shares the same dialog, seek bar and icon. Failures and a cancelled dialog reset the song's
 * stored progress and downloaded flag.
 */
package com.ixlalor.rsong;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import java.net.URLConnection;

import me.tankery.lib.circularseekbar.CircularSeekBar;

class DownloadTaskForStereo extends AsyncTask<String, Integer, String> {
    private static final String TAG = DownloadTaskForStereo.class.getSimpleName();

    private Context context;
    private String pk;
    private User userObj;
    private Song currSongObj;
    ProgressDialog mProgressDialog;
    CircularSeekBar songDownloadSeekBar;
    ImageView downloadImage;
    /**
     * Static, so it outlives the task objects and is shared with DownloadTaskFor3D. It holds the
     * pk of the song whose screen was started last and is checked before each launch so that song
     * is not opened twice.
     */
    public static String lastOpenedSongPk;

    private PowerManager.WakeLock mWakeLock;

    /**
     * Unlike DownloadTaskFor3D, the constructor leaves the seek bar's progress as it is; progress
     * appears with the first throttled update.
     */
    public DownloadTaskForStereo(Context context, String pk, CircularSeekBar songDownloadSeekBar, ProgressDialog mProgressDialog, ImageView downloadImage) {
        this.context = context;
        this.pk = pk;
        this.mProgressDialog = mProgressDialog;
        this.songDownloadSeekBar = songDownloadSeekBar;
        this.downloadImage = downloadImage;
        userObj = User.getUser();
        currSongObj = Song.getSong(this.pk);
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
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

            // stereo file
            output = new FileOutputStream(context.getExternalFilesDir(null) + "/" + pk + "_Stereo.izr");

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // allow canceling with back button
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) {
                    // Same percentage as the 3D task, for example 4096 of 16384 bytes gives 25.
                    // Nothing is published when the length is unknown.
                    publishProgress((int)(total * 100 / fileLength));
                }
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Removes the partial stereo file on any exception, and the non-null return makes
            // onPostExecute show the alert.
            File file = new File(context.getExternalFilesDir(null), pk + "_Stereo.izr");
            if (file.exists()) {
                file.delete();
            }
            resetCurrentSongDownloadStateToDefault();
            return e.toString();
        } finally {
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

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();

        ((SongListActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.setMessage("Downloading " + AppUtils.songName(currSongObj));
                mProgressDialog.show();
            }
        });
    }

    //ON PROGRESS...
    @Override
    protected void onProgressUpdate(Integer... integers) {
        super.onProgressUpdate(integers);
        // A progress message posted just before a cancel must not undo the cancel's reset.
        if (isCancelled()) {
            return;
        }
        // Saves only when the value is more than 5 points above the stored stereo progress, or
        // when it reaches 100. For example, with 40 stored, 45 is skipped and 46 is saved.
        if ((integers[0] > (currSongObj.getCurrStereoSongDownloadProgress() + 5)) || (integers[0] > 99)) {
            // saving the progress...
            Song.updateCurrentSongDownloadProgress(context, currSongObj.getPk(), integers[0], Constants.typeStereo);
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
        // Released first so that every completed run gives the lock back before the UI work below.
        mWakeLock.release();

        if (result != null) {
            // reset the current song download state to default...
            resetCurrentSongDownloadStateToDefault();

            // show custom alert...
            ((SongListActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showCustomAlertDialog(Constants.internetConnectionNotAvailableLine1, Constants.internetConnectionNotAvailableLine2, true, context, ((SongListActivity) context));
                }
            });
        } else {
            // check if file exists and downloaded properly
            File file = new File(context.getExternalFilesDir(null) + "/" + pk + "_Stereo.izr");
            // If the stereo file is missing after a null result, nothing further happens.
            if (file.exists()) {
                // if stereo and 3d song files has been downloaded successfully, start the song...
                if (currSongObj.isDownloaded() && currSongObj.getOverallDownloadProgress() > 99) {
                    // OPEN EXISTING SONG SCREEN...
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    if (userObj.getPlayCount() == 0) {
                        AppUtils.showCustomAlertDialog(Constants.playCountOverLine1, Constants.playCountOverLine2, true, context, ((SongListActivity) context));
                    } else if (lastOpenedSongPk == null || !lastOpenedSongPk.equals(pk)) {
                        lastOpenedSongPk = pk;
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("songId", currSongObj.getPk());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        ((SongListActivity) context).overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                        // finish the song list screen
                        ((SongListActivity) context).finishAfterTransition();
                    }
                } else {
                    // download the 3D song...
                    checkAndDownload3DSongFromServer(currSongObj.getPk(), songDownloadSeekBar, downloadImage, context);
                }
            }
        }
    }

    /**
     * Can be called from doInBackground and from the size-check thread, because all its work is
     * posted to the UI thread. It clears both progress values and the downloaded flag, hides the
     * seek bar and restores the download icon.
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

    /**
     * Reuses an existing 3D file only when its size matches the server's Content-Length. Otherwise
     * it downloads the file again. This runs from onPostExecute on the UI thread, and the connect
     * call below on a thread of its own.
     */
    private void checkAndDownload3DSongFromServer(final String pk, final CircularSeekBar songDownloadSeekBar, final ImageView downloadImage, final Context context) {
        // The record is looked up again by pk. A null record skips both the size check and the 3D
        // download and only shows the generic error toast.
        final Song songObj = Song.getSong(pk);
        if (songObj != null) {
            final String url3D = AppUtils.get3DSongUrl(songObj);

            // file name of the 3D song in external storage
            String key = pk + "_3D.izr";

            // checking file length
            final File file = new File(this.context.getExternalFilesDir(null), key);
            if (file.exists()) {
                // The size check is network access, which Android does not allow on the UI
                // thread, so it runs on a thread of its own, and the next step is posted back.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        URLConnection connection = null;
                        try {
                            URL remoteFile = new URL(url3D);
                            connection = remoteFile.openConnection();
                            connection.connect();

                            // local and remote file sizes are the same
                            if (connection.getContentLength() == file.length()) {
                                ((SongListActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (userObj.getPlayCount() == 0) {
                                            AppUtils.showCustomAlertDialog(Constants.playCountOverLine1, Constants.playCountOverLine2, true, context, ((SongListActivity) context));
                                        } else if (lastOpenedSongPk == null || !lastOpenedSongPk.equals(DownloadTaskForStereo.this.pk)) {
                                            lastOpenedSongPk = DownloadTaskForStereo.this.pk;
                                            Intent intent = new Intent(context, MainActivity.class);
                                            intent.putExtra("songId", songObj.getPk());
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(intent);
                                            ((SongListActivity) context).overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                            // finish the song list screen
                                            ((SongListActivity) context).finishAfterTransition();
                                        }
                                    }
                                });
                            } else {
                                // delete the existing file for the song before downloading a fresh file...
                                if (file.exists()) {
                                    file.delete();
                                }
                                ((SongListActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // file not downloaded completely, continue downloading...
                                        final DownloadTaskFor3D downloadTask = new DownloadTaskFor3D(context, songObj.getPk(), songDownloadSeekBar, mProgressDialog, downloadImage);
                                        downloadTask.execute(url3D);
                                        // Replaces any earlier cancel listener on the shared
                                        // dialog. Because a song needs both files, cancelling
                                        // deletes the stereo file as well as the 3D file.
                                        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                // After cancel(true), the 3D task's read loop sees
                                                // isCancelled and returns null, and its
                                                // onProgressUpdate drops queued values. Its
                                                // onPostExecute does not run, so the reset below is
                                                // done here.
                                                downloadTask.cancel(true); //cancel the task
                                                // deleting the stereo file...
                                                final File stereoFile = new File(context.getExternalFilesDir(null), songObj.getPk() + "_Stereo.izr");
                                                if (stereoFile.exists()) {
                                                    stereoFile.delete();
                                                }
                                                // deleting the 3d file...
                                                final File song3DFile = new File(context.getExternalFilesDir(null), songObj.getPk() + "_3D.izr");
                                                if (song3DFile.exists()) {
                                                    song3DFile.delete();
                                                }

                                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                    mProgressDialog.dismiss();
                                                }
                                                // Uses the outer task's pk and repeats the steps of
                                                // resetCurrentSongDownloadStateToDefault directly,
                                                // since this listener already runs on the UI thread.
                                                Song.updateIsSongDownloaded(DownloadTaskForStereo.this.pk, false);
                                                Song.updateCurrentSongDownloadProgress(context, DownloadTaskForStereo.this.pk, 0, Constants.typeStereo);
                                                Song.updateCurrentSongDownloadProgress(context, DownloadTaskForStereo.this.pk, 0, Constants.type3D);
                                                Song.updateOverallSongDownloadProgress(DownloadTaskForStereo.this.pk, 0);
                                                songDownloadSeekBar.setAlpha(0);
                                                downloadImage.setVisibility(View.VISIBLE);

                                                String songName = AppUtils.songName(songObj);
                                                Toast.makeText(context, songName + Constants.downloadCancelAlertLine1 + Constants.downloadCancelAlertLine2, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                });
                            }
                            ((HttpURLConnection) connection).disconnect();
                        } catch (Exception e) {
                            // A failed size check puts the song back to its download icon.
                            e.printStackTrace();
                            // Safe to call from this worker thread because the method posts its
                            // work to the UI thread.
                            resetCurrentSongDownloadStateToDefault();
                        }
                    }
                }).start();
            } else {
                /**
                 * File doesn't exist
                 *      create a new file and start downloading...
                 */
                final DownloadTaskFor3D downloadTaskFor3D = new DownloadTaskFor3D(context, songObj.getPk(), songDownloadSeekBar, mProgressDialog, downloadImage);
                downloadTaskFor3D.execute(url3D);
                // Same cancel handling as the size-mismatch branch: it stops the task, deletes
                // both files and resets the stored state.
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        downloadTaskFor3D.cancel(true); //cancel the task
                        // deleting the stereo file...
                        final File stereoFile = new File(context.getExternalFilesDir(null), songObj.getPk() + "_Stereo.izr");
                        if (stereoFile.exists()) {
                            stereoFile.delete();
                        }
                        // deleting the 3d file...
                        final File song3DFile = new File(context.getExternalFilesDir(null), songObj.getPk() + "_3D.izr");
                        if (song3DFile.exists()) {
                            song3DFile.delete();
                        }

                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        // pk here is the method parameter, which shadows the field of the same
                        // name.
                        Song.updateIsSongDownloaded(pk, false);
                        Song.updateCurrentSongDownloadProgress(context, pk, 0, Constants.typeStereo);
                        Song.updateCurrentSongDownloadProgress(context, pk, 0, Constants.type3D);
                        Song.updateOverallSongDownloadProgress(pk, 0);
                        songDownloadSeekBar.setAlpha(0);
                        downloadImage.setVisibility(View.VISIBLE);

                        String songName = AppUtils.songName(songObj);
                        Toast.makeText(context, songName + Constants.downloadCancelAlertLine1 + Constants.downloadCancelAlertLine2, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } else {
            ((SongListActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, Constants.genericErrorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
