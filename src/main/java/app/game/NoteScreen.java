/*
 * Runs a script-driven notice and SMS flow. Entry methods set a selection code and often a state,
 * then runScript() reloads the named script and runs one of its functions. The script reads that
 * code through getSelect and steers the screen with events such as setNoteState, setNoteString,
 * toNoteCue, beginSend and sendSMS, which handleEvent() stores in fields. paint() and update()
 * then act on whatever state number the script chose, but update() does nothing while needsRefresh
 * is false. runScript() clears that flag, and several events set it again. returnToMap() leaves
 * the flow and clear() releases the script and dialogs.
 */
package app.game;

import RenroNex.Actor;
import RenroNex.GraphicsWrapper;
import RenroNex.GameLoopCanvas;
import app.menu.MenuPanel;
import app.menu.MenuScreen;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import javax.microedition.lcdui.Graphics;
import script.ScriptEventListener;
import script.ScriptRunner;
import ui.widget.Painter;
import ui.widget.TextPanel;

/*
 * 短信wap的一些对话框画面的绘制
 */
public final class NoteScreen implements ScriptEventListener, Painter
{
	/**
	 * Static, and stamped with the current time on every sendSMS event.
	 */
	public static long sendTime;
	
	private GameCanvas game;
	
	/**
	 * The same script is loaded again each time runScript() runs a function.
	 */
	private String scriptName;
	private ScriptRunner scriptCall;
	/**
	 * A runner set from outside that returnToMap() resumes once and then forgets.
	 */
	private ScriptRunner pendingCall;
	
	// 选项值
	private int selectCode;
	
	/**
	 * Gate for update(): false from the start of runScript() until an event such as sendSMS,
	 * setNoteState or returnMap sets it back.
	 */
	private boolean needsRefresh;
	
	// 返回状态的保存内存
	private int savedState;
	
	//下面三个字符串作为显示内容使用
	private String smsContent;
	private String smsNumber;
	private String noteText;
	
	/**
	 * 记录发送短信的资费和发送周期
	 */
	private int sendMoney = 2;
	/**
	 * Defaults to a charge of 2 and a cycle of 1 until a setNoteString event replaces them;
	 * getSMSMoney and getSMSTime return them.
	 */
	private int sendDuration = 1;
	
	/**
	 * textHeight文字的纵向长度，textWidth文字的横向宽度
	 */
	private int textHeight;
	private int textWidth;
	private int lineHeight;
	private int textAreaHeight;
	private int scrollOffset;
	/**
	 * 判断文字是否结束
	 */
	private boolean atEnd;
	
	/**
	 * Usually one of the constants below, but setNoteState can store any int; for an unlisted
	 * value, paint() and update() do nothing.
	 */
	private int state;
	private MenuScreen noteCue;
	private MenuPanel noteDialog;
	
	private boolean sendSuccess;
	/**
	 * 是否在地图上
	 */
	private boolean atMap;
	
	/**
	 * 提示结束后要切换到的状态号
	 */
	private int hintState;
	/**
	 * Set by beginSend and consumed by update() in state 20, so the script is resumed exactly
	 * once.
	 */
	private boolean pendingReply;
	private int fightRoleId;
	
	/**
	 * Must be set before onShow() or the option state is used, because both call it directly.
	 */
	MenuScreen menu;
	
	Actor buffer;
	int pageIndex;
	int pageCount;
	
	/**
	 * 是否处于复活流程中，由脚本设置
	 */
	public boolean revival;

	public NoteScreen(GameCanvas game, String scriptName)
	{
		super();
		this.scriptName = scriptName;
		this.game = game;
		// Starting true lets update() handle input before any script has run.
		this.needsRefresh = true;
		this.sendSuccess = false;
	}
	
	/**
	 *  发送短信，取得发送结果码
	 */
	private static int readSmsCode( String smsContent, String smsNumber )
	{
		// Sends smsContent to smsNumber as a text message. handleEvent counts the result as sent
		// only when it equals GameLoopCanvas.getScreenHeight(), which is returned only when the
		// send succeeds.
		try
		{
			MessageConnection connection = ( MessageConnection ) Connector.open( "sms://" + smsNumber );
			try
			{
				TextMessage message = ( TextMessage ) connection.newMessage( MessageConnection.TEXT_MESSAGE );
				message.setPayloadText( smsContent );
				connection.send( message );
			}
			finally
			{
				// Closing in finally releases the connection even when newMessage or send throws.
				connection.close();
			}
			return GameLoopCanvas.getScreenHeight();
		}
		catch ( Exception e )
		{
			return -1;
		}
	}

	private void runScript( String functionName )
	{
		// The flag is cleared before invoke, so events raised while the function runs can set it
		// true again.
		this.needsRefresh = false;
		// The previous runner is released before the script is loaded again, so only one runner is
		// held.
		GameCanvas.releaseScript( this.scriptCall );
		this.scriptCall = GameCanvas.loadScriptRaw( this.scriptName, this );
		this.scriptCall.invoke( functionName, false );
	}
	
	private void returnToMap()
	{
		// Nothing changes when checkTamper0() reports true: the game does not restart and the
		// state stays as it was. A note opened from the title (atMap cleared by its script) goes
		// back to the title menu instead of the map.
		if ( !ScriptGameCanvas.checkTamper0() )
		{
			if ( this.atMap )
				this.game.restart();
			else
				GameLoopCanvas.setState( 14 );
			
			// The waiting runner is resumed before clear() releases the current one, and the state
			// moves to a value paint() and update() ignore.
			if ( this.pendingCall != null )
			{
				this.pendingCall.setRunning( true );
			}
			
			this.pendingCall = null;
			
			clear();
			
			this.state = STATE_IN_GAME;
		}
	}

	public final void onShow()
	{
		// Opening from here marks the flow as not on the map, so returnToMap() switches to state
		// 14 instead of restarting.
		this.atMap = false;
		this.menu.setFocusIndex( 0 );
		this.state = STATE_OPTION;
	}

	/**
	 * Selection code 15 tells the script a fight started; the role id is read back through
	 * getFightRoleId.
	 */
	public final void startFight(int fightId)
	{
		this.state = STATE_IN_GAME;
		this.fightRoleId = fightId;
		this.selectCode = 15;
		this.atEnd = false;
		this.runScript( "main" );
	}
	
	@Override
	public final void onMenuEvent( int posX, int posY, int code )
	{
		// Only the option state reacts, and only to posX 1; posY becomes the selection code that
		// the script reads.
		switch ( this.state )
		{
			case STATE_OPTION:
			if( posX == 1 )
			{
				this.selectCode = posY;
				this.atEnd = false;
				this.runScript( "main" );
			}
			break;
		}
	}
	
	/**
	 * 主要的绘制方法
	 */
	public final void paint( GraphicsWrapper g )
	{
		switch ( this.state ) 
		{
			case STATE_OPTION:
			this.menu.paintAll( g );
			break;
			
			// All of these states share one text page that shows noteText with scrolling.
			case STATE_FIGHT_STAT:
			case STATE_FIGHT_ABILITY:
			case STATE_BUY:
			case STATE_POINT:
			case STATE_LEVELUP:
			case STATE_UPGRADE:
			case STATE_AUTOUP:
			case STATE_SCORE:
			case STATE_ADD_POINT:
			case STATE_SKILL:
			case STATE_EQUIP:
			{
				int width = GameLoopCanvas.getScreenWidth();
				int height = GameLoopCanvas.getScreenHeight();
				GameCanvas.innerFrameConfig.paint(g, 3, 3, width - 6, height - 6);
				g.drawImage(GameCanvas.getInstance().subtitleImage, width - 3, height - 3, Graphics.BOTTOM | Graphics.RIGHT);
				// Each clip shows a 25 by 13 slice of charSprite7. Offsetting the sheet by 91 and
				// by 104 puts those sheet rows at the clipped y.
				g.setClip( 15, height - 23, 25, 13 );
				g.drawImage( GameCanvas.charSprite7, 15, height - 23 - 91, 0 );
				g.setClip( 200, height - 23, 25, 13 );
				g.drawImage( GameCanvas.charSprite7, 200, height - 23 - 104, 0 );
				g.setClip( 0, 0, width, height );
				// 画面包装用的边框
				GameCanvas.outerFrameConfig.paint( g, 0, 0, width, height );
				
				Font font = Font.getFont( 0, 0, 8 );
				// The text starts at x 20, so width - 40 keeps 20 pixels clear on each side.
				this.textWidth = GameLoopCanvas.getScreenWidth() - 40;
				this.lineHeight = font.getHeight() + 1;
				int len = this.noteText.length();
				//以下为相关的辅助变量
				int xPos = 0;//当前的x坐标
				int yPos = 0;//当前的Ｙ坐标
				int textStartX = 20;
				int startPos = 0;//当前字体开始坐标
				int textStartY = 50 + this.scrollOffset;//开始显示文明的纵坐标
				this.textAreaHeight = 220;
				int lineCount = this.textAreaHeight / this.lineHeight;
				
				g.setClip(0, 50, GameLoopCanvas.getScreenWidth(), this.textAreaHeight);
				g.setColor(0xffffffff);
				for ( int pos = 0; pos < len; pos++ )
				{
					// A two-character "/n" sequence in the text forces a line break, and markers
					// in a row each end a line. A marker placed in the last two characters is
					// not recognised.
					while( pos < (len-2) && this.noteText.substring( pos, pos + 2 ).equals("/n"))
					{
						g.drawSubstring(noteText, startPos, pos-startPos, textStartX, textStartY + yPos, 0);
						// Steps past the marker; the character after it starts the new line.
						pos += 2;
						startPos = pos;
						yPos += this.lineHeight;
						xPos = 0;
					}
					
					xPos += font.stringWidth( this.noteText.substring( pos, pos + 1));
					
					// For example, with a 200-pixel limit and 12-pixel characters, the 17th
					// character brings xPos to 204. The first 16 characters are drawn and the 17th
					// begins the next line.
					if ( xPos >= this.textWidth )
					{
						g.drawSubstring(noteText, startPos, pos-startPos, textStartX, textStartY + yPos, 0);
						startPos = pos;
						yPos += this.lineHeight;
						xPos = font.stringWidth( this.noteText.substring( pos, pos + 1 ) );
					}
					
					if ( pos == ( len - 1 ) )//最后一行绘出字
					{
						g.drawSubstring(noteText, startPos, pos-startPos+1,textStartX, textStartY + yPos, 0);
					}
				}
				g.resetClip();
				if ( this.scrollOffset < 0 )
				{
					g.drawImage( this.game.upArrowImage, GameLoopCanvas.getScreenWidth() / 2, 45, Graphics.BOTTOM | Graphics.HCENTER );
				}
				
				// atEnd is recomputed every frame from where the last line landed, and update()
				// uses it to allow scrolling down.
				if ( ( yPos + this.scrollOffset ) >= this.lineHeight * lineCount )
				{
					this.atEnd = true;
					g.drawImage( this.game.downArrowImage, GameLoopCanvas.getScreenWidth() / 2, 55 + this.textAreaHeight, Graphics.TOP | Graphics.HCENTER );
				}
				else
				{
					this.atEnd = false;
				}
				break;
			}
				
			case STATE_NOTE:
				this.noteCue.paintAll(g);
			break;
			case STATE_FIGHT_WAITING:
			{
				// The box height grows with textHeight, which showLevelLimit() measured; the two
				// button sprites sit 36 pixels below the text.
				GameCanvas.optionMenuConfig.paintWithMode( g, 48, 90, 144, this.textHeight + 52, 2 );
				g.setClip(60, 90 + this.textHeight +36, 25, 13);
				g.drawImage(GameCanvas.charSprite7, 60, 90 + this.textHeight +36 -91, 0);
				g.setClip(155, 90 + this.textHeight +36, 25, 13);
				g.drawImage(GameCanvas.charSprite7, 155, 90 + this.textHeight +36 -104, 0);
				g.setClip(0, 0, GameLoopCanvas.getScreenWidth(), GameLoopCanvas.getScreenHeight());
				//选择菜单
				this.noteDialog.paint(g);
			}
			break;
			
			// The sending state and the top-up state both show the message created by toNoteCue or
			// beginSend.
			case STATE_NONE://发送中
				this.noteCue.paintAll(g);
			break;
			
			case STATE_MTOPUP:
				this.noteCue.paintAll(g);
			break;
		}
	}
	
	public final void setPendingCall( ScriptRunner pendingCall )
	{
		this.pendingCall = pendingCall;
	}
	
	/**
	 * 将服务（界面）的action按照字符串的方式传递过来
	 */
	@Override
	public final void handleEvent( ScriptRunner scriptCall, String eventName )
	{
		if ( eventName.equals( "sendSMS" ) )
		{
			//将脚本阻塞起来
			scriptCall.setRunning( false );
			//取得短信的号码和内容
			this.smsNumber = scriptCall.popString();
			this.smsContent = scriptCall.popString();
			//记录发短信的时间
			sendTime = ScriptGameCanvas.currentTimeMillis();
			
			int sendId = readSmsCode( this.smsContent, this.smsNumber );
			// needsRefresh is set on both outcomes; only sendSuccess differs, and the script reads
			// it through getSendResult.
			if ( sendId == GameLoopCanvas.getScreenHeight() )
			{
				this.scriptCall.setRunning( true );
				this.sendSuccess = true;//标志短信发送的成功
				this.needsRefresh = true;
			}
			else
			{
				this.needsRefresh = true;
				this.scriptCall.setRunning( true );
				this.sendSuccess = false;//标志短信没有发送成功
			}
		}
		
		else if ( eventName.equals( "setNoteString" ) )
		{
			// The arguments pop as duration, then charge, then the text to show.
			int duration = scriptCall.popInt();
			int money = scriptCall.popInt();
			String noteText = scriptCall.popString();
			this.noteText = noteText;//存储要显示的内容，绘制的时候使用
			this.sendMoney = money;//短信资费
			this.sendDuration = duration;//短信发送周期
		}

		else if ( eventName.equals( "getSMSMoney" ) )//得到短信资费
			scriptCall.setIntConstant( this.sendMoney );
		
		else if ( eventName.equals( "getSMSTime" ) )//得到短信发送的周期
			scriptCall.setIntConstant( this.sendDuration );
		
		else if ( eventName.equals( "getNoteState" ) )
			scriptCall.setIntConstant( this.state );
		
		else if ( eventName.equals( "setNoteState" ) )
		{
			// The script pauses after choosing a state, and input handling resumes for that state.
			this.state = scriptCall.popInt();
			scriptCall.setRunning(false);
			this.needsRefresh = true;
		}
		else if ( eventName.equals( "toNoteCue" ) )
		{
			String noteText = scriptCall.popString();
			this.noteCue = new MenuScreen();
			this.noteCue.showMessage( noteText );//设置需要显示内容
		}
		
		else if(eventName.equals("getSendNoteCount"))//拿到短信发送数目
			scriptCall.setIntConstant(GameCanvas.gameSpeed);
		else if( eventName.equals("setSendNoteCount"))//设置短信发送数目
		{
			GameCanvas.gameSpeed = scriptCall.popInt();
			GameCanvas.saveSettings();
		}
		else if ( eventName.equals( "getSendResult" ) )//拿到发送信息是否成功的信息
			scriptCall.setBoolConstant( this.sendSuccess );
		else if ( eventName.equals( "setHintState" ) )
			this.hintState = scriptCall.popInt();
		else if ( eventName.equals( "setIsAtMap" ) )
			this.atMap = scriptCall.popBoolean();
		else if ( eventName.equals( "getSendState" ) )//得到发送前保存的状态
			scriptCall.setIntConstant( this.savedState );
		else if ( eventName.equals( "setIsRevival" ) )
		{
			this.revival = scriptCall.popBoolean();
		}
		else if ( eventName.equals( "getSelect" ) )//获取选中值
			scriptCall.setIntConstant( this.selectCode );
		else if ( eventName.equals( "returnMap" ) )//退回地图
		{
			scriptCall.setRunning(false);
			returnToMap();
			this.needsRefresh = true;
		}
		else if ( eventName.equals( "beginSend" ) )//开始显示信息
		{
			String noteText = scriptCall.popString();
			this.noteCue= new MenuScreen();
			this.noteCue.showMessage( noteText );
			// The current state is saved for getSendState before switching to 20, the sending
			// state; update() resumes the script on its next frame.
			this.savedState = this.state;
			this.state = 20;
			this.pendingReply = true;
		}
		else if(eventName.equals("getIsAtMap"))
			scriptCall.setBoolConstant( this.atMap );//是否在地图上
		else if( eventName.equals("getFightRoleId"))
			scriptCall.setIntConstant(this.fightRoleId);
	}

	/**
	 * 返回状态号
	 */
	public final int getState()
	{
		return this.state;
	}
	
	/**
	 * 控制event consequence用的一些常量
	 */
	private static final int STATE_OPTION = 0;
	private static final int STATE_FIGHT_STAT = 1;
	private static final int STATE_FIGHT_ABILITY	= 2;
	private static final int STATE_BUY = 3;
	private static final int STATE_POINT = 4;
	//在短信联系画面中的一些常量
	private static final int STATE_NOTE = 5;
	private static final int STATE_LEVELUP = 6;
	private static final int STATE_UPGRADE = 7;
	private static final int STATE_AUTOUP = 8;
	private static final int STATE_FIGHT_WAITING = 11;
	private static final int STATE_SCORE = 9;
	private static final int STATE_ADD_POINT	= 10;
	private static final int STATE_SKILL = 13;
	private static final int STATE_EQUIP = 15;
	//一些短信中的返回的状态号
	private static final int STATE_NONE = 20;
	private static final int STATE_MTOPUP = 12;
	private static final int STATE_IN_GAME = 30;

	
	/**
	 * 按键处理
	 */
	public final void update()
	{
		if ( !this.needsRefresh )
		{
			return;
		}
		
		switch ( this.state )
		{
			// 显示主菜单
			case STATE_OPTION://主选单
			{
				// Either key mask runs "main" with code 102, and the menu still handles input in
				// the same frame.
				if ( GameLoopCanvas.isPressed( 524288 ) || GameLoopCanvas.isPressed( 16 ) )
				{
					this.selectCode = 102;
					this.runScript( "main" );
				}
				
				this.menu.handleInput();
				break;
			}
			
			case STATE_FIGHT_STAT:
			case STATE_FIGHT_ABILITY:
			case STATE_BUY:
			case STATE_POINT:
			case STATE_LEVELUP:
			case STATE_UPGRADE:
			case STATE_AUTOUP:
			case STATE_SCORE:
			case STATE_ADD_POINT:
			case STATE_SKILL:
			case STATE_EQUIP:
			{
				if ( this.atEnd && GameLoopCanvas.isPressed( 16896 ) )
				{
					this.scrollOffset -= this.lineHeight;
				}
				
				if ( this.scrollOffset < 0 && GameLoopCanvas.isPressed( 8200 ) )
				{
					this.scrollOffset += this.lineHeight;
				}
				
				// 确定按钮
				if ( GameLoopCanvas.isPressed( 262144 ) )
				{
					this.selectCode = 100;
					this.runScript( "send" );
				}
				
				// 取消按钮
				if ( GameLoopCanvas.isPressed( 524288 ) )
				{
					this.selectCode = 101;
					this.runScript( "send" );
				}
				break;
			}
			
			case STATE_NOTE://游戏中短信联系的相关操作
				// On the key with mask 131136, a hint state of 14 leaves the flow; any other value
				// becomes the new state.
				if ( GameLoopCanvas.isPressed( 131136 ) )
				{
					if ( this.hintState == 14 )
					{
						this.returnToMap();
					}
					else
					{
						this.state = this.hintState;
					}
				}
			break;
			
			case STATE_FIGHT_WAITING://等级限制确认框
				// Confirm runs "main" with code 10, and cancel leaves the flow.
				if ( GameLoopCanvas.isPressed( 262144 ) )
				{
					this.selectCode = 10;
					this.atEnd = false;
					this.runScript( "main" );
				}
				
				if ( GameLoopCanvas.isPressed( 524288 ) )
				{
					this.returnToMap();
				}
			break;
			
			case STATE_NONE:
			{
				if ( this.pendingReply )
				{
					this.scriptCall.setRunning( true );
					this.pendingReply = false;
				}
			}
			break;
		}
	}
	
	public final void selectOption6()
	{
		// Options 6, 1 and 7 mark the flow as on the map, so returnToMap() restarts the game.
		this.atMap = true;
		this.selectCode = 6;
		this.atEnd = false;
		this.runScript( "main" );
	}

	public final void selectOption1()
	{
		this.atMap = true;
		this.selectCode = 1;
		this.atEnd = false;
		this.runScript( "main" );
	}
	
	public final void selectOption7()
	{
		this.atMap = true;
		this.selectCode = 7;
		this.atEnd = false;
		this.runScript( "main" );
	}

	public final void selectOption9()
	{
		// Option 9 leaves atMap unchanged and moves straight to the in-game state.
		this.state = STATE_IN_GAME;
		this.selectCode = 9;
		this.atEnd = false;
		this.runScript( "main" );
	}
	
	public final void showLevelLimit()
	{
		this.atMap = true;
		this.noteDialog = new MenuPanel();
		MenuPanel menuPanel = this.noteDialog;
		
		TextPanel textPanel = new TextPanel();
		String text = "已达到等级限制，您是否开通？";
		int color = 0xffcbffff;
		
		textPanel.setBody( text, color );
		textPanel.setCoords( 55, 96 );
		textPanel.setAlign( 133 );
		menuPanel.add( textPanel );
		
		//实际控制短信画面的状态 文字
		this.state = 11;
		//文字的自适应
		Font font = Font.getFont( 0, 0, 8 );
		this.textHeight = 0;
		char[] textArray = text.toCharArray();
		int count = 0;
		
		// Only wraps are counted, so the first line adds nothing. With 12-pixel characters, the
		// 12th brings the count to 144 ≥ 133, which adds one font height.
		for ( int i = 0; i < textArray.length; i++ )
		{
			count += font.charWidth( textArray[ i ] );
			
			if ( count >= 133 )
			{
				this.textHeight += font.getHeight();
				count = font.charWidth( textArray[ i ] );
			}
		}
	}
	
	public final void clear()
	{
		// The null checks let clear() run again after an earlier call without touching the
		// released dialogs.
		GameCanvas.releaseScript( this.scriptCall );
		this.scriptCall = null;
		
		if ( this.noteCue != null )
		{
			this.noteCue.resetItems();
			this.noteCue = null;
		}
		
		if ( this.noteDialog != null )
		{
			this.noteDialog.reset();
			this.noteDialog = null;
		}
	}
}
