package com.quavebex.bb.core.utils

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.quavebex.bb.core.BBGame

/**
 * The frames of one character on the current page, one image a frame (<imageBaseName>/<index>.png),
 * and its animations as named, inclusive frame ranges.
 */
class ImageSequencer(imageBaseName: String, val animations: HashMap<String, IntRange>) {
    private val frames = (0..animations.values.maxOf { it.last }).map {
        TextureRegion(BBGame.assets.getTexture("$imageBaseName/$it.png"))
    }

    fun getTextureRegionAtPosition(index: Int) = frames[index]
}
