/*
 * Draws a decoration behind a view element in one of several modes, with one method for the normal
 * state and one for the focused state. The last configuring call picks the mode: setup picks 0
 * (filled rectangle), loadIcon 1 (image), setAnimator 3 (sprite animation) and setEffect 4 (window
 * skin). setMode sets any value directly. drawMode and drawOverlayMode switch on the same mode but
 * read different fields per state, such as fillColor against focusFillColor and animation against
 * focusedAnimation. release drops every reference and clears the skin cache.
 */
package ui.widget;

import RenroNex.Actor;
import RenroNex.GraphicsWrapper;
import RenroNex.GameUtils;
import RenroNex.SpriteSheet;

import app.ui.WindowSkin;

public final class AnimatedSprite
{
  private int mode;

  private int baseX;

  private int baseY;

  private int sizeW;

  private int sizeH;

  private int focusFillColor;

  private int fillColor;

  private boolean hasFillColor;

  private SpriteSheet animator;

  private int animation;

  private int focusedAnimation;

  private Actor overlay;

  private Actor iconBase;

  private Actor iconFrame;

  private WindowSkin effect;

  private int effectX;

  private int effectY;

  private int effectW;

  private int effectH;

  private int offsetX;

  private int offsetY;

  public final void release()
  {
    this.animator = null;

    this.iconBase = null;
    this.iconFrame = null;

    this.overlay = null;

    if (this.effect != null)
    {
      this.effect.clearCache();
      this.effect = null;
    }
  }


  /**
   * The ticks argument is not read; focusedAnimation is always 0.
   */
  public final void setTimeFrame(int ticks)
  {
    this.focusedAnimation = 0;
  }


  /**
   * x and y are subtracted from the element position when drawing. For example, an element at (40,
   * 100) with setup x 4 and y 2 fills from (36, 98).
   */
  public final void setup(int focusFillColor, int x, int y, int width, int height)
  {
    this.focusFillColor = focusFillColor;
    this.baseX = x;
    this.baseY = y;
    this.sizeW = width;
    this.sizeH = height;
    this.mode = 0;
    this.hasFillColor = false;
  }


  /**
   * Keeps a new SpriteSheet built from a, not a itself, and switches to mode 3.
   */
  public final void setAnimator(SpriteSheet a)
  {
    this.animator = new SpriteSheet(a);
    this.mode = 3;
  }


  /**
   * Modes 2 and 4 draw nothing here, so an overlay or skin shows only in the focused state.
   */
  public final void drawMode(GraphicsWrapper canvas, int baseX, int baseY)
  {
    switch (this.mode)
    {
    case 0:
      // Mode 0 fills only after setFillColor has supplied the colour.
      if (this.hasFillColor)
      {
        canvas.setColor(this.fillColor);
        canvas.fillRect(baseX - this.baseX, baseY - this.baseY, this.sizeW, this.sizeH);
      }
      break;
    case 1:
      // This state draws iconFrame, set by loadFrame, while the focused state draws iconBase, set
      // by loadIcon.
      if (this.iconFrame != null)
      {
        canvas.drawImage(this.iconFrame, baseX - this.offsetX, baseY - this.offsetY, 0);
      }
      break;
    // The animation is switched only when it differs, so repeated draws keep advancing instead of
    // restarting; each draw advances one frame. Mode 3 needs setAnimator to have run, since
    // animator is used without a null check.
    case 3:
      if (this.animator.getAnimation() != this.animation)
      {
        this.animator.setAnimation(this.animation);
      }
      this.animator.nextFrame();
      this.animator.paint(canvas, baseX, baseY);
      break;
    }
  }


  public final void loadFrame(String path)
  {
    this.iconFrame = GameUtils.loadImage(path);
  }


  public final void loadIcon(String path, int offsetX, int offsetY)
  {
    this.iconBase = GameUtils.loadImage(path);
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.mode = 1;
  }


  public final void setEffect(WindowSkin skin, int x, int y, int width, int height)
  {
    this.effect = skin;
    this.effectX = x;
    this.effectY = y;
    this.effectW = width;
    this.effectH = height;
    this.mode = 4;
  }


  public final void drawOverlayMode(GraphicsWrapper canvas, int baseX, int baseY)
  {
    switch (this.mode)
    {
    // Fills with focusFillColor whether or not hasFillColor is set.
    case 0:
      canvas.setColor(this.focusFillColor);
      canvas.fillRect(baseX - this.baseX, baseY - this.baseY, this.sizeW, this.sizeH);
      break;
    case 1:
      if (this.iconBase != null)
      {
        canvas.drawImage(this.iconBase, baseX - this.offsetX, baseY - this.offsetY, 0);
      }
      break;
    case 2:
      if (this.overlay != null)
      {
        canvas.setClip(baseX - this.offsetX, baseY - this.offsetY, 0, this.overlay.getHeight());
        canvas.resetClip();
      }
      break;
    case 3:
      if (this.animator.getAnimation() != this.focusedAnimation)
      {
        this.animator.setAnimation(this.focusedAnimation);
      }
      this.animator.nextFrame();
      this.animator.paint(canvas, baseX, baseY);
      break;
    // Needs setEffect first, since effect is used without a null check, and release sets it to
    // null.
    case 4:
      this.effect.paint(canvas, baseX - this.effectX, baseY - this.effectY, this.effectW, this.effectH);
    }
  }


  /**
   * The time argument is not read; animation is always 1.
   */
  public final void setFrameTime(int time)
  {
    this.animation = 1;
  }


  public final void setFillColor(int color)
  {
    this.fillColor = color;
    this.hasFillColor = true;
  }


  public final void setMode(int value)
  {
    this.mode = value;
  }
}
