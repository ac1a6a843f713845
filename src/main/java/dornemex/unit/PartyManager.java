package dornemex.unit;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import dornemex.GameCanvas2;
import dornemex.Sprite;

public final class PartyManager {

    private static final int PLAYER_SPEED = 11;

    // party state
    public short[][]  stats;
    public byte[][]   animTable;
    public Image[]    images;
    public Sprite[]   sprites;
    public int        posX;
    public int        posY;
    public byte       activeIndex;
    public byte[]     actions;
    public byte[]     directions;
    public byte[]     subStates;
    public byte[]     subParams;
    public int        scrollX;
    public byte[][]   clothLevels;
    public short[]    experience;
    private StringBuffer pathBuilder;
    public int        activeSlot = -1;
    private int[]     tilePos;
    public short[][]  party;
    public byte[]     comboKeys;
    public long[]     timers;
    public byte       matchedCombo = -1;
    public int        money;
    public int[]      itemCounts = new int[5];
    private byte[][][] comboCodes = new byte[][][]{
        { { '\u000e', '\u000f', '\u0010' } }
    };
    public short[][][] levelStats = new short[][][]{
        { { 
            0, 0, 0, -1, 3, 11, 1, 0, 0, 0, -5, 8, 10, 0, 0, 6, 0, 0, 0, -2, 
            7, -1, 0, 0, 0, 0, 0, 15, -1, 0, 0, 6, 0, 0, 0, -3, 6, -1, 0, 0, 
            0, 0, 0, 4, 0, 0, 6 }, 
          { 
            1, 2, 2, 0, -35, 1, 1, 0, 0, 0, 0, 3, -1, 0, 0, 20, 1, 10, 2, 0, 
            -35, 9, 1, 0, 5, 0, 0, 0, 23, 0, 0, 19, 1, 15, 1, 0, -45, 11, 1, 
            0, 0, 0, -20, 0, 40, 0, 0, 18, 1, 25, 3, 0, -60, 5, 5, 19, 0, 0, 
            0, 0, 52, 25, 100, 19 }, 
          { 
            0, 0, 1, 0, -100, -1, 0, 0, 0, 0, 0, 45, -1, 0, 0, 7 }
        }
    };
    public short[][][] clothUpgrades = new short[][][]{
        { { 
            100, 15, 150, 30, 200, 45, 250, 60, 300, 75 
        }, 
          { 
            200, 3, 300, 6, 450, 9 
        }, 
          { 
            100, 1, 200, 2, 300, 3, 400, 4, 500, 5 
        }
        }
    };
    boolean moved;
    private boolean saveStatueReady = true;
    private int saveStatueCount;

    public final void reset() {
        try {
            if(stats == null) {
                stats = new short[5][23];
            }
            animTable = new byte[5][37];
            images = new Image[5];
            sprites = new Sprite[5];
            timers = new long[5];
            party = new short[5][3];
            clothLevels = new byte[5][6];
            comboKeys = new byte[10];
            for(int i = 0; i < comboKeys.length; i++) {
                comboKeys[i] = -1;
            }

            pathBuilder = new StringBuffer();
            subStates = new byte[5];
            subParams = new byte[5];
            actions = new byte[5];
            directions = new byte[5];
            experience = new short[5];
            if(GameCanvas2.getInstance().ui.gameStarted || !GameCanvas2.getInstance().loadGame("gameMap")) {
                GameCanvas2.getInstance().mapId = 0;
                stats[0][4] = 1;
                stats[1][4] = 20;
                stats[2][4] = 18;
                stats[3][4] = 18;
                scrollX = 0;
                stats[0][5] = 0;
                stats[1][5] = 0;
                stats[2][5] = 0;
                stats[3][5] = 0;
                party[0][0] = 0;
                party[1][0] = -1;
                party[2][0] = -1;
                party[3][0] = -1;
                party[4][0] = -1;
                for(int i = 0; i < stats.length; i++) {
                    stats[i][20] = -1;
                    stats[i][21] = -1;
                    stats[i][22] = -1;
                }
                posX = 146;
                posY = 144;
                activeIndex = 0;
                money = 300;
                itemCounts = new int[5];
            }
            for(int i = 0; i < party.length; i++) {
                if(party[i][0] != -1) {
                    if(party[i][0] == 0 && GameCanvas2.getInstance().mapId < 10) {
                        images[0] = Image.createImage(resourcePath(0, "player.png"));
                        sprites[0] = new Sprite(resourcePath(0, "player.sprite"), images[0]);
                    } else {
                        images[party[i][0]] = Image.createImage(resourcePath(party[i][0], "player.png"));
                        sprites[party[i][0]] = new Sprite(resourcePath(party[i][0], "player.sprite"), images[party[i][0]]);
                    }
                    initLevelStats((byte) party[i][0]);
                }
            }

            if(GameCanvas2.getInstance().ui.gameStarted) {
                setFrame(activeIndex, (byte) 10, (byte) 0, false);
            }

            sprites[activeIndex].setVisible(true);
            sprites[activeIndex].setPosition(posX + 11, posY + 42);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void applyLevelStats(int actorIndex, int level, int hpPerLevel, int hpBase, int stat18Divisor, int stat18Base, int stat3Divisor, int stat3Base, int stat12Divisor, int stat12Base, int stat13, int stat14, int stat8PerLevel, int stat8Base, int stat9Base, int speed, int stat16, int stat17) {
        try {
            stats[actorIndex][6] = (short)(5 * level * level + level * 12);
            stats[actorIndex][1] = (short)(level * hpPerLevel + hpBase);
            stats[actorIndex][0] = stats[actorIndex][1];
            stats[actorIndex][2] = 0;
            stats[actorIndex][18] = (short)(level / stat18Divisor + stat18Base);
            stats[actorIndex][3] = (short)(level / stat3Divisor + stat3Base);
            stats[actorIndex][12] = (short)(level / stat12Divisor + stat12Base);
            stats[actorIndex][13] = (short)stat13;
            stats[actorIndex][14] = (short)stat14;
            stats[actorIndex][7] = 0;
            stats[actorIndex][8] = (short)(level * stat8PerLevel + stat8Base);
            stats[actorIndex][9] = (short)(level / 10 + stat9Base);
            stats[actorIndex][11] = (short)speed;
            stats[actorIndex][15] = (short)(stats[actorIndex][9] * 6 * 100 / (100 + stats[actorIndex][9] * 6));
            stats[actorIndex][16] = (short)stat16;
            stats[actorIndex][17] = (short)stat17;
            stats[actorIndex][19] = 0;

            if(clothLevels[actorIndex][0] <= -1) {
                return;
            }
            switch(party[actorIndex][0]) {
                case 0: {
                        stats[party[actorIndex][0]][1] += stats[party[actorIndex][0]][1] * clothUpgrades[party[actorIndex][0]][0][clothLevels[party[actorIndex][0]][0] * 2 + 1] / 100;
                        stats[party[actorIndex][0]][0] += stats[party[actorIndex][0]][1] * clothUpgrades[party[actorIndex][0]][0][clothLevels[party[actorIndex][0]][0] * 2 + 1] / 100;
                        if(stats[party[actorIndex][0]][0] >= stats[party[actorIndex][0]][1]) {
                            stats[party[actorIndex][0]][0] = stats[party[actorIndex][0]][1];
                        }
                        break;
                    }
                case 2: {
                        stats[party[actorIndex][0]][9] += clothUpgrades[party[actorIndex][0]][0][clothLevels[party[actorIndex][0]][0] * 2 + 1];
                        stats[party[actorIndex][0]][15] = (short)(stats[party[actorIndex][0]][9] * 6 * 100 / (100 + stats[party[actorIndex][0]][9] * 6));
                        break;
                    }
                case 3: {
                        stats[party[actorIndex][0]][12] += clothUpgrades[party[actorIndex][0]][0][clothLevels[party[actorIndex][0]][0] * 2 + 1] * 2;
                        break;
                    }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setAnimIndexes(int actorIndex, int anim10, int anim12, int anim14, int anim15, int anim16, int anim27, int anim28, int anim20, int anim21, int anim22, int anim8, int anim9, int anim24, int anim23, int anim25, int anim18, int anim31, int anim32, int anim33, int anim34, int anim35, int anim36) {
        try {
            animTable[actorIndex][0] = 0;
            animTable[actorIndex][1] = 1;
            animTable[actorIndex][2] = 2;
            animTable[actorIndex][3] = 3;
            animTable[actorIndex][4] = 4;
            animTable[actorIndex][5] = 5;
            animTable[actorIndex][6] = 6;
            animTable[actorIndex][7] = 7;

            animTable[actorIndex][10] = (byte) anim10;
            animTable[actorIndex][12] = (byte) anim12;
            animTable[actorIndex][14] = (byte) anim14;
            animTable[actorIndex][15] = (byte) anim15;
            animTable[actorIndex][16] = (byte) anim16;
            animTable[actorIndex][27] = (byte) anim27;
            animTable[actorIndex][28] = (byte) anim28;

            animTable[actorIndex][20] = (byte) anim20;
            animTable[actorIndex][21] = (byte) anim21;
            animTable[actorIndex][22] = (byte) anim22;
            animTable[actorIndex][8] = (byte) anim8;
            animTable[actorIndex][9] = (byte) anim9;
            animTable[actorIndex][24] = (byte) anim24;
            animTable[actorIndex][23] = (byte) anim23;

            animTable[actorIndex][25] = (byte) anim25;
            animTable[actorIndex][18] = (byte) anim18;
            animTable[actorIndex][31] = (byte) anim31;
            animTable[actorIndex][32] = (byte) anim32;
            animTable[actorIndex][33] = (byte) anim33;
            animTable[actorIndex][34] = (byte) anim34;
            animTable[actorIndex][35] = (byte) anim35;
            animTable[actorIndex][36] = (byte) anim36;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void setLevelInfo(int actorIndex, int lv0, int lv1, int lv2) {
        try {
            clothLevels[actorIndex][0] = (byte) lv0;
            clothLevels[actorIndex][1] = (byte)(clothUpgrades[actorIndex][0].length / 2);
            clothLevels[actorIndex][2] = (byte) lv1;
            clothLevels[actorIndex][3] = (byte)(clothUpgrades[actorIndex][1].length / 2);
            clothLevels[actorIndex][4] = (byte) lv2;
            clothLevels[actorIndex][5] = (byte)(clothUpgrades[actorIndex][2].length / 2);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void stopMoving() {
        subStates[activeIndex] = 0;
        actions[activeIndex] = 0;
        setFrame(activeIndex, (byte) 0, directions[activeIndex], false);
    }

    public final void updateActor(int actorIndex) {
        try {
            dispatchState(actorIndex);
            if(actions[actorIndex] == 4 && !GameCanvas2.getInstance().scriptedWalk) {
                updateMovement(actorIndex);
            }
            sprites[actorIndex].update(false);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void initLevelStats(byte actorId) {
        if(GameCanvas2.noScreens()) {
            return;
        }

        try {
            switch(actorId) {
                case 0: {
                        setLevelInfo(0, stats[0][20], stats[0][21], stats[0][22]);
                        applyLevelStats(0, stats[0][4], 45, 175, 4, 8, 4, 20, 10, 11, 50, 100, 6, 18, 3, 5, 100, 5);
                        setAnimIndexes(0, 10, 12, 14, 15, 16, 27, 28, 20, 20, 20, 8, 9, 24, 23, 25, 18, 31, 32, 33, 34, 29, 35);
                    }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void loadSprite(byte actorIndex) {
        try {
            if(sprites[actorIndex] != null) {
                setFrame(actorIndex, (byte) 0, (byte) 0, false);
            } else {
                initLevelStats(actorIndex);
                images[actorIndex] = Image.createImage(resourcePath(actorIndex, "player.png"));
                sprites[actorIndex] = new Sprite(resourcePath(actorIndex, "player.sprite"), images[actorIndex]);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void dispatchState(int index) {
        switch(actions[index]) {
            case 0:
                stepIdle(index);
                break;
            case 4:
                stepRun(index);
                break;
            case 8:
                stepAction8(index);
                break;
            case 9:
                stepHit(index);
                break;
            case 10:
                stepJump(index);
                break;
            case 12:
                stepAction12(index);
                break;
            case 14:
            case 15:
            case 16:
                stepAttack(index);
                break;
            case 18:
                stepAction18(index);
                break;
            case 20:
            case 21:
            case 22:
                stepSpecial(index);
                break;
            case 23:
                stepAction23(index);
                break;
            case 24:
                stepAction24(index);
                break;
            case 25:
                stepAction25(index);
                break;
            case 27:
                stepCharge(index);
                break;
            case 28:
                stepSuperMove(index);
                break;
            case 32:
                stepAction32(index);
                break;
            case 33:
                stepAction33(index);
                break;
            case 34:
                stepAction34(index);
                break;
            case 35:
                stepGuard(index);
                break;
            case 36:
                stepStride(index);
                break;
        }
    }

    public final void setFrame(int actorIndex, byte animKey, byte dir, boolean keepState) {
        try {
            switch(animKey) {
                case 0:
                    if(sprites[actorIndex].getFrame() < sprites[actorIndex].getFrameCount() - 3) {
                        break;
                    }
                    sprites[actorIndex].setAnimation(animTable[actorIndex][0 + dir]);
                    break;
                case 4:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][4 + dir]);
                    break;
                case 8:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][8]);
                    break;
                case 9:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][9]);
                    break;
                case 10:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][10]);
                    break;
                case 12:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][12]);
                    break;
                case 14:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][14]);
                    break;
                case 15:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][15]);
                    break;
                case 16:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][16]);
                    break;
                case 18:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][18]);
                    break;
                case 20:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][20]);
                    break;
                case 21:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][21]);
                    break;
                case 22:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][22]);
                    break;
                case 23:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][23]);
                    break;
                case 24:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][24]);
                    break;
                case 25:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][25]);
                    break;
                case 27:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][27]);
                    break;
                case 28:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][28]);
                    break;
                case 31:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][31]);
                    break;
                case 32:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][32]);
                    break;
                case 33:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][33]);
                    break;
                case 34:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][34]);
                    break;
                case 35:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][35]);
                    break;
                case 36:
                    sprites[actorIndex].setAnimation(animTable[actorIndex][36]);
                    break;
            }

            directions[actorIndex] = dir;

            if(keepState) {
                return;
            }
            actions[actorIndex] = animKey;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stepIdle(int index) {
        try {
            switch(subStates[index]) {
                case 0:
                    setFrame(index, (byte) 0, subParams[index], false);
                    break;
                case 4:
                    setFrame(index, (byte) 4, subParams[index], false);
                    break;
                case 9:
                    setFrame(index, (byte) 9, subParams[index], false);
                    break;
                case 25:
                    setFrame(index, (byte) 25, subParams[index], false);
                    return;
                case 35:
                    setFrame(index, (byte) 35, subParams[index], false);
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stepGuard(int index) {
        try {
            switch(subStates[index]) {
                case 4:
                    setFrame(index, (byte) 4, subParams[index], false);
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stepStride(int index) {
        try {
            switch(subStates[index]) {
                case 33:
                    setFrame(index, (byte) 33, subParams[index], false);
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stepRun(int index) {
        try {
            switch(subStates[index]) {
                case 0:
                    setFrame(index, (byte) 0, subParams[index], false);
                    return;
                case 4:
                    setFrame(index, (byte) 4, subParams[index], false);
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stepJump(int index) {
        try {
            switch(subStates[index]) {
                case 9:
                    setFrame(index, (byte) 9, subParams[index], false);
                    return;
                case 12:
                    setFrame(index, (byte) 12, subParams[index], false);
                    break;
                case 14:
                    setFrame(index, (byte) 14, subParams[index], false);
                    break;
                case 15:
                    setFrame(index, (byte) 15, subParams[index], false);
                    break;
                case 16:
                    setFrame(index, (byte) 16, subParams[index], false);
                    break;
                case 18:
                    setFrame(index, (byte) 18, subParams[index], false);
                    break;
                case 20:
                    setFrame(index, (byte) 20, subParams[index], false);
                    break;
                case 23:
                    setFrame(index, (byte) 23, subParams[index], false);
                    break;
                case 24:
                    setFrame(index, (byte) 24, subParams[index], false);
                    break;
                case 25:
                    setFrame(index, (byte) 25, subParams[index], false);
                    break;
                case 27:
                    setFrame(index, (byte) 27, subParams[index], false);
                    break;
                case 28:
                    setFrame(index, (byte) 28, subParams[index], false);
                    break;
                case 36:
                    setFrame(index, (byte) 36, subParams[index], false);
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stepCharge(int index) {
        try {
            switch(subStates[index]) {
                case 10:
                    setFrame(index, (byte) 10, subParams[index], false);
                    break;
                case 14:
                    setFrame(index, (byte) 14, subParams[index], false);
                    break;
                case 15:
                    setFrame(index, (byte) 15, subParams[index], false);
                    break;
                case 16:
                    setFrame(index, (byte) 16, subParams[index], false);
                    break;
                case 33:
                    setFrame(index, (byte) 33, subParams[index], false);
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void addComboKey(byte itemId) {
        if(GameCanvas2.noScreens()) {
            return;
        }

        try {
            for(int i = 0; i < comboKeys.length; i++) {
                if(comboKeys[i] == -1) {
                    comboKeys[i] = itemId;
                    return;
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void clearCombo() {
        if(comboKeys == null) {
            comboKeys = new byte[10];
        }
        for(int i = 0; i < comboKeys.length; i++) {
            comboKeys[i] = -1;
        }
        matchedCombo = -1;
    }

    public final boolean matchCombo(int triggerSet) {
        try {
            for(int rule = 0; rule < comboCodes[triggerSet].length; rule++) {
                matchedCombo = (byte) rule;
                for(int bit = 0; bit < comboCodes[triggerSet][rule].length; bit++) {
                    if(comboCodes[triggerSet][rule][bit] != comboKeys[bit]) {
                        matchedCombo = -1;
                        break;
                    }
                }
                if(matchedCombo != -1) {
                    return true;
                }
            }

            return false;
        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private void stepAttack(int index) {
        try {
            switch(subStates[index]) {
                case 25:
                    setFrame(index, (byte) 25, subParams[index], false);
                    break;
            }
            if(sprites[index].getFrame() < sprites[index].getFrameCount() - 2) {
                return;
            }
            switch(subStates[index]) {
                case 10:
                    setFrame(index, (byte) 10, subParams[index], false);
                    return;
                case 14:
                    setFrame(index, (byte) 14, subParams[index], false);
                    break;
                case 15:
                    setFrame(index, (byte) 15, subParams[index], false);
                    break;
                case 16:
                    setFrame(index, (byte) 16, subParams[index], false);
                    break;
                case 20:
                    setFrame(index, (byte) 20, subParams[index], false);
                    break;
                case 21:
                    setFrame(index, (byte) 21, subParams[index], false);
                    break;
                case 22:
                    setFrame(index, (byte) 22, subParams[index], false);
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stepSpecial(int index) {
        try {
            switch(subStates[index]) {
                case 10:
                    setFrame(index, (byte) 10, subParams[index], false);
                    break;
                case 15:
                    setFrame(index, (byte) 15, subParams[index], false);
                    break;
                case 25:
                    setFrame(index, (byte) 25, subParams[index], false);
                    return;
                case 28:
                    setFrame(index, (byte) 28, subParams[index], false);
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stepSuperMove(int index) {
        if(GameCanvas2.notStarted()) {
            return;
        }
        try {
            switch(subStates[index]) {
                case 9:
                    setFrame(index, (byte) 9, subParams[index], false);
                    break;
                case 10:
                    setFrame(index, (byte) 10, subParams[index], false);
                    break;
                case 25:
                    setFrame(index, (byte) 25, subParams[index], false);
                    return;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stepAction8(int index) {
        if(GameCanvas2.notStarted()) {
            return;
        }
        try {
            switch(subStates[index]) {
                case 9:
                    setFrame(index, (byte) 9, subParams[index], false);
                    break;
                case 10:
                    setFrame(index, (byte) 10, subParams[index], false);
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stepHit(int index) {
        try {
            switch(subStates[index]) {
                case 0:
                    setFrame(index, (byte) 0, subParams[index], false);
                    break;
                case 8:
                    setFrame(index, (byte) 8, subParams[index], false);
                    break;
                case 10:
                    setFrame(index, (byte) 10, subParams[index], false);
                    break;
                case 25:
                    setFrame(index, (byte) 25, subParams[index], false);
                    return;
                case 27:
                    setFrame(index, (byte) 27, subParams[index], false);
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stepAction24(int index) {
        try {
            switch(subStates[index]) {
                case 9:
                    setFrame(index, (byte) 9, subParams[index], false);
                    return;
                case 10:
                    setFrame(index, (byte) 10, subParams[index], false);
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stepAction23(int index) {
        try {
            switch(subStates[index]) {
                case 10:
                    setFrame(index, (byte) 10, subParams[index], false);
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stepAction25(int index) {
        try {
            switch(subStates[index]) {
                case 8:
                    setFrame(index, (byte) 8, subParams[index], false);
                    return;
                case 9:
                    setFrame(index, (byte) 9, subParams[index], false);
                    break;
                case 10:
                    setFrame(index, (byte) 10, subParams[index], false);
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stepAction32(int index) {
        try {
            switch(subStates[index]) {
                case 34:
                    setFrame(index, (byte) 34, subParams[index], false);
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stepAction33(int index) {
        try {
            switch(subStates[index]) {
                case 25:
                    setFrame(index, (byte) 25, subParams[index], false);
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stepAction18(int index) {
        try {
            switch(subStates[index]) {
                case 20:
                    setFrame(index, (byte) 20, subParams[index], false);
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stepAction34(int index) {
        try {
            switch(subStates[index]) {
                case 25:
                    setFrame(index, (byte) 25, subParams[index], false);
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stepAction12(int index) {
        try {
            switch(subStates[index]) {
                case 20:
                    setFrame(index, (byte) 20, subParams[index], false);
                    break;
                case 32:
                    setFrame(index, (byte) 32, subParams[index], false);
                    return;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateMovement(int index) {
        try {
            loadMapAtTile();
            runTileScript();
            switch(subParams[index]) {
                case 0: // UP
                    posY -= stats[activeIndex][PLAYER_SPEED];
                    if(!isBlocked()) {
                        posY += stats[activeIndex][PLAYER_SPEED];
                        moveStep();
                    }
                    if(posY <= GameCanvas2.getInstance().cameraY + 100) {
                        GameCanvas2.getInstance().cameraY -= stats[activeIndex][PLAYER_SPEED];
                        if(!isBlocked()) {
                            posY += stats[activeIndex][PLAYER_SPEED];
                            GameCanvas2.getInstance().cameraY += stats[activeIndex][PLAYER_SPEED];
                            moveStep();
                        }

                    }
                    if(posY <= 0) {
                        posY = 0;
                        return;
                    }

                    break;

                case 1: // DOWN
                    posY += stats[activeIndex][PLAYER_SPEED];
                    if(!isBlocked()) {
                        posY -= stats[activeIndex][PLAYER_SPEED];
                        moveStep();
                    }

                    if(posY >= GameCanvas2.getInstance().cameraY + 208 - 160) {
                        GameCanvas2.getInstance().cameraY += stats[activeIndex][PLAYER_SPEED];
                        if(!isBlocked()) {
                            posY -= stats[activeIndex][PLAYER_SPEED];
                            GameCanvas2.getInstance().cameraY -= stats[activeIndex][PLAYER_SPEED];
                            moveStep();
                        }

                    }

                    if(posY >= GameCanvas2.getInstance().mapRows * GameCanvas2.getInstance().tileHeight - 42) {
                        posY = GameCanvas2.getInstance().mapRows * GameCanvas2.getInstance().tileHeight - 42;
                    }
                    break;

                case 2: // LEFT
                    posX -= stats[activeIndex][PLAYER_SPEED];
                    if(!isBlocked()) {
                        posX += stats[activeIndex][PLAYER_SPEED];
                        moveStep();
                    }
                    if(posX <= GameCanvas2.getInstance().cameraX + 70) {
                        GameCanvas2.getInstance().cameraX -= stats[activeIndex][PLAYER_SPEED];
                        if(!isBlocked()) {
                            posX += stats[activeIndex][PLAYER_SPEED];
                            GameCanvas2.getInstance().cameraX += stats[activeIndex][PLAYER_SPEED];
                            moveStep();
                        }

                    }
                    if(posX <= 0) {
                        posX = 0;
                        return;
                    }

                    break;

                case 3: // RIGHT
                    posX += stats[activeIndex][PLAYER_SPEED];
                    if(!isBlocked()) {
                        posX -= stats[activeIndex][PLAYER_SPEED];
                        moveStep();
                    }

                    if(posX >= GameCanvas2.getInstance().cameraX + 176 - 100) {
                        GameCanvas2.getInstance().cameraX += stats[activeIndex][PLAYER_SPEED];
                        if(!isBlocked()) {
                            posX -= stats[activeIndex][PLAYER_SPEED];
                            GameCanvas2.getInstance().cameraX -= stats[activeIndex][PLAYER_SPEED];
                            moveStep();
                        }

                    }

                    if(posX >= GameCanvas2.getInstance().mapColumns * GameCanvas2.getInstance().tileWidth - 24) {
                        posX = GameCanvas2.getInstance().mapColumns * GameCanvas2.getInstance().tileWidth - 24;
                    }
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    // Returns true when the player may stay at the current position.
    private boolean isBlocked() {
        computeTilePos(0);
        if(GameCanvas2.getInstance().unitManager.ids != null) {
            for(int i = 0; i < GameCanvas2.getInstance().unitManager.ids.length; i++) {
                Sprite s = (Sprite) GameCanvas2.getInstance().unitManager.sprites.get(new Short(GameCanvas2.getInstance().unitManager.ids[i]));
                if(GameCanvas2.getInstance().unitManager.ids[i] == -1 || s == null || !s.isVisible() || !GameCanvas2.circlesOverlap(posX, posY, 10, GameCanvas2.getInstance().unitManager.posX[i], GameCanvas2.getInstance().unitManager.posY[i], 10)) {
                    continue;
                }

                if(GameCanvas2.getInstance().unitManager.type[i] >= 9 && GameCanvas2.getInstance().unitManager.type[i] <= 12) {
                    return true;
                }

                if(!saveStatueReady && GameCanvas2.getInstance().unitManager.type[i] == 39) {
                    saveStatueCount++;
                    if(saveStatueCount > 10) {
                        saveStatueReady = true;
                        saveStatueCount = 0;
                    }
                    return true;
                }

                if(GameCanvas2.getInstance().unitManager.type[i] == 39 && GameCanvas2.getInstance().state == GameCanvas2.MAP && saveStatueReady) {
                    saveStatueReady = false;
                    subStates[activeIndex] = 0;
                    setFrame(activeIndex, (byte) 0, directions[activeIndex], false);
                    GameCanvas2.getInstance().setState(GameCanvas2.SAVE_PROMPT, true);
                    return true;
                }

                if(directions[activeIndex] == 0 || directions[activeIndex] == 1) {
                    if(posX + 11 >= GameCanvas2.getInstance().unitManager.posX[i] + 11) {
                        posX++;
                        GameCanvas2.getInstance().cameraX++;
                    } else if(posX <= GameCanvas2.getInstance().unitManager.posX[i] + 11) {
                        posX--;
                        GameCanvas2.getInstance().cameraX--;
                    }
                } else if(directions[activeIndex] == 2 || directions[activeIndex] == 3) {
                    if(posY + 42 >= GameCanvas2.getInstance().unitManager.posY[i] + 42) {
                        posY++;
                        GameCanvas2.getInstance().cameraY++;
                    } else if(posY <= GameCanvas2.getInstance().unitManager.posY[i] + 42) {
                        posY--;
                        GameCanvas2.getInstance().cameraY--;
                    }
                }
                moved = true;
                return false;
            }
        }

        int row1 = tilePos[1] >= GameCanvas2.getInstance().mapRows ? GameCanvas2.getInstance().mapRows - 1 : tilePos[1];
        int col1 = tilePos[0] >= GameCanvas2.getInstance().mapColumns ? GameCanvas2.getInstance().mapColumns - 1 : tilePos[0];
        int row2 = tilePos[3] >= GameCanvas2.getInstance().mapRows ? GameCanvas2.getInstance().mapRows - 1 : tilePos[3];
        int col2 = tilePos[2] >= GameCanvas2.getInstance().mapColumns ? GameCanvas2.getInstance().mapColumns - 1 : tilePos[2];
        if(GameCanvas2.getInstance().blockGrid[row1][col1] != 1 && GameCanvas2.getInstance().blockGrid[row2][col2] != 1) {
            return true;
        } else {
            return false;
        }
    }

    private void computeTilePos(int offset) {
        if(tilePos == null) {
            tilePos = new int[4];
        }

        if(directions[activeIndex] == 0) { // UP
            tilePos[0] = (posX + (offset == 0 ? 2 : 0)) / GameCanvas2.getInstance().tileWidth;
            tilePos[1] = (posY + (offset == 0 ? 25 : 0)) / GameCanvas2.getInstance().tileHeight;
            tilePos[2] = (posX + (offset == 0 ? 17 : 0)) / GameCanvas2.getInstance().tileWidth;
            tilePos[3] = (posY + (offset == 0 ? 25 : 0)) / GameCanvas2.getInstance().tileHeight;
        } else if(directions[activeIndex] == 1) { // DOWN
            tilePos[0] = (posX + (offset == 0 ? 2 : 0)) / GameCanvas2.getInstance().tileWidth;
            tilePos[1] = (posY + (offset == 0 ? 40 : 42)) / GameCanvas2.getInstance().tileHeight;
            tilePos[2] = (posX + (offset == 0 ? 17 : 0)) / GameCanvas2.getInstance().tileWidth;
            tilePos[3] = (posY + (offset == 0 ? 40 : 42)) / GameCanvas2.getInstance().tileHeight;
        } else if(directions[activeIndex] == 2) { //LEFT
            tilePos[0] = (posX + (offset == 0 ? 2 : 0)) / GameCanvas2.getInstance().tileWidth;
            tilePos[1] = (posY + (offset == 0 ? 25 : 0)) / GameCanvas2.getInstance().tileHeight;
            tilePos[2] = tilePos[0];
            tilePos[3] = (posY + (offset == 0 ? 40 : 42)) / GameCanvas2.getInstance().tileHeight;
        } else if(directions[activeIndex] == 3) { // RIGHT
            tilePos[0] = (posX + (offset == 0 ? 17 : 0)) / GameCanvas2.getInstance().tileWidth;
            tilePos[1] = (posY + (offset == 0 ? 25 : 0)) / GameCanvas2.getInstance().tileHeight;
            tilePos[2] = tilePos[0];
            tilePos[3] = (posY + (offset == 0 ? 40 : 42)) / GameCanvas2.getInstance().tileHeight;
        }
    }

    private void moveStep() {
        if(moved) {
            moved = false;
            return;
        }

        if(directions[activeIndex] == 0 || directions[activeIndex] == 1) {
            int tileR = tilePos[0];
            if(posX + 20 >= (tilePos[0] + 1) * GameCanvas2.getInstance().tileWidth && GameCanvas2.getInstance().blockGrid[tilePos[1]][(tileR + 1 >= GameCanvas2.getInstance().mapColumns ? GameCanvas2.getInstance().mapColumns - 1 : tileR + 1)] != 1) {
                posX += stats[activeIndex][PLAYER_SPEED];
                GameCanvas2.getInstance().cameraX += stats[activeIndex][PLAYER_SPEED];
                if(!isBlocked()) {
                    posX -= stats[activeIndex][PLAYER_SPEED];
                    GameCanvas2.getInstance().cameraX -= stats[activeIndex][PLAYER_SPEED];
                }

                setFrame(activeIndex, (byte) 4, directions[activeIndex], false);
                return;
            }

            tileR = tilePos[0];
            if(posX <= (tilePos[0] + 1) * GameCanvas2.getInstance().tileWidth && GameCanvas2.getInstance().blockGrid[tilePos[1]][(tileR - 1 < 0 ? 0 : tileR - 1)] != 1) {
                posX -= stats[activeIndex][PLAYER_SPEED];
                GameCanvas2.getInstance().cameraX -= stats[activeIndex][PLAYER_SPEED];
                if(!isBlocked()) {
                    posX += stats[activeIndex][PLAYER_SPEED];
                    GameCanvas2.getInstance().cameraX += stats[activeIndex][PLAYER_SPEED];
                }

            }
        } else if(directions[activeIndex] == 2 || directions[activeIndex] == 3) {
            int tileR = tilePos[1];
            if(posY + 42 >= (tilePos[1] + 1) * GameCanvas2.getInstance().tileHeight && GameCanvas2.getInstance().blockGrid[(tileR + 1 >= GameCanvas2.getInstance().mapRows ? GameCanvas2.getInstance().mapRows - 1 : tileR + 1)][tilePos[0]] != 1) {
                posY += stats[activeIndex][PLAYER_SPEED];
                GameCanvas2.getInstance().cameraY += stats[activeIndex][PLAYER_SPEED];
                if(!isBlocked()) {
                    posY -= stats[activeIndex][PLAYER_SPEED];
                    GameCanvas2.getInstance().cameraY -= stats[activeIndex][PLAYER_SPEED];
                }

                setFrame(activeIndex, (byte) 4, directions[activeIndex], false);
                return;
            }

            tileR = tilePos[1];
            if(posY <= (tilePos[1] + 1) * GameCanvas2.getInstance().tileHeight && GameCanvas2.getInstance().blockGrid[(tileR - 1 < 0 ? 0 : tileR - 1)][tilePos[0]] != 1) {
                posY -= stats[activeIndex][PLAYER_SPEED];
                GameCanvas2.getInstance().cameraY -= stats[activeIndex][PLAYER_SPEED];
                if(!isBlocked()) {
                    posY += stats[activeIndex][PLAYER_SPEED];
                    GameCanvas2.getInstance().cameraY += stats[activeIndex][PLAYER_SPEED];
                }

            }
        }

        setFrame(activeIndex, (byte) 4, directions[activeIndex], false);
    }

    public final void loadMapAtTile() {
        computeTilePos(0);
        if(GameCanvas2.getInstance().exitSlots == null) {
            return;
        }

        int row1 = tilePos[1] >= GameCanvas2.getInstance().mapRows ? GameCanvas2.getInstance().mapRows - 1 : tilePos[1];
        int col1 = tilePos[0] >= GameCanvas2.getInstance().mapColumns ? GameCanvas2.getInstance().mapColumns - 1 : tilePos[0];
        int row2 = tilePos[3] >= GameCanvas2.getInstance().mapRows ? GameCanvas2.getInstance().mapRows - 1 : tilePos[3];
        int col2 = tilePos[2] >= GameCanvas2.getInstance().mapColumns ? GameCanvas2.getInstance().mapColumns - 1 : tilePos[2];
        if(GameCanvas2.getInstance().exitSlots[row1][col1] != -1 || GameCanvas2.getInstance().exitSlots[row2][col2] != -1) {
            if(GameCanvas2.getInstance().mapId == 22) {
                return;
            }

            int tmpColA = tilePos[0];
            int tmpRowA = tilePos[1];
            if(GameCanvas2.getInstance().exitSlots[tilePos[1] >= GameCanvas2.getInstance().mapRows ? GameCanvas2.getInstance().mapRows - 1 : tilePos[1]][tilePos[0] >= GameCanvas2.getInstance().mapColumns ? GameCanvas2.getInstance().mapColumns - 1 : tilePos[0]] != -1) {
                tmpColA = tilePos[0];
                tmpRowA = tilePos[1];
            } else if(GameCanvas2.getInstance().exitSlots[tilePos[3] >= GameCanvas2.getInstance().mapRows ? GameCanvas2.getInstance().mapRows - 1 : tilePos[3]][tilePos[2] >= GameCanvas2.getInstance().mapColumns ? GameCanvas2.getInstance().mapColumns - 1 : tilePos[2]] != -1) {
                tmpColA = tilePos[2];
                tmpRowA = tilePos[3];
            }

            activeSlot = GameCanvas2.getInstance().exitSlots[tmpRowA >= GameCanvas2.getInstance().mapRows ? GameCanvas2.getInstance().mapRows - 1 : tmpRowA][tmpColA >= GameCanvas2.getInstance().mapColumns ? GameCanvas2.getInstance().mapColumns - 1 : tmpColA];
            if(activeSlot == -1) {
                return;
            }

            GameCanvas2.getInstance().loadMap(resourcePath(GameCanvas2.getInstance().exitMaps[tmpRowA >= GameCanvas2.getInstance().mapRows ? GameCanvas2.getInstance().mapRows - 1 : tmpRowA][tmpColA >= GameCanvas2.getInstance().mapColumns ? GameCanvas2.getInstance().mapColumns - 1 : tmpColA], "map.bin"));
            if(GameCanvas2.getInstance().mapId == 21 && GameCanvas2.getInstance().storyFlag) {
                int shunSlot = GameCanvas2.getInstance().unitManager.indexOf(9);
                GameCanvas2.getInstance().unitManager.posX[shunSlot] = 266;
                GameCanvas2.getInstance().unitManager.posY[shunSlot] = 114;
                int iakoSlot = GameCanvas2.getInstance().unitManager.indexOf(10);
                GameCanvas2.getInstance().unitManager.posX[iakoSlot] = 341;
                GameCanvas2.getInstance().unitManager.posY[iakoSlot] = 114;
            }

            setFrame(activeIndex, (byte) 0, directions[activeIndex], false);
            GameCanvas2.getInstance().bannerImage = null;
        }
    }

    public final void runTileScript() {
        computeTilePos(0);
        if(GameCanvas2.getInstance().scriptCells != null) {
            int row1 = tilePos[1] >= GameCanvas2.getInstance().mapRows ? GameCanvas2.getInstance().mapRows - 1 : tilePos[1];
            int col1 = tilePos[0] >= GameCanvas2.getInstance().mapColumns ? GameCanvas2.getInstance().mapColumns - 1 : tilePos[0];
            int row2 = tilePos[3] >= GameCanvas2.getInstance().mapRows ? GameCanvas2.getInstance().mapRows - 1 : tilePos[3];
            int col2 = tilePos[2] >= GameCanvas2.getInstance().mapColumns ? GameCanvas2.getInstance().mapColumns - 1 : tilePos[2];
            if(GameCanvas2.getInstance().scriptCells[row1][col1] == -1 && GameCanvas2.getInstance().scriptCells[row2][col2] == -1) {
                return;
            }

            setFrame(activeIndex, (byte) 0, directions[activeIndex], false);
            short scriptId;
            scriptId = GameCanvas2.getInstance().scriptCells[row1][col1] != -1 ? GameCanvas2.getInstance().scriptCells[row1][col1] : GameCanvas2.getInstance().scriptCells[row2][col2];
            if(scriptId != 3 && scriptId != 5 && scriptId != 7) {
                for(int i = 0; i < GameCanvas2.getInstance().scriptCells.length; i++) {
                    for(int j = 0; j < GameCanvas2.getInstance().scriptCells[0].length; j++) {
                        if(GameCanvas2.getInstance().scriptCells[i][j] == scriptId) {
                            GameCanvas2.getInstance().scriptCells[i][j] = -1;
                        }
                    }
                }

            }
            byte[] data;
            DataInputStream stream = new DataInputStream(GameCanvas2.openResource(getClass(), resourcePath(scriptId, "script.bin")));
            try {
                GameCanvas2.getInstance().ui.scriptId = scriptId;
                data = new byte[stream.available()];
                stream.read(data);
                stream.close();
                GameCanvas2.getInstance().scriptRunner.loadScript(data);
                GameCanvas2.getInstance().scriptRunner.advancePc(0, true);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            GameCanvas2.getInstance().setState(GameCanvas2.SCRIPT, true);
        }
    }

    public final byte countPartyMembers() {
        byte result = 0;
        if(party != null) {
            for(int i = 0; i < party.length; i++) {
                if(party[i][0] != -1) {
                    result++;
                }
            }
        }
        return result;
    }

    public final void addMember(int actorId) {
        try {
            if(party != null) {
                for(int i = 0; i < party.length; i++) {
                    if(party[i][0] == -1) {
                        party[i][0] = (short) actorId;
                        loadSprite((byte) actorId);
                        return;
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void setLeader(byte actorId) {
        for(int i = 0; i < party.length; i++) {
            party[i][0] = -1;
        }
        party[0][0] = actorId;
        activeIndex = actorId;
        loadSprite(actorId);
    }

    public final String resourcePath(int i, String s) {
        if(pathBuilder == null) {
            pathBuilder = new StringBuffer();
        }
        pathBuilder.setLength(0);
        pathBuilder.append("/res176/");
        pathBuilder.append(i);
        pathBuilder.append(s);
        return pathBuilder.toString();
    }
}
