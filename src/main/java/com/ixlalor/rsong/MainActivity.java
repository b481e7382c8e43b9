/*
 * Drives the player screen for one downloaded song by keeping two IZRPlayer instances, a stereo
 * track and a 3D track, in lockstep. Every pause, stop, seek and play is issued to both, and empty
 * loops then block until both report ready or stopped. onCreate opens the song's two files into
 * the static gFileStreams; 100 ms later, setPlayerStreams hands them to the players, restores the
 * saved position and starts a 100 ms polling loop that moves the circular seek bar and stores
 * progress. Playback starts only from a successful decrementSongPlaybackCountOnServer response,
 * which also sets the song's token so a later resume needs no server call.
 */
package com.ixlalor.rsong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.ixlalor.IZR.IZRPlayer;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import me.tankery.lib.circularseekbar.CircularSeekBar;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener for most controls, so every such click passes the demo validity
 * check in onClick before onPlayerClick routes it by view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener
{

    private static final String TAG = "MainActivity";

    // bottom menu layouts
    private LinearLayout stereoLayout, inLayout;

    /**
     * Its range is 0 to 100 once setPlayerStreams sets the max, so its value is the percent of
     * durationSeconds elapsed, not a time.
     */
    private CircularSeekBar songSeekBar;
    private CircularImageView songImage;
    private ImageView listMusicIcon, shuffleButton, previousFastForwardButton,
            playButton, nextFastForwardButton, repeatButton;
    private TextView stereoTextLabel, immersiveTextLabel, songNameText, songDescText,
            totalCountLeftTextLabel, tokenTextLabel, remainingSongDurationTextLabel,
            totalSongDurationTextLabel;

    // alert dialog
    private Context mContext;
    private Activity mActivity;

    // players for the stereo and 3D tracks
    private IZRPlayer playerStereo = new IZRPlayer();
    private IZRPlayer player3D = new IZRPlayer();

    // object references for stereo and 3D songs (0 - stereo; 1 - 3D)
    static InputStream[] gFileStreams;
    private InputStream activeInputStreamStereo = null;
    private boolean activeIn3D = false;

    /**
     * songId comes from the song list's intent extras and selects the Song record first shown
     * here.
     */
    private String songId;
    /**
     * Next and previous replace this reference, and initCurrentSong must then run to reopen the
     * matching files.
     */
    private Song songObj;
    private User userObj;
    /**
     * Fades a tapped view from full opacity to 30%; it is started on the previous and next
     * buttons.
     */
    private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.3F);

    /**
     * isPaused starts true and decides whether seek, restart, next and previous resume playback or
     * request a new play from the server.
     */
    private boolean isPaused = true, isStereoSelected = true, isShuffleModeOn = false,
            isRepeatSongModeOn = false;

    /**
     * Null until setAndRunHandler first runs; each run replaces it with a new Handler, so
     * removeCallbacksAndMessages only reaches the loop created last.
     */
    private Handler seekBarHandler = null;
    /**
     * Denominator of every percent calculation; it stays zero until the players report a duration
     * and may then be replaced by the stored total.
     */
    private int durationSeconds = 0;

    /**
     * Static, so its value remains after this activity finishes; set just before leaving when a
     * stream is rejected.
     */
    public static boolean audioTrackFailed = false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Cleared at the start of each creation so only the current attempt can set it.
        MainActivity.audioTrackFailed = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = this;
        mActivity = this;
        isStereoSelected = true;

        userObj = User.getUser();
        // getting intent information (from song list activity)
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            songId = extras.getString("songId");
            songObj = Song.getSong(songId);
        }

        // initUI runs first because initCurrentSong writes the name, artist and image into the
        // views that initUI looks up.
        initUI();

        // Fills gFileStreams from this song's files, which the next line and setPlayerStreams both
        // read.
        initCurrentSong();

        // Slot 0 holds the stereo stream, or null if its file was missing.
        activeInputStreamStereo = gFileStreams[0];

        // library function to initialize library object
        playerStereo.Initialize();
        // Both players are initialized before any stream is set; SetStream is only called later,
        // in setPlayerStreams.
        player3D.Initialize();

        //Check app validity flag
        boolean isAppInvalid = AppUtils.checkAppValidity();

        //if demo time expired
        if (isAppInvalid)
        {
            // On an expired demo the closing dialog is shown and the method returns before the
            // delayed post, so the players never receive streams.
            String titleStr = "Failed to play song because";
            String messageDescStr = "the RSong demo has expired.";
            AppUtils.showCustomAlertDialogForCloseApp(titleStr, messageDescStr,
                    false, mContext, mActivity);
            return;
        }

        // set the data streams for both tracks shortly after initialization
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the main thread after onCreate has returned, because the Handler was
                // created there and uses that thread's looper.
                setPlayerStreams();
            }
        }, 100);
    }


    /**
     * Gives both players their streams, resumes the stored position and starts polling the progress.
     */
    void setPlayerStreams()
    {
        // library function passes in a stream to player to play
        if(playerStereo.SetStream(gFileStreams[0]) && player3D.SetStream(gFileStreams[1]))
        {
            // Spins on the main thread until both players report ready; there is no timeout, so
            // the UI does not update until then.
            while (!playerStereo.IsReady() || !player3D.IsReady())
            {
            }

            // if there is some previous progress, we seek to that time
            if (songObj.getCurrSongProgress() > 0)
            {
                // Resumes from the stored elapsed time truncated to whole seconds, e.g. 83.7
                // becomes 83 in both players.
                playerStereo.SeekToTimeSeconds((int)songObj.getCurrElapsedTime());
                player3D.SeekToTimeSeconds((int)songObj.getCurrElapsedTime());

                //wait for the seek to happen
                while (!playerStereo.IsReady() || !player3D.IsReady())
                {
                }
            }

            // Progress is kept as a percent from 0 to 100, whatever the song length.
            songSeekBar.setMax(100);

            // get duration in seconds
            durationSeconds = playerStereo.GetDurationSeconds();
            // Stores the player's duration and may replace it with the saved total before the
            // labels are drawn.
            checkAndSetSongDuration();

            // The saved progress is drawn before the listener is attached, and polling starts
            // last, once both players are positioned.
            showCurrentSongProgressOnSeekBar();

            setSeekBarListener();

            setAndRunHandler();
        }
        else
        {
            // Reached when either SetStream returns false; because of &&, the 3D stream is never
            // set when the stereo one fails.
            audioTrackFailed = true;
            redirectSongListing();
        }

    }


    /**
     * Stores the player's duration for this song, then reads the stored total back. A nonzero
     * total replaces durationSeconds and shows as MM:SS in both labels, e.g. 205 becomes 03:25 and
     * -03:25, while zero blanks both labels.
     */
    private void checkAndSetSongDuration()
    {
        Song.updateTotalSongProgress(songObj.getPk(), durationSeconds);
        // checking if song duration is already saved
        int totalSongDuration = songObj.getTotalSongDuration();
        if (totalSongDuration != 0)
        {
            durationSeconds = totalSongDuration;

            setTotalSongDuration();

            String time = String.format("%02d:%02d", GetTimeMinutesPart(durationSeconds),
                    (int) GetTimeSecondsPart(durationSeconds));
            totalSongDurationTextLabel.setText(time);
            remainingSongDurationTextLabel.setText("-" + time);
        }
        else
        {
            totalSongDurationTextLabel.setText("");
            remainingSongDurationTextLabel.setText("");
        }
    }

    /**
     * Acts only for a song that was partly played: sets the bar to the saved percent and derives
     * the remaining time from it, e.g. 40% of 250 s gives 250 - 100 = 150 s, shown as -02:30.
     */
    private void showCurrentSongProgressOnSeekBar()
    {
        // checking and setting progress of the song if available
        // this condition when satisfied, is coming from songList screen on clicking of any song
        // whose progress is non-zero but is not 100% already, meaning song was paused midway and
        // user is re-opening it to continue from there.
        if (songObj.getCurrSongProgress() > 0 && songObj.getCurrSongProgress() < 100)
        {
            // updating all other songs progress
            Song.updateAllOtherSongProgressToZero(songObj.getPk());
            //Setting seekbar progress
            songSeekBar.setProgress(songObj.getCurrSongProgress());

            // Dividing by 100f keeps the fraction; an integer division would give 0 for every
            // percent below 100.
            float progressPercent = (songObj.getCurrSongProgress() / 100f);
            //checking and setting remaining song duration time in (string format MM:ss)
            int totalSongDuration = songObj.getTotalSongDuration();
            if (totalSongDuration != 0)
            {
                durationSeconds = totalSongDuration;
                int secondsRemaining = durationSeconds - (int) (progressPercent * durationSeconds);
                String time = String.format("%02d:%02d", GetTimeMinutesPart(secondsRemaining),
                        (int) GetTimeSecondsPart(secondsRemaining));
                remainingSongDurationTextLabel.setText("-" + time);
            }
            else
            {
                totalSongDurationTextLabel.setText("");
                remainingSongDurationTextLabel.setText("");
            }
        }
    }



    //Method to set Seekbar listener, this listener keep track of user action on seekbbar
    private void setSeekBarListener()
    {
        // The listener pauses and stops both tracks on every user drag, moves them to the new
        // position and decides whether to resume, so a drag never leaves the two tracks at
        // different times.
        songSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener()
        {
            // Holds the target second only while one change is handled and is set back to -1 at
            // the end.
            int seekDurationSeconds = -1;

            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, float progressPercent,
                                          boolean fromUser)
            {
                // Acts only when the change reports fromUser, which separates drags from the
                // setProgress calls this class makes.
                if (fromUser)
                {
                    //seeking to the end resets the song to the beginning
                    if(progressPercent >= 100.0f)
                    {
                        // Dragging to the end rewinds instead of finishing; clearing the token
                        // means the next play press goes back to the server.
                        songObj.ClearToken();
                        isPaused = true;
                        playerStereo.Pause();
                        player3D.Pause();

                        // Stop follows Pause, and the loop waits until both players report stopped
                        // before anything seeks.
                        playerStereo.Stop();
                        player3D.Stop();
                        while (!playerStereo.IsStopped() || !player3D.IsStopped())
                        {
                        }

                        //clear Flag for turning on and off the screen
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        // Stored progress and elapsed time drop to zero, so reopening this song
                        // starts from the beginning.
                        Song.updateCurrentSongProgress(songObj.getPk(), 0, 0);
                        playerStereo.SeekToTimeSeconds(0);
                        player3D.SeekToTimeSeconds(0);
                        songSeekBar.setProgress(0);
                        playButton.setImageResource(R.drawable.iconplay);
                    }
                    else
                    {
                        // Percent to seconds with truncation, e.g. 25% of 200 s gives 50, and
                        // 33.3% of 200 s gives 66.
                        seekDurationSeconds = (int) ((progressPercent / 100) * durationSeconds);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        playerStereo.Pause();
                        player3D.Pause();

                        playerStereo.Stop();
                        player3D.Stop();

                        while (!playerStereo.IsStopped() || !player3D.IsStopped())
                        {
                        }

                        //update seek position on both players
                        playerStereo.SeekToTimeSeconds(seekDurationSeconds);
                        // Both players seek to the same second and the loop waits for both. The
                        // new integer percent and the stereo player's elapsed time are then
                        // stored, and play resumes only if the song holds a token and the user had
                        // not paused.
                        player3D.SeekToTimeSeconds(seekDurationSeconds);

                        //wait for the seek to happen
                        while (!playerStereo.IsReady() || !player3D.IsReady())
                        {
                        }

                        //seek position update to DB
                        Song.updateCurrentSongProgress(songObj.getPk(),
                                (int) progressPercent, playerStereo.GetElapsedTimeSeconds());

                        //reset flag for turning on and off screen
                        if(songObj.HasToken() && !isPaused)
                        {
                            //UnPause if token is available
                            playerStereo.Unpause();
                            player3D.Unpause();
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }

                    // Resetting here means the next change always computes a fresh target.
                    seekDurationSeconds = -1;
                }
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar)
            {
                Log.d("Main", "onStopTrackingTouch");
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar)
            {
                Log.d("Main", "onStartTrackingTouch");
            }
        } );

    }

    /**
     * Looks up every view and sets its font and listeners. It then renders shuffle, repeat and the
     * stereo/3D choice from the user record and fills in the song details.
     */
    private void initUI()
    {
        listMusicIcon = findViewById(R.id.listMusicIcon);
        listMusicIcon.setOnClickListener(this);

        //Bottom menu view
        stereoTextLabel = findViewById(R.id.stereoTextLabel);
        stereoTextLabel.setTypeface(AppUtils.texGyreHerosRegularWebFont(mContext));

        immersiveTextLabel = findViewById(R.id.immersiveTextLabel);
        immersiveTextLabel.setTypeface(AppUtils.texGyreHerosRegularWebFont(mContext));

        songNameText = findViewById(R.id.songNameText);
        songNameText.setTypeface(AppUtils.texGyreHerosBoldWebFont(mContext));

        songDescText = findViewById(R.id.songDescText);
        songDescText.setTypeface(AppUtils.texGyreHerosRegularWebFont(mContext));

        totalCountLeftTextLabel = findViewById(R.id.totalCountLeftTextLabel);
        totalCountLeftTextLabel.setTypeface(AppUtils.texGyreHerosRegularWebFont(mContext));

        remainingSongDurationTextLabel = findViewById(R.id.remainingSongDurationTextLabel);
        remainingSongDurationTextLabel.setTypeface(AppUtils.texGyreHerosRegularWebFont(mContext));

        totalSongDurationTextLabel = findViewById(R.id.totalSongDurationTextLabel);
        totalSongDurationTextLabel.setTypeface(AppUtils.texGyreHerosRegularWebFont(mContext));


        //setting updated Count in totalCountLeftTextLabel
        String count = (userObj.getPlayCount() < 100 ? "0" : "") + String.valueOf(userObj.getPlayCount());
        // Counts below 100 got one leading zero above, e.g. 42 shows 042 and 7 shows 07; anything
        // below 1 is replaced by just 0.
        if (userObj.getPlayCount() < 1)
        {
            count = String.valueOf(0);
        }
        totalCountLeftTextLabel.setText(count);


        tokenTextLabel = findViewById(R.id.tokenTextLabel);
        tokenTextLabel.setTypeface(AppUtils.texGyreHerosRegularWebFont(mContext));

        playButton = findViewById(R.id.playButton);
        playButton.setImageResource(R.drawable.iconplay);
        playButton.setOnClickListener(this);
        //setting press condition of play button to false, to implement Play and Pause logic
        isPaused = true;
        // Two extra views act as play buttons and take the same onClick path as playButton.
        findViewById(R.id.centerPlay1).setOnClickListener(this);
        findViewById(R.id.centerPlay2).setOnClickListener(this);

        nextFastForwardButton = findViewById(R.id.nextFastForwardButton);
        nextFastForwardButton.setOnClickListener(this);

        shuffleButton = findViewById(R.id.shuffleButton);
        shuffleButton.setOnClickListener(this);


        previousFastForwardButton = findViewById(R.id.previousFastForwardButton);

        // The previous button has its own listener instead of onClick, so it repeats the validity
        // check and splits single clicks (restart) from double clicks (previous song).
        previousFastForwardButton.setOnClickListener(new DoubleClickListener()
        {
        @Override
        public void onSingleClick(View v)
        {
            //Check app validity flag
            boolean isAppInvalid = AppUtils.checkAppValidity();

            //if demo time expired
            if (isAppInvalid)
            {
                String titleStr = "Failed to play song because";
                String messageDescStr = "the RSong demo has expired.";
                AppUtils.showCustomAlertDialogForCloseApp(titleStr, messageDescStr,
                        false, mContext, mActivity);
                return;
            }

            restartCurrentSong(v);
        }

        @Override
        public void onDoubleClick(View v)
        {
            //Check app validity flag
            boolean isAppInvalid = AppUtils.checkAppValidity();

            //if demo time expired
            if (isAppInvalid)
            {
                String titleStr = "Failed to play song because";
                String messageDescStr = "the RSong demo has expired.";
                AppUtils.showCustomAlertDialogForCloseApp(titleStr, messageDescStr,
                        false, mContext, mActivity);
                return;
            }

            goToPreviousSong(v);
        }

        });

        repeatButton = findViewById(R.id.repeatButton);
        repeatButton.setOnClickListener(this);


        songImage = findViewById(R.id.songImage);
        songSeekBar = findViewById(R.id.songSeekBar);


        stereoLayout = findViewById(R.id.stereoLayout);
        stereoLayout.setOnClickListener(this);
        inLayout = findViewById(R.id.inLayout);
        inLayout.setOnClickListener(this);

        checkAndRenderShuffleModeUI();
        checkAndRenderRepeatModeUI();
        checkAndRenderBottomUserSelection();
        setSongDetails();
    }


    /**
     * A single click on previous, behind the validity check: restarts the song, or in its first
     * second goes to the previous one.
     */
    void restartCurrentSong(View v)
    {
        // if less than a second has elapsed, behave like a double click
        if (songObj.getCurrElapsedTime() < 1)
        {
            // A song under one second in counts as not started, so a single click behaves like a
            // double click.
            goToPreviousSong(v);
            return;
        }

        //set flag
        songObj.ClearToken();

        //on First click of previous button, if it was in a running/pause state, we will start the
        //song from beginning rather from going to previous track

        v.startAnimation(buttonClick);
        //checking flag of playCount if song enable to play return pressed
        if(userObj.getPlayCount() < 1)
        {
            // With no plays left, the download message appears and neither the position nor the
            // song changes.
            String title = Constants.playCountOverToDownloadLine1;
            String message = Constants.playCountOverToDownloadLine2;
            AppUtils.showCustomAlertDialog(title, message, true, mContext, mActivity);
            return;
        }

        // The bar resets before either branch below. The token was already cleared, so playing
        // again after this needs the server.
        songSeekBar.setProgress(0);

        // Zero elapsed percent at the player means nothing has played, so the click moves to the
        // previous song instead of restarting.
        if(playerStereo.GetElapsedTimeSeconds() * 100.0f / durationSeconds <= 0)
        {
            performPreviousClickAction();
            return;
        }

        // Rewinds both tracks to 0 s in the players and in storage, then waits for both seeks.
        playerStereo.Pause();
        player3D.Pause();

        //Clear Flag to turn off and on screen
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Song.updateCurrentSongProgress(songObj.getPk(), 0, 0);
        playerStereo.SeekToTimeSeconds(0);
        player3D.SeekToTimeSeconds(0);

        //wait for the seek to finish
        while (!playerStereo.IsReady() || !player3D.IsReady())
        {
        }

        // A song that was playing, with a network available, asks the server for a new play, which
        // calls Play on success; otherwise the play icon shows and the song waits at 0 s.
        if(!isPaused && NetworkUtils.getConnectivityStatus(mContext) != 0)
        {
            //update the count on server
            decrementSongPlaybackCountOnServer(userObj, songObj.getPk());
        }
        else
        {
            playButton.setImageResource(R.drawable.iconplay);
        }
    }


    /**
     * A double click on previous, behind the validity check: goes to the previous song.
     */
    void goToPreviousSong(View v)
    {
        //set flag
        songObj.ClearToken();

        // a double click goes to the previous song
        v.startAnimation(buttonClick);
        //checking flag of playCount if song enable to play return pressed
        if(userObj.getPlayCount() < 1)
        {
            String title = Constants.playCountOverToDownloadLine1;
            String message = Constants.playCountOverToDownloadLine2;
            AppUtils.showCustomAlertDialog(title, message, true, mContext, mActivity);
            return;
        }

        // Only the bar is reset here; performPreviousClickAction picks the song and reloads the
        // streams.
        songSeekBar.setProgress(0);

        performPreviousClickAction();
    }


    private void setSongDetails()
    {
        //song name
        String songName = AppUtils.songName(songObj);
        // Name and artist are looked up through AppUtils from the song record.
        songNameText.setText(songName);

        //song description
        String artist = AppUtils.artistName(songObj);
        songDescText.setText(artist);

        //load image urls
        String songImageUrl = AppUtils.getSongImageUrl(songObj);
        // Picasso shows the default image while loading and when the URL fails, cropped to fill
        // the view.
        Picasso.get().load(songImageUrl)
                .placeholder(R.drawable.defaultimg)
                .error(R.drawable.defaultimg)
                .centerCrop().fit().into(songImage);
    }

    /**
     * Reads the saved stereo/3D choice and applies it to both the colours and the player focus.
     */
    private void checkAndRenderBottomUserSelection()
    {
        isStereoSelected = userObj.isStereoSelected();
        highLightBottomOption();
    }
    /**
     * Loads repeat from the user record into the field and picks the glowing icon when it is on;
     * after a toggle, this leaves the field matching what the record reports.
     */
    private void checkAndRenderRepeatModeUI()
    {
        isRepeatSongModeOn = userObj.isRepeatSongOn();
        if(isRepeatSongModeOn)
        {
            repeatButton.setImageResource(R.drawable.iconrepeatglow);
        }
        else
        {
            repeatButton.setImageResource(R.drawable.iconrepeat);
        }
    }
    /**
     * Same as repeat, for shuffle: field from the user record, then the glowing or plain icon.
     */
    private void checkAndRenderShuffleModeUI()
    {
        isShuffleModeOn = userObj.isShuffleOn();
        if(isShuffleModeOn)
        {
            shuffleButton.setImageResource(R.drawable.iconshuffleglow);
        }
        else
        {
            shuffleButton.setImageResource(R.drawable.iconshuffle);
        }

    }


    /**
     * Every control wired to this listener is blocked when the demo has expired: the closing
     * dialog appears and nothing else runs.
     */
    @Override
    public void onClick(View v)
    {
        //Check app validity flag
        boolean isAppInvalid = AppUtils.checkAppValidity();

        //if demo time expired
        if(isAppInvalid)
        {
            String titleStr = "Failed to play song because";
            String messageDescStr = "the RSong demo has expired.";
            AppUtils.showCustomAlertDialogForCloseApp(titleStr, messageDescStr,
                    false, mContext, mActivity);
            return;
        }

        onPlayerClick(v);
    }


    /**
     * Routes by view id; only the play controls, next and the list icon touch playback, the rest
     * only store and redraw settings.
     */
    void onPlayerClick(View v)
    {
        switch (v.getId())
        {
            case R.id.centerPlay1:
            case R.id.centerPlay2:
            case R.id.playButton:
                // Without a token, starting needs the server, so when offline the user only sees
                // the error dialog.
                if(!songObj.HasToken() && NetworkUtils.getConnectivityStatus(mContext) == 0)
                {
                    String title = Constants.resumeSongPlayingInOfflineErrorMsg1;
                    String message = Constants.resumeSongPlayingInOfflineErrorMsg2;
                    AppUtils.showCustomAlertDialog(title, message, true, mContext, mActivity);
                    return;
                }

                // Pausing is local: no server call, the token stays, and the screen may sleep
                // again.
                if (!isPaused)
                {
                    playerStereo.Pause();
                    player3D.Pause();
                    playButton.setImageResource(R.drawable.iconplay);
                    isPaused = true;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else
                {
                    //if token is available and playing midway
                    if (songObj.HasToken() &&
                            (songObj.getCurrSongProgress() > 0 && songObj.getCurrSongProgress() < 100))
                    {
                        // A song with a token that is paused between 0 and 100 percent resumes
                        // locally without another server call.
                        playerStereo.Unpause();
                        player3D.Unpause();
                        playButton.setImageResource(R.drawable.iconpause);
                        isPaused = false;
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                    }

                    //we will make api call is connectivity status
                    if(NetworkUtils.getConnectivityStatus(mContext) != 0)
                    {
                        // Otherwise a new play is requested, and Play is only called in the
                        // response. With a token, no network and progress at 0 or 100, neither
                        // branch runs and nothing changes.
                        decrementSongPlaybackCountOnServer(userObj, songObj.getPk());
                    }
                }

                break;

            // The stereo/3D choice is stored on the user and applied at once through
            // highLightBottomOption.
            case R.id.stereoLayout:
                isStereoSelected = true;
                User.updateIsStereoSelectedFlag(userObj.getPk(), isStereoSelected);
                highLightBottomOption();
                break;

            case R.id.inLayout:
                isStereoSelected = false;
                User.updateIsStereoSelectedFlag(userObj.getPk(), isStereoSelected);
                highLightBottomOption();
                break;

            // Toggle, store, then re-render, which reloads the field from the user record.
            case R.id.repeatButton:
                isRepeatSongModeOn = !isRepeatSongModeOn;
                User.updateRepeatModeState(userObj.getPk(), isRepeatSongModeOn);
                checkAndRenderRepeatModeUI();
                break;

            case R.id.shuffleButton:
                isShuffleModeOn = !isShuffleModeOn;
                User.updateShuffleModeState(userObj.getPk(), isShuffleModeOn);
                checkAndRenderShuffleModeUI();
                break;

            case R.id.listMusicIcon:
                redirectSongListing();
                break;

            // Next needs at least one remaining play; it resets this song's stored progress and
            // token before choosing the following song.
            case R.id.nextFastForwardButton:
                //checking flag of playCount if song enable to play return pressed
                if(userObj.getPlayCount() < 1)
                {
                    String title = Constants.playCountOverToDownloadLine1;
                    String message = Constants.playCountOverToDownloadLine2;
                    AppUtils.showCustomAlertDialog(title, message, true, mContext, mActivity);
                    return;
                }

                Song.updateCurrentSongProgress(songObj.getPk(), 0, 0);
                v.startAnimation(buttonClick);
                songSeekBar.setProgress(0);

                songObj.ClearToken();

                performNextClickAction();
                break;

            default:
                break;
        }

    }


    /**
     * Gives player focus to the selected track and takes it from the other, and swaps the two
     * background and text colour pairs so the selected option stands out.
     */
    private void highLightBottomOption()
    {
        if (isStereoSelected)
        {
            playerStereo.SetFocus(true);
            player3D.SetFocus(false);

            stereoLayout.setBackgroundColor(Color.parseColor("#294647"));
            stereoTextLabel.setTextColor(Color.parseColor("#ffffff"));
            inLayout.setBackgroundColor(Color.parseColor("#1b2b2d"));
            immersiveTextLabel.setTextColor(Color.parseColor("#8d9596"));
        }
        else
        {
            playerStereo.SetFocus(false);
            player3D.SetFocus(true);

            stereoLayout.setBackgroundColor(Color.parseColor("#1b2b2d"));
            stereoTextLabel.setTextColor(Color.parseColor("#8d9596"));
            inLayout.setBackgroundColor(Color.parseColor("#294647"));
            immersiveTextLabel.setTextColor(Color.parseColor("#ffffff"));
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed and handled like the list icon, so the players are released before the
        // song list opens.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            redirectSongListing();
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }


    // control gets here when
    // 1. user clicks back button from phone
    // 2. user clicks the list icon from this layout
    // 3. the audio streams could not be set
    private void redirectSongListing()
    {
        // set activeInputStream to null so we can reuse the objects of new songObject selected
        activeInputStreamStereo = null;
        // Marks the song paused and removes the polling loop first, so no tick touches the players
        // after they are deinitialized.
        isPaused = true;
        // Remove all the callbacks from handler
        if (seekBarHandler != null)
            seekBarHandler.removeCallbacksAndMessages(null);

        // Pause, Stop, then Deinitialize on both players, in that order; this activity does not
        // use them again.
        playerStereo.Pause();
        player3D.Pause();

        // library function to stop audio completely
        playerStereo.Stop();
        player3D.Stop();

        // library function to free up native resources the library uses
        playerStereo.Deinitialize();
        player3D.Deinitialize();

        //clearing Flag
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Opens the song list with a slide and finishes this activity once the transition ends.
        Intent intent = new Intent(mContext, SongListActivity.class);
        startActivity(intent);

        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        finishAfterTransition();
    }


    /**
     * Writes durationSeconds as MM:SS into the total label, e.g. 61 becomes 01:01.
     */
    private void setTotalSongDuration()
    {
        String time = String.format("%02d:%02d", GetTimeMinutesPart(durationSeconds),
                (int) GetTimeSecondsPart(durationSeconds));
        totalSongDurationTextLabel.setText(time);
    }


    /**
     * Leaving the screen pauses both tracks and shows the play icon.
     */
    @Override
    protected void onPause()
    {
        // make sure the phone goes back to sleep after paused
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isPaused = true;

        playerStereo.Pause();
        player3D.Pause();

        playButton.setImageResource(R.drawable.iconplay);

        super.onPause();
    }

    /**
     * Clears the keep-screen-on flag and removes pending polling callbacks so no tick runs after
     * destruction.
     */
    @Override
    protected void onDestroy()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activeInputStreamStereo = null;
        isPaused = true;
        //Remove all the callbacks from handler
        if (seekBarHandler != null)
            seekBarHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    // Call Handler to change the song progress to show changes in Progress bar
    public void setAndRunHandler()
    {
        // The first tick comes after DELAY_FACTOR_1 ms, then one every DELAY_FACTOR_2 ms; both are
        // 100 ms.
        long DELAY_FACTOR_1 = 100L;
        long DELAY_FACTOR_2 = 100L;
        // The Handler is created inside runOnUiThread, so it binds to the main looper and each
        // tick can update views.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Replaces any earlier handler in the field; callers remove the old callbacks
                // before calling again.
                seekBarHandler = new Handler();
                seekBarHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        //check for elapsed to duration percent
                        float progressPercent = playerStereo.GetElapsedTimeSeconds() * 100.0f / durationSeconds;
                        // Percent is the stereo player's elapsed seconds over durationSeconds,
                        // e.g. 50 s of 200 s gives 25. It is stored each tick with the elapsed
                        // time, so reopening the song resumes from here.
                        songSeekBar.setProgress(progressPercent);
                        Song.updateCurrentSongProgress(songObj.getPk(), (int)progressPercent,
                                playerStereo.GetElapsedTimeSeconds());

                        // Below 100 percent only the remaining-time label changes.
                        if(progressPercent < 100.0f)
                        {
                            // Remaining time uses the player's own duration rather than
                            // durationSeconds, e.g. 200 - 50 = 150 s, shown as -02:30.
                            int secondsRemaining = playerStereo.GetDurationSeconds() - (int) playerStereo.GetElapsedTimeSeconds();
                            String time = String.format("%02d:%02d", GetTimeMinutesPart(secondsRemaining),
                                    (int) GetTimeSecondsPart(secondsRemaining));
                            remainingSongDurationTextLabel.setText("-" + time);
                        }
                        else
                        {
                            // At 100 percent or more the full length shows, stored progress and
                            // the bar reset, and the end-of-song handling runs.
                            String time = String.format("%02d:%02d", GetTimeMinutesPart(durationSeconds),
                                    (int) GetTimeSecondsPart(durationSeconds));
                            remainingSongDurationTextLabel.setText("-" + time);

                            Song.updateCurrentSongProgress(songObj.getPk(), 0, 0);
                            songSeekBar.setProgress(0);
                            performOnCompletionAction();
                        }
                        // The runnable reposts itself every tick, including after completion,
                        // until its callbacks are removed.
                        seekBarHandler.postDelayed(this, DELAY_FACTOR_2);

                    }
                }, DELAY_FACTOR_1);
            }
        });
    }


    /**
     * Stops both tracks and rewinds them to 0 s, waiting for both. With repeat on and a network it
     * asks the server for another play, which calls Play on success; otherwise isPaused and the
     * icon come from the stereo player. It never moves to another song.
     */
    private void performOnCompletionAction()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        playerStereo.Pause();
        player3D.Pause();

        playerStereo.Stop();
        player3D.Stop();

        playerStereo.SeekToTimeSeconds(0);
        player3D.SeekToTimeSeconds(0);

        //wait for the seek to happen
        while (!playerStereo.IsReady() || !player3D.IsReady())
        {
        }

        //Check for repeat song button status before going to other song
        if (isRepeatSongModeOn && NetworkUtils.getConnectivityStatus(mContext) != 0)
        {
            decrementSongPlaybackCountOnServer(userObj, songObj.getPk());
        }
        else
        {
            isPaused = playerStereo.IsPaused();
            if(isPaused)
            {
                playButton.setImageResource(R.drawable.iconplay);
            }
            else
            {
                playButton.setImageResource(R.drawable.iconpause);
            }
        }
    }


    /**
     * Pauses and stops polling, then either ends with the play-count dialog when no plays remain,
     * or loads the next song, rewinds it and restarts the polling loop.
     */
    private void performNextClickAction()
    {
        playerStereo.Pause();
        player3D.Pause();

        //clear screen on flag
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Remove all the callbacks from handler for previous song
        if (seekBarHandler != null)
            seekBarHandler.removeCallbacksAndMessages(null);

        // if remaining count is 0 then we cant play songs
        if (userObj.getPlayCount() == 0)
        {
            // Only exactly zero is checked here; the callers already refuse counts below 1.
            playerStereo.Stop();
            player3D.Stop();
            String title = Constants.playCountOverLine1;
            String message = Constants.playCountOverLine2;
            AppUtils.showCustomAlertDialog(title, message, false, mContext, mActivity);
            return;
        }

        // selecting new song
        Song tempSong = songObj;
        Song song = null;

        //if shuffle flag is ok
        if (isShuffleModeOn)
        {
            // In shuffle mode a null result keeps the current song, which is then just rewound.
            song = Song.getSongInShuffledManner(songObj, userObj);
            if(song != null)
            {
                songObj = song;
            }
        }
        else
        {

            song = Song.getNextSongInLinearManner(songObj, userObj);
            if(song != null)
            {
                // if no new song returned, then this must be the last song, and we set the first song
                // i.e. default song to be played again
                if (song.getPk().equalsIgnoreCase(songObj.getPk()))
                {
                    // A linear lookup that returns the same key, compared ignoring case, marks the
                    // end of the list and wraps to the first downloaded song.
                    songObj = Song.getFirstDownloadedSong(userObj.getPk());
                }
                else
                {
                    songObj = song;
                }
            }
        }

        // if the old song and the new song is different only then we execute the following code
        if (tempSong != songObj)
        {
            // code to change input stream
            initCurrentSong();
            // Reached when songObj is a different object than before, a reference test rather than
            // a key test. initCurrentSong has just replaced gFileStreams, so both players get the
            // new song's streams.
            playerStereo.SetStream(gFileStreams[0]);
            player3D.SetStream(gFileStreams[1]);

            // get duration in seconds
            durationSeconds = playerStereo.GetDurationSeconds();
            checkAndSetSongDuration();
        }
        else
        {
            // Our old song is the new song
            playerStereo.SeekToTimeSeconds(0);
            player3D.SeekToTimeSeconds(0);
        }

        //wait for the seek to finish
        while (!playerStereo.IsReady() || !player3D.IsReady())
        {
        }

        //decrement the play count on the server only if playback was running
        if(!isPaused && NetworkUtils.getConnectivityStatus(mContext) != 0)
        {
            // After the loop has waited for both players, a song that was playing asks the server
            // for a play of the new song, which starts it on success; a paused song just shows the
            // play icon.
            decrementSongPlaybackCountOnServer(userObj, songObj.getPk());
        }
        else
        {
            playButton.setImageResource(R.drawable.iconplay);
        }
        // Polling restarts for the new song; the old loop was removed at the start of the method.
        setAndRunHandler();
    }

    /**
     * Mirrors performNextClickAction, but moves backward and wraps from the first song to the last
     * downloaded one.
     */
    private void performPreviousClickAction()
    {
        playerStereo.Pause();
        player3D.Pause();

        //screen on off flag clear
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Remove all the callbacks from handler for previous song
        if (seekBarHandler != null)
            seekBarHandler.removeCallbacksAndMessages(null);

        // Unlike next, the current song's stored progress resets before the count check, and a
        // zero count also marks the player paused.
        Song.updateCurrentSongProgress(songObj.getPk(), 0, 0);

        // if remaining count is 0 then we can't play songs
        if (userObj.getPlayCount() == 0)
        {
            isPaused = true;
            playerStereo.Stop();
            player3D.Stop();
            String title = Constants.playCountOverLine1;
            String message = Constants.playCountOverLine2;
            AppUtils.showCustomAlertDialog(title, message, false, mContext, mActivity);
            return;
        }

        // selecting new song
        Song tempSong = songObj;
        Song song = null;
        if (isShuffleModeOn)
        {
            song = Song.getSongInShuffledManner(songObj, userObj);
            if(song != null)
            {
                songObj = song;
            }
        }
        else
        {

            song = Song.getPreviousSongInLinearManner(songObj, userObj);
            if(song != null)
            {
                // if no new song returned, then this must be the first song, and we set the last song
                // i.e. default song to be played  again
                if (song.getPk().equalsIgnoreCase(songObj.getPk()))
                {
                    // Same key means the start of the list, so it wraps to the entry at the
                    // last-downloaded index in the user's song list, keeping the current song if
                    // that entry is null.
                    Song lastDownloadedSong = Song.getAllSongs(userObj.getPk())
                            .get(Song.getLastDownloadedSongRealmIndex(userObj.getPk()));
                    if (lastDownloadedSong != null)
                        songObj = lastDownloadedSong;
                }
                else
                {
                    songObj = song;
                }
            }
        }

        // if the old song and the new song is different only then we execute the following code
        if (tempSong != songObj)
        {
            // code to change input stream
            initCurrentSong();
            // Same reload as in next: the new streams from initCurrentSong, then the new duration
            // and labels.
            playerStereo.SetStream(gFileStreams[0]);
            player3D.SetStream(gFileStreams[1]);

            // get duration in seconds
            durationSeconds = playerStereo.GetDurationSeconds();
            checkAndSetSongDuration();
        }
        else
        {
            // Our old song is the new song
            playerStereo.SeekToTimeSeconds(0);
            player3D.SeekToTimeSeconds(0);
        }

        //wait for the seek to finish
        while (!playerStereo.IsReady() || !player3D.IsReady())
        {
        }

        //decrement the play count on the server only if playback was running
        if(!isPaused && NetworkUtils.getConnectivityStatus(mContext) != 0)
        {
            decrementSongPlaybackCountOnServer(userObj, songObj.getPk());
        }
        else
        {
            playButton.setImageResource(R.drawable.iconplay);
        }
        setAndRunHandler();
    }


    /**
     * Refreshes the details and opens the song's two files into a fresh two-slot gFileStreams,
     * stereo at 0 and 3D at 1, then zeroes the stored progress of every other song.
     */
    private void initCurrentSong()
    {
        setSongDetails();
        try
        {
            // A new array on each call means the static field always holds the current song's
            // streams, never a mix of two songs.
            gFileStreams = new InputStream[2];

            // initializing stereo track
            String songFilePath = songObj.getPk() + "_Stereo.izr";
            // Files live in the app's external files directory as <pk>_Stereo.izr and <pk>_3D.izr.
            String izrFilePath = mContext.getExternalFilesDir(null) + "/" + songFilePath;
            File izrFile = new File(izrFilePath);
            // A missing file leaves its slot null, which later makes SetStream receive null for
            // that track.
            if (izrFile.exists())
            {
                gFileStreams[0] = new FileInputStream(izrFile);
            }

            // initializing 3D track
            String songFilePathIN = songObj.getPk() + "_3D.izr";
            String izrFilePathIN = mContext.getExternalFilesDir(null) + "/" + songFilePathIN;
            File izrFileIN = new File(izrFilePathIN);
            if (izrFileIN.exists())
            {
                gFileStreams[1] = new FileInputStream(izrFileIN);
            }
        }
        catch (IOException e)
        {
            // An open failure is only printed; streams opened before it stay in the array.
            e.printStackTrace();
        }

        //update all other song progress to  ZERO
        Song.updateAllOtherSongProgressToZero(songObj.getPk());
    }

    /**
     * Whole minutes by integer division, e.g. 205 gives 3.
     */
    private long GetTimeMinutesPart(int totalSeconds)
    {
        return totalSeconds / 60;
    }
    /**
     * Seconds left over after whole minutes, e.g. 205 - 3 * 60 = 25, returned as a float that
     * callers cast to int.
     */
    private float GetTimeSecondsPart(int totalSeconds)
    {
        long minsPart = GetTimeMinutesPart(totalSeconds);
        return totalSeconds - minsPart * 60;
    }


    //Method to decrement count from Server
    public void decrementSongPlaybackCountOnServer(final User userObj, final String songPk)
    {
        // Both callbacks move their work onto the UI thread with runOnUiThread before touching
        // views, players or the window.
        ImmersionService immersionService = new ImmersionService();
        immersionService.decrementTokenCount(userObj.getPk(), songPk, new ResponseCallback()
        {
            @Override
            public void onFailure(IOException e)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // On a network failure the song resets to 0, both players stop, and the
                        // offline message shows. The token is not set, so the next play press
                        // tries the server again.
                        Song.updateCurrentSongProgress(songObj.getPk(), 0, 0);
                        isPaused = true;
                        playerStereo.Pause();
                        player3D.Pause();

                        playerStereo.Stop();
                        player3D.Stop();
                        playButton.setImageResource(R.drawable.iconplay);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        String title = Constants.resumeSongPlayingInOfflineErrorMsg1;
                        String message = Constants.resumeSongPlayingInOfflineErrorMsg2;
                        AppUtils.showCustomAlertDialog(title, message, true, mContext, mActivity);
                    }
                });
            }


            @Override
            public void onResponse(Response response)
            {
                try
                {
                    // Only a success status parses the body; reading the body string can throw the
                    // IOException caught at the end.
                    if (NetworkOperation.IsHttpSuccess(response.code()))
                    {
                        final String res = response.body().string();
                        try
                        {
                            // playCount is read as a string and parsed again as its own JSON
                            // object, whose current field is the new remaining count; a JSON error
                            // is only printed and nothing changes on screen.
                            String playCount  = (new JSONObject(res)).getString("playCount");
                            final int playbackCount = (new JSONObject(playCount)).getInt("current");

                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The new count is stored on the user before being read back
                                    // for display.
                                    User.updateSongPlayCount(userObj.getPk(), playbackCount);
                                    // Same display rule as in initUI: one leading zero below 100,
                                    // e.g. 5 shows 05, and below 1 just 0.
                                    String count = String.valueOf(userObj.getPlayCount());
                                    if (userObj.getPlayCount() < 100)
                                    {
                                        count = "0" + count;
                                    }
                                    // With no plays left the dialog appears and nothing plays;
                                    // otherwise both players start, the song gets its token, and
                                    // the screen is kept on.
                                    if (userObj.getPlayCount() < 1)
                                    {
                                        count = String.valueOf(0);
                                        String title = Constants.playCountOverLine1;
                                        String message = Constants.playCountOverLine2;
                                        AppUtils.showCustomAlertDialog(title, message, true, mContext, mActivity);
                                    }
                                    else
                                    {
                                        playerStereo.Play();
                                        player3D.Play();
                                        playButton.setImageResource(R.drawable.iconpause);
                                        songObj.SetToken();

                                        //flag set to prevent lock and unlock phone
                                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    }
                                    totalCountLeftTextLabel.setText(count);

                                    // Whichever branch ran, isPaused and the icon are then taken
                                    // from the stereo player itself.
                                    isPaused = playerStereo.IsPaused();
                                    if(isPaused)
                                    {
                                        playButton.setImageResource(R.drawable.iconplay);
                                    }
                                    else
                                    {
                                        playButton.setImageResource(R.drawable.iconpause);
                                    }
                                }
                            });
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // Any non-success status resets the song, stops and deinitializes both
                        // players, and shows the token-update error.
                        Log.d(TAG, "decrementSongPlaybackCountOnServer ERROR : " + response.code());
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Song.updateCurrentSongProgress(songObj.getPk(), 0, 0);
                                playButton.setImageResource(R.drawable.iconplay);
                                isPaused = true;
                                playerStereo.Pause();
                                player3D.Pause();

                                playerStereo.Stop();
                                player3D.Stop();

                                // After Deinitialize the players get no new streams on this
                                // screen.
                                playerStereo.Deinitialize();
                                player3D.Deinitialize();

                                //clearing screen flag to on and off
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                                String title = Constants.errorWhileUpdatingTokenLine1;
                                String message = Constants.errorWhileUpdatingTokenLine2;
                                AppUtils.showCustomAlertDialog(title, message, false, mContext, mActivity);
                            }
                        });
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
}
