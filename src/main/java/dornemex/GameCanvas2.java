package dornemex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import dornemex.script.ScriptRunner;
import dornemex.unit.PartyManager;
import dornemex.unit.Unit;

/**
 * The engine: holds the screens (GameUi), the party, the units and the script runner, runs the
 * state machine one frame per update() call, and owns the map, saving and sound.
 */
public final class GameCanvas2 implements Runnable {
    // The states. 0-16, 24 and 26 are fixed by GameUi and the scripts; scripts reach the scene
    // screens with opcode 25.
    public static final byte MAP = 0, BATTLE = 1, CHOICE = 2, INTRO = 3, AWAKENING = 4, TITLE = 5,
            WHITE_FLASH = 6, SCRIPT = 7, CHARACTER_TAB = 8, ITEMS_TAB = 9, TAB_HEADER = 10,
            BLACK_FLASH = 11, FADE_IN = 12, FADE_OUT = 13, SYSTEM_TAB = 14, CLOTH_TAB = 15,
            SKILLS_TAB = 16, ENDING = 17, EFFECT = 18, SOUND_PROMPT = 19, SAVE_PROMPT = 24, LOGO = 26;

    private static GameCanvas2 instance;
    private static final Random random = new Random();
    private final Game game;
    private Player player;
    private boolean lastSoundOff;

    public byte state = -1;
    public byte battleState;
    public PartyManager partyManager;
    public Unit unitManager;
    public ScriptRunner scriptRunner;
    public GameUi ui;
    /** The effect sprite of the intro, the scripts (opcodes 11 and 13) and the effect screen. */
    public Sprite flareSprite;
    /** Dialog portraits, /res176/<n>head.png. */
    public Image[] portraits = new Image[5];
    public Image bannerImage;
    public int cameraX;
    public int cameraY;
    /** Cleared by each new dialog (opcode 7); nothing else reads it. */
    public int dialogScroll;
    public int mapColumns;
    public int tileWidth;
    public int mapRows;
    public int tileHeight;
    public int mapId;
    private Image tileImage;
    private byte[][] tiles;
    public byte[][] blockGrid;
    public short[][] exitSlots;
    public short[][] exitMaps;
    public short[][] scriptCells;
    /** Slot of the unit the hero touches, -1 for none; set by Unit.update. */
    public short touchedUnit = -1;
    /** Set while a script walks someone; units and the hero then stop deciding. */
    public boolean scriptedWalk;
    /** Set while a script moves the camera, so the map state leaves it where the script put it. */
    public boolean cameraLocked;
    /** The dialog box of opcode 7 is showing. */
    public boolean dialogOpen;
    /** Story flag kept across maps and saves (map 21 reads it). */
    public boolean storyFlag;
    /** A battle has been asked for. */
    public boolean battleRequested;
    /** 0 while a battle is undecided, 1 won, 2 lost. */
    public byte battleResult;
    /** The battle was asked for by a script: the unit stays and the script goes on. */
    public boolean scriptedBattle;
    /** Row of scriptedBattles of the scripted battle. */
    public byte scriptedBattleRow;
    /** Scripted battles (opcode 5): per row, the id of the unit fought. */
    public short[][] scriptedBattles = { { 17 } };
    /** Outcome of the last battle for opcode 23: 1 won, 2 lost. */
    public int lastBattleOutcome;
    /** Track playing now, -1 for none. */
    public int bgm = -1;
    /** Volume, 0-100. */
    public int volume = 100;
    /** Side the dialog portrait comes from: 0 left, otherwise right. */
    public int portraitSide;
    public String dialogText;
    /** Portrait of the dialog. */
    public byte portrait;
    /** Dialog style: 2 and 3 show the portrait at once. */
    public byte dialogStyle;
    /** Portrait x of the dialog while it slides in. */
    public int portraitX;
    /** Frame counter of the dialog's blinking prompt. */
    public int promptBlink;
    /** The dialog's portrait is still sliding in. */
    public boolean portraitSliding;
    /** Position of the effect sprite on the screen. */
    public int effectX;
    public int effectY;
    public StringBuffer mapPath;

    public GameCanvas2(Game game) {
        this.game = game;
        instance = this;
    }

    public static GameCanvas2 getInstance() {
        return instance;
    }

    public final void startThread() {
        new Thread(this).start();
    }

    /** Builds the parts, then has the MIDlet create and show the canvas on the first screen. */
    public final void run() {
        ui = new GameUi();
        partyManager = new PartyManager();
        unitManager = new Unit();
        scriptRunner = new ScriptRunner();
        try {
            flareSprite = new Sprite("/res176/effect.sprite", Image.createImage("/res176/effect.png"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        flareSprite.setActive(false);
        flareSprite.setVisible(false);
        setState(SOUND_PROMPT, true);
        game.setup();
        game.resume();
    }

    public static boolean notStarted() {
        return instance == null;
    }

    public static boolean noScreens() {
        return instance == null || instance.ui == null;
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long getTime() {
        return currentTimeMillis();
    }

    public static InputStream openResource(Class cls, String name) {
        return cls.getResourceAsStream(name);
    }

    public static int randomInRange(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    public static boolean circlesOverlap(int x1, int y1, int r1, int x2, int y2, int r2) {
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) < (r1 + r2) * (r1 + r2);
    }

    /** A w x h block of one ARGB colour for drawRGB, alpha 0 (clear) to 255 (opaque). */
    public static int[] createOverlay(int w, int h, int alpha, int rgb) {
        int[] data = new int[w * h];
        int argb = (alpha << 24) | (rgb & 0xFFFFFF);
        for (int i = 0; i < data.length; i++) {
            data[i] = argb;
        }
        return data;
    }

    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    /**
     * Lays text out in lines of at most w pixels, '*' starting a new line, and draws those from
     * firstLine on that fit in h. Mode 1 centres each line. Returns the number of lines.
     */
    public static int drawWrappedText(Graphics g, String text, Font font, int color, int mode, int firstLine, int x, int y, int w, int h) {
        int lines = 0;
        int start = 0;
        g.setColor(color);
        g.setFont(font);
        while (start < text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != '*' && font.substringWidth(text, start, end - start + 1) <= w) {
                end++;
            }
            if (end == start && text.charAt(end) != '*') {
                end++;
            }
            int row = lines - firstLine;
            if (row >= 0 && (row + 1) * font.getHeight() <= h) {
                String line = text.substring(start, end);
                g.drawString(line, mode == 1 ? x + (w - font.stringWidth(line) >> 1) : x, y + row * font.getHeight(), 20);
            }
            lines++;
            start = (end < text.length() && text.charAt(end) == '*') ? end + 1 : end;
        }
        return lines;
    }

    /**
     * Draws lines from index first, centred on x within a clip of width w, spaced gap apart from
     * y and moved up by scroll, each over a shadow one pixel down and right.
     */
    public static void drawScrollList(Graphics g, String[] lines, int first, int x, int w, int y, int scroll, int gap, int shadowR, int shadowG, int shadowB, int r, int gr, int b) {
        g.setClip(0, 0, w, 208);
        for (int i = first; i < lines.length; i++) {
            int top = y + (i - first) * gap - scroll;
            if (top < -gap || top > 208) {
                continue;
            }
            int left = x - (GameFonts.font.stringWidth(lines[i]) >> 1);
            g.setColor(shadowR, shadowG, shadowB);
            g.drawString(lines[i], left + 1, top + 1, 20);
            g.setColor(r, gr, b);
            g.drawString(lines[i], left, top, 20);
        }
        g.setClip(0, 0, 176, 208);
    }

    // ------------------------------------------------------------------ states

    /** Leaves the current screen and opens state s; with load false only the number changes. */
    public final void setState(byte s, boolean load) {
        if (load) {
            unloadState(state);
        }
        state = s;
        if (load) {
            loadState(s);
        }
    }

    private void unloadState(byte s) {
        switch (s) {
            case BATTLE: battleEnd(); break;
            case CHOICE: ui.unloadChoiceDialog(); break;
            case INTRO: ui.unloadIntro(); break;
            case AWAKENING: ui.unloadAwakening(); break;
            case TITLE: ui.unloadTitle(); break;
            case WHITE_FLASH: ui.unloadWhiteFlash(); break;
            case CHARACTER_TAB: ui.unloadCharacterTab(); break;
            case ITEMS_TAB: ui.unloadItemsTab(); break;
            case TAB_HEADER: ui.unloadTabs(); break;
            case BLACK_FLASH: ui.unloadBlackFlash(); break;
            case FADE_IN: ui.unloadFadeIn(); break;
            case FADE_OUT: ui.unloadFadeOut(); break;
            case SYSTEM_TAB: ui.unloadSystemTab(); break;
            case CLOTH_TAB: ui.unloadClothTab(); break;
            case SKILLS_TAB: ui.unloadSkillsTab(); break;
            case ENDING: ui.unloadEnding(); break;
            case SOUND_PROMPT: ui.unloadSoundPrompt(); break;
            case SAVE_PROMPT: ui.unloadSavePrompt(); break;
            case LOGO: ui.unloadLogo(); break;
        }
    }

    private void loadState(byte s) {
        switch (s) {
            case MAP:
                flareSprite.setVisible(false);
                break;
            case BATTLE: battleStart(); break;
            case CHOICE: ui.loadChoiceDialog(); break;
            case INTRO:
                effectX = 88;
                effectY = 60;
                flareSprite.setVisible(true);
                ui.loadIntro();
                break;
            case AWAKENING: ui.loadAwakening(); break;
            case TITLE:
                playMusic((byte) -1, (byte) 0, (byte) 0);
                ui.loadTitle();
                break;
            case WHITE_FLASH: ui.loadWhiteFlash(); break;
            case SCRIPT:
                partyManager.stopMoving();
                scriptRunner.setPaused((byte) 0);
                break;
            case CHARACTER_TAB: ui.loadCharacterTab(); break;
            case ITEMS_TAB: ui.loadItemsTab(); break;
            case TAB_HEADER:
                partyManager.stopMoving();
                ui.loadTabs();
                break;
            case BLACK_FLASH: ui.loadBlackFlash(); break;
            case FADE_IN: ui.loadFadeIn(); break;
            case FADE_OUT: ui.loadFadeOut(); break;
            case SYSTEM_TAB: ui.loadSystemTab(); break;
            case CLOTH_TAB: ui.loadClothTab(); break;
            case SKILLS_TAB: ui.loadSkillsTab(); break;
            case ENDING: ui.loadEnding(); break;
            case EFFECT: GameUi.loadEffect(); break;
            case SOUND_PROMPT: ui.loadSoundPrompt(); break;
            case SAVE_PROMPT: ui.loadSavePrompt(); break;
            case LOGO: ui.loadLogo(); break;
        }
    }

    /**
     * One frame: input and update of the current state, then, if the state is still the same, its
     * paint into the back buffer.
     */
    public final void update() {
        if (notStarted() || GameCanvas.graphics == null) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        g.setClip(0, 0, 176, 208);
        if (ui.soundOff != lastSoundOff) {
            // the sound setting changed: the current track stops or plays again
            lastSoundOff = ui.soundOff;
            playMusic((byte) bgm, (byte) 0, (byte) -1);
        }
        byte s = state;
        switch (s) {
            case MAP: updateMap(); break;
            case BATTLE: updateBattle(); break;
            case CHOICE: ui.handleChoiceInput(); break;
            case INTRO: ui.updateIntro(); break;
            case AWAKENING: ui.updateAwakening(); break;
            case TITLE: ui.handleMenuInput(); break;
            case WHITE_FLASH: ui.updateWhiteFlash(); break;
            case SCRIPT: updateScript(); break;
            case CHARACTER_TAB: ui.handleCharacterInput(); break;
            case ITEMS_TAB: ui.handleItemsInput(); break;
            case TAB_HEADER: ui.updateTabs(); break;
            case BLACK_FLASH: ui.updateBlackFlash(); break;
            case FADE_IN: ui.updateFadeIn(); break;
            case FADE_OUT: ui.updateFadeOut(); break;
            case SYSTEM_TAB: ui.handleSystemInput(); break;
            case CLOTH_TAB: ui.handleClothInput(); break;
            case SKILLS_TAB: ui.handleSkillsInput(); break;
            case ENDING: GameUi.handleEndingInput(); break;
            case EFFECT: GameUi.updateEffect(); break;
            case SOUND_PROMPT: ui.handleSoundPrompt(); break;
            case SAVE_PROMPT: ui.updateSavePrompt(); break;
            case LOGO: ui.updateLogo(); break;
        }
        if (state != s) {
            return;
        }
        g.setClip(0, 0, 176, 208);
        switch (s) {
            case MAP: paintMap(g); break;
            case BATTLE: paintBattle(g); break;
            case CHOICE: paintMap(g); ui.paintChoiceDialog(); break;
            case INTRO:
                ui.paintIntro();
                if (flareSprite.isActive()) {
                    paintEffect(g);
                }
                break;
            case AWAKENING: paintMap(g); ui.paintAwakening(); break;
            case TITLE: ui.paintMenu(); break;
            case WHITE_FLASH: paintMap(g); ui.paintWhiteFlash(); break;
            case SCRIPT: paintScript(g); break;
            case CHARACTER_TAB: ui.paintCharacterTab(); break;
            case ITEMS_TAB: ui.paintItemsTab(); break;
            case TAB_HEADER: paintMap(g); ui.paintTabs(); break;
            case BLACK_FLASH: paintMap(g); ui.paintBlackFlash(); break;
            case FADE_IN: paintMap(g); ui.paintFadeIn(); break;
            case FADE_OUT: paintMap(g); ui.paintFadeOut(); break;
            case SYSTEM_TAB: ui.paintSystemTab(); break;
            case CLOTH_TAB: ui.paintClothTab(); break;
            case SKILLS_TAB: ui.paintSkillsTab(); break;
            case ENDING: ui.paintEnding(); break;
            case EFFECT: GameUi.paintEffect(); break;
            case SOUND_PROMPT: ui.paintSoundPrompt(); break;
            case SAVE_PROMPT: paintMap(g); ui.paintSavePrompt(); break;
            case LOGO: ui.paintLogo(); break;
        }
    }

    /** The host shows the game again: stale keys are dropped and a halted track resumes. */
    public final void resume() {
        GameCanvas.clearKeys();
        try {
            if (player != null && !ui.soundOff && player.getState() != Player.STARTED) {
                player.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** The host hides the game: the music halts until resume() starts it again. */
    public final void pause() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Quits: the canvas loop ends, drops its buffer and ends the MIDlet through Game.quit(). */
    public final void release() {
        playMusic((byte) -1, (byte) 0, (byte) 0);
        GameCanvas.exiting = true;
    }

    // ------------------------------------------------------------------ sound

    /**
     * Plays track group + index (/res176/<track>.mid) loops times, -1 for ever; a negative track
     * only stops the music. Nothing plays while GameUi.soundOff is set (sound off), and a missing
     * audio device leaves the game silent.
     */
    public final void playMusic(byte group, byte index, byte loops) {
        try {
            if (player != null) {
                player.close();
                player = null;
            }
            bgm = group < 0 ? -1 : group + index;
            if (bgm < 0 || ui.soundOff) {
                return;
            }
            player = Manager.createPlayer(openResource(getClass(), "/res176/" + bgm + ".mid"), "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            setVolume(volume);
            player.start();
        } catch (Throwable ex) {
            player = null;
        }
    }

    public final void setVolume(int volume) {
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            control.setLevel(volume < 0 ? 0 : volume);
        } catch (Throwable ex) {
            // no player, or a player without volume control
        }
    }

    // ------------------------------------------------------------------ map

    /**
     * Reads a map: /res176/<id>map.bin, big-endian: short id, short columns, short rows, byte
     * tile width, byte tile height, short tile set (/res176/<n>tile.png, tiles side by side);
     * then per cell row by row a tile byte, a block byte (1 blocked), a short exit slot (-1 none),
     * a short target map and a short script id (-1 none); then a byte entry count and per entry
     * a short slot, short x, short y and a facing byte (where the party arrives by that exit
     * slot); then a byte unit count and per unit a byte id, byte type, byte talk script (-1 none),
     * short x, short y, byte animation, boolean visible and short level.
     */
    public final void loadMap(String path) {
        try {
            DataInputStream in = new DataInputStream(openResource(getClass(), path));
            mapId = in.readShort();
            mapColumns = in.readShort();
            mapRows = in.readShort();
            tileWidth = in.readByte();
            tileHeight = in.readByte();
            tileImage = Image.createImage("/res176/" + in.readShort() + "tile.png");
            tiles = new byte[mapRows][mapColumns];
            blockGrid = new byte[mapRows][mapColumns];
            exitSlots = new short[mapRows][mapColumns];
            exitMaps = new short[mapRows][mapColumns];
            scriptCells = new short[mapRows][mapColumns];
            for (int r = 0; r < mapRows; r++) {
                for (int c = 0; c < mapColumns; c++) {
                    tiles[r][c] = in.readByte();
                    blockGrid[r][c] = in.readByte();
                    exitSlots[r][c] = in.readShort();
                    exitMaps[r][c] = in.readShort();
                    scriptCells[r][c] = in.readShort();
                }
            }
            for (int n = in.readByte(); n > 0; n--) {
                int slot = in.readShort();
                int x = in.readShort();
                int y = in.readShort();
                byte facing = in.readByte();
                if (slot == partyManager.activeSlot) {
                    partyManager.posX = x;
                    partyManager.posY = y;
                    partyManager.directions[partyManager.activeIndex] = facing;
                    partyManager.subParams[partyManager.activeIndex] = facing;
                    partyManager.activeSlot = -1;
                    centerCamera(x, y);
                }
            }
            unitManager.reset();
            int count = in.readByte();
            for (int i = 0; i < count; i++) {
                unitManager.spawn((byte) count, i, in.readByte(), in.readByte(), in.readByte(), in.readShort(), in.readShort(), in.readByte(), in.readBoolean(), in.readShort());
            }
            in.close();
            touchedUnit = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Centres the camera on the hero standing at (x, y), kept inside the map. */
    public final void centerCamera(int x, int y) {
        cameraX = x + 11 - 88;
        cameraY = y + 42 - 104;
        clampCamera();
    }

    private void clampCamera() {
        cameraX = Math.max(0, Math.min(cameraX, mapColumns * tileWidth - 176));
        cameraY = Math.max(0, Math.min(cameraY, mapRows * tileHeight - 208));
    }

    /** Draws the tiles seen from camera (x, y) into a w x h screen area. */
    public final void drawTiles(Graphics g, int x, int y, int w, int h) {
        if (tiles == null) {
            return;
        }
        g.setClip(0, 0, w, h);
        for (int r = Math.max(0, y / tileHeight); r < mapRows && r * tileHeight < y + h; r++) {
            for (int c = Math.max(0, x / tileWidth); c < mapColumns && c * tileWidth < x + w; c++) {
                drawRegion(g, tileImage, tiles[r][c] * tileWidth, 0, tileWidth, tileHeight, 0, c * tileWidth - x, r * tileHeight - y, 20);
            }
        }
        g.setClip(0, 0, 176, 208);
    }

    /** Draws the units and the active member where they stand, the lower on the map in front. */
    public final void drawWorldMap() {
        Graphics g = GameCanvas.graphics;
        int hero = partyManager.activeIndex;
        boolean heroDrawn = partyManager.sprites == null || partyManager.sprites[hero] == null;
        int last = Integer.MIN_VALUE;
        while (true) {
            // the next unit slot by y, after those drawn
            int next = -1;
            for (int i = 0; unitManager.ids != null && i < unitManager.ids.length; i++) {
                if (unitManager.ids[i] != -1 && unitManager.posY[i] * 64 + i > last
                        && (next == -1 || unitManager.posY[i] * 64 + i < unitManager.posY[next] * 64 + next)) {
                    next = i;
                }
            }
            if (!heroDrawn && (next == -1 || partyManager.posY <= unitManager.posY[next])) {
                partyManager.sprites[hero].paint(g, partyManager.posX + 11 - cameraX, partyManager.posY + 42 - cameraY);
                heroDrawn = true;
            }
            if (next == -1) {
                break;
            }
            Sprite s = (Sprite) unitManager.sprites.get(new Short(unitManager.ids[next]));
            if (s != null) {
                s.paint(g, unitManager.posX[next] + 11 - cameraX, unitManager.posY[next] + 42 - cameraY);
            }
            last = unitManager.posY[next] * 64 + next;
        }
    }

    private void paintMap(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (ui.sceneDone) {
            return;
        }
        drawTiles(g, cameraX, cameraY, 176, 208);
        drawWorldMap();
        if (bannerImage != null) {
            g.drawImage(bannerImage, 176 - bannerImage.getWidth() >> 1, 4, 20);
        }
    }

    /** Advances each unit sprite once, however many slots share it. */
    private void animateUnits() {
        if (unitManager.sprites == null) {
            return;
        }
        for (Enumeration e = unitManager.sprites.elements(); e.hasMoreElements();) {
            ((Sprite) e.nextElement()).update(true);
        }
    }

    private void updateMap() {
        if (battleRequested) {
            setState(BATTLE, true);
            return;
        }
        unitManager.update();
        int hero = partyManager.activeIndex;
        int dir = -1;
        if (GameCanvas.checkKey(4 | 512, true)) {
            dir = 0;
        } else if (GameCanvas.checkKey(8 | 32768, true)) {
            dir = 1;
        } else if (GameCanvas.checkKey(1 | 2048, true)) {
            dir = 2;
        } else if (GameCanvas.checkKey(2 | 8192, true)) {
            dir = 3;
        }
        if (dir != -1) {
            partyManager.subParams[hero] = (byte) dir;
            partyManager.subStates[hero] = 4;
            partyManager.setFrame(hero, (byte) 4, (byte) dir, false);
        } else if (partyManager.actions[hero] == 4) {
            partyManager.stopMoving();
        }
        if (GameCanvas.checkKey(16 | 4096, false) && touchedUnit != -1) {
            partyManager.stopMoving();
            unitManager.runScript(unitManager.ids[touchedUnit]);
            if (state == SCRIPT) {
                scriptRunner.advancePc(0, true);
            }
            return;
        }
        if (GameCanvas.checkKey(32, false)) {
            setState(TAB_HEADER, true);
            return;
        }
        partyManager.updateActor(hero);
        animateUnits();
        if (!cameraLocked) {
            clampCamera();
        }
    }

    // ------------------------------------------------------------------ scripts

    private void updateScript() {
        if (battleRequested) {
            setState(BATTLE, true);
            return;
        }
        if (dialogOpen && !portraitSliding && GameCanvas.checkKey(16 | 4096 | 32, false)) {
            dialogOpen = false;
            scriptRunner.advancePc(1, false);
        }
        scriptRunner.runScript();
        partyManager.updateActor(partyManager.activeIndex);
        animateUnits();
        if (flareSprite.isVisible()) {
            flareSprite.update(false);
        }
        if (dialogOpen) {
            promptBlink++;
            int target = portraitSide == 0 ? 0 : 116;
            if (dialogStyle == 2 || dialogStyle == 3 || Math.abs(portraitX - target) <= 12) {
                portraitX = target;
                portraitSliding = false;
            } else {
                portraitX += portraitX < target ? 12 : -12;
            }
        }
    }

    private void paintScript(Graphics g) {
        paintMap(g);
        if (flareSprite.isVisible()) {
            paintEffect(g);
        }
        if (!dialogOpen || dialogText == null) {
            return;
        }
        g.setClip(0, 0, 176, 208);
        if (portraits[portrait] == null) {
            try {
                portraits[portrait] = Image.createImage(partyManager.resourcePath(portrait, "head.png"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (portraits[portrait] != null) {
            g.drawImage(portraits[portrait], portraitX, 148, 36);
        }
        g.setColor(0x2C2E33);
        g.fillRoundRect(2, 148, 172, 58, 8, 8);
        g.setColor(0xD8D8D8);
        g.drawRoundRect(2, 148, 172, 58, 8, 8);
        int textX = portraitSide == 0 ? 64 : 8;
        drawWrappedText(g, dialogText, GameFonts.font, 0xFFFFFF, 0, 0, textX, 152, 104, 52);
        if ((promptBlink & 8) != 0) {
            g.setColor(0xFFCC72);
            g.fillTriangle(164, 196, 170, 196, 167, 201);
        }
    }

    private void paintEffect(Graphics g) {
        flareSprite.paint(g, effectX, effectY);
    }

    // ------------------------------------------------------------------ saving

    /**
     * Writes what continue needs into the record store of that name: map, position and facing,
     * the party with its stats and cloth levels, money, item counts and the story flag.
     */
    public final void saveGame(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            PartyManager p = partyManager;
            out.writeShort(mapId);
            out.writeInt(p.posX);
            out.writeInt(p.posY);
            out.writeByte(p.activeIndex);
            out.writeByte(p.directions[p.activeIndex]);
            for (int i = 0; i < p.party.length; i++) {
                out.writeShort(p.party[i][0]);
                for (int j = 0; j < p.stats[i].length; j++) {
                    out.writeShort(p.stats[i][j]);
                }
                out.write(p.clothLevels[i]);
            }
            out.writeInt(p.money);
            for (int i = 0; i < p.itemCounts.length; i++) {
                out.writeInt(p.itemCounts[i]);
            }
            out.writeBoolean(storyFlag);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Reads what saveGame wrote into the party's arrays; false when there is no save. */
    public final boolean loadGame(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            PartyManager p = partyManager;
            mapId = in.readShort();
            p.posX = in.readInt();
            p.posY = in.readInt();
            p.activeIndex = in.readByte();
            p.directions[p.activeIndex] = in.readByte();
            for (int i = 0; i < p.party.length; i++) {
                p.party[i][0] = in.readShort();
                for (int j = 0; j < p.stats[i].length; j++) {
                    p.stats[i][j] = in.readShort();
                }
                in.readFully(p.clothLevels[i]);
            }
            p.money = in.readInt();
            for (int i = 0; i < p.itemCounts.length; i++) {
                p.itemCounts[i] = in.readInt();
            }
            storyFlag = in.readBoolean();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // ------------------------------------------------------------------ battle
    //
    // Enemy figures, from Unit.unitStats[type]: 14 defence (taken off each hit), 15 attack (added
    // to each hit per level above 1), 18-19 money range (per level), 20 experience (per level),
    // 21 life (per level). Enemy actions, rows of Unit.enemyActions[type]: 8-9 the range of a 1..10
    // roll that picks the row, 11-12 its damage range. Party moves, PartyManager.levelStats rows
    // (0 keys 1/2/3, 1 specials, 2 super move) of 16 values: 0 one for a special (an effect, no
    // hit), 1 level needed, 4 cosmo gained (negative: spent), 8 speed gained, 11 power (a hit takes
    // courage + 4 x power of life, a healing special gives as much), 13 courage gained by each
    // member. Speed and courage go back to their figures when the battle ends.

    /** Enemies: type, life and max life per slot. */
    private int[] enemyType;
    private int[] enemyLife;
    private int[] enemyMax;
    private int target;
    /** Party slot whose turn it is, and the cursor of the special list (0-3 specials, 4 super). */
    private int turn;
    private int moveCursor;
    private int timer;
    private int acting;
    private int combo3;
    private int expGained;
    private int moneyGained;
    private boolean skipEnemies;
    /** Courage (stats[8]) and speed (stats[12]) of each party slot as the battle began. */
    private final short[][] battleFigures = new short[5][2];
    private String battleText;

    private static final short[][] BATTLE_MOVES = { { 1, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 2, 0 } };

    private void battleStart() {
        int slot = unitManager.battleSlot;
        int type = unitManager.type[slot];
        byte[] formations = unitManager.formations[type];
        int f = randomInRange(0, formations.length / 5 - 1) * 5;
        int count = formations[f + 1];
        enemyType = new int[count];
        enemyLife = new int[count];
        enemyMax = new int[count];
        for (int i = 0; i < count; i++) {
            enemyType[i] = formations[f + 2 + i] < 0 ? type : formations[f + 2 + i];
            enemyMax[i] = enemyLife[i] = unitManager.unitStats[enemyType[i]][21] * unitManager.level[slot];
        }
        battleResult = 0;
        battleState = 1;
        target = 0;
        turn = nextMember(-1);
        moveCursor = 0;
        combo3 = 0;
        partyManager.clearCombo();
        for (int i = 0; i < partyManager.party.length; i++) {
            int m = partyManager.party[i][0];
            if (m != -1) {
                partyManager.subStates[m] = 10;
                partyManager.setFrame(m, (byte) 10, (byte) 3, false);
                battleFigures[i][0] = partyManager.stats[m][8];
                battleFigures[i][1] = partyManager.stats[m][12];
            }
        }
        battleText = null;
        GameCanvas.clearKeys();
        playMusic((byte) 3, (byte) 0, (byte) -1);
        if (turn == -1) {
            battleLost();
        }
    }

    private void battleEnd() {
        battleRequested = false;
        for (int i = 0; i < partyManager.party.length; i++) {
            int m = partyManager.party[i][0];
            if (m != -1) {
                partyManager.subStates[m] = 0;
                partyManager.setFrame(m, (byte) 0, (byte) 1, false);
            }
        }
        partyManager.stopMoving();
        playMusic((byte) 1, (byte) 0, (byte) -1);
    }

    /** The next party slot after slot whose member can still fight, or -1. */
    private int nextMember(int slot) {
        for (int i = slot + 1; i < partyManager.party.length; i++) {
            int m = partyManager.party[i][0];
            if (m != -1 && partyManager.stats[m][0] > 0) {
                return i;
            }
        }
        return -1;
    }

    private int nextEnemy(int from, int step) {
        for (int n = 0; n < enemyLife.length; n++) {
            from = (from + step + enemyLife.length) % enemyLife.length;
            if (enemyLife[from] > 0) {
                return from;
            }
        }
        return -1;
    }

    /**
     * The member of slot turn uses move column of levelStats row on the target: false when its
     * level or cosmo is too low.
     */
    private boolean attack(int row, int column) {
        int m = partyManager.party[turn][0];
        short[] stats = partyManager.stats[m];
        short[] moves = partyManager.levelStats[m][row];
        int at = column * 16;
        if (at + 15 > moves.length || stats[4] < moves[at + 1] || stats[2] + moves[at + 4] < 0) {
            return false;
        }
        stats[2] = (short) Math.min(stats[14], stats[2] + moves[at + 4]);
        int damage = stats[8] + moves[at + 11] * 4;
        if (row == 0) {
            // keys 1, 2, 3 in this order make the attack sequence of comboCodes: the third hits twice
            int code = 14 + column;
            if (code != 14 + combo3) {
                partyManager.clearCombo();
                combo3 = 0;
            }
            if (code == 14 + combo3) {
                partyManager.addComboKey((byte) code);
                combo3++;
            }
            if (partyManager.matchCombo(0)) {
                damage *= 2;
                partyManager.clearCombo();
                combo3 = 0;
            }
            partyManager.setFrame(m, (byte) code, (byte) 3, false);
        } else {
            partyManager.setFrame(m, (byte) (row == 1 ? 20 : 28), (byte) 3, false);
        }
        if (moves[at] == 1) {
            // the specials, in the order of the skills tab: an effect instead of a hit
            if (column == 0) {
                damage = Math.min(damage, stats[1] - stats[0]);
                stats[0] += damage;
                battleText = "生命+" + damage;
            } else if (column == 1) {
                stats[12] += moves[at + 8];
                battleText = "速度+" + moves[at + 8];
            } else if (column == 2) {
                skipEnemies = true;
                battleText = "敌人停一回合";
            } else {
                for (int i = 0; i < partyManager.party.length; i++) {
                    if (partyManager.party[i][0] != -1) {
                        partyManager.stats[partyManager.party[i][0]][8] += moves[at + 13];
                    }
                }
                battleText = "勇气+" + moves[at + 13];
            }
        } else {
            damage = Math.max(1, damage - unitManager.unitStats[enemyType[target]][14]);
            enemyLife[target] = Math.max(0, enemyLife[target] - damage);
            battleText = "-" + damage;
            // cloth row 2: a hit may cost the enemies their next turn
            if (stats[21] >= 0 && randomInRange(1, 10) <= partyManager.clothUpgrades[0][1][stats[21] * 2 + 1]) {
                skipEnemies = true;
            }
        }
        battleState = 2;
        timer = 15;
        return true;
    }

    /** Enemy i acts: a 1..10 roll picks its row of Unit.enemyActions, which hits a party member. */
    private void enemyAct(int i) {
        short[][] rows = unitManager.enemyActions[enemyType[i]];
        int roll = randomInRange(1, 10);
        for (int r = 0; r < rows.length; r++) {
            if (roll >= rows[r][8] && roll <= rows[r][9]) {
                int slot = nextMember(-1);
                int m = partyManager.party[slot][0];
                short[] stats = partyManager.stats[m];
                int hit = randomInRange(rows[r][11], rows[r][12])
                        + unitManager.unitStats[enemyType[i]][15] * (unitManager.level[unitManager.battleSlot] - 1);
                hit = hit * (100 - stats[15]) / 100;
                stats[0] = (short) Math.max(0, stats[0] - hit);
                // cloth row 3: cosmo when hit
                if (stats[22] >= 0) {
                    stats[2] = (short) Math.min(stats[14], stats[2] + partyManager.clothUpgrades[0][2][stats[22] * 2 + 1]);
                }
                partyManager.setFrame(m, (byte) 9, (byte) 3, false);
                battleText = "-" + hit;
                return;
            }
        }
    }

    private void updateBattle() {
        for (int i = 0; i < partyManager.party.length; i++) {
            if (partyManager.party[i][0] != -1) {
                partyManager.updateActor(partyManager.party[i][0]);
            }
        }
        animateUnits();
        switch (battleState) {
            case 1:
                if (GameCanvas.checkKey(1 | 2048, false)) {
                    target = nextEnemy(target, -1);
                } else if (GameCanvas.checkKey(2 | 8192, false)) {
                    target = nextEnemy(target, 1);
                } else if (GameCanvas.checkKey(16 | 4096, false)) {
                    battleState = 4;
                }
                break;
            case 4:
                if (GameCanvas.checkKey(256, false)) {
                    attack(0, 0);
                } else if (GameCanvas.checkKey(512, false)) {
                    attack(0, 1);
                } else if (GameCanvas.checkKey(1024, false)) {
                    attack(0, 2);
                } else if (GameCanvas.checkKey(4, false)) {
                    moveCursor = (moveCursor + BATTLE_MOVES.length - 1) % BATTLE_MOVES.length;
                } else if (GameCanvas.checkKey(8, false)) {
                    moveCursor = (moveCursor + 1) % BATTLE_MOVES.length;
                } else if (GameCanvas.checkKey(16, false)) {
                    if (!attack(BATTLE_MOVES[moveCursor][0], BATTLE_MOVES[moveCursor][1])) {
                        battleText = "NO";
                    }
                } else if (GameCanvas.checkKey(64, false)) {
                    battleState = 1;
                }
                break;
            case 2:
                if (--timer > 0) {
                    break;
                }
                if (nextEnemy(target, 0) == -1) {
                    battleWon();
                    break;
                }
                target = nextEnemy(target, 0);
                turn = nextMember(turn);
                if (turn == -1) {
                    battleState = 3;
                    acting = -1;
                    timer = 0;
                } else {
                    battleState = 1;
                }
                break;
            case 3:
                if (--timer > 0) {
                    break;
                }
                do {
                    acting++;
                } while (acting < enemyLife.length && enemyLife[acting] <= 0);
                if (acting < enemyLife.length && !skipEnemies) {
                    enemyAct(acting);
                    timer = 15;
                    if (nextMember(-1) == -1) {
                        battleLost();
                    }
                    break;
                }
                skipEnemies = false;
                turn = nextMember(-1);
                battleState = 1;
                break;
            case 13:
            case 14:
                if (GameCanvas.checkKey(32 | 64 | 16, false)) {
                    boolean script = scriptedBattle;
                    scriptedBattle = false;
                    setState(script ? SCRIPT : battleState == 13 ? MAP : TITLE, true);
                }
                break;
        }
    }

    /** Experience and money by the enemies' figures, a level-up at stats[6], the unit leaves the map. */
    private void battleWon() {
        int slot = unitManager.battleSlot;
        expGained = 0;
        moneyGained = 0;
        for (int i = 0; i < enemyType.length; i++) {
            short[] figures = unitManager.unitStats[enemyType[i]];
            expGained += figures[20] * unitManager.level[slot];
            moneyGained += randomInRange(figures[18], figures[19]) * unitManager.level[slot];
        }
        partyManager.money += moneyGained;
        restoreFigures();
        for (int i = 0; i < partyManager.party.length; i++) {
            int m = partyManager.party[i][0];
            if (m != -1 && partyManager.stats[m][1] > 0) {
                short[] stats = partyManager.stats[m];
                stats[5] += expGained;
                while (stats[5] >= stats[6]) {
                    stats[5] -= stats[6];
                    stats[4]++;
                    partyManager.initLevelStats((byte) m);
                }
            }
        }
        if (!scriptedBattle) {
            unitManager.remove(slot);
        }
        battleResult = 1;
        lastBattleOutcome = 1;
        battleState = 13;
    }

    private void restoreFigures() {
        for (int i = 0; i < partyManager.party.length; i++) {
            int m = partyManager.party[i][0];
            if (m != -1) {
                partyManager.stats[m][8] = battleFigures[i][0];
                partyManager.stats[m][12] = battleFigures[i][1];
            }
        }
    }

    private void battleLost() {
        restoreFigures();
        battleResult = 2;
        lastBattleOutcome = 2;
        battleState = 14;
    }

    private void paintBattle(Graphics g) {
        g.setColor(0x304060);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0x506040);
        g.fillRect(0, 120, 176, 88);
        Sprite enemy = (Sprite) unitManager.sprites.get(new Short(unitManager.ids[unitManager.battleSlot]));
        for (int i = 0; i < enemyLife.length; i++) {
            if (enemyLife[i] <= 0) {
                continue;
            }
            int x = 130 - (i % 2) * 20;
            int y = 60 + i * 35;
            if (enemy != null) {
                enemy.paint(g, x, y);
            }
            g.setColor(0x400000);
            g.fillRect(x - 15, y + 2, 30, 3);
            g.setColor(0xFF3030);
            g.fillRect(x - 15, y + 2, 30 * enemyLife[i] / enemyMax[i], 3);
            if (i == target && battleState < 5) {
                g.setColor(0xFFFF00);
                g.fillTriangle(x - 4, y - 50, x + 4, y - 50, x, y - 44);
            }
        }
        for (int i = 0; i < partyManager.party.length; i++) {
            int m = partyManager.party[i][0];
            if (m != -1 && partyManager.sprites[m] != null) {
                partyManager.sprites[m].paint(g, 40 + (i % 2) * 15, 100 + i * 30);
            }
        }
        // the member whose turn it is: life, cosmo and the moves
        int m = partyManager.party[turn == -1 ? 0 : turn][0];
        short[] stats = partyManager.stats[m];
        g.setColor(0x2C2E33);
        g.fillRect(0, 160, 176, 48);
        g.setColor(0xFFFFFF);
        g.drawString("生命 " + stats[0] + "/" + stats[1], 2, 162, 20);
        g.drawString("气力 " + stats[2], 2, 162 + GameFonts.font.getHeight(), 20);
        if (battleState == 4) {
            String[] names = { "灵魂复苏", "疾风", "雷破", "战歌", "天马流星拳" };
            int y = 124 - GameFonts.font.getHeight() * names.length;
            g.setColor(0x2C2E33);
            g.fillRect(90, y, 86, GameFonts.font.getHeight() * names.length);
            for (int i = 0; i < names.length; i++) {
                short[] moves = partyManager.levelStats[m][BATTLE_MOVES[i][0]];
                int at = BATTLE_MOVES[i][1] * 16;
                g.setColor(i == moveCursor ? 0xFFCC72 : stats[4] >= moves[at + 1] && stats[2] + moves[at + 4] >= 0 ? 0xFFFFFF : 0x808080);
                g.drawString(names[i], 92, y + i * GameFonts.font.getHeight(), 20);
            }
            g.setColor(0xFFFFFF);
            g.drawString("1/2/3", 100, 162, 20);
        }
        if (battleText != null) {
            g.setColor(0xFFFF00);
            g.drawString(battleText, 88, 20, 17);
        }
        if (battleState == 13 || battleState == 14) {
            String text = battleState == 13 ? "胜利 经验+" + expGained + " 金钱+" + moneyGained : "战败";
            g.setColor(0);
            g.fillRect(0, 90, 176, 24);
            g.setColor(0xFFFFFF);
            g.drawString(text, 88, 94, 17);
        }
    }
}
