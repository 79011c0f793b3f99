/*
 * Builds each numbered page through game.getStage, plays it, then taps a character and checks its
 * current sequence and the sound path that Book's mocked audio recorded. Paths have the form
 * "stageN/sound/<name>.wav". play clears Book.played after the page has started, so only sounds
 * caused by the tap count, and it sets the page and number fields that tapStarts and the cleanup
 * after each test rely on. Several tests move time forward by calling act directly, or call draw
 * inside a polling loop so video actors advance.
 */
package com.quavebex.bb.winter

import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.stages.BBStage
import com.quavebex.bb.winter.Book.game
import com.quavebex.bb.winter.Book.onApp
import com.quavebex.bb.winter.Book.tap
import com.quavebex.bb.winter.actors.SnowFlake
import com.quavebex.bb.winter.stages.Stage13
import com.quavebex.bb.winter.stages.Stage6
import com.quavebex.gdx.video.VideoActor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Each page built as the game builds it, played, and one of its characters tapped. */
class PagesTest {
    private lateinit var page: BBStage
    private var number = 0

    private fun play(number: Int): BBStage {
        this.number = number
        page = onApp { game.getStage(number).also { it.play() } }
        // Cleared after play so that sounds started on entering the page cannot satisfy the checks
        // below.
        Book.played.clear()
        return page
    }

    private fun actor(name: String) = onApp { page.root.findActor<BBActor>(name) }

    /** Taps the named character and checks the animation and the sound it starts. */
    private fun tapStarts(name: String, sequence: String, sound: String?) {
        val actor = actor(name)
        // tap aims at the centre of the actor's bounds.
        tap(page, actor)
        assertTrue(actor.animating)
        assertEquals(sequence, actor.currentSequence())
        // The recorded list is the failure message, showing what did play; a null sound, as for
        // page 8's dome, skips this check.
        if (sound != null) assertTrue("stage$number/sound/$sound.wav" in Book.played, "${Book.played}")
    }

    @AfterEach
    fun stop() = onApp {
        // Stopped before disposal so its timers and playback end before its resources are
        // released.
        page.stop()
        page.dispose()
    }

    @Test
    fun `page 1 baboca throws a snowball`() {
        play(1)
        tapStarts("baboca", "inter_start", "1-snow-ball-inter")
    }

    @Test
    fun `page 2 the pink worm reacts`() {
        play(2)
        tapStarts("pink-worm", "inter", "2-pink-worm-inter")
    }

    @Test
    fun `page 3 balti reacts`() {
        play(3)
        val balti = actor("balti")
        tap(page, balti)
        assertTrue(balti.animating)
        // The expected path is built from whatever sequence balti is actually running.
        assertTrue("stage3/sound/3-balti-${balti.currentSequence()}.wav" in Book.played)
    }

    @Test
    fun `page 4 vebal reacts to a tap on his area`() {
        play(4)
        // A fixed point in vebal's tap area rather than the centre of his bounds.
        tap(page, 747f, 314f)
        val vebal = actor("vebal")
        assertEquals("inter1", vebal.currentSequence())
        assertTrue(vebal.animating)
        assertTrue("stage4/sound/4-vebal-inter1.wav" in Book.played)
    }

    @Test
    fun `page 5 baboca reacts to a tap on her tilted area`() {
        play(5)
        // A fixed point inside baboca's tilted area rather than the centre of her bounds.
        tap(page, 228f, 305f)
        val baboca = actor("baboca")
        assertEquals("inter1", baboca.currentSequence())
        assertTrue("stage5/sound/5-baboca-inter1.wav" in Book.played)
    }

    @Test
    fun `page 6 bogyo reacts`() {
        play(6)
        tapStarts("bogyo", "inter1", "6-bogyo-inter1")
    }

    @Test
    fun `page 6 the owl's scene change and its queued inter play their own sounds`() {
        play(6)
        val owl = actor("owl")
        // changeToA2 is private, so it is invoked by reflection to force the owl's scene change at
        // once.
        onApp { Stage6::class.java.getDeclaredMethod("changeToA2").apply { isAccessible = true }.invoke(page) }
        assertEquals("anim", owl.currentSequence())
        assertTrue("stage6/sound/6-owl-anim.wav" in Book.played, "${Book.played}")
        // Acting 1.5 s lets "anim" run out, after which the owl is back in "loop".
        onApp { owl.act(1.5f) }
        assertEquals("loop", owl.currentSequence())
        Book.played.clear()
        // The tap on the owl's area only queues the inter; it shows up after a further 0.5 s of
        // act.
        tap(page, 395f, 447f)
        onApp { owl.act(0.5f) }
        assertEquals("inter2", owl.currentSequence())
        assertTrue("stage6/sound/6-owl-inter2.wav" in Book.played, "${Book.played}")
    }

    @Test
    fun `page 7 the owl bobs`() {
        play(7)
        val owl = actor("owl")
        tap(page, owl)
        // On this page the owl answers with scene2d actions, not a sequence, so hasActions is what
        // is checked.
        assertTrue(owl.hasActions())
        assertTrue("stage7/sound/7-owl-inter.wav" in Book.played)
    }

    @Test
    fun `page 8 dome reacts`() {
        play(8)
        tapStarts("dome", "inter1", null)
    }

    @Test
    fun `page 9 vebal plays an inter once his blink is over`() {
        play(9)
        // The first VideoActor on the page is taken as vebal.
        val vebal = onApp { page.actors.filterIsInstance<VideoActor>().first() }
        // Drawing on each poll advances the video until his blink has ended and he is idle.
        assertTrue(Book.waitFor(10) {
            page.draw()
            !vebal.animating
        })
        // A point 100 px in from vebal's lower-left corner.
        tap(page, vebal.x + 100, vebal.y + 100)
        assertTrue(vebal.animating)
        // Any one of three inter sounds may play.
        assertTrue(Book.played.any { it.matches(Regex("stage9/sound/9-vebal-inter[123].wav")) })
    }

    @Test
    fun `page 10 bb reacts`() {
        play(10)
        tapStarts("bb", "inter", "10-bb-inter")
    }

    @Test
    fun `page 11 the bush reacts`() {
        play(11)
        tapStarts("bush", "inter", "11-bush-inter")
    }

    @Test
    fun `page 12 the leaf reacts`() {
        play(12)
        tapStarts("leaf", "inter", "12-leaf-inter")
    }

    @Test
    fun `page 12 the first father stays hidden once the second one falls asleep`() {
        play(12)
        // The two VideoActors, in page order, are the first and second father.
        val fathers = onApp { page.actors.filterIsInstance<VideoActor>() }
        // Past 3.5 s sleeping is allowed; the first father's blink, started at 3 s and not drawn,
        // holds off the 4 s inter.
        Thread.sleep(4200)
        assertTrue(Book.waitFor(10) {
            page.draw()
            !fathers[0].animating
        })
        // Five finished inters put the small owls and the mother to sleep, then start the second
        // father.
        onApp { repeat(5) { fathers[0].animFinished!!("inter1") } }
        assertTrue(fathers[0].isHidden)
        assertFalse(fathers[1].isHidden)
        // The re-armed blinks fire while the second father's "anim" still plays.
        Thread.sleep(1500)
        assertTrue(onApp { fathers[0].isHidden })
    }

    @Test
    fun `page 13 replaces a fallen flake on its path and fades the end text after the end animation`() {
        val last = play(13) as Stage13
        val flake = onApp { last.actors.filterIsInstance<SnowFlake>().first() }
        onApp {
            // 3.1 s and then two 0.3 s steps carry the flake to the end of its fall, where it is
            // taken off the page and a new flake is added.
            flake.act(3.1f)
            repeat(2) { flake.act(0.3f) }
        }
        val flakes = onApp { last.actors.filterIsInstance<SnowFlake>() }
        assertFalse(flake in flakes)
        assertEquals(6, flakes.size)
        val next = flakes.last()
        assertNotSame(flake, next)
        assertEquals(flake.origin, next.origin)
        assertEquals(flake.destination, next.destination)
        // The replacement is placed with its vertical centre on the path's origin.
        assertEquals(next.origin.y.toFloat(), next.y + next.height / 2)

        // 2.1 s in, the end text is fully opaque; four further 3 s steps, 12 s in all, fade it to
        // 0.
        onApp { last.labelEnd.act(2.1f) }
        assertEquals(1f, last.labelEnd.color.a)
        onApp { repeat(4) { last.labelEnd.act(3f) } }
        assertEquals(0f, last.labelEnd.color.a)
    }
}
