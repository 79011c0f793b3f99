/*
 * A scene2d action that sets its target's centre to the Bezier point at the elapsed fraction of
 * the duration.
 */
package com.quavebex.bb.core.actions

import com.badlogic.gdx.math.Bezier
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction
import com.badlogic.gdx.utils.Align

/** Moves the actor's centre along the path over the duration. */
class FollowPathAction(private val path: Bezier<Vector2>, duration: Float) : TemporalAction(duration) {
    /**
     * This vector is reused on every update, so no vector is allocated per frame.
     */
    private val point = Vector2()

    override fun update(percent: Float) {
        path.valueAt(point, percent)
        target.setPosition(point.x, point.y, Align.center)
    }
}
