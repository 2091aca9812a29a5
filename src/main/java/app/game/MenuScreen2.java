/*
 * Runs the title menu as a small state machine driven by the `state` field. show() enters the menu
 * state, update() reads keys or forwards input to the active MenuScreen, onMenuEvent() reacts to
 * chosen items and paint() draws whatever the current state shows. Most menu items load a named
 * script and run its "main" function; one item opens the save-slot list instead. Scripts call back
 * through handleEvent() to open a scrolling text page or to request a URL. Starting or loading a
 * game resets shared managers through clearState() and hands control to GameCanvas.
 */
package app.game;

import RenroNex.Actor;
import RenroNex.GameLoopCanvas;
import RenroNex.GameUtils;
import RenroNex.GraphicsWrapper;
import RenroNex.KApp;
import app.menu.MenuPanel;
import app.menu.MenuScreen;
import battle.SaveSlots;
import game.scene.GameConfig;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import script.ScriptEventListener;
import script.ScriptRunner;
import ui.scene.ScenePage;
import ui.widget.AnimatedSprite;
import ui.widget.Painter;

/*
 * 游戏开始时的游戏菜单初始化和各种按钮的操作
 */
public final class MenuScreen2 implements ScriptEventListener, Painter
{
	/**
	 * 状态的常量
	 */
	private static final int STATE_MENU = 1;
	private static final int STATE_LOAD = 3;
	private static final int STATE_VIEW = 4;
	private static final int STATE_EXIT = 5;
	private static final int STATE_PLAYERSTATE	= 6;
	/**
	 * No switch in this class handles this value, so once a game starts, paint() and update() draw
	 * and read nothing here.
	 */
	private static final int STATE_IN_GAME = 10;
	
	private GameCanvas game;

	/**
	 * These script names are passed to loadScript() by menu items 0, 2, 3, 4 and 5; this class
	 * never assigns them.
	 */
	String mainScript;
	String sendScript;
	String levelScript;
	String rankScript;
	String quitScript;
	
	/**
	 * When set, paint() in the menu state advances and draws this scene behind the logo every
	 * frame.
	 */
	ScriptGameCanvas gameInfo;
	private SaveSlots saveData;
	private ScriptRunner scriptCall;
	
	// 消息内容
	private String aboutText;
	/**
	 * Wrap width for the about text, which starts at x 10: on a 240-pixel screen a line wraps once
	 * it reaches 220 pixels.
	 */
	private int textWidth = GameLoopCanvas.getScreenWidth() - 20;
	private int textAreaHeight;
	/**
	 * Default colours are white text on a black fill; a setAboutShow event replaces all six.
	 */
	private int fgRed = 255;
	private int fgGreen = 255;
	private int fgBlue = 255;
	private int bgRed = 0;
	private int bgGreen = 0;
	private int bgBlue = 0;  
	private String url;
	private boolean closable;
	
	int index;
	/**
	 * Set from an event code minus 10 when a slot is picked; event 61 later loads this slot.
	 */
	private int selectedSlot;
	
	private int state;
	
	int offsetY;
	
	Actor buffer;
	private int lineHeight;
	/**
	 * Zero or negative and changed in steps of lineHeight; a negative value shifts the text up and
	 * shows the up arrow.
	 */
	private int scrollOffset;
	/**
	 * Written by paint() on every frame in the view state, and read by update() to allow scrolling
	 * down.
	 */
	private boolean atEnd;
	
	String emptyText;
	private Actor logo;
	private MenuScreen saveMenu;
	MenuScreen menuView;
	AnimatedSprite list;

	private MenuScreen dialog;
	private Actor aboutImage;
	private MenuPanel textPanel;
	/**
	 * Title-bar image for the load screen, built on the first paint and dropped by clearState().
	 */
	private Actor cachedView;

	/**
	 * 初始化的入口
	 */
	public MenuScreen2( GameCanvas game)
	{
		this.emptyText = "";
		this.list = new AnimatedSprite();
		this.game = game;
		this.saveData = game.sceneController;
		this.offsetY = 145;
		this.saveMenu = new MenuScreen();
		// The slot list is filled once here; opening the load state refreshes its text from
		// saveData again.
		this.saveMenu.showRecords( this.saveData );
		this.saveMenu.setPainter( this );
		this.menuView = new MenuScreen();
		this.menuView.setPainter( this );
	}

	private void loadScript( String name )
	{
		this.scriptCall = GameCanvas.loadScript( name, this );

		if ( this.scriptCall == null )
		{
			System.out.println( "script  wrong" );
		}
	}

	/**
	 * Drops the cached images so they are built or loaded again later; show() reloads the logo.
	 */
	private void clearState()
	{
		this.cachedView = null;
		this.aboutImage = null;
		GameCanvas.resetManagers();
		this.logo = null;
	}

	/**
	 * Asks the platform to open the URL and pauses the game whether the request succeeds or
	 * throws.
	 */
	private static void openUrl( String url )
	{
		try
		{
			( ( MIDlet ) KApp.getInstance() ).platformRequest( url );
			GameCanvas.setPaused( true );
		}
		catch ( ConnectionNotFoundException e )
		{
			GameCanvas.setPaused( true );
			e.printStackTrace();
		}
	}

	public final void show()
	{
		// Focus returns to the first item each time the menu is shown.
		this.state = STATE_MENU;
		this.menuView.setFocusIndex( 0 );
		this.logo = GameUtils.loadImage( "/menu/logo.png" );
	}
	//菜单主选项的一些监听的事件，与事件号对应的操作
	@Override
	public final void onMenuEvent( int direction, int eventCode, int itemId )
	{
		// Only direction 1 is acted on; other values fall through to break in every state.
		switch ( this.state )
		{
			case STATE_MENU:
			if( direction == 1 )
			{
				if( eventCode == 0 )//游戏开始按钮
				{
					// Config is loaded and old scene pages are cleared before the main script
					// runs, then the game is reset and menu images are released.
					GameConfig.loadConfig();
					ScenePage.getPages().removeAllElements();
					this.loadScript( this.mainScript );
					this.scriptCall.invoke( "main", false );
					GameCanvas.lastTick = ScriptGameCanvas.currentTimeMillis();
					this.game.resetGame();
					this.clearState();
					this.state = STATE_IN_GAME;
				}
				else if( eventCode == 1 )//存档列表
				{
					
					// Slot text is refreshed because saves may have changed since construction;
					// focus starts on the first slot.
					this.saveMenu.setRecordText( this.saveData );
					this.saveMenu.setFocusIndex( 0 );
					this.state = STATE_LOAD;
					
				}
				else if( eventCode == 2 )
				{
					this.loadScript( this.sendScript );
					this.scriptCall.invoke( "main", false );			
				}
				else if( eventCode == 3 )
				{
					this.loadScript( this.levelScript );
					this.scriptCall.invoke( "main", false );			
				}
				else if( eventCode == 4)
				{
					this.loadScript( this.rankScript );
					this.scriptCall.invoke( "main", false );		
				}
				else if( eventCode == 5)
				{
					this.loadScript( this.quitScript );
					this.scriptCall.invoke( "main", false );
				}
			}
			break;
			
			case STATE_LOAD:
				if ( direction == 1 )					
				{
					// Codes 10 to 19 select a save slot, slot = eventCode - 10. A slot whose text is
					// empty shows "no save" instead of load buttons.
					if ( eventCode >= 10 && eventCode < 20 )
					{
						this.dialog = new MenuScreen();
						this.selectedSlot = eventCode - 10;

						if ( !this.saveMenu.getChild( this.selectedSlot ).getTrimmedText().equals( "" ) )
						{
							this.dialog.initMainButtons();
						}
						else
						{
							this.dialog.showMessage( "没有存档" );
						}

						this.dialog.setPainter( this );
					}
					else if ( eventCode == 30 )
					{
						this.dialog = null;
					}
					else if ( eventCode == 60 )
					{
						this.dialog = null;
					}
					else if ( eventCode == 61 )
					{
						// The order is: clear cached scripts, read the slot, reset input, load the
						// map under the slot number as a string, copy the slot's map name, restart
						// the game, then release the menu images. The state itself stays as
						// STATE_LOAD.
						GameCanvas.clearScriptCache( null );
						this.saveData.load( this.selectedSlot );
						GameCanvas.resetInputState();
						this.game.getMapView().loadGame( String.valueOf( this.selectedSlot ) );
						GameCanvas.mapName = this.saveData.nameAt( this.selectedSlot );
						this.game.restart();
						this.clearState();
						this.dialog = null;
					}
				}
			break;
		}
	}

	/**
	 * 绘制背景框之类的操作
	 */
	public final void paint( GraphicsWrapper g )
	{
		switch ( this.state )
		{
			// The menu draws the optional background scene first, then the logo centred 10 pixels
			// from the top, then the menu items over both.
			case STATE_MENU:
			{
				//背景连动绘制
				if ( null != this.gameInfo )
				{
					this.gameInfo.updateScene();
					this.gameInfo.draw( g );
				}

				g.drawImage( this.logo, GameLoopCanvas.getScreenWidth() / 2, 10, Graphics.TOP | Graphics.HCENTER );
				this.menuView.paintAll( g );
				
			}
			break;
			
			case STATE_LOAD:
			{
				int width = GameLoopCanvas.getScreenWidth();
				int height = GameLoopCanvas.getScreenHeight();

				// The bar is a left cap at x 0, twelve middle tiles at x 52, 63 up to 173, and a
				// right cap right-aligned at width-6, which is the image's own right edge.
				if ( this.cachedView == null )
				{
					this.cachedView = Actor.createImage( GameLoopCanvas.getScreenWidth() - 6, 38 );
					GraphicsWrapper dc = this.cachedView.getGraphics();
					dc.drawImage( GameCanvas.getInstance().titleLeftImage, 0, 0, 0 );

					for ( int i = 0; i < 12; i++ )
					{
						dc.drawImage( GameCanvas.getInstance().titleMiddleImage, 52 + i * 11, 0, 0 );
					}
					dc.drawImage( GameCanvas.getInstance().titleRightImage, width - 6, 0, Graphics.RIGHT | Graphics.TOP );
				}

				g.drawImage( this.cachedView, 3, 3, 0 );
				
				// The inner frame starts at y 41, just below the 38-pixel bar drawn at y 3, and
				// its height-44 leaves a 3-pixel bottom margin.
				GameCanvas.innerFrameConfig.paint( g, 3, 41, width - 6, height - 44 );
				g.drawImage( GameCanvas.getInstance().subtitleImage, width - 3, height - 3, Graphics.BOTTOM | Graphics.RIGHT );
				
				GameCanvas.outerFrameConfig.paint( g, 0, 0, width, height );
				
				g.drawImage( this.game.confirmButtonImage, 13, height - 13, Graphics.BOTTOM | Graphics.LEFT );
				g.drawImage( this.game.cancelButtonImage, width - 13, height - 13, Graphics.BOTTOM | Graphics.RIGHT );
				
				// Three slot frames, 178 by 53, are drawn at y 70, 140 and 210.
				for ( int i = 0; i < 3; i++ )
				{
					GameCanvas.shopConfig.paint( g, 30, 70 + i * 70, 178, 53 );
				}

				// The clip shows a 25 by 13 window of the sprite sheet. Drawing the sheet at y -92
				// puts its row 104 at screen y 12, and the clip is reset to the full screen right
				// after.
				g.setClip( 108, 12, 25, 13 );
				g.drawImage( GameCanvas.charSprite2, 108, -92, Graphics.TOP | Graphics.LEFT );
				g.setClip( 0, 0, GameLoopCanvas.getScreenWidth(), GameLoopCanvas.getScreenHeight() );
				
				// Each paint call also advances both cursor animations by one frame.
				this.game.cursorLeft.paint( g, width / 3, 27 );
				this.game.cursorLeft.nextFrame();
				this.game.cursorRight.paint( g, width * 2 / 3, 27 );
				this.game.cursorRight.nextFrame();
				this.saveMenu.paintAll( g );

				// A marker is drawn beside each of the first three slots whose text is not blank.
				for ( int i = 0; i < 3; i++ )
				{
					if (!this.saveMenu.getChild(i).getTrimmedText().trim().equals("")) 
					{
						g.drawImage(GameCanvas.stateUnvisitedImage, 32, this.saveMenu.getChild(i).getY(), 0);
					}
				}

				// The slot dialog is drawn last so it sits over the list.
				if ( this.dialog != null )
				{
					this.dialog.paintAll( g );
				}
			}
			break;
			
			case STATE_VIEW:
			{
				// An about image, if one was given, replaces the solid background fill.
				if ( this.aboutImage != null )
				{
					g.drawImage( this.aboutImage, 0, 0, 0 );
				}
				else
				{
					g.setColorRgb( this.bgRed, this.bgGreen, this.bgBlue );
					g.fillRect( 0, 0, GameLoopCanvas.getScreenWidth(), GameLoopCanvas.getScreenHeight() );
				}

				g.setColorRgb( this.fgRed, this.fgGreen, this.fgBlue );
				// Small plain system font; lineHeight is recalculated here, and update() reuses it
				// as the scroll step.
				Font font = Font.getFont( 0, 0, 8 );
				this.lineHeight = font.getHeight() + 2;
				int len = this.aboutText.length();
				int xPos = 0;
				int yPos = 0;
				int textStartX = 10;
				int startPos = 0;
				// The text starts at y 50 plus the negative scroll offset, and the clip keeps it
				// inside y 50 to 270.
				int textStartY = 50 + this.scrollOffset;
				this.textAreaHeight = 220;
				// For example, a 12-pixel font gives lineHeight 14 and 220 / 14 = 15 visible
				// lines.
				int lineCount = this.textAreaHeight / this.lineHeight;
				g.setClip( 0, 50, GameLoopCanvas.getScreenWidth(), this.textAreaHeight );
				
				// Each character's width is added to xPos. When the sum reaches textWidth, the
				// text from startPos up to but not including the current character is drawn, and
				// that character starts the next line with its own width.
				for ( int pos = 0; pos < len; pos++ )
				{
					while( pos < (len-2) && this.aboutText.substring( pos, pos + 2 ).equals("/n"))
					{
						g.drawSubstring(aboutText, startPos, pos-startPos, textStartX, textStartY + yPos, 0);
						pos += 2;
						startPos = pos;
						yPos += this.lineHeight;
						xPos = 0;
					}
					
					xPos += font.stringWidth( this.aboutText.substring( pos, pos + 1));
					
					if ( xPos >= this.textWidth )
					{
						g.drawSubstring(aboutText, startPos, pos-startPos, textStartX, textStartY + yPos, 0);
						startPos = pos;
						yPos += this.lineHeight;
						xPos = font.stringWidth( this.aboutText.substring( pos, pos + 1 ) );
					}
					
					// The last character flushes whatever remains of the current line, including
					// itself.
					if ( pos == ( len - 1 ) )
					{
						g.drawSubstring(aboutText, startPos, pos-startPos+1,textStartX, textStartY + yPos, 0);
					}
				}
				
				g.resetClip();
				
				if ( this.scrollOffset < 0 )
				{
					g.drawImage( this.game.upArrowImage, GameLoopCanvas.getScreenWidth() / 2, 45, Graphics.BOTTOM | Graphics.HCENTER );
				}
				
				// yPos is the top of the last line. With lineHeight 14 and 15 lines, yPos 224 sets
				// atEnd at offset 0 and at -14 (210 ≥ 210), but not at -28 (196).
				if ( ( yPos + this.scrollOffset ) >= this.lineHeight * lineCount )
				{
					this.atEnd = true;
					g.drawImage( this.game.downArrowImage, GameLoopCanvas.getScreenWidth() / 2, 55 + this.textAreaHeight, Graphics.TOP | Graphics.HCENTER );
				}
				else
				{
					this.atEnd = false;
				}

				g.drawImage( this.game.cancelButtonImage, GameLoopCanvas.getScreenWidth() - 5, GameLoopCanvas.getScreenHeight() - 5, Graphics.BOTTOM | Graphics.RIGHT );
				
			}
			break;
			
			// Both prompt states clear the screen to opaque black and draw white text, with labels
			// at the two bottom corners.
			case STATE_EXIT:
			{
				//网站退出
				g.setColor( 0xFF000000 );
				g.fillRect( 0, 0, GameLoopCanvas.getScreenWidth(), GameLoopCanvas.getScreenHeight() );
				g.setColor( 0xFFFFFFFF );
				g.drawString( "是否链接网站退出游戏", GameLoopCanvas.getScreenWidth() / 2, GameLoopCanvas.getScreenHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER );
				g.drawString( "是", 5, GameLoopCanvas.getScreenHeight() - 5, Graphics.BOTTOM | Graphics.LEFT );
				g.drawString( "否", GameLoopCanvas.getScreenWidth() - 5, GameLoopCanvas.getScreenHeight() - 5, Graphics.BOTTOM | Graphics.RIGHT );
			}
			break;
			
			case STATE_PLAYERSTATE:
			{
				//游戏退出
				g.setColor( 0xFF000000 );
				g.fillRect( 0, 0, GameLoopCanvas.getScreenWidth(), GameLoopCanvas.getScreenHeight() );
				g.setColor( 0xFFFFFFFF );
				g.drawString( "是否退出游戏", GameLoopCanvas.getScreenWidth() / 2, GameLoopCanvas.getScreenHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER );
				g.drawString( "是", 5, GameLoopCanvas.getScreenHeight() - 5, Graphics.BOTTOM | Graphics.LEFT );
				g.drawString( "否", GameLoopCanvas.getScreenWidth() - 5, GameLoopCanvas.getScreenHeight() - 5, Graphics.BOTTOM | Graphics.RIGHT );		
			}
			break;
		}
	}

	/**
	 * 将服务（界面）的action按照字符串的方式传递过来
	 */
	@Override
	public final void handleEvent( ScriptRunner scriptCall, String eventName )
	{
		// While ScriptGameCanvas.checkTamper1() returns true, every script event is ignored.
		if ( ScriptGameCanvas.checkTamper1() )
		{
			return;
		}

		if ( eventName.equals( "setAboutShow" ) )
		{
			// The arguments are popped in a fixed order: text, then foreground blue, green and
			// red, then the image name, then background blue, green and red. The script must push
			// them so they come off in that order.
			this.aboutText = scriptCall.popString();
			this.fgBlue = scriptCall.popInt();
			this.fgGreen = scriptCall.popInt();
			this.fgRed = scriptCall.popInt();
			String aboutImageName = scriptCall.popString();

			// A blank image name means paint() fills the background with the popped colour
			// instead.
			if ( aboutImageName.trim().equals( "" ) )
			{
				this.aboutImage = null;
			}
			else
			{
				this.aboutImage = GameUtils.loadImage( aboutImageName );
			}

			this.bgBlue = scriptCall.popInt();
			this.bgGreen = scriptCall.popInt();
			this.bgRed = scriptCall.popInt();
			// The page always opens scrolled to the top.
			this.atEnd = false;
			this.scrollOffset = 0;
			this.state = STATE_VIEW;
		}
		else if ( eventName.equals( "setMoreMenu" ) )
		{
			// The flag is popped before the URL. When it is true, the URL is opened and the game
			// only pauses; otherwise the game is stopped and quit before the request.
			this.closable = false;
			boolean continueGame = scriptCall.popBoolean();
			this.url = scriptCall.popString();

			if ( continueGame )
			{
				openUrl( this.url );
			}
			else
			{
				this.game.stop();
				this.game.quit();
				openUrl( this.url );
			}
		}
		else if ( eventName.equals( "setSealPlace" ) )
		{
			// 读取并丢弃两个参数
			scriptCall.popInt();
			scriptCall.popInt();
		}
	}

	public final void showText( String text )
	{
		// closable is set from the state before it is overwritten, so it is false only when called
		// from the title menu.
		this.closable = this.state != STATE_MENU;
		this.state = STATE_PLAYERSTATE;
		this.textPanel = new MenuPanel();
		this.textPanel.addItem( text, 25, 35, 126 );
	}

	/**
	 * 对应的pane对应的updata处理
	 */
	public final void update()
	{
		switch ( this.state ) 
		{
			case STATE_MENU:
			{
				// In the menu state, input goes to the main menu widget only.
				this.menuView.handleInput();
				break;
			}
			
			case STATE_LOAD:
			{
				// An open slot dialog takes all input; the key with mask 524288 returns to the
				// menu only when no dialog is open.
				if ( this.dialog != null )
				{
					this.dialog.handleInput();
				}
				else
				{
					this.saveMenu.handleInput();
					if ( GameLoopCanvas.isPressed( 524288 ) )
					{
						this.state = STATE_MENU;
					}
				}
				break;
			}
			
			case STATE_EXIT:
			{
				// The key with mask 262144 stops and quits the game, and the key with mask 524288
				// returns to the menu.
				if ( GameLoopCanvas.isPressed( 262144 ) )
				{
					this.game.stop();
					this.game.quit();
				}
	
				if ( GameLoopCanvas.isPressed( 524288 ) )
				{
					this.state = STATE_MENU;
				}
				break;
			}
			
			case STATE_VIEW:
			{
				if ( GameLoopCanvas.isPressed( 524288 ) )
				{
					this.state = STATE_MENU;
				}
				
				// Scrolling down needs atEnd from the last paint; scrolling up stops once the
				// offset is back at 0, so the offset never becomes positive.
				if ( this.atEnd && GameLoopCanvas.isPressed( 16896 ) )
				{
					this.scrollOffset -= this.lineHeight;
				}
				
				if ( this.scrollOffset < 0 && GameLoopCanvas.isPressed( 8200 ) )
				{
					this.scrollOffset += this.lineHeight;
				}
				break;
			}
			
			case STATE_PLAYERSTATE:
			{
				if ( GameLoopCanvas.isPressed( 262144 ) )
				{
					this.game.stop();
					this.game.quit();
				}
	
				if ( GameLoopCanvas.isPressed( 524288 ) )
				{
					// closable is true only when showText() opened this state during play, so cancel
					// restarts the game. From the title menu it returns to the menu.
					if ( closable )
					{
						this.game.restart();
					}
					else
					{
						this.textPanel = null;
						this.state = STATE_MENU;
					}
				}
				break;
			}
		}
	}
}
