/*
 * Holds every map unit of the current scene in parallel arrays indexed by slot, beside per-type
 * tables of stats, frame layouts and groupings. spawn fills one slot by loading its optional
 * script, its frame table, a cached image and a new sprite stored under the unit's id. The first
 * spawn sizes every array, so reset has to run before a scene with a different count. Each tick,
 * update calls decideAction, which picks a mode and facing from the unit's behaviour column, then
 * calls walk for units whose state is 4. setFrame links the two by turning a group and direction
 * into an animation and recording them as state and facing. walk moves the unit, tests tiles
 * through canMove and computeTile, and can raise the shared battle flags on the game singleton.
 */
package dornemex.unit;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import dornemex.GameCanvas;
import dornemex.GameCanvas2;
import dornemex.Sprite;

/**
 * The tables below are instance fields, so each instance carries its own copy; the per-slot data
 * lives in the arrays declared after them.
 */
public final class Unit {
    // Per-type stats: [2] health, [4] speed, [5] behaviour, [6] resource id, [7] aggro radius, [8] contact radius, [9] action delay
    public short[][] unitStats = new short[][]{
		/*0*/new short[]{0, 0, 1, 7, 1, 1, 0, 15, 10, 30, 0, 0, 10, 0, 2, 3, 2, 1, 4, 6, 40, 220},
		/*1*/new short[]{4, 0, 1, 9, 2, 0, 14, 20, 10, 20, 0, 0, 5, 0, 8, 12, 4, 50, 6, 28, 85, 875},
		/*2*/new short[]{0, 0, 1, 0, 2, 0, 2, 20, 10, 20, 0, 0, 0, 0, 2, 3, 2, 1, 4, 6, 40, 220},
		/*3*/new short[]{0, 0, 1, 0, 2, 0, 3, 20, 10, 20, 0, 0, 0, 0, 2, 3, 2, 1, 4, 6, 40, 220},
		/*4*/new short[]{5, 0, 1, 10, 2, 0, 22, 20, 10, 20, 0, 0, 5, 0, 0, 0, 0, 0, 8, 15, 150, 2120},
		/*5*/new short[]{1, 0, 1, 7, 1, 3, 0, 20, 10, 20, 0, 0, 10, 0, 2, 3, 2, 1, 4, 6, 40, 220},
		/*6*/new short[]{2, 5, 1, 8, 0, 0, 2, 20, 10, 20, 0, 0, 10, 0, 2, 3, 2, 1, 4, 6, 40, 220},
		/*7*/new short[]{1, 2, 1, 7, 2, 0, 1, 20, 20, 20, 0, 0, 10, 0, 2, 3, 2, 1, 4, 6, 40, 220},
		/*8*/new short[]{1, 5, 1, 8, 2, 0, 4, 20, 10, 20, 25, 35, 10, 0, 3, 10, 3, 20, 5, 9, 50, 320},
		/*9*/new short[]{0, 0, 1, 0, 0, 0, 9, 20, 10, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		/*10*/new short[]{0, 0, 1, 0, 0, 0, 10, 20, 10, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		/*11*/new short[]{0, 0, 1, 0, 0, 0, 11, 20, 10, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		/*12*/new short[]{0, 0, 1, 0, 0, 0, 12, 20, 10, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		/*13*/new short[]{1, 0, 1, 8, 0, 0, 0, 20, 10, 20, 0, 0, 10, 0, 4, 14, 2, 5, 4, 9, 45, 245},
		/*14*/new short[]{1, 2, 1, 8, 2, 0, 4, 20, 10, 20, 0, 0, 10, 0, 6, 10, 3, 20, 5, 9, 50, 320},
		/*15*/new short[]{3, 2, 1, 7, 2, 0, 3, 20, 10, 20, 0, 0, 10, 0, 6, 15, 4, 40, 6, 12, 55, 520},
		/*16*/new short[]{2, 10, 1, 10, 2, 0, 6, 20, 10, 20, 74, 86, 5, 0, 6, 20, 4, 50, 6, 18, 85, 820},
		/*17*/new short[]{0, 0, 1, 0, 2, 0, 5, 20, 10, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		/*18*/new short[]{0, 0, 1, 7, 2, 1, 27, 20, 10, 20, 0, 0, 10, 0, 5, 11, 2, 5, 3, 9, 40, 80},
		/*19*/new short[]{0, 0, 1, 11, 2, 0, 23, 20, 10, 20, 0, 0, 5, 0, 7, 15, 4, 40, 6, 12, 55, 520},
		/*20*/new short[]{4, 0, 1, 8, 2, 0, 0, 20, 10, 20, 0, 0, 5, 0, 6, 12, 2, 5, 4, 12, 45, 185},
		/*21*/new short[]{6, 0, 1, 7, 2, 0, 7, 20, 10, 20, 0, 0, 10, 0, 8, 15, 4, 40, 6, 12, 75, 645},
		/*22*/new short[]{1, 0, 1, 9, 2, 0, 8, 20, 10, 20, 0, 0, 10, 0, 8, 15, 4, 40, 6, 12, 55, 445},
		/*23*/new short[]{3, 0, 1, 10, 2, 0, 13, 20, 10, 20, 0, 0, 10, 0, 8, 15, 4, 40, 6, 12, 65, 535},
		/*24*/new short[]{3, 0, 1, 8, 2, 2, 20, 20, 10, 20, 0, 0, 10, 0, 7, 5, 2, 5, 4, 12, 45, 375},
		/*25*/new short[]{2, 0, 1, 7, 2, 1, 29, 20, 10, 20, 0, 0, 15, 0, 8, 9, 2, 5, 5, 12, 40, 155},
		/*26*/new short[]{5, 0, 1, 6, 2, 0, 28, 20, 10, 20, 0, 0, 10, 0, 10, 5, 4, 50, 7, 25, 85, 820},
		/*27*/new short[]{4, 0, 1, 9, 2, 1, 31, 20, 10, 20, 0, 0, 15, 0, 9, 12, 2, 5, 4, 22, 55, 345},
		/*28*/new short[]{4, 0, 1, 10, 2, 0, 18, 20, 10, 20, 0, 0, 10, 0, 8, 9, 4, 40, 6, 10, 55, 520},
		/*29*/new short[]{2, 0, 1, 9, 2, 0, 16, 20, 10, 20, 0, 0, 10, 0, 8, 9, 4, 40, 6, 10, 55, 520},
		/*30*/new short[]{2, 0, 1, 11, 2, 0, 19, 20, 10, 20, 0, 0, 10, 0, 8, 9, 4, 40, 6, 10, 55, 520},
		/*31*/new short[]{3, 0, 1, 7, 2, 0, 17, 20, 10, 20, 0, 0, 10, 0, 8, 9, 4, 50, 7, 11, 95, 620},
		/*32*/new short[]{3, 0, 1, 7, 2, 0, 24, 20, 10, 20, 0, 0, 10, 0, 8, 9, 4, 50, 7, 11, 95, 620},
		/*33*/new short[]{3, 0, 1, 7, 2, 0, 26, 20, 10, 20, 0, 0, 10, 0, 8, 9, 4, 50, 7, 11, 95, 620},
		/*34*/new short[]{3, 0, 1, 7, 2, 0, 15, 20, 10, 20, 0, 0, 10, 0, 8, 9, 4, 50, 7, 11, 95, 620},
		/*35*/new short[]{3, 0, 1, 7, 2, 0, 21, 20, 10, 20, 0, 0, 10, 0, 8, 9, 4, 50, 7, 11, 95, 620},
		/*36*/new short[]{3, 0, 1, 7, 2, 0, 25, 20, 10, 20, 0, 0, 10, 0, 8, 9, 4, 50, 7, 11, 95, 620},
		/*37*/new short[]{3, 0, 1, 7, 2, 0, 30, 20, 10, 20, 0, 0, 10, 0, 8, 9, 4, 50, 7, 11, 95, 620},
		/*38*/new short[]{3, 0, 1, 7, 2, 0, 32, 20, 10, 20, 0, 0, 10, 0, 8, 9, 4, 50, 7, 11, 95, 620},
		/*39*/new short[]{3, 0, 1, 7, 2, 0, 33, 20, 10, 20, 0, 0, 10, 0, 8, 9, 4, 50, 7, 11, 95, 620},
	};

    /**
     * Indexed by type from 0 to 35; each entry is a list of rows of 17 shorts. Types 2, 3, 5 to 7,
     * 9 to 12, 17 and 32 to 34 have empty lists.
     */
    public short[][][] enemyActions = new short[][][]{
		/*0*/
		new short[][]{new short[]{0, 0, 0, 0, 0, 0, -1, 0, 1, 7, 0, 7, 7, 0, 0, -1, 6}, new short[]{1, 0, 0, 0, 0, 0, -1, 0, 8, 10, 1, 9, 12, 0, 0, -1, 18}},
		/*1*/
		new short[][]{new short[]{1, 0, 0, 0, 0, 0, -1, 0, 1, 4, 1, 7, 15, 0, 0, -1, 6}, new short[]{1, 0, 0, 0, 0, 0, -1, 0, 5, 6, 1, 12, 35, 0, 0, -1, 6}, new short[]{1, 2, 34, 0, 0, 0, 6, 6, 7, 7, 1, 0, 0, 2, 5, 2, 19}, new short[]{1, 0, 0, 0, 0, 0, -1, 0, 8, 10, 1, 25, 45, 0, 0, -1, 21}},
		/*2*/
		new short[][]{},
		/*3*/
		new short[][]{},
		/*4*/
		new short[][]{new short[]{0, 0, 0, 0, 0, 0, -1, 0, 1, 4, 11, 7, 62, 0, 0, -1, 13}, new short[]{1, 1, 0, 0, 0, 0, -1, 0, 5, 6, 14, 15, 62, 0, 0, -1, 15}, new short[]{1, 0, 0, 0, 0, 0, 3, 3, 7, 7, 16, 3, 25, 0, 0, -1, 17}, new short[]{0, 1, 0, 0, 0, 0, -1, 0, 8, 9, 18, 45, 62, 0, 0, -1, 19}, new short[]{1, 2, 0, 0, 0, 0, 4, 1, 10, 10, 20, 0, 0, 0, 0, -1, 15}},
		/*5*/
		new short[][]{},
		/*6*/
		new short[][]{},
		/*7*/
		new short[][]{},
		/*8*/
		new short[][]{new short[]{0, 0, 0, 0, 0, 0, -1, 0, 1, 7, 0, 7, 9, 0, 0, -1, 6}, new short[]{1, 0, 0, 0, 0, 0, -1, 0, 8, 10, 1, 9, 15, 0, 0, -1, 18}},
		/*9*/
		new short[][]{},
		/*10*/
		new short[][]{},
		/*11*/
		new short[][]{},
		/*12*/
		new short[][]{},
		/*13*/
		new short[][]{new short[]{0, 0, 0, 0, 0, 0, -1, 0, 1, 7, 0, 7, 8, 0, 0, -1, 6}, new short[]{1, 0, 0, 0, 0, 0, -1, 0, 8, 10, 1, 9, 15, 0, 0, -1, 17}},
		/*14*/
		new short[][]{new short[]{0, 0, 0, 0, 0, 0, -1, 0, 1, 7, 0, 7, 9, 0, 0, -1, 6}, new short[]{1, 0, 0, 0, 0, 0, -1, 0, 8, 10, 1, 9, 15, 0, 0, -1, 18}},
		/*15*/
		new short[][]{new short[]{0, 0, 0, 0, 0, 0, -1, 0, 1, 8, 0, 9, 15, 0, 0, -1, 6}, new short[]{0, 0, 0, 0, 0, 0, -1, 0, 9, 10, 1, 15, 13, 0, 0, -1, 17}},
		/*16*/
		new short[][]{new short[]{0, 0, 0, 0, 0, 0, -1, 0, 1, 6, 0, 12, 16, 0, 0, -1, 18}, new short[]{1, 0, 0, 0, 0, 0, -1, 0, 7, 10, 1, 14, 28, 0, 0, -1, 6}},
		/*17*/
		new short[][]{},
		/*18*/
		new short[][]{new short[]{0, 0, 0, 0, 0, 0, -1, 0, 1, 6, 0, 7, 12, 0, 0, -1, 6}, new short[]{0, 0, 0, 0, 0, 0, -1, 0, 7, 10, 1, 9, 25, 0, 0, -1, 18}},
		/*19*/
		new short[][]{new short[]{0, 0, 0, 0, 0, 0, -1, 0, 1, 7, 0, 3, 15, 0, 0, -1, 6}, new short[]{0, 0, 0, 0, 0, -150, -1, 0, 8, 9, 1, 5, 25, 0, 0, -1, 6}, new short[]{1, 2, 0, 0, 0, 0, -1, 0, 10, 10, 1, 12, 30, 0, 0, -1, 19}},
		/*20*/
		new short[][]{new short[]{0, 0, 0, 0, 0, 0, -1, 0, 1, 7, 0, 7, 8, 0, 0, -1, 6}, new short[]{1, 0, 0, 0, 0, 0, -1, 0, 8, 10, 1, 9, 15, 0, 0, -1, 18}},
		/*21*/
		new short[][]{new short[]{0, 0, 0, 0, 0, 0, -1, 0, 1, 8, 0, 9, 25, 0, 0, -1, 6}, new short[]{0, 0, 0, 0, 0, 0, -1, 0, 9, 10, 1, 15, 33, 0, 0, -1, 18}},
		/*22*/
		new short[][]{new short[]{0, 0, 0, 0, 0, 0, -1, 0, 1, 8, 0, 7, 15, 0, 0, -1, 6}, new short[]{1, 0, 10, 0, 0, 0, 0, 4, 9, 10, 1, 2, 5, 0, 0, 2, 18}},
		/*23*/
		new short[][]{new short[]{1, 0, 0, 0, 0, 0, -1, 0, 1, 7, 0, 9, 35, 0, 0, -1, 6}, new short[]{0, 0, 0, 0, 0, -350, -1, 0, 8, 10, 0, 13, 32, 0, 0, -1, 18}},
		/*24*/
		new short[][]{new short[]{0, 0, 0, 0, 0, 0, -1, 0, 1, 7, 0, 7, 12, 0, 0, -1, 6}, new short[]{0, 1, 0, 0, 0, 0, -1, 0, 8, 10, 1, 9, 29, 0, 0, -1, 18}},
		/*25*/
		new short[][]{new short[]{0, 0, 0, 0, 0, 0, -1, 0, 1, 7, 0, 9, 18, 0, 0, -1, 35}, new short[]{1, 0, 0, 0, 0, 0, -1, 0, 8, 10, 1, 7, 59, 0, 0, -1, 50}},
		/*26*/
		new short[][]{new short[]{1, 0, 0, 0, 0, 0, -1, 0, 1, 7, 1, 13, 25, 0, 0, -1, 49}, new short[]{1, 0, -85, 0, 0, 0, 6, 5, 8, 9, 1, 3, 15, 4, 5, 2, 57}, new short[]{1, 2, 0, 0, 0, 0, -1, 0, 10, 10, 1, 22, 30, 0, 0, -1, 55}},
		/*27*/
		new short[][]{new short[]{0, 0, 0, 0, 0, 0, -1, 0, 1, 7, 0, 7, 16, 0, 0, -1, 34}, new short[]{1, 1, 0, 0, 0, 0, -1, 0, 8, 9, 1, 9, 35, 0, 0, -1, 57}, new short[]{1, 0, 0, 0, 0, 0, 2, 3, 10, 10, 1, 0, 0, 0, 0, 0, 47}},
		/*28*/
		new short[][]{new short[]{0, 0, 0, 0, 0, 0, -1, 0, 1, 7, 0, 9, 45, 0, 0, -1, 45}, new short[]{0, 1, 0, 0, 0, 0, -1, 0, 8, 10, 1, 9, 32, 0, 0, -1, 56}, new short[]{0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 1, 0, 0, 0, 0, -1, 56}},
		/*29*/
		new short[][]{new short[]{0, 0, 0, 0, 0, 0, -1, 0, 1, 6, 1, 9, 32, 0, 0, -1, 30}, new short[]{1, 2, 0, 0, 8, 0, 7, 6, 7, 7, 1, 0, 0, 0, 0, 4, 51}, new short[]{1, 1, 0, -3, 0, 0, 8, 3, 8, 10, 1, 5, 12, 0, 0, 3, 54}},
		/*30*/
		new short[][]{new short[]{0, 0, 0, 0, 0, 0, -1, 0, 1, 7, 0, 7, 32, 0, 0, -1, 56}, new short[]{1, 0, 0, 0, 0, 0, 2, 1, 8, 8, 1, 2, 52, 0, 0, 0, 47}, new short[]{1, 2, 0, 0, 0, 480, 12, 1, 9, 10, 1, 25, 50, 0, 0, 5, 55}},
		/*31*/
		new short[][]{new short[]{0, 0, 0, 0, 0, 0, -1, 0, 1, 7, 0, 8, 62, 0, 0, -1, 34}, new short[]{1, 1, 0, 0, 0, 0, -1, 0, 8, 10, 1, 15, 32, 0, 0, -1, 54}, new short[]{0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 1, 0, 0, 0, 0, -1, 34}},
		/*32*/
		new short[][]{},
		/*33*/
		new short[][]{},
		/*34*/
		new short[][]{},
		/*35*/
		new short[][]{new short[]{0, 0, 0, 0, 0, 0, -1, 0, 1, 7, 0, 7, 9, 0, 0, -1, 6}, new short[]{1, 0, 0, 0, 0, 0, -1, 0, 8, 10, 1, 9, 15, 0, 0, -1, 18}}
	};

    /**
     * Rows 0 to 35, each of 20 bytes read as four five-byte groups whose first bytes are 0, 1, 2
     * and 3 in turn. In most groups the later bytes repeat the row's own index, with -1 filling
     * the unused places.
     */
    public byte[][] formations = new byte[][]{
	/*0*/new byte[]{0, 1, 0, -1, -1, 1, 2, 0, 0, -1, 2, 2, 0, 0, -1, 3, 3, 0, 0, 0},
	/*1*/new byte[]{0, 1, 1, -1, -1, 1, 1, 1, -1, -1, 2, 1, 1, -1, -1, 3, 1, 1, -1, -1},
	/*2*/new byte[]{0, 1, 2, -1, -1, 1, 1, 2, -1, -1, 2, 1, 2, -1, -1, 3, 1, 2, -1, -1},
	/*3*/new byte[]{0, 1, 3, -1, -1, 1, 1, 3, -1, -1, 2, 1, 3, -1, -1, 3, 1, 3, -1, -1},
	/*4*/new byte[]{0, 1, 4, -1, -1, 1, 1, 4, -1, -1, 2, 1, 4, -1, -1, 3, 1, 4, -1, -1},
	/*5*/new byte[]{0, 1, 0, 0, -1, 1, 1, 0, 0, -1, 2, 1, 0, 0, -1, 3, 1, 0, 0, -1},
	/*6*/new byte[]{0, 1, 6, -1, -1, 1, 1, 6, -1, -1, 2, 1, 6, -1, -1, 3, 1, 6, -1, -1},
	/*7*/new byte[]{0, 1, 7, -1, -1, 1, 1, 7, -1, -1, 2, 1, 7, -1, -1, 3, 1, 7, -1, -1},
	/*8*/new byte[]{0, 1, 8, -1, -1, 1, 1, 8, -1, -1, 2, 1, 8, -1, -1, 3, 1, 8, -1, -1},
	/*9*/new byte[]{0, 1, 0, 0, 1, 1, 1, 0, 0, 1, 2, 1, 0, 0, 1, 3, 1, 0, 0, 1},
	/*10*/new byte[]{0, 1, 0, 0, 1, 1, 1, 0, 0, 1, 2, 1, 0, 0, 1, 3, 1, 0, 0, 1},
	/*11*/new byte[]{0, 1, 0, 0, 1, 1, 1, 0, 0, 1, 2, 1, 0, 0, 1, 3, 1, 0, 0, 1},
	/*12*/new byte[]{0, 1, 0, 0, 1, 1, 1, 0, 0, 1, 2, 1, 0, 0, 1, 3, 1, 0, 0, 1},
	/*13*/new byte[]{0, 2, 13, 13, -1, 1, 2, 13, 13, -1, 2, 2, 13, 13, -1, 3, 2, 13, 13, -1},
	/*14*/new byte[]{0, 3, 13, 14, 13, 1, 3, 13, 14, 13, 2, 3, 13, 14, 13, 3, 3, 13, 14, 13},
	/*15*/new byte[]{0, 1, 15, -1, -1, 1, 1, 15, -1, -1, 2, 1, 15, -1, -1, 3, 1, 15, -1, -1},
	/*16*/new byte[]{0, 1, 16, -1, -1, 1, 1, 16, -1, -1, 2, 1, 16, -1, -1, 3, 1, 16, -1, -1},
	/*17*/new byte[]{0, 1, 17, -1, -1, 1, 1, 17, -1, -1, 2, 1, 17, -1, -1, 3, 1, 17, -1, -1},
	/*18*/new byte[]{0, 3, 18, 18, 18, 1, 2, 18, 18, -1, 2, 3, 18, 18, 18, 3, 1, 18, -1, -1},
	/*19*/new byte[]{0, 1, 19, -1, -1, 1, 1, 19, -1, -1, 2, 1, 19, -1, -1, 3, 1, 19, -1, -1},
	/*20*/new byte[]{0, 1, 20, -1, -1, 1, 1, 20, -1, -1, 2, 1, 20, -1, -1, 3, 1, 20, -1, -1},
	/*21*/new byte[]{0, 1, 21, -1, -1, 1, 1, 21, -1, -1, 2, 1, 21, -1, -1, 3, 1, 21, -1, -1},
	/*22*/new byte[]{0, 1, 22, -1, -1, 1, 1, 22, -1, -1, 2, 1, 22, -1, -1, 3, 1, 22, -1, -1},
	/*23*/new byte[]{0, 1, 23, -1, -1, 1, 1, 23, -1, -1, 2, 1, 23, -1, -1, 3, 1, 23, -1, -1},
	/*24*/new byte[]{0, 3, 24, 24, 24, 1, 3, 24, 24, 24, 2, 3, 24, 24, 24, 3, 3, 24, 24, 24},
	/*25*/new byte[]{0, 1, 25, -1, -1, 1, 2, 25, 25, -1, 2, 2, 25, 25, -1, 3, 3, 25, 25, 25},
	/*26*/new byte[]{0, 1, 26, -1, -1, 1, 1, 26, -1, -1, 2, 1, 26, -1, -1, 3, 1, 26, -1, -1},
	/*27*/new byte[]{0, 3, 27, 27, 27, 1, 3, 27, 27, 27, 2, 2, 27, 27, -1, 3, 3, 27, 27, 27},
	/*28*/new byte[]{0, 1, 28, -1, -1, 1, 1, 28, -1, -1, 2, 1, 28, -1, -1, 3, 1, 28, -1, -1},
	/*29*/new byte[]{0, 1, 29, -1, -1, 1, 1, 29, -1, -1, 2, 1, 29, -1, -1, 3, 1, 29, -1, -1},
	/*30*/new byte[]{0, 1, 30, -1, -1, 1, 1, 30, -1, -1, 2, 1, 30, -1, -1, 3, 1, 30, -1, -1},
	/*31*/new byte[]{0, 1, 31, -1, -1, 1, 1, 31, -1, -1, 2, 1, 31, -1, -1, 3, 1, 31, -1, -1},
	/*32*/new byte[]{0, 1, 32, -1, -1, 1, 1, 32, -1, -1, 2, 1, 32, -1, -1, 3, 1, 32, -1, -1},
	/*33*/new byte[]{0, 1, 33, -1, -1, 1, 1, 33, -1, -1, 2, 1, 33, -1, -1, 3, 1, 33, -1, -1},
	/*34*/new byte[]{0, 1, 34, -1, -1, 1, 1, 34, -1, -1, 2, 1, 34, -1, -1, 3, 1, 34, -1, -1},
	/*35*/new byte[]{0, 1, 35, -1, -1, 1, 1, 35, -1, -1, 2, 1, 35, -1, -1, 3, 1, 35, -1, -1},
	
	};

    /**
     * Unit positions in map pixels. The sprite is drawn at posX+11, posY+42, and computeTile
     * probes a footprint from +2 to +17 across and +25 to +40 down from this point.
     */
    public int[] posX;
    public int[] posY;
    private Image image;
    private Sprite sprite;
    /**
     * Image cache keyed by resource id plus "player" or "npc", so types that spawn remaps to one
     * image share a single decoded Image.
     */
    public Hashtable images;
    /**
     * Keyed by the unit id as a Short, not by slot, so a later spawn with the same id replaces the
     * earlier sprite and both slots then drive it.
     */
    public Hashtable sprites;
    /**
     * Per slot, 18 animation numbers indexed by group plus direction; setFrame reads index 0 to 3
     * for idle and 4 to 7 for walking.
     */
    public byte[][] frameSeq;
    /**
     * Script bytes keyed by the unit id as a Byte; behaviours 0 and 3 only report a touch for ids
     * that have an entry here.
     */
    public Hashtable scripts;
    /**
     * Unit id per slot; -1 marks a removed slot, which update skips.
     */
    public byte[] ids;
    /** Per slot, the command a talk jumps to (opcode 9); the first talk starts at command 1. */
    public int[] scriptOffsets;
    /**
     * The last group passed to setFrame (0 idle, 4 walking); update calls walk only while it is 4.
     */
    public byte[] state;
    /**
     * Directions as walk uses them: 0 up, 1 down, 2 left, 3 right.
     */
    public byte[] facing;
    public byte[] type;
    /**
     * 0 wandering from home, 1 standing, 2 and 3 set while the hero is in range, 4 returning home,
     * 5 waiting on a battle this unit started.
     */
    public byte[] mode;
    public byte[] active;
    /**
     * Behaviours 1 and 2 do nothing for a unit whose hp is 0 or less.
     */
    public short[] hp;
    public short[] level;
    /**
     * The spawn point. Mode 4 steers back to it, and the at-home checks need both coordinates to
     * match it exactly.
     */
    public int[] homeX;  //home
    public int[] homeY;
    /**
     * A byte, so it wraps after 127; an action delay above 127 in unitStats column 9 could never
     * be reached.
     */
    public byte[] idleCounter;  // ticks since the last action
    /**
     * Slot of the unit that last made contact in mode 2 or 3 and raised battleRequested.
     */
    public int battleSlot;
    /**
     * Scratch buffer filled by computeTile as column, row, column, row of the two probe points; it
     * is allocated once and kept across reset.
     */
    private int[] tile;
    private String path;

    /**
     * Sets up slot index for unit id of the given type at (startX, startY), loading script,
     * frames, image and sprite. Every failure is caught and printed, which can leave the slot
     * partly filled.
     */
    public final void spawn(byte count, int index, byte id, byte type, byte scriptRef, int startX, int startY, int spriteFrame, boolean visible, short level) {
	try {
	    // Each array is created only while null, so its size comes from the first call's count and
	    // later counts are ignored until reset; index must stay below that first count.
	    if (posX == null) posX = new int[count];
	    if (posY == null) posY = new int[count];
	    if (state == null) state = new byte[count];
	    if (facing == null) facing = new byte[count];
	    if (frameSeq == null) {
		frameSeq = new byte[count][18];
	    }
	    if (ids == null) ids = new byte[count];
	    if (scriptOffsets == null) scriptOffsets = new int[count];
	    if (active == null) active = new byte[count];
	    if (images == null) images = new Hashtable();
	    if (sprites == null) sprites = new Hashtable(count);
	    if (homeX == null) homeX = new int[count];
	    if (homeY == null) homeY = new int[count];
	    if (mode == null) mode = new byte[count];
	    if (idleCounter == null) idleCounter = new byte[count];
	    if (hp == null) hp = new short[count];
	    if (this.level == null) this.level = new short[count];
	    if (this.type == null) this.type = new byte[count];
	    if (scripts == null) scripts = new Hashtable();

	    // A scriptRef of -1 means the unit has no script. Otherwise the bytes are stored under id,
	    // so slots sharing an id share a script.
	    if (scriptRef != -1) {
		path = "/res176/" + scriptRef + "npcScript.bin";
		DataInputStream stream = new DataInputStream(GameCanvas2.openResource(getClass(), path));
		try {
		    // The buffer is sized from available(), and a read failure inside this block is
		    // swallowed, leaving no script for the id.
		    final byte[] script = new byte[stream.available()];
		    stream.read(script);
		    putScript(id, script);
		} catch (Exception e) {
		}
		// Closing sits outside the inner try, so an error while closing reaches the outer catch
		// and skips the rest of the setup.
		stream.close();
	    }

	    switch (type) { // frame sequence per unit type
	    // The frame table is chosen from the type before any remapping. A type with no case keeps
	    // whatever the slot held before: zeros on a fresh table, or a previous unit's values when
	    // the slot is reused. For example, type 1 walking left reads index 4+2 = 6, which holds
	    // animation 6.
	    case 1:
		frameSeq[index][0] = 0;
		frameSeq[index][1] = 1;
		frameSeq[index][2] = 2;
		frameSeq[index][3] = 3;
		frameSeq[index][4] = 4;
		frameSeq[index][5] = 5;
		frameSeq[index][6] = 6;
		frameSeq[index][7] = 7;
		frameSeq[index][8] = 8;
		frameSeq[index][9] = 9;
		frameSeq[index][12] = 10;
		frameSeq[index][15] = 9;
		frameSeq[index][16] = 11;
		break;
	    // Same idle and walk layout as the large group further down, plus entries 16 and 17.
	    case 28:
	    case 29:
	    case 30:
	    case 31:
		frameSeq[index][0] = 3;
		frameSeq[index][1] = 4;
		frameSeq[index][2] = 5;
		frameSeq[index][3] = 6;
		frameSeq[index][4] = 7;
		frameSeq[index][5] = 8;
		frameSeq[index][6] = 9;
		frameSeq[index][7] = 10;
		frameSeq[index][8] = 0;
		frameSeq[index][9] = 2;
		frameSeq[index][10] = 1;
		frameSeq[index][12] = 11;
		frameSeq[index][17] = 12;
		frameSeq[index][16] = 13;
		break;
	    // Only the idle and walking entries are set for these types.
	    case 36:
	    case 32:
	    case 33:
		frameSeq[index][0] = 3;
		frameSeq[index][1] = 4;
		frameSeq[index][2] = 5;
		frameSeq[index][3] = 6;
		frameSeq[index][4] = 7;
		frameSeq[index][5] = 8;
		frameSeq[index][6] = 9;
		frameSeq[index][7] = 10;
		break;
	    case 0:
	    case 5:
	    case 8:
	    case 13:
	    case 14:
	    case 18:
	    case 19:
	    case 21:
	    case 22:
	    case 23:
	    case 24:
	    case 25:
	    case 27:
	    case 35:
		frameSeq[index][0] = 3;
		frameSeq[index][1] = 4;
		frameSeq[index][2] = 5;
		frameSeq[index][3] = 6;
		frameSeq[index][4] = 7;
		frameSeq[index][5] = 8;
		frameSeq[index][6] = 9;
		frameSeq[index][7] = 10;
		frameSeq[index][8] = 0;
		frameSeq[index][9] = 2;
		frameSeq[index][10] = 1;
		frameSeq[index][12] = 11;
		break;
	    // Only entries 8, 9 and 12 are set, so on a fresh table every idle and walking lookup
	    // gives animation 0.
	    case 26:
		frameSeq[index][8] = 0;
		frameSeq[index][9] = 2;
		frameSeq[index][12] = 11;
		break;
	    // Walking reuses the idle animations 0 to 3 for the matching direction.
	    case 15:
		frameSeq[index][0] = 0;
		frameSeq[index][1] = 1;
		frameSeq[index][2] = 2;
		frameSeq[index][3] = 3;
		frameSeq[index][4] = 0;
		frameSeq[index][5] = 1;
		frameSeq[index][6] = 2;
		frameSeq[index][7] = 3;
		frameSeq[index][8] = 4;
		frameSeq[index][9] = 6;
		frameSeq[index][10] = 6;
		frameSeq[index][12] = 7;
		break;
	    case 17:
		frameSeq[index][0] = 0;
		frameSeq[index][1] = 1;
		frameSeq[index][2] = 1;
		frameSeq[index][3] = 1;
		frameSeq[index][4] = 2;
		frameSeq[index][5] = 3;
		frameSeq[index][6] = 3;
		frameSeq[index][7] = 3;
		break;
	    case 2:
		frameSeq[index][0] = 0;
		frameSeq[index][1] = 1;
		frameSeq[index][2] = 2;
		frameSeq[index][3] = 3;
		frameSeq[index][4] = 4;
		frameSeq[index][5] = 5;
		frameSeq[index][6] = 6;
		frameSeq[index][7] = 7;
		frameSeq[index][8] = 8;
		frameSeq[index][9] = 12;
		frameSeq[index][10] = 10;
		frameSeq[index][12] = 21;
		break;
	    case 3:
		frameSeq[index][0] = 0;
		frameSeq[index][1] = 1;
		frameSeq[index][2] = 2;
		frameSeq[index][3] = 3;
		frameSeq[index][4] = 4;
		frameSeq[index][5] = 5;
		frameSeq[index][6] = 6;
		frameSeq[index][7] = 7;
		frameSeq[index][8] = 8;
		frameSeq[index][9] = 12;
		frameSeq[index][10] = 10;
		frameSeq[index][12] = 24;
		break;
	    case 7:
		frameSeq[index][0] = 0;
		frameSeq[index][1] = 1;
		frameSeq[index][2] = 2;
		frameSeq[index][3] = 3;
		frameSeq[index][4] = 4;
		frameSeq[index][5] = 5;
		frameSeq[index][6] = 6;
		frameSeq[index][7] = 7;
		break;
	    case 4:
		frameSeq[index][0] = 0;
		frameSeq[index][1] = 1;
		frameSeq[index][2] = 2;
		frameSeq[index][3] = 3;
		frameSeq[index][4] = 4;
		frameSeq[index][5] = 5;
		frameSeq[index][6] = 6;
		frameSeq[index][7] = 7;
		frameSeq[index][8] = 10;
		frameSeq[index][9] = 11;
		frameSeq[index][12] = 10;
		break;
	    case 16:
		frameSeq[index][0] = 0;
		frameSeq[index][1] = 1;
		frameSeq[index][2] = 2;
		frameSeq[index][3] = 3;
		frameSeq[index][4] = 4;
		frameSeq[index][5] = 5;
		frameSeq[index][6] = 6;
		frameSeq[index][7] = 7;
		frameSeq[index][8] = 8;
		frameSeq[index][9] = 13;
		frameSeq[index][10] = 11;
		frameSeq[index][12] = 16;
		break;
	    // As for type 15, walking and idle give the same animation for each direction.
	    case 6:
		frameSeq[index][0] = 0;
		frameSeq[index][1] = 1;
		frameSeq[index][2] = 2;
		frameSeq[index][3] = 3;
		frameSeq[index][4] = 0;
		frameSeq[index][5] = 1;
		frameSeq[index][6] = 2;
		frameSeq[index][7] = 3;
		frameSeq[index][8] = 5;
		frameSeq[index][9] = 8;
		frameSeq[index][11] = 4;
		frameSeq[index][12] = 6;
		frameSeq[index][13] = 6;
		frameSeq[index][14] = 7;
		break;
	    }
	    // Home starts at the spawn point, so the unit counts as at home until it first moves.
	    posX[index] = startX;
	    posY[index] = startY;
	    homeX[index] = startX;
	    homeY[index] = startY;
	    this.state[index] = 0;
	    this.active[index] = 1;
	    
	    // Type 6 starts facing left (2); every other type starts facing down (1).
	    facing[index] = (byte) (type == 6 ? 2 : 1);
	    this.mode[index] = 1;
	    this.idleCounter[index] = 0;
	    this.ids[index] = id;
	    // The first talk with this unit starts at script command 1.
	    scriptOffsets[index] = 1;
	    this.type[index] = type;
	    // Column 2 is 1 for every type, so hp always starts at 1 here.
	    this.hp[index] = unitStats[type][2];
	    this.level[index] = level;
	    // The original type is kept because the lines below overwrite type to pick a shared image,
	    // while the sprite file still comes from the original type.
	    byte originalType = type;
	    // types sharing one image
	    if (type >= 21 && type <= 23 || type == 35) type = 21;
	    if (type == 0 || type == 8 || type == 14) type = 0;
	    if (type >= 27 && type <= 31 || type == 24) type = 24;
		// Images are cached by their file, named by the resource id of the remapped type, but
		// sprites use the original type's id. For example, type 22 takes image key "7npc" from
		// unitStats[21][6] = 7 ("/res176/7npc.png") but sprite "/res176/8npc.sprite" from
		// unitStats[22][6] = 8. Types 2 and 3 read player images, so type 2 ("2player") and type
		// 6 ("2npc") keep their own.
		String key = unitStats[type][6] + (type == 2 || type == 3 ? "player" : "npc");
		if (images.get(key) == null) {
			// The two player-image types take their image from the party manager when it already
			// holds one.
			if (type == 2 || type == 3) {
				// Types 2 and 3 reuse the party's hero image when it is already loaded.
				if (GameCanvas2.getInstance().partyManager.images[type] != null) {
					image = GameCanvas2.getInstance().partyManager.images[type];
				} else {
					// When the party has no image yet, loadSprite runs for it, and this class
					// still loads its own copy, which the cache keeps under the key.
					GameCanvas2.getInstance().partyManager.loadSprite(type);
					path = "/res176/" + unitStats[type][6] + "player.png";

					image = Image.createImage(path);
				}
			} else {
				path = "/res176/" + unitStats[type][6] + "npc.png";				
				image = Image.createImage(path);
			}
			images.put(key, image);
		} else {
			image = (Image) images.get(key);
		}
		// The middle branch covers the remapped groups: type 0 (from 0, 8, 14), 21 (from 21 to 23
		// and 35) and 24 (from 24 and 27 to 31), whose sprite files use the original type's id.
		if (type == 2 || type == 3 ) {			
			path = "/res176/" + unitStats[type][6] + "player.sprite";
			sprite = new Sprite(path, image);
		} else if ((type == 0 || type == 8 || type ==14) || (type>= 27 && type <= 31) || type ==24||(type>= 21 && type <= 23)||type == 35) {
			path = "/res176/" + unitStats[originalType][6] + "npc.sprite";
			sprite = new Sprite(path, image);
		}  else {
			path = "/res176/" + unitStats[type][6] + "npc.sprite";
			sprite = new Sprite(path, image);
		}
		// spriteFrame picks the starting animation. A hidden sprite is skipped by update until
		// playAnim shows it.
		sprite.setAnimation(spriteFrame);
		sprite.setVisible(visible);
	    // The same offsets of +11 and +42 must hold wherever the sprite is moved along with posX
	    // and posY.
	    sprite.setPosition(posX[index] + 11, posY[index] + 42);
	    sprites.put(new Short(id), sprite);
	    // The shared image and sprite fields are cleared so they keep no references once the slot
	    // is set up.
	    image = null;
	    sprite = null;

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Drops all per-slot state so the next spawn reallocates with its own count. battleSlot and
     * the tile buffer are kept.
     */
    public final void reset() {
	posX = null;
	posY = null;
	state = null;
	facing = null;
	frameSeq = null;
	ids = null;
	scriptOffsets = null;
	// The tables are emptied before being dropped, so any other holder of these public references
	// also sees them empty.
	if (images != null) images.clear();
	images = null;
	if (sprites != null) sprites.clear();
	sprites = null;
	if (scripts != null) scripts.clear();
	scripts = null;
	image = null;
	sprite = null;
	path = null;
	homeX = null;
	homeY = null;
	idleCounter = null;
	type = null;
	hp = null;
	level = null;
	active = null;

	mode = null;
    }

    /**
     * Only the id is cleared: the sprite and script stay in their maps under the old id, and
     * indexOf(-1) finds the first removed slot.
     */
    public final void remove(int index) {
	ids[index] = -1;
    }

    /**
     * Puts the unit in mode 1 facing down with the walking animation (index 4+1 = 5). setFrame
     * sets state 4, so update still calls walk, but walk returns at once for mode 1 and the unit
     * stays put.
     */
    public final void standStill(int ind) {
	facing[ind] = 1;
	mode[ind] = 1;
	setFrame(ind, (byte) 4, facing[ind]);
    }

    /**
     * Every slot carrying the id is updated and its sprite made visible even if it was hidden.
     * Only group values 0 and 4 change the animation.
     */
    public final void playAnim(int id, byte group, byte dir) {
	// The shared sprite field is left pointing at the last matching sprite.
	if (ids == null) return;
	for (int i = 0; i < ids.length; i++) {
	    if (id == ids[i]) {
		sprite = (Sprite) sprites.get(new Short(ids[i]));
		sprite.setVisible(true);
		setFrame(i, group, dir);
	    }
	}
    }

    /**
     * Returns the first slot holding the id, or -1 when none does or nothing has been spawned.
     */
    public final int indexOf(int id) {
	int ind = -1;
	if (ids == null) return ind;
	for (int i = 0; i < ids.length; i++) {
	    if (ids[i] == id) return i;
	}
	return ind;
    }

    /**
     * Runs one tick for every slot with a live id and a visible sprite. An exception in any slot
     * is printed and ends the pass for the slots after it.
     */
    public final void update() {
	if (GameCanvas2.notStarted()) return;
	try {
	    if (ids == null) {
		return;
	    }
	    // touchedUnit is cleared every tick and set again by behaviours 0 and 3 when the hero touches
	    // a unit that has a script; if several qualify, the highest slot wins because the loop
	    // overwrites it.
	    GameCanvas2.getInstance().touchedUnit = -1;
	    for (int i = 0; i < ids.length; i++) {
		if (ids[i] != -1) {
		    // The shared sprite field holds this slot's sprite for the whole iteration, because
		    // decideAction and setFrame use their own local lookups.
		    sprite = (Sprite) sprites.get(new Short(ids[i]));
		    if (sprite.isVisible()) {
			// While scriptedWalk is set, units neither decide nor move, so they freeze in their
			// current mode.
			if (!GameCanvas2.getInstance().scriptedWalk) {
			    decideAction(i);
			}
			// state is read after decideAction, so a mode change to walking this tick moves the
			// unit in the same tick.
			if (state[i] == 4 && !GameCanvas2.getInstance().scriptedWalk) {
			    walk(i);
			}
			if (sprite != null) {
			    sprite.setUpdated(false);
			}
		    }
		}
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Chooses mode and facing by the behaviour in unitStats column 5. Values other than 0 to 3 do
     * nothing. walk also calls this after a blocked step or a clamp at the map edge, which
     * advances the idle counter of behaviours 1 to 3 an extra time.
     */
    private void decideAction(int index) {
	switch (unitStats[type[index]][5]) {

	// Behaviour 0 never walks; while the hero touches it and it has a script, it turns to face the
	// hero with the idle animation. Mode and idleCounter are left alone.
	case 0:
	    if (GameCanvas2.circlesOverlap(GameCanvas2.getInstance().partyManager.posX, GameCanvas2.getInstance().partyManager.posY, 20, posX[index], posY[index], unitStats[type[index]][8])) {
		if (scripts.get(new Byte(ids[index])) != null) {
		    GameCanvas2.getInstance().touchedUnit = (short) index;
		    // Ties go to the vertical test. For example, a unit at (100,50) with the hero at
		    // (110,80) has |dx| = 10 <= |dy| = 30 and is above the hero, so it faces down (1).
		    if (Math.abs(posX[index] - GameCanvas2.getInstance().partyManager.posX) <= Math.abs(posY[index] - GameCanvas2.getInstance().partyManager.posY)) {
			if (posY[index] < GameCanvas2.getInstance().partyManager.posY) {
			    setFrame(index, (byte) 0, (byte) 1);
			} else if (posY[index] >= GameCanvas2.getInstance().partyManager.posY) {
			    setFrame(index, (byte) 0, (byte) 0);
			}
		    } else {
			if (posX[index] < GameCanvas2.getInstance().partyManager.posX) {
			    setFrame(index, (byte) 0, (byte) 3);
			} else if (posX[index] >= GameCanvas2.getInstance().partyManager.posX) {
			    setFrame(index, (byte) 0, (byte) 2);
			}
		    }
		}
	    }
	    return;

	// Behaviour 1 turns toward the hero when in range and otherwise wanders or heads home. It acts
	// only on every delay-th call.
	case 1:
	    if (mode[index] == 5) {
		return; //case for battle on enemy
	    }
	    if (hp[index] <= 0) {
		return;
	    }
	    // With a delay of 20 the counter runs 1 to 19 and returns, then on the 20th call it resets
	    // to 0 and acts. Type 0 has a delay of 30.
	    if (++idleCounter[index] < unitStats[type[index]][9]) {
		return;
	    } else {
		idleCounter[index] = 0;
	    }

	    // Uses a hero circle of radius 80 against the unit's aggro radius from column 7.
	    if (GameCanvas2.circlesOverlap(GameCanvas2.getInstance().partyManager.posX, GameCanvas2.getInstance().partyManager.posY, 80, posX[index], posY[index], unitStats[type[index]][7])) {
		
		if (Math.abs(GameCanvas2.getInstance().partyManager.posX - posX[index]) >= Math.abs(GameCanvas2.getInstance().partyManager.posY - posY[index])) { // horizontal distance dominates
			if (GameCanvas2.getInstance().partyManager.posX <= posX[index])
			    facing[index] = 2;
			else if (GameCanvas2.getInstance().partyManager.posX > posX[index])
			    facing[index] = 3;
		} else if (Math.abs(GameCanvas2.getInstance().partyManager.posX - posX[index]) < Math.abs(GameCanvas2.getInstance().partyManager.posY - posY[index])) {
			if (GameCanvas2.getInstance().partyManager.posY <= posY[index])
			    facing[index] = 0;
			else
			    facing[index] = 1;
		}
		mode[index] = 2; //chase
		setFrame(index, (byte) 4, facing[index]);

	    } else if (posX[index] == homeX[index] && posY[index] == homeY[index]) {
		facing[index] = (byte) GameCanvas2.randomInRange(0, 3);
		mode[index] = 0;
		setFrame(index, (byte) 4, facing[index]);
	    } else {
		mode[index] = 4;
		setFrame(index, (byte) 4, facing[index]);
	    }
	    return;
	// Behaviour 2 has the same gates and counter as behaviour 1, but its facings are mirrored: it
	// faces away from the hero.
	case 2:
	    if (mode[index] == 5) {
		return; //case for battle on enemy
	    }
	    if (hp[index] <= 0) {
		return;
	    }
	    if (++idleCounter[index] < unitStats[type[index]][9]) {
		return;
	    } else {
		idleCounter[index] = 0;
	    }
	    if (GameCanvas2.circlesOverlap(GameCanvas2.getInstance().partyManager.posX, GameCanvas2.getInstance().partyManager.posY, 80, posX[index], posY[index], unitStats[type[index]][7])) {
		// For example, with the hero to the left (hero posX <= posX) it faces right (3), and with
		// the hero above it faces down (1).
		if (Math.abs(GameCanvas2.getInstance().partyManager.posX - posX[index]) >= Math.abs(GameCanvas2.getInstance().partyManager.posY - posY[index])) { // horizontal distance dominates
			if (GameCanvas2.getInstance().partyManager.posX <= posX[index])
			    facing[index] = 3;
			else if (GameCanvas2.getInstance().partyManager.posX > posX[index])
			    facing[index] = 2;
		} else if (Math.abs(GameCanvas2.getInstance().partyManager.posX - posX[index]) < Math.abs(GameCanvas2.getInstance().partyManager.posY - posY[index])) {
			if (GameCanvas2.getInstance().partyManager.posY <= posY[index])
			    facing[index] = 1;
			else
			    facing[index] = 0;
		}
		// A unit that was heading home stops for one action period (mode 1, idle, state 0); on the
		// next action it takes mode 3 and walks.
		if (mode[index] == 4) {
		    mode[index] = 1;
		    setFrame(index, (byte) 0, facing[index]);
		} else {
		    mode[index] = 3;  //attack

		    setFrame(index, (byte) 4, facing[index]);
		}

	    } else if (posX[index] == homeX[index] && posY[index] == homeY[index]) {
		mode[index] = 1;
		setFrame(index, (byte) 0, facing[index]);
	    } else {
		mode[index] = 4; //return home case
		setFrame(index, (byte) 4, facing[index]);
	    }
	    return;

	// Behaviour 3 faces the hero while touched and has a script; otherwise it uses the same delay
	// to wander from home or return to it.
	case 3:
	    if (GameCanvas2.circlesOverlap(GameCanvas2.getInstance().partyManager.posX, GameCanvas2.getInstance().partyManager.posY, 20, posX[index], posY[index], unitStats[type[index]][8])
		    && scripts.get(new Byte(ids[index])) != null) {
		GameCanvas2.getInstance().touchedUnit = (short) index;
		mode[index] = 1;
		// face the hero
		if (GameCanvas2.getInstance().partyManager.directions[GameCanvas2.getInstance().partyManager.activeIndex] == 0) {
		    setFrame(index, (byte) 0, (byte) 1);
		} else if (GameCanvas2.getInstance().partyManager.directions[GameCanvas2.getInstance().partyManager.activeIndex] == 1) {
		    setFrame(index, (byte) 0, (byte) 0);
		} else if (GameCanvas2.getInstance().partyManager.directions[GameCanvas2.getInstance().partyManager.activeIndex] == 2) {
		    setFrame(index, (byte) 0, (byte) 3);
		} else if (GameCanvas2.getInstance().partyManager.directions[GameCanvas2.getInstance().partyManager.activeIndex] == 3) {
		    setFrame(index, (byte) 0, (byte) 2);
		}
	    } else if (++idleCounter[index] < unitStats[type[index]][9]) {
		return;
	    } else {
		idleCounter[index] = 0;
		if (posX[index] == homeX[index] && posY[index] == homeY[index]) {
		    facing[index] = (byte) GameCanvas2.randomInRange(0, 3);
		    mode[index] = 0;
		    setFrame(index, (byte) 4, facing[index]);
		} else {
		    mode[index] = 4; //return home case
		    setFrame(index, (byte) 4, facing[index]);
		}
	    }
	    return;
	}
    }

    /**
     * Sets the animation for group m (0 idle, 4 walking) in direction f, then records f as facing
     * and m as state. For example, m 4 with f 3 reads frameSeq[ind][7].
     */
    public final void setFrame(int ind, byte m, byte f) {

	try {
	    Sprite unitSprite = (Sprite) sprites.get(new Short(ids[ind]));
	    // Without a sprite for the id, facing and state are left unchanged.
	    if (unitSprite == null)
		return;

	    switch (m) {

	    case 0: //Idle
		// The index falls back to 0 (idle) or 4 (walking) only when m+f reaches the table length
		// of 18, which cannot happen with directions 0 to 3.
		unitSprite.setAnimation(frameSeq[ind][(m + f >= frameSeq[ind].length ? 0 : m + f)]);
		break;

	    case 4: //Walking
		unitSprite.setAnimation(frameSeq[ind][(m + f >= frameSeq[ind].length ? 4 : m + f)]);
		break;
	    }
	    // Facing and state are stored for every m, including groups the switch ignores, so any m
	    // other than 4 keeps update from calling walk.
	    this.facing[ind] = f;

	    this.state[ind] = m;

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Steers mode 4 toward home and checks mode 2 and 3 for contact. Then it moves one speed step
     * in the current facing for every mode except 1, so modes 0, 4 and 5 all move.
     */
    private void walk(int index) {
	// Horizontal distance is closed first, then vertical. At home the facing is left as it was,
	// and the step below still happens. A unit 3 px right of home at speed 2 goes to 1 px right,
	// then 1 px left, then turns right again, because home counts only on an exact match.
	if (mode[index] == 4) {
	    if (posX[index] < homeX[index]) facing[index] = 3;
	    else if (posX[index] > homeX[index]) facing[index] = 2;
	    else if (posY[index] < homeY[index]) facing[index] = 1;
	    else if (posY[index] > homeY[index]) facing[index] = 0;

	    setFrame(index, (byte) 4, facing[index]);
	} else {
	    if (mode[index] == 2 || mode[index] == 3) {

		// Contact uses a hero radius of 20 against the unit's contact radius from column 8. On
		// contact the unit records itself in battleSlot, sets mode 5 and still takes this tick's
		// step.
		if (GameCanvas2.circlesOverlap(GameCanvas2.getInstance().partyManager.posX, GameCanvas2.getInstance().partyManager.posY, 20, posX[index], posY[index], unitStats[type[index]][8])) {
		    GameCanvas2.getInstance().battleRequested = true;
		    GameCanvas2.getInstance().battleResult = 0;
		    mode[index] = 5; //battle on enemy
		    battleSlot = index;
		    setFrame(index, (byte) 4, facing[index]);
		    // Clearing keys stops held input from carrying into whatever handles the battle
		    // request.
		    GameCanvas.clearKeys();

		}

	    } else {
		if (mode[index] == 1) {
		    return;
		}
	    }
	}

	// A step is undone when canMove refuses it, then positions are clamped to the map; both cases
	// call decideAction again.
	switch (facing[index]) {

	case 0: //UP
	    posY[index] += - unitStats[type[index]][4];
	    if (!canMove(index)) {
		posY[index] += +unitStats[type[index]][4];
		decideAction(index);
	    }
	    // The top and left limits are 0 whatever the sprite offsets.
	    if (posY[index] <= 0) {
		posY[index] = 0;
		decideAction(index);
	    }
	    break;

	case 1: //DOWN
	    posY[index] += unitStats[type[index]][4];
	    if (!canMove(index)) {
		posY[index] += - unitStats[type[index]][4];
		decideAction(index);
	    }
	    // The bottom limit is the map height in pixels minus 42, where mapRows is the row count and
	    // tileHeight the tile height. For example, 20 rows of 16 px give 278.
	    if (posY[index] >= (GameCanvas2.getInstance().mapRows * GameCanvas2.getInstance().tileHeight) - 42) {
		// The unit is pinned exactly on the limit, not pushed back by a step.
		posY[index] = (GameCanvas2.getInstance().mapRows * GameCanvas2.getInstance().tileHeight) - 42;
		decideAction(index);
	    }
	    break;

	case 2: //LEFT
	    posX[index] -= unitStats[type[index]][4];
	    if (!canMove(index)) {
		posX[index] += +unitStats[type[index]][4];
		decideAction(index);
	    }
	    // Clamping comes after the canMove test, so during that test the probe may use a position
	    // just past the edge.
	    if (posX[index] <= 0) {
		posX[index] = 0;
		decideAction(index);
	    }
	    break;
	case 3: //RIGHT
	    posX[index] += unitStats[type[index]][4];
	    if (!canMove(index)) {
		posX[index] -= unitStats[type[index]][4];
		decideAction(index);
	    }
	    // The right limit is the map width in pixels minus 20, where mapColumns is the column count and
	    // tileWidth the tile width. For example, 15 columns of 16 px give 220.
	    if (posX[index] >= (GameCanvas2.getInstance().mapColumns * GameCanvas2.getInstance().tileWidth) - 20) {
		posX[index] = (GameCanvas2.getInstance().mapColumns * GameCanvas2.getInstance().tileWidth) - 20;
		decideAction(index);
	    }
	    break;

	}
    }

    /**
     * Stores or replaces the script for an id, creating the table when reset has dropped it.
     */
    private void putScript(byte index, byte[] script) {
	if (scripts == null) {
	    scripts = new Hashtable();
	}

	scripts.put(new Byte(index), script);
    }

    /**
     * On map 21 while storyFlag is set, ids 6 and 7 never run their scripts. An id with no script does
     * nothing.
     */
    public final void runScript(byte index) {

	// The lookup comes before the map check, but the check still returns before anything is
	// loaded.
	byte[] script = (byte[]) scripts.get(new Byte(index));
	if (GameCanvas2.getInstance().mapId == 21 && GameCanvas2.getInstance().storyFlag && (index == 6 || index == 7))
	    return;
	if (script == null) return;

	// The script bytes are handed to the game's script runner; this class keeps its own reference
	// to them.
	GameCanvas2.getInstance().scriptRunner.loadScript(script);
    }

    /**
     * Refuses the step when a hero circle of radius 10 overlaps the unit's contact circle, or when
     * either probe tile is marked 1 in blockGrid. Probe rows and columns past the map end are
     * clamped to the last ones; lower indexes are used as computed.
     */
    private boolean canMove(int index) {

	computeTile(index);

	if (GameCanvas2.circlesOverlap(GameCanvas2.getInstance().partyManager.posX, GameCanvas2.getInstance().partyManager.posY, 10, posX[index], posY[index], unitStats[type[index]][8])) {
	    return false;
	}

	if (GameCanvas2.getInstance().blockGrid[tile[1] >= GameCanvas2.getInstance().mapRows ? GameCanvas2.getInstance().mapRows - 1 : tile[1]][tile[0] >= GameCanvas2.getInstance().mapColumns ? GameCanvas2.getInstance().mapColumns - 1 : tile[0]] == 1
		|| GameCanvas2.getInstance().blockGrid[tile[3] >= GameCanvas2.getInstance().mapRows ? GameCanvas2.getInstance().mapRows - 1 : tile[3]][tile[2] >= GameCanvas2.getInstance().mapColumns ? GameCanvas2.getInstance().mapColumns - 1 : tile[2]] == 1)
	    return false;
	else
	    return true;
    }

    /**
     * Converts the facing edge of the footprint into two tiles by integer division. Up and down
     * probe the two top or bottom corners, left and right the two side corners. For example, with
     * 16 px tiles, a unit at (30,50) facing right probes column 47/16 = 2 at rows 75/16 = 4 and
     * 90/16 = 5. A facing outside 0 to 3 leaves the previous values in tile.
     */
    private void computeTile(int index) {

	if (tile == null) {
	    tile = new int[4];
	}

	if (facing[index] == 0) { // Up
	    tile[0] = (posX[index] + 2) / GameCanvas2.getInstance().tileWidth;
	    tile[1] = (posY[index] + 25) / GameCanvas2.getInstance().tileHeight;
	    tile[2] = (posX[index] + 17) / GameCanvas2.getInstance().tileWidth;
	    tile[3] = tile[1];
	} else if (facing[index] == 1) { // Down
	    tile[0] = (posX[index] + 2) / GameCanvas2.getInstance().tileWidth;
	    tile[1] = (posY[index] + 40) / GameCanvas2.getInstance().tileHeight;
	    tile[2] = (posX[index] + 17) / GameCanvas2.getInstance().tileWidth;
	    tile[3] = tile[1];
	} else if (facing[index] == 2) { // Left
	    tile[0] = (posX[index] + 2) / GameCanvas2.getInstance().tileWidth;
	    tile[1] = (posY[index] + 25) / GameCanvas2.getInstance().tileHeight;
	    tile[2] = tile[0];
	    tile[3] = (posY[index] + 40) / GameCanvas2.getInstance().tileHeight;
	} else if (facing[index] == 3) { // Right
	    tile[0] = (posX[index] + 17) / GameCanvas2.getInstance().tileWidth;
	    tile[1] = (posY[index] + 25) / GameCanvas2.getInstance().tileHeight;
	    tile[2] = tile[0];
	    tile[3] = (posY[index] + 40) / GameCanvas2.getInstance().tileHeight;
	}
    }
}
