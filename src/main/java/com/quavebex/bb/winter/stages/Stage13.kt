package com.quavebex.bb.winter.stages

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.GridPoint2
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.stages.BBStage
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.winter.actors.Snow
import com.quavebex.bb.winter.actors.SnowFlake
import com.quavebex.bb.winter.actors.SnowType

/**
 * The last page. Big flakes fall from their origin to their destination, each replaced on the
 * same path when its fall ends, and the end text fades in and, once its animation completes, out.
 */
class Stage13(viewport: Viewport, pageNum: Int) : BBStage(viewport, pageNum) {

    val labelEnd: Label
    private val flakeSprite = ImageSequencer("13-snowflake", hashMapOf("fall" to 0..44))

    init {
        val texture = manager.getTexture("13-bg.png")
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        addActor(Image(TextureRegion(texture, 0, 0, 1334, 750)))
        repeat(31) { addActor(Snow(SnowType.Back)) }

        labelEnd = Label("The End", Label.LabelStyle(BitmapFont(), Color.WHITE))
        labelEnd.setFontScale(4f)
        labelEnd.setSize(labelEnd.prefWidth, labelEnd.prefHeight)
        labelEnd.setPosition(667f, 375f, Align.center)
        labelEnd.color.a = 0f
        addActor(labelEnd)

        repeat(21) { addActor(Snow(SnowType.Front)) }
    }

    override fun play() {
        super.play()
        soundManager.startBgMusicFromSharedFolder("kari_zene")

        repeat(6) {
            createNewSnowFlake(GridPoint2(rand(100..1234), 820), GridPoint2(rand(100..1234), -70))
        }

        // The end animation: the text fades in and stays; when it completes the text fades out.
        labelEnd.addAction(Actions.sequence(Actions.fadeIn(2f), Actions.delay(6f), Actions.run(Stage13TheEndAnimCompleted(this))))

        timer?.schedule(1000) { storyline('A') }
    }

    fun createNewSnowFlake(origin: GridPoint2, destination: GridPoint2) {
        val flake = SnowFlake(flakeSprite)
        flake.origin = origin
        flake.destination = destination
        flake.setPosition(origin.x.toFloat(), origin.y.toFloat())
        // "fall" is 45 frames at 15 frames a second, so the flake lands as its animation ends.
        flake.addAction(Actions.moveToAligned(destination.x.toFloat(), destination.y.toFloat(), Align.center, 3f))
        flake.animFinished = Stage13CreateNewSnowFlake(flake, this)
        flake.animate("fall")
        addActor(flake)
    }
}
