package com.quavebex.bb.core.actors

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.quavebex.bb.core.utils.rand

enum class CloudDirection {
    Left
}

/**
 * A cloud drifting in its direction at speed pixels a second. Once it has left the stage it comes
 * back in at the other edge.
 */
class CloudActor(texture: Texture, direction: CloudDirection) : BBActor(texture) {
    val field = TextureRegion(texture)

    init {
        setRndSpeed(rand(10..30).toFloat())
    }

    fun setRndSpeed(speed: Float) {
        this.speed = speed
    }

    fun slowDownActor(factor: Float) {
        speed /= factor
    }

    fun speedUpActor(factor: Float) {
        speed *= factor
    }

    override fun act(delta: Float) {
        super.act(delta)
        moveBy(-speed * delta, 0f)
        stage?.let { if (right < 0) x = it.width }
    }
}
