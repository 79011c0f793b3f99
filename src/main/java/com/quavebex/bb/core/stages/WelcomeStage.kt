package com.quavebex.bb.core.stages

import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.utils.viewport.Viewport

/** Page 0: the cover. The game's controls on it lead to page 1, the drawing and the credits. */
class WelcomeStage(viewport: Viewport, pageNum: Int) : BBStage(viewport, pageNum) {
    init {
        addActor(Image(manager.getTexture("welcome.png")))
    }
}
