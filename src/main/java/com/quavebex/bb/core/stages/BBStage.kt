package com.quavebex.bb.core.stages

import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.Timer
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.BBGame
import com.quavebex.bb.core.utils.SoundManager

/**
 * A page of the book. manager finds its textures, soundManager plays its sounds, and timer runs
 * its schedule from play() until stop(); before and after that timer is null.
 */
open class BBStage(viewport: Viewport, pageNum: Int) : Stage(viewport) {
    val manager = BBGame.assets.apply { page = pageNum }
    val soundManager = SoundManager(pageNum)
    var timer: Timer? = null

    open fun play() {
        timer = Timer()
    }

    open fun stop() {
        timer?.clear()
        timer?.stop()
        timer = null
        soundManager.stop()
    }

    /** Plays the page's narration part in the game's language. */
    fun storyline(part: Char) {
        soundManager.play("${BBGame.language.value}/$part")
    }

    override fun dispose() {
        // Lets each actor free what it holds; a VideoActor disposes its player.
        actors.forEach { it.clear() }
        super.dispose()
    }
}

/** Runs the block on the render thread after delayMs milliseconds. */
fun Timer.schedule(delayMs: Number, block: () -> Unit): Timer.Task =
    scheduleTask(object : Timer.Task() {
        override fun run() = block()
    }, delayMs.toFloat() / 1000f)
