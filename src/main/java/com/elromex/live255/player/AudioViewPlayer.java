/*
 * Lets many AudioView widgets share one MediaPlayer, with at most one of them playing. bindView
 * tags each view with its URL, sets its state from playingUrl and attaches a click listener. A
 * click always stops current playback, then starts preparing the clicked URL unless that view was
 * the one playing. Completion and stopping both return the playing view to STOPPED.
 * Callback.onStart fires just before playback starts.
 */
package com.elromex.live255.player;

import android.media.MediaPlayer;
import android.view.View;

import com.elromex.live255.widget.AudioView;

import java.io.IOException;

public class AudioViewPlayer {
    private MediaPlayer player;

    private String playingUrl;
    /**
     * The view last bound or clicked for playingUrl. It receives the STOPPED state when playback
     * ends.
     */
    private AudioView playingAudioView;

    private Callback callback;

    public AudioViewPlayer() {
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                resetPlayingAudioViewState();
            }
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void stopPlayerAndResetAudioViewState() {
        player.stop();
        resetPlayingAudioViewState();
    }

    public void releaseAudioPlayer() {
        player.release();
    }

    public void bindView(final AudioView audioView, String url) {
        audioView.setTag(url);

        // A view rebound to the playing URL, for example a reused row, becomes the one updated
        // when playback stops. url must not be null here.
        if (url.equals(playingUrl)) {
            playingAudioView = audioView;
            audioView.setState(AudioView.State.PLAYING);
        } else {
            audioView.setState(AudioView.State.STOPPED);
        }

        audioView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Computed before stopping, because the stop clears playingUrl through
                // resetPlayingAudioViewState.
                boolean isPlayingAudioView = audioView.getTag().equals(playingUrl);

                stopPlayerAndResetAudioViewState();

                // Clicking the view that is playing only stops it, which acts as a toggle.
                if (!isPlayingAudioView) {
                    try {
                        audioView.setState(AudioView.State.PREPARING);
                        playingAudioView = audioView;
                        playingUrl = (String) audioView.getTag();
                        player.reset();
                        player.setDataSource(playingUrl);
                        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // Playback starts only if this view's tag still equals playingUrl
                                // when preparation finishes. If the view was rebound to another
                                // URL in the meantime, the prepared audio is not started.
                                if (audioView.getTag().equals(playingUrl)) {
                                    audioView.setState(AudioView.State.PLAYING);
                                    if (AudioViewPlayer.this.callback != null) {
                                        AudioViewPlayer.this.callback.onStart();
                                    }
                                    mp.start();
                                }
                            }
                        });
                        player.prepareAsync();
                    } catch (IOException e) {
                        e.printStackTrace();
                        resetPlayingAudioViewState();
                    }
                }
            }
        });
    }

    /**
     * Does nothing when no view is recorded. In that case playingUrl is also left unchanged.
     */
    private void resetPlayingAudioViewState() {
        if (playingAudioView != null) {
            playingAudioView.setState(AudioView.State.STOPPED);
            playingUrl = null;
            playingAudioView = null;
        }
    }

    public interface Callback {
        void onStart();
    }
}
