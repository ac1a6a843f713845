package dornemex;

import javax.microedition.lcdui.Font;

public final class GameFonts {
    
    /** The font used for all text drawing */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** The width of a wide (CJK) character in pixels */
    public static final int wideCharWidth = font.charWidth('字');
}
