/*
 * Wraps a VideoPlayer as a Scene2D actor that plays named sequences from one video file and
 * reports when they start and when they reach a checkpoint. The constructor creates the player,
 * attaches a prepared listener and loads the page's VideoData. That data supplies the sequences,
 * an optional overlay image and the file, and the constructor then wires the event listeners and
 * starts playback. The prepared listener sizes and centers the actor and sets loaded, and play
 * does nothing until loaded is set. animating is raised by play and by a sequence start and
 * lowered at a checkpoint, so callers can check it before starting another sequence. While the
 * actor is hidden, draw shows the overlay in place of the video frame.
 */
package com.quavebex.gdx.video

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.utils.viewport.Viewport

class VideoActor(pageIdentifier: String, videoIdentifier: String, viewport: Viewport, x: Int, y: Int, defaultFPS: Int, testing: Boolean = false) : Actor() {
    var video: VideoPlayer? = null
    var animStarted: ((String) -> Unit)? = null
    var animFinished: ((String) -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var animating = false
    var loaded = false
    var isHidden = false
    var overlay: TextureRegion? = null

    init {
        // If the creator returns null, every later call is skipped through ?. and loaded never
        // becomes true.
        video = VideoPlayerCreator.createVideoPlayer(viewport, x, y, defaultFPS, testing)

        // The actor starts hidden until a seek completes or a caller shows it.
        this.hide()
        video?.setOnPreparedListener(object: VideoPlayer.OnPreparedListener {
            override fun onPrepared(player: VideoPlayer) {
                // Size is set before setPosition because the override subtracts half of the size.
                // For example, a 200x100 video placed at (689,313) gets its bottom-left corner at
                // (589,263).
                height = video?.videoHeight?.toFloat() ?: 0f
                width = video?.videoWidth?.toFloat() ?: 0f

                setPosition(x.toFloat(), y.toFloat())

                loaded = true
            }
        })

        // load the sequences, the overlay and the playback listeners from the page's video data
        val vData: VideoData? = VideoParser.shared.getVideoData(pageIdentifier, videoIdentifier)
        // Without data, no file is played and only the prepared listener is attached.
        if (vData != null) {
            video?.name = vData.name
            video?.setSequences(vData.sequences)

            if (vData.overlayFileName != null) {
                // The overlay texture is created and owned here, and it is disposed in remove and
                // clear.
                val overlayTexture = Texture("$pageIdentifier/video/" + vData.overlayFileName)
                overlayTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)

                overlay = TextureRegion(overlayTexture)
            }
            video?.setOnCheckPointReachedListener(object: VideoPlayer.OnCheckPointReachedListener {
                override fun onCheckPointReached(player: VideoPlayer, state: VideoState) {
                    Gdx.app.log("Check", state.sequenceName)

                    // animating is cleared before the callback, so the callback can start another
                    // sequence at once.
                    animating = false

                    animFinished?.invoke(state.sequenceName)
                }
            })

            video?.setOnSequenceStartedListener(object: VideoPlayer.OnSequenceStartedListener {
                override fun onSequenceStarted(player: VideoPlayer, state: VideoState) {
                    Gdx.app.log("start", state.sequenceName)

                    // animating is set before animStarted, so code in the callback already sees
                    // the sequence as running.
                    animating = true

                    animStarted?.invoke(state.sequenceName)
                }
            })

            video?.setOnCompletionListener(object: VideoPlayer.OnCompletionListener {
                override fun onCompletion(vp: VideoPlayer) {
                    Gdx.app.log(this@VideoActor.javaClass.name, "${vp.name} completed")
                }
            })

            video?.setOnSeekCompleteListener(object: VideoPlayer.OnSeekCompleteListener {
                override fun onSeekComplete(vp: VideoPlayer) {
                    // render actor
                    show()
                }
            })

            video?.setOnErrorListener(object : VideoPlayer.OnErrorListener {
                override fun onError(videoPlayer: VideoPlayer, what: Int, extra: Int, throwable: Throwable) {
                    // Errors are always logged, and reported when an onError callback is set.
                    Gdx.app.error(this@VideoActor.javaClass.name, "${videoPlayer.name} error: ${throwable.message}", throwable)
                    onError?.invoke(videoPlayer.name)
                }
            })

            video?.play(Gdx.files.internal("$pageIdentifier/video/${vData.videoFileName}"))
        }
    }

    fun hide() {
        isHidden = true
    }

    fun show() {
        isHidden = false
    }

    /**
     * Determines if (x: Float, y: Float) is in the actor's bounds.
     * NOTE: Both x and y are represented by Scene2D coordinates.
     * @param x Float X coordinate of the point to be examined.
     * @param y Float Y coordinate of the point to be examined.
     * @return Returns true if (x, y) is inside of the actor's bounds.
     */
    fun pointInMe(x: Float, y: Float): Boolean {
        // The comparisons are strict, so a point exactly on an edge counts as outside.
        return x > this.x && x < this.right && y > this.y && y < this.top
    }

    // positions are given as the center of the actor
    override fun setPosition(x: Float, y: Float) {
        super.setPosition(x - this.width / 2, y - this.height / 2)
    }

    override fun draw(batch: Batch?, parentAlpha: Float) {
        if (!isHidden) {
            // A hidden actor with a video but no overlay draws nothing.
            video?.render(batch)
        }
        else if (video != null) {
            if (overlay != null && batch != null) {
                // The overlay is drawn at its own region size, but with the actor's position,
                // scale and rotation.
                batch.draw(overlay, x, y, originX, originY, overlay!!.regionWidth.toFloat(), overlay!!.regionHeight.toFloat(), scaleX, scaleY, rotation)
            }
        }
    }

    override fun remove(): Boolean {
        // Disposal is posted to run later on the render thread, so remove returns before the
        // player and the texture are released.
        Gdx.app.postRunnable(object: Runnable {
            override fun run() {
                video?.dispose()
                overlay?.texture?.dispose()
            }
        })

        return super.remove()
    }

    override fun clear() {
        super.clear()

        // Unlike remove, clear disposes the player and the texture immediately.
        video?.dispose()
        overlay?.texture?.dispose()
    }

    fun play(sequenceName: String) {
        if (loaded) {
            // animating is set here, before any start event, so a second call made before the
            // sequence starts is still gated. Requests made before loading are dropped without
            // notice.
            animating = true
            video?.playSequence(sequenceName)
        }
    }
}
