package game.actor;

import RenroNex.GraphicsWrapper;
import RenroNex.PackedResources;
import RenroNex.PngImage;
import app.game.EmoteSpriteFactory;
import app.game.GameCanvas;
import game.scene.LoopingSprite;
import script.ScriptEventListener;
import script.ScriptRunner;

import java.lang.reflect.Array;

public class NpcActor
      extends Actor
      implements ScriptEventListener
{
	public ScriptRunner stream;
	public ScriptRunner pendingStream;
	private String      imageName;
	private String      spriteName;
	private String      dialogText = "??";

	@Override
	public void draw(GraphicsWrapper g, int paramInt1, int paramInt2)
	{
		super.draw(g, paramInt1, paramInt2);
	}

	@Override
	public void handleEvent(ScriptRunner paramScriptRunner, String paramString)
	{
		// Each event pops its own arguments off the runner; the pop order must match the order the
		// script pushed them.
		if(paramString.equals("setName")){setDialogText(paramScriptRunner.popString());}
		else if(paramString.equals("initSprite")){
			byte[] arrayOfByte1 = null;
			byte[] arrayOfByte2 = null;
			imageName = paramScriptRunner.popString();
			spriteName = paramScriptRunner.popString();
			String[] arrayOfString = {imageName, spriteName};
			try{
				PackedResources localPackedResources = PackedResources.open(PackedResources.resourcePath);
				// Starts as two empty entries so a missing archive or a null read still leaves
				// indexes 0 and 1 valid.
				byte[][] arrayOfByte = (byte[][])Array.newInstance(byte.class, new int[] {2, 0});
				if(localPackedResources != null){
					byte[][] readBytes = localPackedResources.readAll(arrayOfString);
					if(readBytes != null){arrayOfByte = readBytes;}
					arrayOfByte1 = arrayOfByte[0];
					arrayOfByte2 = arrayOfByte[1];
				}
			}catch(Exception localException){localException.printStackTrace();}
			// Runs even when loading failed, in which case both byte arrays are null.
			super.initSprite(spriteName, imageName, arrayOfByte2, arrayOfByte1);
		}else if(paramString.equals("setAlive")){setActive(paramScriptRunner.popBoolean());}
		else if(paramString.equals("toDialogue")){
			GameCanvas.setCurrentScript(paramScriptRunner);
			int i = paramScriptRunner.popInt();
			int j = paramScriptRunner.popInt();
			String str = paramScriptRunner.popString();
			// Pausing the runner here makes the script wait until the dialogue is answered.
			paramScriptRunner.setRunning(false);
			GameCanvas.dialogueBox.setContent(getDialogText() + ":" + str);
			GameCanvas.dialogueBox.startTyping();
			GameCanvas.dialogueBox.setSelectPosition(j);
			GameCanvas.dialogueBox.setHidden(false);
			GameCanvas.setWaitingInput(true);
			GameCanvas.dialogueBox.setOverlay(EmoteSpriteFactory.createEmoteSprite(i));
		}else if(paramString.equals("setLook")){
			int i = paramScriptRunner.popInt();
			String str1 = paramScriptRunner.popString();
			String str2 = paramScriptRunner.popString();
			String[] arrayOfString = {str1, str2};
			byte[][] arrayOfByte = PackedResources.loadEntries(arrayOfString);
			LoopingSprite localLoopingSprite = new LoopingSprite();
			// Entries come back in request order, so index 1 is str2 and index 0 is str1, swapped
			// to match loadAt's parameter order.
			localLoopingSprite.loadAt(str2, str1, arrayOfByte[1], arrayOfByte[0], 0, 0);
			localLoopingSprite.start(i);
			setRoute(localLoopingSprite);
			setOffset(16, -32);
		}else if(paramString.equals("closeLook")){clearRoute();}
		else if(paramString.equals("setAction")){setAction(paramScriptRunner.popInt());}
		else if(paramString.equals("changeOffset")){
			int i = paramScriptRunner.popInt();
			int j = paramScriptRunner.popInt();
			// The first value popped is the Y change and the second the X change.
			setSitePos(getSiteX() + j, getSiteY() + i);
		}else if(paramString.equals("colorGray")){
			// Reloads the image by the name stored from initSprite; does nothing if initSprite
			// never ran or the load returns null.
			PngImage localPngImage1 = PngImage.load(imageName);
			if(localPngImage1 != null){
				PngImage localPngImage2 = localPngImage1;
				localPngImage2.toGrayscale();
				RenroNex.Actor localFrameImage = RenroNex.Actor.fromImage(localPngImage2.toImage());
				getSprite().setImage(localFrameImage);
			}
		}else if(paramString.equals("setPngHSL")){
			int i = paramScriptRunner.popInt();
			int j = paramScriptRunner.popInt();
			int k = paramScriptRunner.popInt();
			PngImage localPngImage1 = PngImage.load(imageName);
			if(localPngImage1 != null){
				PngImage localPngImage2 = localPngImage1;
				// Values are popped in reverse, so k is the first argument the script pushed.
				localPngImage2.adjustHsv(k, j, i);
				RenroNex.Actor localFrameImage = RenroNex.Actor.fromImage(localPngImage2.toImage());
				getSprite().setImage(localFrameImage);
			}
		}
	}

	/**
	 * Sets what this NPC calls themselves in dialogue, so that when they talk, the name
	 * displayed is correct.
	 * @param paramString The string they should call themselves.
	 */
	public void setDialogText(String paramString)
	{
		dialogText = paramString;
	}

	/**
	 * Passes the string on to this actor's script stream.
	 * @param paramString The string to pass on.
	 * @param paramBoolean Ignored; false is always passed on.
	 */
	public final void showMessage(String paramString, boolean paramBoolean)
	{
		stream.invoke(paramString, false);
	}

	@Override
	public final void setActive(boolean paramBoolean)
	{
		active = paramBoolean;
		// A pending stream is resumed only on activation and then dropped, so it runs at most
		// once.
		if(pendingStream != null){
			if(paramBoolean){
				pendingStream.setRunning(true);
				pendingStream = null;
			}
		}
	}

	@Override
	public void update()
	{
		if(active && sprite != null){sprite.nextFrame();}
	}

	public String getDialogText()
	{
		return dialogText;
	}

	@Override
	public final int getHomeY()
	{
		return siteY;
	}
}
