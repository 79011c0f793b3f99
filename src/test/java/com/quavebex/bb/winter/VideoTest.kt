/*
 * Exercises VideoActor and VideoPlayer directly against the shared book's viewport, creating and
 * driving them on the render thread through onApp. The first test loads stage4's bg clip, checks
 * that it draws its overlay over the whole 1334 x 750 screen on a mocked Batch, plays a sequence
 * by drawing until it ends, with start and finish callbacks in that order, and clears it. The
 * second sends an unknown sequence and a missing file to their error listeners.
 */
package com.quavebex.bb.winter

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g2d.Batch
import com.quavebex.bb.winter.Book.game
import com.quavebex.bb.winter.Book.onApp
import com.quavebex.gdx.video.VideoActor
import com.quavebex.gdx.video.VideoPlayer
import com.quavebex.gdx.video.VideoPlayerCreator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.mockito.ArgumentMatchers.anyFloat
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify

class VideoTest {
    @Test
    fun `a clip is prepared, draws its overlay while hidden and plays a sequence to its checkpoint`() {
        val batch = mock(Batch::class.java)
        // 667 and 375 are half the screen size; the checks below expect x 0 and width 1334.
        val bg = onApp { VideoActor("stage4", "bg", game.viewport, 667, 375, 15) }
        val events = mutableListOf<String>()
        assertTrue(bg.loaded)
        assertEquals(0f, bg.x)
        assertEquals(1334f, bg.width)
        onApp { bg.draw(batch, 1f) }
        // While hidden, the actor draws its overlay at the origin across the full screen.
        verify(batch).draw(eq(bg.overlay), eq(0f), eq(0f), anyFloat(), anyFloat(), eq(1334f), eq(750f), anyFloat(), anyFloat(), anyFloat())

        bg.animStarted = { events.add("started $it") }
        bg.animFinished = { events.add("finished $it") }
        onApp { bg.play("anim2") }
        assertTrue(bg.animating)
        assertFalse(bg.isHidden)
        // Each draw advances playback, so polling with draws runs the sequence to its end.
        assertTrue(Book.waitFor(10) {
            bg.draw(batch, 1f)
            !bg.animating
        })
        assertEquals(listOf("started anim2", "finished anim2"), events)
        onApp { bg.clear() }
        // After clear, the overlay's texture handle is 0.
        assertEquals(0, bg.overlay!!.texture.textureObjectHandle)
    }

    @Test
    fun `a missing sequence or clip reaches the error listener`() {
        val owl = onApp { VideoActor("stage5", "owl", game.viewport, 693, 209, 15) }
        val errors = mutableListOf<String>()
        owl.onError = { errors.add(it) }
        onApp { owl.play("inter9") }
        // An unknown sequence reports the actor's name, "owl", to onError.
        assertEquals(listOf("owl"), errors)

        val failures = mutableListOf<Throwable>()
        // A player made on its own, apart from any VideoActor.
        val player = VideoPlayerCreator.createVideoPlayer(game.viewport, 0, 0, 15, false)
        player.setOnErrorListener(object : VideoPlayer.OnErrorListener {
            override fun onError(videoPlayer: VideoPlayer, what: Int, extra: Int, throwable: Throwable) {
                failures.add(throwable)
            }
        })
        onApp { player.play(Gdx.files.internal("stage5/video/none.mp4")) }
        // The missing file gives exactly one failure to the listener.
        assertEquals(1, failures.size)
        onApp { owl.clear() }
    }
}
