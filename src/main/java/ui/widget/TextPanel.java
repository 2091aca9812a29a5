/*
 * Draws a text box in one of two ways, chosen by whether setImage has run. After setImage,
 * paintPanel draws the background image clipped to the box and then the label. Before that, it
 * draws body in textColor, then the label. body goes on one line when align is 0 and is wrapped at
 * align width otherwise. The label is drawn through DrawUtil with an image that setLabel loads on
 * first use or that loadIcon replaces. setCoords also resets the label position, so setPadding
 * must come after it.
 */
package ui.widget;

import RenroNex.Actor;
import RenroNex.GameLoopCanvas;
import RenroNex.GameUtils;
import RenroNex.GraphicsWrapper;

import app.game.DrawUtil;

import javax.microedition.lcdui.Font;

public final class TextPanel
{
  private String body = "";

  private String label = "";

  /**
   * Only setImage assigns this, always to true, and nothing here sets it back, so a panel stays in
   * image mode.
   */
  private boolean active;

  private int posX;

  private int posY;

  private int boxWidth;

  private int boxHeight;

  private int labelX;

  private int labelY;

  /**
   * Also serves as the wrap width: 0 means a single line, and any other value is the width at
   * which body wraps.
   */
  private int align;

  private int iconOffsetX;

  private int iconOffsetY;

  private int textColor;

  private Actor bgImage;

  private Actor iconImage;

  public boolean showFlag = true;

  public final int getPosX()
  {
    return this.posX;
  }


  public final void setAlign(int value)
  {
    this.align = value;
  }


  public final void setCoords(int x, int y)
  {
    this.posX = x;
    this.posY = y;
    this.labelX = x;
    this.labelY = y;
  }


  /**
   * centerX is not read and the horizontal offset stays 0; centerY is subtracted from posY when
   * the image is drawn.
   */
  public final void setImage(Actor image, int centerX, int centerY, int width, int height)
  {
    this.active = true;

    this.bgImage = null;
    this.bgImage = image;

    this.iconOffsetX = 0;
    this.iconOffsetY = centerY;
    this.boxWidth = width;
    this.boxHeight = height;
  }


  public final void paintPanel(GraphicsWrapper canvas)
  {
    if (this.active)
    {
      // The clip is set only when both sizes are positive, but it is reset to the full screen
      // either way.
      if ((this.boxWidth > 0) && (this.boxHeight > 0))
      {
        canvas.setClip(this.posX, this.posY, this.boxWidth, this.boxHeight);
      }
      canvas.drawImage(this.bgImage, this.posX - this.iconOffsetX , this.posY - this.iconOffsetY, 0);
      canvas.setClip(0, 0, GameLoopCanvas.getScreenWidth(), GameLoopCanvas.getScreenHeight());
      if (this.label != null)
      {
        DrawUtil.drawText(this.iconImage, canvas, this.label, this.labelX, this.labelY, 6, 7);
      }
    } else
    {
      canvas.setColor(this.textColor);
      if (this.body != null)
      {
        if (this.align == 0)
        {
          canvas.drawString(this.body, this.posX, this.posY, 0);
        } else
        {
          // wraps the body at the given width; "/n" forces a line break
          Font font = Font.getFont(0, 0, 8);
          int length = this.body.length();
          int lineHeight = font.getHeight() + 1;
          int lineWidth = 0;
          int lineStart = 0;
          int offsetY = 0;
          for (int i = 0; i < length; i++)
          {
            // "/n" here is a two-character marker, not a newline. Because of the i < length - 2
            // check, a marker in the last two characters is printed as text. Markers in a row
            // each end a line, so "/n/n" leaves an empty line.
            while ((i < length - 2) && (this.body.substring(i, i + 2).equals("/n")))
            {
              canvas.drawSubstring(this.body, lineStart, i - lineStart, this.posX, this.posY + offsetY, 0);
              i += 2;
              lineStart = i;
              offsetY += lineHeight;
              lineWidth = 0;
            }
            // Character widths are summed; reaching align draws the line without the current
            // character, which starts the next line. Example: 6-wide characters with align 60
            // reach 60 at index 9, so indices 0 to 8 form the first line.
            lineWidth += font.stringWidth(this.body.substring(i, i + 1));
            if (lineWidth >= this.align)
            {
              canvas.drawSubstring(this.body, lineStart, i - lineStart, this.posX, this.posY + offsetY, 0);
              lineStart = i;
              offsetY += lineHeight;
              lineWidth = font.stringWidth(this.body.substring(i, i + 1));
            }
            if (i == length - 1)
            {
              canvas.drawSubstring(this.body, lineStart, i - lineStart + 1, this.posX, this.posY + offsetY, 0);
            }
          }
        }
      }
      if (this.label != null)
      {
        DrawUtil.drawText(this.iconImage, canvas, this.label, this.labelX, this.labelY, 6, 7);
      }
    }
  }


  public final void setLabel(String text)
  {
    // The image is loaded only when none is held, so one set by loadIcon survives later label
    // changes.
    if (this.iconImage == null)
    {
      this.iconImage = GameUtils.loadImage("/menu/num.png");
    }

    this.label = text;
  }


  public final void setBody(String text, int color)
  {
    this.body = text;
    this.textColor = color;
  }


  public final int getPosY()
  {
    return this.posY;
  }


  public final void setPadding(int offsetX, int offsetY)
  {
    this.labelX = offsetX;
    this.labelY = offsetY;
  }


  public final void loadIcon()
  {
    this.iconImage = GameUtils.loadImage("/menu/num1.png");
  }


  /**
   * After this, the next setLabel loads the default label image again.
   */
  public final void clearIcons()
  {
    this.bgImage = null;
    this.iconImage = null;
  }
}
