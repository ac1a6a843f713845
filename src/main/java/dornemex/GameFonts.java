package dornemex;

import javax.microedition.lcdui.Font;

/**
 * Font.getFont(0, 0, 8) is the system face, plain style, small size.
 */
public final class GameFonts {
    
    /** The font used for all text drawing */
    public static Font font = Font.getFont(0, 0, 8);
    /** The width of a wide (CJK) character in pixels */
    public static final int wideCharWidth = font.charWidth('字');
}
