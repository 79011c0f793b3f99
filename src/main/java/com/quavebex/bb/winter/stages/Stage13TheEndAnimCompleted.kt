/*
 * When invoked, fades the stage's end label to transparent over half a second.
 */
package com.quavebex.bb.winter.stages

import com.quavebex.bb.core.actions.FadeAlphaAction

internal class Stage13TheEndAnimCompleted(
    private val stage: Stage13
) : () -> Unit
{
    override fun invoke()
        = stage.labelEnd.addAction( FadeAlphaAction( 0f, .5f ) )
}
