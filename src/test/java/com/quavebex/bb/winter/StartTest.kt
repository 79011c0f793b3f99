/*
 * Checks that the shared headless book, once Book's init has run, reaches the welcome stage within
 * ten seconds.
 */
package com.quavebex.bb.winter

import com.quavebex.bb.core.stages.WelcomeStage
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {
    @Test
    fun `the book as WinterLauncher creates it opens on the welcome stage`() {
        assertTrue(Book.waitFor(10) { Book.game.stage is WelcomeStage })
    }
}
