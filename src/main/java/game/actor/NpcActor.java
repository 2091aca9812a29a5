package game.actor;

import RenroNex.GraphicsWrapper;
import RenroNex.PackedResources;
import RenroNex.PngImage;
import app.game.EmoteSpriteFactory;
import app.game.GameCanvas;
import app.game.ScriptGameCanvas;
import game.scene.LoopingSprite;
import script.ScriptEventListener;
import script.ScriptRunner;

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
	public void draw(GraphicsWrapper g, int x, int y)
	{
		super.draw(g, x, y);
	}

	@Override
	public void handleEvent(ScriptRunner runner, String event)
	{
		// Each event pops its own arguments off the runner; the pop order must match the order the
		// script pushed them.
		if(event.equals("setName")){setDialogText(runner.popString());}
		else if(event.equals("initSprite")){
			imageName = runner.popString();
			spriteName = runner.popString();
			// The same pack read as every scene sprite; a failed load leaves both data arrays null.
			sprite = ScriptGameCanvas.loadSceneAsset(spriteName, imageName);
			sprite.setLoop(true);
		}else if(event.equals("setAlive")){setActive(runner.popBoolean());}
		else if(event.equals("toDialogue")){
			GameCanvas.setCurrentScript(runner);
			int emote = runner.popInt();
			int selectPosition = runner.popInt();
			String text = runner.popString();
			// Pausing the runner here makes the script wait until the dialogue is answered.
			runner.setRunning(false);
			GameCanvas.dialogueBox.setContent(getDialogText() + ":" + text);
			GameCanvas.dialogueBox.startTyping();
			GameCanvas.dialogueBox.setSelectPosition(selectPosition);
			GameCanvas.dialogueBox.setHidden(false);
			GameCanvas.setWaitingInput(true);
			GameCanvas.dialogueBox.setOverlay(EmoteSpriteFactory.createEmoteSprite(emote));
		}else if(event.equals("setLook")){
			int loops = runner.popInt();
			String lookImage = runner.popString();
			String lookSprite = runner.popString();
			String[] names = {lookImage, lookSprite};
			byte[][] entries = PackedResources.loadEntries(names);
			LoopingSprite animation = new LoopingSprite();
			// Entries come back in request order, so index 1 is lookSprite and index 0 is
			// lookImage, swapped to match loadAt's parameter order.
			animation.loadAt(lookSprite, lookImage, entries[1], entries[0], 0, 0);
			animation.start(loops);
			setLook(animation);
			setOffset(16, -32);
		}else if(event.equals("closeLook")){clearLook();}
		else if(event.equals("setAction")){setAction(runner.popInt());}
		else if(event.equals("changeOffset")){
			int dy = runner.popInt();
			int dx = runner.popInt();
			// The first value popped is the Y change and the second the X change.
			setSitePos(getSiteX() + dx, getSiteY() + dy);
		}else if(event.equals("colorGray")){
			// Reloads the image by the name stored from initSprite; does nothing if initSprite
			// never ran or the load returns null.
			PngImage png = PngImage.load(imageName);
			if(png != null){
				png.toGrayscale();
				getSprite().setImage(RenroNex.Actor.fromImage(png.toImage()));
			}
		}else if(event.equals("setPngHSL")){
			int lightness = runner.popInt();
			int saturation = runner.popInt();
			int hue = runner.popInt();
			PngImage png = PngImage.load(imageName);
			if(png != null){
				// Values are popped in reverse, so hue is the first argument the script pushed.
				png.adjustHsv(hue, saturation, lightness);
				getSprite().setImage(RenroNex.Actor.fromImage(png.toImage()));
			}
		}
	}

	/**
	 * Sets what this NPC calls themselves in dialogue, so that when they talk, the name
	 * displayed is correct.
	 * @param event The string they should call themselves.
	 */
	public void setDialogText(String name)
	{
		dialogText = name;
	}

	/**
	 * Passes the string on to this actor's script stream.
	 * @param function The string to pass on.
	 * @param wait Ignored; false is always passed on.
	 */
	public final void showMessage(String function, boolean wait)
	{
		stream.invoke(function, false);
	}

	@Override
	public final void setActive(boolean value)
	{
		active = value;
		// A pending stream is resumed only on activation and then dropped, so it runs at most
		// once.
		if(pendingStream != null){
			if(value){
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
