package com.quavebex.gdx.video

import com.badlogic.gdx.utils.viewport.Viewport

object VideoPlayerCreator {
    /** The player this program runs on, drawing its clip centred on (x, y). */
    fun createVideoPlayer(viewport: Viewport, x: Int, y: Int, defaultFPS: Int, testing: Boolean): VideoPlayer =
        DesktopVideoPlayer(x, y, defaultFPS)
}
