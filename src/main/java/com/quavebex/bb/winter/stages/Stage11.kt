/*
 * Runs an interactive winter night scene in which a background video steps through four clips,
 * each paired with a moon and small-owl interlude, and then the big owl appears. play() starts the
 * music, the smoke and several timers. nightAnim() reschedules itself every 8 s until state
 * reaches 5, and a moon tap runs it early. The counters state, smallOwlState and wormHouseState
 * choose which numbered animation and sound play next, and owlFinish ends the sequence.
 */
package com.quavebex.bb.winter.stages

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.utils.Timer
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.BBGame
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.stages.BBStage
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.winter.actors.Snow
import com.quavebex.bb.winter.actors.SnowType
import com.quavebex.gdx.video.VideoActor

class Stage11( viewport: Viewport, pageNum: Int ) : BBStage( viewport, pageNum )
{
    /**
     * Holds the pending automatic nightAnim() call, so that a run started by a tap can cancel it
     * and only one stays scheduled.
     */
    private var moonTimerTask: Timer.Task? = null
    private val bg: VideoActor
    private val moon: BBActor
    private val bush: BBActor
    private val smallOwl: BBActor
    private val owl: BBActor
    private val wormHouse: BBActor
    private val smoke1: BBActor
    private val smoke2: BBActor
    /**
     * Set once the owl's anim2 starts; it blocks a second ending and any further small-owl
     * interludes.
     */
    private var owlFinish = false
    /**
     * Cycles 1..4 over the worm house taps, then wraps back to 1.
     */
    private var wormHouseState = 0
    /**
     * Number of the next background clip: 1..4 play anim1..anim4, and 5 means the sequence is
     * done, which also stops the moon idling.
     */
    private var state = 0
    /**
     * Number of the next small-owl interlude; it rises from 1 to at most 4, and the small owl may
     * blink only at 4.
     */
    private var smallOwlState = 0

    init
    {
        // Stays hidden until its animation starts, when animStarted shows it.
        bg = VideoActor( "stage11", "bg", viewport, 667, 375, 15 ).apply {
            hide()
            addActor( this )

            animStarted = {
                show()
            }
        }

        wormHouseState = 1
        state = wormHouseState

        moon = BBActor( ImageSequencer( "11-moon", hashMapOf(
            "blink" to 0..4,
            "idle" to 5..13,
            "inter" to 14..30
        ) ) ).apply {
            setPosition( 1042f, 489f )
            name = "moon"
            addActor( this )
        }

        // Adds 26 back and 13 front flakes, one front flake for each even index 0..24; scene2d
        // draws later actors on top, so this batch falls behind the tree and every later actor.
        repeat( 26 ) {
            addActor( Snow( SnowType.Back ) )

            if ( it % 2 == 0 )
            {
                addActor( Snow( SnowType.Front ) )
            }
        }

        BBActor( manager.getTexture( "11-tree" ) ).apply {
            setPosition( 667f, 375f )
            addActor( this )
        }

        bush = BBActor( ImageSequencer( "11-bush", hashMapOf(
            "inter" to 0..13
        ) ) ).apply {
            setPosition( 535f, 86f )
            name = "bush"
            addActor( this )
        }

        smallOwlState = 1

        val smallOwlSequencer = ImageSequencer( "11-small-owl", hashMapOf(
            "blink1" to 0..4,
            "blink2" to 5..9,
            "blink3" to 10..14,
            "loop" to 15..37,
            "inter1" to 38..43,
            "inter2" to 43..49,
            "inter3" to 49..55,
            "inter4" to 55..62
        ) )

        smallOwl = BBActor( smallOwlSequencer ).apply {
            setPosition( 646f, 397f )
            name = "small-owl"
            addActor( this )

            // Start on the first frame of "inter1"
            changeTextureRegion( smallOwlSequencer.getTextureRegionAtPosition( 38 ) )

            // Finishing inter1, inter2 or inter3 moves the counter on, so the next call plays the
            // following interlude. For example, the end of inter3 raises it from 3 to 4.
            animFinished = { anim ->
                when ( anim ) {
                    "inter1", "inter2", "inter3" -> {
                        if ( smallOwlState < 4 )
                        {
                            smallOwlState++
                        }
                    }
                }
            }
        }


        owl = BBActor( ImageSequencer( "11-owl", hashMapOf(
            "anim1" to 0..60,
            "anim2" to 60..105
        ) ) ).apply {
            setPosition( 377f, 415f )
            name = "owl"
            // Hidden until owlAnim() shows it at the end of the night sequence.
            hide()
            addActor( this )
        }

        wormHouse = BBActor( ImageSequencer( "11-worm-house", hashMapOf(
            "inter1" to 0..10,
            "inter2" to 10..20,
            "inter3" to 20..30,
            "inter4" to 30..39
        ) ) ).apply {
            setPosition( 891f, 82f )
            name = "worm-house"
            addActor( this )
        }

        // Both smoke actors share one sequencer
        val smokeSequencer = ImageSequencer( "11-smoke", hashMapOf(
            "loop" to 0..13
        ) )

        smoke1 = BBActor( smokeSequencer ).apply {
            setPosition( 858f, 218f )
            addActor( this )
            // Starts transparent; play() fades both smokes in after 1.5 s.
            color.a = 0f
        }

        smoke2 = BBActor( smokeSequencer ).apply {
            setPosition( 917f, 218f )
            addActor( this )
            color.a = 0f
        }

        // Second snow batch, added last so it is drawn over every other actor.
        repeat( 26 ) {
            addActor( Snow( SnowType.Back ) )

            if ( it % 2 == 0 )
            {
                addActor( Snow( SnowType.Front ) )
            }
        }
    }

    override fun play()
    {
        super.play()
        soundManager.startBgMusicFromSharedFolder( "kari_zene" )

        smoke1.animate( "loop", -1 )
        smoke2.animate( "loop", -1 )

        // These timers start together: the moon idles from 1 s, the smoke fades in at 1.5 s,
        // blinking starts at 2 s, and the night sequence begins at 5 s, or at 1 s when testing.
        timer?.schedule( 1000 ) {
            storyline( 'A' )
            idle( moon )
        }

        timer?.schedule( 2000 ) {
            blink( moon )
            blink( smallOwl )
        }

        timer?.schedule( 1500 ) {
            smoke1.addAction( Actions.alpha( 1f, 0.5f ) )
            smoke2.addAction( Actions.alpha( 1f, 0.5f ) )
        }

        timer?.schedule( if ( !BBGame.testing ) {
            5000L
        } else {
            1000L
        } ) {
            nightAnim()
        }
    }

    /**
     * Reschedules itself every 4–12 s while state < 5 and skips the idle clip if the actor is
     * busy.
     */
    private fun idle( actor: BBActor )
    {
        if ( state < 5 )
        {
            timer?.schedule( rand( 4000..12000 ) ) {
                idle( actor )
            }

            if ( !actor.animating )
            {
                actor.animate( "idle" )
            }
        }
    }

    /**
     * Reschedules itself every 5–10 s with no end condition; the small owl plays a random
     * blink1..blink3 only once smallOwlState is 4.
     */
    private fun blink( actor: BBActor )
    {
        timer?.schedule( rand( 5000..10000 ) ) {
            blink( actor )
        }

        if ( !actor.animating )
        {
            if ( actor.name == "small-owl" )
            {
                if ( smallOwlState == 4 )
                {
                    actor.animate( "blink" + rand( 1..3 ) )
                }
            }
            else
            {
                actor.animate( "blink" )
            }
        }
    }

    /**
     * The fourth successful call plays anim4 and sets state to 5. The small owl then loops 3 s
     * later, and the big owl enters 3 s after that. The moon interlude plays whenever the moon is
     * free, even after the clips end.
     */
    private fun nightAnim()
    {
        if ( !moon.animating )
        {
            soundManager.play( "11-moon-inter" )
            moon.animate( "inter" )
        }

        if ( state < 5 && !bg.animating )
        {
            smallOwlAnim()
            bg.play( "anim$state" )
            state++

            moonTimerTask?.cancel()

            // Because of the cancel above, a moon tap replaces the pending 8 s call rather than
            // adding a second one.
            if ( state < 5 )
            {
                moonTimerTask = timer?.schedule( 8000L ) {
                    nightAnim()
                }
            }
            else
            {
                timer?.schedule( 3000L ) {
                    soundManager.play( "11-small-owl-loop" )
                    smallOwl.animate( "loop" )

                    timer?.schedule( 3000L ) {
                        owlAnim()
                    }
                }
            }
        }
    }

    /**
     * Skipped while the small owl is busy or after the owl ending, so taps cannot cut an interlude
     * short.
     */
    private fun smallOwlAnim()
    {
        if ( !smallOwl.animating )
        {
            if ( !owlFinish )
            {
                soundManager.play( "11-small-owl-inter$smallOwlState" )
                smallOwl.animate( "inter$smallOwlState" )
            }
        }
    }

    /**
     * Plays anim1, and the ending follows 8 s later unless an owl tap after anim1 has already
     * started it.
     */
    internal fun owlAnim()
    {
        owl.show()

        soundManager.play( "11-owl-anim1" )
        owl.animate( "anim1" )

        timer?.schedule( 8000L ) {
            owlFinishAnim()
        }
    }

    /**
     * The owlFinish guard makes the timer and a tap together play anim2 only once.
     */
    private fun owlFinishAnim()
    {
        if ( !owlFinish )
        {
            soundManager.play( "11-owl-anim2" )
            owl.animate( "anim2" )
            owlFinish = true
        }
    }

    override fun touchDown( screenX: Int, screenY: Int, pointer: Int, button: Int ): Boolean
    {
        // Hit tests need stage coordinates, the same space as the actor positions.
        val vec2 = screenToStageCoordinates( Vector2( screenX.toFloat(), screenY.toFloat() ) )

        if ( wormHouse.pointInMe( vec2.x, vec2.y ) && !wormHouse.animating )
        {
            soundManager.play( "11-worm-house-inter$wormHouseState" )
            wormHouse.animate( "inter$wormHouseState" )
            // With wormHouseState at 4, a tap plays inter4, the counter rises to 5 and wraps to 1,
            // so the next tap plays inter1.
            wormHouseState++

            if ( wormHouseState == 5 )
            {
                wormHouseState = 1
            }
        }

        if ( bush.pointInMe( vec2.x, vec2.y ) && !bush.animating )
        {
            soundManager.play( "11-bush-inter" )
            bush.animate( "inter" )
        }

        // No busy check here; nightAnim() skips any part that is still animating.
        if ( moon.pointInMe( vec2.x, vec2.y ) )
        {
            nightAnim()
        }

        if ( smallOwl.pointInMe( vec2.x, vec2.y ) )
        {
            smallOwlAnim()
        }

        if ( owl.pointInMe( vec2.x, vec2.y ) && !owl.animating )
        {
            owlFinishAnim()
        }

        // Each hit actor reacts on its own, and the event still goes to the base stage.
        return super.touchDown( screenX, screenY, pointer, button )
    }
}
