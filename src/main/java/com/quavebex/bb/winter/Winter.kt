/*
 * Builds the Winter game on BBGame, passing 13 along with the language, module name, version and
 * service, and turns page numbers into stage screens. getStage is a single lookup: -2 gives
 * credits, -1 the drawing screen, 0 the welcome screen, 1 through 13 the matching numbered stage,
 * and any other page the welcome screen.
 */
package com.quavebex.bb.winter

import com.badlogic.gdx.Gdx
import com.quavebex.bb.core.BBGame
import com.quavebex.bb.core.stages.BBStage
import com.quavebex.bb.core.stages.CreditsStage
import com.quavebex.bb.core.stages.DrawingStage
import com.quavebex.bb.core.stages.WelcomeStage
import com.quavebex.bb.core.utils.Service
import com.quavebex.bb.winter.stages.Stage1
import com.quavebex.bb.winter.stages.Stage10
import com.quavebex.bb.winter.stages.Stage11
import com.quavebex.bb.winter.stages.Stage12
import com.quavebex.bb.winter.stages.Stage13
import com.quavebex.bb.winter.stages.Stage2
import com.quavebex.bb.winter.stages.Stage3
import com.quavebex.bb.winter.stages.Stage4
import com.quavebex.bb.winter.stages.Stage5
import com.quavebex.bb.winter.stages.Stage6
import com.quavebex.bb.winter.stages.Stage7
import com.quavebex.bb.winter.stages.Stage8
import com.quavebex.bb.winter.stages.Stage9

class Winter(language: String,
             moduleName: String,
             versionName: String,
             override val loadingScreenAnimFrameCount: Int = 23,
             service: Service) : BBGame(13, language, moduleName, versionName, service) {
    override var testStartStage = 9

    override fun getStage(page: Int): BBStage {
        return when (page) {
            -2 -> CreditsStage(viewport, page)
            -1 -> DrawingStage(viewport, page)
            // Each stage is built with the shared viewport and its own page number.
            0 -> WelcomeStage(viewport, page)
            1 -> Stage1(viewport, page)
            2 -> Stage2(viewport, page)
            3 -> Stage3(viewport, page)
            4 -> Stage4(viewport, page)
            5 -> Stage5(viewport, page)
            6 -> Stage6(viewport, page)
            7 -> Stage7(viewport, page)
            8 -> Stage8(viewport, page)
            9 -> Stage9(viewport, page)
            10 -> Stage10(viewport, page)
            11 -> Stage11(viewport, page)
            12 -> Stage12(viewport, page)
            13 -> Stage13(viewport, page)
            else -> {
                // An out-of-range page such as 14 is only logged, and a WelcomeStage still comes
                // back carrying 14 as its page, so callers get no exception.
                Gdx.app.error("Page error", "Invalid page number: $page!")
                WelcomeStage(viewport, page)
            }
        }
    }
}
