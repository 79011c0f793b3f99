package com.quavebex.bb.winter

import com.badlogic.gdx.Audio
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Graphics
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.backends.headless.HeadlessApplication
import com.badlogic.gdx.backends.headless.mock.audio.MockAudio
import com.badlogic.gdx.backends.headless.mock.audio.MockSound
import com.badlogic.gdx.backends.headless.mock.input.MockInput
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.quavebex.bb.core.utils.Service
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.withSettings
import java.nio.IntBuffer
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * The book as WinterLauncher creates it, running in a headless application on a mocked GL with a
 * 1334 x 750 screen. Sounds must exist to load, and each one played is recorded by its path.
 */
object Book {
    val game: Winter
    val played: MutableList<String> = Collections.synchronizedList(mutableListOf())
    var input: InputProcessor? = null

    init {
        val gl = mockGl()
        Gdx.gl = gl
        Gdx.gl20 = gl
        game = WinterLauncher().initGame(object : Service {}) as Winter
        HeadlessApplication(game)
        val graphics = Gdx.graphics
        Gdx.graphics = object : Graphics by graphics {
            override fun getWidth() = 1334
            override fun getHeight() = 750
        }
        Gdx.input = object : Input by MockInput() {
            override fun setInputProcessor(processor: InputProcessor) {
                input = processor
            }
        }
        Gdx.audio = object : Audio by MockAudio() {
            override fun newSound(file: FileHandle): Sound {
                require(file.exists()) { "No sound ${file.path()}" }
                return object : Sound by MockSound() {
                    override fun play() = 0L.also { played.add(file.path()) }
                    override fun loop() = 0L.also { played.add(file.path()) }
                }
            }
        }
        // Posted, not awaited: the render thread waits for this object to be ready.
        Gdx.app.postRunnable { game.resize(1334, 750) }
    }

    /** Runs the block on the render thread and returns what it gives. */
    fun <T> onApp(block: () -> T): T {
        val result = CompletableFuture<T>()
        Gdx.app.postRunnable {
            try {
                result.complete(block())
            } catch (e: Throwable) {
                result.completeExceptionally(e)
            }
        }
        try {
            return result.get(20, TimeUnit.SECONDS)
        } catch (e: ExecutionException) {
            throw e.cause!!
        }
    }

    /** Waits up to [seconds] for the condition, checked on the render thread. */
    fun waitFor(seconds: Int, condition: () -> Boolean): Boolean {
        repeat(seconds * 20) {
            if (onApp(condition)) return true
            Thread.sleep(50)
        }
        return false
    }

    /** A touch at the stage point (x, y). */
    fun tap(stage: Stage, x: Float, y: Float) = onApp { stage.touchDown(x.toInt(), 750 - y.toInt(), 0, 0) }

    fun tap(stage: Stage, actor: Actor) = tap(stage, actor.x + actor.width / 2, actor.y + actor.height / 2)
}

/** A GL whose create and gen calls give ids and whose shaders compile and link, enough for a SpriteBatch. */
private fun mockGl(): GL20 {
    val gl = mock(GL20::class.java, withSettings().stubOnly().defaultAnswer {
        if (it.method.name in listOf("glCreateShader", "glCreateProgram", "glGenTexture", "glGenBuffer")) 1 else null
    })
    doAnswer { (it.arguments[2] as IntBuffer).put(0, 1); null }.`when`(gl).glGetShaderiv(anyInt(), anyInt(), any())
    doAnswer { if (it.arguments[1] == GL20.GL_LINK_STATUS) (it.arguments[2] as IntBuffer).put(0, 1); null }
        .`when`(gl).glGetProgramiv(anyInt(), anyInt(), any())
    return gl
}
