/*
 * Shows one string in a framed speech bubble. show() measures the text with the small system font:
 * text narrower than the default width gets a snug bubble centred on screen, while longer text
 * keeps the full width and counts its wrapped lines. paint() draws the frame sized from those
 * values, then each character, wrapping onto a new line when the width is exceeded. show() also
 * stamps timing fields that this class does not read.
 */
package app.game;

import RenroNex.GameLoopCanvas;
import RenroNex.GraphicsWrapper;
import app.ui.WindowSkin;
import javax.microedition.lcdui.Font;
import script.ScriptRunner;

/*
 * 人物说话的对话框画面的绘制和处理
 */
public final class TextBubble
{
	long sendTimeStamp;
	ScriptRunner scriptCall;
	
	private int maxWidth;
	private int padding;
	private int margin;
	private int offsetX;
	private int left;
	private int top;
	
	int sendTime;
	int duration;
	private char[] chars;
	private int charCount;
	private int lineHeight;
	private int lineCount;
	private int bubbleColor;

	boolean visible;
	
	WindowSkin frame;
	
	public TextBubble()
	{
		this.maxWidth = GameLoopCanvas.getScreenWidth() - 46;
		this.padding = 13;
		this.margin = 7;
		this.offsetX = 0;
		this.top = GameLoopCanvas.getScreenHeight() / 2 - 24;
		// With padding 13 this gives (46 - 26) / 2 = 10, so the default bubble is inset 10 pixels.
		this.left = ( 46 - ( this.padding << 1 ) ) / 2;
		this.bubbleColor = 0xffcbffff;
		this.visible = false;
		this.frame = GameCanvas.optionMenuConfig;
	}

	/**
	 * 人物的总体的bubble之类的paint
	 */
	public final void paint( GraphicsWrapper g )
	{
		if ( this.visible )
		{
			this.frame.paintWithMode( g, this.left, this.top, this.maxWidth + ( this.padding << 1 ), this.lineCount * this.lineHeight + ( this.margin << 1 ),
					2 );
			int left = this.left + this.padding + this.offsetX;
			int top = this.top + this.margin;
			Font font = Font.getFont( 0, 0, 8 );
			g.setColor( this.bubbleColor );
			int width = 0;
			int height = 0;

			for ( int i = 0; i < this.charCount; i++ )
			{
				int lastWidth = width;
				width += font.charWidth( this.chars[ i ] );

				if ( width > this.maxWidth )
				{
					height += this.lineHeight;
					width = font.charWidth( this.chars[ i ] );
					lastWidth = 0;
				}

				g.drawChar( this.chars[ i ], left + lastWidth, top + height, 0 );
			}
		}
	}
	/**
	 * 对于展现人物的bubble的pane的时候初始化方法
	 */
	public final void show( String text, int s, int m )
	{
		this.visible = true;
		this.frame.clearCache();
		this.maxWidth = GameLoopCanvas.getScreenWidth() - 46;
		this.offsetX = 0;
		this.sendTimeStamp = ScriptGameCanvas.currentTimeMillis();
		// The duration is given in seconds and stored in milliseconds.
		this.duration = s * 1000;
		this.sendTime = 0;
		this.sendTime = 500;
		this.chars = text.toCharArray();
		this.lineCount = 1;
		Font font = Font.getFont( 0, 0, 8 );
		this.charCount = this.chars.length;
		this.lineHeight = font.getHeight() + 1;

		// For example, 100-pixel text on a 240-pixel screen gets maxWidth 110, including 5 pixels
		// inside each side, and left = (240 - 136) / 2 = 52.
		if ( this.maxWidth > font.charsWidth( this.chars, 0, this.chars.length ) )
		{
			this.offsetX = 5;
			this.maxWidth = font.charsWidth( this.chars, 0, this.chars.length ) + ( this.offsetX << 1 );
			this.left = ( GameLoopCanvas.getScreenWidth() - ( this.maxWidth + ( this.padding << 1 ) ) ) / 2;
		}
		else
		{
			int width = 0;

			for ( int i = 0; i < this.charCount; i++ )
			{
				width += font.charWidth( this.chars[ i ] );

				if ( width >= this.maxWidth )
				{
					this.lineCount++;
					width = font.charWidth( this.chars[ i ] );
				}
			}

			this.left = ( 46 - ( this.padding << 1 ) ) / 2;
		}
	}
}
