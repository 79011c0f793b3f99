/*
 * Builds an interactive winter scene: a background, two layers of falling snow, a video owl, three
 * sprite characters and up to 46 tappable cones scattered where they miss the characters. Once
 * play starts, each character runs its own self-rescheduling blink and idle loops, and a loop
 * starts an animation only when that actor is not already animating. Taps are matched in stage
 * coordinates: a cone flies to a fixed point by bb and vanishes, and a character plays its "inter"
 * animation. Finished interactions chain: vendel or baltazar finishing "inter" starts bb's "anim",
 * and bb finishing "anim" starts a random owl animation when the owl is idle.
 */
package com.quavebex.bb.winter.stages

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.BBGame
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.stages.BBStage
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.winter.actors.Snow
import com.quavebex.bb.winter.actors.SnowType
import com.quavebex.gdx.video.VideoActor

class Stage10(viewport: Viewport, pageNum: Int) : BBStage(viewport, pageNum) {

    private lateinit var owl: VideoActor
    private lateinit var bb: BBActor
    private lateinit var vendel: BBActor
    private lateinit var vendelTap: BBActor
    private lateinit var baltazarTap: BBActor
    private lateinit var baltazar: BBActor
    private val cones = arrayListOf<BBActor>()
    /**
     * Holds the owl, bb, vendel and baltazar; cone placement avoids their bounds, and play()
     * starts the blink and idle loops for each of them.
     */
    private val characters = arrayListOf<Actor>()

    init {
        val texture = manager.getTexture("10-bg.png")
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        addActor(Image(TextureRegion(texture, 0, 0, 1334, 750)))
        // Actors draw in the order they are added, so this snow sits behind the characters and the
        // snow added at the end of init sits in front of everything.
        repeat(31) { addActor(Snow(SnowType.Back)) }
        owl = VideoActor("stage10", "owl", viewport, 392, 461, 15)
        // The owl stays hidden until its first animStarted callback shows it.
        owl.hide()
        addActor(owl)
        // The callback receives the name of the starting animation; only "anim3" and "inter" play
        // the owl sound.
        owl.animStarted = {
            owl.show()
            if (it == "anim3" || it == "inter") {
                soundManager.play("10-owl-anim1")
            }
        }
        characters.add(owl)

        bb = BBActor(ImageSequencer("10-bb", hashMapOf(
            "blink1" to 0..4,
            "blink2" to 5..9,
            "anim" to 10..15,
            "idle" to 16..29,
            "inter" to 30..43
        )))
        bb.setPosition(756f, 353f)
        bb.name = "bb"
        addActor(bb)
        characters.add(bb)
        bb.animFinished = {
            if (it == "anim") {
                if (!owl.animating) {
                    val n = (1..3).rand()
                    owl.play("anim$n")
                }
            }
        }

        vendel = BBActor(ImageSequencer("10-vendel", hashMapOf(
            "blink" to 0..4,
            "idle" to 5..17,
            "inter" to 18..30,
            "inter-finish" to 31..34
        )))
        vendel.setPosition(968f,430f)
        vendel.name = "vendel"
        addActor(vendel)
        characters.add(vendel)
        vendel.animFinished = {
            if (it == "inter") {
                vendel.animate("inter-finish")
                // When bb is already busy its "anim" is skipped, but the sound still plays.
                if (!bb.animating) bb.animate("anim")
                soundManager.play("10-bb-anim")
            }
        }
        // An invisible hit area that is never added to the stage; touchDown uses it only through
        // pointInMe, so vendel reacts to taps in this rectangle instead of its own bounds.
        vendelTap = BBActor().apply {
            setSize(145f, 345f)
            setPosition(1097f,430f)
        }

        baltazar = BBActor(ImageSequencer("10-baltazar", hashMapOf(
            "blink" to 0..4,
            "idle" to 5..17,
            "inter" to 18..31,
            "inter-finish" to 32..37,
        )))
        baltazar.setPosition(909f, 286f)
        baltazar.name = "baltazar"
        addActor(baltazar)
        characters.add(baltazar)
        baltazar.animFinished = {
            if (it == "inter") {
                baltazar.animate("inter-finish")
                if (!bb.animating) bb.animate("anim")
                soundManager.play("10-bb-anim")
            }
        }
        baltazarTap = BBActor().apply {
            setSize(123f, 199f)
            setPosition(954f,255f)
        }

        // Cones are only placed where they don't overlap a character
        val coneSeq = ImageSequencer("cone", hashMapOf("inter" to 0..6))
        repeat(46) {
            val cone = BBActor(coneSeq)
            val x = (10..1324).rand().toFloat()
            val y = (100..720).rand().toFloat()
            // A point inside any character's bounds drops that cone entirely, so the number of
            // cones varies from run to run.
            var hitAnyone = false
            characters.forEach {
                if (it is BBActor && it.pointInMe(x, y)) {
                    hitAnyone = true
                }
                if (it is VideoActor && it.pointInMe(x, y)) {
                    hitAnyone = true
                }
            }
            if (!hitAnyone) {
                cone.setPosition(x, y)
                addActor(cone)
                cones.add(cone)
            }
        }
        repeat(31) { addActor(Snow(SnowType.Front)) }
    }

    override fun play() {
        super.play()
        soundManager.startBgMusicFromSharedFolder("kari_zene")
        characters.forEach { actor ->
            val blinkTime = (2000..9500).rand().toLong()
            val idleTime = (2000..9500).rand().toLong()
            // With a null timer nothing is scheduled and the characters stay still.
            timer?.schedule(blinkTime){ blink(actor) }
            timer?.schedule(idleTime){ idle(actor) }
        }
        timer?.schedule(1000) { storyline('A') }

        // In testing mode a tap is simulated one pixel right of and one pixel above the owl's
        // origin, posted so it runs on the render thread.
        if (BBGame.testing) {
            timer?.schedule(1000){
                Gdx.app.postRunnable {
                    val cp = stageToScreenCoordinates(Vector2(owl.x, owl.y))
                    touchDown(cp.x.toInt() + 1, cp.y.toInt() - 1, 0, 0)
                }
            }
        }
    }

    private fun idle(actor: Actor) {
        // The next run is scheduled before the busy check, so the loop keeps going even when the
        // actor is mid-animation.
        timer?.schedule((4000..12000).rand().toLong()){
            idle(actor)
        }
        if (actor is BBActor) {
            if (!actor.animating) actor.animate("idle")
        }
        if (actor is VideoActor) {
            if (!actor.animating) actor.play("idle")
        }
    }

    private fun blink(actor: Actor) {
        timer?.schedule((3000..5000).rand().toLong()){
            blink(actor)
        }
        if (actor is BBActor) {
            if (!actor.animating) {
                if (actor.name == "bb") {
                    // bb has two blink variants; the other characters have one.
                    actor.animate("blink" + (1..2).rand())
                } else {
                    actor.animate("blink")
                }
            }
        }
        if (actor is VideoActor) {
            if (!actor.animating) actor.play("blink")
        }
    }

    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        val cp = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        for (cone in cones) {
            // Skips cones that are not under the tap and cones that already have an action, so a
            // cone in flight cannot be sent again.
            if (!cone.pointInMe(cp.x, cp.y) || cone.actions.size != 0) continue

            val from = Vector2(cone.x, cone.y)
            val target = Vector2(770f, 325f)
            // Flight time grows with distance: a cone at (770, 825) is 500 units from the target
            // and takes 0.5 seconds.
            val duration = from.dst(target) * 0.001f
            cone.addAction(Actions.sequence(Actions.moveTo(target.x, target.y, duration), Actions.run {
                // A landed cone leaves the stage and the cones list, so a later tap no longer
                // matches it.
                cone.remove()
                cones.remove(cone)
                if (!bb.animating) bb.animate("anim")
                soundManager.play("10-bb-anim")
            }))
        }

        // Each tap area is tested independently, so a tap covering several areas or cones triggers
        // all of them.
        if (baltazarTap.pointInMe(cp.x, cp.y) && !baltazar.animating) {
            baltazar.animate("inter")
            soundManager.play("10-venbal-inter")
        }
        if (vendelTap.pointInMe(cp.x, cp.y) && !vendel.animating) {
            vendel.animate("inter")
            soundManager.play("10-venbal-inter")
        }
        if (bb.pointInMe(cp.x, cp.y) && !bb.animating) {
            bb.animate("inter")
            soundManager.play("10-bb-inter")
        }
        if (owl.pointInMe(cp.x, cp.y) && !owl.animating) {
            owl.play("inter")
        }

        // Stage handling still runs after the scene's own checks, so ordinary actor input is kept.
        return super.touchDown(screenX, screenY, pointer, button)
    }
}
