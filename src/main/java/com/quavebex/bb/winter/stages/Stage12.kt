/*
 * Builds an interactive winter scene in which an owl family falls asleep one member at a time
 * while taps on characters and props start short animations and sounds. The init block lays out
 * the background, two father video actors, frame-sequenced owls and props, and invisible tap
 * regions. play() then starts timer chains for blinks, idles and the father's interrupts. Each
 * finished owlFather1 interrupt calls putCharacterInSleep, which advances a fixed sleep order kept
 * in the is...Sleep flags. Its last step hands the father from owlFather1 to owlFather2, and
 * owlFather1State records that handover, while touchDown hit-tests regions and props in stage
 * coordinates.
 */
package com.quavebex.bb.winter.stages

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.utils.Timer
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.BBGame
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.stages.BBStage
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.core.utils.rand
import com.quavebex.gdx.video.VideoActor

/**
 * Every actor and tap region is created once in init, so play() only schedules timing and never
 * adds actors.
 */
class Stage12(viewport: Viewport, pageNum: Int) :
    BBStage(viewport, pageNum) {

    /**
     * Hit-test shapes only: these regions are sized and rotated but never added to the stage, so
     * they are never drawn and only touchDown consults them through pointInMeWithRotation.
     */
    private val taps = mutableListOf<BBActor>()
    /**
     * owlFather1 plays the awake blinks and interrupts, owlFather2 the fall-asleep "anim" and the
     * sleeping loops; each stays hidden until its animStarted callback shows it.
     */
    private val owlFather1: VideoActor
    private val owlFather2: VideoActor
    private val smallOwl1: BBActor
    private val smallOwl2: BBActor
    private val smallOwl3: BBActor
    private val owlMother: BBActor
    private val endoscope: BBActor
    /**
     * Filled with 11 randomly placed cones in init, each hit-tested separately on touch.
     */
    private val cones = mutableListOf<BBActor>()
    private val bag: BBActor
    private val leaf: BBActor
    private val crown: BBActor
    /**
     * Set only when owlFather2 finishes "anim"; from then on owlFatherInter answers with
     * owlFather2's "inter-loop".
     */
    private var isFatherOwlSleep = false
    /**
     * These flags record how far putCharacterInSleep has advanced; each is set once and never
     * cleared in this class.
     */
    private var isMotherOwlSleep = false
    private var isSmallOwl1Sleep = false
    private var isSmallOwl2Sleep = false
    private var isSmallOwl3Sleep = false
    /**
     * Stays false for the first 3.5 s of play(), so an interrupt finishing earlier puts nobody to
     * sleep.
     */
    private var isSleepingAllowed = false
    /**
     * Prevents replaying owlFather2's "inter-loop": set by owlFatherInter and by the inter-loop
     * start callback, cleared when "loop" starts.
     */
    private var isOwlFather2inter = false
    /**
     * The pending follow-up owlFatherInter call, kept so a tap can cancel it before starting a
     * fresh cycle.
     */
    private var owlFatherInterTimerTask: Timer.Task? = null
    /**
     * 1 or 2 selects which inter and blink owlFather1 plays next, and the two alternate; 3 means
     * the father falls asleep, which stops owlFather1's inter and blink.
     */
    private var owlFather1State = 1

    override fun play() {
        super.play()

        soundManager.startBgMusicFromSharedFolder("kari_zene")

        // Delays are milliseconds after play(): small owls start at 1, 1.5 and 3.5 s, the parents
        // at 2 and 4 s, so the chains begin staggered before settling into their own random
        // intervals.
        timer
            ?.schedule(1000) {
                smallOwlBlinker(smallOwl1)
                smallOwlIdler(smallOwl2)
            }

        timer
            ?.schedule(1500) {
                smallOwlIdler(smallOwl3)
                smallOwlBlinker(smallOwl2)
            }

        timer
            ?.schedule(3500) {
                smallOwlBlinker(smallOwl3)
                smallOwlIdler(smallOwl1)
            }

        timer
            ?.schedule(2000) {
                owlFatherBlinker()
                owlMotherIdler()
            }

        timer
            ?.schedule(4000) {
                owlFatherInter()
                owlMotherBlinker()
            }

        // Half a second before the first father interrupt at 4 s, so that interrupt's finish
        // already counts toward the sleep order.
        timer
            ?.schedule(3500) {
                isSleepingAllowed = true
            }

        timer
            ?.schedule(1000) {
                storyline('A')
            }

        timer
            ?.schedule(11000) {
                storyline('B')
            }


        // In testing mode, simulates a touch one second in at owlFather1's position, converted to
        // screen coordinates and nudged by one pixel on each axis, so the tap handling runs
        // without real input.
        if (BBGame.testing) {
            timer
                ?.schedule(1000) {
                    Gdx.app.postRunnable {
                        val coords = stageToScreenCoordinates(Vector2(owlFather1.x, owlFather1.y))
                        touchDown(coords.x.toInt() + 1, coords.y.toInt() - 1, 0, 0)
                    }
                }
        }
    }

    init {
        owlFather1 = VideoActor("stage12", "owl-father-1", viewport,777,542, 15)
        owlFather2 = VideoActor("stage12", "owl-father-2", viewport,777,542, 15)

        // Linear filtering smooths the background when the viewport scales it up or down.
        val bgTex = manager.getTexture("12-bg.png")
        bgTex.setFilter(
            Texture.TextureFilter.Linear,
            Texture.TextureFilter.Linear
        )

        // Only the 1334 by 750 region at the texture's origin is shown.
        val bgTexRegion = TextureRegion(bgTex, 0, 0, 1334, 750)
        val bg = Image(bgTexRegion)
        addActor(bg)

        // With play()'s schedule this first becomes visible on the first blink, about 3 s in: the
        // 2 s delay plus owlFatherBlinker's 1 s.
        owlFather1.hide()
        addActor(owlFather1)
        owlFather1.name = "owl-father-1"

        owlFather1.animStarted = { name: String ->

            owlFather1.show()

            if (name == "inter1" || name == "inter2") {
                soundManager.play("12-owl-father-inter1")
            }

        }

        // Each finished interrupt advances the sleep order by one step and queues the next blink;
        // finished blinks do neither.
        owlFather1.animFinished = { name: String ->
            if (name == "inter1" || name == "inter2") {
                putCharacterInSleep()
                owlFatherBlinker()
            }
        }

        owlFather2.hide()
        addActor(owlFather2)
        owlFather2.name = "owl-father-2"

        owlFather2.animStarted = { name: String ->
            Gdx.app.log("AnimStarted", "isOwlFather2: $name")
            owlFather2.show()

            when (name) {
                "inter-loop" -> {
                    isOwlFather2inter = true
                    soundManager.play("12-owl-father-inter2")
                }

                "anim" -> {
                    // hide the other father
                    owlFather1.hide()
                    // State 3 silences owlFather1's inter and blink from here on, so neither
                    // shows it again.
                    owlFather1State = 3
                }

                "loop" -> {
                    isOwlFather2inter = false
                }
            }

        }

        // "loop" and "inter-loop" both return to "loop"; "anim" first marks the father asleep,
        // which lets owlFatherInter answer later calls with "inter-loop".
        owlFather2.animFinished = { name: String ->
            Gdx.app.log("AnimFinished", "isOwlFather2: $name")
            when (name) {
                "loop", "inter-loop" -> {
                    owlFather2.play("loop")
                }

                "anim" -> {
                    isFatherOwlSleep = true
                    owlFather2.play("loop")
                }
            }
        }

        // One frame table shared by all three small owls, each sequencer applying it to its own
        // image prefix; for example "blink" is frames 0..4, five frames.
        val smallOwlSequences = hashMapOf<String, IntRange>()
        smallOwlSequences["blink"] = 0..4
        smallOwlSequences["anim"] = 5..10
        smallOwlSequences["idle"] = 11..17
        smallOwlSequences["inter"] = 18..33
        smallOwlSequences["inter-loop"] = 34..60
        smallOwlSequences["loop"] = 61..83

        val smallOwl3Sequencer = ImageSequencer("12-small-owl3", smallOwlSequences)
        smallOwl3 = BBActor(smallOwl3Sequencer)
        smallOwl3.setPosition(x = 622f, y = 239f)
        smallOwl3.name = "small-owl3"
        addActor(smallOwl3)
        // Both the fall-asleep "anim" and the tapped "inter-loop" end in "loop", so a sleeping owl
        // returns to its sleep loop after being disturbed.
        smallOwl3.animFinished = { name: String ->
            if (name == "anim") {
                smallOwl3.animate("loop", -1)
            } else if (name == "inter-loop") {
                smallOwl3.animate("loop", -1)
            }
        }

        val smallOwl2Sequencer = ImageSequencer("12-small-owl2", smallOwlSequences)
        smallOwl2 = BBActor(smallOwl2Sequencer)
        smallOwl2.setPosition(x = 694f, y = 224f)
        smallOwl2.name = "small-owl2"
        addActor(smallOwl2)
        smallOwl2.animFinished = { name: String ->
            if (name == "anim") {
                smallOwl2.animate("loop", -1)
            } else if (name == "inter-loop") {
                smallOwl2.animate("loop", -1)
            }
        }

        val smallOwl1Sequencer = ImageSequencer("12-small-owl1", smallOwlSequences)
        smallOwl1 = BBActor(smallOwl1Sequencer)
        smallOwl1.setPosition(x = 767f, y = 227f)
        smallOwl1.name = "small-owl1"
        addActor(smallOwl1)
        smallOwl1.animFinished = { name: String ->
            if (name == "anim") {
                smallOwl1.animate("loop", -1)
            } else if (name == "inter-loop") {
                smallOwl1.animate("loop", -1)
            }
        }

        // Here "inter" and "inter-loop" cover the same frames 26..51; touchDown only ever plays
        // "inter-loop" for the mother.
        val owlMotherSequencer = ImageSequencer(
            "12-owl-mother",
            hashMapOf(
                "blink" to (0..4),
                "anim" to (5..16),
                "idle" to (17..25),
                "inter" to (26..51),
                "inter-loop" to (26..51),
                "loop" to (52..75)
            )
        )
        owlMother = BBActor(owlMotherSequencer)
        owlMother.setPosition(x = 404f, y = 320f)
        owlMother.name = "owl-mother"
        addActor(owlMother)

        owlMother.animFinished = { name: String ->
            if (name == "anim") {
                owlMother.animate("loop", -1)
            } else if (name == "inter-loop") {
                owlMother.animate("loop", -1)
            }
        }

        // Added after the owls, so it is drawn over them, since a stage draws actors in the order
        // they were added; 667, 375 is half of the 1334 by 750 background.
        val ground = BBActor(manager.getTexture("12-ground"))
        ground.setPosition(x = 667f, y = 375f)
        addActor(ground)

        val endoscopeSequencer = ImageSequencer("12-endoscope", hashMapOf("inter" to (0..23)))
        endoscope = BBActor(endoscopeSequencer)
        endoscope.setPosition(x = 1002f, y = 300f)
        endoscope.name = "endoscope"
        addActor(endoscope)

        // All 11 cones share this one sequencer object.
        val coneSequencer = ImageSequencer("12-cone", hashMapOf("inter" to (0..15)))
        // Each cone gets x in 215..840, y in 5..25 and a rotation of 0..60 degrees, and is
        // mirrored with scaleX -1 when rand(0..1) returns 0, so the layout differs on every
        // construction.
        repeat(11) {
            val x = rand(215..840).toFloat()
            val y = rand(5..25).toFloat()
            val flipped = rand(0..1)

            val newCone = BBActor(coneSequencer)
            newCone.setPosition(x, y)
            newCone.scaleX = if (flipped == 0) -1f else 1f
            newCone.rotation = rand(0..60).toFloat()
            newCone.name = "cone"
            addActor(newCone)

            cones.add(newCone)
        }

        val bagSequencer = ImageSequencer("12-bag", hashMapOf("inter" to (0..25)))
        bag = BBActor(bagSequencer)
        bag.setPosition(x = 1006f, y = 118f)
        bag.name = "bag"
        addActor(bag)

        val leafSequencer = ImageSequencer("12-leaf", hashMapOf("inter" to (0..15)))
        leaf = BBActor(leafSequencer)
        leaf.setPosition(x = 1070f, y = 55f)
        leaf.name = "leaf"
        addActor(leaf)

        val crownSequencer = ImageSequencer("12-crown", hashMapOf("inter" to (0..23)))
        crown = BBActor(crownSequencer)
        crown.setPosition(x = 1122f, y = 595f)
        crown.name = "crown"
        addActor(crown)

        // Added last among the drawn actors, so it is drawn over everything else.
        val top = BBActor(manager.getTexture("12-top"))
        top.setPosition(x = 667f, y = 375f)
        addActor(top)

        val tap1 = BBActor()
        tap1.setSize(width = 276f, height = 272f)
        tap1.setPosition(411f, 286f)
        tap1.name = "owl-mother-tap"
        taps.add(tap1)

        val tap2 = BBActor()
        tap2.setSize(width = 336f, height = 272f)
        tap2.setPosition(757f, 522f)
        tap2.name = "owl-father-tap"
        taps.add(tap2)

        val tap3 = BBActor()
        tap3.setSize(width = 84f, height = 91f)
        tap3.setPosition(x = 753f, y = 221f)
        tap3.name = "small-owl1-tap"
        // The small-owl regions are rotated by -14.9 degrees, which is why touchDown tests them
        // with pointInMeWithRotation rather than pointInMe.
        tap3.rotation = -14.9f
        taps.add(tap3)

        val tap4 = BBActor()
        tap4.setSize(width = 68f, height = 83f)
        tap4.setPosition(674f, 227f)
        tap4.name = "small-owl2-tap"
        tap4.rotation = -14.9f
        taps.add(tap4)

        val tap5 = BBActor()
        tap5.setSize(width = 68f, height = 83f)
        tap5.setPosition(604f, 238f)
        tap5.name = "small-owl3-tap"
        tap5.rotation = -14.9f
        taps.add(tap5)

        val tap6 = BBActor()
        tap6.setSize(width = 205f, height = 205f)
        tap6.setPosition(1117f, 541f)
        tap6.name = "crown-tap"
        taps.add(tap6)

        val tap7 = BBActor()
        tap7.setSize(width = 65f, height = 293f)
        tap7.setPosition(990f, 233f)
        tap7.name = "endoscope-tap"
        tap7.rotation = -103.5f
        taps.add(tap7)
    }

    /**
     * Sleep order is smallOwl1, smallOwl2, smallOwl3, mother, then father: the father's turn
     * plays owlFather2 "anim", which ends owlFather1's inters.
     */
    private fun putCharacterInSleep() {

        // Returns before any flag changes, so an interrupt finishing in the first 3.5 s does not
        // count toward the order.
        if (!isSleepingAllowed) {
            return
        }

        // small owls should sleep first
        if (!isSmallOwl1Sleep) {
            smallOwl1.stopAnimation()
            smallOwl1.animate("anim")
            isSmallOwl1Sleep = true
        } else {

            if (!isSmallOwl2Sleep) {
                smallOwl2.stopAnimation()
                smallOwl2.animate("anim")
                isSmallOwl2Sleep = true
            } else {

                if (!isSmallOwl3Sleep) {
                    smallOwl3.stopAnimation()
                    smallOwl3.animate("anim")
                    isSmallOwl3Sleep = true
                } else {

                    if (!isMotherOwlSleep) {
                        owlMother.stopAnimation()
                        owlMother.animate("anim")
                        isMotherOwlSleep = true
                    } else {

                        // Reached on the fifth counted interrupt, after the four earlier ones put
                        // smallOwl1, smallOwl2, smallOwl3 and the mother to sleep. Without taps,
                        // with interrupts starting at 4 s and 6–8 s apart, that fifth interrupt
                        // starts no earlier than 4 + 4 × 6 = 28 s after play().
                        owlFather2.play("anim")
                    }
                }
            }
        }

    }

    /**
     * Plays one blink a second later, named after the current state: after inter1 sets the state
     * to 2 the blink is "blink2". It does not reschedule itself; each finished interrupt queues
     * the next one.
     */
    private fun owlFatherBlinker() {
        timer
            ?.schedule(1000) {
                if (!owlFather1.animating && owlFather1State in arrayListOf(1, 2)
                ) {
                    owlFather1.play("blink$owlFather1State")
                }
            }
    }

    /**
     * Has two independent branches. Once the father sleeps, it starts owlFather2's "inter-loop"
     * unless one is already running. While owlFather1 is idle and not in state 3, it alternates
     * inter1 and inter2 and queues its own next call 6–8 s later; the follow-up is queued only
     * when an interrupt was actually played.
     */
    private fun owlFatherInter() {

        Gdx.app.log("Inter", "isOwlFather2Inter: $isOwlFather2inter")

        if (isFatherOwlSleep && !isOwlFather2inter) {
            // Set before the play call, so a second call arriving before the start callback cannot
            // restart the sequence.
            isOwlFather2inter = true
            Gdx.app.log("Start", "inter-loop")
            owlFather2.play("inter-loop")
        }

        if (!owlFather1.animating) {

            if (owlFather1State != 3) {

                Gdx.app.log("Inter", "isOwlFather1Inter: $owlFather1State")

                when (owlFather1State) {
                    1 -> {
                        owlFather1.play("inter1")
                        owlFather1State = 2
                    }

                    2 -> {
                        owlFather1.play("inter2")
                        owlFather1State = 1
                    }
                }
                // Only one pending call is kept, so the 4 s call from play() and a tap cannot
                // leave two chains running.
                owlFatherInterTimerTask?.cancel()
                // Once the state reaches 3 this line is no longer reached, so the chain of
                // owlFather1 interrupts ends there.
                owlFatherInterTimerTask = timer?.schedule(rand(6000..8000).toLong()) {
                    owlFatherInter()
                }
            }
        }
    }

    /**
     * Reschedules itself every 4–8 s before the busy check, so the chain keeps running even on
     * calls that skip the idle because another sequence is playing.
     */
    private fun owlMotherIdler() {
        timer
            ?.schedule(rand(4000..8000).toLong()) {
                owlMotherIdler()
            }

        if (owlMother.animating) {
            return
        }

        owlMother.animate("idle")
    }

    /**
     * Same pattern as the idler, with blinks every 3–9 s.
     */
    private fun owlMotherBlinker() {
        timer?.schedule(rand(3000..9000).toLong()) {
            owlMotherBlinker()
        }

        if (owlMother.animating) {
            return
        }

        owlMother.animate("blink")
    }

    /**
     * One chain per small owl, started from play() with the owl to drive; repeats every 3–9 s.
     */
    private fun smallOwlIdler(target: BBActor) {

        timer?.schedule(rand(3000..9000).toLong()) {
            smallOwlIdler(target)
        }

        if (target.animating) {
            return
        }

        target.animate("idle")
    }

    /**
     * Blink chain per small owl, every 4–6 s, skipped while that owl is animating.
     */
    private fun smallOwlBlinker(target: BBActor) {
        timer?.schedule(rand(4000..6000).toLong()) {
            smallOwlBlinker(target)
        }

        if (target.animating) {
            return
        }

        target.animate("blink")
    }

    /**
     * Converts the touch once to stage coordinates, then checks every tap region, the leaf, the
     * bag and each cone without stopping at the first hit, so overlapping shapes all react to one
     * touch. The return value comes from super.touchDown.
     */
    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {

        val coords = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))

        taps.forEach { tap ->
            if (tap.pointInMeWithRotation(coords.x, coords.y)) {

                when (tap.name) {

                    "owl-father-tap" -> {
                        // Cancelling first lets the tap restart the 6–8 s interrupt cycle from
                        // now.
                        owlFatherInterTimerTask?.cancel()
                        owlFatherInter()
                        Gdx.app.log("owl-father-tap", "owl-father-tap")
                    }

                    "owl-mother-tap" -> {

                        // Only a sleeping mother, whose current sequence is "loop", reacts; when
                        // "inter-loop" finishes she returns to "loop".
                        if (owlMother.currentSequence() == "loop") {
                            owlMother.stopAnimation()
                            owlMother.animate("inter-loop")
                            soundManager.play("12-owl-mother-inter2")
                        }
                    }

                    "small-owl1-tap" -> {

                        // An idle small owl plays "inter" with one sound; a sleeping one in "loop"
                        // is stopped and plays "inter-loop" with a different sound.
                        if (!smallOwl1.animating) {
                            smallOwl1.animate("inter")
                            soundManager.play("12-small-owl-inter4")
                        }

                        if (smallOwl1.currentSequence() == "loop") {
                            smallOwl1.stopAnimation()
                            smallOwl1.animate("inter-loop")
                            soundManager.play("12-small-owl-inter1")
                        }
                    }

                    "small-owl2-tap" -> {

                        if (!smallOwl2.animating) {
                            smallOwl2.animate("inter")
                            soundManager.play("12-small-owl-inter5")
                        }

                        if (smallOwl2.currentSequence() == "loop") {
                            smallOwl2.stopAnimation()
                            smallOwl2.animate("inter-loop")
                            soundManager.play("12-small-owl-inter2")
                        }
                    }

                    "small-owl3-tap" -> {

                        if (!smallOwl3.animating) {
                            smallOwl3.animate("inter")
                            soundManager.play("12-small-owl-inter6")
                        }

                        if (smallOwl3.currentSequence() == "loop") {
                            smallOwl3.stopAnimation()
                            smallOwl3.animate("inter-loop")
                            soundManager.play("12-small-owl-inter3")
                        }
                    }

                    "endoscope-tap" -> {
                        // Props restart only when idle, so repeated taps during an animation
                        // neither restart it nor repeat the sound.
                        if (!endoscope.animating) {
                            endoscope.animate("inter")
                            soundManager.play("12-endoscope-inter")
                        }
                    }

                    "crown-tap" -> {
                        if (!crown.animating) {
                            crown.animate("inter")
                            soundManager.play("12-crown-inter")
                        }
                    }
                }
            }
        }

        // The leaf, bag and cones are hit-tested on the actors themselves rather than on separate
        // tap regions.
        if (leaf.pointInMe(coords.x, coords.y)) {
            if (!leaf.animating) {
                leaf.animate("inter")
                soundManager.play("12-leaf-inter")
            }
        }

        if (bag.pointInMe(coords.x, coords.y)) {
            if (!bag.animating) {
                bag.animate("inter")
                soundManager.play("12-bag-inter")
            }
        }

        // Every cone under the point animates, each with its own sound call.
        cones.forEach { cone ->
            if (cone.pointInMe(coords.x, coords.y)) {
                if (!cone.animating) {
                    cone.animate("inter")
                    soundManager.play("12-cone-inter")
                }
            }
        }


        return super.touchDown(screenX, screenY, pointer, button)
    }
}
