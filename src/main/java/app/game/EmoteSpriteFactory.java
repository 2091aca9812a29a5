/*
 * Builds a sprite sheet from a key whose tens digit chooses one of three images for the shared
 * sprite layout and whose units digit chooses the animation.
 */
package app.game;

import RenroNex.SpriteSheet;

public final class EmoteSpriteFactory {
    public static SpriteSheet createEmoteSprite(int key) {
        // Key 23 gives code 2 and animation 3; codes outside 1 to 3 return null.
        int code = key / 10;
        SpriteSheet s = null;
        switch (code) {
            case 1:
                s = ScriptGameCanvas.loadSceneAsset("/renwubiaoqing.sprite", "/tianfuspx.png");
                s.setAnimation(key - code * 10);
                break;
            case 2:
                s = ScriptGameCanvas.loadSceneAsset("/renwubiaoqing.sprite", "/qiaowanerspx.png");
                s.setAnimation(key - code * 10);
                break;
            case 3:
                s = ScriptGameCanvas.loadSceneAsset("/renwubiaoqing.sprite", "/chulongerspx.png");
                s.setAnimation(key - code * 10);
                break;
        }
        return s;
    }
}
