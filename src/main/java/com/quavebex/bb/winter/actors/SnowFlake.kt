/*
 * Defines an image-sequence actor holding two grid points, origin and destination, both starting
 * at (0, 0).
 */
package com.quavebex.bb.winter.actors

import com.badlogic.gdx.math.GridPoint2
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.utils.ImageSequencer

class SnowFlake(sequencer: ImageSequencer) : BBActor(sequencer) {
    var origin = GridPoint2(0, 0)
    var destination = GridPoint2(0, 0)
}
