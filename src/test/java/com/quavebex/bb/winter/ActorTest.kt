/*
 * Checks actors from the winter book. Steps that need the running app, such as building stages or
 * loading textures, run inside Book.onApp. The tests cover animation timing and callbacks, hit
 * tests on a rotated box, a front snowflake falling and starting over, and the drift of a cloud.
 */
package com.quavebex.bb.winter

import com.badlogic.gdx.graphics.g2d.Batch
import com.quavebex.bb.core.BBGame
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.actors.CloudActor
import com.quavebex.bb.core.actors.CloudDirection
import com.quavebex.bb.winter.Book.game
import com.quavebex.bb.winter.Book.onApp
import com.quavebex.bb.winter.actors.Snow
import com.quavebex.bb.winter.actors.SnowType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.mockito.Mockito.mock

class ActorTest {
    @Test
    fun `an animation runs to its end and reports its name, a looping one runs until stopped`() {
        // Page 3 is built through getStage, and its actor named "balti" is looked up by that name.
        val balti = onApp { game.getStage(3).root.findActor<BBActor>("balti") }
        val finished = mutableListOf<String>()
        onApp {
            balti.animFinished = { finished.add(it) }
            // "blink" is frames 48..51: four frames at 15 a second.
            balti.animate("blink")
            // 0.2 s is 3 frame times at 15 a second, which is under the 4-frame length, so the
            // animation is still running.
            balti.act(0.2f)
        }
        assertTrue(balti.animating)
        assertEquals("blink", balti.currentSequence())
        // The total time is now 0.3 s, or 4.5 frame times, which passes 4 frames. The single loop
        // ends, the last frame stays shown, and the listener receives "blink".
        onApp { balti.act(0.1f) }
        assertFalse(balti.animating)
        assertEquals(listOf("blink"), finished)

        onApp {
            // With -1 the loop count never decreases, so 2 s of acting, which is 30 frame times,
            // leaves the animation running and reports nothing.
            balti.animate("blink", -1)
            repeat(10) { balti.act(0.2f) }
        }
        assertTrue(balti.animating)
        onApp { balti.stopAnimation() }
        assertFalse(balti.animating)
        assertEquals(listOf("blink"), finished)
    }

    @Test
    fun `a tap inside a rotated box hits it and one outside misses`() {
        val box = BBActor()
        box.setSize(200f, 20f)
        // setPosition takes the centre, so before rotation the 200 x 20 box spans x 400 to 600 and
        // y 490 to 510.
        box.setPosition(500f, 500f)
        // Rotating 90 degrees about the centre stands the box upright, so it now spans about x 490
        // to 510 and y 400 to 600.
        box.rotation = 90f
        assertTrue(box.pointInMeWithRotation(500f, 580f))
        assertFalse(box.pointInMeWithRotation(580f, 500f))
        // pointInMe ignores rotation, so (580, 500), which lies in the unrotated box, still counts
        // as a hit.
        assertTrue(box.pointInMe(580f, 500f))
    }

    @Test
    fun `a flake of snow falls along its path and starts again from the top`() {
        val batch = mock(Batch::class.java)
        val flake = onApp { Snow(SnowType.Front) }
        // A new front flake starts above the 750-high page.
        assertTrue(flake.y > 750)
        var lowest = flake.y
        var restarted = false
        onApp {
            // The first fall waits up to 6 s and lasts up to 7.5 s.
            repeat(150) {
                flake.act(0.1f)
                flake.draw(batch, 1f)
                if (flake.y < lowest) lowest = flake.y
                else if (flake.y > 750 && lowest < 0) restarted = true
            }
        }
        // A lowest y below 0 shows the flake fell past the bottom of the page. restarted, meaning
        // a later y above 750, shows it came back to the top.
        assertTrue(lowest < 0)
        assertTrue(restarted)
    }

    @Test
    fun `a cloud slowed down and sped up by one factor drifts at its speed again`() {
        // The cloud is built inside onApp so that getTexture can read the file.
        val cloud = onApp { CloudActor(BBGame.assets.getTexture("spark.png"), CloudDirection.Left) }
        // This replaces the random speed chosen in the constructor.
        cloud.setRndSpeed(40f)
        cloud.x = 600f
        // The speed is now 40 / 2 = 20 units a second, so one second moves x from 600 to 580. The
        // cloud has no stage, so act never wraps it.
        cloud.slowDownActor(2f)
        cloud.act(1f)
        assertEquals(580f, cloud.x)
        // The speed is back to 40, so the next second moves x from 580 to 540.
        cloud.speedUpActor(2f)
        cloud.act(1f)
        assertEquals(540f, cloud.x)
    }
}
