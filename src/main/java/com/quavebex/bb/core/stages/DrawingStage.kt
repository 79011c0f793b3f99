/*
 * Keeps a page-sized Pixmap in memory and a texture made from it. touchDown records where a stroke
 * starts, and each drag stamps dots into the pixmap along the segment from the last point before
 * uploading the whole pixmap again. dispose frees the texture and the pixmap after the stage has
 * been disposed.
 */
package com.quavebex.bb.core.stages

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.utils.viewport.Viewport

/** Page -1: a blank canvas filling the page; dragging draws a stroke on it. */
class DrawingStage(viewport: Viewport, pageNum: Int) : BBStage(viewport, pageNum) {
    internal val canvas = Pixmap(1334, 750, Pixmap.Format.RGBA8888)
    private val texture: Texture
    private var last = Vector2()

    init {
        canvas.setColor(Color.WHITE)
        canvas.fill()
        canvas.setColor(Color.BLACK)
        // The texture is made after the white fill, so the first frame shows a blank white canvas.
        texture = Texture(canvas)
        addActor(Image(texture))
    }

    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        last = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        return super.touchDown(screenX, screenY, pointer, button)
    }

    override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {
        val point = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        // There is one step per unit of distance, with at least one. For example, a drag of 3.4
        // units gives 3 steps, with dots at 0, 1/3, 2/3 and all of the way.
        val steps = maxOf(1, last.dst(point).toInt())
        // Pixmap rows run downward, stage y upward.
        for (i in 0..steps) {
            val dot = last.cpy().lerp(point, i.toFloat() / steps)
            // Dots of radius 6 spaced about one unit apart overlap into a continuous line.
            canvas.fillCircle(dot.x.toInt(), 750 - dot.y.toInt(), 6)
        }
        // The entire canvas is sent to the GPU on every drag event.
        texture.draw(canvas, 0, 0)
        last = point
        return super.touchDragged(screenX, screenY, pointer)
    }

    override fun dispose() {
        // super.dispose clears the actors first, including the Image that still draws this
        // texture.
        super.dispose()
        texture.dispose()
        canvas.dispose()
    }
}
