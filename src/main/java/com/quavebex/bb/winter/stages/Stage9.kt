/*
 * Builds a winter scene page with a background image, a hidden video character and layers of snow.
 * When played, it swaps the background music, starts a blink loop that repeats at random
 * intervals, and uses timers to play the character's first interaction and two storyline steps.
 * Touching the character starts a random interaction sequence, but only when no sequence is
 * running. The start callback makes the character visible and plays the sound that matches inter1
 * to inter3.
 */
package com.quavebex.bb.winter.stages

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.stages.BBStage
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.winter.actors.Snow
import com.quavebex.bb.winter.actors.SnowType
import com.quavebex.gdx.video.VideoActor

class Stage9(viewport: Viewport, pageNum: Int): BBStage(viewport, pageNum) {
    private lateinit var vebal: VideoActor

    init {

        // background image
        val bgTexture = manager.getTexture("9-bg.png")
        bgTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)

        // Only the 1334x750 pixel area from the texture's top-left corner is used as the
        // background.
        val bgTextureRegion = TextureRegion(bgTexture,0,0,1334, 750)
        val bg = Image(bgTextureRegion)
        addActor(bg)

        // The point 689,313 becomes the actor's center once the video is prepared, because
        // VideoActor's setPosition subtracts half of its size.
        vebal = VideoActor("stage9", "vebal", viewport, 689, 313, 15)
        vebal.hide()
        addActor(vebal)

        // Blink sequences also pass through here but match no branch, so they start without a
        // sound.
        vebal.animStarted = { name: String ->
            vebal.show()

            // play sound
            when (name) {
                "inter1" -> soundManager.play("9-vebal-inter1")
                "inter2" -> soundManager.play("9-vebal-inter2")
                "inter3" -> soundManager.play("9-vebal-inter3")
            }
        }

        // snow
        for (i in 0 until 36) {
            // Over the 36 passes this adds 36 back flakes, and the even values of i add 18 front
            // flakes, which are added after the back flake of the same pass.
            addActor(Snow(SnowType.Back))

            if (i % 2 == 0) {
                addActor(Snow(SnowType.Front))
            }
        }
    }

    override fun play() {
        super.play()

        // The previous page's music is stopped before this page's music starts, so the two never
        // overlap.
        soundManager.stopBgMusicFromSharedFolder("vidam_zene")
        soundManager.startBgMusicFromSharedFolder("kari_zene")

        blinker()

        // All scheduling goes through a nullable timer, so none of these steps run when it is
        // absent.
        timer?.schedule(500) {
            vebal.play("inter1")
        }

        timer?.schedule(1000){
            storyline('A')
        }

        timer?.schedule(9500){
            storyline('B')
        }
    }

    private fun blinker() {
        // The next call is scheduled before the blink check, so the loop keeps running every 3 to
        // 6 seconds even while another sequence is playing. In that case the blink is skipped
        // rather than cutting the other sequence off.
        timer?.schedule(rand(3000..6000)) {
            blinker()
        }

        if (!vebal.animating) vebal.play("blink${rand(1..2)}")
    }

    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        // The touch is converted to stage coordinates because pointInMe compares against the
        // actor's stage-space bounds.
        val pointInStage = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))

        if (vebal.pointInMe(pointInStage.x, pointInStage.y)) {
            // rand(1..3) picks one of inter1, inter2 or inter3, which line up with the three sound
            // cases.
            if (!vebal.animating) vebal.play("inter${rand(1..3)}")
        }

        // The base handler always runs, so other touch handling is unaffected by a hit on the
        // character.
        return super.touchDown(screenX, screenY, pointer, button)
    }
}
