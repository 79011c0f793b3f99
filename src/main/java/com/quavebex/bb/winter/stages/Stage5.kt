/*
 * Runs a winter scene with an owl video, drifting clouds, falling snow and four animated
 * characters, and moves through a small progression held in two counters. play() starts timer
 * chains. Each blinker and owlInter reschedules itself before checking whether its actor is busy,
 * so the loop keeps going when a turn is skipped. Once every character has finished its inter1
 * animation, animToState2 moves characterState from 1 to 2 and state from 0 to 1. After that, each
 * owl interaction raises state up to 7, firing storyline beats and the characters' anim2, while
 * taps are hit-tested against rectangles that route to the same interaction methods the timers
 * use.
 */
package com.quavebex.bb.winter.stages

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.utils.Timer
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.actors.CloudActor
import com.quavebex.bb.core.actors.CloudDirection
import com.quavebex.bb.core.stages.BBStage
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.winter.actors.Snow
import com.quavebex.bb.winter.actors.SnowType
import com.quavebex.gdx.video.VideoActor

class Stage5(viewport: Viewport, pageNum: Int) : BBStage(viewport, pageNum) {
    /**
     * Holds the pending owlInter task so an owl tap can cancel it before owlInter schedules a new
     * one; without this, two owl chains would run side by side.
     */
    private var owlTimerTask: Timer.Task? = null
    /**
     * Owl progress: it stays 0 until animToState2 sets it to 1, then owlInter raises it one step
     * per interaction up to 7; it also forms the owl's inter and blink animation names.
     */
    private var state = 0
    private var clouds = arrayListOf<CloudActor>()
    /**
     * Either 1 or 2; it picks the blink and inter set used by the four characters, and only
     * animToState2 changes it.
     */
    private var characterState = 1

    /**
     * Each flag is set once, when that character's inter1 finishes; animToState2 needs all four
     * before it acts.
     */
    private var isBabocaInter1Finished = false
    private var isBogyoInter1Finished = false
    private var isVendelInter1Finished = false
    private var isBaltazarInter1Finished = false

    private var owl: VideoActor
    private var baboca: BBActor
    private var bogyo: BBActor
    private var vendel: BBActor
    private var baltazar: BBActor

    private var babocaSprite: ImageSequencer
    private var bogyoSprite: ImageSequencer
    private var vendelSprite: ImageSequencer
    private var baltazarSprite: ImageSequencer

    /**
     * Hit areas for touchDown only; they are not added to the stage here, so they are tested by
     * geometry and not drawn by this stage.
     */
    private var bogyoTapNode: BBActor
    private var babocaTapNode: BBActor
    private var vendelTapNode: BBActor
    private var baltazarTapNode: BBActor
    private var owlTapNode: BBActor
    private var blank: Texture

    init {
        // assemblies
        var bkg = manager.getTexture("5-bg.png")
        bkg.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        // Crops a 1334 by 750 region from the top-left of the background texture, the same width
        // and height the cloud placement below works within.
        val bkgField = TextureRegion(bkg, 0, 0, 1334, 750)
        addActor(Image(bkgField))

        owl = VideoActor("stage5", "owl", viewport, 693, 209, 15)
        owl.name = "owl"
        addActor(owl)
        // end of assemblies

        /*
        clouds
         */
        for (i in 0..8) {
            // Nine clouds (0..8), each taking one of four cloud textures chosen by rand and moving
            // left.
            val cloud = CloudActor(manager.getTexture("5-cloud${rand(1..4)}.png"), CloudDirection.Left)
            // The x range runs from one cloud width in from the left edge to one cloud width short
            // of 1334, and y runs from 500 up to 750 minus the cloud height, so a 200-wide cloud
            // asks rand for x in 200..1134.
            cloud.setPosition(
                rand(cloud.field.regionWidth..(1334 - cloud.field.regionWidth)).toFloat(),
                rand(500..(750 - cloud.field.regionHeight)).toFloat()
            )
            clouds.add(cloud)
            addActor(cloud)
        }

        /*
        snow animation
         */
        for (i in 0..30) {
            // There are 31 back flakes here and 21 front flakes below, all added before the
            // characters, so scene2d draws the characters over every flake.
            addActor(Snow(SnowType.Back))
        }

        for (i in 0..20) {
            addActor(Snow(SnowType.Front))
        }

        /*
        baboca actor
         */
        babocaSprite = ImageSequencer(
            imageBaseName = "5-baboca", animations = hashMapOf(
                "blink1" to (0..4), "blink2" to (5..9), "anim1" to (10..20), "anim2" to (21..31),
                "inter1" to (32..46), "inter2" to (47..57)
            )
        )
        // Each sequencer maps animation names to frame index ranges, and the lengths differ per
        // character; for example, baboca's inter1 spans 32..46, which is 15 indices, and inter2
        // spans 47..57.
        baboca = BBActor(babocaSprite)
        baboca.setPosition(264f, 332f)
        baboca.name = "baboca"
        addActor(baboca)

        /*
        bogyo actor
         */
        bogyoSprite = ImageSequencer(
            imageBaseName = "5-bogyo", animations = hashMapOf(
                "blink1" to (0..4), "blink2" to (5..9), "anim1" to (10..19), "anim2" to (20..31),
                "inter1" to (32..46), "inter2" to (47..61)
            )
        )
        bogyo = BBActor(bogyoSprite)
        bogyo.setPosition(378f, 234f)
        bogyo.name = "bogyo"
        addActor(bogyo)

        /*
        vendel actor
         */
        vendelSprite = ImageSequencer(
            imageBaseName = "5-vendel", animations = hashMapOf(
                "blink1" to (0..4), "blink2" to (5..9), "anim1" to (10..20), "anim2" to (21..33),
                "inter1" to (34..48), "inter2" to (49..60)
            )
        )
        vendel = BBActor(vendelSprite)
        vendel.setPosition(1091f, 351f)
        vendel.name = "vendel"
        addActor(vendel)

        /*
        baltazar actor
         */
        baltazarSprite = ImageSequencer(
            imageBaseName = "5-baltazar", animations = hashMapOf(
                "blink1" to (0..4), "blink2" to (5..9), "anim1" to (10..18), "anim2" to (19..30),
                "inter1" to (31..45), "inter2" to (46..56)
            )
        )
        baltazar = BBActor(baltazarSprite)
        baltazar.setPosition(954f, 301f)
        baltazar.name = "baltazar"
        addActor(baltazar)

        // Builds a 5 by 5 black texture for the tap nodes. The pixmap can be disposed right after,
        // because the Texture has already taken its pixels; blank itself is released in dispose.
        var pixmap = Pixmap(5, 5, Pixmap.Format.RGBA8888)
        pixmap.setColor(Color.BLACK)
        pixmap.fill()

        blank = Texture(pixmap)
        pixmap.dispose()
        /*
        tap nodes (blocks)
         */
        bogyoTapNode = BBActor(blank)
        bogyoTapNode.setSize(150f, 236f)
        // The rotation is honoured by pointInMeWithRotation in touchDown, so the tilted rectangle
        // is what counts as a hit.
        bogyoTapNode.rotation = -16f
        bogyoTapNode.setPosition(360f, 212f)

        babocaTapNode = BBActor(blank)
        babocaTapNode.setSize(150f, 323f)
        babocaTapNode.setPosition(228f, 305f)
        babocaTapNode.rotation = -16.5f

        vendelTapNode = BBActor(blank)
        vendelTapNode.setSize(150f, 410f)
        vendelTapNode.setPosition(1116f, 321f)
        vendelTapNode.rotation = .3f

        baltazarTapNode = BBActor(blank)
        baltazarTapNode.setSize(150f, 410f)
        baltazarTapNode.setPosition(963f, 305f)

        owlTapNode = BBActor(blank)
        owlTapNode.setSize(316f, 316f)
        owlTapNode.setPosition(684f, 201f)
    }

    /**
     * Schedules the first run of each chain. The first inters are staggered: baboca at 3 s, vendel
     * at 6 s, bogyo at 9 s and baltazar at 12 s, so animToState2 can pass only after the last of
     * these finishes. If timer is null, nothing is scheduled.
     */
    override fun play() {
        super.play()

        startOwl()
        soundManager.startBgMusicFromSharedFolder("bass_idill")

        // Only the owlInter task is stored, because it is the only chain touchDown cancels.
        owlTimerTask = timer?.schedule(3000) { owlInter() }
        timer?.schedule(8000) { owlBlinker() }
        timer?.schedule(rand(4000..8000).toLong()) { babocaBlinker() }
        timer?.schedule(3000) { babocaInter() }

        timer?.schedule(rand(4000..8000).toLong()) { bogyoBlinker() }
        timer?.schedule(9000) { bogyoInter() }

        timer?.schedule(rand(4000..8000).toLong()) { baltazarBlinker() }
        timer?.schedule(12000) { baltazarInter() }

        timer?.schedule(1000) { storyline('A') }
        timer?.schedule(rand(4000..8000).toLong()) { vendelBlinker() }
        timer?.schedule(6000) { vendelInter() }
    }

    // region owl
    private fun startOwl() {
        owl.play("idle")
    }

    /**
     * Reschedules itself first, so the 5 to 6 second loop survives an early return while the owl
     * is busy. Trace: with state 2, storyline B fires, state becomes 3, anim2 is queued in 500 ms
     * and the owl plays inter3. At state 7 the branch is skipped, so inter7 repeats with no
     * storyline and no anim2.
     */
    private fun owlInter() {
        Gdx.app.log("State", "$state")
        owlTimerTask = timer?.schedule(rand(5000..6000).toLong()) { owlInter() }
        if (owl.animating) return

        when (state) {
            // State 0 means not every character has finished inter1 yet, so the owl only idles.
            0 -> {
                soundManager.play("5-owl-idle")
                owl.play("idle")
            }
            else -> {
                if (state < 7) {
                    if (state == 2) storyline('B')
                    if (state == 6) storyline('C')
                    state += 1
                    timer?.schedule(500) { characterAnimator2() }
                }
                soundManager.play("5-owl-inter$state")
                owl.play("inter$state")
            }
        }
    }

    /**
     * Blinks use blink$state, so they start only from state 2; state 1 never blinks here.
     */
    private fun owlBlinker() {
        timer?.schedule(rand(3000..4000).toLong()) { owlBlinker() }
        if (owl.animating || state < 2) return

        owl.play("blink$state")
    }
    // endregion

    // region baboca
    private fun babocaBlinker() {
        timer?.schedule(rand(4000..8000).toLong()) { babocaBlinker() }
        if (baboca.animating) return

        baboca.animate("blink${characterState}")
    }

    /**
     * Unlike the blinkers, an inter does not reschedule itself, so after its first timed run it
     * comes back only on a tap. The finish callback reads characterState when it fires, and only
     * in phase 1 does it mark inter1 as done and queue animToState2 two seconds later.
     */
    private fun babocaInter() {
        if (baboca.animating) return

        soundManager.play("5-baboca-inter$characterState")
        baboca.animate("inter${characterState}")
        baboca.setAnimFinished {
            if (it == "inter$characterState") {
                if (characterState == 1) {
                    timer?.schedule(2000) { animToState2() }
                    if (!isBabocaInter1Finished) {
                        isBabocaInter1Finished = true
                    }
                }
            }
        }
    }
    // endregion

    // region bogyo
    private fun bogyoBlinker() {
        timer?.schedule(rand(4000..8000).toLong()) { bogyoBlinker() }
        if (bogyo.animating) return

        bogyo.animate("blink${characterState}")
    }

    /**
     * Keeps its own inter1 flag; every character's finish queues animToState2, but only the call
     * that sees all four flags set acts.
     */
    private fun bogyoInter() {
        if (bogyo.animating) return

        soundManager.play("5-bogyo-inter$characterState")
        bogyo.animate("inter$characterState")
        bogyo.setAnimFinished {
            if (it == "inter$characterState") {
                if (characterState == 1) {
                    timer?.schedule(2000) { animToState2() }
                    if (!isBogyoInter1Finished) {
                        isBogyoInter1Finished = true
                    }
                }
            }
        }
    }
    // endregion

    // region baltazar
    private fun baltazarBlinker() {
        timer?.schedule(rand(4000..8000).toLong()) { baltazarBlinker() }
        if (baltazar.animating) return

        baltazar.animate("blink${characterState}")
    }

    /**
     * Same path as the other inters; baltazar's first timed inter, at 12 s, is the last of the
     * four.
     */
    private fun baltazarInter() {
        if (baltazar.animating) return

        soundManager.play("5-baltazar-inter$characterState")
        baltazar.animate("inter$characterState")
        baltazar.setAnimFinished {
            if (it == "inter$characterState") {
                if (characterState == 1) {
                    timer?.schedule(2000) { animToState2() }
                    if (!isBaltazarInter1Finished) {
                        isBaltazarInter1Finished = true
                    }
                }
            }
        }
    }
    // endregion

    // region vendel
    private fun vendelBlinker() {
        timer?.schedule(rand(4000..8000).toLong()) { vendelBlinker() }
        if (vendel.animating) return

        vendel.animate("blink${characterState}")
    }

    /**
     * Vendel's tap and its 6 s timer both arrive here, and a tap while vendel is animating is
     * ignored.
     */
    private fun vendelInter() {
        if (vendel.animating) return

        soundManager.play("5-vendel-inter$characterState")
        vendel.animate("inter$characterState")
        vendel.setAnimFinished {
            if (it == "inter$characterState") {
                if (characterState == 1) {
                    timer?.schedule(2000) { animToState2() }
                    if (!isVendelInter1Finished) {
                        isVendelInter1Finished = true
                    }
                }
            }
        }
    }
    // endregion

    private fun characterAnimator2() {
        // Runs 500 ms after each owl step below 7. A character that is already animating skips its
        // anim2 for that step rather than being interrupted.
        if (!baboca.animating) {
            soundManager.play("5-baboca-anim2")
            baboca.animate("anim2")
        }

        if (!bogyo.animating) {
            soundManager.play("5-bogyo-anim2")
            bogyo.animate("anim2")
        }

        if (!baltazar.animating) {
            soundManager.play("5-baltazar-anim2")
            baltazar.animate("anim2")
        }

        if (!vendel.animating) {
            soundManager.play("5-vendel-anim2")
            vendel.animate("anim2")
        }
    }

    /**
     * Called after each character's inter1 finishes, and the characterState check makes it act at
     * most once. Because state stays 0 until this point, the increment sets it to 1, so the owl
     * plays inter1.
     */
    fun animToState2() {
        if (
            isBabocaInter1Finished &&
            isBogyoInter1Finished && isBaltazarInter1Finished &&
            isVendelInter1Finished
            && characterState == 1
        ) {
            characterState = 2
            state += 1
            owl.play("inter$state")

            // Clears each character's pending scene2d actions before all four start anim1
            // together.
            bogyo.actions.clear()
            baboca.actions.clear()
            baltazar.actions.clear()
            vendel.actions.clear()

            soundManager.play("5-bogyo-anim1")
            bogyo.animate("anim1")
            soundManager.play("5-baboca-anim1")
            baboca.animate("anim1")
            soundManager.play("5-baltazar-anim1")
            baltazar.animate("anim1")
            soundManager.play("5-vendel-anim1")
            vendel.animate("anim1")
        }
    }

    /**
     * Converts screen coordinates to stage coordinates, then checks the tap nodes in the order
     * owl, baboca, bogyo, baltazar, vendel. Only the first hit is handled, and every path still
     * returns super.touchDown.
     */
    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        val point = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        if (owlTapNode.pointInMeWithRotation(point.x, point.y)) {
            // Cancelling the stored task first keeps a single owlInter chain, since owlInter
            // schedules a fresh task as soon as it runs.
            owlTimerTask?.cancel()
            owlInter()
            return super.touchDown(screenX, screenY, pointer, button)
        }

        if (babocaTapNode.pointInMeWithRotation(point.x, point.y)) {
            babocaInter()
            return super.touchDown(screenX, screenY, pointer, button)
        }

        if (bogyoTapNode.pointInMeWithRotation(point.x, point.y)) {
            bogyoInter()
            return super.touchDown(screenX, screenY, pointer, button)
        }

        if (baltazarTapNode.pointInMeWithRotation(point.x, point.y)) {
            baltazarInter()
            return super.touchDown(screenX, screenY, pointer, button)
        }

        if (vendelTapNode.pointInMeWithRotation(point.x, point.y)) {
            vendelInter()
            return super.touchDown(screenX, screenY, pointer, button)
        }

        return super.touchDown(screenX, screenY, pointer, button)
    }

    override fun stop() {
        super.stop()
        // After the base stop, clears the actions of every cloud kept in the clouds list.
        clouds.forEach {
            it.actions.clear()
        }
    }

    override fun dispose() {
        super.dispose()
        // blank was created by this stage rather than loaded through manager, so it is released
        // here.
        blank.dispose()
    }
}
