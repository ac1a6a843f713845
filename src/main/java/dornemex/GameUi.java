/*
 * Runs every menu, prompt and transition screen of the game on a fixed 176 x 208 canvas, drawing
 * through the static GameCanvas.graphics and reading keys with GameCanvas.checkKey. Screens hand
 * control to each other only through GameCanvas2.getInstance().setState: the title starts play in
 * INTRO or MAP, the tab header opens CHARACTER_TAB, the five tab pages switch among themselves or
 * return to MAP, and the fade, flash, awakening and effect screens end in SCRIPT. Party data lives
 * in partyManager; the character and skill pages read it, the item page changes it in place, and
 * the cloth page edits a copy that only applyCloth writes back. Timed screens count update calls
 * in animFrame, frameTimer or saveTimer, so their length follows the caller's frame rate; only the
 * logo screen measures milliseconds.
 */
package dornemex;

import javax.microedition.lcdui.Image;

/**
 * All menu and transition screens of the game, on a fixed 176 x 208 screen. Each screen has a load
 * method that sets its fields, an unload that drops its images and strings, an input or update
 * method and a paint method. Fields such as listX..listH, tabIndex, animFrame, frameTimer and
 * overlay are shared between screens, so each load sets the ones it uses. Every method catches
 * Exception and prints it, so a failure ends only that one call and the game loop goes on.
 */
public final class GameUi {
    /**
     * Backdrop of intro phases 0 and 1; it is centered from its own width, so any image width
     * works.
     */
    private Image bgImage;
    /**
     * Lines handed whole to drawScrollList in intro phase 0, together with introTimer as the
     * running count.
     */
    private String[] introLines;
    /**
     * introTextX and introTextY are both set to 95 by loadIntro and only passed through to
     * drawScrollList.
     */
    private int introTextX;
    private int introTextY;
    /**
     * Frame count of intro phase 0, from 0 up to 340; it goes back to 0 when phase 1 starts.
     */
    private int introTimer;
    /**
     * Short counter shared by the item and cloth flashes, the awakening hold and the save-prompt
     * blink. loadItemsTab, loadClothTab and loadAwakening reset it; loadSavePrompt does not.
     */
    private int frameTimer;
    /**
     * Counts the pause at the end of intro phase 1; phase 0 sets it to 0 on every frame, so the
     * pause always counts from 0.
     */
    private int fadeTimer;
    /**
     * Intro stage: 0 shows the text, 1 opens the black bars over the map view, 2 moves them away
     * and switches to MAP.
     */
    private byte phase;
    /**
     * y of the intro's 80-pixel top bar; it starts at -80 and moves 4 pixels per update call in
     * phases 1 and 2.
     */
    private short panelTop;
    /**
     * Vertical shift used in intro phases 1 and 2: it moves the backdrop and map view in phase 1
     * and the bottom bar in phase 2.
     */
    private short panelOffset;
    /**
     * Strip image of 13-pixel text labels; paintMenu picks a label by clipping to 13 rows and
     * raising the image.
     */
    private Image menuImage;
    /**
     * Sheet of UI pieces used by the title; unloadTitle keeps it, unlike the other title images.
     */
    private Image uiFaceImage;
    private byte menuIndex;
    /**
     * Call counter of the awakening text fade; fadeStep rises when it passes 2, and loadAwakening
     * does not reset it.
     */
    private int animTick;
    /**
     * panelX and panelY anchor the title panel; loadTitle sets them to -18 and 75, which puts the
     * panel frame at (31, 58).
     */
    private int panelX;
    private int panelY;
    /**
     * Title sub-screen: 0 the menu list, 1 sound, 2 help text, 3 credits; paintMenu also has a
     * case 4 that draws quitPrompt.
     */
    private byte menuState;
    /**
     * Read by updateIntro, which skips its volume steps while it is true; set by the title sound
     * page, the system tab and the sound prompt.
     */
    public boolean soundOff;
    private String helpText;
    /**
     * Each line is drawn centered on its own row in credits state 3.
     */
    private String[] creditsLines;
    /**
     * Row offset added to every credits line in paintMenu; the credits handler sets it back to 0.
     */
    private byte creditsScroll;
    /**
     * First help row shown, kept between 0 and helpLines - 5 by the down key; it goes back to 0
     * when help is left.
     */
    private byte helpLine;
    private byte helpLines;
    /**
     * Public flag that loadTitle clears and only the new-game entry sets; continuing a game leaves
     * it false.
     */
    public boolean gameStarted;
    /**
     * Prompt drawn centered on black by paintMenu case 4.
     */
    private String quitPrompt;
    /**
     * Drawn through a 148 x 42 clip at (14, 2) on the title.
     */
    private Image coverImage;
    /**
     * Full-screen title backdrop drawn at (0, 0).
     */
    private Image phenixImage;
    /**
     * Sheet for the sliding tab header; paintTabs shows its rows 62 to 101 in the 40-pixel header.
     */
    private Image headerImage;
    private String[] tabNames;
    /**
     * Vertical offset of the tab header: -30 is hidden, 0 is fully shown; updateTabs moves it by 3
     * per call.
     */
    private byte tabSlide;
    /**
     * Selected tab 0 to 4, shared by all five tab handlers; loadTabs sets it back to 0 each time
     * the menu opens.
     */
    private byte tabIndex;
    /**
     * Left edge of the tab labels, computed only in loadTabs; every tab page uses the value left
     * there.
     */
    private short tabBaseX;
    /**
     * True while the header slides in. A load with tabOpen already true shows the header at once,
     * and handlers clear it before returning to MAP.
     */
    private boolean tabOpen;
    /**
     * tabGapX, tabGapW and tabOffsetY start at 0 and no method here assigns them, so labels sit at
     * tabBaseX + n * (width + 8) and y 9.
     */
    private int tabGapX = 0;
    private int tabGapW = 0;
    private int tabOffsetY = 0;
    /**
     * Sheet for the character page: header, tab bar, icons and soft-key pieces.
     */
    private Image tabIconImage;
    private String[] tabLabels;
    /**
     * listX, listY, listW and listH form the panel of whichever tab loaded last; every tab load
     * sets (0, 25, 176, 183), which fills the screen below the 25-pixel tab bar.
     */
    private short listX;
    private short listY;
    private short listW;
    private short listH;
    /**
     * Entries 0 to 3 are member names chosen by member id, 4 to 9 are row titles, and 10 is the
     * separator drawn between a current and a maximum value.
     */
    private String[] statLabels;
    /**
     * Party slot whose member the tab pages show; party[slotIndex][0] gives the member id used to
     * index stats, sprites and the text tables.
     */
    private byte slotIndex;
    /**
     * Runs 0, 1, 2, 3 and wraps, advanced once per call of handleCharacterInput.
     */
    private byte subIndex;
    /**
     * extraH, extraW and extraY start at 0 and no method here assigns them; the tab paints add
     * them to the bar height, panel y and box sizes.
     */
    private short extraH = 0;
    private short extraW = 0;
    private short extraY = 0;
    private Image refImage;
    /**
     * Strip of 17-pixel item icons; item n is shown by shifting the image 17 * n to the left under
     * a 17 x 17 clip.
     */
    private Image refIcon;
    private String[] itemTabs;
    /**
     * Selected item row 0 to 4, wrapping; loadItemsTab does not reset it, so the page reopens on
     * the last row.
     */
    private byte itemIndex;
    /**
     * One row per item: name, description and price as a decimal string.
     */
    private String[][] items;
    /**
     * Entries 0 to 2 are column titles; 3 and 4 are the two choices of the action bar.
     */
    private String[] itemHeaders;
    /**
     * True while the action bar is open; up and down are ignored then, and left and right pick the
     * action instead of switching tabs.
     */
    private boolean itemActionOn;
    /**
     * Action chosen in the bar: 0 spends money for one more of the item, 1 uses one from stock.
     */
    private byte itemAction;
    /**
     * Set when an action fires on the item or cloth page; the handler clears it after six calls.
     */
    private boolean flashOn;
    /**
     * Draws the selected item row box in the bright color while an action flashes.
     */
    private boolean highlight;
    /**
     * listOffsetY, moveY and moveGap start at 0 and no method here assigns them; the item and
     * skill paints add them to row positions.
     */
    private int listOffsetY = 0;
    private Image systemImage;
    private String[] systemTabs;
    private String[] systemOptions;
    /**
     * Selected system option 0 to 2, wrapping; select opens systemMode optionIndex + 1.
     */
    private byte optionIndex;
    private byte systemMode;
    private String[] systemLabels;
    /**
     * 0 is the left choice, 1 the right; shared by the sound setting and the confirmation, and set
     * back to 0 when help or the confirmation is left.
     */
    private byte confirmIndex;
    private byte textRows;
    /**
     * First help row shown in systemMode 2; reset to 0 when help is left.
     */
    private byte textScroll;
    private String infoText;
    /**
     * Extra y of 2 added only to option text, so the labels sit lower inside their boxes.
     */
    private int infoOffset = 2;
    /**
     * Used where the other tabs use extraH, for the system tab's bar and panel; it starts at 0 and
     * nothing here changes it.
     */
    private int infoRowCount = 0;
    private Image clothImage;
    private String[] clothTabs;
    private String[] clothLabels;
    private String[][] clothDescs;
    /**
     * Selected cloth row 0 to 2, wrapping; it picks the row for undo and upgrade, the selection
     * frame and the description.
     */
    private byte clothRow;
    private byte[] pendingLevels;
    /**
     * Set by any undo or upgrade; applyCloth returns at once while it is false. Only loadClothTab
     * clears it.
     */
    private boolean clothDirty;
    private byte clothDir;
    private int clothMoney;
    /**
     * Fixed layout nudges: clothOffsetX -5 moves the cloth prices left, clothOffsetY 2 moves the
     * cloth caps down, textOffsetX 6 is added to the description position, and menuOffsetY stays
     * 0.
     */
    private short clothOffsetX = -5;
    private short menuOffsetY = 0;
    private short clothOffsetY = 2;
    private short textOffsetX = 6;
    private Image moveImage;
    private String[] moveTabs;
    /**
     * One move list per member id, holding section titles, moves, blank entries and descriptions;
     * loadSkillsTab lays out the indexes.
     */
    private String[][] moveNames;
    /**
     * Cursor row 0 to 5 inside the visible part of the move list.
     */
    private byte moveRow;
    /**
     * How many rows the move list is scrolled, 0 to 5; the entry under the cursor is moveRow +
     * moveScroll.
     */
    private byte moveScroll;
    private int moveY = 0;
    private int moveGap = 0;
    private String[][] dialogText;
    /**
     * dialogX, dialogY, dialogW and dialogH are the box of the choice dialog and the save prompt;
     * both loads set x 20, width 136 and center it vertically.
     */
    private short dialogX;
    private short dialogY;
    private short dialogW;
    private short dialogH;
    /**
     * Public; chosen outside this class before the choice dialog loads. Only value 6 sets
     * maxChoice and draws text.
     */
    public short scriptId;
    /**
     * Public answer of the choice dialog (1-based) and of the save prompt (0 or 1); it keeps its
     * value after the state changes.
     */
    public byte choice;
    private byte maxChoice;
    /**
     * Pixel array drawn over the whole screen by the fade, flash and awakening paints; the updates
     * replace it with a new createOverlay result at each step.
     */
    private int[] overlay;
    private String[] endingLines;
    /**
     * Frame counter shared by the title, awakening, flashes and fades; each load that uses it sets
     * it to 0.
     */
    private short animFrame;
    /**
     * Set when the awakening overlay first reaches its full value; from then on paintAwakening
     * clears the screen to black before the overlay.
     */
    private boolean fadeInDone;
    /**
     * Set when the awakening overlay returns to 0; it stops the plain frame count and starts the
     * text color fade.
     */
    private boolean fadeDone;
    /**
     * fadeR, fadeG and fadeB are the current awakening text color, recomputed each call once
     * fadeDone holds.
     */
    private int fadeR;
    private int fadeG;
    private int fadeB;
    /**
     * startR to endB are the fade's start and end colors; loadAwakening sets black to white.
     */
    private int startR;
    private int startG;
    private int startB;
    private int endR;
    private int endG;
    private int endB;
    /**
     * Step 0 to 5 of the awakening text fade; step 5 is the end color.
     */
    private byte fadeStep;
    /**
     * Public; loadFadeIn and loadFadeOut clear it and updateFadeOut sets it when the screen is
     * fully covered.
     */
    public boolean sceneDone;
    private String endText;
    private String[] saveOptions;
    /**
     * True while the save prompt's white flash is showing in state 0.
     */
    private boolean saveBlink;
    /**
     * Save prompt stage: 0 blinks, 1 waits for the answer.
     */
    private byte saveState;
    /**
     * Calls spent in save prompt state 0; state 1 starts once it passes 20.
     */
    private short saveTimer;
    private String[] soundOptions;
    private Image logoImage1;
    private Image logoImage2;
    /**
     * Which logo is shown: 0 the first, 1 the second.
     */
    private byte logoState;
    /**
     * Time the current logo started, from GameCanvas2.currentTimeMillis().
     */
    private long logoStart;
    
    /**
     * Prepares intro phase 0: timer and bar positions start from fixed values, the flare sprite
     * plays action 8 and the camera is locked while the intro runs. playMusic gets first argument
     * 0 here, and unloadIntro calls it again with 1.
     */
    public final void loadIntro() {
        try {
            this.bgImage = Image.createImage("/res176/bg.png");
            this.introLines = new String[] { "传说中的圣斗士", "是女神雅典娜的守护者", "他们经过难以想象的修炼", "突破了人类的极限", "为了爱和正义", "不知疲倦地战斗着", "而故事", "便从这位梦想成为圣斗士", "名叫星矢的少年开始！" };
            this.introTimer = 0;
            this.introTextX = 95;
            this.introTextY = 95;
            this.phase = 0;
            // -80 puts the 80-pixel top bar fully above the screen at the start of phase 1.
            this.panelTop = -80;
            this.panelOffset = 0;
            // The flare is the shared sprite also used by the effect screen; phase 0 updates it
            // every frame and its last call turns it off.
            GameCanvas2.getInstance().flareSprite.setAction(8);
            GameCanvas2.getInstance().flareSprite.setActive(true);
            // cameraLocked is cleared again when play starts or continues from the title.
            GameCanvas2.getInstance().cameraLocked = true;
            GameCanvas2.getInstance().playMusic((byte)0, (byte)0, (byte)(-1));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Drops the intro image and text and calls playMusic with first argument 1; the volume is left
     * as updateIntro set it.
     */
    public final void unloadIntro() {
        this.bgImage = null;
        this.introLines = null;
        GameCanvas2.getInstance().playMusic((byte)1, (byte)0, (byte)(-1));
    }
    
    /**
     * Advances the intro by one frame. Phase 0 runs the text, phase 1 opens the bars, phase 2
     * moves them off and switches to MAP. Nothing happens while notStarted() holds, and no frame
     * is counted then.
     */
    public final void updateIntro() {
        if (GameCanvas2.notStarted()) {
            return;
        }
        try {
            switch (this.phase) {
                case 0: {
                    // introTimer rises by one per call up to 340; the call after that resets it
                    // and starts phase 1, so phase 0 lasts 341 calls.
                    if (this.introTimer < 340) {
                        ++this.introTimer;
                    }
                    else {
                        this.introTimer = 0;
                        this.phase = 1;
                        GameCanvas2.getInstance().flareSprite.setActive(false);
                    }
                    // In the last ten frames of the text, while soundOff is false, volume drops by 10
                    // per frame and is passed to setVolume, so a value of 100 reaches 0 by the
                    // end. Phase 2 sets it back to 100.
                    if (this.introTimer >= 330 && this.introTimer < 340 && !this.soundOff) {
                        GameCanvas2.getInstance().volume -= 10;
                        GameCanvas2.getInstance().setVolume(GameCanvas2.getInstance().volume);
                    }
                    // Keeps fadeTimer at 0 through phase 0, so the end pause of phase 1 always
                    // counts from 0.
                    this.fadeTimer = 0;
                    // The flare is updated on every phase-0 call, including the one that turns it
                    // off.
                    GameCanvas2.getInstance().flareSprite.update(false);
                    break;
                }
                case 1: {
                    // panelTop rises by 4 from -80 and reaches -8 after 18 calls; after that each
                    // call only counts fadeTimer, and once it passes 10, that is after 11 more
                    // calls, phase 2 starts with panelOffset back at 0.
                    if (this.panelTop >= -8) {
                        if (++this.fadeTimer > 10) {
                            this.panelTop = -8;
                            this.phase = 2;
                            this.panelOffset = 0;
                        }
                        return;
                    }
                    this.panelTop += 4;
                    // panelOffset falls by 4 per call to -60, 15 calls, and is then held; the
                    // backdrop is drawn at this y, so it rises 60 pixels while the bars open.
                    if (this.panelOffset <= -60) {
                        this.panelOffset = -60;
                    }
                    else {
                        this.panelOffset -= 4;
                    }
                    break;
                }
                case 2: {
                    // Both moves run together: panelTop goes from -8 to -60 in 13 calls and
                    // panelOffset from 0 to 60 in 15, and the state switches only when both have
                    // arrived, on the 15th call.
                    if (this.panelTop > -60) {
                        this.panelTop -= 4;
                    }
                    if (this.panelOffset < 60) {
                        this.panelOffset += 4;
                    }
                    if (this.panelTop <= -60 && this.panelOffset >= 60) {
                        GameCanvas2.getInstance().setState(GameCanvas2.MAP, true);
                        GameCanvas2.getInstance().volume = 100;
                    }
                    return;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Draws the intro for its phase. Phase 0 shows the backdrop and text on black; phases 1 and 2
     * draw the map view, tiles and world map, with a black bar above and below it, the gap between
     * them set by panelTop and panelOffset.
     */
    public final void paintIntro() {
        try {
            switch (this.phase) {
                case 0: {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 176, 208);
                    if (this.bgImage != null) {
                        // 176 - width >> 1 parses as (176 - width) >> 1, because shift binds
                        // looser than minus, and so centers the image; anchor 20 is TOP | LEFT in
                        // MIDP Graphics.
                        GameCanvas.graphics.drawImage(this.bgImage, 176 - this.bgImage.getWidth() >> 1, 30, 20);
                    }
                    if (this.introLines != null) {
                        // introTimer is passed on every frame, so the text drawing follows the
                        // count that updateIntro advances.
                        GameCanvas2.drawScrollList(GameCanvas.graphics, this.introLines, 0, this.introTextX, 176, this.introTextY, this.introTimer, 25, 0, 0, 0, 255, 255, 255);
                    }
                    break;
                }
                case 1: {
                    GameCanvas.graphics.setColor(11059199);
                    GameCanvas.graphics.fillRect(0, 0, 176, 208);
                    // The map view is shifted down by 40 + panelOffset but never by less than 0:
                    // panelOffset 0 gives 40, -20 gives 20, and from -40 on it gives 0. The same
                    // amount is taken off after drawing, because translate adds to the current
                    // origin and all later drawing would stay shifted.
                    GameCanvas.graphics.translate(0, (40 + this.panelOffset < 0) ? 0 : (40 + this.panelOffset));
                    // Phase 1 passes 48 and 0 where phase 2 passes cameraX and cameraY.
                    GameCanvas2.getInstance().drawTiles(GameCanvas.graphics, 48, 0, 176, 208);
                    GameCanvas2.getInstance().drawWorldMap();
                    GameCanvas.graphics.translate(0, -((40 + this.panelOffset < 0) ? 0 : (40 + this.panelOffset)));
                    GameCanvas.graphics.setClip(0, 0, 176, 208);
                    if (this.bgImage != null) {
                        GameCanvas.graphics.drawImage(this.bgImage, 176 - this.bgImage.getWidth() >> 1, this.panelOffset, 20);
                    }
                    GameCanvas.graphics.setColor(0);
                    // The top bar covers panelTop to panelTop + 80 and the bottom bar starts at
                    // panelTop + 150, leaving a 70-pixel window: rows 0 to 69 at panelTop -80,
                    // rows 72 to 141 at -8.
                    GameCanvas.graphics.fillRect(0, this.panelTop, 176, 80);
                    GameCanvas.graphics.fillRect(0, 70 + (this.panelTop + 80), 176, 208);
                    break;
                }
                case 2: {
                    GameCanvas.graphics.setColor(11059199);
                    GameCanvas.graphics.fillRect(0, 0, 176, 208);
                    GameCanvas.graphics.setClip(0, 0, 176, 208);
                    GameCanvas2.getInstance().drawTiles(GameCanvas.graphics, GameCanvas2.getInstance().cameraX, GameCanvas2.getInstance().cameraY, 176, 208);
                    GameCanvas2.getInstance().drawWorldMap();
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, this.panelTop, 176, 80);
                    // Here the bottom bar follows panelOffset instead: it starts at y 150 and at
                    // panelOffset 60 begins at 210, below the 208-pixel screen, while the top
                    // bar's lower edge rises from 72 to 20.
                    GameCanvas.graphics.fillRect(0, 150 + this.panelOffset, 176, 208);
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Loads the four title images and resets the menu to its first entry in state 0, with help at
     * the top. animFrame starts again at 0, so the bottom-left soft-key icon appears only after 18
     * input calls.
     */
    public final void loadTitle() {
        try {
            this.uiFaceImage = Image.createImage("/res176/uiFace.png");
            this.menuImage = Image.createImage("/res176/menu.png");
            this.phenixImage = Image.createImage("/res176/phenix1.png");
            this.coverImage = Image.createImage("/res176/coverChar.png");
            this.animFrame = 0;
            // With these values the panel frame sits at (31, 58) and the first menu row is clipped
            // from y 71.
            this.panelX = -18;
            this.panelY = 75;
            this.menuIndex = 0;
            this.menuState = 0;
            this.helpLine = 0;
            this.gameStarted = false;
            this.creditsLines = new String[] { "示例互动娱乐公司", "客服电话：000-0000000", "客服信箱：service@publisher.example", "开发厂商：样例游戏工作室" };
            // The same text is used by the system tab's help page; both are drawn by
            // drawWrappedText and contain '*' between sections.
            this.helpText = "游戏简介*这是根据同名经典漫画改编的版权游戏，再现了四位勇敢的青铜圣斗士为保护女神雅典娜与邪恶势力作战的故事。*操作说明*地图界面*上/下/左/右键：四方向移动/切换选项*OK键：对话*左软键：弹出菜单/确定*右软键：返回*战斗界面*上/下/左/右键：切换选择目标/切换选项*OK键：确认攻击/确认选项*1/2/3键：使用轻/中/重三种攻击*应用菜单界面：*角色选项中，5键：切换人物*圣衣选项中，7/9键：取消/升级圣衣";
            this.creditsScroll = 0;
            this.quitPrompt = "是否退出游戏?";
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Drops the title images and texts but keeps uiFaceImage and quitPrompt, which only the next
     * loadTitle reassigns.
     */
    public final void unloadTitle() {
        this.menuImage = null;
        this.helpText = null;
        this.creditsLines = null;
        this.coverImage = null;
        this.phenixImage = null;
    }
    
    /**
     * Handles one frame of title input. In state 0 up and down move menuIndex over six entries
     * with wrap-around, and a select key acts on it: 0 starts a new game on map 0, 1 continues on
     * the stored mapId, 2 to 4 open sound, help and credits, 5 calls release(). States 1 to 3
     * handle those pages and lead back to state 0.
     */
    public final void handleMenuInput() {
        try {
            switch (this.menuState) {
                case 0: {
                    // Counts calls in state 0 only; paintMenu waits for 18 before drawing the
                    // soft-key icon.
                    ++this.animFrame;
                    if (GameCanvas.checkKey(4, false) || GameCanvas.checkKey(512, false)) {
                        // Up wraps from entry 0 to entry 5.
                        this.menuIndex = ((this.menuIndex > 0) ? --this.menuIndex : 5);
                        break;
                    }
                    // A call without a down key goes to the select check, and a call with neither
                    // returns before the down move at the end.
                    if (!GameCanvas.checkKey(8, false) && !GameCanvas.checkKey(32768, false)) {
                        if (!GameCanvas.checkKey(16, false) && !GameCanvas.checkKey(4096, false) && !GameCanvas.checkKey(32, false)) {
                            return;
                        }
                        switch (this.menuIndex) {
                            case 0: {
                                // A new game always starts on map 0, whatever mapId held before.
                                GameCanvas2.getInstance().mapId = 0;
                                if (GameCanvas2.getInstance().mapPath == null) {
                                    GameCanvas2.getInstance().mapPath = new StringBuffer();
                                }
                                else {
                                    GameCanvas2.getInstance().mapPath.setLength(0);
                                }
                                // The map path is /res176/ + mapId + map.bin, for example
                                // /res176/0map.bin here and /res176/21map.bin for map 21. mapPath
                                // is reused rather than building a new StringBuffer on each start.
                                GameCanvas2.getInstance().mapPath.append("/res176/");
                                GameCanvas2.getInstance().mapPath.append(GameCanvas2.getInstance().mapId);
                                GameCanvas2.getInstance().mapPath.append("map.bin");
                                // The map is loaded before partyManager.reset() here, the opposite
                                // order to the continue entry.
                                GameCanvas2.getInstance().loadMap(GameCanvas2.getInstance().mapPath.toString());
                                this.gameStarted = true;
                                GameCanvas2.getInstance().resume();
                                GameCanvas2.getInstance().scriptRunner.advancePc(0, true);
                                GameCanvas2.getInstance().storyFlag = false;
                                GameCanvas2.getInstance().partyManager.reset();
                                // The camera is centered after partyManager.reset(), so it uses the
                                // player position the reset leaves behind.
                                GameCanvas2.getInstance().centerCamera(GameCanvas2.getInstance().partyManager.posX, GameCanvas2.getInstance().partyManager.posY);
                                // A new game goes to INTRO; the three fields below are reset the
                                // same way on both start entries.
                                GameCanvas2.getInstance().setState(GameCanvas2.INTRO, true);
                                GameCanvas2.getInstance().bannerImage = null;
                                GameCanvas2.getInstance().cameraLocked = false;
                                GameCanvas2.getInstance().dialogOpen = false;
                                return;
                            }
                            // Continue. Here partyManager is reset before the map loads, and the
                            // camera is centered after the load.
                            case 1: {
                                // Continue keeps the current mapId, so it loads whatever map
                                // number GameCanvas2 holds at this point.
                                GameCanvas2.getInstance().partyManager.reset();
                                GameCanvas2.getInstance().resume();
                                GameCanvas2.getInstance().scriptRunner.advancePc(0, true);
                                if (GameCanvas2.getInstance().mapPath == null) {
                                    GameCanvas2.getInstance().mapPath = new StringBuffer();
                                }
                                else {
                                    GameCanvas2.getInstance().mapPath.setLength(0);
                                }
                                GameCanvas2.getInstance().mapPath.append("/res176/");
                                GameCanvas2.getInstance().mapPath.append(GameCanvas2.getInstance().mapId);
                                GameCanvas2.getInstance().mapPath.append("map.bin");
                                GameCanvas2.getInstance().loadMap(GameCanvas2.getInstance().mapPath.toString());
                                GameCanvas2.getInstance().centerCamera(GameCanvas2.getInstance().partyManager.posX, GameCanvas2.getInstance().partyManager.posY);
                                byte nextState;
                                // Map 0 goes to INTRO with setFrame(activeIndex, 10, 0, false);
                                // any other map goes to MAP with 0 in place of 10.
                                if (GameCanvas2.getInstance().mapId == 0) {
                                    GameCanvas2.getInstance().partyManager.setFrame(GameCanvas2.getInstance().partyManager.activeIndex, (byte)10, (byte)0, false);
                                    nextState = GameCanvas2.INTRO;
                                }
                                else {
                                    if (GameCanvas2.getInstance().mapId == 21) {
                                        // On map 21, while storyFlag is set, units 9 and 10 are put
                                        // back at fixed positions (266, 114) and (341, 114).
                                        if (GameCanvas2.getInstance().storyFlag) {
                                            final int a = GameCanvas2.getInstance().unitManager.indexOf(9);
                                            GameCanvas2.getInstance().unitManager.posX[a] = 266;
                                            GameCanvas2.getInstance().unitManager.posY[a] = 114;
                                            final int a2 = GameCanvas2.getInstance().unitManager.indexOf(10);
                                            GameCanvas2.getInstance().unitManager.posX[a2] = 341;
                                            GameCanvas2.getInstance().unitManager.posY[a2] = 114;
                                        }
                                    }
                                    else if (GameCanvas2.getInstance().mapId == 25) {
                                        final Sprite sprite = (Sprite)GameCanvas2.getInstance().unitManager.sprites.get(new Short((short)7));
                                        sprite.setActive(false);
                                    }
                                    // From map 10 on, member 0 gets the sprite built from
                                    // resourcePath(5, "player.sprite"), the same expression
                                    // updateWhiteFlash uses at full white.
                                    if (GameCanvas2.getInstance().mapId >= 10) {
                                        GameCanvas2.getInstance().partyManager.sprites[0] = new Sprite(GameCanvas2.getInstance().partyManager.resourcePath(5, "player.sprite"), GameCanvas2.getInstance().partyManager.images[0]);
                                    }
                                    GameCanvas2.getInstance().partyManager.setFrame(GameCanvas2.getInstance().partyManager.activeIndex, (byte)0, (byte)0, false);
                                    nextState = GameCanvas2.MAP;
                                }
                                GameCanvas2.getInstance().setState(nextState, true);
                                GameCanvas2.getInstance().bannerImage = null;
                                GameCanvas2.getInstance().cameraLocked = false;
                                GameCanvas2.getInstance().dialogOpen = false;
                                return;
                            }
                            case 2: {
                                this.menuState = 1;
                                return;
                            }
                            case 3: {
                                this.menuState = 2;
                                return;
                            }
                            case 4: {
                                this.menuState = 3;
                                return;
                            }
                            case 5: {
                                // release() is the only action of entry 5; menuState and menuIndex
                                // are left as they are.
                                GameCanvas2.getInstance().release();
                                break;
                            }
                        }
                        break;
                    }
                    // Down wraps from entry 5 to entry 0.
                    this.menuIndex = ((this.menuIndex < 5) ? ++this.menuIndex : 0);
                    break;
                }
                case 1: {
                    // Keys 1/2048 clear soundOff and keys 2/8192 set it. paintMenu highlights the
                    // left label while soundOff is false and the right one while it is true.
                    if (GameCanvas.checkKey(1, false) || GameCanvas.checkKey(2048, false)) {
                        this.soundOff = false;
                        break;
                    }
                    if (GameCanvas.checkKey(2, false) || GameCanvas.checkKey(8192, false)) {
                        this.soundOff = true;
                        break;
                    }
                    if (GameCanvas.checkKey(16, false) || GameCanvas.checkKey(4096, false) || GameCanvas.checkKey(32, false)) {
                        this.menuState = 0;
                        break;
                    }
                    return;
                }
                case 2: {
                    if (GameCanvas.checkKey(4, false) || GameCanvas.checkKey(512, false)) {
                        // Up stops at 0 instead of wrapping.
                        this.helpLine = ((this.helpLine > 0) ? --this.helpLine : 0);
                        break;
                    }
                    if (GameCanvas.checkKey(8, false) || GameCanvas.checkKey(32768, false)) {
                        // helpLines is what drawWrappedText returned on the last paint, so the
                        // limit follows the text as it was laid out there. Example: a result of 12
                        // allows positions 0 to 7.
                        if (this.helpLine < this.helpLines - 5) {
                            ++this.helpLine;
                        }
                        else {
                            this.helpLine = (byte)(this.helpLines - 5);
                        }
                        break;
                    }
                    // Only key 64 leaves help, and it moves the scroll back to the top for the
                    // next visit.
                    if (!GameCanvas.checkKey(64, false)) {
                        return;
                    }
                    this.helpLine = 0;
                    this.menuState = 0;
                    break;
                }
                case 3: {
                    // Credits react only to key 64, and creditsScroll is reset on the way out.
                    if (GameCanvas.checkKey(64, false)) {
                        this.menuState = 0;
                        this.creditsScroll = 0;
                    }
                    return;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Paints the title for menuState. States 0 and 1 share the backdrop, panel, highlight and six
     * labels, with the sound overlay added in state 1; states 2 and 3 show help and credits in a
     * full-screen panel; state 4 shows quitPrompt on black. Nothing is drawn while noScreens()
     * holds.
     */
    public final void paintMenu() {
        if (GameCanvas2.noScreens()) {
            return;
        }
        try {
            switch (this.menuState) {
                case 0:
                case 1: {
                    GameCanvas.graphics.setClip(0, 0, 176, 208);
                    GameCanvas.graphics.drawImage(this.phenixImage, 0, 0, 20);
                    GameCanvas.graphics.setClip(14, 2, 148, 42);
                    GameCanvas.graphics.drawImage(this.coverImage, 14, 2, 20);
                    // The clip (92, 44, 108, 13) with the image at y -65 shows rows 109 to 121 of
                    // menu.png.
                    GameCanvas.graphics.setClip(92, 44, 108, 13);
                    GameCanvas.graphics.drawImage(this.menuImage, 92, -65, 20);
                    // For the default panelX and panelY this is a 113 x 151 frame at (31, 58).
                    drawPanel(this.uiFaceImage, 4462850, this.panelX + 49, this.panelY - 17, 113, 151, false);
                    GameCanvas.graphics.setClip(0, 0, 176, 208);
                    GameCanvas.graphics.setColor(2412539);
                    // Highlight of entry menuIndex: a 71 x 20 rounded box at y panelY - 7 + 20 *
                    // menuIndex, then one a pixel smaller on each side, so the first color shows
                    // as a one-pixel rim. With panelY 75, entry 2 sits at y 108.
                    GameCanvas.graphics.fillRoundRect(52, this.panelY - 7 + this.menuIndex * 20, 71, 20, 3, 3);
                    GameCanvas.graphics.setColor(16777215);
                    GameCanvas.graphics.fillRoundRect(53, this.panelY - 6 + this.menuIndex * 20, 69, 18, 3, 3);
                    // Entry n's label is a 13-pixel strip of menu.png: the clip starts at panelY -
                    // 4 + 20 * n and the image is raised 13 * n further, so rows 13 * n to 13 * n
                    // + 12 show. Entry 2 clips at y 111 and draws the image at 85, showing rows 26
                    // to 38.
                    for (int n = 0; n < 6; ++n) {
                        GameCanvas.graphics.setClip(57, this.panelY + 10 + n * 20 - 14, 61, 13);
                        GameCanvas.graphics.drawImage(this.menuImage, 57, this.panelY + 10 + n * 20 - 14 - n * 13, 20);
                    }
                    GameCanvas.graphics.setClip(0, 0, 176, 208);
                    // The sound overlay blanks the inner panel, shows menu.png from row 78 as its
                    // title and draws the two choices at x 50 and 120.
                    if (this.menuState == 1) {
                        GameCanvas.graphics.setColor(4462850);
                        GameCanvas.graphics.fillRect(this.panelX + 49 + 5, this.panelY - 14 + 5, 103, 135);
                        GameCanvas.graphics.setClip(69, this.panelY + 20, 38, 13);
                        GameCanvas.graphics.drawImage(this.menuImage, 69, this.panelY - 78 + 20, 20);
                        GameCanvas.graphics.setClip(0, 0, 176, 208);
                        GameCanvas.graphics.setColor(65535);
                        GameCanvas.graphics.drawString("开", 50, this.panelY + 50, 20);
                        GameCanvas.graphics.setColor(16777215);
                        GameCanvas.graphics.drawString("关", 120, this.panelY + 50, 20);
                        if (this.soundOff) {
                            GameCanvas.graphics.setColor(16777215);
                            GameCanvas.graphics.drawString("开", 50, this.panelY + 50, 20);
                            GameCanvas.graphics.setColor(65535);
                            GameCanvas.graphics.drawString("关", 120, this.panelY + 50, 20);
                        }
                    }
                    // The bottom-left icon, the sheet area from (94, 46), appears only once
                    // animFrame reaches 18.
                    if (this.animFrame < 18) {
                        return;
                    }
                    GameCanvas.graphics.setClip(0, 198, 13, 10);
                    GameCanvas.graphics.drawImage(this.uiFaceImage, -94, 152, 20);
                    break;
                }
                case 2: {
                    drawPanel(this.uiFaceImage, 4462850, 0, 0, 176, 208, false);
                    // The value returned is kept as helpLines, which the input handler uses as
                    // the scroll limit.
                    this.helpLines = (byte)GameCanvas2.drawWrappedText(GameCanvas.graphics, this.helpText, GameFonts.font, 16777215, 1, this.helpLine, 10, 10, 156, 188);
                    // Bottom-right icon: the clip (150, 191, 16, 10) over the image placed at (43,
                    // 145) shows the sheet area from (107, 46).
                    GameCanvas.graphics.setClip(150, 191, 16, 10);
                    GameCanvas.graphics.drawImage(this.uiFaceImage, 43, 145, 20);
                    break;
                }
                case 3: {
                    drawPanel(this.uiFaceImage, 4462850, 0, 0, 176, 208, false);
                    GameCanvas.graphics.setClip(10, 10, 156, 188);
                    GameCanvas.graphics.setColor(16777215);
                    // Line n is centered and drawn at y 20 + (n + creditsScroll) * font height, so
                    // raising creditsScroll by one moves every line down a row.
                    for (int n2 = 0; n2 < this.creditsLines.length; ++n2) {
                        GameCanvas.graphics.drawString(this.creditsLines[n2], 176 - GameFonts.font.stringWidth(this.creditsLines[n2]) >> 1, 20 + n2 * GameFonts.font.getHeight() + this.creditsScroll * GameFonts.font.getHeight(), 20);
                    }
                    GameCanvas.graphics.setClip(150, 191, 16, 10);
                    GameCanvas.graphics.drawImage(this.uiFaceImage, 43, 145, 20);
                    break;
                }
                case 4: {
                    GameCanvas.graphics.setClip(0, 0, 176, 208);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 176, 208);
                    GameCanvas.graphics.setColor(16777215);
                    // Centered both ways: x is (176 - width) >> 1 and y is (208 - font height) >>
                    // 1.
                    GameCanvas.graphics.drawString(this.quitPrompt, 176 - GameFonts.font.stringWidth(this.quitPrompt) >> 1, 208 - GameFonts.font.getHeight() >> 1, 20);
                    GameCanvas.graphics.setClip(0, 198, 13, 10);
                    GameCanvas.graphics.drawImage(this.uiFaceImage, -94, 152, 20);
                    GameCanvas.graphics.setClip(150, 191, 16, 10);
                    GameCanvas.graphics.drawImage(this.uiFaceImage, 43, 145, 20);
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Prepares the sliding header that opens the in-game menu. If tabOpen is already true the
     * header shows at once at 0 instead of sliding in from -30. tabIndex always restarts at 0, so
     * the menu opens on the first tab.
     */
    public final void loadTabs() {
        try {
            this.headerImage = Image.createImage("/res176/uiFace.png");
            this.tabNames = new String[] { "角色", "圣衣", "技能", "道具", "系统" };
            this.tabSlide = -30;
            if (this.tabOpen) {
                this.tabSlide = 0;
            }
            this.tabOpen = true;
            this.tabIndex = 0;
            // The label row is taken as ten wide characters plus 8 pixels per label: with
            // wideCharWidth 12 that is 160, so the left edge is (176 - 160) >> 1 = 8.
            this.tabBaseX = (short)(176 - (GameFonts.wideCharWidth * (this.tabNames.length * 2) + 40) >> 1);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Clearing tabOpen means the next loadTabs slides the header in again from -30.
     */
    public final void unloadTabs() {
        this.headerImage = null;
        this.tabNames = null;
        this.tabOpen = false;
    }
    
    /**
     * Slides the header 3 pixels per call: in while tabOpen holds, from -30 to 0 in 10 calls, then
     * clears tabOpen and opens CHARACTER_TAB; out while it is false, down to -30, then returns to
     * MAP.
     */
    public final void updateTabs() {
        try {
            if (this.tabOpen) {
                if (this.tabSlide < 0) {
                    this.tabSlide += 3;
                    return;
                }
                this.tabSlide = 0;
                this.tabOpen = false;
                GameCanvas2.getInstance().setState(GameCanvas2.CHARACTER_TAB, true);
            }
            else {
                if (this.tabSlide > -30) {
                    this.tabSlide -= 3;
                    return;
                }
                this.tabSlide = -30;
                GameCanvas2.getInstance().setState(GameCanvas2.MAP, true);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void paintTabs() {
        try {
            // The 40-pixel clip moves with tabSlide and the image is drawn 62 pixels higher, so
            // the header shows sheet rows 62 to 101 at every slide position.
            GameCanvas.graphics.setClip(0, this.tabSlide, 176, 40);
            GameCanvas.graphics.drawImage(this.headerImage, 0, this.tabSlide - 62, 20);
            GameCanvas.graphics.setClip(0, 0, 176, 208);
            // Labels appear only once the slide has finished; during the slide only the header
            // image moves.
            if (this.tabSlide == 0) {
                GameCanvas.graphics.setColor(4467485);
                GameCanvas.graphics.fillRect(0, 11, 176, 14);
                GameCanvas.graphics.setColor(7566195);
                for (int n = 0; n < this.tabNames.length; ++n) {
                    // Label n sits at tabBaseX + n * (its own width + 8), so labels of equal width
                    // are evenly spaced.
                    GameCanvas.graphics.drawString(this.tabNames[n], this.tabBaseX + this.tabGapX + n * (GameFonts.font.stringWidth(this.tabNames[n]) + 8 + this.tabGapW), this.tabSlide + 9 - this.tabOffsetY, 20);
                }
                GameCanvas.graphics.setColor(16763762);
                // The selected label is drawn again on top in the highlight color.
                GameCanvas.graphics.drawString(this.tabNames[this.tabIndex], this.tabBaseX + this.tabGapX + this.tabIndex * (GameFonts.font.stringWidth(this.tabNames[this.tabIndex]) + 8 + this.tabGapW), this.tabSlide + 9 - this.tabOffsetY, 20);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    // Framed panel built from uiFace tiles; withFooter reserves a 30px bar at the bottom of the screen
    public static void drawPanel(Image image, int color, int x, int y, int width, int height, boolean withFooter) {
        GameCanvas.graphics.setClip(0, 0, 176, 208);
        GameCanvas.graphics.setColor(color);
        // With withFooter the fill stops 30 pixels short, and every edge below uses the same
        // shortened height.
        GameCanvas.graphics.fillRect(x, y, width, height - (withFooter ? 30 : 0));
        // One more edge tile than fits whole; the last is pulled back to width - 19 so it ends
        // flush with the right edge. For width 176: 10 tiles, at 0, 19, ..., 152 and the last at
        // 157, overlapping the one before.
        int columns = width / 19 + 1;
        for (int col = 0; col < columns; col++) {
            // Top and bottom edges use the same 19 x 5 sheet area at (94, 56), with transform
            // codes 0 and 3.
            GameCanvas2.drawRegion(GameCanvas.graphics, image, 94, 56, 19, 5, 0, x + (col == columns - 1 ? width - 19 : col * 19), y, 20);
            GameCanvas2.drawRegion(GameCanvas.graphics, image, 94, 56, 19, 5, 3, x + (col == columns - 1 ? width - 19 : col * 19), y + height - (withFooter ? 30 : 0) - 5, 20);
        }
        // Side tiles 5 x 16 from (155, 30) with codes 0 and 2, stacked the same way; height 183
        // without footer gives 12 rows, the last at 167.
        int rows = (height - (withFooter ? 30 : 0)) / 16 + 1;
        for (int row = 0; row < rows; row++) {
            GameCanvas2.drawRegion(GameCanvas.graphics, image, 155, 30, 5, 16, 0, x, y + (row == rows - 1 ? height - (withFooter ? 30 : 0) - 16 : row * 16), 20);
            GameCanvas2.drawRegion(GameCanvas.graphics, image, 155, 30, 5, 16, 2, x + width - 5, y + (row == rows - 1 ? height - (withFooter ? 30 : 0) - 16 : row * 16), 20);
        }
        // The 14 x 14 corner piece at (141, 30) is drawn last, over the edge tiles, with a
        // different code in each corner.
        GameCanvas2.drawRegion(GameCanvas.graphics, image, 141, 30, 14, 14, 0, x, y, 20);
        GameCanvas2.drawRegion(GameCanvas.graphics, image, 141, 30, 14, 14, 2, x + width - 14, y, 20);
        GameCanvas2.drawRegion(GameCanvas.graphics, image, 141, 30, 14, 14, 1, x, y + height - (withFooter ? 30 : 0) - 14, 20);
        GameCanvas2.drawRegion(GameCanvas.graphics, image, 141, 30, 14, 14, 3, x + width - 14, y + height - (withFooter ? 30 : 0) - 14, 20);
        // The footer band covers y 178 to 207 across the whole screen, whatever x and width were
        // passed.
        if (withFooter) {
            GameCanvas.graphics.setClip(0, 0, 176, 208);
            GameCanvas.graphics.setColor(4139035);
            GameCanvas.graphics.fillRect(0, 178, 176, 30);
            GameCanvas.graphics.setColor(11049479);
            GameCanvas.graphics.drawRect(1, 179, 174, 28);
        }
        // Leaves the clip at the full screen for the caller.
        GameCanvas.graphics.setClip(0, 0, 176, 208);
    }
    
    /**
     * Shows the member in party slot 0 and sets that member's actions and subStates entries and
     * frame to 10, 0 and 10, so its sprite plays in the portrait box. The tab handler puts every
     * filled slot back to 0 when this page is left.
     */
    public final void loadCharacterTab() {
        try {
            this.tabIconImage = Image.createImage("/res176/uiFace.png");
            this.tabLabels = new String[] { "角色", "圣衣", "技能", "道具", "系统" };
            this.statLabels = new String[] { "星矢", "紫龙", "冰河", "阿瞬", "等级", "经验", "生命", "勇气", "防御", "速度", "/" };
            // slotIndex goes back to 0 on every visit here; the item, cloth and skill pages use
            // the value left by this load.
            this.subIndex = 0;
            this.slotIndex = 0;
            GameCanvas2.getInstance().partyManager.actions[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]] = 10;
            GameCanvas2.getInstance().partyManager.subStates[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]] = 0;
            GameCanvas2.getInstance().partyManager.setFrame(GameCanvas2.getInstance().partyManager.party[this.slotIndex][0], (byte)10, (byte)0, false);
            this.listW = 176;
            this.listH = 183;
            this.listX = 0;
            this.listY = 25;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void unloadCharacterTab() {
        this.tabIconImage = null;
        this.tabLabels = null;
        this.statLabels = null;
    }
    
    /**
     * Moves left or right through the five tabs with wrap-around, or back to the map on key 64.
     * Every exit first sets actions, subStates and frame of each filled party slot back to 0,
     * undoing loadCharacterTab. Unless key 64 returned, the shown member's sprite then gets one
     * update.
     */
    public final void handleCharacterInput() {
        try {
            if (this.subIndex < 3) {
                this.subIndex = (byte)(this.subIndex + 1);
            }
            else {
                this.subIndex = 0;
            }
            if (GameCanvas.checkKey(1, false) || GameCanvas.checkKey(2048, false)) {
                // Previous tab: index 0 wraps to tabLabels.length - 1, that is 4.
                this.tabIndex = (byte)(((this.tabIndex > 0) ? this.tabIndex : this.tabLabels.length) - 1);
                // Tab indexes 0 to 4 map to CHARACTER_TAB, CLOTH_TAB, SKILLS_TAB, ITEMS_TAB and
                // SYSTEM_TAB; each tab handler repeats this table, so a change in tab order has to
                // be made in all of them.
                switch (this.tabIndex) {
                    case 0: {
                        GameCanvas2.getInstance().setState(GameCanvas2.CHARACTER_TAB, true);
                        break;
                    }
                    case 1: {
                        GameCanvas2.getInstance().setState(GameCanvas2.CLOTH_TAB, true);
                        break;
                    }
                    case 2: {
                        GameCanvas2.getInstance().setState(GameCanvas2.SKILLS_TAB, true);
                        break;
                    }
                    case 3: {
                        GameCanvas2.getInstance().setState(GameCanvas2.ITEMS_TAB, true);
                        break;
                    }
                    case 4: {
                        GameCanvas2.getInstance().setState(GameCanvas2.SYSTEM_TAB, true);
                        break;
                    }
                }
                // Slots holding -1 are empty and skipped, since -1 cannot index actions.
                for (int n = 0; n < GameCanvas2.getInstance().partyManager.party.length; ++n) {
                    if (GameCanvas2.getInstance().partyManager.party[n][0] != -1) {
                        GameCanvas2.getInstance().partyManager.actions[GameCanvas2.getInstance().partyManager.party[n][0]] = 0;
                        GameCanvas2.getInstance().partyManager.subStates[GameCanvas2.getInstance().partyManager.party[n][0]] = 0;
                        GameCanvas2.getInstance().partyManager.setFrame(GameCanvas2.getInstance().partyManager.party[n][0], (byte)0, (byte)0, false);
                    }
                }
            }
            else if (GameCanvas.checkKey(2, false) || GameCanvas.checkKey(8192, false)) {
                this.tabIndex = (byte)((this.tabIndex < this.tabLabels.length - 1) ? (this.tabIndex + 1) : 0);
                switch (this.tabIndex) {
                    case 0: {
                        GameCanvas2.getInstance().setState(GameCanvas2.CHARACTER_TAB, true);
                        break;
                    }
                    case 1: {
                        GameCanvas2.getInstance().setState(GameCanvas2.CLOTH_TAB, true);
                        break;
                    }
                    case 2: {
                        GameCanvas2.getInstance().setState(GameCanvas2.SKILLS_TAB, true);
                        break;
                    }
                    case 3: {
                        GameCanvas2.getInstance().setState(GameCanvas2.ITEMS_TAB, true);
                        break;
                    }
                    case 4: {
                        GameCanvas2.getInstance().setState(GameCanvas2.SYSTEM_TAB, true);
                        break;
                    }
                }
                for (int n2 = 0; n2 < GameCanvas2.getInstance().partyManager.party.length; ++n2) {
                    if (GameCanvas2.getInstance().partyManager.party[n2][0] != -1) {
                        GameCanvas2.getInstance().partyManager.actions[GameCanvas2.getInstance().partyManager.party[n2][0]] = 0;
                        GameCanvas2.getInstance().partyManager.subStates[GameCanvas2.getInstance().partyManager.party[n2][0]] = 0;
                        GameCanvas2.getInstance().partyManager.setFrame(GameCanvas2.getInstance().partyManager.party[n2][0], (byte)0, (byte)0, false);
                    }
                }
            }
            else if (GameCanvas.checkKey(64, false)) {
                // Clearing tabOpen makes the next loadTabs slide the header in again.
                this.tabOpen = false;
                GameCanvas2.getInstance().setState(GameCanvas2.MAP, true);
                for (int n3 = 0; n3 < GameCanvas2.getInstance().partyManager.party.length; ++n3) {
                    if (GameCanvas2.getInstance().partyManager.party[n3][0] != -1) {
                        GameCanvas2.getInstance().partyManager.actions[GameCanvas2.getInstance().partyManager.party[n3][0]] = 0;
                        GameCanvas2.getInstance().partyManager.subStates[GameCanvas2.getInstance().partyManager.party[n3][0]] = 0;
                        GameCanvas2.getInstance().partyManager.setFrame(GameCanvas2.getInstance().partyManager.party[n3][0], (byte)0, (byte)0, false);
                    }
                }
                return;
            }
            // Also runs after a tab switch, because only key 64 returns early.
            GameCanvas2.getInstance().partyManager.sprites[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]].update(false);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Paints the character page: header and tab labels with the first one highlighted, then the
     * panel with the member's sprite, name and stat rows, each number right-aligned at listX +
     * listW - 21. For a current/maximum pair the maximum is right-aligned, the separator goes
     * before it and the current value before that. Nothing is drawn while noScreens() holds.
     */
    public final void paintCharacterTab() {
        if (GameCanvas2.noScreens()) {
            return;
        }
        try {
            GameCanvas.graphics.setClip(0, 0, 176, 40);
            GameCanvas.graphics.drawImage(this.tabIconImage, 0, -62, 20);
            GameCanvas.graphics.setClip(0, 0, 176, 208);
            GameCanvas.graphics.setColor(4467485);
            GameCanvas.graphics.fillRect(0, 11, 176, 14 + this.extraH);
            GameCanvas.graphics.setColor(7566195);
            for (int n = 0; n < this.tabLabels.length; ++n) {
                GameCanvas.graphics.drawString(this.tabLabels[n], this.tabBaseX + this.tabGapX + n * (GameFonts.font.stringWidth(this.tabLabels[n]) + 8 + this.tabGapW), 9 - this.tabOffsetY, 20);
            }
            GameCanvas.graphics.setColor(16763762);
            GameCanvas.graphics.drawString(this.tabLabels[0], this.tabBaseX + this.tabGapX, 9 - this.tabOffsetY, 20);
            drawPanel(this.tabIconImage, 4462850, this.listX, this.listY + this.extraH, this.listW, this.listH + this.extraH, false);
            GameCanvas.graphics.setColor(7231311);
            // A 46 x 46 portrait frame at (7, 32); the sprite is painted at (31, 74) in the same
            // space.
            GameCanvas.graphics.drawRect(this.listX + 7, this.listY + 7 + this.extraH, 46, 46);
            if (GameCanvas2.getInstance().partyManager.sprites[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]] != null) {
                GameCanvas2.getInstance().partyManager.sprites[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]].paint(GameCanvas.graphics, this.listX + 31, this.listY + 49 + this.extraH);
            }
            GameCanvas.graphics.setColor(7231311);
            // Three wide boxes at y 32, 52 and 72 for the name and statLabels 4 and 5, then four
            // pairs from y 102 in 20-pixel steps: a 60-wide title box on the left and a 100-wide
            // value box on the right.
            GameCanvas.graphics.fillRect(this.listX + 59, this.listY + this.extraH + 7, 110 + this.extraW, 18 + this.extraY);
            GameCanvas.graphics.fillRect(this.listX + 59, this.listY + this.extraH + 27, 110 + this.extraW, 18 + this.extraY);
            GameCanvas.graphics.fillRect(this.listX + 59, this.listY + this.extraH + 47, 110 + this.extraW, 18 + this.extraY);
            GameCanvas.graphics.fillRect(this.listX + 7, this.listY + this.extraH + 77, 60, 18 + this.extraY);
            GameCanvas.graphics.fillRect(this.listX + 7, this.listY + this.extraH + 97, 60, 18 + this.extraY);
            GameCanvas.graphics.fillRect(this.listX + 7, this.listY + this.extraH + 117, 60, 18 + this.extraY);
            GameCanvas.graphics.fillRect(this.listX + 7, this.listY + this.extraH + 137, 60, 18 + this.extraY);
            GameCanvas.graphics.fillRect(this.listX + 69, this.listY + this.extraH + 77, 100 + this.extraW, 18 + this.extraY);
            GameCanvas.graphics.fillRect(this.listX + 69, this.listY + this.extraH + 97, 100 + this.extraW, 18 + this.extraY);
            GameCanvas.graphics.fillRect(this.listX + 69, this.listY + this.extraH + 117, 100 + this.extraW, 18 + this.extraY);
            GameCanvas.graphics.fillRect(this.listX + 69, this.listY + this.extraH + 137, 100 + this.extraW, 18 + this.extraY);
            GameCanvas.graphics.setColor(16777215);
            // The name is picked by member id from statLabels 0 to 3.
            GameCanvas.graphics.drawString(this.statLabels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]], this.listX + 98, this.listY + 8 + this.extraH, 20);
            GameCanvas.graphics.drawString(this.statLabels[4], this.listX + 62, this.listY + 28 + this.extraH, 20);
            GameCanvas.graphics.drawString(this.statLabels[5], this.listX + 62, this.listY + 48 + this.extraH, 20);
            GameCanvas.graphics.drawString(this.statLabels[6], this.listX + 29, this.listY + 78 + this.extraH, 20);
            GameCanvas.graphics.drawString(this.statLabels[7], this.listX + 29, this.listY + 98 + this.extraH, 20);
            GameCanvas.graphics.drawString(this.statLabels[8], this.listX + 29, this.listY + 118 + this.extraH, 20);
            GameCanvas.graphics.drawString(this.statLabels[9], this.listX + 29, this.listY + 138 + this.extraH, 20);
            // Each stat icon is a 17 x 17 piece of the sheet from (73 + 17 * k, 30), for k = 0 to
            // 3 from the top row down; the clip stays put and the image is shifted left.
            GameCanvas.graphics.setClip(this.listX + 8, this.listY + 78 + this.extraH, 17, 17);
            GameCanvas.graphics.drawImage(this.tabIconImage, this.listX - 65, this.listY + 78 - 30 + this.extraH, 20);
            GameCanvas.graphics.setClip(this.listX + 8, this.listY + 98 + this.extraH, 17, 17);
            GameCanvas.graphics.drawImage(this.tabIconImage, this.listX - 65 - 17, this.listY + 98 - 30 + this.extraH, 20);
            GameCanvas.graphics.setClip(this.listX + 8, this.listY + 118 + this.extraH, 17, 17);
            GameCanvas.graphics.drawImage(this.tabIconImage, this.listX - 65 - 34, this.listY + 118 - 30 + this.extraH, 20);
            GameCanvas.graphics.setClip(this.listX + 8, this.listY + 138 + this.extraH, 17, 17);
            GameCanvas.graphics.drawImage(this.tabIconImage, this.listX - 65 - 51, this.listY + 138 - 30 + this.extraH, 20);
            // Money icon: the 20 x 16 clip at (listX + 43, listY + 159) over the image at (listX -
            // 117, listY + 129) shows sheet area (160, 30).
            GameCanvas.graphics.setClip(this.listX + 43, this.listY + 159 + this.extraY + this.extraY + this.extraH, 20, 16);
            GameCanvas.graphics.drawImage(this.tabIconImage, this.listX - 117, this.listY + 129 + this.extraH + this.extraY + this.extraY, 20);
            GameCanvas.graphics.setClip(0, 0, 176, 208);
            GameCanvas.graphics.setColor(16777215);
            // Row values by stat index: stats[4] on the first small row, then stats[5] / stats[6],
            // then beside statLabels 6 to 9 stats[0] / stats[1], stats[8], stats[9] and stats[12].
            GameCanvas.graphics.drawString(String.valueOf(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][4]), this.listX + this.listW - 21 - GameFonts.font.stringWidth(String.valueOf(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][4])), this.listY + 28 + this.extraH, 20);
            GameCanvas.graphics.drawString(String.valueOf(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][6]), this.listX + this.listW - 21 - GameFonts.font.stringWidth(String.valueOf(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][6])), this.listY + 48 + this.extraH, 20);
            GameCanvas.graphics.drawString(this.statLabels[10], this.listX + this.listW - 21 - GameFonts.font.stringWidth(this.statLabels[10]) - GameFonts.font.stringWidth(String.valueOf(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][6])), this.listY + 48 + this.extraH, 20);
            // Example with 6-pixel digits and a 6-pixel separator: stats[6] = 1200 goes at 155 -
            // 24 = 131, the separator at 125 and stats[5] = 300 at 107.
            GameCanvas.graphics.drawString(String.valueOf(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][5]), this.listX + this.listW - 21 - GameFonts.font.stringWidth(this.statLabels[10]) - GameFonts.font.stringWidth(String.valueOf(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][6])) - GameFonts.font.stringWidth(String.valueOf(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][5])), this.listY + 48 + this.extraH, 20);
            GameCanvas.graphics.drawString(String.valueOf(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listX + this.listW - 21 - GameFonts.font.stringWidth(String.valueOf(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1])), this.listY + 78 + this.extraH, 20);
            GameCanvas.graphics.drawString(this.statLabels[10], this.listX + this.listW - 21 - GameFonts.font.stringWidth(this.statLabels[10]) - GameFonts.font.stringWidth(String.valueOf(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1])), this.listY + 78 + this.extraH, 20);
            GameCanvas.graphics.drawString(String.valueOf(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0]), this.listX + this.listW - 21 - GameFonts.font.stringWidth(this.statLabels[10]) - GameFonts.font.stringWidth(String.valueOf(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1])) - GameFonts.font.stringWidth(String.valueOf(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0])), this.listY + 78 + this.extraH, 20);
            GameCanvas.graphics.drawString(String.valueOf(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][8]), this.listX + this.listW - 21 - GameFonts.font.stringWidth(String.valueOf(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][8])), this.listY + 98 + this.extraH, 20);
            GameCanvas.graphics.drawString(String.valueOf(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][9]), this.listX + this.listW - 21 - GameFonts.font.stringWidth(String.valueOf(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][9])), this.listY + 118 + this.extraH, 20);
            GameCanvas.graphics.drawString(String.valueOf(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][12]), this.listX + this.listW - 21 - GameFonts.font.stringWidth(String.valueOf(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][12])), this.listY + 138 + this.extraH, 20);
            // Money is right-aligned at listX + listW - 36, 15 pixels left of the stat column.
            GameCanvas.graphics.drawString(String.valueOf(GameCanvas2.getInstance().partyManager.money), this.listX + this.listW - 36 - GameFonts.font.stringWidth(String.valueOf(GameCanvas2.getInstance().partyManager.money)), this.listY + 159 + this.extraH + this.extraY, 20);
            // Bottom-right icon: with menuOffsetY 0 the clip is at y 193 and the image at 147,
            // showing the same sheet area from (107, 46) as on the title.
            GameCanvas.graphics.setClip(150, this.listY + this.listH - 15 + this.menuOffsetY + this.menuOffsetY, 16, 10);
            GameCanvas.graphics.drawImage(this.tabIconImage, 43, this.listY + this.listH - 61 + this.menuOffsetY + this.menuOffsetY, 20);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Prepares the shop and stock page; itemIndex is kept from the last visit, while the action
     * bar, flash and highlight start off.
     */
    public final void loadItemsTab() {
        try {
            this.refImage = Image.createImage("/res176/uiFace.png");
            this.itemTabs = new String[] { "角色", "圣衣", "技能", "道具", "系统" };
            this.itemHeaders = new String[] { "名称", "持有数量", "价格", "购买", "使用" };
            // The price is parsed with Integer.parseInt on every purchase, so it has to hold a
            // plain decimal number.
            this.items = new String[][] { { "生命之尘", "恢复单体250生命", "15" }, { "生命碎片", "恢复单体500生命", "40" }, { "生命结晶", "恢复单体1000生命", "100" }, { "非时香果", "小宇宙增加至100", "100" }, { "女神之泪", "复活,恢复15%生命", "50" } };
            this.itemActionOn = false;
            this.itemAction = 0;
            this.refIcon = Image.createImage("/res176/reficon.png");
            this.listW = 176;
            this.listH = 183;
            this.listX = 0;
            this.listY = 25;
            this.flashOn = false;
            this.frameTimer = 0;
            this.highlight = false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void unloadItemsTab() {
        this.refImage = null;
        this.itemTabs = null;
        this.items = null;
        this.itemHeaders = null;
        this.refIcon = null;
    }
    
    /**
     * Handles the item list and its action bar. With the bar closed, left and right switch tabs,
     * up and down move through the five rows with wrap-around and a select key opens the bar; with
     * it open, left and right pick buy or use and a select key applies it to the row. Key 64
     * closes the bar, or leaves for the map when it is closed.
     */
    public final void handleItemsInput() {
        try {
            if (GameCanvas.checkKey(1, false) || GameCanvas.checkKey(2048, false)) {
                if (this.itemActionOn) {
                    // Left only moves from the right choice to the left one; it never wraps.
                    if (this.itemAction == 1) {
                        this.itemAction = 0;
                    }
                }
                else {
                    this.tabIndex = (byte)(((this.tabIndex > 0) ? this.tabIndex : this.itemTabs.length) - 1);
                    // Same tab table as handleCharacterInput, but this page does not reset the
                    // party sprites on leaving.
                    switch (this.tabIndex) {
                        case 0: {
                            GameCanvas2.getInstance().setState(GameCanvas2.CHARACTER_TAB, true);
                            break;
                        }
                        case 1: {
                            GameCanvas2.getInstance().setState(GameCanvas2.CLOTH_TAB, true);
                            break;
                        }
                        case 2: {
                            GameCanvas2.getInstance().setState(GameCanvas2.SKILLS_TAB, true);
                            break;
                        }
                        case 3: {
                            GameCanvas2.getInstance().setState(GameCanvas2.ITEMS_TAB, true);
                            break;
                        }
                        case 4: {
                            GameCanvas2.getInstance().setState(GameCanvas2.SYSTEM_TAB, true);
                            break;
                        }
                    }
                }
            }
            else if (GameCanvas.checkKey(2, false) || GameCanvas.checkKey(8192, false)) {
                if (this.itemActionOn) {
                    if (this.itemAction == 0) {
                        this.itemAction = 1;
                    }
                }
                else {
                    this.tabIndex = (byte)((this.tabIndex < this.itemTabs.length - 1) ? (this.tabIndex + 1) : 0);
                    switch (this.tabIndex) {
                        case 0: {
                            GameCanvas2.getInstance().setState(GameCanvas2.CHARACTER_TAB, true);
                            break;
                        }
                        case 1: {
                            GameCanvas2.getInstance().setState(GameCanvas2.CLOTH_TAB, true);
                            break;
                        }
                        case 2: {
                            GameCanvas2.getInstance().setState(GameCanvas2.SKILLS_TAB, true);
                            break;
                        }
                        case 3: {
                            GameCanvas2.getInstance().setState(GameCanvas2.ITEMS_TAB, true);
                            break;
                        }
                        case 4: {
                            GameCanvas2.getInstance().setState(GameCanvas2.SYSTEM_TAB, true);
                            break;
                        }
                    }
                }
            }
            else if (GameCanvas.checkKey(4, false) || GameCanvas.checkKey(512, false)) {
                // Rows move only while the bar is closed, so an action always applies to the row
                // that opened the bar.
                if (!this.itemActionOn) {
                    if (this.itemIndex > 0) {
                        --this.itemIndex;
                    }
                    else {
                        this.itemIndex = (byte)(this.items.length - 1);
                    }
                }
            }
            else if (GameCanvas.checkKey(8, false) || GameCanvas.checkKey(32768, false)) {
                if (!this.itemActionOn) {
                    if (this.itemIndex < this.items.length - 1) {
                        ++this.itemIndex;
                    }
                    else {
                        this.itemIndex = 0;
                    }
                }
            }
            else if (!this.itemActionOn && (GameCanvas.checkKey(4096, false) || GameCanvas.checkKey(16, false) || GameCanvas.checkKey(32, false))) {
                this.itemActionOn = true;
            }
            else if (this.itemActionOn && (GameCanvas.checkKey(32, false) || GameCanvas.checkKey(4096, false) || GameCanvas.checkKey(16, false))) {
                // Starts the flash; the bright row box and the open bar stay up until frameTimer
                // passes 5.
                if (!this.flashOn) {
                    this.highlight = (this.flashOn = true);
                }
                if (this.itemActionOn) {
                    if (this.itemAction == 0) {
                        // Buying needs money of at least the price: with 40, item 1 at price 40 is
                        // bought and money drops to 0, while item 2 at 100 changes nothing.
                        if (GameCanvas2.getInstance().partyManager.money >= Integer.parseInt(this.items[this.itemIndex][2])) {
                            GameCanvas2.getInstance().partyManager.itemCounts[this.itemIndex]++;
                            GameCanvas2.getInstance().partyManager.money -= Integer.parseInt(this.items[this.itemIndex][2]);
                        }
                        if (GameCanvas2.getInstance().partyManager.money <= 0) {
                            GameCanvas2.getInstance().partyManager.money = 0;
                        }
                    }
                    else if (GameCanvas2.getInstance().partyManager.itemCounts[this.itemIndex] > 0) {
                        GameCanvas2.getInstance().partyManager.itemCounts[this.itemIndex]--;
                        switch (this.itemIndex) {
                            case 0: {
                                // Items 0 to 2 add life only while stats[0] is below stats[1], and
                                // the clamp below cuts the excess: life 900 of 1000 with item 1
                                // gives 1400, cut to 1000.
                                if (GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0] < GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]) {
                                    GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0] += 250;
                                }
                                break;
                            }
                            case 1: {
                                if (GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0] < GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]) {
                                    GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0] += 500;
                                }
                                break;
                            }
                            case 2: {
                                if (GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0] < GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]) {
                                    GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0] += 1000;
                                }
                                break;
                            }
                            case 3: {
                                // Item 3 sets stats[2] (cosmo) to its maximum, stats[14].
                                GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][2] = GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][14];
                                break;
                            }
                            case 4: {
                                // Sets life to 15% of the maximum, replacing the current value
                                // even when it was higher; integer division drops the rest, so a
                                // maximum of 999 gives 149.
                                GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0] = (short)(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1] * 15 / 100);
                                break;
                            }
                        }
                        if (GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0] >= GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]) {
                            GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0] = GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1];
                        }
                    }
                }
            }
            else if (GameCanvas.checkKey(64, false)) {
                if (this.itemActionOn) {
                    this.itemActionOn = false;
                }
                else {
                    this.tabOpen = false;
                    GameCanvas2.getInstance().setState(GameCanvas2.MAP, true);
                }
            }
            // frameTimer counts from the select call, and the sixth call clears flash, highlight
            // and bar together, so the bar closes by itself after each buy or use.
            if (this.flashOn && ++this.frameTimer > 5) {
                this.frameTimer = 0;
                this.flashOn = (this.itemActionOn = (this.highlight = false));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Paints the item page with the fourth tab highlighted: column titles, five rows of icon,
     * name, stock and price, the money line and the selected item's description. The list is drawn
     * 22 pixels higher through translate, which is undone before the description and the action
     * bar.
     */
    public final void paintItemsTab() {
        try {
            GameCanvas.graphics.setClip(0, 0, 176, 40);
            GameCanvas.graphics.drawImage(this.refImage, 0, -62, 20);
            GameCanvas.graphics.setClip(0, 0, 176, 208);
            GameCanvas.graphics.setColor(4467485);
            GameCanvas.graphics.fillRect(0, 11, 176, 14 + this.extraH);
            GameCanvas.graphics.setColor(7566195);
            for (int n = 0; n < this.itemTabs.length; ++n) {
                GameCanvas.graphics.drawString(this.itemTabs[n], this.tabBaseX + this.tabGapX + n * (GameFonts.font.stringWidth(this.itemTabs[n]) + 8 + this.tabGapW), 9 - this.tabOffsetY, 20);
            }
            GameCanvas.graphics.setColor(16763762);
            GameCanvas.graphics.drawString(this.itemTabs[3], this.tabBaseX + this.tabGapX + 3 * (GameFonts.font.stringWidth(this.itemTabs[3]) + 8 + this.tabGapW), 9 - this.tabOffsetY, 20);
            // The footer variant leaves y 178 to 207 for the description and the action bar.
            drawPanel(this.refImage, 4462850, this.listX, this.listY + this.extraH, this.listW, this.listH + this.extraH, true);
            GameCanvas.graphics.translate(0, -22);
            if (this.highlight) {
                GameCanvas.graphics.setColor(16777215);
            }
            else {
                GameCanvas.graphics.setColor(7231311);
            }
            // The row box starts at x 12 and is listX + listW - 24 = 152 wide; row i is at listY +
            // 45 + i * font height before the 22-pixel shift, so row 0 lands at y 48 on screen.
            GameCanvas.graphics.fillRect(this.listX + 12, this.listY + 45 + this.itemIndex * GameFonts.font.getHeight() + this.listOffsetY, this.listX + this.listW - 24, GameFonts.font.getHeight());
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawString(this.itemHeaders[0], this.listX + 12, this.listY + 25 + this.listOffsetY, 20);
            // The stock title is centered in the panel and the price title right-aligned 12 pixels
            // from the right edge.
            GameCanvas.graphics.drawString(this.itemHeaders[1], this.listX + (this.listW - GameFonts.font.stringWidth(this.itemHeaders[1]) >> 1), this.listY + 25 + this.listOffsetY, 20);
            GameCanvas.graphics.drawString(this.itemHeaders[2], this.listX + this.listW - GameFonts.font.stringWidth(this.itemHeaders[2]) - 12, this.listY + 25 + this.listOffsetY, 20);
            for (int n2 = 0; n2 < this.items.length; ++n2) {
                // Row n's icon is the n-th 17-pixel piece of reficon.png, shown through a 17 x 17
                // clip.
                GameCanvas.graphics.setClip(this.listX + 12, this.listY + 45 + n2 * GameFonts.font.getHeight() + this.listOffsetY, 17, 17);
                GameCanvas.graphics.drawImage(this.refIcon, this.listX + 12 - n2 * 17, this.listY + 45 + n2 * GameFonts.font.getHeight() + this.listOffsetY, 20);
                GameCanvas.graphics.setClip(0, 0, 176, 208);
                GameCanvas.graphics.drawString(this.items[n2][0], this.listX + 29, this.listY + 45 + n2 * GameFonts.font.getHeight() + this.listOffsetY, 20);
                // Stock numbers are centered and then moved 17 pixels right.
                GameCanvas.graphics.drawString(String.valueOf(GameCanvas2.getInstance().partyManager.itemCounts[n2]), this.listX + 17 + (this.listW - GameFonts.font.stringWidth(String.valueOf(GameCanvas2.getInstance().partyManager.itemCounts[n2])) >> 1), this.listY + 45 + n2 * GameFonts.font.getHeight() + this.listOffsetY, 20);
                GameCanvas.graphics.drawString(this.items[n2][2], this.listX + this.listW - GameFonts.font.stringWidth(this.items[n2][2]) - 12, this.listY + 45 + n2 * GameFonts.font.getHeight() + this.listOffsetY, 20);
            }
            // The selected row's name, count and price are drawn again in the highlight color over
            // the white ones.
            GameCanvas.graphics.setColor(16764018);
            GameCanvas.graphics.drawString(this.items[this.itemIndex][0], this.listX + 29, this.listY + 45 + this.itemIndex * GameFonts.font.getHeight() + this.listOffsetY, 20);
            GameCanvas.graphics.drawString(String.valueOf(GameCanvas2.getInstance().partyManager.itemCounts[this.itemIndex]), this.listX + 17 + (this.listW - GameFonts.font.stringWidth(String.valueOf(GameCanvas2.getInstance().partyManager.itemCounts[this.itemIndex])) >> 1), this.listY + 45 + this.itemIndex * GameFonts.font.getHeight() + this.listOffsetY, 20);
            GameCanvas.graphics.drawString(this.items[this.itemIndex][2], this.listX + this.listW - GameFonts.font.stringWidth(this.items[this.itemIndex][2]) - 12, this.listY + 45 + this.itemIndex * GameFonts.font.getHeight() + this.listOffsetY, 20);
            // Money icon from sheet area (160, 30), with the amount right-aligned 12 pixels from
            // the edge.
            GameCanvas.graphics.setClip(this.listX + 43, this.listY + 137 + this.listOffsetY + this.listOffsetY, 20, 16);
            GameCanvas.graphics.drawImage(this.refImage, this.listX - 117, this.listY + 107 + this.listOffsetY + this.listOffsetY, 20);
            GameCanvas.graphics.setClip(0, 0, 176, 208);
            GameCanvas.graphics.drawString(String.valueOf(GameCanvas2.getInstance().partyManager.money), this.listX + this.listW - 12 - GameFonts.font.stringWidth(String.valueOf(GameCanvas2.getInstance().partyManager.money)), this.listY + 137 + this.listOffsetY + this.listOffsetY, 20);
            GameCanvas.graphics.translate(0, 22);
            GameCanvas.graphics.setClip(0, 0, 176, 208);
            // Drawn after the translate is undone, so its coordinates are plain screen positions.
            GameCanvas2.drawWrappedText(GameCanvas.graphics, this.items[this.itemIndex][1], GameFonts.font, 16777215, 0, 0, 2, 173 + this.textOffsetX, 172, 50);
            // The bar covers the footer with a new fill over (2, 178, 172, 30) and puts the two
            // actions at 30 + (60 - w) >> 1 and 86 + (60 - w) >> 1, both with w the width of
            // itemHeaders[3]; with w = 24 they sit at x 48 and 104.
            if (this.itemActionOn) {
                GameCanvas.graphics.setColor(4139035);
                GameCanvas.graphics.fillRect(2, 178, 172, 30);
                GameCanvas.graphics.setClip(0, 0, 176, 208);
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawString(this.itemHeaders[3], 30 + (60 - GameFonts.font.stringWidth(this.itemHeaders[3]) >> 1), 180, 20);
                GameCanvas.graphics.drawString(this.itemHeaders[4], 86 + (60 - GameFonts.font.stringWidth(this.itemHeaders[3]) >> 1), 180, 20);
                GameCanvas.graphics.setColor(16764018);
                // The chosen action is drawn again in the highlight color.
                if (this.itemAction == 0) {
                    GameCanvas.graphics.drawString(this.itemHeaders[3], 30 + (60 - GameFonts.font.stringWidth(this.itemHeaders[3]) >> 1), 180, 20);
                }
                else {
                    GameCanvas.graphics.drawString(this.itemHeaders[4], 86 + (60 - GameFonts.font.stringWidth(this.itemHeaders[3]) >> 1), 180, 20);
                }
            }
            // Soft-key icons at y listY + listH - 45 = 163, above the footer band: left from sheet
            // area (94, 46), right from (107, 46).
            GameCanvas.graphics.setClip(this.listX + 13, this.listY + this.listH - 45 + this.listOffsetY + this.listOffsetY, 13, 10);
            GameCanvas.graphics.drawImage(this.refImage, this.listX + 13 - 94, this.listY + this.listH - 91 + this.listOffsetY + this.listOffsetY, 20);
            GameCanvas.graphics.setClip(150, this.listY + this.listH - 45 + this.listOffsetY + this.listOffsetY, 16, 10);
            GameCanvas.graphics.drawImage(this.refImage, 43, this.listY + this.listH - 91 + this.listOffsetY + this.listOffsetY, 20);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * System tab. systemMode 0 is the option list. Mode 1 is the sound setting, mode 2 the help
     * text, and mode 3 a yes/no confirmation that leads to state 5.
     */
    public final void loadSystemTab() {
        try {
            this.systemImage = Image.createImage("/res176/uiFace.png");
            this.systemTabs = new String[] { "角色", "圣衣", "技能", "道具", "系统" };
            this.systemOptions = new String[] { "游戏设置", "游戏帮助", "返回主菜单" };
            // Each visit opens on the option list, with the first option selected and help at the
            // top.
            this.optionIndex = 0;
            this.systemMode = 0;
            // Indexes used by paintSystemTab: 0–2 are titles, 3/4 the choices of the confirmation,
            // and 5/6 those of the sound setting.
            this.systemLabels = new String[] { "保存游戏", "返回主菜单", "声音开关", "是", "否", "开", "关" };
            this.confirmIndex = 0;
            this.textScroll = 0;
            // Same text as the title's help page.
            this.infoText = "游戏简介*这是根据同名经典漫画改编的版权游戏，再现了四位勇敢的青铜圣斗士为保护女神雅典娜与邪恶势力作战的故事。*操作说明*地图界面*上/下/左/右键：四方向移动/切换选项*OK键：对话*左软键：弹出菜单/确定*右软键：返回*战斗界面*上/下/左/右键：切换选择目标/切换选项*OK键：确认攻击/确认选项*1/2/3键：使用轻/中/重三种攻击*应用菜单界面：*角色选项中，5键：切换人物*圣衣选项中，7/9键：取消/升级圣衣";
            this.listW = 176;
            this.listH = 183;
            this.listX = 0;
            this.listY = 25;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void unloadSystemTab() {
        this.systemImage = null;
        this.systemTabs = null;
        this.systemOptions = null;
        this.systemLabels = null;
        this.infoText = null;
    }
    
    /**
     * Input for the system tab, dispatched on systemMode.
     */
    public final void handleSystemInput() {
        try {
            switch (this.systemMode) {
                case 0: {
                    // Mode 0: left and right switch tabs with wrap-around, using the same table as
                    // the other tab handlers.
                    if (GameCanvas.checkKey(1, false) || GameCanvas.checkKey(2048, false)) {
                        this.tabIndex = (byte)(((this.tabIndex > 0) ? this.tabIndex : this.systemTabs.length) - 1);
                        switch (this.tabIndex) {
                            case 0: {
                                GameCanvas2.getInstance().setState(GameCanvas2.CHARACTER_TAB, true);
                                break;
                            }
                            case 1: {
                                GameCanvas2.getInstance().setState(GameCanvas2.CLOTH_TAB, true);
                                break;
                            }
                            case 2: {
                                GameCanvas2.getInstance().setState(GameCanvas2.SKILLS_TAB, true);
                                break;
                            }
                            case 3: {
                                GameCanvas2.getInstance().setState(GameCanvas2.ITEMS_TAB, true);
                                break;
                            }
                            case 4: {
                                GameCanvas2.getInstance().setState(GameCanvas2.SYSTEM_TAB, true);
                                break;
                            }
                        }
                        break;
                    }
                    if (GameCanvas.checkKey(2, false) || GameCanvas.checkKey(8192, false)) {
                        this.tabIndex = (byte)((this.tabIndex < this.systemTabs.length - 1) ? (this.tabIndex + 1) : 0);
                        switch (this.tabIndex) {
                            case 0: {
                                GameCanvas2.getInstance().setState(GameCanvas2.CHARACTER_TAB, true);
                                break;
                            }
                            case 1: {
                                GameCanvas2.getInstance().setState(GameCanvas2.CLOTH_TAB, true);
                                break;
                            }
                            case 2: {
                                GameCanvas2.getInstance().setState(GameCanvas2.SKILLS_TAB, true);
                                break;
                            }
                            case 3: {
                                GameCanvas2.getInstance().setState(GameCanvas2.ITEMS_TAB, true);
                                break;
                            }
                            case 4: {
                                GameCanvas2.getInstance().setState(GameCanvas2.SYSTEM_TAB, true);
                                break;
                            }
                        }
                        break;
                    }
                    // Up and down wrap through the three options.
                    if (GameCanvas.checkKey(4, false) || GameCanvas.checkKey(512, false)) {
                        if (this.optionIndex > 0) {
                            --this.optionIndex;
                        }
                        else {
                            this.optionIndex = (byte)(this.systemOptions.length - 1);
                        }
                        break;
                    }
                    if (GameCanvas.checkKey(8, false) || GameCanvas.checkKey(32768, false)) {
                        if (this.optionIndex < this.systemOptions.length - 1) {
                            ++this.optionIndex;
                        }
                        else {
                            this.optionIndex = 0;
                        }
                        break;
                    }
                    if (GameCanvas.checkKey(4096, false) || GameCanvas.checkKey(16, false) || GameCanvas.checkKey(32, false)) {
                        // Option n opens mode n + 1: sound, help or the confirmation.
                        switch (this.optionIndex) {
                            case 0: {
                                this.systemMode = 1;
                                break;
                            }
                            case 1: {
                                this.systemMode = 2;
                                break;
                            }
                            case 2: {
                                this.systemMode = 3;
                                break;
                            }
                        }
                        break;
                    }
                    if (GameCanvas.checkKey(64, false)) {
                        this.tabOpen = false;
                        GameCanvas2.getInstance().setState(GameCanvas2.MAP, true);
                        break;
                    }
                    return;
                }
                case 1: {
                    // The sound setting changes soundOff at once. Select and key 64 both just
                    // return to the list.
                    if (GameCanvas.checkKey(1, false) || GameCanvas.checkKey(2048, false)) {
                        // confirmIndex follows the key, so the box drawn by paintSystemTab moves
                        // with soundOff.
                        if (this.confirmIndex == 1) {
                            this.confirmIndex = 0;
                        }
                        this.soundOff = false;
                        break;
                    }
                    if (GameCanvas.checkKey(2, false) || GameCanvas.checkKey(8192, false)) {
                        if (this.confirmIndex == 0) {
                            this.confirmIndex = 1;
                        }
                        this.soundOff = true;
                        break;
                    }
                    if (GameCanvas.checkKey(4096, false) || GameCanvas.checkKey(16, false) || GameCanvas.checkKey(32, false)) {
                        this.systemMode = 0;
                        break;
                    }
                    if (GameCanvas.checkKey(64, false)) {
                        this.systemMode = 0;
                        break;
                    }
                    return;
                }
                case 2: {
                    if (GameCanvas.checkKey(4, false) || GameCanvas.checkKey(512, false)) {
                        // Up stops at 0.
                        this.textScroll = (this.textScroll > 0) ? --this.textScroll : 0;
                        break;
                    }
                    if (GameCanvas.checkKey(8, false) || GameCanvas.checkKey(32768, false)) {
                        // Down stops at textRows - 2; with textRows 12 the last start row is 10.
                        this.textScroll = (byte)((this.textScroll < this.textRows - 2) ? (this.textScroll + 1) : (this.textRows - 2));
                        break;
                    }
                    if (!GameCanvas.checkKey(64, false)) {
                        return;
                    }
                    // Leaving help resets the scroll and confirmIndex, so the sound page and the
                    // confirmation next open on the left choice.
                    this.textScroll = 0;
                    this.systemMode = 0;
                    this.confirmIndex = 0;
                    break;
                }
                case 3: {
                    // Left and right only move the box; select acts on it.
                    if (GameCanvas.checkKey(1, false) || GameCanvas.checkKey(2048, false)) {
                        if (this.confirmIndex == 1) {
                            this.confirmIndex = 0;
                        }
                        return;
                    }
                    if (GameCanvas.checkKey(2, false) || GameCanvas.checkKey(8192, false)) {
                        if (this.confirmIndex == 0) {
                            this.confirmIndex = 1;
                        }
                        return;
                    }
                    if (GameCanvas.checkKey(4096, false) || GameCanvas.checkKey(16, false) || GameCanvas.checkKey(32, false)) {
                        // Only the left choice, confirmIndex 0, goes to TITLE; both choices then
                        // return to mode 0 with the box on the left.
                        if (this.confirmIndex == 0) {
                            GameCanvas2.getInstance().setState(GameCanvas2.TITLE, true);
                        }
                        this.systemMode = 0;
                        this.confirmIndex = 0;
                        break;
                    }
                    if (GameCanvas.checkKey(64, false)) {
                        this.systemMode = 0;
                        this.confirmIndex = 0;
                    }
                    return;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Paints the system tab for the current systemMode.
     */
    public final void paintSystemTab() {
        try {
            GameCanvas.graphics.setClip(0, 0, 176, 40);
            GameCanvas.graphics.drawImage(this.systemImage, 0, -62, 20);
            GameCanvas.graphics.setClip(0, 0, 176, 208);
            GameCanvas.graphics.setColor(4467485);
            // infoRowCount takes the place of extraH on this page.
            GameCanvas.graphics.fillRect(0, 11, 176, 14 + this.infoRowCount);
            GameCanvas.graphics.setColor(7566195);
            for (int n = 0; n < this.systemTabs.length; ++n) {
                GameCanvas.graphics.drawString(this.systemTabs[n], this.tabBaseX + this.tabGapX + n * (GameFonts.font.stringWidth(this.systemTabs[n]) + 8 + this.tabGapW), 9 - this.tabOffsetY, 20);
            }
            GameCanvas.graphics.setClip(0, 0, 176, 208);
            GameCanvas.graphics.setColor(16763762);
            // The fifth label is always the one highlighted on this page.
            GameCanvas.graphics.drawString(this.systemTabs[4], this.tabBaseX + this.tabGapX + 4 * (GameFonts.font.stringWidth(this.systemTabs[4]) + 8 + this.tabGapW), 9 - this.tabOffsetY, 20);
            drawPanel(this.systemImage, 4462850, this.listX, this.listY + this.infoRowCount, this.listW, this.listH + this.infoRowCount, false);
            switch (this.systemMode) {
                case 0: {
                    GameCanvas.graphics.setColor(10321005);
                    // All option boxes are sized from the width of the first option: the backing
                    // box is that width + 40 and each option box that width + 30, centered in the
                    // panel. The block top is listY + (listH - (3 * font height + 50)) >> 1; with
                    // font height 14 that is 25 + 45 = 70.
                    GameCanvas.graphics.fillRect(this.listX + (this.listW - GameFonts.font.stringWidth(this.systemOptions[0]) - 40 >> 1), this.listY + (this.listH - (GameFonts.font.getHeight() * 3 + 50) >> 1), 40 + GameFonts.font.stringWidth(this.systemOptions[0]), GameFonts.font.getHeight() * 3 + 40);
                    GameCanvas.graphics.setColor(16777215);
                    // Four fills per option, nested one pixel apart, make a bevelled box; options
                    // are font height + 11 apart.
                    for (int n2 = 0; n2 < this.systemOptions.length; ++n2) {
                        GameCanvas.graphics.setColor(5714469);
                        GameCanvas.graphics.fillRect(this.listX + (this.listW - GameFonts.font.stringWidth(this.systemOptions[0]) - 30 >> 1), this.listY + 5 + (this.listH - (GameFonts.font.getHeight() * 3 + 50) >> 1) + n2 * (GameFonts.font.getHeight() + 11), 30 + GameFonts.font.stringWidth(this.systemOptions[0]), GameFonts.font.getHeight() + 6);
                        GameCanvas.graphics.setColor(10915976);
                        GameCanvas.graphics.fillRect(this.listX + (this.listW - GameFonts.font.stringWidth(this.systemOptions[0]) - 30 >> 1) + 1, this.listY + 6 + (this.listH - (GameFonts.font.getHeight() * 3 + 50) >> 1) + n2 * (GameFonts.font.getHeight() + 11), 28 + GameFonts.font.stringWidth(this.systemOptions[0]), GameFonts.font.getHeight() + 4);
                        GameCanvas.graphics.setColor(6572865);
                        GameCanvas.graphics.fillRect(this.listX + (this.listW - GameFonts.font.stringWidth(this.systemOptions[0]) - 30 >> 1) + 2, this.listY + 7 + (this.listH - (GameFonts.font.getHeight() * 3 + 50) >> 1) + n2 * (GameFonts.font.getHeight() + 11), 28 + GameFonts.font.stringWidth(this.systemOptions[0]), GameFonts.font.getHeight() + 4);
                        GameCanvas.graphics.setColor(7231311);
                        GameCanvas.graphics.fillRect(this.listX + (this.listW - GameFonts.font.stringWidth(this.systemOptions[0]) - 30 >> 1) + 2, this.listY + 7 + (this.listH - (GameFonts.font.getHeight() * 3 + 50) >> 1) + n2 * (GameFonts.font.getHeight() + 11), 26 + GameFonts.font.stringWidth(this.systemOptions[0]), GameFonts.font.getHeight() + 2);
                        GameCanvas.graphics.setColor(16777215);
                        // Option text is centered with a 6-pixel nudge to the right and infoOffset
                        // downward.
                        GameCanvas.graphics.drawString(this.systemOptions[n2], this.listX + (this.listW - GameFonts.font.stringWidth(this.systemOptions[n2]) - 10 >> 1) + 6, this.listY + 8 + (this.listH - (GameFonts.font.getHeight() * 3 + 50) >> 1) + n2 * (GameFonts.font.getHeight() + 11) + this.infoOffset, 20);
                    }
                    GameCanvas.graphics.setColor(16764018);
                    GameCanvas.graphics.drawString(this.systemOptions[this.optionIndex], this.listX + (this.listW - GameFonts.font.stringWidth(this.systemOptions[this.optionIndex]) - 10 >> 1) + 6, this.listY + 8 + (this.listH - (GameFonts.font.getHeight() * 3 + 50) >> 1) + this.optionIndex * (GameFonts.font.getHeight() + 11) + this.infoOffset, 20);
                    // Arrows from sheet area (84, 46), 10 x 11, drawn either side of the selected
                    // option with transform codes 2 and 0.
                    GameCanvas2.drawRegion(GameCanvas.graphics, this.systemImage, 84, 46, 10, 11, 2, this.listX + (this.listW - GameFonts.font.stringWidth(this.systemOptions[this.optionIndex]) - 20 >> 1) - 2, this.listY + 8 + (this.listH - (GameFonts.font.getHeight() * 3 + 50) >> 1) + this.optionIndex * (GameFonts.font.getHeight() + 11) + 4, 20);
                    GameCanvas2.drawRegion(GameCanvas.graphics, this.systemImage, 84, 46, 10, 11, 0, this.listX + (this.listW - GameFonts.font.stringWidth(this.systemOptions[this.optionIndex]) - 20 >> 1) + (GameFonts.font.stringWidth(this.systemOptions[this.optionIndex]) + 15) - 2, this.listY + 8 + (this.listH - (GameFonts.font.getHeight() * 3 + 50) >> 1) + this.optionIndex * (GameFonts.font.getHeight() + 11) + 4, 20);
                    GameCanvas.graphics.setClip(this.listX + 13, this.listY + this.listH - 15 + this.menuOffsetY + this.menuOffsetY, 13, 10);
                    GameCanvas.graphics.drawImage(this.systemImage, this.listX + 13 - 94, this.listY + this.listH - 61 + this.menuOffsetY + this.menuOffsetY, 20);
                    GameCanvas.graphics.setClip(150, this.listY + this.listH - 15 + this.menuOffsetY + this.menuOffsetY, 16, 10);
                    GameCanvas.graphics.drawImage(this.systemImage, 43, this.listY + this.listH - 61 + this.menuOffsetY + this.menuOffsetY, 20);
                    break;
                }
                case 1: {
                    GameCanvas.graphics.setColor(7231311);
                    int boxX;
                    // Mode 1: the box goes under the left choice for confirmIndex 0 and under the
                    // right one for 1; both choices sit 20 pixels outside the centered title.
                    if (this.confirmIndex == 0) {
                        boxX = (176 - GameFonts.font.stringWidth(this.systemLabels[0]) >> 1) - GameFonts.font.stringWidth(this.systemLabels[3]) - 20;
                    }
                    else {
                        boxX = (176 - GameFonts.font.stringWidth(this.systemLabels[0]) >> 1) + GameFonts.font.stringWidth(this.systemLabels[0]) + 20;
                    }
                    GameCanvas.graphics.fillRect(boxX, this.listY + 60, GameFonts.font.stringWidth(this.systemLabels[3]), GameFonts.font.getHeight());
                    GameCanvas.graphics.setColor(16777215);
                    GameCanvas.graphics.drawString(this.systemLabels[2], 176 - GameFonts.font.stringWidth(this.systemLabels[2]) >> 1, this.listY + 20, 20);
                    GameCanvas.graphics.drawString(this.systemLabels[5], (176 - GameFonts.font.stringWidth(this.systemLabels[2]) >> 1) - GameFonts.font.stringWidth(this.systemLabels[3]) - 20, this.listY + 60, 20);
                    GameCanvas.graphics.drawString(this.systemLabels[6], (176 - GameFonts.font.stringWidth(this.systemLabels[2]) >> 1) + GameFonts.font.stringWidth(this.systemLabels[2]) + 20, this.listY + 60, 20);
                    GameCanvas.graphics.setClip(this.listX + 13, this.listY + this.listH - 15 + this.menuOffsetY + this.menuOffsetY, 13, 10);
                    GameCanvas.graphics.drawImage(this.systemImage, this.listX + 13 - 94, this.listY + this.listH - 61 + this.menuOffsetY + this.menuOffsetY, 20);
                    GameCanvas.graphics.setClip(150, this.listY + this.listH - 15 + this.menuOffsetY + this.menuOffsetY, 16, 10);
                    GameCanvas.graphics.drawImage(this.systemImage, 43, this.listY + this.listH - 61 + this.menuOffsetY + this.menuOffsetY, 20);
                    break;
                }
                case 2: {
                    // The returned row count becomes textRows, the scroll limit used by
                    // handleSystemInput.
                    this.textRows = (byte)GameCanvas2.drawWrappedText(GameCanvas.graphics, this.infoText, GameFonts.font, 16777215, 1, this.textScroll, this.listX + 15, this.listY + 25, this.listW - 30, this.listH - 50);
                    GameCanvas.graphics.setClip(150, this.listY + this.listH - 15 + this.menuOffsetY + this.menuOffsetY, 16, 10);
                    GameCanvas.graphics.drawImage(this.systemImage, 43, this.listY + this.listH - 61 + this.menuOffsetY + this.menuOffsetY, 20);
                    break;
                }
                case 3: {
                    // Mode 3 uses the same layout with systemLabels 1, 3 and 4.
                    GameCanvas.graphics.setColor(7231311);
                    int boxX;
                    if (this.confirmIndex == 0) {
                        boxX = (176 - GameFonts.font.stringWidth(this.systemLabels[1]) >> 1) - GameFonts.font.stringWidth(this.systemLabels[3]) - 20;
                    }
                    else {
                        boxX = (176 - GameFonts.font.stringWidth(this.systemLabels[1]) >> 1) + GameFonts.font.stringWidth(this.systemLabels[1]) + 20;
                    }
                    GameCanvas.graphics.fillRect(boxX, this.listY + 60, GameFonts.font.stringWidth(this.systemLabels[3]), GameFonts.font.getHeight());
                    GameCanvas.graphics.setColor(16777215);
                    GameCanvas.graphics.drawString(this.systemLabels[1], 176 - GameFonts.font.stringWidth(this.systemLabels[1]) >> 1, this.listY + 20, 20);
                    GameCanvas.graphics.drawString(this.systemLabels[3], (176 - GameFonts.font.stringWidth(this.systemLabels[1]) >> 1) - GameFonts.font.stringWidth(this.systemLabels[3]) - 20, this.listY + 60, 20);
                    GameCanvas.graphics.drawString(this.systemLabels[4], (176 - GameFonts.font.stringWidth(this.systemLabels[1]) >> 1) + GameFonts.font.stringWidth(this.systemLabels[1]) + 20, this.listY + 60, 20);
                    GameCanvas.graphics.setClip(this.listX + 13, this.listY + this.listH - 15 + this.menuOffsetY + this.menuOffsetY, 13, 10);
                    GameCanvas.graphics.drawImage(this.systemImage, this.listX + 13 - 94, this.listY + this.listH - 61 + this.menuOffsetY + this.menuOffsetY, 20);
                    GameCanvas.graphics.setClip(150, this.listY + this.listH - 15 + this.menuOffsetY + this.menuOffsetY, 16, 10);
                    GameCanvas.graphics.drawImage(this.systemImage, 43, this.listY + this.listH - 61 + this.menuOffsetY + this.menuOffsetY, 20);
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Cloth tab. Reads the member's three owned cloth levels into pending values and copies money.
     * Nothing in partyManager changes until applyCloth() runs.
     */
    public final void loadClothTab() {
        try {
            this.clothImage = Image.createImage("/res176/uiFace.png");
            Image.createImage("/res176/hp.png");
            this.clothTabs = new String[] { "角色", "圣衣", "技能", "道具", "系统" };
            this.clothLabels = new String[] { "金钱", "/", "7", "9", "撤销", "升级" };
            this.clothDescs = new String[][] { { "天马圣衣", "强韧", "截击", "激怒", "获得额外的生命值", "攻击能减少对方行动力", "受到攻击时获得小宇宙" } };
            this.pendingLevels = new byte[3];
            this.pendingLevels[0] = GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0];
            this.pendingLevels[1] = GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][2];
            this.pendingLevels[2] = GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][4];
            // pendingLevels holds the pending levels 1-based: an owned level of -1 shows as 0, and
            // level 0 shows as 1. In clothLevels the even entries (0, 2, 4) are the owned levels
            // of the three rows and the odd entries (1, 3, 5) are their caps.
            ++this.pendingLevels[0];
            ++this.pendingLevels[1];
            ++this.pendingLevels[2];
            // Upgrades spend this copy, and only applyCloth() writes it back to money. Leaving with key
            // 64 therefore discards both the pending levels and the spending.
            this.clothMoney = GameCanvas2.getInstance().partyManager.money;
            this.listW = 176;
            this.listH = 183;
            this.listX = 0;
            this.listY = 25;
            // Each visit starts on row 0 with nothing pending, so applyCloth does nothing until an
            // undo or upgrade.
            this.clothRow = 0;
            this.clothDir = 0;
            this.clothDirty = false;
            this.flashOn = false;
            this.frameTimer = 0;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void unloadClothTab() {
        this.clothImage = null;
        this.clothTabs = null;
        this.clothLabels = null;
        this.clothDescs = null;
        this.pendingLevels = null;
    }
    
    /**
     * Handles the cloth page: left and right commit pending changes and switch tabs, up and down
     * pick one of three rows with wrap-around, keys 16384 and 65536 undo or buy one level of the
     * selected row against clothMoney, a select key commits and leaves for the map, and key 64
     * leaves without committing.
     */
    public final void handleClothInput() {
        try {
            if (GameCanvas.checkKey(1, false) || GameCanvas.checkKey(2048, false)) {
                // Pending cloth levels are committed before the tab changes, because the other
                // tabs show stats and money straight from partyManager.
                this.applyCloth();
                this.tabIndex = (byte)(((this.tabIndex > 0) ? this.tabIndex : this.clothTabs.length) - 1);
                switch (this.tabIndex) {
                    case 0: {
                        GameCanvas2.getInstance().setState(GameCanvas2.CHARACTER_TAB, true);
                        break;
                    }
                    case 1: {
                        GameCanvas2.getInstance().setState(GameCanvas2.CLOTH_TAB, true);
                        break;
                    }
                    case 2: {
                        GameCanvas2.getInstance().setState(GameCanvas2.SKILLS_TAB, true);
                        break;
                    }
                    case 3: {
                        GameCanvas2.getInstance().setState(GameCanvas2.ITEMS_TAB, true);
                        break;
                    }
                    case 4: {
                        GameCanvas2.getInstance().setState(GameCanvas2.SYSTEM_TAB, true);
                        break;
                    }
                }
            }
            else if (GameCanvas.checkKey(2, false) || GameCanvas.checkKey(8192, false)) {
                this.applyCloth();
                this.tabIndex = (byte)((this.tabIndex < this.clothTabs.length - 1) ? (this.tabIndex + 1) : 0);
                switch (this.tabIndex) {
                    case 0: {
                        GameCanvas2.getInstance().setState(GameCanvas2.CHARACTER_TAB, true);
                        break;
                    }
                    case 1: {
                        GameCanvas2.getInstance().setState(GameCanvas2.CLOTH_TAB, true);
                        break;
                    }
                    case 2: {
                        GameCanvas2.getInstance().setState(GameCanvas2.SKILLS_TAB, true);
                        break;
                    }
                    case 3: {
                        GameCanvas2.getInstance().setState(GameCanvas2.ITEMS_TAB, true);
                        break;
                    }
                    case 4: {
                        GameCanvas2.getInstance().setState(GameCanvas2.SYSTEM_TAB, true);
                        break;
                    }
                }
            }
            else if (GameCanvas.checkKey(4, false) || GameCanvas.checkKey(512, false)) {
                if (this.clothRow > 0) {
                    --this.clothRow;
                }
                else {
                    this.clothRow = 2;
                }
            }
            else if (GameCanvas.checkKey(8, false) || GameCanvas.checkKey(32768, false)) {
                if (this.clothRow < 2) {
                    ++this.clothRow;
                }
                else {
                    this.clothRow = 0;
                }
            }
            else if (GameCanvas.checkKey(16384, false)) {
                // Undo one level, refunding its cost, but never below the level already owned
                if (this.pendingLevels[this.clothRow] > 0 && this.pendingLevels[this.clothRow] > GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][this.clothRow * 2] + 1) {
                    // clothDir 0 makes the paint flash the undo icon of this row.
                    this.clothDir = 0;
                    this.clothDirty = true;
                    this.flashOn = true;
                    // Example: owned level 1 shows as 2; after two upgrades pending is 4, and undo
                    // can take it back to 2 but no lower.
                    --this.pendingLevels[this.clothRow];
                    if (this.pendingLevels[this.clothRow] <= 0) {
                        this.pendingLevels[this.clothRow] = 0;
                    }
                    // Refunds the price stored at the new, lower level, which is what the upgrade
                    // charged to reach the undone level: upgrading from pending 2 charges
                    // clothUpgrades[..][row][4], and undoing back to 2 refunds that same entry.
                    this.clothMoney += GameCanvas2.getInstance().partyManager.clothUpgrades[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][this.clothRow][this.pendingLevels[this.clothRow] * 2];
                }
            }
            else if (GameCanvas.checkKey(65536, false)) {
                // Buys a level while pending is below the row's cap, the odd entry row * 2 + 1 of
                // clothLevels, and clothMoney covers the price at pending * 2. Prices sit at even
                // indexes of clothUpgrades[member][row]; the odd index after each holds the value
                // applyCloth uses for that level.
                if (this.pendingLevels[this.clothRow] < GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][this.clothRow * 2 + 1] && this.clothMoney >= GameCanvas2.getInstance().partyManager.clothUpgrades[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][this.clothRow][this.pendingLevels[this.clothRow] * 2]) {
                    this.clothDir = 1;
                    this.clothDirty = true;
                    this.flashOn = true;
                    if (this.clothMoney >= GameCanvas2.getInstance().partyManager.clothUpgrades[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][this.clothRow][this.pendingLevels[this.clothRow] * 2]) {
                        this.clothMoney -= GameCanvas2.getInstance().partyManager.clothUpgrades[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][this.clothRow][this.pendingLevels[this.clothRow] * 2];
                    }
                    if (this.clothMoney <= 0) {
                        this.clothMoney = 0;
                    }
                    ++this.pendingLevels[this.clothRow];
                }
            }
            else if (GameCanvas.checkKey(32, false) || GameCanvas.checkKey(16, false) || GameCanvas.checkKey(4096, false)) {
                this.applyCloth();
                this.tabOpen = false;
                GameCanvas2.getInstance().setState(GameCanvas2.MAP, true);
            }
            else if (GameCanvas.checkKey(64, false)) {
                this.tabOpen = false;
                GameCanvas2.getInstance().setState(GameCanvas2.MAP, true);
            }
            // The flash clears after six calls, as on the item page.
            if (this.flashOn && ++this.frameTimer > 5) {
                this.flashOn = false;
                this.frameTimer = 0;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    // Commits the pending cloth levels and recomputes the stats they affect
    private void applyCloth() {
        try {
            // Nothing was changed since loadClothTab, so leaving the tab touches neither stats
            // nor money.
            if (!this.clothDirty) {
                return;
            }
            // pendingLevels is 1-based and clothLevels 0-based, so this holds whenever row 0 has
            // any level, even when row 0 itself was not changed; the stats are then rebuilt from
            // the level being committed. level is that new 0-based level.
            if (this.pendingLevels[0] > 0 && this.pendingLevels[0] > GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0]) {
                final byte level = (byte)(this.pendingLevels[0] - 1);
                // Only member ids 0, 2 and 3 have a row-0 effect; any other id changes no stats
                // here.
                switch (GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]) {
                    case 0: {
                        // Member 0: maximum life is rebuilt as stats[4] * 45 + 175 and raised by
                        // the level's percentage; life loses the old level's bonus, gains the new
                        // one and is capped. Example: stats[4] 10 gives 625, a 10% level adds 62
                        // and the old 5% level's 31 is taken off, so life 500 becomes 531 and the
                        // maximum 687.
                        GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1] = (short)(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][4] * 45 + 175);
                        final short bonus = (short)(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1] * GameCanvas2.getInstance().partyManager.clothUpgrades[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0][level * 2 + 1] / 100);
                        short oldBonus = 0;
                        // An owned level of -1 means there is no earlier bonus to take off.
                        if (GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0] > -1) {
                            oldBonus = (short)(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1] * GameCanvas2.getInstance().partyManager.clothUpgrades[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0][GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0] * 2 + 1] / 100);
                        }
                        GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0] = (short)(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0] - oldBonus + bonus);
                        GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1] += bonus;
                        if (GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0] >= GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]) {
                            GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0] = GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1];
                        }
                        break;
                    }
                    case 2: {
                        // Member 2: stats[9] becomes stats[4] / 10 + 4 plus the level's value, and
                        // stats[15] = 600 * s / (100 + 6 * s) for that s. Example: stats[4] 10 and
                        // value 3 give s = 8 and stats[15] = 4800 / 148 = 32.
                        GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][9] = (short)(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][4] / 10 + 4);
                        GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][9] += GameCanvas2.getInstance().partyManager.clothUpgrades[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0][level * 2 + 1];
                        GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][15] = (short)(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][9] * 6 * 100 / (100 + GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][9] * 6));
                        break;
                    }
                    case 3: {
                        // Member 3: stats[12] becomes stats[4] / 7 + 12 plus twice the level's
                        // value; stats[4] 14 with value 3 gives 14 + 6 = 20.
                        GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][12] = (short)(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][4] / 7 + 12);
                        GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][12] = (short)(GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][12] + GameCanvas2.getInstance().partyManager.clothUpgrades[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0][level * 2 + 1] * 2);
                        break;
                    }
                }
            }
            // The same 1-based test commits every row that has a level; unchanged rows write back
            // the value they already held. stats[20 + n] mirrors the committed level of row n.
            for (int n = 0; n < 3; ++n) {
                if (this.pendingLevels[n] != 0 && this.pendingLevels[n] > GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][n * 2]) {
                    GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][n * 2] = (byte)(this.pendingLevels[n] - 1);
                    GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][20 + n] = (short)(this.pendingLevels[n] - 1);
                }
            }
            // The working copy of money is written back every time, so refunds from undo steps
            // land as well. clothDirty is cleared only by loadClothTab, so a second call in the
            // same visit repeats the commit with the same values.
            GameCanvas2.getInstance().partyManager.money = this.clothMoney;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Paints the cloth page from pendingLevels and clothMoney rather than the committed values, so
     * undo and upgrade show at once. Panel content is drawn 40 pixels higher through translate,
     * undone before the description. Each row has a title, an undo icon, a bar of at most 70
     * pixels, an upgrade icon, the pending level over the cap and, while below the cap, the next
     * price.
     */
    public final void paintClothTab() {
        try {
            GameCanvas.graphics.setClip(0, 0, 176, 40);
            GameCanvas.graphics.drawImage(this.clothImage, 0, -62, 20);
            GameCanvas.graphics.setClip(0, 0, 176, 208);
            GameCanvas.graphics.setColor(4467485);
            GameCanvas.graphics.fillRect(0, 11, 176, 14 + this.extraH);
            GameCanvas.graphics.setColor(7566195);
            for (int n = 0; n < this.clothTabs.length; ++n) {
                GameCanvas.graphics.drawString(this.clothTabs[n], this.tabBaseX + this.tabGapX + n * (GameFonts.font.stringWidth(this.clothTabs[n]) + 8 + this.tabGapW), 9 - this.tabOffsetY, 20);
            }
            GameCanvas.graphics.setColor(16763762);
            GameCanvas.graphics.drawString(this.clothTabs[1], this.tabBaseX + this.tabGapX + 1 * (GameFonts.font.stringWidth(this.clothTabs[1]) + 8 + this.tabGapW), 9 - this.tabOffsetY, 20);
            drawPanel(this.clothImage, 4462850, this.listX, this.listY + this.extraH, this.listW, this.listH + this.extraH, true);
            // Up to the matching translate(0, 40), every y here lands 40 pixels higher on screen.
            GameCanvas.graphics.translate(0, -40);
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawString(this.clothLabels[0], this.listX + this.listW - 10 - GameFonts.font.stringWidth(this.clothLabels[0]), this.listY + 45 + this.menuOffsetY, 20);
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawString(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1], this.listX + 15, this.listY + 30 + GameFonts.font.getHeight() * 2 + this.menuOffsetY, 20);
            GameCanvas.graphics.drawString(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][2], this.listX + 15, this.listY + 40 + GameFonts.font.getHeight() * 3 + this.menuOffsetY, 20);
            GameCanvas.graphics.drawString(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][3], this.listX + 15, this.listY + 50 + GameFonts.font.getHeight() * 4 + this.menuOffsetY, 20);
            // Row bars start at entry 1's width plus 31, at y offsets 30, 40 and 50 plus 2, 3 and
            // 4 font heights; first a 70-wide background for each.
            GameCanvas.graphics.setColor(2228287);
            GameCanvas.graphics.fillRect(this.listX + 31 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 30 + GameFonts.font.getHeight() * 2 + this.menuOffsetY, 70, GameFonts.font.getHeight());
            GameCanvas.graphics.fillRect(this.listX + 31 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 40 + GameFonts.font.getHeight() * 3 + this.menuOffsetY, 70, GameFonts.font.getHeight());
            GameCanvas.graphics.fillRect(this.listX + 31 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 50 + GameFonts.font.getHeight() * 4 + this.menuOffsetY, 70, GameFonts.font.getHeight());
            GameCanvas.graphics.setColor(872132);
            // Bar length is pending * (70 / cap) with integer division: cap 5 gives 14 per level,
            // so pending 3 fills 42; cap 4 gives 17 per level and a full bar of 68.
            GameCanvas.graphics.fillRect(this.listX + 31 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 31 + GameFonts.font.getHeight() * 2 + this.menuOffsetY, this.pendingLevels[0] * (70 / GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), GameFonts.font.getHeight() - 2);
            GameCanvas.graphics.fillRect(this.listX + 31 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 41 + GameFonts.font.getHeight() * 3 + this.menuOffsetY, this.pendingLevels[1] * (70 / GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][3]), GameFonts.font.getHeight() - 2);
            GameCanvas.graphics.fillRect(this.listX + 31 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 51 + GameFonts.font.getHeight() * 4 + this.menuOffsetY, this.pendingLevels[2] * (70 / GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][5]), GameFonts.font.getHeight() - 2);
            // Further layers of the same length at offsets 1, 2, 3, 5 and 8 with heights reduced
            // by 2, 4, 6, 10 and 16 draw each bar as nested bands.
            GameCanvas.graphics.setColor(7925503);
            GameCanvas.graphics.fillRect(this.listX + 31 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 32 + GameFonts.font.getHeight() * 2 + this.menuOffsetY, this.pendingLevels[0] * (70 / GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), GameFonts.font.getHeight() - 4);
            GameCanvas.graphics.fillRect(this.listX + 31 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 42 + GameFonts.font.getHeight() * 3 + this.menuOffsetY, this.pendingLevels[1] * (70 / GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][3]), GameFonts.font.getHeight() - 4);
            GameCanvas.graphics.fillRect(this.listX + 31 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 52 + GameFonts.font.getHeight() * 4 + this.menuOffsetY, this.pendingLevels[2] * (70 / GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][5]), GameFonts.font.getHeight() - 4);
            GameCanvas.graphics.setColor(3053557);
            GameCanvas.graphics.fillRect(this.listX + 31 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 33 + GameFonts.font.getHeight() * 2 + this.menuOffsetY, this.pendingLevels[0] * (70 / GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), GameFonts.font.getHeight() - 6);
            GameCanvas.graphics.fillRect(this.listX + 31 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 43 + GameFonts.font.getHeight() * 3 + this.menuOffsetY, this.pendingLevels[1] * (70 / GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][3]), GameFonts.font.getHeight() - 6);
            GameCanvas.graphics.fillRect(this.listX + 31 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 53 + GameFonts.font.getHeight() * 4 + this.menuOffsetY, this.pendingLevels[2] * (70 / GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][5]), GameFonts.font.getHeight() - 6);
            GameCanvas.graphics.setColor(1075701);
            GameCanvas.graphics.fillRect(this.listX + 31 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 35 + GameFonts.font.getHeight() * 2 + this.menuOffsetY, this.pendingLevels[0] * (70 / GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), GameFonts.font.getHeight() - 10);
            GameCanvas.graphics.fillRect(this.listX + 31 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 45 + GameFonts.font.getHeight() * 3 + this.menuOffsetY, this.pendingLevels[1] * (70 / GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][3]), GameFonts.font.getHeight() - 10);
            GameCanvas.graphics.fillRect(this.listX + 31 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 55 + GameFonts.font.getHeight() * 4 + this.menuOffsetY, this.pendingLevels[2] * (70 / GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][5]), GameFonts.font.getHeight() - 10);
            GameCanvas.graphics.setColor(872132);
            GameCanvas.graphics.fillRect(this.listX + 31 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 38 + GameFonts.font.getHeight() * 2 + this.menuOffsetY, this.pendingLevels[0] * (70 / GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), GameFonts.font.getHeight() - 16);
            GameCanvas.graphics.fillRect(this.listX + 31 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 48 + GameFonts.font.getHeight() * 3 + this.menuOffsetY, this.pendingLevels[1] * (70 / GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][3]), GameFonts.font.getHeight() - 16);
            GameCanvas.graphics.fillRect(this.listX + 31 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 58 + GameFonts.font.getHeight() * 4 + this.menuOffsetY, this.pendingLevels[2] * (70 / GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][5]), GameFonts.font.getHeight() - 16);
            // Undo icons come from sheet area (123, 46) and upgrade icons from (151, 46), each 14
            // x 14, left and right of the bar.
            GameCanvas.graphics.setClip(this.listX + 17 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 32 + GameFonts.font.getHeight() * 2 + this.menuOffsetY, 14, 14);
            GameCanvas.graphics.drawImage(this.clothImage, this.listX + 17 - 123 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 32 - 46 + GameFonts.font.getHeight() * 2 + this.menuOffsetY, 20);
            GameCanvas.graphics.setClip(this.listX + 17 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 42 + GameFonts.font.getHeight() * 3 + this.menuOffsetY, 14, 14);
            GameCanvas.graphics.drawImage(this.clothImage, this.listX + 17 - 123 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 42 - 46 + GameFonts.font.getHeight() * 3 + this.menuOffsetY, 20);
            GameCanvas.graphics.setClip(this.listX + 17 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 52 + GameFonts.font.getHeight() * 4 + this.menuOffsetY, 14, 14);
            GameCanvas.graphics.drawImage(this.clothImage, this.listX + 17 - 123 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 52 - 46 + GameFonts.font.getHeight() * 4 + this.menuOffsetY, 20);
            GameCanvas.graphics.setClip(this.listX + 100 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 32 + GameFonts.font.getHeight() * 2 + this.menuOffsetY, 14, 14);
            GameCanvas.graphics.drawImage(this.clothImage, this.listX + 72 - 123 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 32 - 46 + GameFonts.font.getHeight() * 2 + this.menuOffsetY, 20);
            GameCanvas.graphics.setClip(this.listX + 100 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 42 + GameFonts.font.getHeight() * 3 + this.menuOffsetY, 14, 14);
            GameCanvas.graphics.drawImage(this.clothImage, this.listX + 72 - 123 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 42 - 46 + GameFonts.font.getHeight() * 3 + this.menuOffsetY, 20);
            GameCanvas.graphics.setClip(this.listX + 100 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 52 + GameFonts.font.getHeight() * 4 + this.menuOffsetY, 14, 14);
            GameCanvas.graphics.drawImage(this.clothImage, this.listX + 72 - 123 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 52 - 46 + GameFonts.font.getHeight() * 4 + this.menuOffsetY, 20);
            // While flashing, the selected row's icon is drawn again from the piece beside it:
            // (137, 46) for undo, (165, 46) for upgrade.
            if (this.flashOn) {
                if (this.clothDir == 0) {
                    // The flash marks the undo icon (clothDir 0) or the upgrade icon (clothDir 1)
                    // of the selected row. Rows are fontHeight + 10 apart.
                    GameCanvas.graphics.setClip(this.listX + 17 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 32 + this.clothRow * 10 + GameFonts.font.getHeight() * (2 + this.clothRow) + this.menuOffsetY, 14, 14);
                    GameCanvas.graphics.drawImage(this.clothImage, this.listX - 120 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 32 - 46 + this.clothRow * 10 + GameFonts.font.getHeight() * (2 + this.clothRow) + this.menuOffsetY, 20);
                }
                else {
                    GameCanvas.graphics.setClip(this.listX + 100 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 32 + this.clothRow * 10 + GameFonts.font.getHeight() * (2 + this.clothRow) + this.menuOffsetY, 14, 14);
                    GameCanvas.graphics.drawImage(this.clothImage, this.listX - 65 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 32 - 46 + this.clothRow * 10 + GameFonts.font.getHeight() * (2 + this.clothRow) + this.menuOffsetY, 20);
                }
            }
            GameCanvas.graphics.setClip(0, 0, 176, 208);
            GameCanvas.graphics.setColor(16777215);
            // The pending level, the separator and the cap, the odd clothLevels entry, sit at x
            // 60, 70 and 80 past entry 1's width.
            GameCanvas.graphics.drawString(String.valueOf(this.pendingLevels[0]), this.listX + 60 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 45 + GameFonts.font.getHeight() * 2, 20);
            GameCanvas.graphics.drawString(String.valueOf(this.pendingLevels[1]), this.listX + 60 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 55 + GameFonts.font.getHeight() * 3, 20);
            GameCanvas.graphics.drawString(String.valueOf(this.pendingLevels[2]), this.listX + 60 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 65 + GameFonts.font.getHeight() * 4, 20);
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawString(this.clothLabels[1], this.listX + 70 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 45 + GameFonts.font.getHeight() * 2 + this.menuOffsetY, 20);
            GameCanvas.graphics.drawString(this.clothLabels[1], this.listX + 70 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 55 + GameFonts.font.getHeight() * 3 + this.menuOffsetY, 20);
            GameCanvas.graphics.drawString(this.clothLabels[1], this.listX + 70 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 65 + GameFonts.font.getHeight() * 4 + this.menuOffsetY, 20);
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawString(String.valueOf(GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listX + 80 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 43 + GameFonts.font.getHeight() * 2 + this.menuOffsetY + this.clothOffsetY, 20);
            GameCanvas.graphics.drawString(String.valueOf(GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][3]), this.listX + 80 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 53 + GameFonts.font.getHeight() * 3 + this.menuOffsetY + this.clothOffsetY, 20);
            GameCanvas.graphics.drawString(String.valueOf(GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][5]), this.listX + 80 + GameFonts.font.stringWidth(this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]), this.listY + 63 + GameFonts.font.getHeight() * 4 + this.menuOffsetY + this.clothOffsetY, 20);
            // The price at pending * 2 is the cost of the next level and shows only while a level
            // is left to buy; it is right-aligned 12 pixels from the edge and moved 5 left by
            // clothOffsetX.
            if (this.pendingLevels[0] < GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1]) {
                GameCanvas.graphics.drawString(String.valueOf(GameCanvas2.getInstance().partyManager.clothUpgrades[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0][this.pendingLevels[0] * 2]), this.listX + this.listW - 12 - GameFonts.font.stringWidth(String.valueOf(GameCanvas2.getInstance().partyManager.clothUpgrades[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0][this.pendingLevels[0] * 2])) + this.clothOffsetX, this.listY + 30 + GameFonts.font.getHeight() * 2 + this.menuOffsetY, 20);
            }
            if (this.pendingLevels[1] < GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][3]) {
                GameCanvas.graphics.drawString(String.valueOf(GameCanvas2.getInstance().partyManager.clothUpgrades[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1][this.pendingLevels[1] * 2]), this.listX + this.listW - 12 - GameFonts.font.stringWidth(String.valueOf(GameCanvas2.getInstance().partyManager.clothUpgrades[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1][this.pendingLevels[1] * 2])) + this.clothOffsetX, this.listY + 40 + GameFonts.font.getHeight() * 3 + this.menuOffsetY, 20);
            }
            if (this.pendingLevels[2] < GameCanvas2.getInstance().partyManager.clothLevels[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][5]) {
                GameCanvas.graphics.drawString(String.valueOf(GameCanvas2.getInstance().partyManager.clothUpgrades[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][2][this.pendingLevels[2] * 2]), this.listX + this.listW - 12 - GameFonts.font.stringWidth(String.valueOf(GameCanvas2.getInstance().partyManager.clothUpgrades[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][2][this.pendingLevels[2] * 2])) + this.clothOffsetX, this.listY + 50 + GameFonts.font.getHeight() * 4 + this.menuOffsetY, 20);
            }
            // Money icon from sheet area (160, 30), here at x 73.
            GameCanvas.graphics.setClip(this.listX + 73, this.listY + 159 + this.menuOffsetY + this.menuOffsetY, 20, 16);
            GameCanvas.graphics.drawImage(this.clothImage, this.listX - 87, this.listY + 129 + this.menuOffsetY + this.menuOffsetY, 20);
            GameCanvas.graphics.setClip(0, 0, 176, 208);
            // Shows clothMoney, the copy that undo and upgrade change, not partyManager.money.
            GameCanvas.graphics.drawString(String.valueOf(this.clothMoney), this.listX + this.listW - 12 - GameFonts.font.stringWidth(String.valueOf(this.clothMoney)), this.listY + 157 + this.menuOffsetY + this.menuOffsetY, 20);
            // Selection frame around row clothRow, using the same row step of font height + 10 as
            // the rows.
            GameCanvas.graphics.drawRect(this.listX + 12, this.listY + 30 + GameFonts.font.getHeight() * (2 + this.clothRow) + this.clothRow * 10 + this.menuOffsetY, this.listX + this.listW - 50, GameFonts.font.getHeight());
            // The soft-key icons are placed at listY + listH - 5 before the 40-pixel shift, which
            // puts them at y 163 on screen as on the item page.
            GameCanvas.graphics.setClip(this.listX + 13, this.listY + this.listH - 5 + this.menuOffsetY + this.menuOffsetY, 13, 10);
            GameCanvas.graphics.drawImage(this.clothImage, this.listX + 13 - 94, this.listY + this.listH - 51 + this.menuOffsetY + this.menuOffsetY, 20);
            GameCanvas.graphics.setClip(150, this.listY + this.listH - 5 + this.menuOffsetY + this.menuOffsetY, 16, 10);
            GameCanvas.graphics.drawImage(this.clothImage, 43, this.listY + this.listH - 51 + this.menuOffsetY + this.menuOffsetY, 20);
            GameCanvas.graphics.translate(0, 40);
            GameCanvas.graphics.setClip(0, 0, 176, 208);
            // Entries 4 to 6 of clothDescs hold the text for rows 0 to 2. Entries 1 to 3 are the
            // row names.
            GameCanvas2.drawWrappedText(GameCanvas.graphics, this.clothDescs[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][this.clothRow + 4], GameFonts.font, 16777215, 0, 0, 2, 172 + this.textOffsetX, 172, 50);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Loads the move lists, one per member id, with the list scrolled to the top. The cursor ends
     * on row 1, the first move under the opening section title.
     */
    public final void loadSkillsTab() {
        try {
            this.moveImage = Image.createImage("/res176/uiFace.png");
            this.moveTabs = new String[] { "角色", "圣衣", "技能", "道具", "系统" };
            // Member 0's list has one more special move, so its last section title is at index 9
            // and its single move at 10; the others have them at 8 and 9. For list index i the
            // description is entry 11 + i for member 0 and 10 + i for the rest, a blank string for
            // titles and basic moves. Example: member 0, index 5 reads entry 16.
            this.moveNames = new String[][] {
                { "普通技", "刺拳　　　按键1", "飞腿　　　按键2", "乱打　　　按键3", "必杀技", "灵魂复苏　　气力35", "疾风　　　　气力35", "雷破　　　　气力45", "战歌　气力60", "超必杀技", "天马流星拳　气力100", "", "", "", "", "", "回复部分生命值", "提高自身的速度", "减缓敌人行动", "提高所有成员的勇气", "", "每秒可以打出上百拳" },
                { "普通技", "刺拳　　　按键1", "回旋踢　　按键2", "冲撞　　　按键3", "必杀技", "龙之怒　　　气力45", "龙之血　　　气力50", "龙之魂　　　气力60", "超必杀技", "庐山升龙霸　气力100", "", "", "", "", "", "通过愤怒提升勇气值", "唤醒龙的本能，徐徐恢复生命值", "将战斗不能的同伴复活", "", "开山裂石的沉重的一击", "" },
                { "普通技", "寒冰指　　按键1", "冰裂掌　　按键2", "冰风暴　　按键3", "必杀技", "冰之守护　　气力35", "冰之束缚　　气力35", "冰天雪地　　气力60", "超必杀技", "钻石星辰拳　气力100", "", "", "", "", "", "提升自身防御力", "降低对方速度", "对全体敌人造成伤害", "", "以冻气攻击敌人", "" },
                { "普通技", "挥击　　　按键1", "扫击　　　按键2", "绞杀　　　按键3", "必杀技", "怜悯　　　　气力35", "宽容　　　　气力60", "救赎　　　　气力50", "超必杀技", "星云锁链　　气力100", "", "", "", "", "", "恢复单人部分生命", "恢复全员部分生命", "将战斗不能的成员复活", "释放气流攻击全体敌人", "", "以锁链追踪绞杀敌人" } };
            this.moveRow = 0;
            this.listW = 176;
            this.listH = 183;
            this.listX = 0;
            this.listY = 25;
            this.moveScroll = 0;
            this.moveRow = 1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void unloadSkillsTab() {
        this.moveImage = null;
        this.moveTabs = null;
        this.moveNames = null;
    }
    
    /**
     * Left and right switch tabs like the other handlers and key 64 leaves for the map. Up and
     * down move the cursor over six visible rows, 0 to 5; pressing past the top or bottom row
     * scrolls instead, by up to 5 rows, so row + scroll covers list indexes 0 to 10.
     */
    public final void handleSkillsInput() {
        try {
            if (GameCanvas.checkKey(1, false) || GameCanvas.checkKey(2048, false)) {
                this.tabIndex = (byte)(((this.tabIndex > 0) ? this.tabIndex : this.moveTabs.length) - 1);
                switch (this.tabIndex) {
                    case 0: {
                        GameCanvas2.getInstance().setState(GameCanvas2.CHARACTER_TAB, true);
                        break;
                    }
                    case 1: {
                        GameCanvas2.getInstance().setState(GameCanvas2.CLOTH_TAB, true);
                        break;
                    }
                    case 2: {
                        GameCanvas2.getInstance().setState(GameCanvas2.SKILLS_TAB, true);
                        break;
                    }
                    case 3: {
                        GameCanvas2.getInstance().setState(GameCanvas2.ITEMS_TAB, true);
                        break;
                    }
                    case 4: {
                        GameCanvas2.getInstance().setState(GameCanvas2.SYSTEM_TAB, true);
                        break;
                    }
                }
            }
            else if (GameCanvas.checkKey(2, false) || GameCanvas.checkKey(8192, false)) {
                this.tabIndex = (byte)((this.tabIndex < this.moveTabs.length - 1) ? (this.tabIndex + 1) : 0);
                switch (this.tabIndex) {
                    case 0: {
                        GameCanvas2.getInstance().setState(GameCanvas2.CHARACTER_TAB, true);
                        break;
                    }
                    case 1: {
                        GameCanvas2.getInstance().setState(GameCanvas2.CLOTH_TAB, true);
                        break;
                    }
                    case 2: {
                        GameCanvas2.getInstance().setState(GameCanvas2.SKILLS_TAB, true);
                        break;
                    }
                    case 3: {
                        GameCanvas2.getInstance().setState(GameCanvas2.ITEMS_TAB, true);
                        break;
                    }
                    case 4: {
                        GameCanvas2.getInstance().setState(GameCanvas2.SYSTEM_TAB, true);
                        break;
                    }
                }
            }
            else if (GameCanvas.checkKey(4, false) || GameCanvas.checkKey(512, false)) {
                // At row 0 up scrolls the list and moveRow stays at 0.
                if (this.moveRow == 0) {
                    this.moveScroll = (byte)((this.moveScroll > 0) ? (this.moveScroll - 1) : 0);
                }
                this.moveRow = (byte)((this.moveRow > 0) ? (this.moveRow - 1) : 0);
            }
            else if (GameCanvas.checkKey(8, false) || GameCanvas.checkKey(32768, false)) {
                if (this.moveRow == 5) {
                    this.moveScroll = (byte)((this.moveScroll < 5) ? (this.moveScroll + 1) : 5);
                }
                this.moveRow = (byte)((this.moveRow < 5) ? (this.moveRow + 1) : 5);
            }
            else if (GameCanvas.checkKey(64, false)) {
                this.tabOpen = false;
                GameCanvas2.getInstance().setState(GameCanvas2.MAP, true);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Paints the shown member's move list: three section titles centered with a divider above the
     * second and third, and moves indented to x 15. Row k is at listY + 25 + (k - moveScroll) *
     * font height, lifted 22 pixels by translate, and the list is clipped to listH - 54 pixels
     * from listY.
     */
    public final void paintSkillsTab() {
        try {
            GameCanvas.graphics.setClip(0, 0, 176, 40);
            GameCanvas.graphics.drawImage(this.moveImage, 0, -62, 20);
            GameCanvas.graphics.setClip(0, 0, 176, 208);
            GameCanvas.graphics.setColor(4467485);
            GameCanvas.graphics.fillRect(0, 11, 176, 14 + this.extraH);
            GameCanvas.graphics.setColor(7566195);
            for (int n = 0; n < this.moveTabs.length; ++n) {
                GameCanvas.graphics.drawString(this.moveTabs[n], this.tabBaseX + this.tabGapX + n * (GameFonts.font.stringWidth(this.moveTabs[n]) + 8 + this.tabGapW), 9 - this.tabOffsetY, 20);
            }
            GameCanvas.graphics.setColor(16763762);
            GameCanvas.graphics.drawString(this.moveTabs[2], this.tabBaseX + this.tabGapX + 2 * (GameFonts.font.stringWidth(this.moveTabs[2]) + 8 + this.tabGapW), 9 - this.tabOffsetY, 20);
            drawPanel(this.moveImage, 4462850, this.listX, this.listY + this.extraH, this.listW, this.listH + this.extraH, true);
            GameCanvas.graphics.setClip(this.listX, this.listY + this.moveY, this.listW, this.listH - 54 + this.moveY);
            GameCanvas.graphics.translate(0, -22);
            GameCanvas.graphics.setColor(7231311);
            // The cursor box is drawn only when the entry under it is not one of the three
            // section-title strings; the test compares text, so a title changed in loadSkillsTab
            // has to be changed here too.
            if (!this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][this.moveRow + this.moveScroll].equals("普通技") && !this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][this.moveRow + this.moveScroll].equals("必杀技") && !this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][this.moveRow + this.moveScroll].equals("超必杀技")) {
                GameCanvas.graphics.fillRect(this.listX + 12, this.listY + 25 + this.moveRow * GameFonts.font.getHeight() + this.moveY, this.listX + this.listW - 24, GameFonts.font.getHeight());
            }
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawString(this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0], 176 - GameFonts.font.stringWidth(this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][0]) >> 1, this.listY + 25 - this.moveScroll * GameFonts.font.getHeight() + this.moveY, 20);
            GameCanvas.graphics.drawString(this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][1], this.listX + 15, this.listY + 25 + GameFonts.font.getHeight() - this.moveScroll * GameFonts.font.getHeight() + this.moveY, 20);
            GameCanvas.graphics.drawString(this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][2], this.listX + 15, this.listY + 25 + GameFonts.font.getHeight() * 2 - this.moveScroll * GameFonts.font.getHeight() + this.moveY, 20);
            GameCanvas.graphics.drawString(this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][3], this.listX + 15, this.listY + 25 + GameFonts.font.getHeight() * 3 - this.moveScroll * GameFonts.font.getHeight() + this.moveY, 20);
            GameCanvas.graphics.setColor(12147712);
            // The first divider uses font height + moveGap as its row step; with moveGap 0 it
            // lines up with the other rows.
            GameCanvas.graphics.fillRect(this.listX + 12, this.listY + 25 + (GameFonts.font.getHeight() + this.moveGap) * 4 - this.moveScroll * (GameFonts.font.getHeight() + this.moveGap) - 2 + this.moveY, this.listX + this.listW - 44, 2);
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawString(this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][4], 176 - GameFonts.font.stringWidth(this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][4]) >> 1, this.listY + 25 + GameFonts.font.getHeight() * 4 - this.moveScroll * GameFonts.font.getHeight() + this.moveY, 20);
            GameCanvas.graphics.drawString(this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][5], this.listX + 15, this.listY + 25 + GameFonts.font.getHeight() * 5 - this.moveScroll * GameFonts.font.getHeight() + this.moveY, 20);
            GameCanvas.graphics.drawString(this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][6], this.listX + 15, this.listY + 25 + GameFonts.font.getHeight() * 6 - this.moveScroll * GameFonts.font.getHeight() + this.moveY, 20);
            GameCanvas.graphics.drawString(this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][7], this.listX + 15, this.listY + 25 + GameFonts.font.getHeight() * 7 - this.moveScroll * GameFonts.font.getHeight() + this.moveY, 20);
            // The first character has one extra special move, so the super move section starts one row later
            if (GameCanvas2.getInstance().partyManager.party[this.slotIndex][0] == 0) {
                GameCanvas.graphics.drawString(this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][8], this.listX + 15, this.listY + 25 + GameFonts.font.getHeight() * 8 - this.moveScroll * GameFonts.font.getHeight() + this.moveY, 20);
                GameCanvas.graphics.setColor(12147712);
                GameCanvas.graphics.fillRect(this.listX + 12, this.listY + 25 + GameFonts.font.getHeight() * 9 - this.moveScroll * GameFonts.font.getHeight() - 2 + this.moveY, this.listX + this.listW - 44, 2);
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawString(this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][9], 176 - GameFonts.font.stringWidth(this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][9]) >> 1, this.listY + 25 + GameFonts.font.getHeight() * 9 - this.moveScroll * GameFonts.font.getHeight() + this.moveY, 20);
                GameCanvas.graphics.drawString(this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][10], this.listX + 15, this.listY + 25 + GameFonts.font.getHeight() * 10 - this.moveScroll * GameFonts.font.getHeight() + this.moveY, 20);
            }
            else {
                GameCanvas.graphics.setColor(12147712);
                GameCanvas.graphics.fillRect(this.listX + 12, this.listY + 25 + GameFonts.font.getHeight() * 8 - this.moveScroll * GameFonts.font.getHeight() - 2 + this.moveY, this.listX + this.listW - 44, 2);
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawString(this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][8], 176 - GameFonts.font.stringWidth(this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][8]) >> 1, this.listY + 25 + GameFonts.font.getHeight() * 8 - this.moveScroll * GameFonts.font.getHeight() + this.moveY, 20);
                GameCanvas.graphics.drawString(this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][9], this.listX + 15, this.listY + 25 + GameFonts.font.getHeight() * 9 - this.moveScroll * GameFonts.font.getHeight() + this.moveY, 20);
            }
            GameCanvas.graphics.translate(0, 22);
            GameCanvas.graphics.setClip(0, 0, 176, 208);
            // Description index: 11 + row + scroll for member 0, 10 + row + scroll for the rest,
            // as laid out in loadSkillsTab.
            GameCanvas2.drawWrappedText(GameCanvas.graphics, this.moveNames[GameCanvas2.getInstance().partyManager.party[this.slotIndex][0]][((GameCanvas2.getInstance().partyManager.party[this.slotIndex][0] == 0) ? 11 : 10) + this.moveRow + this.moveScroll], GameFonts.font, 16777215, 0, 0, 2, 172 + this.textOffsetX, 172, 50);
            GameCanvas.graphics.setClip(150, this.listY + this.listH - 45 + this.menuOffsetY + this.menuOffsetY, 16, 10);
            GameCanvas.graphics.drawImage(this.moveImage, 43, this.listY + this.listH - 91 + this.menuOffsetY + this.menuOffsetY, 20);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The height fits three rows plus 8 pixels. The box is centered vertically and sits 20 pixels
     * in from each side, making it 176 - 40 = 136 wide. choice is 1-based.
     */
    public final void loadChoiceDialog() {
        try {
            this.dialogText = new String[][] { { "要怎么办？", "1，过去看看", "2，假装没看见" } };
            // With font height 14 the box is 50 high at y (208 - 50) >> 1 = 79.
            this.dialogH = (short)(GameFonts.font.getHeight() * 3 + 8);
            this.dialogX = 20;
            this.dialogY = (short)(208 - this.dialogH >> 1);
            this.dialogW = (short)(176 - (this.dialogX << 1));
            this.choice = 1;
            // Only scriptId 6 sets maxChoice. Any other value keeps whatever maxChoice already
            // held.
            switch (this.scriptId) {
                case 6: {
                    this.maxChoice = 2;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void unloadChoiceDialog() {
        this.dialogText = null;
    }
    
    /**
     * Up and down move choice between 1 and maxChoice, and a select key hands over to SCRIPT. Only
     * keys 4 and 8 move the choice; the other key codes the tab pages accept for up and down are
     * not read here.
     */
    public final void handleChoiceInput() {
        try {
            if (GameCanvas.checkKey(4, false)) {
                // choice stays within 1..maxChoice and does not wrap.
                if (this.choice > 1) {
                    --this.choice;
                    return;
                }
                this.choice = 1;
                return;
            }
            if (GameCanvas.checkKey(8, false)) {
                if (this.choice < this.maxChoice) {
                    ++this.choice;
                    return;
                }
                this.choice = this.maxChoice;
                return;
            }
            if (GameCanvas.checkKey(32, false) || GameCanvas.checkKey(16, false) || GameCanvas.checkKey(4096, false)) {
                // The choice is left in the public choice field when the state changes.
                GameCanvas2.getInstance().setState(GameCanvas2.SCRIPT, true);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The rounded box is drawn for any scriptId; text and highlight only for scriptId 6.
     */
    public final void paintChoiceDialog() {
        try {
            GameCanvas.graphics.setColor(2895411);
            GameCanvas.graphics.fillRoundRect(this.dialogX, this.dialogY, this.dialogW, this.dialogH, 8, 8);
            GameCanvas.graphics.setColor(14211288);
            GameCanvas.graphics.drawRoundRect(this.dialogX, this.dialogY, this.dialogW, this.dialogH, 8, 8);
            switch (this.scriptId) {
                case 6: {
                    GameCanvas.graphics.setColor(16711680);
                    // The highlight covers row choice, one row below the question: y = dialogY + 2
                    // + fontHeight * choice.
                    GameCanvas.graphics.fillRoundRect(this.dialogX + 10, this.dialogY + 2 + GameFonts.font.getHeight() + GameFonts.font.getHeight() * (this.choice - 1), this.dialogW - 20, GameFonts.font.getHeight(), 8, 8);
                    GameCanvas.graphics.setColor(16777215);
                    GameCanvas.graphics.drawString(this.dialogText[0][0], this.dialogX + 10, this.dialogY + 2, 20);
                    GameCanvas.graphics.drawString(this.dialogText[0][1], this.dialogX + 10, this.dialogY + 2 + GameFonts.font.getHeight(), 20);
                    GameCanvas.graphics.drawString(this.dialogText[0][2], this.dialogX + 10, this.dialogY + 2 + GameFonts.font.getHeight() * 2, 20);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Sets up the awakening scene: a light white overlay to start from, seven lines of text and a
     * text color running from black to white. animTick keeps its old value.
     */
    public final void loadAwakening() {
        try {
            this.overlay = GameCanvas2.createOverlay(176, 208, 60, 16777215);
            this.endingLines = new String[] { "好痛……", "每一根神经都像被火灼烧一样", "一点力气都没有……", "真的到此为止了吗？", "我就要这样死去了吗？", "不，不能就这样结束！", "我决不能倒在这种地方！" };
            this.startR = 0;
            this.startG = 0;
            this.startB = 0;
            this.endR = 255;
            this.endG = 255;
            this.endB = 255;
            this.animFrame = 0;
            // A second awakening in one session starts its fades over too.
            this.fadeInDone = false;
            this.fadeDone = false;
            this.fadeStep = 0;
            this.frameTimer = 0;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void unloadAwakening() {
        this.overlay = null;
        this.endingLines = null;
    }
    
    /**
     * Runs the scene by frame count. animFrame 10 to 19 steps the overlay up to its full value and
     * sets fadeInDone, 20 to 29 holds, 30 to 39 steps it back to 0 and sets fadeDone at 38. After
     * that animFrame no longer counts by itself and the text color climbs five steps, one every
     * third call.
     */
    public final void updateAwakening() {
        try {
            if (!this.fadeDone) {
                // Once fadeDone holds, only the code further down moves animFrame.
                ++this.animFrame;
            }
            if (this.animFrame >= 10 && this.animFrame < 12) {
                // Within each two-frame window a new overlay is built on every call, not only the
                // first.
                this.overlay = GameCanvas2.createOverlay(176, 208, 90, 16777215);
            }
            else if (this.animFrame >= 12 && this.animFrame < 14) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 130, 16777215);
            }
            else if (this.animFrame >= 14 && this.animFrame < 16) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 160, 16777215);
            }
            else if (this.animFrame >= 16 && this.animFrame < 18) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 200, 16777215);
            }
            else if (this.animFrame >= 18 && this.animFrame < 20) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 255, 16777215);
                this.fadeInDone = true;
            }
            else if (this.animFrame >= 30 && this.animFrame < 32) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 200, 16777215);
            }
            else if (this.animFrame >= 32 && this.animFrame < 34) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 160, 16777215);
            }
            else if (this.animFrame >= 34 && this.animFrame < 36) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 130, 16777215);
            }
            else if (this.animFrame >= 36 && this.animFrame < 38) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 90, 16777215);
            }
            else if (this.animFrame >= 38 && this.animFrame < 40) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 0, 16777215);
                this.fadeDone = true;
            }
            // Each step adds (255 - 0) / 5 = 51 per channel, so step 5 reaches 255; the color is
            // computed before fadeStep rises, so it trails the step by one call.
            if (this.fadeDone) {
                // Text color moves from the start color to the end color in five steps
                this.fadeR = this.startR + (this.endR - this.startR) / 5 * this.fadeStep;
                this.fadeG = this.startG + (this.endG - this.startG) / 5 * this.fadeStep;
                this.fadeB = this.startB + (this.endB - this.startB) / 5 * this.fadeStep;
                // Steps advance only while animFrame is still 38 or more; on the call after step 5
                // the else branch sets animFrame to 0, which ends the stepping.
                if (++this.animTick > 2 && this.animFrame >= 38) {
                    if (this.fadeStep < 5) {
                        ++this.fadeStep;
                    }
                    else {
                        this.fadeStep = 5;
                        this.animFrame = 0;
                    }
                    this.animTick = 0;
                }
                // frameTimer then counts 31 calls before animFrame rises again; passing 10 to 19
                // replays the overlay steps up to full, and at 20 the state changes to SCRIPT.
                if (this.fadeStep >= 5 && ++this.frameTimer > 30) {
                    ++this.animFrame;
                    if (this.animFrame >= 20) {
                        GameCanvas2.getInstance().setState(GameCanvas2.SCRIPT, true);
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Clears to black once fadeInDone holds, draws the text once fadeDone holds, and puts the
     * overlay last, over both.
     */
    public final void paintAwakening() {
        try {
            if (this.fadeInDone) {
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, 176, 208);
            }
            if (this.fadeDone) {
                GameCanvas.graphics.setColor(this.fadeR, this.fadeG, this.fadeB);
                for (int n = 0; n < this.endingLines.length; ++n) {
                    // Each line is centered on its own, and the block of all lines is centered
                    // vertically as a whole.
                    GameCanvas.graphics.drawString(this.endingLines[n], 176 - GameFonts.font.stringWidth(this.endingLines[n]) >> 1, (208 - GameFonts.font.getHeight() * this.endingLines.length >> 1) + n * GameFonts.font.getHeight(), 20);
                }
            }
            // drawRGB with scanlength 176 over 176 x 208 reads 36608 ints, so overlay must
            // hold at least that many. With processAlpha true, the overlay blends over what was
            // drawn before it.
            GameCanvas.graphics.drawRGB(this.overlay, 0, 176, 0, 0, 176, 208, true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Starts the white flash at frame 0 from a light white overlay.
     */
    public final void loadWhiteFlash() {
        try {
            this.overlay = GameCanvas2.createOverlay(176, 208, 60, 16777215);
            this.animFrame = 0;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void unloadWhiteFlash() {
        this.overlay = null;
    }
    
    /**
     * Steps the white overlay up over frames 10 to 19, holds through 20 to 29, steps it down over
     * 30 to 39 and switches to SCRIPT at 38. The member 0 change below runs on the call where
     * animFrame is 18, which happens once since the count only rises.
     */
    public final void updateWhiteFlash() {
        try {
            ++this.animFrame;
            if (this.animFrame >= 10 && this.animFrame < 12) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 90, 16777215);
            }
            else if (this.animFrame >= 12 && this.animFrame < 14) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 130, 16777215);
            }
            else if (this.animFrame >= 14 && this.animFrame < 16) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 160, 16777215);
            }
            else if (this.animFrame >= 16 && this.animFrame < 18) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 200, 16777215);
            }
            else if (this.animFrame >= 18 && this.animFrame < 20) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 255, 16777215);
            }
            else if (this.animFrame >= 30 && this.animFrame < 32) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 200, 16777215);
            }
            else if (this.animFrame >= 32 && this.animFrame < 34) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 160, 16777215);
            }
            else if (this.animFrame >= 34 && this.animFrame < 36) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 130, 16777215);
            }
            else if (this.animFrame >= 36 && this.animFrame < 38) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 90, 16777215);
            }
            else if (this.animFrame >= 38 && this.animFrame < 40) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 0, 16777215);
                GameCanvas2.getInstance().setState(GameCanvas2.SCRIPT, true);
            }
            // At full white the first member is replaced by the powered-up sprite with doubled stats
            if (this.animFrame == 18) {
                GameCanvas2.getInstance().partyManager.sprites[0] = new Sprite(GameCanvas2.getInstance().partyManager.resourcePath(5, "player.sprite"), GameCanvas2.getInstance().partyManager.images[0]);
                GameCanvas2.getInstance().partyManager.setFrame(0, (byte)10, (byte)0, false);
                // At full white, life and max life are both set to twice the base formula that
                // applyCloth() uses for max life. Example: stats[4] = 10 gives (10 * 45 + 175) * 2 =
                // 1250 for both. stats[8] becomes (10 * 6 + 18) * 2 = 156.
                GameCanvas2.getInstance().partyManager.stats[0][0] = (short)((GameCanvas2.getInstance().partyManager.stats[0][4] * 45 + 175) * 2);
                GameCanvas2.getInstance().partyManager.stats[0][1] = (short)((GameCanvas2.getInstance().partyManager.stats[0][4] * 45 + 175) * 2);
                GameCanvas2.getInstance().partyManager.stats[0][8] = (short)((GameCanvas2.getInstance().partyManager.stats[0][4] * 6 + 18) * 2);
                // Clears the per-row cloth levels that applyCloth() mirrors into stats[20..22] for this
                // member.
                GameCanvas2.getInstance().partyManager.stats[0][20] = 0;
                GameCanvas2.getInstance().partyManager.stats[0][21] = 0;
                GameCanvas2.getInstance().partyManager.stats[0][22] = 0;
                GameCanvas2.getInstance().partyManager.setLevelInfo(0, 0, 0, 0);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void paintWhiteFlash() {
        try {
            GameCanvas.graphics.drawRGB(this.overlay, 0, 176, 0, 0, 176, 208, true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Starts the black flash from an overlay value of 0.
     */
    public final void loadBlackFlash() {
        try {
            this.animFrame = 0;
            this.overlay = GameCanvas2.createOverlay(176, 208, 0, 0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void unloadBlackFlash() {
        this.overlay = null;
    }
    
    /**
     * Same frame schedule as updateWhiteFlash with black overlays, returning after each step.
     * While notStarted() holds nothing happens and no frame is counted.
     */
    public final void updateBlackFlash() {
        if (GameCanvas2.notStarted()) {
            return;
        }
        try {
            ++this.animFrame;
            if (this.animFrame >= 10 && this.animFrame < 12) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 90, 0);
                return;
            }
            if (this.animFrame >= 12 && this.animFrame < 14) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 130, 0);
                return;
            }
            if (this.animFrame >= 14 && this.animFrame < 16) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 160, 0);
                return;
            }
            if (this.animFrame >= 16 && this.animFrame < 18) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 200, 0);
                return;
            }
            if (this.animFrame >= 18 && this.animFrame < 20) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 255, 0);
                return;
            }
            if (this.animFrame >= 30 && this.animFrame < 32) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 200, 0);
                return;
            }
            if (this.animFrame >= 32 && this.animFrame < 34) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 160, 0);
                return;
            }
            if (this.animFrame >= 34 && this.animFrame < 36) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 130, 0);
                return;
            }
            if (this.animFrame >= 36 && this.animFrame < 38) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 90, 0);
                return;
            }
            if (this.animFrame >= 38 && this.animFrame < 40) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 0, 0);
                GameCanvas2.getInstance().setState(GameCanvas2.SCRIPT, true);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Skipped while notStarted() holds, like the update.
     */
    public final void paintBlackFlash() {
        if (GameCanvas2.notStarted()) {
            return;
        }
        try {
            GameCanvas.graphics.drawRGB(this.overlay, 0, 176, 0, 0, 176, 208, true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void loadFadeIn() {
        // While noScreens() returns true, nothing is reset here, and animFrame, overlay
        // and sceneDone keep their earlier values.
        if (GameCanvas2.noScreens()) {
            return;
        }
        try {
            this.animFrame = 0;
            this.overlay = GameCanvas2.createOverlay(176, 208, 255, 0);
            this.sceneDone = false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void unloadFadeIn() {
        this.overlay = null;
    }
    
    /**
     * Starts from the full overlay set by loadFadeIn, holds it for frames 1 to 9, then steps it to
     * 200, 160, 130 and 90 over frames 10 to 17; at 18 it drops to 0 and the state changes to
     * SCRIPT.
     */
    public final void updateFadeIn() {
        try {
            ++this.animFrame;
            if (this.animFrame >= 10 && this.animFrame < 12) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 200, 0);
                return;
            }
            if (this.animFrame >= 12 && this.animFrame < 14) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 160, 0);
                return;
            }
            if (this.animFrame >= 14 && this.animFrame < 16) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 130, 0);
                return;
            }
            if (this.animFrame >= 16 && this.animFrame < 18) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 90, 0);
                return;
            }
            if (this.animFrame >= 18 && this.animFrame < 20) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 0, 0);
                GameCanvas2.getInstance().setState(GameCanvas2.SCRIPT, true);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void paintFadeIn() {
        try {
            GameCanvas.graphics.drawRGB(this.overlay, 0, 176, 0, 0, 176, 208, true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Starts a fade to black from an overlay value of 0 and clears sceneDone.
     */
    public final void loadFadeOut() {
        try {
            this.animFrame = 0;
            this.overlay = GameCanvas2.createOverlay(176, 208, 0, 0);
            this.sceneDone = false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void unloadFadeOut() {
        this.overlay = null;
    }
    
    /**
     * The reverse of updateFadeIn: 90, 130, 160 and 200 over frames 10 to 17, then full at 18,
     * where sceneDone is set in the same call as the switch to SCRIPT.
     */
    public final void updateFadeOut() {
        try {
            ++this.animFrame;
            if (this.animFrame >= 10 && this.animFrame < 12) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 90, 0);
                return;
            }
            if (this.animFrame >= 12 && this.animFrame < 14) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 130, 0);
                return;
            }
            if (this.animFrame >= 14 && this.animFrame < 16) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 160, 0);
                return;
            }
            if (this.animFrame >= 16 && this.animFrame < 18) {
                this.overlay = GameCanvas2.createOverlay(176, 208, 200, 0);
                return;
            }
            if (this.animFrame >= 18 && this.animFrame < 20) {
                this.sceneDone = true;
                this.overlay = GameCanvas2.createOverlay(176, 208, 255, 0);
                GameCanvas2.getInstance().setState(GameCanvas2.SCRIPT, true);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void paintFadeOut() {
        try {
            GameCanvas.graphics.drawRGB(this.overlay, 0, 176, 0, 0, 176, 208, true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void loadEnding() {
        try {
            this.endText = "游戏结束,待续...";
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void unloadEnding() {
        this.endText = null;
    }
    
    /**
     * Returns to TITLE on any of the 19 single-bit key codes from 1 to 262144.
     */
    public static void handleEndingInput() {
        try {
            if (GameCanvas.checkKey(64, false) || GameCanvas.checkKey(32, false) || GameCanvas.checkKey(4, false) || GameCanvas.checkKey(8, false) || GameCanvas.checkKey(1, false) || GameCanvas.checkKey(2, false)
                    || GameCanvas.checkKey(16, false) || GameCanvas.checkKey(128, false) || GameCanvas.checkKey(256, false) || GameCanvas.checkKey(512, false) || GameCanvas.checkKey(1024, false)
                    || GameCanvas.checkKey(2048, false) || GameCanvas.checkKey(4096, false) || GameCanvas.checkKey(8192, false) || GameCanvas.checkKey(16384, false)
                    || GameCanvas.checkKey(32768, false) || GameCanvas.checkKey(65536, false) || GameCanvas.checkKey(131072, false) || GameCanvas.checkKey(262144, false)) {
                GameCanvas2.getInstance().setState(GameCanvas2.TITLE, true);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Skipped while notStarted() holds; otherwise endText is drawn centered on black.
     */
    public final void paintEnding() {
        if (GameCanvas2.notStarted()) {
            return;
        }
        try {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 176, 208);
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawString(this.endText, 176 - GameFonts.font.stringWidth(this.endText) >> 1, 208 - GameFonts.font.getHeight() >> 1, 20);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Save prompt. It blinks white first and then asks the question. choice 1, the right-hand
     * choice, is the default.
     */
    public final void loadSavePrompt() {
        try {
            this.saveOptions = new String[] { "是否要存档", "是", "否" };
            this.dialogH = (short)(GameFonts.font.getHeight() * 3 + 8);
            this.dialogX = 20;
            this.dialogY = (short)(208 - this.dialogH >> 1);
            this.dialogW = (short)(176 - (this.dialogX << 1));
            this.choice = 1;
            this.saveBlink = false;
            this.saveState = 0;
            // frameTimer is not reset here, so the first blink toggle can come in fewer than three
            // calls.
            this.saveTimer = 0;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void unloadSavePrompt() {
        this.saveOptions = null;
    }
    
    /**
     * State 0 blinks for 21 calls, flipping saveBlink every third call, and then moves to state 1.
     * There left picks choice 0 and right choice 1, and a select key returns to MAP.
     */
    public final void updateSavePrompt() {
        try {
            switch (this.saveState) {
                case 0: {
                    ++this.saveTimer;
                    if (++this.frameTimer > 2) {
                        this.saveBlink = !this.saveBlink;
                        this.frameTimer = 0;
                    }
                    if (this.saveTimer > 20) {
                        this.saveState = 1;
                    }
                    return;
                }
                case 1: {
                    if (GameCanvas.checkKey(1, false) || GameCanvas.checkKey(2048, false)) {
                        this.choice = 0;
                        break;
                    }
                    if (GameCanvas.checkKey(2, false) || GameCanvas.checkKey(8192, false)) {
                        this.choice = 1;
                        break;
                    }
                    if (!GameCanvas.checkKey(32, false) && !GameCanvas.checkKey(16, false) && !GameCanvas.checkKey(4096, false)) {
                        return;
                    }
                    // Only choice 0 writes the save, under the name gameMap. Either way, state 0
                    // follows.
                    if (this.choice == 0) {
                        GameCanvas2.getInstance().saveGame("gameMap");
                        GameCanvas2.getInstance().setState(GameCanvas2.MAP, true);
                        break;
                    }
                    GameCanvas2.getInstance().setState(GameCanvas2.MAP, true);
                    return;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void paintSavePrompt() {
        try {
            switch (this.saveState) {
                case 0: {
                    if (this.saveBlink) {
                        GameCanvas.graphics.setColor(16777215);
                        GameCanvas.graphics.fillRect(0, 0, 176, 208);
                    }
                    break;
                }
                case 1: {
                    GameCanvas.graphics.setColor(2895411);
                    GameCanvas.graphics.fillRoundRect(this.dialogX, this.dialogY, this.dialogW, this.dialogH, 8, 8);
                    GameCanvas.graphics.setColor(14211288);
                    GameCanvas.graphics.drawRoundRect(this.dialogX, this.dialogY, this.dialogW, this.dialogH, 8, 8);
                    GameCanvas.graphics.setColor(16711680);
                    // The 30-wide highlight starts 5 pixels left of the chosen word: with dialogX
                    // 20, dialogW 136 and a 12-pixel word, the left one is at x 35 and the right
                    // one at 113.
                    GameCanvas.graphics.fillRoundRect(((this.choice == 0) ? (this.dialogX + 20) : (this.dialogX + this.dialogW - 26 - GameFonts.font.stringWidth(this.saveOptions[2]))) - 5, this.dialogY + 2 + GameFonts.font.getHeight() * 2, 30, GameFonts.font.getHeight(), 8, 8);
                    GameCanvas.graphics.setColor(16777215);
                    GameCanvas.graphics.drawString(this.saveOptions[0], 176 - GameFonts.font.stringWidth(this.saveOptions[0]) >> 1, this.dialogY + 2, 20);
                    GameCanvas.graphics.drawString(this.saveOptions[1], this.dialogX + 23, this.dialogY + 2 + GameFonts.font.getHeight() * 2, 20);
                    GameCanvas.graphics.drawString(this.saveOptions[2], this.dialogX + this.dialogW - 22 - GameFonts.font.stringWidth(this.saveOptions[2]), this.dialogY + 2 + GameFonts.font.getHeight() * 2, 20);
                    return;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void loadSoundPrompt() {
        this.soundOptions = new String[] { "是否开启声音", "是", "否" };
    }
    
    public final void unloadSoundPrompt() {
        this.soundOptions = null;
    }
    
    /**
     * Key 32 turns sound on and key 64 turns it off; both go to LOGO, and any other key leaves the
     * prompt up.
     */
    public final void handleSoundPrompt() {
        try {
            if (GameCanvas.checkKey(32, false)) {
                this.soundOff = false;
                GameCanvas2.getInstance().setState(GameCanvas2.LOGO, true);
                return;
            }
            if (GameCanvas.checkKey(64, false)) {
                this.soundOff = true;
                GameCanvas2.getInstance().setState(GameCanvas2.LOGO, true);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void paintSoundPrompt() {
        try {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 176, 208);
            GameCanvas.graphics.setColor(16777215);
            // The question is centered a little above the middle, at (208 - 2 * font height - 2)
            // >> 1; the two answers sit in the bottom corners, 2 pixels from the edges.
            GameCanvas.graphics.drawString(this.soundOptions[0], 176 - GameFonts.font.stringWidth(this.soundOptions[0]) >> 1, 208 - GameFonts.font.getHeight() * 2 - 2 >> 1, 20);
            GameCanvas.graphics.drawString(this.soundOptions[1], 2, 208 - GameFonts.font.getHeight() - 2, 20);
            GameCanvas.graphics.drawString(this.soundOptions[2], 174 - GameFonts.font.stringWidth(this.soundOptions[2]), 208 - GameFonts.font.getHeight() - 2, 20);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Starts flare sprite action 18 from frame 0, looping. updateEffect ends the screen when the
     * sprite reaches its last frame.
     */
    public static void loadEffect() {
        try {
            GameCanvas2.getInstance().flareSprite.setAction(18);
            GameCanvas2.getInstance().flareSprite.setFrame(0);
            GameCanvas2.getInstance().flareSprite.setActive(true);
            GameCanvas2.getInstance().flareSprite.setLoop(true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Updates the flare once while it is active and ends the screen with SCRIPT when action 18
     * shows its last frame; turning the flare off means the check fires only once.
     */
    public static void updateEffect() {
        try {
            if (GameCanvas2.getInstance().flareSprite.isActive()) {
                GameCanvas2.getInstance().flareSprite.update(true);
            }
            if (GameCanvas2.getInstance().flareSprite.isActive() && GameCanvas2.getInstance().flareSprite.getAction() == 18 && GameCanvas2.getInstance().flareSprite.getFrame() >= GameCanvas2.getInstance().flareSprite.getFrameCount() - 1) {
                GameCanvas2.getInstance().setState(GameCanvas2.SCRIPT, true);
                GameCanvas2.getInstance().flareSprite.setActive(false);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The flare is painted at (88, 104), the middle of the 176 x 208 screen, over black.
     */
    public static void paintEffect() {
        try {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 176, 208);
            GameCanvas2.getInstance().flareSprite.paint(GameCanvas.graphics, 88, 104);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Loads both logos and records the start time; the first logo shows for at least 1000 ms and
     * the second for at least 3000 ms.
     */
    public final void loadLogo() {
        try {
            this.logoImage1 = Image.createImage("/res176/logo1.png");
            this.logoImage2 = Image.createImage("/res176/logo2.png");
            this.logoState = 0;
            this.logoStart = GameCanvas2.currentTimeMillis();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void unloadLogo() {
        this.logoImage1 = null;
        this.logoImage2 = null;
    }
    
    /**
     * Times each logo with GameCanvas2.currentTimeMillis(); logoStart is taken again when the
     * second logo starts, so its 3000 ms count from that switch, about 4 seconds in all.
     */
    public final void updateLogo() {
        try {
            switch (this.logoState) {
                case 0: {
                    if (GameCanvas2.currentTimeMillis() - this.logoStart >= 1000L) {
                        this.logoState = 1;
                        this.logoStart = GameCanvas2.currentTimeMillis();
                    }
                    break;
                }
                case 1: {
                    if (GameCanvas2.currentTimeMillis() - this.logoStart >= 3000L) {
                        GameCanvas2.getInstance().setState(GameCanvas2.TITLE, true);
                        GameCanvas.clearKeys();
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Each logo is centered on white from its own width and height, so logos of any size fit.
     */
    public final void paintLogo() {
        try {
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.fillRect(0, 0, 176, 208);
            switch (this.logoState) {
                case 0: {
                    GameCanvas.graphics.drawImage(this.logoImage1, 176 - this.logoImage1.getWidth() >> 1, 208 - this.logoImage1.getHeight() >> 1, 20);
                    break;
                }
                case 1: {
                    GameCanvas.graphics.drawImage(this.logoImage2, 176 - this.logoImage2.getWidth() >> 1, 208 - this.logoImage2.getHeight() >> 1, 20);
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
