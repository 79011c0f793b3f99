/*
 * Runs a winter scene in three phases: a background video plays a snowball animation for each
 * phase, the boba character follows it, and the worms, vebal and cones react to taps. play()
 * starts staggered blink and idle loops and schedules the first snowball and boba animations. When
 * the video finishes "anim1" or "anim2", bg.animFinished raises state and schedules the next
 * round. The state field builds the animation and sound names for the video and for boba's blinks,
 * taps and animations. charactersOut is set when the pink worm finishes "anim"; it ends the idle
 * loops and switches both worms to their second tap reaction.
 */
package com.quavebex.bb.winter.stages

import com.badlogic.gdx.math.GridPoint2
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.stages.BBStage
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.winter.actors.Snow
import com.quavebex.bb.winter.actors.SnowType
import com.quavebex.gdx.video.VideoActor

class Stage4(viewport: Viewport, pageNum: Int) : BBStage(viewport, pageNum) {

    /**
     * Turns true only when pinkWorm finishes "anim". idle() stops rescheduling once it is set, and
     * touchDown then picks "2inter" for both worms.
     */
    private var charactersOut = false
    private var bg = VideoActor("stage4", "bg", viewport, 667, 375, 15)
    /**
     * Phase 1 to 3. It becomes 2 after the video's "anim1" ends and 3 after "anim2" ends. At state
     * 2, for example, the video plays "anim2", boba blinks "2blink1" or "2blink2", and a boba tap
     * plays "2inter".
     */
    private var state = 1
    /**
     * Flips between 1 and 2 after each vebal tap. It chooses vebal's blink and inter sequences
     * independently of state.
     */
    private var vebalState = 1
    /**
     * Holds only the cones whose tap animation has not yet finished, and touchDown checks only
     * these.
     */
    private val cones = arrayListOf<BBActor>()
    /**
     * One cone actor is created at each of these 15 stage positions.
     */
    private val conePoints = arrayListOf(
            GridPoint2(187, 488),
            GridPoint2(171, 80),
            GridPoint2(294, 363),
            GridPoint2(346, 104),
            GridPoint2(341, 46),
            GridPoint2(383, 26),
            GridPoint2(450, 373),
            GridPoint2(893, 404),
            GridPoint2(1040, 412),
            GridPoint2(977, 349),
            GridPoint2(980, 299),
            GridPoint2(1032, 167),
            GridPoint2(1104, 180),
            GridPoint2(1194, 320),
            GridPoint2(1123, 452)
    )

    internal lateinit var pinkWorm: BBActor
    internal lateinit var greenWorm: BBActor
    internal lateinit var vebal: BBActor
    private lateinit var boba: BBActor
    private lateinit var bobaTap: BBActor
    private lateinit var vebalTap: BBActor

    init {
        addActor(bg)
        bg.hide()
        // The story text 'A' appears when the first snowball animation starts, not when it ends.
        bg.animStarted = {
            if (it == "anim1") storyline('A')
        }

        // Back snow is added before the cones and characters so it draws behind them. Front snow
        // is added after them so it draws in front.
        repeat(51) {
            addActor(Snow(SnowType.Back))
        }

        val coneSeq = ImageSequencer("cone-4", hashMapOf("inter" to (0..6)))
        conePoints.forEach {
            val actor = BBActor(coneSeq)
            actor.setPosition(it.x.toFloat(), it.y.toFloat())
            actor.setName("cone")
            addActor(actor)
            // A cone hides and leaves the cones list after its tap animation ends, so it reacts
            // only once.
            actor.setAnimFinished {
                actor.hide()
                cones.remove(actor)
            }
            cones.add(actor)
        }


        val pseq = ImageSequencer("pink-worm", hashMapOf(
                "anim" to (0..6),
                "idle" to (7..12),
                "1inter" to (13..35),
                "2inter" to (36..50)
        ))
        pinkWorm = BBActor(pseq)
        pinkWorm.setPosition(413f, 305f)
        pinkWorm.setName("pink-worm")
        addActor(pinkWorm)
        // Only the pink worm's "anim" ending sets charactersOut. The green worm has no finish
        // handler.
        pinkWorm.setAnimFinished {
            if (it == "anim")
                charactersOut = true
        }

        val  gseq = ImageSequencer("green-worm", hashMapOf(
                "anim" to (0..6),
                "idle" to (7..13),
                "1inter" to (14..36),
                "2inter" to (37..47)
        ))
        greenWorm = BBActor(gseq)
        greenWorm.setPosition(886f, 309f)
        greenWorm.setName("green-worm")
        addActor(greenWorm)

        val vseq = ImageSequencer("vebal", hashMapOf(
                "1blink1" to (0..4),
                "1blink2" to (5..9),
                "2blink1" to (10..14),
                "2blink2" to (15..19),
                "anim" to (20..59),
                "inter1" to (60..71),
                "inter2" to (72..81)
        ))
        vebal = BBActor(vseq)
        vebal.setPosition(853f, 221f)
        vebal.setName("vebal")
        addActor(vebal)
        // Vebal leaves the scene after its "anim", which is started only in phase 3.
        vebal.setAnimFinished {
            if (it == "anim") {
                vebal.hide()
            }
        }

        val bseq = ImageSequencer("boba", hashMapOf(
                "1blink1" to (0..4),
                "1blink2" to (5..9),
                "2blink1" to (10..14),
                "2blink2" to (15..19),
                "3blink1" to (20..24),
                "3blink2" to (25..29),
                "anim1" to (30..37),
                "anim2" to (37..44),
                "anim3" to (44..87),
                "1inter" to (88..101),
                "2inter" to (102..111),
                "3inter" to (112..120)
        ))
        boba = BBActor(bseq)
        boba.setPosition(677f, 176f)
        boba.setName("boba")
        addActor(boba)
        // Boba disappears after "anim3", its phase 3 animation.
        boba.setAnimFinished {
            if (it == "anim3") {
               boba.hide()
            }
        }
        repeat(31) {
            addActor(Snow(SnowType.Front))
        }

        // Only "anim1" and "anim2" advance the scene. Nothing handles the end of "anim3", so the
        // phase sequence stops there.
        bg.animFinished = {
            if (it == "anim1") {
                state = 2

                // When timer is null, none of these follow-up steps are scheduled.
                timer?.schedule(4000) {
                    snowBallAnim()
                }
                timer?.schedule(6500) {
                    bobaAnimator()
                }
            } else if (it == "anim2") {
                state = 3
                storyline('B')
                timer?.schedule(4000) {
                    snowBallAnim()
                }
                timer?.schedule(4500) {
                    bobaAnimator()
                }
                // At 7500 both worms play "anim", and the pink worm's finish sets charactersOut.
                // Vebal's animation and sound start at the same delay.
                timer?.schedule(7500) {
                    pinkWorm.animate("anim")
                    greenWorm.animate("anim")
                }
                timer?.schedule(7500) {
                    soundManager.play("4-vebal-anim")
                    vebal.animate("anim")
                }
            }
        }

        // This tap area is never added to the stage, so it is not drawn. It serves only for hit
        // tests in touchDown, and the 22.8 rotation is why those tests use pointInMeWithRotation.
        bobaTap = BBActor()
        bobaTap.setSize(132f,111f)
        bobaTap.setPosition(539f,255f)
        bobaTap.setRotation(22.8f)

        vebalTap = BBActor()
        vebalTap.setSize(187f,162f)
        vebalTap.setPosition(747f,314f)
    }

    override fun play() {
        super.play()
        soundManager.stopIdill()
        soundManager.play("4-start", true)
        soundManager.stopBgMusicFromSharedFolder("bass_idill")
        // The first blink and idle loops start 1000 apart so the characters do not move in step.
        timer?.schedule(1000) {
            blink(boba)
            idle(pinkWorm)
        }
        timer?.schedule(2000) {
            blink(vebal)
            idle(greenWorm)
        }
        timer?.schedule(5000) {
            snowBallAnim()
        }
        timer?.schedule(7460) {
            bobaAnimator()
        }

    }

    /**
     * Plays the sound and video for the current phase, for example "4-anim1" and "anim1" at state
     * 1. The video's animStarted and animFinished handlers then carry the scene forward.
     */
    internal fun snowBallAnim() {
        soundManager.play("4-anim$state")
        bg.play("anim$state")
    }

    internal fun bobaAnimator() {
        var anim = "anim$state"
        // Only phase 3 also shows story text 'C' and plays a sound. The other phases just animate
        // boba.
        if (anim == "anim3") {
            storyline('C')
            soundManager.play("4-bb-anim")
            boba.animate(anim)
        } else {
            boba.animate(anim)
        }

    }

    private fun blink(actor: BBActor) {
        // The next blink is scheduled before the busy check, so the loop keeps running even when
        // this blink is skipped.
        timer?.schedule(rand(3000..5000).toLong()) {
            blink(actor)
        }
        if (!actor.animating) {
            val number = rand(1..2)
            // At state 3 with number 2, boba plays "3blink2". Actors with any other name do not
            // blink.
            when (actor.name) {
                "boba" -> actor.animate("$state" + "blink" + number)
                "vebal" -> actor.animate("$vebalState" + "blink" + number)
            }

        }
    }
    private fun idle(actor: BBActor) {
        // Returning before rescheduling ends the loop for good once the characters are out.
        if (charactersOut) return
        timer?.schedule(rand(4000..9000).toLong()) {
            idle(actor)
        }
        if (!actor.animating) {
            actor.animate("idle")
        }
    }

    /**
     * Each target is tested on its own, so a tap where areas overlap can start several reactions
     * at once.
     */
    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        val tap = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        if (bobaTap.pointInMeWithRotation(tap.x, tap.y) && !boba.animating) {
            boba.animate("$state" + "inter")
            soundManager.play("4-bb-inter$state")
        }   
        if (vebalTap.pointInMe(tap.x, tap.y) && !vebal.animating) {
            vebal.animate("inter" + vebalState)
            soundManager.play("4-vebal-inter" + vebalState)
            // The toggle runs after the animation starts, so taps alternate inter1, inter2,
            // inter1, and so on.
            vebalState = if (vebalState == 1) 2 else 1
        }
        if (greenWorm.pointInMe(tap.x, tap.y) && !greenWorm.animating) {
            if (!charactersOut) {
                greenWorm.animate("1inter")
                soundManager.play("4-green-worm-inter1")
            } else {
                greenWorm.animate("2inter")
                soundManager.play("4-green-worm-inter2")
            }
        }
        if (pinkWorm.pointInMe(tap.x, tap.y) && !pinkWorm.animating) {
            if (!charactersOut) {
                pinkWorm.animate("1inter")
                soundManager.play("4-pink-worm-inter1")
            } else {
                pinkWorm.animate("2inter")
                soundManager.play("4-pink-worm-inter2")
            }
        }
        // A cone animates only while it is in the list and not already animating. When its
        // animation finishes, the handler set in init removes it from the list.
        cones.forEach {
            if (it.pointInMe(tap.x, tap.y) && !it.animating) {
                soundManager.play("2-cone-inter")
                it.animate("inter")
            }
        }
        return super.touchDown(screenX, screenY, pointer, button)
    }
}
