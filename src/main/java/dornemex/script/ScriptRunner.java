package dornemex.script;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import dornemex.GameCanvas;
import dornemex.GameCanvas2;
import dornemex.Sprite;

public final class ScriptRunner
{
	public RecordList[] commands;
	private int pc;
	private short commandIndex;

	private byte paused;

    /**
     * Scratch slots overwritten by each handler; no value carries over between commands.
     */
    private Record arg0;
    private Record arg1;
    private Record arg2;
    private Record arg3;
    private Record arg4;
    /**
     * Shake state for opShakeOrBattle, kept across calls so a shake can span many runScript calls.
     */
    private byte shakeLeft = 30;
    private byte stepX = 2;
    private byte stepY = 2;
    public int frameCounter;
    public int repeatCount;

    public final void setPaused(byte paused)
    {
        this.paused = paused;
    }

    public final void advancePc(int delta, boolean absolute)
    {
        // When absolute is true, delta is the new pc itself; otherwise it is added to the current
        // pc.
        pc = absolute ? delta : pc + delta;
    }

	/**
	 * Parse a script from the specified data and switch the canvas to state 7.
	 */
    public final void loadScript(byte[] data)
    {
        // Neither pc, paused nor the counters are reset here. A caller that wants the new script
        // to start at its first command must set the pc itself, as opLoadScript does.
        parseScript(data);
        GameCanvas2.getInstance().setState(GameCanvas2.SCRIPT, true);
    }

    private void parseScript(byte[] data)
    {
        try {

            // Empty data returns before commands is touched, so the previous script stays loaded.
            // loadScript still switches to state 7.
            if (data.length <= 0) return;

            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            // Layout: an int command count, then for each command an int opcode, a byte parameter
            // count and, per parameter, a type byte and its payload.
            int count = dis.readInt();

            if (commands != null)
            {
                commands = null;
            }
            commands = new RecordList[count];

            // commandIndex is a short, so it can index at most 32767 commands.
            commandIndex = 0;

            while (count-- > 0)
            {
                RecordList cmd = new RecordList();

                cmd.setOpcode(dis.readInt());

                // Every parameter yields one Record, even for types 2, 3 and 4 whose payload is
                // dropped, so argument positions stay aligned with what the handlers read by
                // index. Any other type reads no payload and still adds an empty record.
                byte paramCount = dis.readByte();
                cmd.allocateArgs(paramCount);

                while (paramCount-- > 0)
                {
                    Record e = new Record();

                    byte type = dis.readByte();

                    // boolean, long and short values are read and discarded
                    switch (type)
                    {
                        // setScore is called only for type 0, setLabel only for type 1 and setKind
                        // only for type 5. A script must encode each argument with the type its
                        // handler reads through getInt, getText or getByte.
                        case 0:
                            e.setInt(dis.readInt());
                            break;

                        case 1:
                            e.setText(dis.readUTF());
                            break;

                        case 2:
                            dis.readBoolean();
                            break;

                        case 3:
                            dis.readLong();
                            break;

                        case 4:
                            dis.readShort();
                            break;

                        case 5:
                            e.setByte(dis.readByte());
                            break;
                    }

                    cmd.add(e);
                }

                // An IOException part way through leaves the later entries of commands null.
                commands[commandIndex++] = cmd;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Run the currently loaded script. Execution dispatches to a handler
	 * based on the opcode of the current command. Handlers that may have to
	 * wait return to the caller; the others go on with the next command.
	 * If the script is paused or has reached the end, nothing happens.
	 */
    public final void runScript()
    {
        try
        {
            if (commands == null) return;
            while (paused == 0 && pc < commands.length)
            {
                // The opcode is the int stored with setOpcode when the command was parsed. Opcodes
                // whose case ends in return run at most once per runScript call; those whose case
                // ends in break let the loop go straight on to the next command in the same call.
                // Every opcode that only breaks must move the pc or set paused, or this loop never
                // ends.
                switch (commands[pc].getOpcode())
                {
                    case 0:
                        opSetAction(commands[pc]);
                        return;

                    case 1:
                        opShakeOrBattle(commands[pc]);
                        return;

                    case 2:
                        opSetFacing(commands[pc]);
                        return;

                    case 3:
                        opWalk(commands[pc]);
                        return;

                    case 4:
                        opScrollCamera(commands[pc]);
                        return;

                    case 5:
                        opScriptedBattle(commands[pc]);
                        return;

                    case 6:
                        opPlayUnitAnim(commands[pc]);
                        return;

                    case 7:
                        opDialog(commands[pc]);
                        return;

                    case 8:
                        opEndScript();
                        break;

                    case 9:
                        opJumpToTalk();
                        break;

                    case 10:
                        opLoadMap(commands[pc]);
                        return;

                    case 11:
                        opShowEffect(commands[pc]);
                        break;

                    case 12:
                        opWaitFrame(commands[pc]);
                        return;

                    case 13:
                        opWaitEffectFrame(commands[pc]);
                        return;

                    case 14:
                        opYield();
                        break;

                    case 15:
                        opPass();
                        break;

                    case 16:
                        opWait(commands[pc]);
                        return;

                    case 17:
                        opPlayMusic(commands[pc]);
                        break;

                    case 19:
                        opSetVisible(commands[pc]);
                        return;

                    case 20:
                        opPlace(commands[pc]);
                        return;

                    case 21:
                        opSetPosition(commands[pc]);
                        break;

                    case 22:
                        opIfLevelBelow(commands[pc]);
                        return;

                    case 23:
                        opIfBattleOutcome(commands[pc]);
                        return;

                    case 24:
                        opIfTrackUpTo5();
                        return;

                    case 25:
                        opSetState(commands[pc]);
                        break;

                    case 26:
                        opIfChoice(commands[pc]);
                        return;

                    case 27:
                        opMoveTo(commands[pc]);
                        return;

                    case 28:
                        opLoadScript(commands[pc]);
                        return;

                    case 29:
                        opSetLeader(commands[pc]);
                        break;

                    case 30:
                        opMoveToward(commands[pc]);
                        return;

                    case 31:
                        opAddMember(commands[pc]);
                        break;

                    case 32:
                        opLoadPlayer(commands[pc]);
                        break;
                }
            }
        }
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Skip the pc forward to the next marker opcode (14 or 15). Used by the
	 * conditional opcodes when their check fails.
	 */
    private void skipToMarker()
    {
        // Stops on the marker without running it. The calling check returns, so the next runScript
        // call starts at the marker, which only steps past it. With no marker left, pc reaches
        // commands.length and the script ends.
        while (pc < commands.length
            && commands[pc].getOpcode() != 14
            && commands[pc].getOpcode() != 15)
        {
            advancePc(1, false);
        }
    }

	/**
	 * Set the action (Arg1) and direction (Arg2) of the player (id 0, or
	 * id 1 when the party's active member is 1), or the action of the
	 * unit sprite with id Arg0.
	 */
    private void opSetAction(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            arg1 = cmd.get(1);
            arg2 = cmd.get(2);
            int targetId = arg0.getInt();
            switch (targetId)
            {
                case 0:
                    GameCanvas2.getInstance().partyManager.actions[targetId] = arg1.getByte();
                    GameCanvas2.getInstance().partyManager.directions[targetId] = arg2.getByte();
                    break;
                default:
                    // Id 1 goes to the party arrays only while activeIndex is 1;
                    // otherwise it is looked up as a unit sprite id. Unit sprites get only the
                    // action, not the direction, and a missing sprite still advances the pc.
                    if (targetId == 1 && GameCanvas2.getInstance().partyManager.activeIndex == 1)
                    {
                        GameCanvas2.getInstance().partyManager.actions[targetId] = arg1.getByte();
                        GameCanvas2.getInstance().partyManager.directions[targetId] = arg2.getByte();
                    }
                    else
                    {
                        Sprite s = ((Sprite)GameCanvas2.getInstance().unitManager.sprites.get(new Short((short)targetId)));
                        if (s == null) break;
                        s.setAction(arg1.getByte());
                    }
                    break;
            }
            advancePc(1, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Shake the camera or end the battle.
	 * Arg0 value 0: shake the camera for 30 calls, then center it on the
	 * player again and advance.
	 * Arg0 value 1: mark the battle as over, clear the keys and advance.
	 */
    private void opShakeOrBattle(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            switch (arg0.getByte())
            {
                case 0:
                    // shakeLeft starts at 30, so 30 calls each nudge one randomly chosen axis by
                    // 2. The 31st call recenters the camera and advances. Each axis alternates +2
                    // and -2, so its net drift stays 0 or ±2.
                    if (shakeLeft > 0)
                    {
                        byte axis = (byte)GameCanvas2.randomInRange(0, 1);
                        if (axis == 0)
                        {
                            GameCanvas2.getInstance().cameraX = GameCanvas2.getInstance().cameraX + stepX;
                            // stepX and stepY are not reset when a shake ends, so the next shake
                            // starts with whatever sign was left.
                            if (stepX > 0) stepX = -2;
                            else stepX = 2;
                        }
                        else
                        {
                            GameCanvas2.getInstance().cameraY = GameCanvas2.getInstance().cameraY + stepY;
                            if (stepY > 0) stepY = -2;
                            else stepY = 2;
                        }
                        shakeLeft = (byte)(shakeLeft - 1);
                        GameCanvas2.getInstance().cameraLocked = true;
                    }
                    else
                    {
                        GameCanvas2.getInstance().cameraLocked = false;
                        // Restored here so the next opcode-1 command with Arg0 0 gets a full
                        // 30-call shake.
                        shakeLeft = 30;
                        GameCanvas2.getInstance().centerCamera(GameCanvas2.getInstance().partyManager.posX, GameCanvas2.getInstance().partyManager.posY);
                        advancePc(1, false);
                    }
                    break;
                case 1:
                    GameCanvas2.getInstance().battleRequested = true;
                    GameCanvas2.getInstance().battleResult = 0;
                    GameCanvas.clearKeys();
                    advancePc(1, false);
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * For the player (id 0) reset the action and set the direction to Arg1.
	 * For another id, give the unit sprite the action found at offset Arg1
	 * in that unit's row of the action table.
	 */
    private void opSetFacing(RecordList cmd)
    {
        if (GameCanvas2.noScreens()) return;
        try
        {
            arg0 = cmd.get(0);
            arg1 = cmd.get(1);
            int arg0Val = arg0.getInt();
            switch (arg0Val)
            {
                case 0:
                    GameCanvas2.getInstance().partyManager.actions[arg0Val] = 0;
                    // Arg1 is read with getInt here, whereas opSetAction reads the direction with
                    // getByte.
                    GameCanvas2.getInstance().partyManager.directions[arg0Val] = (byte)arg1.getInt();
                    advancePc(1, false);
                    break;
                default:
                    Sprite sprite = ((Sprite)GameCanvas2.getInstance().unitManager.sprites.get(new Short((short)arg0Val)));
                    for (int i = 0; i < GameCanvas2.getInstance().unitManager.ids.length; i++)
                    {
                        if (GameCanvas2.getInstance().unitManager.ids[i] == arg0Val)
                        {
                            // The action comes from column Arg1 of the unit's row in actionTable.
                            sprite.setAction(GameCanvas2.getInstance().unitManager.frameSeq[i][0 + arg1.getInt()]);
                            break;
                        }
                    }
                    advancePc(1, false);
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Set the position of the player (id 0) or of unit Arg0 to Arg1/Arg2
	 * without moving the camera. Unknown unit ids are ignored.
	 */
    private void opPlace(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            arg1 = cmd.get(1);
            arg2 = cmd.get(2);
            int unitId = arg0.getInt();
            switch (unitId)
            {
                case 0:
                    GameCanvas2.getInstance().partyManager.posX = arg1.getInt();
                    GameCanvas2.getInstance().partyManager.posY = arg2.getInt();
                    break;
                default:
                    int unitIdx = GameCanvas2.getInstance().unitManager.indexOf(unitId);
                    // Unknown unit ids are skipped, but the pc still advances.
                    if (unitIdx == -1) break;
                    GameCanvas2.getInstance().unitManager.posX[unitIdx] = arg1.getInt();
                    GameCanvas2.getInstance().unitManager.posY[unitIdx] = arg2.getInt();
                    break;
            }
            advancePc(1, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Walk a sprite toward a target position. Arg0 is the target id,
	 * Args 1-3 are the target x, y, and speed. Each call moves one step on
	 * one axis; for the player (id 0) the camera follows and is kept inside
	 * the map. The pc advances once the target is reached.
	 */
    private void opWalk(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            arg1 = cmd.get(1);
            arg2 = cmd.get(2);
            arg3 = cmd.get(3);
            GameCanvas2.getInstance().scriptedWalk = true;
            int targetId = arg0.getInt();
            int speed = arg3.getInt();
            switch (targetId)
            {
                case 0:
                    // One axis moves per call, x before y, so the path is L-shaped. Direction is 3
                    // for +x, 2 for -x, 1 for +y and 0 for -y. Arg3 must be positive, or the
                    // target is never reached and the pc never advances.
                    if (GameCanvas2.getInstance().partyManager.posX < arg1.getInt())
                    {
                        GameCanvas2.getInstance().partyManager.posX += speed;
                        GameCanvas2.getInstance().cameraX = GameCanvas2.getInstance().cameraX + speed;
                        // If the step passes the target, x is clamped to the target and the camera
                        // step is undone. For example, playerX 98, target 100, speed 4 gives
                        // playerX 100 with cameraX back where it was.
                        if (GameCanvas2.getInstance().partyManager.posX >= arg1.getInt())
                        {
                            GameCanvas2.getInstance().partyManager.posX = arg1.getInt();
                            GameCanvas2.getInstance().cameraX = GameCanvas2.getInstance().cameraX - speed;
                        }
                        else
                        {
                            GameCanvas2.getInstance().partyManager.actions[targetId] = 4;
                            GameCanvas2.getInstance().partyManager.directions[targetId] = 3;
                        }
                    }
                    else if (GameCanvas2.getInstance().partyManager.posX > arg1.getInt())
                    {
                        GameCanvas2.getInstance().partyManager.posX -= speed;
                        GameCanvas2.getInstance().cameraX = GameCanvas2.getInstance().cameraX - speed;
                        if (GameCanvas2.getInstance().partyManager.posX <= arg1.getInt())
                        {
                            GameCanvas2.getInstance().partyManager.posX = arg1.getInt();
                            GameCanvas2.getInstance().cameraX = GameCanvas2.getInstance().cameraX + speed;
                        }
                        else
                        {
                            GameCanvas2.getInstance().partyManager.actions[targetId] = 4;
                            GameCanvas2.getInstance().partyManager.directions[targetId] = 2;
                        }
                    }
                    else if (GameCanvas2.getInstance().partyManager.posY < arg2.getInt())
                    {
                        GameCanvas2.getInstance().partyManager.posY += speed;
                        GameCanvas2.getInstance().cameraY = GameCanvas2.getInstance().cameraY + speed;
                        if (GameCanvas2.getInstance().partyManager.posY >= arg2.getInt())
                        {
                            GameCanvas2.getInstance().partyManager.posY = arg2.getInt();
                            GameCanvas2.getInstance().cameraY = GameCanvas2.getInstance().cameraY - speed;
                        }
                        else
                        {
                            GameCanvas2.getInstance().partyManager.actions[targetId] = 4;
                            GameCanvas2.getInstance().partyManager.directions[targetId] = 1;
                        }
                    }
                    else if (GameCanvas2.getInstance().partyManager.posY > arg2.getInt())
                    {
                        GameCanvas2.getInstance().partyManager.posY -= speed;
                        GameCanvas2.getInstance().cameraY = GameCanvas2.getInstance().cameraY - speed;
                        if (GameCanvas2.getInstance().partyManager.posY <= arg2.getInt())
                        {
                            GameCanvas2.getInstance().partyManager.posY = arg2.getInt();
                            GameCanvas2.getInstance().cameraY = GameCanvas2.getInstance().cameraY + speed;
                        }
                        else
                        {
                            GameCanvas2.getInstance().partyManager.actions[targetId] = 4;
                            GameCanvas2.getInstance().partyManager.directions[targetId] = 0;
                        }
                    }
                    // The camera is held within 0 to mapColumns*tileWidth-176 on x and 0 to
                    // mapRows*tileHeight-208 on y. For example, mapColumns*tileWidth of 480 caps cameraX at
                    // 304.
                    if (GameCanvas2.getInstance().cameraX <= 0)
                    {
                        GameCanvas2.getInstance().cameraX = 0;
                    }
                    else if (GameCanvas2.getInstance().cameraX + 176 >= GameCanvas2.getInstance().mapColumns * GameCanvas2.getInstance().tileWidth)
                    {
                        GameCanvas2.getInstance().cameraX = GameCanvas2.getInstance().mapColumns * GameCanvas2.getInstance().tileWidth - 176;
                    }
                    if (GameCanvas2.getInstance().cameraY <= 0)
                    {
                        GameCanvas2.getInstance().cameraY = 0;
                    }
                    else if (GameCanvas2.getInstance().cameraY + 208 >= GameCanvas2.getInstance().mapRows * GameCanvas2.getInstance().tileHeight)
                    {
                        GameCanvas2.getInstance().cameraY = GameCanvas2.getInstance().mapRows * GameCanvas2.getInstance().tileHeight - 208;
                    }
                    if (GameCanvas2.getInstance().partyManager.posX == arg1.getInt()
                        && GameCanvas2.getInstance().partyManager.posY == arg2.getInt())
                    {
                        GameCanvas2.getInstance().partyManager.stopMoving();
                        GameCanvas2.getInstance().scriptedWalk = false;
                        GameCanvas2.getInstance().partyManager.actions[targetId] = 0;
                        advancePc(1, false);
                    }
                    break;
                default:
                    int unitIdx = GameCanvas2.getInstance().unitManager.indexOf(targetId);
                    // An unknown unit id is skipped as if it had arrived.
                    if (unitIdx == -1)
                    {
                        GameCanvas2.getInstance().scriptedWalk = false;
                        advancePc(1, false);
                        break;
                    }
                    if (GameCanvas2.getInstance().unitManager.posX[unitIdx] < arg1.getInt())
                    {
                        GameCanvas2.getInstance().unitManager.posX[unitIdx] += speed;
                        if (GameCanvas2.getInstance().unitManager.posX[unitIdx] >= arg1.getInt())
                        {
                            GameCanvas2.getInstance().unitManager.posX[unitIdx] = arg1.getInt();
                        }
                        else
                        {
                            // While walking, the unit state is -1 with animation 4 in the step's
                            // direction. On arrival it becomes 1 with animation 0 facing
                            // unitDirections.
                            GameCanvas2.getInstance().unitManager.state[unitIdx] = -1;
                            GameCanvas2.getInstance().unitManager.setFrame(unitIdx, (byte)4, (byte)3);
                        }
                    }
                    else if (GameCanvas2.getInstance().unitManager.posX[unitIdx] > arg1.getInt())
                    {
                        GameCanvas2.getInstance().unitManager.posX[unitIdx] -= speed;
                        if (GameCanvas2.getInstance().unitManager.posX[unitIdx] <= arg1.getInt())
                        {
                            GameCanvas2.getInstance().unitManager.posX[unitIdx] = arg1.getInt();
                        }
                        else
                        {
                            GameCanvas2.getInstance().unitManager.state[unitIdx] = -1;
                            GameCanvas2.getInstance().unitManager.setFrame(unitIdx, (byte)4, (byte)2);
                        }
                    }
                    else if (GameCanvas2.getInstance().unitManager.posY[unitIdx] < arg2.getInt())
                    {
                        GameCanvas2.getInstance().unitManager.posY[unitIdx] += speed;
                        if (GameCanvas2.getInstance().unitManager.posY[unitIdx] >= arg2.getInt())
                        {
                            GameCanvas2.getInstance().unitManager.posY[unitIdx] = arg2.getInt();
                        }
                        else
                        {
                            GameCanvas2.getInstance().unitManager.state[unitIdx] = -1;
                            GameCanvas2.getInstance().unitManager.setFrame(unitIdx, (byte)4, (byte)1);
                        }
                    }
                    else if (GameCanvas2.getInstance().unitManager.posY[unitIdx] > arg2.getInt())
                    {
                        GameCanvas2.getInstance().unitManager.posY[unitIdx] -= speed;
                        if (GameCanvas2.getInstance().unitManager.posY[unitIdx] <= arg2.getInt())
                        {
                            GameCanvas2.getInstance().unitManager.posY[unitIdx] = arg2.getInt();
                        }
                        else
                        {
                            GameCanvas2.getInstance().unitManager.state[unitIdx] = -1;
                            GameCanvas2.getInstance().unitManager.setFrame(unitIdx, (byte)4, (byte)0);
                        }
                    }
                    if (GameCanvas2.getInstance().unitManager.posX[unitIdx] == arg1.getInt()
                        && GameCanvas2.getInstance().unitManager.posY[unitIdx] == arg2.getInt())
                    {
                        GameCanvas2.getInstance().scriptedWalk = false;
                        GameCanvas2.getInstance().unitManager.state[unitIdx] = 1;
                        GameCanvas2.getInstance().unitManager.setFrame(unitIdx, (byte)0, GameCanvas2.getInstance().unitManager.facing[unitIdx]);
                        advancePc(1, false);
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Store the five arguments on the canvas, load the head image when the
	 * third one is 0 and, the first time, reset the display offsets and
	 * place the box depending on the first and fifth arguments.
	 */
    private void opDialog(RecordList cmd)
    {
        int side = 0;
        try
        {
            arg0 = cmd.get(0);
            arg1 = cmd.get(1);
            arg2 = cmd.get(2);
            arg3 = cmd.get(3);
            arg4 = cmd.get(4);
            side = arg0.getInt();
            String strVal = arg1.getText();
            byte kindVal = arg2.getByte();
            GameCanvas2.getInstance().portraitSide = side;
            GameCanvas2.getInstance().dialogText = strVal;
            GameCanvas2.getInstance().portrait = kindVal;
            GameCanvas2.getInstance().dialogStyle = arg4.getByte();
            // Only index 0 of portraits is reloaded, and only when Arg2 is 0.
            if (GameCanvas2.getInstance().portrait == 0)
            {
                GameCanvas2.getInstance().portraits[GameCanvas2.getInstance().portrait] = Image.createImage(
                    GameCanvas2.getInstance().partyManager.resourcePath((int)GameCanvas2.getInstance().portrait, "head.png"));
            }
            // dialogOpen is set to true below, so the resets in this block run only on the first
            // call while it is false. portraitX becomes 0 for dialogStyle 2 or 3 with portraitSide 0, and
            // stays unchanged for dialogStyle 2 or 3 otherwise. For any other dialogStyle it becomes
            // -60 when portraitSide is 0 and 176 when it is not.
            if (!GameCanvas2.getInstance().dialogOpen)
            {
                GameCanvas2.getInstance().promptBlink = 0;
                GameCanvas2.getInstance().dialogScroll = 0;
                GameCanvas2.getInstance().portraitSliding = true;
                if (GameCanvas2.getInstance().dialogStyle == 2 || GameCanvas2.getInstance().dialogStyle == 3)
                {
                    if (GameCanvas2.getInstance().portraitSide == 0)
                        GameCanvas2.getInstance().portraitX = 0;
                }
                else if (GameCanvas2.getInstance().portraitSide == 0)
                {
                    GameCanvas2.getInstance().portraitX = -60;
                }
                else
                {
                    GameCanvas2.getInstance().portraitX = 176;
                }
            }
            GameCanvas2.getInstance().dialogOpen = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Select the unit whose id matches the first entry of row Arg0 in the
	 * scripted battle table, remember Arg0 as its row, ask for a battle
	 * that keeps the unit and clear the keys.
	 */
    private void opScriptedBattle(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            for (int i = 0; i < GameCanvas2.getInstance().unitManager.ids.length; i++)
            {
                // Every matching unit is processed, so if several ids match, the last one sets
                // selectedIndex. With no match, nothing is set but the pc still advances.
                if (GameCanvas2.getInstance().unitManager.ids[i] == GameCanvas2.getInstance().scriptedBattles[arg0.getInt()][0])
                {
                    GameCanvas2.getInstance().unitManager.battleSlot = i;
                    GameCanvas2.getInstance().scriptedBattleRow = (byte)arg0.getInt();
                    GameCanvas2.getInstance().battleRequested = true;
                    GameCanvas2.getInstance().battleResult = 0;
                    GameCanvas2.getInstance().scriptedBattle = true;
                    GameCanvas.clearKeys();
                }
            }
            advancePc(1, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Scroll the camera toward a target position.
	 * Arg0/Arg1 are target x/y; Arg2 is the scroll step size.
	 * Sets cameraLocked and scrolls one step at a time until reached.
	 */
    private void opScrollCamera(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            arg1 = cmd.get(1);
            arg2 = cmd.get(2);
            int speed = arg2.getInt();
            // cameraLocked stays true after arrival. Only opShakeOrBattle, opLoadMap and opEndScript clear it.
            GameCanvas2.getInstance().cameraLocked = true;
            // One axis moves per call, x before y. Overshoot is clamped to the target, and Arg2
            // must be positive for the target to be reached.
            if (GameCanvas2.getInstance().cameraX < arg0.getInt())
            {
                GameCanvas2.getInstance().cameraX += speed;
                if (GameCanvas2.getInstance().cameraX >= arg0.getInt())
                {
                    GameCanvas2.getInstance().cameraX = arg0.getInt();
                }
            }
            else if (GameCanvas2.getInstance().cameraX > arg0.getInt())
            {
                GameCanvas2.getInstance().cameraX -= speed;
                if (GameCanvas2.getInstance().cameraX <= arg0.getInt())
                {
                    GameCanvas2.getInstance().cameraX = arg0.getInt();
                }
            }
            else if (GameCanvas2.getInstance().cameraY < arg1.getInt())
            {
                GameCanvas2.getInstance().cameraY += speed;
                if (GameCanvas2.getInstance().cameraY >= arg1.getInt())
                {
                    GameCanvas2.getInstance().cameraY = arg1.getInt();
                }
            }
            else if (GameCanvas2.getInstance().cameraY > arg1.getInt())
            {
                GameCanvas2.getInstance().cameraY -= speed;
                if (GameCanvas2.getInstance().cameraY <= arg1.getInt())
                {
                    GameCanvas2.getInstance().cameraY = arg1.getInt();
                }
            }
            if (GameCanvas2.getInstance().cameraX == arg0.getInt()
                && GameCanvas2.getInstance().cameraY == arg1.getInt())
            {
                advancePc(1, false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * After more than 40 calls, hand the three arguments to the unit
	 * manager, reset the counter and advance the pc.
	 */
    private void opPlayUnitAnim(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            arg1 = cmd.get(1);
            arg2 = cmd.get(2);
            frameCounter++;
            // The counter must exceed 40, so the update fires on the 41st call. frameCounter is
            // public and is only reset here.
            if (frameCounter > 40)
            {
                GameCanvas2.getInstance().unitManager.playAnim(arg0.getInt(), (byte)arg1.getInt(), (byte)arg2.getInt());
                frameCounter = 0;
                advancePc(1, false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Jump to the script position stored for the current key state,
	 * then move that stored position on by two.
	 */
    private void opJumpToTalk()
    {
        try
        {
            // The pc is set absolutely to the offset stored for the current touchedUnit. Opcode 9
            // breaks, so the command at that offset runs in the same call.
            advancePc(GameCanvas2.getInstance().unitManager.scriptOffsets[GameCanvas2.getInstance().touchedUnit], true);
            // The next visit with the same touchedUnit lands two commands further on. For example,
            // offsets 10, 12, 14 on the first three visits.
            GameCanvas2.getInstance().unitManager.scriptOffsets[GameCanvas2.getInstance().touchedUnit] += 2;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Start the canvas's effect sprite: Arg0 selects its sequence, Args 1-2
	 * give its position, which is also stored on the canvas.
	 */
    private void opShowEffect(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            arg1 = cmd.get(1);
            arg2 = cmd.get(2);
            // effectX and effectY receive the sprite position, Arg1 and Arg2.
            GameCanvas2.getInstance().effectX = arg1.getInt();
            GameCanvas2.getInstance().effectY = arg2.getInt();
            GameCanvas2.getInstance().flareSprite.setSequence(arg0.getInt());
            GameCanvas2.getInstance().flareSprite.setPosition(arg1.getInt(), arg2.getInt());
            // The frame restarts at 0, so an opWaitEffectFrame that follows sees the sequence from its
            // start. Opcode 11 breaks, so that wait can begin in the same call.
            GameCanvas2.getInstance().flareSprite.setFrame(0);
            GameCanvas2.getInstance().flareSprite.setVisible(true);
            GameCanvas2.getInstance().flareSprite.setPlaying(true);
            advancePc(1, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Advance once a sprite's frame equals Arg1. Arg0 is the sprite id
	 * (0-4 for the party's sprites, otherwise a unit sprite id).
	 */
    private void opWaitFrame(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            arg1 = cmd.get(1);
            int spriteId = arg0.getInt();
            switch (spriteId)
            {
                // Ids 0 to 4 read partyManager.sprites, and any other id reads the unit sprite map.
                default:
                    Sprite sprite = (Sprite)GameCanvas2.getInstance().unitManager.sprites.get(new Short((short)spriteId));
                    if (sprite.getFrame() == arg1.getInt())
                    {
                        advancePc(1, false);
                    }
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    if (GameCanvas2.getInstance().partyManager.sprites[spriteId].getFrame() == arg1.getInt())
                    {
                        advancePc(1, false);
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Advance once the effect sprite's frame equals Arg0.
	 */
    private void opWaitEffectFrame(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            if (GameCanvas2.getInstance().flareSprite.getFrame() == arg0.getInt())
                advancePc(1, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Marker opcode (14); only advances the pc.
	 */
    private void opYield()
    {
        advancePc(1, false);
    }

	/**
	 * Marker opcode (15); only advances the pc.
	 */
    private void opPass()
    {
        advancePc(1, false);
    }

	/**
	 * Wait for Arg0 calls. Increments the repeat counter each call; when it
	 * reaches Arg0, advances the pc and resets the counter.
	 */
    private void opWait(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            repeatCount++;
            // Arg0 of 0 or 1 advances on the first call. Arg0 of 3 waits two calls and advances on
            // the third. repeatCount is public and is only reset here.
            if (repeatCount >= arg0.getInt())
            {
                advancePc(1, false);
                repeatCount = 0;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Set the visibility of a sprite. Arg0 is the sprite id,
	 * Arg1 is the flag value (0 = true, non-0 = false).
	 */
    private void opSetVisible(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            arg1 = cmd.get(1);
            int arg0Val = arg0.getInt();
            Sprite sprite = null;
            switch (arg0Val)
            {
                // Only id 0 uses partyManager.sprites here. Ids 1 to 4 are looked up in the unit
                // sprite map, unlike in opWaitFrame.
                case 0:
                    sprite = GameCanvas2.getInstance().partyManager.sprites[arg0Val];
                    if (arg1.getInt() == 0)
                        sprite.setVisible(true);
                    else
                        sprite.setVisible(false);
                    break;
                default:
                    sprite = (Sprite)GameCanvas2.getInstance().unitManager.sprites.get(new Short((short)arg0Val));
                    if (arg1.getInt() == 0)
                        sprite.setVisible(true);
                    else
                        sprite.setVisible(false);
                    break;
            }
            advancePc(1, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Load map Arg0, clear the banner image and cameraLocked,
	 * then advance the pc.
	 */
    private void opLoadMap(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            GameCanvas2.getInstance().loadMap(GameCanvas2.getInstance().partyManager.resourcePath(arg0.getInt(), "map.bin"));
            GameCanvas2.getInstance().bannerImage = null;
            GameCanvas2.getInstance().cameraLocked = false;
            advancePc(1, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Place the player (id 0, centering the camera on it) or unit Arg0
	 * at position Arg1/Arg2.
	 */
    private void opSetPosition(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            arg1 = cmd.get(1);
            arg2 = cmd.get(2);

            int arg0Val = arg0.getInt();
            switch (arg0Val)
            {
                case 0:
                    GameCanvas2.getInstance().partyManager.posX = arg1.getInt();
                    GameCanvas2.getInstance().partyManager.posY = arg2.getInt();
                    // Only the player path recenters the camera; unit positions are written
                    // directly.
                    GameCanvas2.getInstance().centerCamera(GameCanvas2.getInstance().partyManager.posX, GameCanvas2.getInstance().partyManager.posY);
                    break;
                default:
                    int unitIdx = GameCanvas2.getInstance().unitManager.indexOf(arg0Val);
                    // Unknown unit ids are skipped, but the pc still advances.
                    if (unitIdx == -1) break;
                    GameCanvas2.getInstance().unitManager.posX[unitIdx] = arg1.getInt();
                    GameCanvas2.getInstance().unitManager.posY[unitIdx] = arg2.getInt();
                    break;
            }
            advancePc(1, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Advance when stat 4 of the active character is below Arg0,
	 * otherwise skip to the next marker opcode.
	 */
    private void opIfLevelBelow(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            // The check uses the stats row of the active character, not always row 0.
            if (GameCanvas2.getInstance().partyManager.stats[GameCanvas2.getInstance().partyManager.activeIndex][4] < arg0.getInt())
            {
                advancePc(1, false);
                return;
            }
            skipToMarker();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Compare GameCanvas2.getInstance().lastBattleOutcome with Arg0; advances
	 * if equal, otherwise skips to the next marker opcode.
	 */
    private void opIfBattleOutcome(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            // A mismatch skips to the next opcode 14 or 15 rather than waiting.
            if (GameCanvas2.getInstance().lastBattleOutcome != arg0.getInt())
            {
                skipToMarker();
                return;
            }
            advancePc(1, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * If GameCanvas2.getInstance().bgm <= 5, advances the pc.
	 * Otherwise skips to the next marker opcode.
	 */
    private void opIfTrackUpTo5()
    {
        try
        {
            // A value of 5 still counts as passing.
            if (GameCanvas2.getInstance().bgm <= 5)
            {
                advancePc(1, false);
                return;
            }
            skipToMarker();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Advance the pc, then switch the canvas to state Arg0.
	 */
    private void opSetState(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            // The pc moves before the state change. Opcode 25 breaks, so the loop keeps running
            // the following commands in this same call unless paused has been set.
            advancePc(1, false);
            GameCanvas2.getInstance().setState(arg0.getByte(), true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Advance when the choice of the choice dialog equals Arg0,
	 * otherwise skip to the next marker opcode.
	 */
    private void opIfChoice(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            // A mismatch does not wait for the value to change. It skips straight to the next
            // opcode 14 or 15.
            if (GameCanvas2.getInstance().ui.choice == arg0.getInt())
            {
                advancePc(1, false);
                return;
            }
            else
            {
                skipToMarker();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Pass Arg0 to playMusic and advance the pc.
	 */
    private void opPlayMusic(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            GameCanvas2.getInstance().playMusic((byte)0, (byte)arg0.getInt(), (byte)1);
            advancePc(1, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Walk the player toward a target position without moving the camera.
	 * Arg0 is the target id (only 0 is handled), Args 1-3 are the target
	 * x, y, and speed. Moves one step per call and advances once there.
	 */
    private void opMoveTo(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            arg1 = cmd.get(1);
            arg2 = cmd.get(2);
            arg3 = cmd.get(3);
            GameCanvas2.getInstance().scriptedWalk = true;
            int targetId = arg0.getInt();
            int speed = arg3.getInt();
            switch (targetId)
            {
                // Only id 0 has a case. Any other id leaves the pc in place, so the command
                // repeats on every call while scriptedWalk stays true.
                case 0:
                    // Same stepping as opWalk for the player: x first, overshoot clamped to the
                    // target, walking action 4 with the direction for the axis. The camera is
                    // neither moved nor clamped.
                    if (GameCanvas2.getInstance().partyManager.posX < arg1.getInt())
                    {
                        GameCanvas2.getInstance().partyManager.posX += speed;
                        if (GameCanvas2.getInstance().partyManager.posX >= arg1.getInt())
                        {
                            GameCanvas2.getInstance().partyManager.posX = arg1.getInt();
                        }
                        else
                        {
                            GameCanvas2.getInstance().partyManager.actions[targetId] = 4;
                            GameCanvas2.getInstance().partyManager.directions[targetId] = 3;
                        }
                    }
                    else if (GameCanvas2.getInstance().partyManager.posX > arg1.getInt())
                    {
                        GameCanvas2.getInstance().partyManager.posX -= speed;
                        if (GameCanvas2.getInstance().partyManager.posX <= arg1.getInt())
                        {
                            GameCanvas2.getInstance().partyManager.posX = arg1.getInt();
                        }
                        else
                        {
                            GameCanvas2.getInstance().partyManager.actions[targetId] = 4;
                            GameCanvas2.getInstance().partyManager.directions[targetId] = 2;
                        }
                    }
                    else if (GameCanvas2.getInstance().partyManager.posY < arg2.getInt())
                    {
                        GameCanvas2.getInstance().partyManager.posY += speed;
                        if (GameCanvas2.getInstance().partyManager.posY >= arg2.getInt())
                        {
                            GameCanvas2.getInstance().partyManager.posY = arg2.getInt();
                        }
                        else
                        {
                            GameCanvas2.getInstance().partyManager.actions[targetId] = 4;
                            GameCanvas2.getInstance().partyManager.directions[targetId] = 1;
                        }
                    }
                    else if (GameCanvas2.getInstance().partyManager.posY > arg2.getInt())
                    {
                        GameCanvas2.getInstance().partyManager.posY -= speed;
                        if (GameCanvas2.getInstance().partyManager.posY <= arg2.getInt())
                        {
                            GameCanvas2.getInstance().partyManager.posY = arg2.getInt();
                        }
                        else
                        {
                            GameCanvas2.getInstance().partyManager.actions[targetId] = 4;
                            GameCanvas2.getInstance().partyManager.directions[targetId] = 0;
                        }
                    }
                    if (GameCanvas2.getInstance().partyManager.posX == arg1.getInt()
                        && GameCanvas2.getInstance().partyManager.posY == arg2.getInt())
                    {
                        GameCanvas2.getInstance().partyManager.stopMoving();
                        GameCanvas2.getInstance().scriptedWalk = false;
                        GameCanvas2.getInstance().partyManager.actions[targetId] = 0;
                        advancePc(1, false);
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Load the script file of stage Arg0 and start it from the beginning.
	 */
    private void opLoadScript(RecordList cmd)
    {
        DataInputStream dis = null;
        try
        {
            arg0 = cmd.get(0);
            int stageId = arg0.getInt();
            Class cls = this.getClass();
            String fileName = GameCanvas2.getInstance().partyManager.resourcePath(stageId, "script.bin");
            dis = new DataInputStream(GameCanvas2.openResource(cls, fileName));
            GameCanvas2.getInstance().ui.scriptId = (short)stageId;
            // The whole file is read in one call, sized by available().
            byte[] data = new byte[dis.available()];
            dis.read(data);
            GameCanvas2.getInstance().scriptRunner.loadScript(data);
            // parseScript leaves the pc untouched, so it is moved back to the first command of the
            // new script. The return in runScript means that command runs on the next call.
            GameCanvas2.getInstance().scriptRunner.advancePc(0, true);
            dis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Make member Arg0 the party's leader and advance the pc.
	 */
    private void opSetLeader(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            int arg0Val = arg0.getInt();
            GameCanvas2.getInstance().partyManager.setLeader((byte)arg0Val);
            advancePc(1, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Move the player (id 0) or unit Arg0 toward Arg1/Arg2 by Arg3 per
	 * call without changing its animation or the camera; advances once
	 * the target is reached.
	 */
    private void opMoveToward(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            arg1 = cmd.get(1);
            arg2 = cmd.get(2);
            arg3 = cmd.get(3);
            GameCanvas2.getInstance().scriptedWalk = true;
            int targetId = arg0.getInt();
            int speed = arg3.getInt();
            // Unlike opWalk, no action or direction is set while moving and the camera is
            // untouched. An unknown unit id is skipped as if it had arrived.
            switch (targetId)
            {
                case 0:
                    if (GameCanvas2.getInstance().partyManager.posX < arg1.getInt())
                    {
                        GameCanvas2.getInstance().partyManager.posX += speed;
                        if (GameCanvas2.getInstance().partyManager.posX >= arg1.getInt())
                        {
                            GameCanvas2.getInstance().partyManager.posX = arg1.getInt();
                        }
                    }
                    else if (GameCanvas2.getInstance().partyManager.posX > arg1.getInt())
                    {
                        GameCanvas2.getInstance().partyManager.posX -= speed;
                        if (GameCanvas2.getInstance().partyManager.posX <= arg1.getInt())
                        {
                            GameCanvas2.getInstance().partyManager.posX = arg1.getInt();
                        }
                    }
                    else if (GameCanvas2.getInstance().partyManager.posY < arg2.getInt())
                    {
                        GameCanvas2.getInstance().partyManager.posY += speed;
                        if (GameCanvas2.getInstance().partyManager.posY >= arg2.getInt())
                        {
                            GameCanvas2.getInstance().partyManager.posY = arg2.getInt();
                        }
                    }
                    else if (GameCanvas2.getInstance().partyManager.posY > arg2.getInt())
                    {
                        GameCanvas2.getInstance().partyManager.posY -= speed;
                        if (GameCanvas2.getInstance().partyManager.posY <= arg2.getInt())
                        {
                            GameCanvas2.getInstance().partyManager.posY = arg2.getInt();
                        }
                    }
                    if (GameCanvas2.getInstance().partyManager.posX == arg1.getInt()
                        && GameCanvas2.getInstance().partyManager.posY == arg2.getInt())
                    {
                        GameCanvas2.getInstance().scriptedWalk = false;
                        advancePc(1, false);
                    }
                    break;
                default:
                    int unitIdx = GameCanvas2.getInstance().unitManager.indexOf(targetId);
                    if (unitIdx == -1)
                    {
                        GameCanvas2.getInstance().scriptedWalk = false;
                        advancePc(1, false);
                        break;
                    }
                    if (GameCanvas2.getInstance().unitManager.posX[unitIdx] < arg1.getInt())
                    {
                        GameCanvas2.getInstance().unitManager.posX[unitIdx] += speed;
                        if (GameCanvas2.getInstance().unitManager.posX[unitIdx] >= arg1.getInt())
                        {
                            GameCanvas2.getInstance().unitManager.posX[unitIdx] = arg1.getInt();
                        }
                    }
                    else if (GameCanvas2.getInstance().unitManager.posX[unitIdx] > arg1.getInt())
                    {
                        GameCanvas2.getInstance().unitManager.posX[unitIdx] -= speed;
                        if (GameCanvas2.getInstance().unitManager.posX[unitIdx] <= arg1.getInt())
                        {
                            GameCanvas2.getInstance().unitManager.posX[unitIdx] = arg1.getInt();
                        }
                    }
                    else if (GameCanvas2.getInstance().unitManager.posY[unitIdx] < arg2.getInt())
                    {
                        GameCanvas2.getInstance().unitManager.posY[unitIdx] += speed;
                        if (GameCanvas2.getInstance().unitManager.posY[unitIdx] >= arg2.getInt())
                        {
                            GameCanvas2.getInstance().unitManager.posY[unitIdx] = arg2.getInt();
                        }
                    }
                    else if (GameCanvas2.getInstance().unitManager.posY[unitIdx] > arg2.getInt())
                    {
                        GameCanvas2.getInstance().unitManager.posY[unitIdx] -= speed;
                        if (GameCanvas2.getInstance().unitManager.posY[unitIdx] <= arg2.getInt())
                        {
                            GameCanvas2.getInstance().unitManager.posY[unitIdx] = arg2.getInt();
                        }
                    }
                    if (GameCanvas2.getInstance().unitManager.posX[unitIdx] == arg1.getInt()
                        && GameCanvas2.getInstance().unitManager.posY[unitIdx] == arg2.getInt())
                    {
                        GameCanvas2.getInstance().scriptedWalk = false;
                        advancePc(1, false);
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Add member Arg0 to the party and advance the pc.
	 */
    private void opAddMember(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            GameCanvas2.getInstance().partyManager.addMember(arg0.getInt());
            advancePc(1, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Load the player image and sprite; Arg0 0 uses set 0, any other value
	 * set 5. When Arg0 is 1, stat 4 of the player is raised by one, stat 5
	 * reset and the stats set up again.
	 */
    private void opLoadPlayer(RecordList cmd)
    {
        try
        {
            arg0 = cmd.get(0);
            // Arg0 is read with getByte. 0 selects resource set 0 and any other value selects set
            // 5.
            GameCanvas2.getInstance().partyManager.images[0] = Image.createImage(GameCanvas2.getInstance().partyManager.resourcePath(arg0.getByte() == 0 ? 0 : 5, "player.png"));
            GameCanvas2.getInstance().partyManager.sprites[0] = new Sprite(GameCanvas2.getInstance().partyManager.resourcePath(arg0.getByte() == 0 ? 0 : 5, "player.sprite"), GameCanvas2.getInstance().partyManager.images[0]);
            if (arg0.getByte() == 1)
            {
                // Stat 4 is raised before initStats, which receives the new value.
                GameCanvas2.getInstance().partyManager.stats[0][4]++;
                GameCanvas2.getInstance().partyManager.stats[0][5] = 0;
                GameCanvas2.getInstance().partyManager.applyLevelStats(0, GameCanvas2.getInstance().partyManager.stats[0][4], 45, 175, 4, 8, 4, 20, 10, 11, 50, 100, 6, 18, 3, 5, 100, 5);
            }
            advancePc(1, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Reset the script runner and return to state 0.
	 * Resets the pc to 0, pauses the script, clears cameraLocked,
	 * and switches the canvas to state 0.
	 */
    private void opEndScript()
    {
        try
        {
            // paused becomes nonzero, so the runScript loop stops after this opcode's break. Only
            // setPaused(0) lets the script run again, and it restarts from command 0.
            advancePc(0, true);
            setPaused((byte)1);
            GameCanvas2.getInstance().cameraLocked = false;
            GameCanvas2.getInstance().setState(GameCanvas2.MAP, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
