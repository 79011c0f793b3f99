/*
 * A player is set up with setSequences and play(file), which prepares the clip and calls
 * onPrepared. playSequence then starts a named range, and render is called on every frame to
 * advance the clip and draw it. DesktopVideoPlayer stores one listener per kind, so each setter
 * replaces the previous listener.
 */
package com.quavebex.gdx.video

import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.g2d.Batch

/** Plays one clip and its named sequences (inclusive frame ranges), reporting to its listeners. */
interface VideoPlayer {
    var name: String
    val videoWidth: Int
    val videoHeight: Int

    fun setSequences(sequences: HashMap<String, IntRange>)
    fun play(file: FileHandle)
    /**
     * The name must be one of those given to setSequences.
     */
    fun playSequence(name: String)
    fun render(batch: Batch?)
    fun dispose()

    fun setOnPreparedListener(listener: OnPreparedListener)
    fun setOnCheckPointReachedListener(listener: OnCheckPointReachedListener)
    fun setOnSequenceStartedListener(listener: OnSequenceStartedListener)
    fun setOnCompletionListener(listener: OnCompletionListener)
    fun setOnSeekCompleteListener(listener: OnSeekCompleteListener)
    fun setOnErrorListener(listener: OnErrorListener)

    interface OnPreparedListener {
        fun onPrepared(player: VideoPlayer)
    }

    interface OnCheckPointReachedListener {
        /**
         * In DesktopVideoPlayer this fires when the running sequence reaches its last frame, and
         * state holds that sequence's name.
         */
        fun onCheckPointReached(player: VideoPlayer, state: VideoState)
    }

    interface OnSequenceStartedListener {
        fun onSequenceStarted(player: VideoPlayer, state: VideoState)
    }

    interface OnCompletionListener {
        fun onCompletion(vp: VideoPlayer)
    }

    interface OnSeekCompleteListener {
        fun onSeekComplete(vp: VideoPlayer)
    }

    interface OnErrorListener {
        /**
         * The integer codes travel with the exception that caused the error.
         */
        fun onError(videoPlayer: VideoPlayer, what: Int, extra: Int, throwable: Throwable)
    }
}
