/*
 * Builds and runs a winter scene with five layers: a back background with snow over it, a front
 * background with more snow, the characters and randomly placed cones, and a front strip drawn on
 * top. Each character is a BBActor driven by an ImageSequencer, which maps animation names to
 * frame ranges. play() starts fixed narration timers, a scripted chain (vendelAnimator, then
 * baltazarAnimator) and self-rescheduling blink and idle loops. touchDown tests hits in a fixed
 * order and only the first match reacts. The three state fields pick which named variant
 * ("blink1", "inter2", and so on) each character plays.
 */
package com.quavebex.bb.winter.stages

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.BBGame
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.stages.BBStage
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.winter.actors.Snow
import com.quavebex.bb.winter.actors.SnowType

class Stage2(viewport: Viewport, pageNum: Int) : BBStage(viewport, pageNum) {
  private val cones = ArrayList<BBActor>()
  /**
   * Starts at 1 and becomes 2 once vendelAnimator runs, which switches Vendel's blink and touch
   * animations to their second variants.
   */
  private var vendelState = 1
  /**
   * Stays at 1 until baltazarAnimator sets it to 2, and idle and touch reactions for Baltazar are
   * gated on 2.
   */
  private var baltazarState = 1
  /**
   * Toggles between 1 and 2 after each completed bb "inter" animation and selects the idle, blink
   * and inter variants.
   */
  private var bbState = 1
  private lateinit var vendelSprite: ImageSequencer
  private val vendel: BBActor
  private lateinit var baltazarSprite: ImageSequencer
  private val baltazar: BBActor
  private lateinit var bbSprite: ImageSequencer
  private val bb: BBActor
  private lateinit var pinkWormSprite: ImageSequencer
  private val pinkWorm: BBActor
  private lateinit var coneSprite: ImageSequencer
  private lateinit var greenWormSprite: ImageSequencer
  private val greenWorm: BBActor
  /**
   * Created from a pixmap in init and released in dispose, because the stage owns it rather than
   * the asset manager.
   */
  private val pixel: Texture

  init {
      val bgBackTexture = manager.getTexture("2-bg-back.png")
    bgBackTexture.setFilter(
      Texture.TextureFilter.Linear,
      Texture.TextureFilter.Linear
    )
    // Crops the texture to 1334 by 750, the same width as the x range used when placing cones
    // below.
    val bgBackRegion = TextureRegion(bgBackTexture, 0, 0, 1334, 750)
    this.addActor(Image(bgBackRegion))
    // Snow is added between the two background layers, so in scene2d's draw order these flakes
    // pass behind the front background.
    repeat(31) {
      this.addActor(Snow(SnowType.Back))
    }

    val bgFrontTexture = manager.getTexture("2-bg-front.png")
    bgFrontTexture.setFilter(
      Texture.TextureFilter.Linear,
      Texture.TextureFilter.Linear
    )
    val bgFrontRegion = TextureRegion(bgFrontTexture, 0, 0, 1334, 750)
    this.addActor(Image(bgFrontRegion))
    repeat(21) {
      this.addActor(Snow(SnowType.Front))
    }

    vendelSprite = ImageSequencer(
      "2-vendel",
      hashMapOf(
        "blink1" to 0..4,
        "blink2" to 5..9,
        "anim1" to 10..39,
        "anim2" to 40..62,
        "inter1" to 63..82,
        "inter2" to 83..95,
      )
    )
    vendel = BBActor(vendelSprite)
    vendel.setPosition(939f, 331f)
    vendel.name = "vendel"
    this.addActor(vendel)

    baltazarSprite = ImageSequencer(
      "2-baltazar",
      hashMapOf(
        "blink1" to 0..4,
        "blink2" to 5..9,
        "anim" to 10..15,
        "idle" to 16..27,
        "inter1" to 28..42,
        "inter2" to 43..81,
      )
    )
    baltazar = BBActor(baltazarSprite)
    baltazar.setPosition(377f, 313f)
    baltazar.name = "baltazar"
    this.addActor(baltazar)

    bbSprite = ImageSequencer(
      "2-bb",
      hashMapOf(
        "1blink1" to 0..4,
        "1blink2" to 5..9,
        "2blink1" to 10..14,
        "2blink2" to 15..19,
        "idle1" to 20..30,
        "idle2" to 31..48,
        "inter1" to 49..55,
        "inter2" to 56..63,
      )
    )
    bb = BBActor(bbSprite)
    bb.setPosition(689f, 290f)
    bb.name = "bb"
    this.addActor(bb)

    pinkWormSprite = ImageSequencer(
        "2-pink-worm",
        hashMapOf(
          "blink" to 0..4,
          "idle" to 5..10,
          "inter" to 11..33,
        )
      )
    pinkWorm = BBActor(pinkWormSprite)
    pinkWorm.setPosition(315f, 124f)
    pinkWorm.name = "pink-worm"
    this.addActor(pinkWorm)

    // Invisible rotated boxes marking the areas where cones may be placed
    val pixmap = Pixmap(5, 5, Pixmap.Format.RGBA8888)
    pixmap.setColor(Color.BLACK)
    pixmap.fill()
    pixel = Texture(pixmap)
    pixmap.dispose()
    // The sb boxes are never added to the stage, so they are not drawn and are used only for hit
    // tests during cone placement.
    val sb1 = BBActor(pixel)
    sb1.setSize(133f, 332f)
    sb1.rotation = 60.7f
    sb1.setPosition(851f, 18f)
    val sb2 = BBActor(pixel)
    sb2.setSize(132f, 721f)
    sb2.setPosition(365f, -2f)
    sb2.rotation = 83f
    val sb3 = BBActor(pixel)
    sb3.setSize(297f, 331f)
    sb3.setPosition(1193f, -8f)
    sb3.rotation = 0.8f
    val sb4 = BBActor(pixel)
    sb4.setSize(158f, 311f)
    sb4.setPosition(187f, 7f)
    sb4.rotation = 0.8f
    val sb5 = BBActor(pixel)
    sb5.setSize(159f, 331f)
    sb5.setPosition(454f, -32f)
    sb5.rotation = 1.4f

    coneSprite = ImageSequencer(
      "cone",
      hashMapOf(
        "inter" to 0..7,
      )
    )
    // Each of the 20 tries keeps a random point only if it falls inside one of the five rotated
    // boxes, so the scene can show anywhere from 0 to 20 cones.
    repeat(20) {
      val x = rand(0..1334).toFloat()
      val y = rand(100..300).toFloat()
      if (sb1.pointInMeWithRotation(x, y) ||
        sb2.pointInMeWithRotation(x, y) ||
        sb3.pointInMeWithRotation(x, y) ||
        sb4.pointInMeWithRotation(x, y) ||
        sb5.pointInMeWithRotation(x, y)) {
        val cone = BBActor(coneSprite)
        cone.name = "cone"
        cone.setPosition(x, y)
        // Each cone hides and leaves the cones list once its animation ends, so it reacts only once.
        cone.setAnimFinished { cone.hide(); cones.remove(cone) }
        cones.add(cone)
        this.addActor(cone)
      }
    }

    greenWormSprite = ImageSequencer(
        "2-green-worm",
        hashMapOf(
          "blink" to 0..4,
          "idle" to 5..10,
          "inter" to 11..33,
        )
      )
    greenWorm = BBActor(greenWormSprite)
    greenWorm.setPosition(1000f, 80f)
    greenWorm.name = "green-worm"
    this.addActor(greenWorm)

    // Added last so this 1334 by 175 strip is drawn over the cones and the green worm.
    val bgFrontTexture2 = manager.getTexture("2-bg-front2.png")
    bgFrontTexture2.setFilter(Texture.TextureFilter.Linear,
      Texture.TextureFilter.Linear
    )
    val bgFrontRegion2 = TextureRegion(bgFrontTexture2, 0, 0, 1334, 175)
    this.addActor(Image(bgFrontRegion2))
  }


  /**
   * The narration delays are fixed. Each blink or idle loop gets a random first delay and then
   * reschedules itself.
   */
  override fun play() {
    super.play()
    soundManager.startIdill()
    timer?.schedule(16000) { vendelAnimator() }
    timer?.schedule(400) { narrationStart1() }
    timer?.schedule(14000) { narrationStart2() }
    timer?.schedule(24000) { narrationStart3() }
    timer?.schedule(34000) { narrationStart4() }
    timer?.schedule(rand(6000..8000).toLong()) { greenWormIdler() }
    timer?.schedule(rand(4000..6000).toLong()) { greenWormBlinker() }
    timer?.schedule(rand(6000..8000).toLong()) { pinkWormIdler() }
    timer?.schedule(rand(4000..6000).toLong()) { pinkWormBlinker() }
    timer?.schedule(rand(4000..6000).toLong()) { vendelBlinker() }
    timer?.schedule(rand(4000..6000).toLong()) { baltazarBlinker() }
    timer?.schedule(rand(6000..8000).toLong()) { baltazarIdler() }
    timer?.schedule(rand(4000..6000).toLong()) { bbBlinker() }
    timer?.schedule(rand(6000..8000).toLong()) { bbIdler() }
  }


  private fun narrationStart1() {
    storyline('A')
  }

  private fun narrationStart2() {
    storyline('B')
  }

  /**
   * Segment C plays here only for "en". Other languages get C in narrationStart4 instead, so they
   * hear three segments while "en" hears four.
   */
  private fun narrationStart3() {
    if (BBGame.language.value == "en") {
      storyline('C')
    }
  }

  private fun narrationStart4() {
    if (BBGame.language.value == "en") {
      storyline('D')
    } else {
      storyline('C')
    }
  }


  /**
   * Clears queued actions and shows frame 39, the last frame of the "anim1" range. vendelState is
   * still 1 here, so the first call plays "anim1", and its finish schedules baltazarAnimator 9000
   * later.
   */
  private fun vendelAnimator() {
    vendel.actions.clear()
    vendel.changeTextureRegion(
      vendelSprite.getTextureRegionAtPosition(39)
    )
    soundManager.play("2-vendel-anim$vendelState")
    vendel.animate("anim$vendelState")
    vendel.setAnimFinished { anim ->
      if (anim == "anim1") {
        timer?.schedule(9000) { baltazarAnimator() }
      }
    }
    // Set after the animate call, so later blinks and touches use the "2" variants.
    vendelState = 2
  }

  /**
   * Sets baltazarState to 2 first so the finish callback's check passes. The chain then runs
   * "anim", then "inter2" with sound, then triggers Vendel's "anim2" and a bb reaction if those
   * actors are idle.
   */
  internal fun baltazarAnimator() {
    baltazarState = 2
    baltazar.clearActions()
    baltazar.changeTextureRegion(baltazarSprite.getTextureRegionAtPosition(15))
    baltazar.animate("anim")
    baltazar.setAnimFinished { anim ->
      if (anim == "anim" && baltazarState == 2) {
        soundManager.play("2-baltazar-inter$baltazarState")
        baltazar.animate("inter$baltazarState")
        baltazar.setAnimFinished {
          // The expected name is built when the callback fires, so it follows baltazarState at
          // that moment.
          if (it == "inter$baltazarState") {
            if (baltazarState == 2 && !vendel.animating) {
              vendel.animate("anim2")
            }
            if (!bb.animating) {
              // With bbState 1, bb plays "inter1" and then flips to 2 and plays "idle2". Otherwise
              // it just plays its current idle.
              if (bbState == 1) {
                soundManager.play("2-bb-inter$bbState")
                bb.animate("inter$bbState")
                bb.setAnimFinished {
                  if (it == "inter1") {
                    bbState = if (bbState == 1) 2 else 1
                    bb.animate("idle$bbState")
                  }
                }
              } else {
                bb.animate("idle$bbState")
              }
            }
          }
        }
      }
    }
  }


  /**
   * Reschedules before checking busy, so the loop keeps running even when it skips a turn because
   * bb is animating.
   */
  private fun bbIdler() {
    timer?.schedule(rand(6000..8000).toLong()) { bbIdler() }
    if (bb.animating) return
    bb.animate("idle$bbState")
  }

  private fun bbBlinker() {
    timer?.schedule(rand(6000..8000).toLong()) { bbBlinker() }
    if (bb.animating) return
    // Builds keys such as "2blink1" when bbState is 2 and rand returns 1, which maps to frames
    // 10..14 in bbSprite.
    bb.animate("$bbState" + "blink${rand(1..2)}")
  }

  /**
   * Baltazar only idles, with sound, once the scripted chain has moved him to state 2.
   */
  private fun baltazarIdler() {
    timer?.schedule(rand(6000..8000).toLong()) { baltazarIdler() }
    if (!baltazar.animating && baltazarState == 2) {
      soundManager.play("2-baltazar-idle")
      baltazar.animate("idle")
    }
  }

  private fun baltazarBlinker() {
    timer?.schedule(rand(4000..6000).toLong()) { baltazarBlinker() }
    if (baltazar.animating) return
    // In state 1 this plays "blink1" (frames 0..4), and in state 2 it plays "blink2" (frames
    // 5..9).
    baltazar.animate("blink$baltazarState")
  }

  private fun vendelBlinker() {
    timer?.schedule(rand(4000..6000).toLong()) { vendelBlinker() }
    if (vendel.animating) return
    vendel.animate("blink$vendelState")
  }

  private fun greenWormIdler() {
    timer?.schedule(rand(6000..8000).toLong()) { greenWormIdler() }
    if (greenWorm.animating) return
    greenWorm.animate("idle")
  }

  private fun greenWormBlinker() {
    timer?.schedule(rand(4000..6000).toLong()) { greenWormBlinker() }
    if (greenWorm.animating) return
    greenWorm.animate("blink")
  }

  private fun pinkWormIdler() {
    timer?.schedule(rand(6000..8000).toLong()) { pinkWormIdler() }
    if (pinkWorm.animating) return
    pinkWorm.animate("idle")
  }

  private fun pinkWormBlinker() {
    timer?.schedule(rand(4000..6000).toLong()) { pinkWormBlinker() }
    if (pinkWorm.animating) return
    pinkWorm.animate("blink")
  }


  /**
   * Checks run in the order pink worm, green worm, Vendel, Baltazar, bb, then cones. A hit on an
   * actor that is already animating falls through to the next check. Every path returns
   * super.touchDown.
   */
  override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
    val touchPoint = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
    if (pinkWorm.pointInMe(touchPoint.x, touchPoint.y) && !pinkWorm.animating) {
      soundManager.play("2-pink-worm-inter")
      pinkWorm.animate("inter")
      return super.touchDown(screenX, screenY, pointer, button)
    }
    if (greenWorm.pointInMe(touchPoint.x, touchPoint.y) && !greenWorm.animating) {
      soundManager.play("2-green-worm-inter")
      greenWorm.animate("inter")
      return super.touchDown(screenX, screenY, pointer, button)
    }
    if (vendel.pointInMe(touchPoint.x, touchPoint.y) && !vendel.animating) {
      soundManager.play("2-vendel-inter$vendelState")
      vendel.animate("inter$vendelState")
      return super.touchDown(screenX, screenY, pointer, button)
    }
    // Baltazar ignores touches until baltazarState is 2. After his "inter2" ends, Vendel plays
    // "anim2" if idle, and bb resumes "idle2" when bbState is 2.
    if (baltazar.pointInMe(touchPoint.x, touchPoint.y) && !baltazar.animating && baltazarState == 2) {
      soundManager.play("2-baltazar-inter$baltazarState")
      baltazar.animate("inter$baltazarState")
      baltazar.setAnimFinished { anim ->
        if (anim == "inter$baltazarState" && baltazarState == 2) {
          if (!vendel.animating) {
            vendel.animate("anim2")
          }
          if (bbState == 2 && !bb.animating) {
            bb.animate("idle$bbState")
          }
        }
      }
      return super.touchDown(screenX, screenY, pointer, button)
    }
    if (bb.pointInMe(touchPoint.x, touchPoint.y) && !bb.animating) {
      soundManager.play("2-bb-inter$bbState")
      bb.animate("inter$bbState")
      // Each completed bb touch reaction flips the state. For example, state 1 plays "inter1" and
      // becomes 2, so the next touch plays "inter2" and returns to 1.
      bb.setAnimFinished { anim ->
        if (anim == "inter$bbState") {
          bbState = if (bbState == 1) 2 else 1
        }
      }
      return super.touchDown(screenX, screenY, pointer, button)
    }
    // Cones remove themselves from this list when their animation finishes, so a finished cone is
    // no longer hit-tested.
    for (index in cones.indices) {
      if (cones[index].pointInMe(touchPoint.x, touchPoint.y) && !cones[index].animating) {
        soundManager.play("2-cone-inter")
        cones[index].animate("inter")
        return super.touchDown(screenX, screenY, pointer, button)
      }
    }
    return super.touchDown(screenX, screenY, pointer, button)
  }

  /**
   * Only the pixel texture is released here. Textures obtained through manager are not disposed by
   * this method.
   */
  override fun dispose() {
    super.dispose()
    pixel.dispose()
  }
}
