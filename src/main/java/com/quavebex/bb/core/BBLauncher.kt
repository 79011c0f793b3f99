package com.quavebex.bb.core

import com.badlogic.gdx.Game
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import com.quavebex.bb.core.utils.Service

/**
 * The desktop start: runs the game from initGame in a 1334 x 750 window. The program argument
 * "testing" sets BBGame.testing.
 */
abstract class BBLauncher {
    abstract fun initGame(service: Service): Game

    fun start(args: Array<String>) {
        BBGame.testing = "testing" in args
        val game = initGame(object : Service {})
        val config = Lwjgl3ApplicationConfiguration()
        config.setTitle(game.javaClass.simpleName)
        config.setWindowedMode(1334, 750)
        Lwjgl3Application(game, config)
    }
}
