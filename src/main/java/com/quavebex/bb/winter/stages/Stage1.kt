/*
 * Runs an animated winter scene: a background with falling snow in two layers, several characters
 * with frame-range animations, and timers that drive idle and blink loops. Touching a character
 * plays a short interaction and a sound while it is not already animating. The story advances
 * through chained callbacks: a snowball throw gates BB's entrance, BB's finished animations bring
 * in Vendel, and Vendel's and Baltazar's slides then loop. bbState and vendelState are shared
 * across all of these paths and pick which animation and sound names are built. storyline is
 * called with 'A', 'B' and 'C' as each phase is reached.
 */
package com.quavebex.bb.winter.stages

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.TimeUtils
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.BBGame
import com.quavebex.bb.core.Language
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.stages.BBStage
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.winter.actors.Snow
import com.quavebex.bb.winter.actors.SnowType

/**
 * Everything is built in init. Actors are added in drawing order (back image, 31 back snowflakes,
 * front image, 21 front snowflakes, then the characters), so each later actor draws over the
 * earlier ones.
 */
class Stage1(viewport: Viewport, pageNum: Int) : BBStage(viewport, pageNum) {

    private lateinit var pinkWorm: BBActor
    private lateinit var greenWorm: BBActor
    private lateinit var baltazarSlide: BBActor
    private lateinit var vendel: BBActor
    private lateinit var vendelSlide: BBActor
    private lateinit var baboca: BBActor
    private lateinit var babocaSnowBall: BBActor
    private lateinit var bogyo: BBActor
    private lateinit var bogyoSnowBall: BBActor
    private lateinit var bb: BBActor
    private lateinit var baltazar: BBActor

    /**
     * Set the first time Vendel enters, so that later "anim2" finishes on bb do not schedule
     * vendelToFinalPosition again.
     */
    private var isVendelOnFinalPosition: Boolean = false
    /**
     * Either 1 or 2. It is spliced into names, so in state 2 blinking uses "2blink1" or "2blink2",
     * and touching plays "inter2" with the sound "1-bb-inter2".
     */
    private var bbState = 1
    /**
     * Takes the values 1 to 3. Touch interaction is allowed only in 1 or 2, and blink uses
     * "blink$vendelState" directly.
     */
    private var vendelState = 1
    /**
     * A value of -1 means no snowball has been thrown yet, which keeps animToA2 waiting.
     */
    private var lastSnowBallTouch: Long = -1

    init {
        val backTexture = manager.getTexture("1-bg-back.png").apply {
            setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        }
        // Uses the 1334x750 area starting at the texture's top-left corner as the backdrop.
        val backTextureRegion = TextureRegion(backTexture, 0, 0, 1334, 750)
        val backImage = Image(backTextureRegion)
        addActor(backImage)
        // The back snow is added before the front image, so these flakes fall behind the
        // foreground.
        repeat(31) { addActor(Snow(SnowType.Back)) }

        val frontTexture = manager.getTexture("1-bg-front.png").apply {
            setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        }
        val frontTextureRegion = TextureRegion(frontTexture, 0, 0, 1334, 750)
        val frontImage = Image(frontTextureRegion)
        addActor(frontImage)
        repeat(21) { addActor(Snow(SnowType.Front)) }
        //region PinkWorm
        var sequence = ImageSequencer("pink-worm", hashMapOf(
                "blink" to 0..4,
                "idle" to 5..10,
                "inter" to 11..33))
        pinkWorm = BBActor(sequence)
        pinkWorm.setPosition(929f, 105f)
        pinkWorm.name = "pink-worm"
        addActor(pinkWorm)
        //endregion
        //region GreenWorm
        sequence = ImageSequencer("green-worm", hashMapOf(
                "blink" to 0..4,
                "idle" to 5..10,
                "inter" to 11..33))
        greenWorm = BBActor(sequence)
        greenWorm.setPosition(987f, 175f)
        greenWorm.name = "green-worm"
        addActor(greenWorm)
        //endregion
        //region BaltazarSlide
        sequence = ImageSequencer("baltazar-slide", hashMapOf(
                "anim_start" to 0..20,
                "anim_end" to 21..31))
        baltazarSlide = BBActor(sequence)
        baltazarSlide.setPosition(869f, 347f)
        baltazarSlide.name = "baltazar-slide"
        baltazarSlide.hide()
        addActor(baltazarSlide)
        // When "anim_start" ends, the slide switches to "anim_end" and the story moves on to
        // Vendel's state 3. When "anim_end" ends, the slide actor is hidden again.
        baltazarSlide.setAnimFinished {
            when (it) {
                "anim_start" -> {
                    baltazarSlide.animate("anim_end")
                    vendelToState3()
                }
                "anim_end" -> baltazarSlide.hide()
            }
        }
        //endregion
        //region Vendel
        sequence = ImageSequencer("vendel", hashMapOf(
                "blink1" to 0..4,
                "blink2" to 5..9,
                "blink3" to 10..14,
                "anim1" to 15..38,
                "anim2" to 38..44,
                "anim3" to 44..48,
                "anim4" to 48..50,
                "inter1" to 51..64,
                "inter2" to 65..86))
        // The ranges for anim1 to anim4 share boundary frames (38, 44, 48), so each segment starts
        // on the frame where the previous one ended.
        vendel = BBActor(sequence)
        vendel.name = "vendel"
        vendel.hide()
        vendel.setPosition(200f, 178f)
        addActor(vendel)
        // The end of "anim1" leads straight into the first interaction. The end of "anim4"
        // schedules the next Baltazar slide 5 s later, which closes the repeating cycle.
        vendel.setAnimFinished {
            when (it) {
                "anim1" -> {
                    soundManager.play("1-vendel-inter1")
                    vendel.animate("inter1")
                }
                "anim4" -> timer?.schedule(5000) { this.baltazarSlideAnim() }
            }
        }
        //endregion
        //region VendelSlide
        sequence = ImageSequencer("vendel-slide", hashMapOf(
                "anim_start" to 0..22,
                "anim_end" to 23..33))
        vendelSlide = BBActor(sequence)
        vendelSlide.setPosition(865f, 356f)
        vendelSlide.hide()
        vendelSlide.name = "vendel-slide"
        addActor(vendelSlide)
        vendelSlide.setAnimFinished {
            when (it) {
                "anim_start" -> vendelSlide.animate("anim_end")
                "anim_end" -> vendelSlide.hide()
            }
        }
        //endregion
        //region Baboca
        sequence = ImageSequencer("baboca", hashMapOf(
                "blink" to 0..4,
                "idle" to 5..17,
                "inter_start" to 18..25,
                "inter_end" to 26..48))
        baboca = BBActor(sequence)
        baboca.setPosition(617f, 214f)
        baboca.name = "baboca"
        addActor(baboca)
        //endregion
        //region BabocaSnowBall
        sequence = ImageSequencer("baboca-snowball", hashMapOf(
                "anim" to 0..11))
        babocaSnowBall = BBActor(sequence)
        babocaSnowBall.setPosition(450f, 213f)
        babocaSnowBall.hide()
        babocaSnowBall.name = "baboca-snowball"
        addActor(babocaSnowBall)
        // At the end of the wind-up, the snowball appears and flies while Baboca plays the rest of
        // the throw.
        baboca.setAnimFinished {
            if (it == "inter_start") {
                babocaSnowBall.show()
                babocaSnowBall.animate("anim")
                baboca.animate("inter_end")
            }
        }
        babocaSnowBall.setAnimFinished { babocaSnowBall.hide() }
        //endregion
        //region Bogyo
        sequence = ImageSequencer("bogyo", hashMapOf(
                "blink" to 0..4,
                "idle" to 5..13,
                "inter_start" to 14..18,
                "inter_end" to 19..45))
        bogyo = BBActor(sequence)
        bogyo.setPosition(351f, 212f)
        bogyo.name = "bogyo"
        addActor(bogyo)
        //endregion
        //region BogyoSnowBall
        sequence = ImageSequencer("bogyo-snowball", hashMapOf(
                "anim" to 0..11))
        bogyoSnowBall = BBActor(sequence)
        bogyoSnowBall.setPosition(504f, 209f)
        bogyoSnowBall.hide()
        bogyoSnowBall.name = "bogyo-snowball"
        addActor(bogyoSnowBall)
        bogyo.setAnimFinished {
            if (it == "inter_start") {
                bogyoSnowBall.show()
                bogyoSnowBall.animate("anim")
                bogyo.animate("inter_end")
            }
        }
        bogyoSnowBall.setAnimFinished { bogyoSnowBall.hide() }
        //endregion
        //region Bb
        sequence = ImageSequencer("bb", hashMapOf(
                "1blink1" to 0..4,
                "1blink2" to 5..9,
                "2blink1" to 10..14,
                "2blink2" to 15..19,
                "anim1" to 20..41,
                "anim2" to 41..49,
                "anim3" to 49..57,
                "inter1" to 57..67,
                "inter2" to 68..85))
        bb = BBActor(sequence)
        bb.setPosition(480f, 232f)
        bb.name = "bb"
        bb.hide()
        addActor(bb)
        // Entrance chain for bb. After "anim1", Vendel's slide starts, and 1 s later bb moves to
        // state 2. Each of "anim2" and "anim3" ends in the interaction for the current state.
        bb.setAnimFinished {
            when (it) {
                "anim1" -> {
                    vendelSlide.show()
                    soundManager.play("1-vendel-slide")
                    vendelSlide.animate("anim_start")
                    timer?.schedule(1000) { bbAnimToState2() }

                }
                "anim2" -> {
                    soundManager.play("1-bb-inter$bbState")
                    bb.animate("inter$bbState")
                    // Only the first "anim2" brings Vendel in, 1.5 s later.
                    if (!isVendelOnFinalPosition) {
                        timer?.schedule(1500) { vendelToFinalPosition() }
                    }
                }
                "anim3" -> {
                    soundManager.play("1-bb-inter$bbState")
                    bb.animate("inter$bbState")
                }
            }
        }
        //endregion
        //region Baltazar
        sequence = ImageSequencer("baltazar-run", hashMapOf("loop" to 0..5))
        baltazar = BBActor(sequence)
        baltazar.name = "baltazar"
        addActor(baltazar)
        baltazar.hide()
        //endregion
    }

    /**
     * timer is nullable, so when it is null none of these are scheduled. The blink and idle calls
     * reschedule themselves after their first run.
     */
    override fun play() {
        super.play()
        soundManager.startIdill()
        idle(pinkWorm)
        idle(greenWorm)
        timer?.schedule(3000) { blink(pinkWorm) }
        timer?.schedule(5000) { blink(greenWorm) }
        timer?.schedule(1000) { blink(baboca) }
        timer?.schedule(5000) { idle(baboca) }
        timer?.schedule(1500) { blink(bogyo) }
        timer?.schedule(3000) { idle(bogyo) }
        timer?.schedule(6000) { blink(bb) }
        timer?.schedule(13000) { blink(vendel) }
        // The delay before BB's entrance depends on the language: 7.5 s for Hungarian, 9 s
        // otherwise.
        timer?.schedule(if (BBGame.language == Language.Hungarian) 7500 else 9000) { animToA2() }
        timer?.schedule(1000) { storyline('A') }
    }

    /**
     * Reschedules itself every 2 to 6 s for the life of the timer. It skips the idle animation
     * while the actor is busy, so a running interaction is not cut off.
     */
    private fun idle(actor: BBActor) {
        timer?.schedule(rand(IntRange(2000, 6000)).toLong()) { idle(actor) }
        if (!actor.animating) {
            actor.animate("idle")
        }
    }

    /**
     * Reschedules itself every 3 to 5 s. For bb, state 2 with number 1 gives "2blink1". Vendel
     * ignores number and uses its state, and every other actor plays "blink".
     */
    private fun blink(actor: BBActor) {
        timer?.schedule(rand(IntRange(3000, 5000)).toLong()) { blink(actor) }
        if (!actor.animating) {
            val number = rand(IntRange(1, 2))
            when (actor.name) {
                "bb" -> actor.animate("$bbState" + "blink$number")
                "vendel" -> actor.animate("blink$vendelState")
                else -> actor.animate("blink")
            }
        }
    }

    // Waits until a snowball was thrown and at least 3.5 s have passed since the last throw.
    private fun animToA2() {
        // Example: with the last throw at 10000 ms, the check at 13000 gives 9500 < 10000 and
        // retries. At 14000 it gives 10500, which is not less than 10000, so the scene proceeds.
        if (lastSnowBallTouch < 0 || TimeUtils.millis() - 3500 < lastSnowBallTouch) {
            timer?.schedule(1000) { animToA2() }
        } else {
            storyline('B')
            // The two snowball throwers are replaced by BB, whose "anim1" finish starts the rest
            // of the chain.
            baboca.hide()
            bogyo.hide()
            bb.show()
            bb.animate("anim1")
        }
    }

    private fun bbAnimToState1() {
        bbState = 1
        bb.animate("anim3")
    }

    private fun bbAnimToState2() {
        bbState = 2
        bb.animate("anim2")
    }

    /**
     * Vendel enters with "anim1", whose finish plays "inter1". After 4.5 s the scene switches to
     * the loop phase.
     */
    private fun vendelToFinalPosition() {
        isVendelOnFinalPosition = true
        vendel.show()
        vendel.animate("anim1")
        timer?.schedule(4500) { vendelToLoop() }
    }

    /**
     * Vendel moves to state 2 and bb returns to state 1. The first Baltazar slide follows after
     * 5.5 s, and storyline 'C' after 3.5 s.
     */
    private fun vendelToLoop() {
        vendelState = 2
        vendel.animate("anim2")
        bbAnimToState1()
        timer?.schedule(5500) { baltazarSlideAnim() }
        timer?.schedule(3500) { storyline('C') }
    }

    /**
     * Plays "anim4". Its finish schedules the next baltazarSlideAnim, so the cycle runs slide,
     * state 3, Baltazar's run, state 2, and back to the slide.
     */
    private fun vendelToState2() {
        vendelState = 2
        vendel.animate("anim4")
    }

    private fun vendelToState3() {
        vendelState = 3
        bbAnimToState2()
        vendel.animate("anim3")
        timer?.schedule(2000) { baltazarIn() }
    }

    /**
     * Plays Vendel's interaction for the current state alongside the slide, but only if Vendel is
     * idle, so a running transition is not interrupted.
     */
    private fun baltazarSlideAnim() {
        baltazarSlide.show()
        baltazarSlide.animate("anim_start")
        if (!vendel.animating) {
            vendel.animate("inter$vendelState")
            soundManager.play("1-vendel-inter$vendelState")
        }
    }

    /**
     * Starts Baltazar off the left edge and moves his center to x=1469 over 2.5 s, then stops and
     * hides him. After 1 s, bb and Vendel both return to state 2 poses, which in turn triggers the
     * next slide.
     */
    private fun baltazarIn() {
        baltazar.setPosition(-135f, 101f)
        baltazar.show()
        soundManager.play("1-baltazar-run")
        baltazar.animate("loop", -1)
        val move = Actions.moveToAligned(1469f, 101f, Align.center, 2.5f)
        val finish = Actions.run {
            baltazar.stopAnimation()
            baltazar.hide()
        }
        baltazar.addAction(Actions.sequence(move, finish))
        timer?.schedule(1000) {
            bbAnimToState1()
            vendelToState2()
        }
    }

    /**
     * Screen coordinates are converted to stage space first. Each actor is hit-tested on its own,
     * so overlapping actors can all react to one touch, and none reacts while it is already
     * animating. A touch on either snowball thrower records the time that animToA2 waits on.
     */
    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        val coordinates = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        if (greenWorm.pointInMe(coordinates.x, coordinates.y) && !greenWorm.animating) {
            greenWorm.animate("inter")
            soundManager.play("1-green-worm-inter")
        }
        if (pinkWorm.pointInMe(coordinates.x, coordinates.y) && !pinkWorm.animating) {
            pinkWorm.animate("inter")
            soundManager.play("1-pink-worm-inter")
        }
        if (baboca.pointInMe(coordinates.x, coordinates.y) && !baboca.animating) {
            lastSnowBallTouch = TimeUtils.millis()
            soundManager.play("1-snow-ball-inter")
            baboca.animate("inter_start")
        }
        if (bogyo.pointInMe(coordinates.x, coordinates.y) && !bogyo.animating) {
            lastSnowBallTouch = TimeUtils.millis()
            soundManager.play("1-snow-ball-inter")
            bogyo.animate("inter_start")
        }
        if (vendel.pointInMe(coordinates.x, coordinates.y) && !vendel.animating && arrayListOf(1, 2).contains(vendelState)) {
            soundManager.play("1-vendel-inter$vendelState")
            vendel.animate("inter$vendelState")
        }
        if (bb.pointInMe(coordinates.x, coordinates.y) && !bb.animating) {
            soundManager.play("1-bb-inter$bbState")
            bb.animate("inter$bbState")
        }
        return super.touchDown(screenX, screenY, pointer, button)
    }

}
