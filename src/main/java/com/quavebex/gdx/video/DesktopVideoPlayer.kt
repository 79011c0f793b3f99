/*
 * Implements VideoPlayer on the desktop. play reads the whole file into memory, takes the size,
 * frame count and rate from the track metadata, and makes a pixmap and texture of that size.
 * playSequence seeks to a sequence's first frame, and render advances by elapsed time and draws.
 * Frames are decoded only forward, through showFrame, which counts the decoded frames in shown.
 * Every step that can throw runs inside reporting, which stops playback and passes the exception
 * to the error listener instead of letting it propagate.
 */
package com.quavebex.gdx.video

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.ByteBufferSeekableByteChannel
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.scale.ColorUtil
import java.nio.ByteBuffer

/**
 * The desktop player. It decodes the clip with jcodec, which gives frames in decode order, so
 * clips are H.264 without B-frames. A frame is decoded only when the shown frame changes, and is
 * drawn centred on (x, y).
 */
class DesktopVideoPlayer(private val x: Int, private val y: Int, private val defaultFPS: Int) : VideoPlayer {
    override var name = ""
    override var videoWidth = 0
    override var videoHeight = 0
    /**
     * setSequences replaces this map as a whole, and playSequence throws for any name that is not
     * in it.
     */
    private var sequences = HashMap<String, IntRange>()
    private var grab: FrameGrab? = null
    private var totalFrames = 0
    private var fps = 0f
    private var sequence = ""
    private var range = IntRange.EMPTY
    /**
     * This is the index of the frame decoded last, and showFrame decodes forward from it.
     */
    private var shown = -1
    private var time = 0f
    private var playing = false
    private var pixmap: Pixmap? = null
    private var texture: Texture? = null
    private var rgb: Picture? = null
    private var onPrepared: VideoPlayer.OnPreparedListener? = null
    private var onCheckPointReached: VideoPlayer.OnCheckPointReachedListener? = null
    private var onSequenceStarted: VideoPlayer.OnSequenceStartedListener? = null
    private var onCompletion: VideoPlayer.OnCompletionListener? = null
    private var onSeekComplete: VideoPlayer.OnSeekCompleteListener? = null
    private var onError: VideoPlayer.OnErrorListener? = null

    override fun setSequences(sequences: HashMap<String, IntRange>) {
        this.sequences = sequences
    }

    override fun play(file: FileHandle) = reporting {
        val grab = FrameGrab.createFrameGrab(ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(file.readBytes())))
        val meta = grab.videoTrack.meta
        videoWidth = meta.videoCodecMeta.size.width
        videoHeight = meta.videoCodecMeta.size.height
        totalFrames = meta.totalFrames
        // For example, 300 frames over 12.0 s gives 25 fps. With no duration in the metadata,
        // defaultFPS is used.
        fps = if (meta.totalDuration > 0) (totalFrames / meta.totalDuration).toFloat() else defaultFPS.toFloat()
        pixmap = Pixmap(videoWidth, videoHeight, Pixmap.Format.RGB888)
        texture = Texture(pixmap)
        this.grab = grab
        // grab is already set when the listener is called, so the listener can call playSequence
        // straight away.
        onPrepared?.onPrepared(this)
    }

    override fun playSequence(name: String) = reporting {
        val range = sequences[name] ?: throw IllegalArgumentException("${this.name} has no sequence $name")
        // After the seek, the next decoded frame is taken to be range.first, which is why shown is
        // set to one below it.
        grab!!.seekToFramePrecise(range.first)
        this.range = range
        sequence = name
        shown = range.first - 1
        time = 0f
        // The first frame is put on the texture before the seek and start listeners are called.
        showFrame(range.first)
        playing = true
        onSeekComplete?.onSeekComplete(this)
        onSequenceStarted?.onSequenceStarted(this, VideoState(name))
    }

    override fun render(batch: Batch?) {
        val texture = texture ?: return
        // When playback is not running, the last shown frame keeps being drawn.
        if (playing) reporting {
            time += Gdx.graphics.deltaTime
            // For example, with range 10..40 at 25 fps, 0.5 s in gives frame 22, and from 1.2 s on
            // the frame stays at 40.
            val frame = minOf(range.first + (time * fps).toInt(), range.last)
            showFrame(frame)
            if (frame == range.last) {
                // The sequence holds on its last frame.
                playing = false
                onCheckPointReached?.onCheckPointReached(this, VideoState(sequence))
                // Completion fires only when the sequence's last frame is also the clip's last
                // frame.
                if (frame == totalFrames - 1) onCompletion?.onCompletion(this)
            }
        }
        // Drawing is positioned by the centre, so a 640 x 360 clip at (667, 375) has its corner at
        // (347, 195). A null batch skips only the draw and not the advancing.
        batch?.draw(texture, x - videoWidth / 2f, y - videoHeight / 2f)
    }

    /** Decodes forward to [frame] and puts it on the texture. */
    private fun showFrame(frame: Int) {
        // Asking for the same frame again costs no decoding and no upload.
        if (frame == shown) return
        var picture: Picture? = null
        // Frames between the shown one and the target are still decoded, because decoding is
        // sequential. Only the last picture is converted.
        while (shown < frame) {
            picture = grab!!.nativeFrame ?: throw IllegalStateException("$name ends before frame $frame")
            shown++
        }
        // The RGB picture is made once, from the first picture's size, and is reused for later
        // frames.
        val rgb = rgb ?: Picture.create(picture!!.width, picture.height, ColorSpace.RGB).also { rgb = it }
        ColorUtil.getTransform(picture!!.color, ColorSpace.RGB).transform(picture, rgb)
        val data = rgb.getPlaneData(0)
        val pixels = pixmap!!.pixels
        // Rows are copied one at a time because the source row stride is rgb.width * 3, which can
        // differ from videoWidth * 3.
        for (row in 0 until videoHeight) {
            for (i in 0 until videoWidth * 3) {
                // jcodec keeps samples as signed bytes less 128
                pixels.put(row * videoWidth * 3 + i, (data[row * rgb.width * 3 + i] + 128).toByte())
            }
        }
        texture!!.draw(pixmap, 0, 0)
    }

    /**
     * Every exception is reported with what 1 and extra 0, and playback stops.
     */
    private fun reporting(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            playing = false
            onError?.onError(this, 1, 0, e)
        }
    }

    override fun dispose() {
        playing = false
        // The decoder is dropped rather than closed. Once texture is null, render returns early.
        grab = null
        texture?.dispose()
        texture = null
        pixmap?.dispose()
        pixmap = null
    }

    override fun setOnPreparedListener(listener: VideoPlayer.OnPreparedListener) {
        onPrepared = listener
    }

    override fun setOnCheckPointReachedListener(listener: VideoPlayer.OnCheckPointReachedListener) {
        onCheckPointReached = listener
    }

    override fun setOnSequenceStartedListener(listener: VideoPlayer.OnSequenceStartedListener) {
        onSequenceStarted = listener
    }

    override fun setOnCompletionListener(listener: VideoPlayer.OnCompletionListener) {
        onCompletion = listener
    }

    override fun setOnSeekCompleteListener(listener: VideoPlayer.OnSeekCompleteListener) {
        onSeekComplete = listener
    }

    override fun setOnErrorListener(listener: VideoPlayer.OnErrorListener) {
        onError = listener
    }
}
