package com.quavebex.bb.core

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.utils.GdxRuntimeException

/**
 * Textures by name, looked up in the current page's folder (stage<page>/) and then in shared/. A
 * name may leave out its ".png". The game clears them when it turns the page.
 */
class Assets {
    var page = 0
    private val textures = HashMap<String, Texture>()

    fun getTexture(name: String): Texture {
        val file = listOf("stage$page/$name", "stage$page/$name.png", "shared/$name", "shared/$name.png")
            .map { Gdx.files.internal(it) }
            .firstOrNull { it.exists() } ?: throw GdxRuntimeException("No texture $name for page $page")
        return textures.getOrPut(file.path()) { Texture(file) }
    }

    fun clear() {
        textures.values.forEach { it.dispose() }
        textures.clear()
    }
}
