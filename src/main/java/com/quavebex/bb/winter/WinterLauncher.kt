/*
 * Starts the game: main hands its arguments to a WinterLauncher, whose initGame builds an English
 * Winter game.
 */
package com.quavebex.bb.winter

import com.badlogic.gdx.Game
import com.quavebex.bb.core.BBLauncher
import com.quavebex.bb.core.utils.Service

class WinterLauncher: BBLauncher() {
    override fun initGame(service: Service): Game {
        return Winter("en", "winter", "1.2.0", service = service)
    }
}

fun main(args: Array<String>) = WinterLauncher().start(args)
