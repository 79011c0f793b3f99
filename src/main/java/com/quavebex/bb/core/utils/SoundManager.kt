package com.quavebex.bb.core.utils

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.audio.Sound

/**
 * A page's sounds (stage<page>/sound/<name>.wav), which end when the page stops, and the shared
 * music tracks (shared/music/<name>.wav), which play on across pages until a page stops them.
 */
class SoundManager(private val page: Int) {
    companion object {
        private val music = HashMap<String, Music>()
    }

    private val sounds = HashMap<String, Sound>()

    fun play(name: String, loop: Boolean = false) {
        val sound = sounds.getOrPut(name) { Gdx.audio.newSound(Gdx.files.internal("stage$page/sound/$name.wav")) }
        if (loop) sound.loop() else sound.play()
    }

    fun startIdill() = startBgMusicFromSharedFolder("idill")

    fun stopIdill() = stopBgMusicFromSharedFolder("idill")

    fun startBgMusicFromSharedFolder(name: String) = music.getOrPut(name) {
        Gdx.audio.newMusic(Gdx.files.internal("shared/music/$name.wav")).apply { isLooping = true }
    }.play()

    fun stopBgMusicFromSharedFolder(name: String) = music.remove(name)?.dispose()

    fun stop() {
        sounds.values.forEach { it.dispose() }
        sounds.clear()
    }
}
