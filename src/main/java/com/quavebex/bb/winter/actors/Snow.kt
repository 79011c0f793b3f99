/*
 * Animates one snow particle using the spark.png texture, falling from just above the world's top
 * along a three-point Bezier curve to just below its bottom. When it has fallen out of view, it
 * restarts at a fresh random position. With wind, a moveTo runs alongside the curve and pulls it
 * left by windShift. pauseWindAction and resumeWindAction replace the running actions mid-fall.
 */
package com.quavebex.bb.winter.actors

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.Bezier
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.quavebex.bb.core.BBGame
import com.quavebex.bb.core.actions.FollowPathAction
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.utils.rand

class Snow(private var type: SnowType, private var withWind: Boolean = false) : BBActor() {
    companion object {
        var worldWidth = 1334f
        var worldHeight = 750f
    }

    private var centerOffset = 0
    private var endOffset = 0

    private var xPos = 0f
    private var yPos = 0f
    private var first = true

    private var windShift = 800f

    init {
        val texture = BBGame.assets.getTexture("spark.png")
        changeTexture(texture)
        replay()
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)

        // y is the bottom edge, so this holds only once the whole sprite is below the screen. It
        // is checked only while the actor is drawn.
        if (y <= 0 - height) {
            replay()
        }
    }

    private var from = Vector2(0f, 0f)
    private var to = Vector2(0f, 0f)
    private var center = Vector2(0f, 0f)

    private fun replay() {
        actions.clear()

        // resumeWindAction shrinks windShift, so every restart puts back the full 800 drift.
        windShift = 800f

        xPos = rand(0..worldWidth.toInt()).toFloat()
        // With wind, a start as far right as 2134 is allowed. A flake starting at 2000 ends near
        // 1200, so it drifts into view.
        if (withWind) xPos = rand(0..(worldWidth + windShift).toInt()).toFloat()
        yPos = worldHeight + height
        setPosition(xPos, yPos)
        // Back flakes scale to 0.10–0.40 and front flakes to 0.30–0.50.
        setScale((if (type == SnowType.Back) rand(10..40) else rand(30..50)) / 100f)

        centerOffset = rand(-40..40)
        endOffset = rand(-40..40)

        from = Vector2(xPos, yPos)
        center = Vector2(xPos + centerOffset, worldHeight / 2)
        to = Vector2(xPos + endOffset, 0 - height)

        // Back gives 6.5–9.0 and Front 4.5–7.5. The wind moveTo uses this value as its duration.
        speed = (if (type == SnowType.Back) rand(65..90) else rand(45..75)) / 10f
        val path = Bezier(from, center, to)
        val delay = rand(10..60) / 10f
        // Only the first flight waits 1.0–6.0 seconds, which staggers the flakes. Later restarts
        // begin at once.
        if (first) {
            first = false
            addAction(Actions.sequence(Actions.delay(delay), FollowPathAction(path, speed)))
            if (withWind) addAction(Actions.sequence(Actions.delay(delay), Actions.moveTo(xPos + endOffset - windShift, 0 - height, speed)))
        } else {
            addAction(FollowPathAction(path, speed))
            if (withWind) addAction(Actions.moveTo(xPos + endOffset - windShift, 0 - height, speed))
        }
    }

    // Continues falling straight down from the current position, without wind drift
    fun pauseWindAction() {
        withWind = false
        // This is the start height over the current centre height. Starting at 760 with the centre
        // at 380 gives 2, so speedShift is 1/2.
        val heightRatio = (yPos / (y + height / 2f))
        val speedShift = windShift / heightRatio / windShift

        // Clearing the actions also drops the wind moveTo, so only the straight vertical path
        // remains.
        actions.clear()

        val path = Bezier(Vector2(x + width / 2f, y + height / 2f), Vector2(x + width / 2f, 0 - height))
        addAction(FollowPathAction(path, speed * speedShift))
    }

    fun resumeWindAction() {
        actions.clear()
        withWind = true
        val heightRatio = (yPos / (y + height / 2f))

        // Drift shrinks by the same ratio as the remaining height, so 800 with heightRatio 2
        // becomes 400.
        val windSpeedShift = windShift / heightRatio
        val speedShift = windSpeedShift / windShift

        windShift = windSpeedShift

        // The new curve ends endOffset to the side of the current centre, matching the offset that
        // replay picked.
        xPos = x + width / 2f + endOffset
        yPos = y + width / 2f

        // Unlike the pause, this keeps the scaled speed for the rest of the fall.
        speed *= speedShift

        val path = Bezier(Vector2(x + width / 2f, y + height / 2f), Vector2(xPos, 0 - height))
        addAction(FollowPathAction(path, speed))

        addAction(Actions.moveTo(xPos - windShift, 0 - height, speed))
    }
}
