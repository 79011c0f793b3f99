/*
 * Builds and runs a winter scene on a 1334 by 750 stage: a flat sky fill, drifting clouds, two
 * snow layers, scrolling background hills and trees, an owl, and four characters that each ride in
 * on their own hill. play() starts the music, the cloud and background motion and a fixed
 * timetable of entrances. Each entrance moves a hill and its character into view, then stopNodes()
 * freezes the background, and four delay units later startNodes() sends the pair off to the left
 * and lets the background move again. The isOwlFlying flag carries that freeze and resume state
 * between the character helpers and the background animators. touchDown() plays short reactions on
 * the owl and the characters.
 */
package com.quavebex.bb.winter.stages

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Action
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction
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

class Stage7(viewport: Viewport, pageNum: Int) : BBStage(viewport, pageNum) {

    /**
     * True while a tap's up-and-back or down-and-back owl move is running, so more taps on the owl
     * are ignored until it ends.
     */
    private var isOwlInInterState = false
    private var clouds = arrayListOf<CloudActor>()
    /**
     * Background actors that have entered their scroll loop; each background animator adds its own
     * actor the first time it runs. The freeze and resume helpers work only on this list.
     */
    private var movingNodes = arrayListOf<BBActor>()
    /**
     * The four characters that can be tapped; the hills are not in this list.
     */
    private var actorNodes = arrayListOf<BBActor>()
    private val snowFlakes = arrayListOf<Snow>()
    /**
     * Gates the background animators: while false they reschedule themselves instead of moving.
     * stopNodes() sets it to false and startNodes() sets it to true.
     */
    private var isOwlFlying = true
    private val backHill2: BBActor
    private val backHill: BBActor
    private val backTree: BBActor
    private val backTree2: BBActor
    private var owlSprite: ImageSequencer
    private val owl: BBActor
    private var domeSprite: ImageSequencer
    private var gombiLiliSprite: ImageSequencer
    private var millaSprite: ImageSequencer
    private var ugriPiheSprite: ImageSequencer
    private val hillMilla: BBActor
    private val milla: BBActor
    private val hillUgriPihe: BBActor
    private val ugriPihe: BBActor
    private val hillDome: BBActor
    private val dome: BBActor
    private val hillGombiLili: BBActor
    private val gombiLili: BBActor
    /**
     * Kept as a field because the stage owns this texture and frees it in dispose().
     */
    private val texture: Texture

    init {
        // A 5 by 5 pixmap filled with one colour is enough, because the background actor stretches
        // it to the full stage size.
        val pixmap = Pixmap(5, 5, Pixmap.Format.RGBA8888)
        pixmap.setColor(Color.argb8888(146.0f / 255.0f, 212.0f / 255.0f, 238.0f / 255.0f, 1.0f))
        pixmap.fill()
        texture = Texture(pixmap)
        // The pixmap can be freed as soon as the Texture has been built from it.
        pixmap.dispose()
        val background = BBActor(texture)
        background.setSize(1334f, 750f)
        // Actors are drawn in the order they are added, so this fill goes first and everything
        // after it draws on top.
        background.setPosition(667f, 375f)
        addActor(background)

        // Nine clouds, each using one of the numbered cloud textures and placed at a random spot
        // in the upper part of the stage, kept half a cloud away from the edges.
        for (i in 0 until 9) {
            val index = rand(1..4)
            val cloud = CloudActor(manager.getTexture("7-cloud$index.png"), CloudDirection.Left)
            cloud.setPosition(
                rand((cloud.width / 2f).toInt()..((1334 - cloud.width / 2f).toInt())).toFloat(),
                rand(400..(750 - cloud.height / 2f).toInt()).toFloat()
            )
            cloud.setRndSpeed(rand(30..60).toFloat())
            clouds.add(cloud)
            addActor(cloud)
        }

        // Back snow layer, added before the hills so the hills hide it; a second, front layer is
        // added at the end of init.
        for (i in 0 until 21) {
            val snow = Snow(SnowType.Back, true)
            snowFlakes.add(snow)
            addActor(snow)
        }

        backHill2 = BBActor(manager.getTexture("7-backhill2.png"))
        backHill2.setPosition(1564f, 124.5f)
        backHill2.name = "backhill2"
        // Speed is scaled by the actor's horizontal position in the background animators, so hills
        // (15) cross more slowly than trees (7.5).
        backHill2.speed = 15f
        addActor(backHill2)

        backHill = BBActor(manager.getTexture("7-backhill1.png"))
        backHill.setPosition(1604f, 149.5f)
        backHill.name = "backhill1"
        backHill.speed = 15f
        addActor(backHill)

        backTree = BBActor(manager.getTexture("7-backtree1.png"))
        backTree.setPosition(1344f, 13f)
        backTree.name = "backtree1"
        backTree.speed = 7.5f
        addActor(backTree)

        backTree2 = BBActor(manager.getTexture("7-backtree2.png"))
        backTree2.setPosition(1404f, 31f)
        backTree2.name = "backtree2"
        backTree2.speed = 7.5f
        addActor(backTree2)

        // The owl has a one-off "anim" range and a "loop" range (frames 30 to 35) that play()
        // repeats while the owl is flying.
        owlSprite = ImageSequencer(
            "7-owl", hashMapOf(
                "anim" to (0..29),
                "loop" to (30..35)
            )
        )

        owl = BBActor(owlSprite)
        // Starts the owl on frame 30, the first frame of its "loop" range, so it is not drawn on
        // frame 0 before play() begins.
        owl.changeTextureRegion(owlSprite.getTextureRegionAtPosition(30))
        owl.setPosition(536f, 506f)
        owl.name = "owl"
        addActor(owl)

        // Each character sprite has an "out" range, played when it leaves, and an "inter" range,
        // played when it stops in view or is tapped.
        domeSprite = ImageSequencer(
            "7-dome", hashMapOf(
                "out" to (0..18),
                "inter" to (19..32)
            )
        )

        gombiLiliSprite = ImageSequencer(
            "7-gombi-lili", hashMapOf(
                "out" to (0..25),
                "inter" to (26..49)
            )
        )

        millaSprite = ImageSequencer(
            "7-milla", hashMapOf(
                "out" to (0..10),
                "inter" to (11..26)
            )
        )

        ugriPiheSprite = ImageSequencer(
            "7-ugri-pihe", hashMapOf(
                "out" to (0..37),
                "inter" to (38..52)
            )
        )

        // Every hill and its character start beyond the 1334 stage width. Each hill is added just
        // before its character so the character draws over it.
        hillMilla = BBActor(manager.getTexture("7-hill-milla.png"))
        hillMilla.setPosition(2302.5f, 217f)
        hillMilla.name = "hill-milla"
        addActor(hillMilla)

        milla = BBActor(millaSprite)
        milla.setPosition(2179f, 160f)
        milla.name = "milla"
        // Only characters go into actorNodes, which makes them tappable in touchDown().
        actorNodes.add(milla)
        addActor(milla)

        hillUgriPihe = BBActor(manager.getTexture("7-hill-ugri.png"))
        hillUgriPihe.setPosition(2134f, 84.5f)
        hillUgriPihe.name = "hill-ugri-pihe"
        addActor(hillUgriPihe)

        ugriPihe = BBActor(ugriPiheSprite)
        ugriPihe.setPosition(1934f, 100f)
        ugriPihe.name = "ugri-pihe"
        actorNodes.add(ugriPihe)
        addActor(ugriPihe)

        hillDome = BBActor(manager.getTexture("7-hill-dome.png"))
        hillDome.setPosition(2251f, 119.5f)
        hillDome.name = "hill-dome"

        addActor(hillDome)
        dome = BBActor(domeSprite)
        dome.setPosition(1971.5f, 145.5f)
        dome.name = "dome"
        actorNodes.add(dome)
        addActor(dome)

        hillGombiLili = BBActor(manager.getTexture("7-hill-gombi.png"))
        hillGombiLili.setPosition(2131f, 78f)
        hillGombiLili.name = "hill-gombi-lili"
        addActor(hillGombiLili)
        gombiLili = BBActor(gombiLiliSprite)
        gombiLili.setPosition(2101f, 112.5f)
        gombiLili.name = "gombi-lili"
        actorNodes.add(gombiLili)
        addActor(gombiLili)

        // Front snow layer, added last so it draws over the characters.
        for (i in 0 until 31) {
            val snow = Snow(SnowType.Front, true)
            snowFlakes.add(snow)
            addActor(snow)
        }
    }

    /**
     * super.play() runs first; the timers below use the inherited timer, and every call is skipped
     * when timer is null.
     */
    override fun play() {
        super.play()
        soundManager.startBgMusicFromSharedFolder("vidam_zene")
        soundManager.stopBgMusicFromSharedFolder("bass_idill")

        // Each cloud gets an endless leftward move of one stage width per cycle, with its own
        // random duration, so the clouds drift apart. stop() clears these actions so they do not
        // pile up when the scene plays again.
        for (cloud in clouds) {
            val speed = rand(50..250)
            val repeatAction = RepeatAction()
            repeatAction.count = RepeatAction.FOREVER
            repeatAction.action = Actions.moveBy(-getWidth(), 0f, speed.toFloat())
            cloud.addAction(repeatAction)
        }
        // Back hill 1 and back tree 1 start at once. Back hill 2 and back tree 2 start after a
        // random delay so the layers do not move together.
        timer?.schedule(rand(5000..15000).toLong()) { backHill2Animator() }
        owl.animate("loop", -1)
        backHill1Animator()
        backTree1Animator()
        timer?.schedule(rand(5000..15000).toLong()) { backTree2Animator() }
        // Entrances start 12000 apart: milla at 5000, ugri-pihe at 17000, dome at 29000 and
        // gombi-lili at 41000. Each entrance takes 8000 and then starts an exit that lasts 4.25
        // seconds, so one exit overlaps the next entrance by 250.
        timer?.schedule(5000) {
            millaAnimator()
        }
        timer?.schedule(17000) {
            ugriPiheAnimator()
        }
        timer?.schedule(29000) {
            domeAnimator()
        }
        timer?.schedule(41000) {
            gombiLiliAnimator()
        }
        // Storyline 'A' plays at 1000, before any character arrives; 'B' to 'E' are played by the
        // character helpers.
        timer?.schedule(1000) {
            storyline('A')
        }
    }

    /**
     * Same sequence as the other three character helpers, only with different targets and
     * storyline letter. Both the hill and the character ease in over 4.4 seconds; stopNodes() runs
     * at 4000, before the move has fully ended, and the exit starts at 8000.
     */
    private fun gombiLiliAnimator() {
        timer?.schedule(4000) {
            storyline('E')
        }
        // The target x is a fixed point minus half the width; for a hill 400 wide, 797 - 200 =
        // 597.
        val hillAction = Actions.moveTo(797f - hillGombiLili.width / 2f, hillGombiLili.y, 4.4f)
        hillAction.interpolation = Interpolation.pow2
        hillGombiLili.addAction(hillAction)
        val charAction = Actions.moveTo(767f - gombiLili.width / 2f, gombiLili.y, 4.4f)
        charAction.interpolation = Interpolation.pow2
        gombiLili.addAction(charAction)
        timer?.schedule(4000) {
            stopNodes(gombiLili)
        }
        timer?.schedule(8000) {
            startNodes(gombiLili, hillGombiLili)
        }
    }

    private fun domeAnimator() {
        timer?.schedule(4000) {
            storyline('D')
        }
        val hillAction = Actions.moveTo(917f - hillDome.width / 2f, hillDome.y, 4.4f)
        hillAction.interpolation = Interpolation.pow2
        hillDome.addAction(hillAction)
        val charAction = Actions.moveTo(637.5f - dome.width / 2f, dome.y, 4.4f)
        charAction.interpolation = Interpolation.pow2
        dome.addAction(charAction)
        timer?.schedule(4000) {
            stopNodes(dome)
        }
        timer?.schedule(8000) {
            startNodes(dome, hillDome)
        }
    }

    private fun ugriPiheAnimator() {
        timer?.schedule(4000) {
            storyline('C')
        }
        val hillAction = Actions.moveTo(800f - hillUgriPihe.width / 2f, hillUgriPihe.y, 4.4f)
        hillAction.interpolation = Interpolation.pow2
        hillUgriPihe.addAction(hillAction)
        val charAction = Actions.moveTo(600f - ugriPihe.width / 2f, ugriPihe.y, 4.4f)
        charAction.interpolation = Interpolation.pow2
        ugriPihe.addAction(charAction)
        timer?.schedule(4000) {
            stopNodes(ugriPihe)
        }
        timer?.schedule(8000) {
            startNodes(ugriPihe, hillUgriPihe)
        }
    }

    private fun millaAnimator() {
        timer?.schedule(4000) {
            storyline('B')
        }
        val hillAction = Actions.moveTo(968.5f - hillMilla.width / 2f, hillMilla.y, 4.4f)
        hillAction.interpolation = Interpolation.pow2
        hillMilla.addAction(hillAction)
        val charAction = Actions.moveTo(845f - milla.width / 2f, milla.y, 4.4f)
        charAction.interpolation = Interpolation.pow2
        milla.addAction(charAction)
        timer?.schedule(4000) {
            stopNodes(milla)
        }
        timer?.schedule(8000) {
            startNodes(milla, hillMilla)
        }
    }

    /**
     * Freezes the scene while a character is in view. Clearing isOwlFlying first makes any
     * background animator that fires now wait instead of restarting its actor.
     */
    private fun stopNodes(character: BBActor) {
        isOwlFlying = false
        stopMovingNodes()
        owl.animate("anim", -1)
        // A character that is already playing, for example after a tap, is not restarted; its
        // sound is skipped too. Only dome and milla have an arrival sound.
        if (!character.animating) {
            when (character) {
                dome -> soundManager.play("7-dome-inter")
                ugriPihe -> {}
                milla -> soundManager.play("7-milla-inter")
                gombiLili -> {}
            }
            character.animate("inter")
        }
    }

    /**
     * Setting isOwlFlying before startMovingNodes() lets the background animators it calls go
     * ahead straight away instead of deferring.
     */
    private fun startNodes(character: BBActor, hill: BBActor) {
        isOwlFlying = true
        when (character) {
            dome -> soundManager.play("7-dome-out")
            ugriPihe -> {}
            milla -> soundManager.play("7-milla-out")
            gombiLili -> {}
        }
        character.animate("out")
        // Clearing the hill's and the character's actions first drops any leftover entrance move,
        // so the exit move is the only action driving x.
        hill.actions.clear()
        // Target x is half the width minus 1334, so an actor 400 wide ends at 200 - 1334 = -1134,
        // well off the left edge.
        val hillAction =
            Actions.moveTo(
                hill.width / 2f - 1334f,
                hill.y,
                4.25f
            )
        hillAction.interpolation = Interpolation.sine
        hill.addAction(hillAction)
        Gdx.app.log("Stage7", "Start Hill Action")
        character.actions.clear()
        val charAction =
            Actions.moveTo(
                character.width / 2f - 1334f,
                character.y,
                4.25f
            )
        charAction.interpolation = Interpolation.sine
        character.addAction(charAction)
        Gdx.app.log("Stage7", "Start Char Action")
        owl.animate("loop", -1)
        startMovingNodes()
    }

    /**
     * Clearing each background actor's actions also drops the pending run step that would reset it
     * to x = 1344. The actor then eases 10 units further left over 0.25 seconds so it does not
     * halt abruptly.
     */
    private fun stopMovingNodes() {
        for (n in movingNodes) {
            n.actions.clear()
            val action = Actions.moveTo(n.x - 10f, n.y, .25f)
            action.interpolation = Interpolation.pow3Out
            n.addAction(action)
        }
        for (snow in snowFlakes) snow.pauseWindAction()
        // Clouds are slowed by 2 here and sped up by 2 in startMovingNodes(); the two calls have
        // to stay paired.
        for (cloud in clouds) cloud.slowDownActor(2f)

    }

    /**
     * Restarts each background actor through its own animator. The animator clears the short
     * stopping move and recomputes the duration from wherever the actor is now.
     */
    private fun startMovingNodes() {
        Gdx.app.log("Stage7", "Resume snow")
        for (snow in snowFlakes) snow.resumeWindAction()
        Gdx.app.log("Stage7", "Resume clouds")
        for (cloud in clouds) cloud.speedUpActor(2f)
        Gdx.app.log("Stage7", "Resume background nodes")
        for (n in movingNodes) {
            when (n) {
                backTree -> backTree1Animator()
                backTree2 -> backTree2Animator()
                backHill -> backHill1Animator()
                backHill2 -> backHill2Animator()
            }
        }
    }

    internal fun backgroundActorAnimator(actor: BBActor) {
        if (!isOwlFlying) {
            timer?.schedule(rand(1000..3000).toLong()) { backgroundActorAnimator(actor) }
            return
        }
        if (!movingNodes.contains(actor)) movingNodes.add(actor)
        // Duration scales with the actor's centre position relative to the screen width
        val time = actor.speed * ((actor.x + actor.width / 2f) / 1334f)
        val move = MoveToAction()
        move.setPosition(-230f - actor.width / 2f, actor.y)
        move.duration = time
        move.interpolation = Interpolation.linear
        val run = Actions.run {
            actor.x = 1344f
            timer?.schedule(rand(5000..15000).toLong()) { backgroundActorAnimator(actor) }
        }
        actor.addAction(Actions.sequence(move, run))
    }

    /**
     * Scroll loop for one background actor; the other three animators differ only in actor and end
     * point. While isOwlFlying is false it tries again after a random delay of 1000 to 3000.
     */
    internal fun backTree1Animator() {
        if (!isOwlFlying) {
            timer?.schedule(rand(1000..3000).toLong()) { backTree1Animator() }
            return
        }
        if (!movingNodes.contains(backTree)) movingNodes.add(backTree)
        // Clearing first keeps two scroll sequences from running at once when a resume and a
        // pending reschedule both start this loop.
        backTree.actions.clear()
        // The duration grows with the centre's share of the stage width. With speed 7.5, x = 1344
        // and width 100: 7.5 × 1394 / 1334 ≈ 7.84 seconds.
        val time = backTree.speed * ((backTree.x + backTree.width / 2f) / 1334f)
        val move = MoveToAction()
        move.setPosition(-10f - backTree.width / 2f, backTree.y)
        move.duration = time
        move.interpolation = Interpolation.linear
        // When the move ends, the tree jumps back to x = 1344 on the right and the next pass is
        // scheduled after 5000 to 15000.
        val run = Actions.run {
            backTree.x = 1344f
            timer?.schedule(rand(5000..15000).toLong()) { backTree1Animator() }
        }
        val sequence = Actions.sequence(move, run)
        backTree.addAction(sequence)
    }

    /**
     * Same loop as backTree1Animator(), ending at -70 minus half the width.
     */
    internal fun backTree2Animator() {
        if (!isOwlFlying) {
            timer?.schedule(rand(1000..3000).toLong()) { backTree2Animator() }
            return
        }
        if (!movingNodes.contains(backTree2)) movingNodes.add(backTree2)
        backTree2.actions.clear()
        val time = backTree2.speed * ((backTree2.x + backTree2.width / 2f) / 1334f)
        val move = MoveToAction()
        move.setPosition(-70f - backTree2.width / 2f, backTree2.y)
        move.duration = time
        move.interpolation = Interpolation.linear
        val run = Actions.run {
            backTree2.x = 1344f
            timer?.schedule(rand(5000..15000).toLong()) { backTree2Animator() }
        }
        val sequence = Actions.sequence(move, run)
        backTree2.addAction(sequence)
    }

    /**
     * Same loop, ending at -270 minus half the width.
     */
    internal fun backHill1Animator() {
        if (!isOwlFlying) {
            timer?.schedule(rand(1000..3000).toLong()) { backHill1Animator() }
            return
        }
        if (!movingNodes.contains(backHill)) movingNodes.add(backHill)
        backHill.actions.clear()
        val time = backHill.speed * ((backHill.x + backHill.width / 2f) / 1334f)
        val move = MoveToAction()
        move.setPosition(-270f - backHill.width / 2f, backHill.y)
        move.duration = time
        move.interpolation = Interpolation.linear
        val run = Actions.run {
            backHill.x = 1344f
            timer?.schedule(rand(5000..15000).toLong()) { backHill1Animator() }
        }

        val sequence = Actions.sequence(move, run)
        backHill.addAction(sequence)
    }

    /**
     * Same loop, ending at -230 minus half the width.
     */
    internal fun backHill2Animator() {
        if (!isOwlFlying) {
            timer?.schedule(rand(1000..3000).toLong()) { backHill2Animator() }
            return
        }
        if (!movingNodes.contains(backHill2)) movingNodes.add(backHill2)
        backHill2.actions.clear()
        val time = backHill2.speed * ((backHill2.x + backHill2.width / 2f) / 1334f)
        val move = MoveToAction()
        move.setPosition(-230f - backHill2.width / 2f, backHill2.y)
        move.duration = time
        move.interpolation = Interpolation.linear
        val run = Actions.run {
            backHill2.x = 1344f
            timer?.schedule(rand(5000..15000).toLong()) { backHill2Animator() }
        }

        val sequence = Actions.sequence(move, run)
        backHill2.addAction(sequence)
    }

    /**
     * Screen coordinates are turned into stage coordinates before hit testing, because the
     * viewport can scale the stage.
     */
    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {

        val stageCoordinates = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        if (owl.pointInMe(stageCoordinates.x, stageCoordinates.y)) {
            // The owl moves 50 above or below its rest height of 506 minus half its height, then
            // returns. Each leg takes 0.75 seconds, and the closing run step clears the flag
            // again.
            if (!isOwlInInterState) {
                isOwlInInterState = true
                val moveUp = Actions.moveTo(owl.x, 556f - owl.height / 2f, .75f, Interpolation.linear)
                val moveBack = Actions.moveTo(owl.x, 506f - owl.height / 2f, .75f, Interpolation.linear)
                val moveDown = Actions.moveTo(owl.x, 456f - owl.height / 2f, .75f, Interpolation.linear)
                val endInter = Actions.run { isOwlInInterState = false }

                // A random 0 or 1 picks an up or a down bob.
                val interactionAction: Action = if (rand(0..1) == 0)
                    Actions.sequence(moveUp, moveBack, endInter)
                else
                    Actions.sequence(moveDown, moveBack, endInter)
                soundManager.play("7-owl-inter")
                owl.addAction(interactionAction)
            }
            return super.touchDown(screenX, screenY, pointer, button)
        }

        // Only the first character under the touch reacts, and only if it is not already
        // animating. Only dome and milla have a tap sound.
        for (node in actorNodes) {
           if (node.pointInMe(stageCoordinates.x, stageCoordinates.y) && !node.animating) {
               if (arrayListOf("dome", "milla", "owl").contains(node.name))
                   soundManager.play("7-${node.name}-inter")
               node.animate("inter")
               return super.touchDown(screenX, screenY, pointer, button)
           }
       }

        // Every path ends in super.touchDown(), so the base stage always sees the touch.
        return super.touchDown(screenX, screenY, pointer, button)
    }

    override fun stop() {
        super.stop()
        clouds.forEach {
            it.actions.clear()
        }
    }

    /**
     * Frees the sky texture built in init, which this stage owns.
     */
    override fun dispose() {
        super.dispose()
        texture.dispose()
    }
}
