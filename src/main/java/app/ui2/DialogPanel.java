package app.ui2;

import RenroNex.Actor;
import RenroNex.ConfigReader;
import RenroNex.GameLoopCanvas;
import RenroNex.GameUtils;
import RenroNex.GraphicsWrapper;
import RenroNex.PackedResources;
import RenroNex.RegionListener;
import RenroNex.SpriteSheet;

import game.scene.GameConfig;
import game.scene.TextMenu;

import app.game.GameCanvas;
import app.game.ScriptGameCanvas;
import app.ui.WindowSkin;
import app.ui.Widget;

import javax.microedition.lcdui.Font;

/**
 * 剧情对话框
 *
 */
public final class DialogPanel {

    private RegionListener listener;  //region listener
    private int sceneId;  //scene id
    private int originX; //source x
    private int originY; //source y
    private int boxWidth;  //width of the window
    private int boxHeight; //height of the window
    private Actor background; //background of the window
    private int upX; //positions of x coordinate
    private int upY; //positions of y coordinate
    private int middleX; //middle (see upX)
    private int middleY; //middle (see upY)
    private int downX; //down (see upX)
    private int downY; //down (see upY)
    private String content; //current content
    private char[] chars; //char[] to draw
    private int textStartX;  //current line position x
    private int textY;  //current line position y
    private int textBaseY; //the start of text y
    private int textResetY; //the reset of text y
    private int elapsed; //elapsed time
    private int visibleCount; //the visible count to draw string
    private int maxLength; //line max length
    private int charWidth; //width of a char with size=small
    private int lineHeight; //height of a line
    private int maxLines; //max line
    private int column; //current column
    private TextMenu selectBox; //selection box
    private int selectX; //selection box x
    private int selectY; //selection box y
    private GameConfig textTable; //text table
    private SpriteSheet overlay; //portrait sprite
    private int portraitX; //position x of overlay
    private int portraitY; //position y of overlay
    private int waitX; //begin x coordinate of wait sprite
    private int waitY; //begin y coordinate of wait sprite
    private SpriteSheet waitSprite; //wait sprite
    private int wordsColor; //the color of words
    private boolean finished; //update flag
    private int waitTimer; //wait timer
    private int scrollTarget; //target scroll position
    private static int xSpeed; //the speed on x coordinate
    private static int ySpeed; //the speed on y coordinate
    private int state; //current state --> 1:TEXT_STARTING, 2:TEXT_WAITING, 3:TEXT_SCROLLING, 4:TEXT_FINISHED, 5:SELECTING
    private boolean textPending; //flag whether next text will be draw
    private boolean hidden; //hide flag
    private WindowSkin skin;  //window skin
    private boolean hasSkin; //window skin loaded
    private int drawY; //draw postion y
    private int drawX;  //draw position x
    private int maxLine; //max line
    private int lineIndex; //current line index
    private int currentColor; //current line color, changed by '\004'

    public final void startTyping() {
        state = 1;
    }

    public final void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public final void setOverlay(SpriteSheet overlay) {
        this.overlay = overlay;
    }

    public final void draw(GraphicsWrapper graphics) {
        if (hidden) {
            return;
        }

        if (hasSkin) {
            //set clip
            graphics.setClip(originX, originY, boxWidth, boxHeight);

            //draw background
            graphics.drawImage(background, originX + 4, originY + 4, 0);

            //paint skin
            skin.paint(graphics, originX, originY, boxWidth, boxHeight);
        } else {
            //Fill background
            graphics.setColor(GraphicsWrapper.colorBlue);
            graphics.fillRect(originX, originY, boxWidth, boxHeight);

            //draw rect
            graphics.setColor(GraphicsWrapper.colorBlack);
            graphics.drawRect(originX, originY, boxWidth, boxHeight);
        }

        //draw selection box
        if (state == 5) {
            graphics.resetClip();
            selectBox.draw(graphics);
        }

        //set content text clip
        graphics.setClip(originX, originY + textBaseY, boxWidth, boxHeight - 2);
        graphics.clipRect(originX, originY + textBaseY, boxWidth, lineHeight * maxLines);

        //set color
        graphics.setColor(currentColor);

        //reset to origin
        drawX = textStartX + originX;
        drawY = textY + originY;
        column = 0;
        lineIndex = 0;

        //draw string
        textLoop:
        for (int i = 0; i < visibleCount; i++) {
            switch (chars[i]) {
                case '\u0005': // 换行符
                    if (column != 0) {
                        column = 100;
                        drawX = textStartX + originX;
                    }
                    break;

                case '\u0004': // 改变颜色
                    int nextIndex1 = content.indexOf(']', i);
                    if (nextIndex1 != -1) {
                        int colorIndex = Integer.parseInt(content.substring(i + 2, nextIndex1).trim());
                        if (i == visibleCount - 1) {
                            //skip the whole tag while typing
                            elapsed += (nextIndex1 - i + 1) * 100;
                        }
                        i = nextIndex1;
                        if (colorIndex == -1) {
                            graphics.setColor(currentColor); //reset color
                        } else {
                            graphics.setColor(GameConfig.getColor(colorIndex)); //set color
                        }
                        break;
                    }
                    break textLoop;

                case '\u0001': // 主角姓名
                    int nextIndex4 = content.indexOf(']', i);
                    if (nextIndex4 != -1) {
                        String role = GameConfig.getRole(Integer.parseInt(content.substring(i + 2, nextIndex4).trim()));
                        char[] roleChars = role.toCharArray();
                        for (int j = 0, len = roleChars.length; j < len; j++) {
                            if (j + i == visibleCount - 1) {
                                break textLoop;
                            }
                            if (j == len - 1) {
                                i = nextIndex4;
                            }
                            graphics.drawChar(roleChars[j], drawX, drawY, 0);
                            drawX += charWidth;
                            column++;
                            if (column * charWidth >= maxLength) {
                                drawY += lineHeight;
                                column = 0;
                                drawX = textStartX + originX;
                                lineIndex++;
                                if (lineIndex > maxLine) {
                                    if (lineIndex >= maxLines) {
                                        state = 2; //change to waiting state
                                    }
                                    maxLine = lineIndex;
                                }
                            }
                        }
                        break;
                    }
                    break textLoop;

                case '\u0002': // 输出数值
                    int nextIndex5 = content.indexOf(']', i);
                    if (nextIndex5 != -1) {
                        int value = GameConfig.getInt(Integer.parseInt(content.substring(i + 2, nextIndex5).trim()));
                        String str1 = new StringBuffer().append("").append(value).toString();
                        char[] str1Chars = str1.toCharArray();

                        for (int j = 0, len = str1Chars.length; j < len; j++) {
                            if (j + i == visibleCount - 1) {
                                break textLoop;
                            }
                            if (j == len - 1) {
                                i = nextIndex5;
                            }
                            graphics.drawChar(str1Chars[j], drawX, drawY, 0);
                            drawX += charWidth;
                            column++;
                            if (column * charWidth >= maxLength) {
                                drawY += lineHeight;
                                column = 0;
                                drawX = textStartX + originX;
                                lineIndex++;
                                if (lineIndex > maxLine) {
                                    if (lineIndex >= maxLines) {
                                        state = 2; //change to waiting state
                                    }
                                    maxLine = lineIndex;
                                }
                            }
                        }
                        break;
                    }
                    break textLoop;

                case '\u0003': // 取出对应的字符串
                    int nextIndex6 = content.indexOf(']', i);
                    if (nextIndex6 != -1) {
                        String text = GameConfig.getString(Integer.parseInt(content.substring(i + 2, nextIndex6).trim()));
                        char[] textChars = text.toCharArray();

                        for (int j = 0, len = textChars.length; j < len; j++) {
                            if (j + i == visibleCount - 1) {
                                break textLoop;
                            }
                            if (j == len - 1) {
                                i = nextIndex6;
                            }
                            graphics.drawChar(textChars[j], drawX, drawY, 0);
                            drawX += charWidth;
                            column++;
                            if (column * charWidth >= maxLength) {
                                drawY += lineHeight;
                                column = 0;
                                drawX = textStartX + originX;
                                lineIndex++;
                                if (lineIndex > maxLine) {
                                    if (lineIndex >= maxLines) {
                                        state = 2; //change to waiting state
                                    }
                                    maxLine = lineIndex;
                                }
                            }
                        }
                        break;
                    }
                    break textLoop;

                default:
                    graphics.drawChar(chars[i], drawX, drawY, 0);
                    drawX += charWidth;
                    column++;
                    break;
            }

            if (i == chars.length - 1) {
                if (textPending) {
                    state = 5; //change to select state
                    selectBox.linkScene();
                } else {
                    Widget.root = null; //clear root widget
                    textPending = false;
                    state = 4; //change to finished state
                }
            } else if (column * charWidth >= maxLength) {
                drawY += lineHeight;
                column = 0;
                drawX = textStartX + originX;
                lineIndex++;
                if (lineIndex > maxLine) {
                    if (lineIndex >= maxLines) {
                        state = 2; //change to waiting state
                    }
                    maxLine = lineIndex;
                }
            }
        }

        //draw wait sprite
        if (state == 2) {
            waitSprite.paint(graphics, waitX + originX, waitY + originY);
        }

        //draw overlay refresh animation
        if (overlay != null) {
            //reset clip
            graphics.resetClip();
            overlay.nextFrame();
            overlay.paint(graphics, portraitX + originX, portraitY + originY);
        }
    }

    /**
     * 设置动画总结事件
     *
     * @param listener
     */
    public final void setListener(RegionListener listener) {
        this.listener = listener;
    }

    /**
     * 设置剧情文本表
     *
     * @param textTable
     */
    public final void setTextTable(GameConfig textTable) {
        this.textTable = textTable;
    }

    /**
     * 设置文本
     *
     * @param text
     */
    public final void showText(String text) {
        selectBox.setText(text);
        textPending = true;
    }

    /**
     * 设置隐藏
     *
     * @param hide
     */
    public final void setHidden(boolean hide) {
        hidden = hide;
    }

    public final void update() {
        if (hidden) {
            return;
        }

        switch (state) {
            case 1: // 逐字显示
                elapsed += xSpeed;
                visibleCount = Math.min(elapsed / 100, chars.length);
                break;

            case 2: // 滚动中等待 显示小箭头
                if (GameLoopCanvas.isAnyPressed()) {
                    state = 3; // 变更为滚动状态

                    //reset timer
                    waitTimer = 0;

                    //capture target
                    scrollTarget = textY - lineHeight;
                }
                //update wait sprite
                waitSprite.nextFrame();
                break;

            case 3: // 滚动中
                waitTimer += ySpeed;

                if (waitTimer > 100) {
                    //update text y
                    if (textY > scrollTarget) {
                        textY = Math.max(scrollTarget, textY - waitTimer / 100);
                    } else {
                        waitTimer = 0;
                        state = 1;
                    }
                }

                break;

            case 4: // 显示完毕
                if (GameLoopCanvas.isAnyPressed()) {
                    //set initial hidden
                    hidden = true;
                    elapsed = 0;
                    visibleCount = 0;

                    textY = textResetY;
                    maxLine = 0;
                    lineIndex = 0;

                    textPending = false;

                    finished = false;

                    selectBox.reset();

                    GameCanvas.scriptWaiting = false;

                    //release window skin resource
                    if (skin != null) {
                        skin.clearCache();
                    }

                    //notify
                    listener.onRegion(sceneId, 0, 1, 0);
                }
                break;

            case 5: //selecting
                if (selectBox.isFinished()) {
                    //set initial hidden
                    hidden = true;
                    elapsed = 0;
                    visibleCount = 0;

                    textY = textResetY;
                    maxLine = 0;
                    lineIndex = 0;

                    textPending = false;

                    finished = false;

                    selectBox.reset();

                    GameCanvas.scriptWaiting = false;

                    //release window skin resource
                    if (skin != null) {
                        skin.clearCache();
                    }

                    //notify
                    listener.onRegion(sceneId, selectBox.getSelectedIndex(), 1, 0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 设置选择框位置
     *
     * @param pos
     */
    public final void setSelectPosition(int pos) {
        switch (pos) {
            case 1: // UP
                originX = upX;
                originY = upY;
                break;

            case 2: // MIDDLE
                originX = middleX;
                originY = middleY;
                break;

            case 3: // DOWN
            default:
                originX = downX;
                originY = downY;
                break;
        }

        //update the selection box transform
        selectBox.setPosition(selectX + originX, selectY + originY);
    }

    /**
     * 加载文件
     *
     * @param iniFileName
     */
    public final void load(String iniFileName) {
        if (ScriptGameCanvas.checkTamper1()) {
            return;
        } else {
            //load baseboard
            background = GameUtils.loadImage("/fightUI/dihua.png");

            //create Font
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

            //load ini
            String iniPaths[] = {iniFileName};
            byte[] iniBytes = null;

            byte[][] iniData = PackedResources.loadEntries(iniPaths);
            if (iniData != null) {
                iniBytes = iniData[0];
            }

            ConfigReader config = new ConfigReader(iniFileName, iniBytes);

            //trying to load skin
            String skinName = config.getString("SKIN", "");
            try {
                WindowSkin skinTmp = new WindowSkin();
                skinTmp.loadSkin(skinName);
                skin = skinTmp;
                hasSkin = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            //get up coordinates
            upX = config.getInt("UP_X", 0);
            upY = config.getInt("UP_Y", 0);

            //get middle coordinates
            middleX = config.getInt("MIDDLE_X", 0);
            middleY = config.getInt("MIDDLE_Y", 0);

            //get down coordinates
            downX = config.getInt("DOWN_X", 0);
            downY = config.getInt("DOWN_Y", 0);

            //set current color
            wordsColor = config.getInt("WORDS_COLOR", 0);
            currentColor = wordsColor;

            //get text x coordinate
            textStartX = config.getInt("WORDS_BEGIN_X", 0);

            //get text y coordinate
            textBaseY = textY = config.getInt("WORDS_BEGIN_Y", 0);

            //save reset y
            textResetY = textY;

            //get char width
            charWidth = font.stringWidth("\u5b57");

            //init the height of line
            lineHeight = font.getHeight();

            //get the length of words show
            maxLength = config.getInt("WORDS_SHOW_MAX_LENGTH", 0);

            //get max lines
            maxLines = config.getInt("WORDS_SHOW_MAX_LINE", 0);

            //set window width&height
            boxWidth = GameLoopCanvas.getScreenWidth();
            boxHeight = lineHeight * maxLines + (textBaseY << 1);

            if (GameLoopCanvas.getScreenHeight() - boxHeight < downY) {
                downY = GameLoopCanvas.getScreenHeight() - boxHeight;
            }

            //get speed
            xSpeed = config.getInt("X_SPEED", 100);
            ySpeed = config.getInt("Y_SPEED", 100);

            //load wait resource
            String waitActionName = config.getString("WAIT_SPRITE", "");
            String waitImageName = config.getString("WAIT_PNG", "");

            String waitPaths[] = {waitActionName, waitImageName};
            byte[] waitActionBytes = null;
            byte[] waitImageBytes = null;

            byte[][] waitBytes = PackedResources.loadEntries(waitPaths);
            if (waitBytes != null) {
                waitActionBytes = waitBytes[0];
                waitImageBytes = waitBytes[1];
            }

            //create wait sprite
            waitSprite = new SpriteSheet(waitActionName, waitImageName, waitActionBytes, waitImageBytes);

            //get begin coordinate of wait sprite
            waitX = config.getInt("WAIT_BEGIN_X", 0);
            waitY = config.getInt("WAIT_BEGIN_Y", 0);

            //get select position
            selectX = config.getInt("SELECT_BEGIN_X", 0);
            selectY = config.getInt("SELECT_BEGIN_Y", 0);

            //init selection box
            selectBox = new TextMenu();
            selectBox.setTop(config.getInt("SELECT_WIDTH", 0));
            selectBox.setSpacing(config.getInt("SELECT_HEIGHT", 0));
            selectBox.setColor(wordsColor);
            selectBox.setCallback(GameCanvas.outerFrameConfig);

            //get portrait coordinate
            portraitX = config.getInt("PROTRAIT_X", 0);
            portraitY = config.getInt("PROTRAIT_Y", 0);
        }
    }

    /**
     * 设置剧情对话内容
     *
     * @param content
     */
    public final void setContent(String content) {
        this.content = content;
        chars = content.toCharArray();
    }
}
