/*
 * A libGDX Game that shares one Assets cache and one 1334 x 750 FitViewport between every page and
 * a separate controls Stage. showPage tears the old page down and hands input to the controls
 * stage while a loading actor plays. Only when that animation reports it has finished does
 * openPage build the new page with getStage, add that page's buttons, and route input to both
 * stages. render then draws the page first and the controls over it on each frame.
 */
package com.quavebex.bb.core

import com.badlogic.gdx.Game
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputMultiplexer
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.viewport.FitViewport
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.stages.BBStage
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.core.utils.Service

/**
 * The book and its page flow: page 0 is the welcome screen, 1..lastPage the story, -1 the drawing
 * screen and -2 the credits. Turning the page stops and drops the old page, plays the loading
 * animation, then builds the new page with getStage and plays it. The page controls are drawn
 * above the page, and touches that miss them reach the page.
 */
abstract class BBGame(private val lastPage: Int,
                      language: String,
                      val moduleName: String,
                      val versionName: String,
                      val service: Service) : Game() {
    companion object {
        /**
         * There is one Assets for the whole game, and each BBStage sets its page when it is
         * constructed, so the page built last decides which stage folder lookups search first.
         */
        val assets = Assets()
        var language = Language.English
        var testing = false
    }

    /**
     * The loading animation uses frames 0 up to this count from loading/. The count must be at
     * least 1, because BBActor shows frame 0 as soon as it is constructed.
     */
    abstract val loadingScreenAnimFrameCount: Int
    /**
     * This is the page that create opens when BBGame.testing is set, instead of page 0.
     */
    open var testStartStage = 0
    val viewport: Viewport = FitViewport(1334f, 750f)
    /**
     * This is null from the moment a page is dropped until the loading animation finishes and the
     * next page is built.
     */
    internal var stage: BBStage? = null
    private lateinit var controls: Stage

    init {
        // This throws NoSuchElementException when no Language has the given code, such as "de".
        BBGame.language = Language.values().first { it.value == language }
    }

    abstract fun getStage(page: Int): BBStage

    override fun create() {
        controls = Stage(viewport)
        showPage(if (testing) testStartStage else 0)
    }

    private fun showPage(page: Int) {
        stage?.stop()
        stage?.dispose()
        stage = null
        controls.clear()
        // The loading frames are built after this clear but before getStage, so they are looked up
        // in the previous page's folder and then in shared/.
        assets.clear()
        // While the loading animation plays, only the controls stage receives input.
        Gdx.input.inputProcessor = controls
        val loading = BBActor(ImageSequencer("loading", hashMapOf("loading" to (0 until loadingScreenAnimFrameCount))))
        loading.setPosition(667f, 375f)
        // The new page opens only after one full play of the loading frames, so N frames at 15 a
        // second take N/15 s.
        loading.animFinished = { openPage(page) }
        loading.animate("loading")
        controls.addActor(loading)
    }

    private fun openPage(page: Int) {
        controls.clear()
        // The new BBStage sets assets.page as it is built, so its textures load from its own stage
        // folder.
        val stage = getStage(page)
        this.stage = stage
        // Story pages get home plus prev and next, except that page 1 has no prev and lastPage has
        // no next. Page 0, or any number outside these cases, gets the welcome buttons.
        when (page) {
            in 1..lastPage -> {
                button("home", 60f, 690f, 0)
                if (page > 1) button("prev", 60f, 60f, page - 1)
                if (page < lastPage) button("next", 1274f, 60f, page + 1)
            }
            -1, -2 -> button("home", 60f, 690f, 0)
            else -> {
                button("draw", 467f, 120f, -1)
                button("start", 667f, 120f, 1)
                button("credits", 867f, 120f, -2)
            }
        }
        // Controls are listed first, so a button that handles a touch keeps it from the page. The
        // page starts playing only after its input is wired.
        Gdx.input.inputProcessor = InputMultiplexer(controls, stage)
        stage.play()
    }

    private fun button(name: String, x: Float, y: Float, page: Int) {
        val button = BBActor(assets.getTexture("nav/$name.png"))
        button.setPosition(x, y)
        button.addListener(object : ClickListener() {
            // The page turn is posted to run after the current input event, so the controls stage
            // is not cleared while it is still dispatching this click.
            override fun clicked(event: InputEvent, x: Float, y: Float) = Gdx.app.postRunnable { showPage(page) }
        })
        controls.addActor(button)
    }

    override fun render() {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        // The page acts and draws before the controls, which keeps the buttons on top. While a
        // page is loading, only the controls render.
        stage?.act()
        stage?.draw()
        controls.act()
        controls.draw()
    }

    override fun resize(width: Int, height: Int) {
        // The true argument centres the camera on the 1334 x 750 world.
        viewport.update(width, height, true)
    }

    override fun dispose() {
        stage?.stop()
        stage?.dispose()
        controls.dispose()
        assets.clear()
    }
}
