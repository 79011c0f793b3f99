package com.quavebex.bb.core.actions

import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction

/** Fades the actor's colour alpha to [alpha] over the duration. */
class FadeAlphaAction(alpha: Float, duration: Float) : AlphaAction() {
    init {
        this.alpha = alpha
        this.duration = duration
    }
}
