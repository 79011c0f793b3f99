/*
 * Builds an animated winter scene with two characters, Balti and Vendi, and gives them timed and
 * touch-driven animation with sound. Actors draw in the order they are added, so the front snow
 * added last passes over both characters. play() starts separate blink and idle loops for each
 * character and two storyline steps. Touches start an interaction on a character that is not
 * already animating.
 */
package com.quavebex.bb.winter.stages

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.stages.BBStage
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.winter.actors.Snow
import com.quavebex.bb.winter.actors.SnowType

class Stage3(viewport: Viewport, pageNum: Int): BBStage(viewport, pageNum) {

  private var balti: BBActor
  private var vendi: BBActor
  private val background: Texture

  init {

    repeat(51) {
      this.addActor(Snow(SnowType.Back))
    }

    // A 1x1 texture is stretched into a 1334x750 image, because the region's size is its UV span
    // times the one-pixel texture.
    val pixmap = Pixmap(1, 1, Pixmap.Format.RGBA8888).apply {
      this.setColor(Color.valueOf("daecf8"))
      this.fill()
    }
    background = Texture(pixmap)
    pixmap.dispose()
    this.addActor(Image(TextureRegion(background).apply { this.setRegion(0f, 0f, 1334f, 750f) }))


    // Balti
    ImageSequencer(
        "balti",
        hashMapOf(
            "inter1" to 0..14,
            "inter2" to 15..24,
            "inter3" to 25..47,
            "blink" to 48..51
        )
    ).also {
      balti = BBActor(it)
      balti.setPosition(416f, 282f)
      balti.name="balti"
      this.addActor(balti)
    }

    // Vendi
    ImageSequencer(
        "vendi",
        hashMapOf(
            "inter1" to 0..27,
            "inter2" to 28..36,
            "inter3" to 37..59,
            "blink" to 60..63
        )
    ).also {
      vendi = BBActor(it)
      vendi.setPosition(929f, 302f)
      vendi.name="vendi"
      this.addActor(vendi)
    }

    // These flakes are added after the characters, so they draw in front of them.
    repeat(26) {
      this.addActor(Snow(SnowType.Front))
    }

  }

  //Плей
  override fun play() {
    super.play()

    soundManager.stopIdill()

    //Вбрасываем обработчики асинхронных событий:

    timer?.schedule(2000) { blink(balti) }
    timer?.schedule(3000) { blink(vendi) }

    timer?.schedule(1200) { idle(balti) }
    timer?.schedule(3400) { idle(vendi) }

    // Storyline step A runs at one second and step B at nine.
    timer?.schedule(1000) { storyline('A') }

    timer?.schedule(9000) { storyline('B') }

  }

  private fun idle(actor: BBActor) {
    // The call is rescheduled before the check, so the loop keeps going every 8–10 s even when it
    // skips a busy actor.
    timer?.schedule((8000..10000).rand()) { idle(actor) }
    if(!actor.animating) {
      // For example, i=2 on balti plays sound "3-balti-inter2" and animation "inter2".
      val i = (1..3).rand()
      soundManager.play("3-${actor.name}-inter$i")
      actor.animate("inter$i")
    }
  }

  private fun blink(actor: BBActor) {
    // The blink is retried every 3–5 s and is dropped if another animation is running.
    timer?.schedule((3000..5000).rand()) { blink(actor) }
    if(!actor.animating) actor.animate("blink")
  }

  //Обработчик координат прикосновения
  override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
    // Touch positions arrive in screen pixels and must be converted to stage coordinates before
    // hit-testing.
    val realCoordinates = this.screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
    if (balti.pointInMe(realCoordinates.x, realCoordinates.y) && !balti.animating) {
      val i = (1..3).rand()
      soundManager.play("3-balti-inter$i")
      balti.animate("inter$i")
    }
    if (vendi.pointInMe(realCoordinates.x, realCoordinates.y) && !vendi.animating) {
      val i = (1..3).rand()
      soundManager.play("3-vendi-inter$i")
      vendi.animate("inter$i")
    }
    // The touch is always passed on to the base stage, and its result is returned.
    return super.touchDown(screenX, screenY, pointer, button)
  }

  override fun dispose() {
    super.dispose()
    // The background texture was created in init, so this stage must dispose of it.
    background.dispose()
  }

}
