/*
 * Plain holders: one for the sequence name that player callbacks carry, and one for a clip's
 * parsed data.
 */
package com.quavebex.gdx.video

class VideoState(val sequenceName: String)

class VideoData(val name: String,
                val videoFileName: String,
                val overlayFileName: String?,
                val sequences: HashMap<String, IntRange>)
