/*
 * Builds and runs a winter scene page. The constructor adds a background image, drifting clouds,
 * back snow, ten animated characters, tappable cones and front snow in that order, so later layers
 * draw over earlier ones. play switches the background music, starts an endless random blink loop
 * for every character, and schedules a timed script that plays each character's "anim" clip in
 * turn along with storyline cues. The states map links these parts: each character's blink and tap
 * clips use variant 1 or 2, and a character moves to variant 2 once its "anim" clip has finished.
 * touchDown starts cone and character reactions only while they are idle.
 */
package com.quavebex.bb.winter.stages

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.ui.Image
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

class Stage8(viewport: Viewport, pageNum: Int) : BBStage(viewport, pageNum) {

    private lateinit var dome:BBActor
    private lateinit var ugri:BBActor
    private lateinit var pihe:BBActor
    private lateinit var gombi:BBActor
    private lateinit var vendel:BBActor
    private lateinit var baboca:BBActor
    private lateinit var baltazar:BBActor
    private lateinit var lili:BBActor
    private lateinit var milla:BBActor
    private lateinit var bogyo:BBActor

    private val clouds = ArrayList<BBActor>()
    private val cones = ArrayList<BBActor>()

    private val characters = ArrayList<BBActor>()

    init {

        // BG
        val bgTexture = manager.getTexture("8-bg.png")
        bgTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        // Crops the background texture to 1334 by 750, and 1334 is also the right edge used for
        // cloud placement below.
        val bgtr = TextureRegion(bgTexture,0,0,1334,750)
        addActor(Image(bgtr))

        // CLOUDS
        for (i in 0 until 16){
            // Each of the 16 clouds uses a numbered cloud texture picked by rand, so the same
            // image can repeat.
            val cloudtype = rand(1..10)
            val cloud = CloudActor(manager.getTexture("8-cloud$cloudtype.png"), CloudDirection.Left)

            // The vertical range keeps the cloud's top edge at or below 750, so a 200-pixel-tall
            // cloud gets y from 500..550.
            val y = rand(500..750-cloud.field.regionHeight)
            // x is kept at least one cloud width in from both edges, so a 300-wide cloud gets x
            // from 300..1034.
            val x = rand(cloud.field.regionWidth..1334-cloud.field.regionWidth).toFloat()

            cloud.setPosition(x, y.toFloat())
            clouds.add(cloud)
            addActor(cloud)
        }

        // SNOW
        for (i in 0 until 31) {
            // Back snow is added before the characters so they draw over it, while the front snow
            // added at the end draws over everything.
            addActor(Snow(SnowType.Back))
        }

        // DOME
        val domeSequencer = ImageSequencer("8-dome",
            hashMapOf(
                Pair("blink1", 0..4),
                Pair("blink2",5..9),
                Pair("inter1",10..24),
                Pair("anim",25..45),
                Pair("inter2",45..59)
            )
        )
        // The named frame ranges are the clips played elsewhere: blink1/blink2 and inter1/inter2
        // are chosen by the states value, and anim is started by the timed script in play.
        dome = BBActor(domeSequencer)
        dome.setPosition(988f, 191f)
        addActor(dome)
        dome.name = "dome"
        characters.add(dome)

        // UGRI
        val ugriSequencer = ImageSequencer("8-ugri",
            hashMapOf(
                Pair("blink1", 0..4),
                Pair("blink2",5..9),
                Pair("inter1",10..25),
                Pair("anim",26..52),
                Pair("inter2",52..67)
            )
        )
        ugri = BBActor(ugriSequencer)
        ugri.setPosition(754f, 221f)
        addActor(ugri)
        ugri.name = "ugri"
        characters.add(ugri)

        // PIHE
        val piheSequencer = ImageSequencer("8-pihe",
            hashMapOf(
                Pair("blink1", 0..4),
                Pair("blink2",5..9),
                Pair("inter1",10..30),
                Pair("anim",31..52),
                Pair("inter2",52..72)
            )
        )
        pihe = BBActor(piheSequencer)
        pihe.setPosition(532f, 200f)
        addActor(pihe)
        pihe.name = "pihe"
        characters.add(pihe)

        // GOMBI
        val gombiSequencer = ImageSequencer("8-gombi",
            hashMapOf(
                Pair("blink1", 0..4),
                Pair("blink2",5..9),
                Pair("inter1",10..25),
                Pair("anim",26..48),
                Pair("inter2",48..63)
            )
        )
        gombi = BBActor(gombiSequencer)
        gombi.setPosition(260f, 168f)
        addActor(gombi)
        gombi.name = "gombi"
        characters.add(gombi)

        // VENDEL
        val vendelSequencer = ImageSequencer("8-vendel",
            hashMapOf(
                Pair("blink1", 0..4),
                Pair("blink2",5..9),
                Pair("inter1",10..32),
                Pair("anim",33..62),
                Pair("inter2",62..77)
            )
        )
        vendel = BBActor(vendelSequencer)
        vendel.setPosition(1064f, 455f)
        addActor(vendel)
        vendel.name = "vendel"
        characters.add(vendel)

        // BABOCA
        val babocaSequencer = ImageSequencer("8-baboca",
            hashMapOf(
                Pair("blink1", 0..4),
                Pair("blink2",5..9),
                Pair("inter1",10..31),
                Pair("anim",32..65),
                Pair("inter2",65..89)
            )
        )
        baboca = BBActor(babocaSequencer)
        baboca.setPosition(907f, 449f)
        addActor(baboca)
        baboca.name = "baboca"
        characters.add(baboca)

        // BALTAZAR
        val baltazarSequencer = ImageSequencer("8-baltazar",
            hashMapOf(
                Pair("blink1", 0..4),
                Pair("blink2",5..9),
                Pair("inter1",10..24),
                Pair("anim",25..57),
                Pair("inter2",57..74)
            )
        )
        baltazar = BBActor(baltazarSequencer)
        baltazar.setPosition(590f, 463f)
        addActor(baltazar)
        baltazar.name = "baltazar"
        characters.add(baltazar)

        // LILI
        val liliSequencer = ImageSequencer("8-lili",
            hashMapOf(
                Pair("blink1", 0..4),
                Pair("blink2",5..9),
                Pair("inter1",10..25),
                Pair("anim",26..56),
                Pair("inter2",56..72)
            )
        )
        lili = BBActor(liliSequencer)
        lili.setPosition(734f, 460f)
        addActor(lili)
        lili.name = "lili"
        characters.add(lili)

        // MILLA
        val millaSequencer = ImageSequencer("8-milla",
            hashMapOf(
                Pair("blink1", 0..4),
                Pair("blink2",5..9),
                Pair("inter1",10..23),
                Pair("anim",24..50),
                Pair("inter2",50..65)
            )
        )
        milla = BBActor(millaSequencer)
        milla.setPosition(437f, 441f)
        addActor(milla)
        milla.name = "milla"
        characters.add(milla)

        // BOGYO
        val bogyoSequencer = ImageSequencer("8-bogyo",
            hashMapOf(
                Pair("blink1", 0..4),
                Pair("blink2",5..9),
                Pair("inter1",10..24),
                Pair("anim",25..69),
                Pair("inter2",69..83)
            )
        )
        bogyo = BBActor(bogyoSequencer)
        bogyo.setPosition(257f, 373f)
        addActor(bogyo)
        bogyo.name = "bogyo"
        characters.add(bogyo)

        // CONES
        val coneSequencer = ImageSequencer("cone",
            hashMapOf(
                Pair("inter", 0..7)
            )
        )

        for (i in 0 until 11){
            // Cones are scattered along the bottom strip, with x from 300..1034 and y from 30..65,
            // and all 11 share one sequencer.
            val coneX = rand(300..1034).toFloat()
            val coneY = rand(30..65).toFloat()

            val cone = BBActor(coneSequencer)
            cone.setPosition(coneX, coneY)
            // The cone leaves the stage and the cones list once its tap animation finishes, so each
            // cone reacts only once.
            cone.animFinished = {
                cone.remove()
                cones.remove(cone)
            }

            addActor(cone)
            cones.add(cone)
        }

        // SNOW FRONT
        for (i in 0 until 21) {
            addActor(Snow(SnowType.Front))
        }

        for (character in characters){
            // Only the end of the scripted anim clip moves a character to variant 2, and finished
            // blink or tap clips leave the state unchanged. The lambda reads states only when it
            // runs, and this matters because states is declared after this init block, so its
            // initializer runs after it.
            character.animFinished = { animName ->
                if (animName == "anim"){
                    states[character.name] = 2
                }
            }
        }
    }

    override fun play() {
        super.play()
        // Starts this page's shared track and stops the other one when the page begins playing.
        soundManager.startBgMusicFromSharedFolder("vidam_zene")
        soundManager.stopBgMusicFromSharedFolder("kari_zene")

        // BLINKING
        for (character in characters){
            // First blinks are staggered by rand over 2000..9000 ms so the characters don't blink
            // together, and after that blink reschedules itself.
            val nextBlink = rand(2000..9000)
            timer?.schedule(nextBlink.toLong()){ blink(character) }

            // Every character starts in variant 1, so its first blinks and taps use blink1 and
            // inter1.
            states[character.name] = 1
        }

        // The script runs on fixed delays from play. Storyline cues A, B, C and D come at 1 s, 5.5
        // s, 9.5 s and 29 s. The anim clips follow 3.5 to 4.5 seconds apart, from bogyo at 5.5 s
        // to gombi at 41 s.
        timer?.schedule(1000L){ storyline('A') }

        timer?.schedule(5500L){
            anim(bogyo)

            storyline('B')

        }

        timer?.schedule(9500L){
            anim(milla)
            storyline('C')
        }

        timer?.schedule(13000L){ anim(baltazar) }

        timer?.schedule(17500L){ anim(lili) }


        timer?.schedule(21000L){ anim(baboca) }

        timer?.schedule(25000L){ anim(vendel) }

        timer?.schedule(29000L){
            anim(pihe)
            storyline('D')
        }

        timer?.schedule(33000L){
            anim(ugri)
        }

        timer?.schedule(37000L){
            anim(dome)
        }

        timer?.schedule(41000L){
            anim(gombi)
        }
    }

    private fun anim(character:BBActor){
        // A scripted anim takes precedence: the clip the character is playing, such as a blink or
        // tap reaction, is stopped first, and the animating check still guards the start.
        character.stopAnimation()
        if (!character.animating) character.animate("anim")
    }

    private fun blink(character:BBActor){
        // The next blink is scheduled before this one is tried, so the loop keeps running every
        // 3000..9000 ms even when this blink is skipped.
        val nextBlink = rand(3000..9000)
        timer?.schedule(nextBlink.toLong()){ blink(character) }

        // A blink is skipped rather than interrupting a running clip, and the number from states
        // selects blink1 or blink2.
        if (!character.animating)
            character.animate("blink${states[character.name]}")
    }

    // Blink/inter variant per character: 1 until its "anim" has finished, then 2
    private val states = HashMap<String,Int>()

    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        // Screen coordinates are mapped into stage space so they can be compared with actor
        // positions.
        val tv = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        for (cone in cones){
            if (cone.pointInMe(tv.x, tv.y))
                // Only an idle cone reacts, so repeated taps during its clip neither restart it
                // nor replay the sound, and the cone removes itself once the clip ends.
                if (!cone.animating) {
                    soundManager.play("8-cone-inter")
                    cone.animate("inter")
                }
        }

        for (character in characters){
            if (character.pointInMe(tv.x, tv.y))
                // An idle character plays inter1 before its scripted anim has finished and inter2
                // after it.
                if (!character.animating)
                    character.animate("inter${states[character.name]}")
        }

        // The hits above do not affect the return value; the base stage's result is returned as it
        // is.
        return super.touchDown(screenX, screenY, pointer, button)
    }
}
