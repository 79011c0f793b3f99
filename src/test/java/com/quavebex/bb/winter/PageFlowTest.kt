/*
 * Drives the shared headless book through its pages by sending touches to the input processor the
 * game registered, then polling the render thread until game.stage has the expected type. Further
 * tests check that a drag on a drawing stage blackens the canvas along its path, and that stopping
 * a page clears its timer so scheduled work never runs. Every access to game or stage state goes
 * through onApp, so it runs on the render thread.
 */
package com.quavebex.bb.winter

import com.badlogic.gdx.graphics.Color
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.stages.BBStage
import com.quavebex.bb.core.stages.CreditsStage
import com.quavebex.bb.core.stages.DrawingStage
import com.quavebex.bb.core.stages.WelcomeStage
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.winter.Book.game
import com.quavebex.bb.winter.Book.onApp
import com.quavebex.bb.winter.stages.Stage1
import com.quavebex.bb.winter.stages.Stage2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PageFlowTest {
    /** Presses the control at the stage point (x, y) and waits for the page it leads to. */
    private fun press(x: Int, y: Int, page: (BBStage?) -> Boolean) {
        // Down and up go in one render-thread task so the control sees a whole press; y is flipped
        // because input coordinates start at the top of the 750-high screen, so stage y 120
        // becomes 630.
        onApp {
            Book.input!!.touchDown(x, 750 - y, 0, 0)
            Book.input!!.touchUp(x, 750 - y, 0, 0)
        }
        // A page change may land some frames later, so this polls for up to 10 s instead of
        // checking once.
        assertTrue(Book.waitFor(10) { page(game.stage) })
    }

    @Test
    fun `the controls turn the pages`() {
        // Book's init only posts the first resize, so the welcome stage must be waited for before
        // any press.
        assertTrue(Book.waitFor(10) { game.stage is WelcomeStage })
        press(667, 120) { it is Stage1 }
        press(1274, 60) { it is Stage2 }
        press(60, 60) { it is Stage1 }
        // A touch beside the controls reaches the page, where baboca throws a snowball.
        onApp { Book.input!!.touchDown(617, 750 - 214, 0, 0) }
        assertEquals("inter_start", onApp { game.stage!!.root.findActor<BBActor>("baboca").currentSequence() })
        press(60, 690) { it is WelcomeStage }
        press(467, 120) { it is DrawingStage }
        press(60, 690) { it is WelcomeStage }
        press(867, 120) { it is CreditsStage }
        press(60, 690) { it is WelcomeStage }
        // A page number past the last one still yields a welcome stage.
        assertTrue(onApp { game.getStage(99) is WelcomeStage })
    }

    @Test
    fun `dragging on the drawing stage draws a stroke`() {
        val drawing = onApp { game.getStage(-1) as DrawingStage }
        onApp {
            drawing.touchDown(100, 650, 0, 0)
            drawing.touchDragged(300, 650, 0)
        }
        // The pixel midway along the drag from x 100 to 300 is black, while one 50 px off the line
        // stays white.
        assertEquals(Color.rgba8888(Color.BLACK), drawing.canvas.getPixel(200, 650))
        assertEquals(Color.rgba8888(Color.WHITE), drawing.canvas.getPixel(200, 600))
        onApp { drawing.dispose() }
    }

    @Test
    fun `a stopped page has no timer and its schedule stops`() {
        // Page 3 is built and played so that it holds a live timer.
        val page = onApp { game.getStage(3).also { it.play() } }
        var ran = false
        onApp {
            page.timer!!.schedule(100) { ran = true }
            page.stop()
        }
        // Sleeping three times the 100 ms delay gives the task time to fire had stop not cancelled
        // it.
        Thread.sleep(300)
        assertNull(page.timer)
        // ran is read through onApp, on the render thread where the task would have set it.
        assertFalse(onApp { ran })
    }
}
