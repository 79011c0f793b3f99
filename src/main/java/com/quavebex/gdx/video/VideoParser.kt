package com.quavebex.gdx.video

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.JsonReader

/**
 * Reads a clip's data file, <page>/video/<video>.json: its name, the clip's file name, the
 * optional overlay image and the sequences, each an inclusive [first, last] frame range.
 */
class VideoParser private constructor() {
    companion object {
        val shared = VideoParser()
    }

    fun getVideoData(pageIdentifier: String, videoIdentifier: String): VideoData? {
        val file = Gdx.files.internal("$pageIdentifier/video/$videoIdentifier.json")
        if (!file.exists()) return null
        val json = JsonReader().parse(file)
        val sequences = HashMap<String, IntRange>()
        json.get("sequences").forEach { sequences[it.name] = it.getInt(0)..it.getInt(1) }
        return VideoData(json.getString("name"), json.getString("video"), json.getString("overlay", null), sequences)
    }
}
