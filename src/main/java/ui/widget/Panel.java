/*
 * Draws a menu item made of wrapped text, a subtitle, a caption and an optional image. The text
 * colour and image offsets differ between the normal state, drawn by drawBody, and the focused
 * state, drawn by drawOverlay. The image is drawn either whole or as one row of a strip, clipped
 * to backgroundWidth by backgroundHeight at the element position. The four neighbour elements are
 * stored for navigation and read back through their getters.
 */
package ui.widget;

import RenroNex.Actor;
import RenroNex.GameLoopCanvas;
import RenroNex.GraphicsWrapper;

import javax.microedition.lcdui.Font;

public final class Panel extends ViewElement
{
  private ViewElement upChild;

  private ViewElement downChild;

  private ViewElement leftChild;

  private ViewElement rightChild;


  /**
   * Saves the canvas colour and restores it at the end, so the caller's colour survives. Character
   * widths are summed; when the sum reaches defaultWidth, the line so far is drawn without the
   * current character, which then starts the next line. Example: 6-wide characters and width 100
   * reach 102 at index 16, so indices 0 to 15 form the first line. The last character flushes
   * whatever remains.
   */
  private void drawText(GraphicsWrapper canvas, int color)
  {
    int savedColor = canvas.getColor();

    canvas.setColor(color);

    if (this.text != null)
    {
      // wraps the text at the default width
      Font font = Font.getFont(0, 0, 8);
      int length = this.text.length();
      int lineHeight = font.getHeight() + 1;
      int lineWidth = 0;
      int lineStart = 0;
      int offsetY = 0;
      for (int i = 0; i < length; i++)
      {
        lineWidth += font.stringWidth(this.text.substring(i, i + 1));
        if (lineWidth >= this.defaultWidth)
        {
          canvas.drawSubstring(this.text, lineStart, i - lineStart, this.x, this.y + offsetY, 0);
          lineStart = i;
          offsetY += lineHeight;
          lineWidth = font.stringWidth(this.text.substring(i, i + 1));
        }
        if (i == length - 1)
        {
          canvas.drawSubstring(this.text, lineStart, i - lineStart + 1, this.x, this.y + offsetY, 0);
        }
      }
    }
    // The subtitle and caption share the height posY - 2, with the caption 80 to the right of
    // posX.
    if (this.subtitle != null)
    {
      canvas.drawString(this.subtitle, this.posX, this.posY - 2, this.textAnchor);
    }
    if (this.caption != null)
    {
      canvas.drawString(this.caption, this.posX + 80, this.posY - 2, this.textAnchor);
    }
    canvas.setColor(savedColor);
  }


  /**
   * offsetX is not read. offsetY is a row index scaled by backgroundHeight, so height 20 and
   * offsetY 2 give 40 for both the image and strip offsets.
   */
  public final void setImage(Actor image, int offsetX, int offsetY, int width, int height)
  {
    this.image=image;
    this.backgroundWidth = width;
    this.backgroundHeight = height;

    this.imageOffsetX = 0;
    this.imageOffsetY = (offsetY * this.backgroundHeight);

    this.stripOffsetX = 0;
    this.stripOffsetY = (offsetY * this.backgroundHeight);

    this.showImage = true;
  }


  public final void setChildren(ViewElement up, ViewElement down, ViewElement left, ViewElement right)
  {
    this.upChild = up;
    this.downChild = down;
    this.leftChild = left;
    this.rightChild = right;
  }


  public final void setText(String value)
  {
    this.text = value;
  }


  /**
   * column is not read. This uses the stored backgroundHeight, so it must follow setImage. Only
   * drawBody reads the strip offsets; drawOverlay keeps the row set by setImage.
   */
  public final void setImageStrip(int column, int row)
  {
    this.stripOffsetX = 0;
    this.stripOffsetY = (row * this.backgroundHeight);
  }


  public final void setSubtitle(String value)
  {
    this.subtitle = value;
  }


  public final void setWidthLimit(int value)
  {
    this.defaultWidth = value;
  }


  public final void setTextColors(int focusedColor, int color)
  {
    this.focusedTextColor = focusedColor;
    this.textColor = color;
  }


  @Override
  public final void drawBody(GraphicsWrapper canvas)
  {
    // The normal state uses textColor as the text colour. The overlay uses focusedTextColor.
    drawText(canvas, this.textColor);
    if (this.showImage)
    {
      // With a positive box, the image is clipped and shifted by the strip offsets, and the clip
      // is then reset to the full screen. Otherwise the whole image is drawn at the image offsets
      // without clipping.
      if ((this.backgroundWidth > 0) && (this.backgroundHeight > 0))
      {
        canvas.setClip(this.x, this.y, this.backgroundWidth, this.backgroundHeight);

        canvas.drawImage(this.image, this.x - this.stripOffsetX, this.y - this.stripOffsetY, 0);
        canvas.setClip(0, 0, GameLoopCanvas.getScreenWidth(), GameLoopCanvas.getScreenHeight());
      } else
      {
        canvas.drawImage(this.image, this.x - this.imageOffsetX, this.y - this.imageOffsetY, 0);
      }
    }
  }


  public final void setCaption(String value)
  {
    this.caption = value;
  }


  public final void setTextAnchor(int value)
  {
    // value is not read; the anchor is always 24.
    this.textAnchor = 24;
  }


  public final void setCaptionPosition(int x, int y)
  {
    this.posX = x;
    this.posY = y;
  }


  @Override
  public final void drawOverlay(GraphicsWrapper canvas)
  {
    drawText(canvas, this.focusedTextColor);
    if (this.showImage)
    {
      if ((this.backgroundWidth > 0) && (this.backgroundHeight > 0))
      {
        canvas.setClip(this.x, this.y, this.backgroundWidth, this.backgroundHeight);
      }
      // The focused state always uses the image offsets and resets the clip even when no clip was
      // set.
      canvas.drawImage(this.image, this.x - this.imageOffsetX, this.y - this.imageOffsetY, 0);
      canvas.setClip(0, 0, GameLoopCanvas.getScreenWidth(), GameLoopCanvas.getScreenHeight());
    }
  }


  public final ViewElement getUpChild()
  {
    return this.upChild;
  }


  public final ViewElement getDownChild()
  {
    return this.downChild;
  }


  public final ViewElement getLeftChild()
  {
    return this.leftChild;
  }


  public final ViewElement getRightChild()
  {
    return this.rightChild;
  }


  public final int getPosX()
  {
    return this.posX;
  }


  public final int getPosY()
  {
    return this.posY;
  }


  /**
   * Releases the decoration's own resources before dropping it, then drops the image.
   */
  public final void release()
  {
    if (this.decor != null)
    {
      this.decor.release();
      this.decor = null;
    }
    this.image = null;
  }
}
