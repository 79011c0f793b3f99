package com.quavebex.bb.core.actors

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.utils.Align
import com.quavebex.bb.core.utils.ImageSequencer

private const val FPS = 15f

/**
 * An actor drawn from a texture region, positioned by its centre and rotated about it. With an
 * ImageSequencer it plays named frame ranges at 15 frames a second and hands the name of each
 * finished one to animFinished.
 */
open class BBActor() : Actor() {
    private var region: TextureRegion? = null
    private var sequencer: ImageSequencer? = null
    private var sequence: String? = null
    private var frames = IntRange.EMPTY
    private var loops = 0
    private var time = 0f
    var animating = false
        private set
    var speed = 0f
    var animFinished: ((String) -> Unit)? = null

    constructor(texture: Texture) : this() {
        changeTexture(texture)
    }

    constructor(sequencer: ImageSequencer) : this() {
        this.sequencer = sequencer
        changeTextureRegion(sequencer.getTextureRegionAtPosition(0))
    }

    @JvmName("setAnimFinishedListener")
    fun setAnimFinished(listener: (String) -> Unit) {
        animFinished = listener
    }

    /** Plays the named frame range [loops] times, or until stopAnimation() when loops is -1. */
    fun animate(name: String, loops: Int = 1) {
        frames = sequencer?.animations?.get(name) ?: return
        sequence = name
        this.loops = loops
        time = 0f
        animating = true
        region = sequencer!!.getTextureRegionAtPosition(frames.first)
    }

    fun stopAnimation() {
        animating = false
    }

    fun currentSequence() = sequence

    override fun act(delta: Float) {
        super.act(delta)
        if (!animating) return
        time += delta
        val length = frames.last - frames.first + 1
        if (time * FPS >= length) {
            time -= length / FPS
            if (loops != -1 && --loops <= 0) {
                animating = false
                region = sequencer!!.getTextureRegionAtPosition(frames.last)
                animFinished?.invoke(sequence!!)
                return
            }
        }
        region = sequencer!!.getTextureRegionAtPosition(frames.first + minOf((time * FPS).toInt(), length - 1))
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        val region = region ?: return
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha)
        batch.draw(region, x, y, originX, originY, width, height, scaleX, scaleY, rotation)
    }

    // positions are given as the centre of the actor
    override fun setPosition(x: Float, y: Float) {
        super.setPosition(x - width / 2, y - height / 2)
    }

    override fun setSize(width: Float, height: Float) {
        super.setSize(width, height)
    }

    override fun sizeChanged() {
        setOrigin(Align.center)
    }

    fun hide() {
        isVisible = false
    }

    fun show() {
        isVisible = true
    }

    /** Whether the stage point (x, y) is inside the actor's bounds, leaving rotation out. */
    fun pointInMe(x: Float, y: Float): Boolean {
        return x > this.x && x < this.x + width && y > this.y && y < this.y + height
    }

    /** Whether the stage point (x, y) is inside the actor's box as rotated about its centre. */
    fun pointInMeWithRotation(x: Float, y: Float): Boolean {
        val local = parentToLocalCoordinates(Vector2(x, y))
        return local.x > 0 && local.x < width && local.y > 0 && local.y < height
    }

    fun changeTexture(texture: Texture) {
        changeTextureRegion(TextureRegion(texture))
    }

    fun changeTextureRegion(region: TextureRegion) {
        this.region = region
        setSize(region.regionWidth.toFloat(), region.regionHeight.toFloat())
    }
}
