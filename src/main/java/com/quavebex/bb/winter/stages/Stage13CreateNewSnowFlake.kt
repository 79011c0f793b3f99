/*
 * When invoked with an animation name, fades the snowflake out over 0.2 s, then respawns a
 * replacement.
 */
package com.quavebex.bb.winter.stages

import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.quavebex.bb.winter.actors.SnowFlake

internal class Stage13CreateNewSnowFlake( private val snowFlake: SnowFlake,
                                  private val stage: Stage13 ) : ( String ) -> Unit
{
    override fun invoke( anim: String )
    {
        // The replacement keeps the same origin and destination before the old flake is removed.
        val respawn = Actions.run {
            stage.createNewSnowFlake( snowFlake.origin, snowFlake.destination )

            snowFlake.remove()
        }
        snowFlake.addAction( Actions.sequence( Actions.fadeOut( .2f ), respawn ) )
    }
}
