/*
 * Builds the whole credits page once, in its constructor, from one texture and one text label.
 */
package com.quavebex.bb.core.stages

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.BBGame

/** Page -2: the credits picture and the book's version. */
class CreditsStage(viewport: Viewport, pageNum: Int) : BBStage(viewport, pageNum) {
    init {
        addActor(Image(manager.getTexture("credits.png")))
        // The version comes from the running BBGame, so this cast fails if the app listener is
        // another kind of Game. The label uses libGDX's default BitmapFont.
        val version = Label((Gdx.app.applicationListener as BBGame).versionName, Label.LabelStyle(BitmapFont(), Color.BLACK))
        // The label is anchored by its bottom-right corner, 20 units in from the right edge of the
        // 1334-wide page and 20 units up from the bottom.
        version.setPosition(1314f, 20f, Align.bottomRight)
        addActor(version)
    }
}
