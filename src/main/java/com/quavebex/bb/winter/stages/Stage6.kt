/*
 * Builds one page's scene and drives its timed animation and tap reactions. The constructor stacks
 * a back image, back snow, a front image, seven sequenced characters, randomly scattered cones and
 * front snow, and registers callbacks for when sequences finish. play() starts the music and the
 * self-repeating blink and idle loops, schedules the storyline steps, and at 26 s calls
 * changeToA2, which moves every character into its second phase. Bogyo, vendel and the two worms
 * track their phase in states. Owl, baboca and baltazar instead use Inter flags that touchDown
 * sets during "loop" and their Animator methods consume.
 */
package com.quavebex.bb.winter.stages

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.stages.BBStage
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.winter.actors.Snow
import com.quavebex.bb.winter.actors.SnowType

class Stage6(viewport: Viewport, pageNum: Int): BBStage(viewport, pageNum) {
    /**
     * Cones still on the stage; touchDown hit-tests each one.
     */
    private var cones = arrayListOf<BBActor>()
    /**
     * Set by a tap on babocaTap while "loop" plays; babocaAnimator clears it and plays "inter2"
     * once in place of the next "loop". owlInter and baltazarInter work the same way for their
     * actors.
     */
    private var babocaInter = false
    private var owlInter = false
    private var baltazarInter = false
    /**
     * Phase, 1 or 2, per actor name; it is appended to sequence and sound names, so pink-worm in
     * phase 2 makes a tap play "inter2" and "6-pink-worm-inter2".
     */
    private lateinit var states: HashMap<String, Int>
    /**
     * Index i of coneHolderPos, coneHolderSize and coneHolderRot together describes one of six
     * holder areas, so the three lists must keep the same length and order.
     */
    private lateinit var coneHolderPos: ArrayList<Vector2>
    private lateinit var coneHolderSize: ArrayList<Vector2>
    private lateinit var coneHolderRot: ArrayList<Float>
    private lateinit var babocaTap: BBActor
    private lateinit var baboca: BBActor
    private lateinit var owlTap: BBActor
    private lateinit var owl: BBActor
    private lateinit var baltazarTap: BBActor
    private lateinit var baltazar: BBActor
    private lateinit var bogyo: BBActor
    private lateinit var pinkWorm: BBActor
    private lateinit var vendel: BBActor
    private lateinit var greenWorm: BBActor

    init {
        states = hashMapOf(
            "bogyo" to 1, "vendel" to 1,
            "pink-worm" to 1, "green-worm" to 1)

        coneHolderPos = arrayListOf(
            Vector2(667f, 50f),
            Vector2(414f, 86f),
            Vector2(847f, 97f),
            Vector2(1282f, 354f),
            Vector2(1225f, 281f),
            Vector2( 98f, 400f)
        )

        coneHolderSize = arrayListOf(
            Vector2(1334f, 100f),
            Vector2(135f, 307f),
            Vector2( 66f, 357f),
            Vector2( 66f, 327f),
            Vector2(101f, 143f),
            Vector2( 89f, 207f)
        )

        coneHolderRot = arrayListOf(0f, -91f, -91f, 170f, 235f, 172f)

        var texture = manager.getTexture("bg-back.png")
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)

        var textureRegion = TextureRegion(texture, 0, 0, 1334, 750)

        addActor(Image(textureRegion))

        // 31 back snow actors (0..30 inclusive); scene2d draws children in the order they are
        // added, so this snow appears between the back and front images.
        for (i in 0..30) addActor(Snow(SnowType.Back))

        texture = manager.getTexture("bg-front.png")
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)

        textureRegion = TextureRegion(texture, 0, 0, 1334, 750)

        addActor(Image(textureRegion))

        // Separate invisible hit area for baboca, so the tap target can be moved and resized after
        // "anim" without touching the sequenced actor.
        babocaTap = BBActor()
        babocaTap.setSize(123f, 153f)
        babocaTap.setPosition(645f, 222f)

        baboca = BBActor(ImageSequencer("baboca", hashMapOf(
            "blink" to 0..4, "anim" to 5..26,
            "inter1" to 27..63, "inter2" to 64..76,
            "loop" to 77..81, "idle" to 82..91
        )))

        baboca.setPosition(643f, 328f)
        baboca.name = "baboca"

        addActor(baboca)

        // After "anim", the tap area moves and the loop cycle starts; "loop" and "inter2" both
        // re-enter babocaAnimator, so the cycle repeats with no end. "inter1" is not handled, so
        // the tap reaction before the phase change just ends.
        baboca.setAnimFinished { anim ->
            when(anim) {
                "anim" -> {
                    babocaTap.setSize(153f, 153f)
                    babocaTap.setPosition(640f, 432f)
                    babocaAnimator()
                }
                "loop", "inter2" -> babocaAnimator()
            }
        }

        owlTap = BBActor()
        owlTap.setSize(240f, 230f)
        owlTap.setPosition(390f, 275f)

        owl = BBActor(ImageSequencer("owl", hashMapOf(
            "blink" to 0..4, "anim" to 5..25,
            "idle" to 26..39, "inter1" to 40..62,
            "inter2" to 63..79, "loop" to 80..85
        )))

        owl.setPosition(403f, 386f)
        owl.name = "owl"

        addActor(owl)

        // Unlike baboca and baltazar, the owl's tap area keeps its size and is only moved.
        owl.setAnimFinished { anim ->
            when(anim) {
                "anim" -> {
                    owlAnimator()
                    owlTap.setPosition(395f, 447f)
                }
                "loop", "inter2" -> owlAnimator()
            }
        }

        baltazarTap = BBActor()
        baltazarTap.setSize(135f, 195f)
        baltazarTap.setPosition(840f, 250f)

        baltazar = BBActor(ImageSequencer("baltazar", hashMapOf(
            "blink" to 0..4, "anim" to 5..20,
            "idle" to 21..35, "inter1" to 36..50,
            "inter2" to 51..68, "inter3" to 69..91,
            "loop" to 92..95
        )))

        baltazar.setPosition(847f, 346f)
        baltazar.name = "baltazar"

        addActor(baltazar)

        // Baltazar's looping cycle restarts after "loop" or "inter3"; "inter1" and "inter2" come
        // only from taps and end without a callback.
        baltazar.setAnimFinished { anim ->
            when(anim) {
                "anim" -> {
                    baltazarTap.setSize(170f, 195f)
                    baltazarTap.setPosition(830f, 427f)
                    baltazarAnimator()
                }
                "loop", "inter3" -> baltazarAnimator()
            }
        }

        bogyo = BBActor(ImageSequencer("bogyo", hashMapOf(
            "blink1" to 0..4, "blink2" to 5..9,
            "anim" to 10..15, "idle" to 16..25,
            "inter1" to 26..67 , "inter2" to 68..87
        )))

        bogyo.setPosition(739f, 219f)
        bogyo.name = "bogyo"

        addActor(bogyo)

        // Switching to phase 2 makes later taps use "inter2" and blinks use "blink2".
        bogyo.setAnimFinished { anim ->
            when (anim) {
                "anim" -> states["bogyo"] = 2
            }
        }

        pinkWorm = BBActor(ImageSequencer("pink-worm", hashMapOf(
            "blink1" to 0..4, "blink2" to 5..9,
            "idle2" to 10..15, "idle1" to 16..21,
            "inter1" to 22..44, "inter2" to 45..66
        )))

        pinkWorm.setPosition(190f, 538f)
        pinkWorm.name = "pink-worm"

        addActor(pinkWorm)

        // The worms reach phase 2 only when "inter2" finishes. In phase 1 a tap plays "inter1", so
        // in practice the forced "inter2" in changeToA2 flips them.
        pinkWorm.setAnimFinished { anim ->
            when (anim) {
                "inter2" -> states["pink-worm"] = 2
            }
        }

        // Holders are never added to the stage; they serve only as hit-test shapes while the cones
        // are placed.
        val coneHolders = arrayListOf<BBActor>()

        for (i in 0..5) {
            val holder = BBActor()
            holder.setSize(coneHolderSize[i].x, coneHolderSize[i].y)
            holder.setPosition(coneHolderPos[i].x, coneHolderPos[i].y)
            holder.rotation = coneHolderRot[i]
            coneHolders.add(holder)
        }

        // This one ImageSequencer instance is passed to every cone.
        val coneSeq = ImageSequencer("cone", hashMapOf("inter" to 0..7))

        // Cones are placed only at random points that fall inside one of the holder areas
        for (i in 0..60) {
            // 61 attempts are made (0..60) and misses are dropped, so the cone count varies from
            // run to run and can be zero. Holder 0 has rotation 0, size 1334 by 100 and position
            // (667, 50), so a point such as (700, 100) lies inside it.
            val coneY = rand(10..550).toFloat()
            val coneX = rand(10..1334).toFloat()

            var can = false

            for (holder in coneHolders) {
                // A point inside several holders still yields a single cone.
                if (holder.pointInMeWithRotation(coneX, coneY)) can = true
            }

            if (can) {
                val cone = BBActor(coneSeq)
                cone.setPosition(coneX, coneY)
                // A finished cone leaves the stage and the cones list, so it reacts only once.
                cone.setAnimFinished { cone.remove(); cones.remove(cone) }
                addActor(cone)
                cones.add(cone)
            }
        }

        vendel = BBActor(ImageSequencer("vendel", hashMapOf(
            "blink1" to 0..4, "blink2" to 5..9,
            "anim" to 10..18, "idle" to 19..32,
            "inter1" to 33..45, "inter2" to 46..68,
            "inter3" to 69..90
        )))

        vendel.setPosition(1012f, 263f)
        vendel.name = "vendel"

        addActor(vendel)

        vendel.setAnimFinished { anim ->
            when (anim) {
                "anim" -> states["vendel"] = 2
            }
        }

        greenWorm = BBActor(ImageSequencer("green-worm", hashMapOf(
            "blink1" to 0..4, "blink2" to 5..9,
            "idle1" to 10..15, "idle2" to 16..21,
            "inter1" to 22..44, "inter2" to 45..66
        )))

        greenWorm.setPosition(242f, 435f)
        greenWorm.name = "green-worm"

        addActor(greenWorm)

        greenWorm.setAnimFinished { anim ->
            when (anim) {
                "inter2" -> states["green-worm"] = 2
            }
        }

        // 21 front snow actors, added last so they draw over the characters and cones.
        for (i in 0..20) addActor(Snow(SnowType.Front))
    }

    override fun play() {
        super.play()

        // Starts this page's music and stops the other shared track.
        soundManager.startBgMusicFromSharedFolder("bass_idill")
        soundManager.stopBgMusicFromSharedFolder("vidam_zene")

        // Staggered first calls; each blink and idle call reschedules itself, so these start loops
        // that run for the rest of play. The timer is nullable, and if it is null nothing here is
        // scheduled.
        timer?.schedule(1500) {
            blink(bogyo)
            idle(baltazar)
            idle(owl)
        }

        timer?.schedule(2000) {
            blink(vendel)
            blink(baboca)
            blink(owl)
        }

        timer?.schedule(2100) {
            blink(pinkWorm)
            blink(baltazar)
        }

        timer?.schedule(3000) {
            idle(pinkWorm)
            blink(greenWorm)
            idle(baboca)
        }

        timer?.schedule(3500) {
            idle(bogyo)
            idle(greenWorm)
            idle(vendel)
        }

        timer?.schedule(1000) {
            storyline('A')
        }

        timer?.schedule(11000) {
            storyline('B')
        }

        timer?.schedule(20000) {
            storyline('C')
        }

        // changeToA2 adds its own delays of 1000 to 6000 ms, so pinkWorm switches at 26000 + 6000
        // = 32000 ms, before storyline 'D' at 35000 ms.
        timer?.schedule(26000) {
            changeToA2()
        }

        timer?.schedule(35000) {
            storyline('D')
        }
    }

    private fun changeToA2() {
        soundManager.play("6-owl-anim")
        owl.animate("anim")

        timer?.schedule(1000) {
            babocaChangeToA2()
        }

        timer?.schedule(2000) {
            // stopAnimation cuts any blink, idle or tap sequence in progress so "anim" starts at
            // once. Owl, baboca and baltazar get no such stop.
            bogyo.stopAnimation()
            bogyo.animate("anim")
        }

        timer?.schedule(3000) {
            baltazarChangeToA2()
        }

        timer?.schedule(4000) {
            vendel.stopAnimation()
            vendel.animate("anim")
        }

        timer?.schedule(5000) {
            // Forcing "inter2" is what moves the worms to phase 2, through their finish callbacks.
            greenWorm.stopAnimation()
            greenWorm.animate("inter2")
        }

        timer?.schedule(6000) {
            pinkWorm.stopAnimation()
            pinkWorm.animate("inter2")
        }
    }

    private fun owlAnimator() {
        Gdx.app.log("debug", owlInter.toString())

        if (owlInter) {
            owlInter = false
            soundManager.play("6-owl-inter2")
            owl.animate("inter2")
            Gdx.app.log("debug", "anim")
        } else owl.animate("loop")
    }

    private fun babocaChangeToA2() {
        soundManager.play("6-baboca-anim")
        baboca.animate("anim")
    }

    private fun babocaAnimator() {
        if (babocaInter) {
            babocaInter = false
            soundManager.play("6-baboca-inter2")
            baboca.animate("inter2")
        } else baboca.animate("loop")
    }

    private fun baltazarChangeToA2() {
        soundManager.play("6-baltazar-anim")
        baltazar.animate("anim")
    }

    private fun baltazarAnimator() {
        if (baltazarInter) {
            baltazarInter = false
            soundManager.play("6-baltazar-inter3")
            baltazar.animate("inter3")
        } else baltazar.animate("loop")
    }

    private fun idle(actor: BBActor) {
        // The loop reschedules before its check, so it keeps running even while the actor is busy;
        // the delay is random between 4 and 12 s.
        timer?.schedule(rand(4000..12000).toLong()) {
            idle(actor)
        }

        // Idles start only on an actor that is not animating, so they never interrupt a tap
        // reaction.
        if (!actor.animating) {
            when (actor.name) {
                "baltazar", "baboca", "owl" -> actor.animate("idle")

                "vendel", "bogyo" -> if (states[actor.name] == 1)
                    // Vendel and bogyo idle only in phase 1. The worms play "idle1" or "idle2"
                    // according to their phase.
                    actor.animate("idle")
                else -> actor.animate("idle" + states[actor.name])
            }
        }
    }

    private fun blink(actor: BBActor) {
        // Blinks repeat every 3 to 5 s at random. Owl, baboca and baltazar always use "blink"; the
        // others use "blink1" or "blink2" by phase.
        timer?.schedule(rand(3000..5000).toLong()) {
            blink(actor)
        }

        if (!actor.animating) {
            when (actor.name) {
                "owl", "baboca", "baltazar" -> actor.animate("blink")
                else -> actor.animate("blink" + states[actor.name])
            }
        }
    }

    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        // Converts the screen coordinates into the stage's space, which the actors' positions use.
        val coords = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))

        // Every cone under the point that is idle reacts, so overlapping cones can react together
        // on one tap.
        for (cone in cones)
            if (cone.pointInMe(coords.x, coords.y) && !cone.animating) {
                soundManager.play("6-cone-inter")
                cone.animate("inter")
            }

        // The checks are independent, so a point inside several hit areas triggers every matching
        // actor.
        if (greenWorm.pointInMe(coords.x, coords.y) && !greenWorm.animating) {
            soundManager.play("6-green-worm-inter" + states["green-worm"])
            greenWorm.animate("inter" +states["green-worm"])
        }

        if (pinkWorm.pointInMe(coords.x, coords.y) && !pinkWorm.animating) {
            soundManager.play("6-pink-worm-inter" + states["pink-worm"])
            pinkWorm.animate("inter" +states["pink-worm"])
        }

        if (bogyo.pointInMe(coords.x, coords.y) && !bogyo.animating) {
            soundManager.play("6-bogyo-inter" + states["bogyo"])
            bogyo.animate("inter" +states["bogyo"])
        }

        // An idle owl plays "inter1". During "loop" the tap only sets owlInter, for owlAnimator to
        // use later. During any other sequence the tap is ignored.
        if (owlTap.pointInMe(coords.x, coords.y)) {
            if (!owl.animating) {
                owl.animate("inter1")
                soundManager.play("6-owl-inter1")
            } else if (owl.currentSequence() == "loop") owlInter = true
        }

        if (babocaTap.pointInMe(coords.x, coords.y)) {
            if (!baboca.animating) {
                baboca.animate("inter1")
                soundManager.play("6-baboca-inter1")
            } else if (baboca.currentSequence() == "loop") babocaInter = true
        }

        if (baltazarTap.pointInMe(coords.x, coords.y)) {
            if (!baltazar.animating) {
                // The same random number picks both the sequence and its matching sound.
                val rand = rand(1..2)
                baltazar.animate("inter$rand")
                soundManager.play("6-baltazar-inter$rand")
            } else if (baltazar.currentSequence() == "loop") baltazarInter = true
        }

        if (vendel.pointInMe(coords.x, coords.y) && !vendel.animating) {
            // In phase 1 vendel picks "inter1" or "inter2" at random; after "anim" it always plays
            // "inter3".
            if (states["vendel"] == 1) {
                val rand = rand(1..2)
                vendel.animate("inter$rand")
                soundManager.play("6-vendel-inter$rand")
            } else {
                vendel.animate("inter3")
                soundManager.play("6-vendel-inter3")
            }
        }

        // Passes the event on to the base stage's own touch handling.
        return super.touchDown(screenX, screenY, pointer, button)
    }
}
