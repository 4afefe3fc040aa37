/*
 * Activity that plays the video at the "url" intent extra in a VideoView, locked to landscape.
 * Playback starts and loops once the media is prepared, and a tap toggles pause and play. Without
 * a url extra it finishes at once.
 */
package tt.butterfly.amicus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

public class VideoPlayer extends Activity
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    private VideoView mVideoView;
    private boolean isPrepared = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.video_player);
        String uriStr = null;
        Intent i = getIntent();
        uriStr = i.getStringExtra("url");
        if (uriStr == null) {
            finish();
            return;
        }
        mVideoView = findViewById(R.id.videoView);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setVideoURI(Uri.parse(uriStr));
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only when the finger lifts and consumes every touch. Resuming waits for
                // isPrepared, which onPrepared sets, so an early tap does nothing.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mVideoView.isPlaying()) {
                        mVideoView.pause();
                    } else if (isPrepared) {
                        mVideoView.start();
                    }
                }
                return true;
            }
        });

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    }

    /**
     * Stops playback before finishing the activity, keeping the landscape lock while it closes.
     */
    public void stopPlaying() {
        mVideoView.stopPlayback();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        finish();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPrepared = true;
        // Starts playback as soon as the media is ready, then loops it, so the clip repeats until
        // stopPlaying or the user leaves.
        if (!mp.isPlaying()) mp.start();
        mp.setLooping(true);
    }

}
