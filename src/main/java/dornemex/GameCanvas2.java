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
 * state machine one frame per update2() call, and owns the map, saving and sound.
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
    private boolean soundOff;

    public byte state = -1;
    public byte battleState2;
    public PartyManager battleField;
    public Unit unitManager;
    public ScriptRunner scriptRunner;
    public GameUi engine;
    /** The effect sprite of the intro, the scripts (opcodes 11 and 13) and the effect screen. */
    public Sprite flareSprite;
    /** Dialog portraits, /res176/<n>head.png. */
    public Image[] sprites = new Image[5];
    public Image bannerImage;
    public int cameraX;
    public int cameraY2;
    /** Cleared by each new dialog (opcode 7); the engine keeps no other use for it. */
    public int cameraY;
    /** Map columns, tile width, map rows and tile height. */
    public int flag;
    public int chapter;
    public int level;
    public int cursor2;
    public int mapId;
    private Image tileImage;
    private byte[][] tiles;
    public byte[][] blockGrid;
    public short[][] layout;
    public short[][] flags;
    public short[][] battleMap;
    /** Slot of the unit the hero touches, -1 for none; set by Unit.update. */
    public short keyState = -1;
    /** Set while a script walks someone; units and the hero then stop deciding. */
    public boolean isPaused;
    /** Set while a script moves the camera, so the map state leaves it where the script put it. */
    public boolean dirty;
    /** The dialog box of opcode 7 is showing. */
    public boolean dialogOpen;
    /** Story flag kept across maps and saves (map 21 reads it). */
    public boolean alive;
    /** A battle has been asked for. */
    public boolean battleOver;
    /** 0 while a battle is undecided, 1 won, 2 lost. */
    public byte battleResult;
    /** The battle was asked for by a script: the unit stays and the script goes on. */
    public boolean keepSprites;
    /** Row of chapterTable of the scripted battle. */
    public byte activeSkill;
    /** Scripted battles (opcode 5): per row, the id of the unit fought. */
    public short[][] chapterTable = { { 17 } };
    /** Outcome of the last battle for opcode 23: 1 won, 2 lost. */
    public int retreatFlag;
    /** Track playing now, -1 for none. */
    public int bgm = -1;
    /** Volume, 0-100. */
    public int mode = 100;
    /** Side the dialog portrait comes from: 0 left, otherwise right. */
    public int frameCount;
    public String stageName;
    /** Portrait of the dialog. */
    public byte menuCursor;
    /** Dialog style: 2 and 3 show the portrait at once. */
    public byte difficulty;
    /** Portrait x of the dialog while it slides in. */
    public int combo;
    /** Frame counter of the dialog's blinking prompt. */
    public int bonus;
    /** The dialog's portrait is still sliding in. */
    public boolean introDone;
    /** Position of the effect sprite on the screen. */
    public int energy;
    public int gold;
    public StringBuffer buffer2;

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
        engine = new GameUi();
        battleField = new PartyManager();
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

    public static boolean checkIntegrity0() {
        return instance == null;
    }

    public static boolean checkIntegrity1() {
        return instance == null || instance.engine == null;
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
            case CHOICE: engine.unloadChoiceDialog(); break;
            case INTRO: engine.onExit(); break;
            case AWAKENING: engine.unloadAwakening(); break;
            case TITLE: engine.unloadIntroAssets(); break;
            case WHITE_FLASH: engine.unloadWhiteFlash(); break;
            case CHARACTER_TAB: engine.unloadStatPanel(); break;
            case ITEMS_TAB: engine.unloadRefPanel(); break;
            case TAB_HEADER: engine.unloadTabs(); break;
            case BLACK_FLASH: engine.unloadBlackFlash(); break;
            case FADE_IN: engine.unloadFadeIn(); break;
            case FADE_OUT: engine.unloadFadeOut(); break;
            case SYSTEM_TAB: engine.unloadSaveDialog(); break;
            case CLOTH_TAB: engine.unloadHelpPanel(); break;
            case SKILLS_TAB: engine.unloadSavePanel(); break;
            case ENDING: engine.unloadEnding(); break;
            case SOUND_PROMPT: engine.unloadSoundPrompt(); break;
            case SAVE_PROMPT: engine.unloadSavePrompt(); break;
            case LOGO: engine.unloadLogo(); break;
        }
    }

    private void loadState(byte s) {
        switch (s) {
            case MAP:
                flareSprite.setVisible(false);
                break;
            case BATTLE: battleStart(); break;
            case CHOICE: engine.loadChoiceDialog(); break;
            case INTRO:
                energy = 88;
                gold = 60;
                flareSprite.setVisible(true);
                engine.onEnter();
                break;
            case AWAKENING: engine.loadAwakening(); break;
            case TITLE:
                playMusic((byte) -1, (byte) 0, (byte) 0);
                engine.loadIntroAssets();
                break;
            case WHITE_FLASH: engine.loadWhiteFlash(); break;
            case SCRIPT:
                battleField.stopMoving();
                scriptRunner.setPaused((byte) 0);
                break;
            case CHARACTER_TAB: engine.loadStatPanel(); break;
            case ITEMS_TAB: engine.loadRefPanel(); break;
            case TAB_HEADER:
                battleField.stopMoving();
                engine.loadTabs();
                break;
            case BLACK_FLASH: engine.loadBlackFlash(); break;
            case FADE_IN: engine.loadFadeIn(); break;
            case FADE_OUT: engine.loadFadeOut(); break;
            case SYSTEM_TAB: engine.loadSaveDialog(); break;
            case CLOTH_TAB: engine.loadHelpPanel(); break;
            case SKILLS_TAB: engine.loadSavePanel(); break;
            case ENDING: engine.loadEnding(); break;
            case EFFECT: GameUi.startBgm(); break;
            case SOUND_PROMPT: engine.loadSoundPrompt(); break;
            case SAVE_PROMPT: engine.loadSavePrompt(); break;
            case LOGO: engine.loadLogo(); break;
        }
    }

    /**
     * One frame: input and update of the current state, then, if the state is still the same, its
     * paint into the back buffer.
     */
    public final void update2() {
        if (checkIntegrity0() || GameCanvas.graphics == null) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        g.setClip(0, 0, 176, 208);
        if (engine.musicOn != soundOff) {
            // the sound setting changed: the current track stops or plays again
            soundOff = engine.musicOn;
            playMusic((byte) bgm, (byte) 0, (byte) -1);
        }
        byte s = state;
        switch (s) {
            case MAP: updateMap(); break;
            case BATTLE: updateBattle(); break;
            case CHOICE: engine.handleChoiceInput(); break;
            case INTRO: engine.update(); break;
            case AWAKENING: engine.updateAwakening(); break;
            case TITLE: engine.handleMenuInput(); break;
            case WHITE_FLASH: engine.updateWhiteFlash(); break;
            case SCRIPT: updateScript(); break;
            case CHARACTER_TAB: engine.handleStatInput(); break;
            case ITEMS_TAB: engine.handleRefInput(); break;
            case TAB_HEADER: engine.updateTabs(); break;
            case BLACK_FLASH: engine.updateBlackFlash(); break;
            case FADE_IN: engine.updateFadeIn(); break;
            case FADE_OUT: engine.updateFadeOut(); break;
            case SYSTEM_TAB: engine.handleSkillInput(); break;
            case CLOTH_TAB: engine.handleHelpInput(); break;
            case SKILLS_TAB: engine.handleSaveInput(); break;
            case ENDING: GameUi.handleEndingInput(); break;
            case EFFECT: GameUi.updateBgm(); break;
            case SOUND_PROMPT: engine.handleSoundPrompt(); break;
            case SAVE_PROMPT: engine.updateSavePrompt(); break;
            case LOGO: engine.updateLogo(); break;
        }
        if (state != s) {
            return;
        }
        g.setClip(0, 0, 176, 208);
        switch (s) {
            case MAP: paintMap(g); break;
            case BATTLE: paintBattle(g); break;
            case CHOICE: paintMap(g); engine.paintChoiceDialog(); break;
            case INTRO:
                engine.render();
                if (flareSprite.isActive()) {
                    paintEffect(g);
                }
                break;
            case AWAKENING: paintMap(g); engine.paintAwakening(); break;
            case TITLE: engine.paintMenu(); break;
            case WHITE_FLASH: paintMap(g); engine.paintWhiteFlash(); break;
            case SCRIPT: paintScript(g); break;
            case CHARACTER_TAB: engine.paintStatPanel(); break;
            case ITEMS_TAB: engine.paintRefPanel(); break;
            case TAB_HEADER: paintMap(g); engine.paintTabs(); break;
            case BLACK_FLASH: paintMap(g); engine.paintBlackFlash(); break;
            case FADE_IN: paintMap(g); engine.paintFadeIn(); break;
            case FADE_OUT: paintMap(g); engine.paintFadeOut(); break;
            case SYSTEM_TAB: engine.paintConfirm(); break;
            case CLOTH_TAB: engine.paintHelpPanel(); break;
            case SKILLS_TAB: engine.paintSavePanel(); break;
            case ENDING: engine.paintEnding(); break;
            case EFFECT: GameUi.paintBgm(); break;
            case SOUND_PROMPT: engine.paintSoundPrompt(); break;
            case SAVE_PROMPT: paintMap(g); engine.paintSavePrompt(); break;
            case LOGO: engine.paintLogo(); break;
        }
    }

    /** The host shows the game again: stale keys are dropped and a halted track resumes. */
    public final void pause() {
        GameCanvas.clearKeys();
        try {
            if (player != null && !engine.musicOn && player.getState() != Player.STARTED) {
                player.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** The host hides the game: the music halts until pause() resumes it. */
    public final void confirm() {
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
     * only stops the music. Nothing plays while GameUi.musicOn is set (sound off), and a missing
     * audio device leaves the game silent.
     */
    public final void playMusic(byte group, byte index, byte loops) {
        try {
            if (player != null) {
                player.close();
                player = null;
            }
            bgm = group < 0 ? -1 : group + index;
            if (bgm < 0 || engine.musicOn) {
                return;
            }
            player = Manager.createPlayer(openResource(getClass(), "/res176/" + bgm + ".mid"), "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            setVolume(mode);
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
            flag = in.readShort();
            level = in.readShort();
            chapter = in.readByte();
            cursor2 = in.readByte();
            tileImage = Image.createImage("/res176/" + in.readShort() + "tile.png");
            tiles = new byte[level][flag];
            blockGrid = new byte[level][flag];
            layout = new short[level][flag];
            flags = new short[level][flag];
            battleMap = new short[level][flag];
            for (int r = 0; r < level; r++) {
                for (int c = 0; c < flag; c++) {
                    tiles[r][c] = in.readByte();
                    blockGrid[r][c] = in.readByte();
                    layout[r][c] = in.readShort();
                    flags[r][c] = in.readShort();
                    battleMap[r][c] = in.readShort();
                }
            }
            for (int n = in.readByte(); n > 0; n--) {
                int slot = in.readShort();
                int x = in.readShort();
                int y = in.readShort();
                byte facing = in.readByte();
                if (slot == battleField.activeSlot) {
                    battleField.posX = x;
                    battleField.posY = y;
                    battleField.directions[battleField.activeIndex] = facing;
                    battleField.subParams[battleField.activeIndex] = facing;
                    battleField.activeSlot = -1;
                    centerCamera(x, y);
                }
            }
            unitManager.reset();
            int count = in.readByte();
            for (int i = 0; i < count; i++) {
                unitManager.spawn((byte) count, i, in.readByte(), in.readByte(), in.readByte(), in.readShort(), in.readShort(), in.readByte(), in.readBoolean(), in.readShort());
            }
            in.close();
            keyState = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Centres the camera on the hero standing at (x, y), kept inside the map. */
    public final void centerCamera(int x, int y) {
        cameraX = x + 11 - 88;
        cameraY2 = y + 42 - 104;
        clampCamera();
    }

    private void clampCamera() {
        cameraX = Math.max(0, Math.min(cameraX, flag * chapter - 176));
        cameraY2 = Math.max(0, Math.min(cameraY2, level * cursor2 - 208));
    }

    /** Draws the tiles seen from camera (x, y) into a w x h screen area. */
    public final void drawTiles(Graphics g, int x, int y, int w, int h) {
        if (tiles == null) {
            return;
        }
        g.setClip(0, 0, w, h);
        for (int r = Math.max(0, y / cursor2); r < level && r * cursor2 < y + h; r++) {
            for (int c = Math.max(0, x / chapter); c < flag && c * chapter < x + w; c++) {
                drawRegion(g, tileImage, tiles[r][c] * chapter, 0, chapter, cursor2, 0, c * chapter - x, r * cursor2 - y, 20);
            }
        }
        g.setClip(0, 0, 176, 208);
    }

    /** Draws the units and the active member where they stand, the lower on the map in front. */
    public final void drawWorldMap() {
        Graphics g = GameCanvas.graphics;
        int hero = battleField.activeIndex;
        boolean heroDrawn = battleField.sprites == null || battleField.sprites[hero] == null;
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
            if (!heroDrawn && (next == -1 || battleField.posY <= unitManager.posY[next])) {
                battleField.sprites[hero].paint(g, battleField.posX + 11 - cameraX, battleField.posY + 42 - cameraY2);
                heroDrawn = true;
            }
            if (next == -1) {
                break;
            }
            Sprite s = (Sprite) unitManager.sprites.get(new Short(unitManager.ids[next]));
            if (s != null) {
                s.paint(g, unitManager.posX[next] + 11 - cameraX, unitManager.posY[next] + 42 - cameraY2);
            }
            last = unitManager.posY[next] * 64 + next;
        }
    }

    private void paintMap(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (engine.sceneDone) {
            return;
        }
        drawTiles(g, cameraX, cameraY2, 176, 208);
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
        if (battleOver) {
            setState(BATTLE, true);
            return;
        }
        unitManager.update();
        int hero = battleField.activeIndex;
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
            battleField.subParams[hero] = (byte) dir;
            battleField.subStates[hero] = 4;
            battleField.setFrame(hero, (byte) 4, (byte) dir, false);
        } else if (battleField.actions[hero] == 4) {
            battleField.stopMoving();
        }
        if (GameCanvas.checkKey(16 | 4096, false) && keyState != -1) {
            battleField.stopMoving();
            unitManager.runScript(unitManager.ids[keyState]);
            if (state == SCRIPT) {
                scriptRunner.advancePc(0, true);
            }
            return;
        }
        if (GameCanvas.checkKey(32, false)) {
            setState(TAB_HEADER, true);
            return;
        }
        battleField.updateActor(hero);
        animateUnits();
        if (!dirty) {
            clampCamera();
        }
    }

    // ------------------------------------------------------------------ scripts

    private void updateScript() {
        if (battleOver) {
            setState(BATTLE, true);
            return;
        }
        if (dialogOpen && !introDone && GameCanvas.checkKey(16 | 4096 | 32, false)) {
            dialogOpen = false;
            scriptRunner.advancePc(1, false);
        }
        scriptRunner.runScript();
        battleField.updateActor(battleField.activeIndex);
        animateUnits();
        if (flareSprite.isVisible()) {
            flareSprite.update(false);
        }
        if (dialogOpen) {
            bonus++;
            int target = frameCount == 0 ? 0 : 116;
            if (difficulty == 2 || difficulty == 3 || Math.abs(combo - target) <= 12) {
                combo = target;
                introDone = false;
            } else {
                combo += combo < target ? 12 : -12;
            }
        }
    }

    private void paintScript(Graphics g) {
        paintMap(g);
        if (flareSprite.isVisible()) {
            paintEffect(g);
        }
        if (!dialogOpen || stageName == null) {
            return;
        }
        g.setClip(0, 0, 176, 208);
        if (sprites[menuCursor] == null) {
            try {
                sprites[menuCursor] = Image.createImage(battleField.resourcePath(menuCursor, "head.png"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (sprites[menuCursor] != null) {
            g.drawImage(sprites[menuCursor], combo, 148, 36);
        }
        g.setColor(0x2C2E33);
        g.fillRoundRect(2, 148, 172, 58, 8, 8);
        g.setColor(0xD8D8D8);
        g.drawRoundRect(2, 148, 172, 58, 8, 8);
        int textX = frameCount == 0 ? 64 : 8;
        drawWrappedText(g, stageName, GameFonts.font, 0xFFFFFF, 0, 0, textX, 152, 104, 52);
        if ((bonus & 8) != 0) {
            g.setColor(0xFFCC72);
            g.fillTriangle(164, 196, 170, 196, 167, 201);
        }
    }

    private void paintEffect(Graphics g) {
        flareSprite.paint(g, energy, gold);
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
            PartyManager p = battleField;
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
            out.writeBoolean(alive);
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
            PartyManager p = battleField;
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
            alive = in.readBoolean();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // ------------------------------------------------------------------ battle
    //
    // Enemy figures, from Unit.unitStats[type]: 14 defence (taken off each hit), 15 attack (added
    // to each hit per level above 1), 18-19 money range (per level), 20 experience (per level),
    // 21 life (per level). Enemy actions, rows of Unit.pathTable[type]: 8-9 the range of a 1..10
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
        int slot = unitManager.activeIndex;
        int type = unitManager.type[slot];
        byte[] formations = unitManager.spriteFrames[type];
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
        battleState2 = 1;
        target = 0;
        turn = nextMember(-1);
        moveCursor = 0;
        combo3 = 0;
        battleField.clearItems();
        for (int i = 0; i < battleField.party.length; i++) {
            int m = battleField.party[i][0];
            if (m != -1) {
                battleField.subStates[m] = 10;
                battleField.setFrame(m, (byte) 10, (byte) 3, false);
                battleFigures[i][0] = battleField.stats[m][8];
                battleFigures[i][1] = battleField.stats[m][12];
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
        battleOver = false;
        for (int i = 0; i < battleField.party.length; i++) {
            int m = battleField.party[i][0];
            if (m != -1) {
                battleField.subStates[m] = 0;
                battleField.setFrame(m, (byte) 0, (byte) 1, false);
            }
        }
        battleField.stopMoving();
        playMusic((byte) 1, (byte) 0, (byte) -1);
    }

    /** The next party slot after slot whose member can still fight, or -1. */
    private int nextMember(int slot) {
        for (int i = slot + 1; i < battleField.party.length; i++) {
            int m = battleField.party[i][0];
            if (m != -1 && battleField.stats[m][0] > 0) {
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
        int m = battleField.party[turn][0];
        short[] stats = battleField.stats[m];
        short[] moves = battleField.levelStats[m][row];
        int at = column * 16;
        if (at + 15 > moves.length || stats[4] < moves[at + 1] || stats[2] + moves[at + 4] < 0) {
            return false;
        }
        stats[2] = (short) Math.min(stats[14], stats[2] + moves[at + 4]);
        int damage = stats[8] + moves[at + 11] * 4;
        if (row == 0) {
            // keys 1, 2, 3 in this order make the attack sequence of triggerCodes: the third hits twice
            int code = 14 + column;
            if (code != 14 + combo3) {
                battleField.clearItems();
                combo3 = 0;
            }
            if (code == 14 + combo3) {
                battleField.addItem((byte) code);
                combo3++;
            }
            if (battleField.matchTrigger(0)) {
                damage *= 2;
                battleField.clearItems();
                combo3 = 0;
            }
            battleField.setFrame(m, (byte) code, (byte) 3, false);
        } else {
            battleField.setFrame(m, (byte) (row == 1 ? 20 : 28), (byte) 3, false);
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
                for (int i = 0; i < battleField.party.length; i++) {
                    if (battleField.party[i][0] != -1) {
                        battleField.stats[battleField.party[i][0]][8] += moves[at + 13];
                    }
                }
                battleText = "勇气+" + moves[at + 13];
            }
        } else {
            damage = Math.max(1, damage - unitManager.unitStats[enemyType[target]][14]);
            enemyLife[target] = Math.max(0, enemyLife[target] - damage);
            battleText = "-" + damage;
            // cloth row 2: a hit may cost the enemies their next turn
            if (stats[21] >= 0 && randomInRange(1, 10) <= battleField.clothUpgrades[0][1][stats[21] * 2 + 1]) {
                skipEnemies = true;
            }
        }
        battleState2 = 2;
        timer = 15;
        return true;
    }

    /** Enemy i acts: a 1..10 roll picks its row of Unit.pathTable, which hits a party member. */
    private void enemyAct(int i) {
        short[][] rows = unitManager.pathTable[enemyType[i]];
        int roll = randomInRange(1, 10);
        for (int r = 0; r < rows.length; r++) {
            if (roll >= rows[r][8] && roll <= rows[r][9]) {
                int slot = nextMember(-1);
                int m = battleField.party[slot][0];
                short[] stats = battleField.stats[m];
                int hit = randomInRange(rows[r][11], rows[r][12])
                        + unitManager.unitStats[enemyType[i]][15] * (unitManager.level[unitManager.activeIndex] - 1);
                hit = hit * (100 - stats[15]) / 100;
                stats[0] = (short) Math.max(0, stats[0] - hit);
                // cloth row 3: cosmo when hit
                if (stats[22] >= 0) {
                    stats[2] = (short) Math.min(stats[14], stats[2] + battleField.clothUpgrades[0][2][stats[22] * 2 + 1]);
                }
                battleField.setFrame(m, (byte) 9, (byte) 3, false);
                battleText = "-" + hit;
                return;
            }
        }
    }

    private void updateBattle() {
        for (int i = 0; i < battleField.party.length; i++) {
            if (battleField.party[i][0] != -1) {
                battleField.updateActor(battleField.party[i][0]);
            }
        }
        animateUnits();
        switch (battleState2) {
            case 1:
                if (GameCanvas.checkKey(1 | 2048, false)) {
                    target = nextEnemy(target, -1);
                } else if (GameCanvas.checkKey(2 | 8192, false)) {
                    target = nextEnemy(target, 1);
                } else if (GameCanvas.checkKey(16 | 4096, false)) {
                    battleState2 = 4;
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
                    battleState2 = 1;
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
                    battleState2 = 3;
                    acting = -1;
                    timer = 0;
                } else {
                    battleState2 = 1;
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
                battleState2 = 1;
                break;
            case 13:
            case 14:
                if (GameCanvas.checkKey(32 | 64 | 16, false)) {
                    boolean script = keepSprites;
                    keepSprites = false;
                    setState(script ? SCRIPT : battleState2 == 13 ? MAP : TITLE, true);
                }
                break;
        }
    }

    /** Experience and money by the enemies' figures, a level-up at stats[6], the unit leaves the map. */
    private void battleWon() {
        int slot = unitManager.activeIndex;
        expGained = 0;
        moneyGained = 0;
        for (int i = 0; i < enemyType.length; i++) {
            short[] figures = unitManager.unitStats[enemyType[i]];
            expGained += figures[20] * unitManager.level[slot];
            moneyGained += randomInRange(figures[18], figures[19]) * unitManager.level[slot];
        }
        battleField.money += moneyGained;
        restoreFigures();
        for (int i = 0; i < battleField.party.length; i++) {
            int m = battleField.party[i][0];
            if (m != -1 && battleField.stats[m][1] > 0) {
                short[] stats = battleField.stats[m];
                stats[5] += expGained;
                while (stats[5] >= stats[6]) {
                    stats[5] -= stats[6];
                    stats[4]++;
                    battleField.initLevelStats((byte) m);
                }
            }
        }
        if (!keepSprites) {
            unitManager.remove(slot);
        }
        battleResult = 1;
        retreatFlag = 1;
        battleState2 = 13;
    }

    private void restoreFigures() {
        for (int i = 0; i < battleField.party.length; i++) {
            int m = battleField.party[i][0];
            if (m != -1) {
                battleField.stats[m][8] = battleFigures[i][0];
                battleField.stats[m][12] = battleFigures[i][1];
            }
        }
    }

    private void battleLost() {
        restoreFigures();
        battleResult = 2;
        retreatFlag = 2;
        battleState2 = 14;
    }

    private void paintBattle(Graphics g) {
        g.setColor(0x304060);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0x506040);
        g.fillRect(0, 120, 176, 88);
        Sprite enemy = (Sprite) unitManager.sprites.get(new Short(unitManager.ids[unitManager.activeIndex]));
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
            if (i == target && battleState2 < 5) {
                g.setColor(0xFFFF00);
                g.fillTriangle(x - 4, y - 50, x + 4, y - 50, x, y - 44);
            }
        }
        for (int i = 0; i < battleField.party.length; i++) {
            int m = battleField.party[i][0];
            if (m != -1 && battleField.sprites[m] != null) {
                battleField.sprites[m].paint(g, 40 + (i % 2) * 15, 100 + i * 30);
            }
        }
        // the member whose turn it is: life, cosmo and the moves
        int m = battleField.party[turn == -1 ? 0 : turn][0];
        short[] stats = battleField.stats[m];
        g.setColor(0x2C2E33);
        g.fillRect(0, 160, 176, 48);
        g.setColor(0xFFFFFF);
        g.drawString("生命 " + stats[0] + "/" + stats[1], 2, 162, 20);
        g.drawString("气力 " + stats[2], 2, 162 + GameFonts.font.getHeight(), 20);
        if (battleState2 == 4) {
            String[] names = { "灵魂复苏", "疾风", "雷破", "战歌", "天马流星拳" };
            int y = 124 - GameFonts.font.getHeight() * names.length;
            g.setColor(0x2C2E33);
            g.fillRect(90, y, 86, GameFonts.font.getHeight() * names.length);
            for (int i = 0; i < names.length; i++) {
                short[] moves = battleField.levelStats[m][BATTLE_MOVES[i][0]];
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
        if (battleState2 == 13 || battleState2 == 14) {
            String text = battleState2 == 13 ? "胜利 经验+" + expGained + " 金钱+" + moneyGained : "战败";
            g.setColor(0);
            g.fillRect(0, 90, 176, 24);
            g.setColor(0xFFFFFF);
            g.drawString(text, 88, 94, 17);
        }
    }
}
