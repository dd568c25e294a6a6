/*
 * Runs a fixed-rate game loop on its own thread and uses gameState, with subState for menu pages,
 * to pick each frame's logic in run and its drawing in paint. Key events from the UI thread are
 * latched into keyPending and lastKeyCode. In menus handleInput consumes them; during play
 * handleSceneInput consumes them and passes a movement command to the GameScreen scene. Starting a
 * level goes through state 8, where updateCountdown creates the scene and loads its image sets
 * over several frames, then through a level title state, then into play. checkSceneEvents turns
 * scene flags into a level advance, a restart screen or a completion screen, and the unlocked
 * level index is kept as one byte in a record store that the constructor reads and saveLevel
 * writes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runnable, so the same object is both the display and the loop body that startThread runs.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * run sets frameStart at the top of each frame; frameElapsed is how long logic plus the
     * synchronous repaint took, and it sizes that frame's sleep.
     */
    public long frameStart;
    public long frameElapsed;
    /**
     * Compared against the absolute key code stored by keyPressed. keySelect confirms menu entries
     * and pauses play, keyBack leaves menu pages, and keyFire sends the fire command.
     */
    private final byte keySelect;
    private final byte keyBack;
    private final byte keyFire;
    private final byte keyUp;
    private final byte keyDown;
    private final byte keyLeft;
    private final byte keyRight;
    /**
     * 35 and 42 equal Canvas.KEY_POUND and Canvas.KEY_STAR.
     */
    private final byte keyHash;
    private final byte keyStar;
    public GameMIDlet midlet;
    /**
     * Non-null from frame 16 of the load countdown until releaseScene; only states 8 and 3 use it.
     */
    public GameScreen scene;
    /**
     * The last Graphics handed to paint. createScene passes it to a new scene, and paint's state 3
     * refreshes the scene's copy every frame.
     */
    public Graphics graphics;
    /**
     * Nulled when a level starts loading and reloaded by releaseScene. State 6 draws these images,
     * and every path back to the menu from play, pause, state 4 or state 5 goes through
     * releaseScene.
     */
    private Image menuImage;
    private Image cursorImage;
    public final int screenWidth;
    public final int screenHeight;
    private int frameInterval;
    private Thread gameThread;
    public int levelFinished;
    /**
     * Set only by paint's exception handler; it ends the run loop, which then exits the midlet.
     */
    private boolean crashed;
    /**
     * Set by keyPressed and cleared by the frame that consumes it. keyAccepted and keyReleasedFlag
     * form a handshake so that a tap released between two frames is still seen once.
     */
    private boolean keyPending;
    private boolean keyReleasedFlag;
    private boolean keyAccepted;
    private int lastKeyCode;
    private byte menuSelectionUnused;
    /**
     * Logo frames left; counts down to 0 in state 1.
     */
    private byte logoCountdown;
    private boolean initialized;
    /**
     * 0 is the first black frame, 1 the logo, 3 play, 4 follows scene.restartPending, 5 follows
     * worldIndex reaching 5, 6 the main menu, 7 pause, 8 loading and 10 the level title; 2, 9 and
     * 11 only repaint.
     */
    private int gameState;
    /**
     * In state 6: 0 is the cursor menu, 1 the level list, 2 and 3 text pages. In state 7: 0 is the
     * pause menu, 2 a text page.
     */
    private int subState;
    /**
     * The main menu uses 0 to 4, which also picks the visible row of the cursor strip; the pause
     * menu uses 8 to 10.
     */
    private byte cursorIndex;
    /**
     * Filled from the store by initRecordStore, then only incremented; it seeds unlockedLevel.
     */
    private byte levelsCleared;
    /**
     * Values written to scene.inputCommand. The ones in use match the keypad digit that sends them
     * (2 up, 4 left, 5 fire, 6 right, 8 down), plus 0 for dirNone.
     */
    private final byte dirNone;
    private final byte dirOne;
    private final byte dirUp;
    private final byte dirThree;
    private final byte dirLeft;
    private final byte dirFire;
    private final byte dirRight;
    private final byte dirSeven;
    private final byte dirDown;
    private final byte dirNine;
    private final byte dirTen;
    private final byte dirEleven;
    private final byte menuFirst;
    private final byte menuSecond;
    private final byte menuThird;
    private final byte menuFourth;
    private final byte cursorFirst;
    private final byte cursorSecond;
    private final byte cursorThird;
    private final byte cursorFourth;
    private final byte cursorFifth;
    private final byte cursorSixth;
    private final byte cursorSeventh;
    private final byte cursorEighth;
    private final byte cursorNinth;
    private final byte cursorTenth;
    private final byte cursorEleventh;
    private final byte cursorTwelfth;
    private boolean keyHandled;
    private boolean keyWasReleased;
    private Font bigFont;
    private Font smallFont;
    /**
     * Height of the large font; it sizes the pause-menu highlight bar even though that menu's text
     * is drawn in the small font.
     */
    private int fontHeight;
    /**
     * Each access reopens and closes the store, so no store stays open between calls.
     */
    private RecordStore recordStore;
    private final int saveVersion;
    public String statusText;
    /**
     * Frames left in states 4, 5 and 10 before they move on.
     */
    private int stateTimer;
    /**
     * Load countdown for state 8, set to 17 at each level start; it also sets the width of the
     * loading bar.
     */
    private int transitionFrames;
    /**
     * Highest level index the level list allows, from 0 to 4. It only grows during a session and
     * is the value saveLevel writes.
     */
    private byte unlockedLevel;
    /**
     * Level to load next: chosen in the level list, set to 0 by the main menu's first entry, or
     * advanced by checkSceneEvents.
     */
    private byte selectedLevel;
    public Image logoImage;
    
    
    /**
     * Sets the fixed layout and timing, reads the save and loads the menu images; no frame logic
     * runs until startThread is called.
     */
    public GameCanvas(final GameMIDlet midlet) {
        this.frameStart = 0L;
        this.frameElapsed = 0L;
        this.keySelect = 21;
        this.keyBack = 22;
        this.keyFire = 20;
        this.keyUp = 1;
        this.keyDown = 6;
        this.keyLeft = 2;
        this.keyRight = 5;
        this.keyHash = 35;
        this.keyStar = 42;
        this.screenWidth = 176;
        // With a width of 176 this gives 208, the height that all fixed coordinates below are laid
        // out for.
        this.screenHeight = screenWidth*208/176;
        // 110 ms per frame is about 9 frames per second, so frame timers convert easily: 20 frames
        // is about 2.2 s and 40 frames about 4.4 s.
        this.frameInterval = 110;
        this.levelFinished = 0;
        this.crashed = false;
        this.menuSelectionUnused = 0;
        this.initialized = true;
        this.levelsCleared = 0;
        this.dirNone = 0;
        this.dirOne = 1;
        this.dirUp = 2;
        this.dirThree = 3;
        this.dirLeft = 4;
        this.dirFire = 5;
        this.dirRight = 6;
        this.dirSeven = 7;
        this.dirDown = 8;
        this.dirNine = 9;
        this.dirTen = 10;
        this.dirEleven = 11;
        this.menuFirst = 0;
        this.menuSecond = 1;
        this.menuThird = 2;
        this.menuFourth = 3;
        this.cursorFirst = 0;
        this.cursorSecond = 1;
        this.cursorThird = 2;
        this.cursorFourth = 3;
        this.cursorFifth = 4;
        this.cursorSixth = 5;
        this.cursorSeventh = 6;
        this.cursorEighth = 7;
        this.cursorNinth = 8;
        this.cursorTenth = 9;
        this.cursorEleventh = 10;
        this.cursorTwelfth = 11;
        this.keyHandled = false;
        this.keyWasReleased = false;
        // Large bold for headings, small plain for body text.
        this.bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.saveVersion = 1;
        this.statusText = "";
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.initRecordStore();
        this.menuImage = this.loadImage("/menu.png");
        this.cursorImage = this.loadImage("/menu1.png");
        // Read once here because the pause highlight needs it on every repaint.
        this.fontHeight = this.bigFont.getHeight();
        // The logo shows for 11 frames (10 down to 0, one step per frame) before the main menu
        // opens.
        this.logoCountdown = 10;
        // levelsCleared holds the saved level here (0 for a new store), so choose level offers
        // every level saved so far.
        this.unlockedLevel = this.levelsCleared;
    }
    
    /**
     * The old scene is unreferenced before the new one is built; only the load countdown calls
     * this.
     */
    private void createScene() {
        this.scene = null;
        this.scene = new GameScreen(this.screenWidth, this.screenHeight, this.graphics);
    }
    
    /**
     * gameThread doubles as the run flag: the loop keeps going while it is non-null.
     */
    public void startThread() {
        (this.gameThread = new Thread(this)).start();
    }
    
    /**
     * The loop stops at its next check; a sleep in progress is not interrupted. run then skips the
     * midlet exit because gameThread is null.
     */
    public void stopThread() {
        this.gameThread = null;
        System.gc();
    }
    
    /**
     * Called synchronously through serviceRepaints at the end of each frame, so it always draws
     * state that the logic has just updated. Any exception, such as drawing a null image, lands in
     * the handler below.
     */
    public void paint(final Graphics graphics) {
        this.graphics = graphics;
        graphics.setFont(this.smallFont);
        try {
            switch (this.gameState) {
                case 0: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    break;
                }
                case 1: {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    if (this.transitionFrames < 20) {
                        // In state 1 transitionFrames is still at its initial 0, so the logo image
                        // is created on every logo frame; run drops it when the menu opens.
                        this.logoImage = Image.createImage("/LOGO0.png");
                    }
                    else if (this.transitionFrames < 40) {
                    }
                    else if (this.transitionFrames < 60) {}
                    // 88 is half of the 176-pixel width, so the logo is centred at the top edge.
                    graphics.drawImage(this.logoImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case 8: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    graphics.setColor(16777215);
                    graphics.drawRect(15, this.screenHeight - 35, this.screenWidth - 30, 7);
                    graphics.setColor(16776960);
                    // The bar width is 144 - 11 * transitionFrames, and widths of zero or less
                    // draw nothing. The bar first appears at transitionFrames 13 (1 px) and
                    // reaches 133 px at transitionFrames 1.
                    graphics.fillRect(16, this.screenHeight - 34, this.screenWidth - 32 - this.transitionFrames * 11, 6);
                    graphics.setColor(65280);
                    graphics.drawString("\u52a0\u8f7d\u4e2d...", 88, this.screenHeight - 53, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case 5: {
                    graphics.setFont(this.bigFont);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    graphics.setColor(16777215);
                    // Both lines are bottom-anchored: the second ends at mid-height (104) and the
                    // first ends a large-font height plus 3 px above it.
                    graphics.drawString("\u606d\u559c", 88, (this.screenHeight >> 1) - this.bigFont.getHeight() - 3, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.drawString("\u6e38\u620f\u901a\u5173", 88, this.screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
                case 4: {
                    graphics.setFont(this.bigFont);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    graphics.setColor(16777215);
                    graphics.drawString("\u6e38\u620f\u7ed3\u675f", 88, this.screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
                case 3: {
                    // The scene draws itself using this call's Graphics.
                    this.scene.graphics = graphics;
                    this.scene.draw();
                    break;
                }
                case 7: {
                    graphics.setFont(this.smallFont);
                    switch (this.subState) {
                        case 0: {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            graphics.setColor(16748288);
                            // The highlight moves 30 px per entry, matching the text rows at 50,
                            // 80 and 110. Index 8 gives y 47, 3 px above the first row.
                            graphics.fillRect(0, 47 + (this.cursorIndex - 8) * 30, this.screenWidth, this.fontHeight + 6);
                            graphics.setColor(16777215);
                            graphics.drawString("", 88, 10, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u7ee7\u7eed\u6e38\u620f", 88, 50, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u8fd4\u56de\u83dc\u5355", 88, 80, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u5e2e\u52a9", 88, 110, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        case 2: {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            graphics.setColor(16777215);
                            graphics.drawString("\u529f\u80fd\u952e\uff1a", 88, 0, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u4e0a\u4e0b\u5de6\u53f3\u6216", 88, 20, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u6570\u5b57\u952e2/4/6/8", 88, 40, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u63a7\u5236\u4e3b\u89d2\u79fb\u52a8", 88, 60, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u5728\u8fd9\u5e03\u6ee1\u9b3c\u9b42\u548c\u5e7d\u7075\u7684", 88, 80, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u57ce\u5821\u4e2d\uff0c\u627e\u5230\u94a5\u5319\u5f00\u542f", 88, 100, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u6697\u95e8\uff0c\u5bfb\u627e\u7269\u54c1", 88, 120, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u653e\u7f6e\u5230\u6307\u5b9a\u5730\u70b9\uff0c", 88, 140, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u6765\u6253\u5f00\u4e00\u4e2a\u4e2a\u6697\u9053\u673a\u5173\u3002", 88, 160, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                    }
                    // This bottom-left label is drawn after whichever pause page is shown.
                    graphics.setColor(16777215);
                    graphics.setFont(this.smallFont);
                    graphics.drawString("\u9009\u62e9", 2, this.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                }
                case 6: {
                    graphics.setFont(this.smallFont);
                    switch (this.subState) {
                        case 0: {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            graphics.drawImage(this.menuImage, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                            // Clips to a 32x16 window at (72, 152), since 208*55/75 truncates to
                            // 152.
                            graphics.setClip((this.screenWidth - 32)/2, this.screenHeight * 55 / 75, 32, 16);
                            // Shifts the cursor strip up 16 px per index, so the window shows row
                            // cursorIndex; index 2 puts the strip's top at 120.
                            graphics.drawImage(this.cursorImage, this.screenWidth >> 1, this.screenHeight * 55 / 75 - this.cursorIndex * 16, Graphics.TOP | Graphics.HCENTER);
                            // Restores the full clip so later drawing in this call is not confined
                            // to the cursor window.
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            break;
                        }
                        case 1: {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            graphics.setColor(16777215);
                            graphics.drawString("", 88, 10, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u9009\u62e9\u5173\u5361", 88, 50, Graphics.TOP | Graphics.HCENTER);
                            // Five rows 18 px apart starting at y 70; rows above unlockedLevel are
                            // drawn in dark grey.
                            for (int i = 0; i < 5; ++i) {
                                if (i <= this.unlockedLevel) {
                                    graphics.setColor(16777215);
                                }
                                else {
                                    graphics.setColor(1118481);
                                }
                                graphics.drawString("\u7b2c " + (i + 1) + " \u5173", 88, 70 + 18 * i, Graphics.TOP | Graphics.HCENTER);
                            }
                            graphics.setColor(16711935);
                            // 12 px marker at x 38, starting 4 px below its row; selectedLevel 2
                            // puts it at y 110, beside the row at 106.
                            graphics.fillArc(this.screenWidth * 38/176, 74 + 18 * this.selectedLevel, 12, 12, 0, 360);
                            graphics.setColor(16777215);
                            graphics.setFont(this.smallFont);
                            graphics.drawString("\u8fd4\u56de", this.screenWidth-2, this.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                            break;
                        }
                        case 2: {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            graphics.setColor(16777215);
                            graphics.drawString("\u529f\u80fd\u952e\uff1a", 88, 0, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u4e0a\u4e0b\u5de6\u53f3\u6216", 88, 20, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u6570\u5b57\u952e2/4/6/8", 88, 40, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u63a7\u5236\u4e3b\u89d2\u79fb\u52a8", 88, 60, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u5728\u8fd9\u5e03\u6ee1\u9b3c\u9b42\u548c\u5e7d\u7075\u7684", 88, 80, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u57ce\u5821\u4e2d\uff0c\u627e\u5230\u94a5\u5319\u5f00\u542f", 88, 100, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u6697\u95e8\uff0c\u5bfb\u627e\u7269\u54c1", 88, 120, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u653e\u7f6e\u5230\u6307\u5b9a\u5730\u70b9\uff0c", 88, 140, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u6765\u6253\u5f00\u4e00\u4e2a\u4e2a\u6697\u9053\u673a\u5173\u3002", 88, 160, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        case 3: {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            graphics.setColor(16777215);
                            graphics.drawString("", 88, 10, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u793a\u4f8b\u6e38\u620f\u8363\u8a89\u51fa\u54c1", 88, 50, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("\u5ba2\u670d\u7535\u8bdd\uff1a", 88, 70, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("000-00000000", 88, 90, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("Email:", 88, 110, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("help@studio.example", 88, 130, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                    }
                    graphics.setColor(16777215);
                    graphics.setFont(this.smallFont);
                    graphics.drawString("\u9009\u62e9", 2,
                            this.screenHeight - 1,
                            Graphics.BOTTOM | Graphics.LEFT);
                    break;
                }
                case 10: {
                    graphics.setFont(this.bigFont);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    graphics.setColor(16777215);
                    graphics.drawString("", 88,
                            20, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("\u7b2c " + (this.selectedLevel + 1) + " \u5173", 88,
                            70, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
            }
        }
        catch (Exception ex) {
            // The clip is reset in case the failure happened while the menu cursor clip was
            // active.
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(0);
            ex.printStackTrace();
            final long currentTimeMillis = System.currentTimeMillis();
            // Busy-waits 10 s on the calling thread; the run loop is blocked meanwhile because
            // this call came from its serviceRepaints.
            while (System.currentTimeMillis() - currentTimeMillis < 10000L) {}
            // Makes the run loop end, after which the midlet exits.
            this.crashed = true;
        }
    }
    
    /**
     * Fixed-step loop. Each frame runs the current state's logic, repaints synchronously, then
     * sleeps the rest of the 110 ms budget. A frame that ran over budget skips the sleep. The loop
     * ends when stopThread clears gameThread, or when paint sets crashed or an exception escapes,
     * and in those two cases the midlet then exits.
     */
    public void run() {
        try {
            while (!this.crashed && this.gameThread != null) {
                this.frameStart = System.currentTimeMillis();
                switch (this.gameState) {
                    case 0: {
                        this.repaint();
                        this.serviceRepaints();
                        // State 0 lasts one frame: it paints black once and then hands over to the
                        // logo.
                        this.gameState = 1;
                        this.subState = 1;
                        this.cursorIndex = 0;
                        break;
                    }
                    case 1: {
                        this.repaint();
                        this.serviceRepaints();
                        if (this.logoCountdown == 0) {
                            this.gameState = 6;
                            this.subState = 0;
                            this.cursorIndex = 0;
                            // Drops the logo image once the menu takes over.
                            this.logoImage = null;
                        }
                        else {
                            --this.logoCountdown;
                        }
                        break;
                    }
                    case 2: {
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 3: {
                        // Input goes in before update so this frame's command takes effect now.
                        // Events are checked after update so scene flags set in this frame switch
                        // state at once.
                        this.handleSceneInput();
                        this.scene.update();
                        this.checkSceneEvents();

                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 4: {
                        // After 40 frames the scene is dropped and the main menu opens; state 5
                        // below does the same.
                        if (this.stateTimer > 0) {
                            --this.stateTimer;
                        }
                        else {
                            this.releaseScene();
                            this.gameState = 6;
                            this.subState = 0;
                            this.cursorIndex = 0;
                        }
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 5: {
                        if (this.stateTimer > 0) {
                            --this.stateTimer;
                        }
                        else {
                            this.releaseScene();
                            this.gameState = 6;
                            this.subState = 0;
                            this.cursorIndex = 0;
                        }
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 6: {
                        this.repaint();
                        this.serviceRepaints();
                        this.handleInput();
                        break;
                    }
                    case 7: {
                        this.repaint();
                        this.serviceRepaints();
                        this.handleInput();
                        break;
                    }
                    case 8: {
                        // Advances the load step before repainting, so the bar shows the new
                        // count.
                        this.updateCountdown();
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 9: {
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 10: {
                        if (this.stateTimer > 0) {
                            --this.stateTimer;
                        }
                        else {
                            // After 20 title frames play starts with the scene that the load
                            // countdown prepared.
                            this.gameState = 3;
                        }
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 11: {
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                }
                if (this.keyHandled) {
                    this.keyHandled = false;
                }
                if (this.keyWasReleased) {
                    this.keyWasReleased = false;
                }
                this.frameElapsed = System.currentTimeMillis() - this.frameStart;
                // A frame that took 30 ms sleeps 80 ms; one that took 110 ms or more starts the
                // next frame at once.
                if (this.frameElapsed >= this.frameInterval) {
                	continue;
                }
                Thread.sleep(this.frameInterval - this.frameElapsed);
            }
        }
        catch (Exception ex) {
            // Also catches an interruption of the sleep; the midlet exit follows below.
            ex.printStackTrace();
            this.repaint();
            this.serviceRepaints();
        }
        // A loop ended by stopThread leaves the exit to whoever stopped it.
        if (this.gameThread != null) {
            this.midlet.exit();
        }
    }
    
    /**
     * Stores the absolute key code, so negative device key codes arrive as the small positive values
     * of keySelect, keyUp and the other key fields, while keypad digits keep their codes KEY_NUM0 to
     * KEY_NUM9. Each new press resets the accepted and released flags for the handshake with
     * keyReleased.
     */
    public void keyPressed(final int n) {
        this.keyPending = true;
        this.lastKeyCode = Math.abs(n);
        this.keyAccepted = false;
        this.keyReleasedFlag = false;
    }
    
    /**
     * If the loop has already accepted this press, releasing ends it now. Otherwise keyPending
     * stays set so the next frame still sees the key, and keyReleasedFlag makes that frame clear
     * it after use.
     */
    public void keyReleased(final int n) {
        if (this.keyAccepted) {
            this.keyPending = false;
        }
        this.keyReleasedFlag = true;
    }
    
    /**
     * Releases the latched key; called once a frame has used a key that has already been released.
     */
    private void clearKeyPressed() {
        this.keyPending = false;
    }
    
    /**
     * run calls this only in states 6 and 7, where every path clears keyPending, so a held key
     * acts once per press in menus.
     */
    private void handleInput() {
        if (this.keyPending) {
            switch (this.gameState) {
                case 0: {
                    this.keyPending = false;
                    break;
                }
                case 1: {
                    this.keyPending = false;
                    break;
                }
                case 2: {
                    this.keyPending = false;
                    break;
                }
                case 4: {
                    this.keyPending = false;
                    break;
                }
                case 5: {
                    this.keyPending = false;
                    break;
                }
                case 6: {
                    switch (this.subState) {
                        case 0: {
                            // Left and right cycle through entries 0 to 4 and wrap at both ends:
                            // left from 0 goes to 4.
                            if (this.lastKeyCode == Canvas.KEY_NUM4 || this.lastKeyCode == this.keyLeft) {
                                if (this.cursorIndex > 0) {
                                    --this.cursorIndex;
                                }
                                else {
                                    this.cursorIndex = 4;
                                }
                            }
                            if (this.lastKeyCode == Canvas.KEY_NUM6 || this.lastKeyCode == this.keyRight) {
                                if (this.cursorIndex < 4) {
                                    ++this.cursorIndex;
                                }
                                else {
                                    this.cursorIndex = 0;
                                }
                            }
                            if (this.lastKeyCode == this.keySelect) {
                                switch (this.cursorIndex) {
                                    case 0: {
                                        // The first entry always starts at level 0; the 17-frame
                                        // countdown creates the scene and loads it.
                                        this.gameState = 8;
                                        this.selectedLevel = 0;
                                        this.transitionFrames = 17;
                                        break;
                                    }
                                    case 1: {
                                        this.subState = 1;
                                        break;
                                    }
                                    case 2: {
                                        this.subState = 2;
                                        break;
                                    }
                                    case 3: {
                                        this.subState = 3;
                                        break;
                                    }
                                    case 4: {
                                        this.midlet.exit();
                                        break;
                                    }
                                    case 5: {
                                        this.midlet.exit();
                                        break;
                                    }
                                }
                                break;
                            }
                            break;
                        }
                        case 1: {
                            // Up and down keep selectedLevel between 0 and unlockedLevel, so
                            // locked rows cannot be chosen.
                            if ((this.lastKeyCode == Canvas.KEY_NUM2 || this.lastKeyCode == this.keyUp) && this.selectedLevel > 0) {
                                --this.selectedLevel;
                            }
                            if ((this.lastKeyCode == Canvas.KEY_NUM8 || this.lastKeyCode == this.keyDown) && this.selectedLevel < this.unlockedLevel) {
                                ++this.selectedLevel;
                            }
                            if (this.lastKeyCode == this.keySelect) {
                                // Loads the level under the marker; selectedLevel is kept as
                                // chosen.
                                this.gameState = 8;
                                this.transitionFrames = 17;
                            }
                            if (this.lastKeyCode == this.keyBack) {
                                this.subState = 0;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            // Both keySelect and keyBack return from this page to the cursor menu.
                            if (this.lastKeyCode == this.keySelect || this.lastKeyCode == this.keyBack) {
                                this.subState = 0;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (this.lastKeyCode == this.keySelect || this.lastKeyCode == this.keyBack) {
                                this.subState = 0;
                                break;
                            }
                            break;
                        }
                    }
                    this.keyPending = false;
                    break;
                }
                case 7: {
                    if (this.subState == 0) {
                        // Pause menu entries are indices 8 to 10 and wrap at both ends. keySelect
                        // resumes play, returns to the main menu (which drops the scene), or opens
                        // help.
                        if (this.lastKeyCode == Canvas.KEY_NUM2 || this.lastKeyCode == this.keyUp) {
                            if (this.cursorIndex > 8) {
                                --this.cursorIndex;
                            }
                            else {
                                this.cursorIndex = 10;
                            }
                        }
                        if (this.lastKeyCode == Canvas.KEY_NUM8 || this.lastKeyCode == this.keyDown) {
                            if (this.cursorIndex < 10) {
                                ++this.cursorIndex;
                            }
                            else {
                                this.cursorIndex = 8;
                            }
                        }
                        if (this.lastKeyCode == this.keySelect) {
                            // Reset first so entries 8 and 9 land on the pause menu page; entry 10
                            // overrides it with page 2.
                            this.subState = 0;
                            switch (this.cursorIndex) {
                                case 8: {
                                    this.gameState = 3;
                                    break;
                                }
                                case 9: {
                                    // Returning to the menu drops the scene and reloads the menu
                                    // images that loading nulled.
                                    this.releaseScene();
                                    this.gameState = 6;
                                    this.subState = 0;
                                    this.cursorIndex = 0;
                                    break;
                                }
                                case 10: {
                                    this.subState = 2;
                                    break;
                                }
                            }
                        }
                    }
                    else if (this.subState == 2 && this.lastKeyCode == this.keySelect) {
                        // Only keySelect leaves the pause text page, unlike the main menu's page,
                        // which also takes keyBack.
                        this.subState = 0;
                    }
                    this.keyPending = false;
                    break;
                }
            }
            this.keyPending = false;
        }
        // Marks the press as seen, so a release from now on clears keyPending directly in
        // keyReleased.
        this.keyAccepted = true;
        if (this.keyReleasedFlag) {
            this.clearKeyPressed();
        }
    }
    
    /**
     * Movement keys (digits 1 to 4 and 6 to 9, and the four direction keys) leave keyPending set, so
     * a held key repeats its command every frame. The fire and zero keys clear it, so they act only
     * once per press. keySelect leaves play for the pause menu with the cursor on its first entry
     * (index 8).
     */
    private void handleSceneInput() {
        if (this.keyPending) {
            // keySelect moves to pause, but the mapping chain below still runs; neither select nor
            // back matches a movement code, so scene.inputCommand keeps its previous value for
            // this frame's update.
            if (this.lastKeyCode == this.keySelect) {
                this.keyPending = false;
                this.gameState = 7;
                this.subState = 0;
                this.cursorIndex = 8;
            }
            else if (this.lastKeyCode == this.keyBack) {
                this.keyPending = false;
            }
            // Map keypad and direction key codes to the scene's movement command
            if (this.lastKeyCode == Canvas.KEY_NUM1 || this.lastKeyCode == Canvas.KEY_NUM2 || this.lastKeyCode == this.keyUp) {
                this.scene.inputCommand = this.dirUp;
            }
            else if (this.lastKeyCode == Canvas.KEY_NUM9 || this.lastKeyCode == Canvas.KEY_NUM8 || this.lastKeyCode == this.keyDown) {
                this.scene.inputCommand = this.dirDown;
            }
            else if (this.lastKeyCode == Canvas.KEY_NUM7 || this.lastKeyCode == Canvas.KEY_NUM4 || this.lastKeyCode == this.keyLeft) {
                this.scene.inputCommand = this.dirLeft;
            }
            else if (this.lastKeyCode == Canvas.KEY_NUM3 || this.lastKeyCode == Canvas.KEY_NUM6 || this.lastKeyCode == this.keyRight) {
                this.scene.inputCommand = this.dirRight;
            }
            else if (this.lastKeyCode == Canvas.KEY_NUM5 || this.lastKeyCode == this.keyFire) {
                this.scene.inputCommand = this.dirFire;
                this.keyPending = false;
            }
            else if (this.lastKeyCode == Canvas.KEY_NUM0) {
                this.scene.inputCommand = this.dirNone;
                this.keyPending = false;
            }
            // Same handshake as in handleInput: a key that was already released is cleared once
            // this frame has used it.
            this.keyAccepted = true;
            if (this.keyReleasedFlag) {
                this.clearKeyPressed();
            }
        }
        else {
            // 100 means no key is held
            this.scene.inputCommand = 100;
        }
    }
    
    /**
     * Drops the scene and reloads both menu images, which the load countdown nulled. Without the
     * reload, state 6 would draw a null image and paint's handler would take over.
     */
    private void releaseScene() {
        this.scene = null;
        System.gc();
        Thread.yield();
        this.menuImage = this.loadImage("/menu.png");
        this.cursorImage = this.loadImage("/menu1.png");
    }
    
    /**
     * Runs after scene.update and acts only while still in play, so a press of keySelect this
     * frame skips it. The checks run in order and a later one overrides an earlier gameState. For
     * example, if needsReset is set and worldIndex is 5, level 4 is saved but state 5 wins over
     * the title state 10.
     */
    private void checkSceneEvents() {
        if (this.gameState == 3 && this.scene != null) {
            if (this.scene.needsReset) {
                // The scene's worldIndex becomes the level shown on the title screen and then
                // played.
                this.selectedLevel = this.scene.worldIndex;
                ++this.levelsCleared;
                // Caps the next level at the fifth (index 4), the last entry the level list draws.
                // The saved value is capped the same way in saveLevel.
                if (this.selectedLevel >= 4) {
                    this.selectedLevel = 4;
                }
                // Replaying an earlier level keeps the level already unlocked and saved.
                if (this.selectedLevel > this.unlockedLevel) {
                    this.unlockedLevel = this.selectedLevel;
                }
                // Writes after every cleared level, even when unlockedLevel did not change.
                this.saveLevel(this.unlockedLevel);
                this.gameState = 10;
                this.stateTimer = 20;
                // Drops any held key so it does not carry into the title screen.
                this.keyPending = false;
            }
            // The restart screen lasts 40 frames, then the menu opens through releaseScene.
            if (this.scene.restartPending) {
                this.gameState = 4;
                this.stateTimer = 40;
            }
            if (this.scene.worldIndex >= 5) {
                this.gameState = 5;
                this.stateTimer = 40;
            }
        }
    }
    
    /**
     * Spreads loading across frames so the loading bar can repaint between steps. Starting from
     * 17, frame 16 builds the scene, even frames 14 down to 2 load image sets 0 to 6, odd frames
     * only collect garbage, and frame 1 hands over to the level title. The scene must exist before
     * any loadImageSet step.
     */
    private void updateCountdown() {
        if (this.transitionFrames > 0) {
            switch (this.transitionFrames) {
                case 1: {
                    this.gameState = 10;
                    this.stateTimer = 20;
                    // Tells the new scene which level to start at; this happens only after all
                    // image sets are loaded.
                    this.scene.worldIndex = this.selectedLevel;
                    System.gc();
                    Thread.yield();
                    break;
                }
                case 2: {
                    this.scene.loadImageSet(6);
                    break;
                }
                case 4: {
                    this.scene.loadImageSet(5);
                    break;
                }
                case 6: {
                    this.scene.loadImageSet(4);
                    break;
                }
                case 8: {
                    this.scene.loadImageSet(3);
                    break;
                }
                case 10: {
                    this.scene.loadImageSet(2);
                    break;
                }
                case 12: {
                    this.scene.loadImageSet(1);
                    break;
                }
                case 14: {
                    this.scene.loadImageSet(0);
                    break;
                }
                case 16: {
                    // The menu images are freed before the scene is built, and releaseScene
                    // reloads them later.
                    this.menuImage = null;
                    this.cursorImage = null;
                    this.createScene();
                    break;
                }
                default: {
                    System.gc();
                    Thread.yield();
                    break;
                }
            }
            --this.transitionFrames;
        }
    }

    /**
     * The canvas takes no action when hidden or shown; the loop keeps running.
     */
    public void hideNotify() {}

    public void showNotify() {}
    
    /**
     * Returns null if the image cannot be created and only prints the exception, so callers may
     * receive null.
     */
    private Image loadImage(final String s) {
        Image image = null;
        try {
            image = Image.createImage(s);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }
    
    /**
     * Ensures the store holds record 1, a single byte that saveLevel overwrites. A new store gets
     * it initialised to 0; an existing one's byte is read into levelsCleared. The store is closed
     * in finally on every path, and errors are ignored.
     */
    public void initRecordStore() {
        try {
            this.recordStore = RecordStore.openRecordStore("guiwu", true);
            // The first record added to a new store gets ID 1, the ID that the read below and
            // saveLevel use.
            if (this.recordStore.getNumRecords() <= 0) {
                final byte[] array = new byte[1];
                array[0] = 0;
                this.recordStore.addRecord(array, 0, array.length);
            }
            else {
                // Only the first byte of the record is used.
                this.levelsCleared = this.recordStore.getRecord(1)[0];
            }
        }
        catch (Exception ex) {
        }
        finally {
            try {
                this.recordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Overwrites byte 0 of record 1, the record initRecordStore ensures exists. Any failure,
     * including a missing record, is ignored and nothing is saved.
     */
    public void saveLevel(byte i) {
        try {
            this.recordStore = RecordStore.openRecordStore("guiwu", true);
            final byte[] record = this.recordStore.getRecord(1);
            // Caps the stored value at 4, matching the five-row level list; a value of 5 is stored
            // as 4.
            if (i >= 4) {
                i = 4;
            }
            record[0] = i;
            this.recordStore.setRecord(1, record, 0, record.length);
        }
        catch (Exception ex) {
        }
        finally {
            try {
                // Closing in finally releases the store on both the success and failure paths.
                this.recordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
    }
}
