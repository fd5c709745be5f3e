import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawing for fonts 0..3 with the MIDP system fonts: 0 bold medium, 1 plain medium, 2 bold
 * large and 3 plain small. Text is always drawn in white.
 */
public final class FontRenderer
{
    /** Line height in pixels per font. */
    public static int lineHeights[] = new int[4];

    private static Font fonts[] = new Font[4];
    private static final int STYLES[] = { Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_PLAIN };
    private static final int SIZES[] = { Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_SMALL };

    /**
     * Sets up all four fonts, so lineHeights is usable at once. Loads nothing by name.
     */
    public static void init()
    {
        for(int i = 0; i < fonts.length; i++)
            load(i);
    }

    /**
     * (Re)loads one font. The system fonts need no data, so this is the same for every font.
     */
    public static void load(int font)
    {
        fonts[font] = Font.getFont(Font.FACE_PROPORTIONAL, STYLES[font], SIZES[font]);
        lineHeights[font] = fonts[font].getHeight();
    }

    /**
     * Width of s in pixels.
     */
    public static int measure(int font, String s)
    {
        return fonts[font].stringWidth(s);
    }

    /**
     * Draws s with a Graphics anchor. Anchor 0 is TOP | LEFT, a missing horizontal or vertical
     * part defaults to LEFT or TOP, and VCENTER, which drawString refuses, centres the line on y.
     */
    public static void draw(int font, Graphics g, String s, int x, int y, int anchor)
    {
        if(s == null)
            return;
        Font f = fonts[font];
        if((anchor & Graphics.VCENTER) != 0)
        {
            y -= f.getHeight() >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        if((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0)
            anchor |= Graphics.LEFT;
        if((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
            anchor |= Graphics.TOP;
        g.setFont(f);
        g.setColor(0xffffff);
        g.drawString(s, x, y, anchor);
    }
}
