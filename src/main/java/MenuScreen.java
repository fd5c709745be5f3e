import javax.microedition.lcdui.Graphics;

/**
 * Menus and dialogs drawn with Graphics primitives and FontRenderer text: list menus, message
 * boxes, text boxes with a portrait, the shop lists and the save slot menu. GameScreen updates and
 * paints the active menu in mode 10; Level updates and paints its shop lists, shop greeting and
 * cutscene text itself. Keys go to the listener as 64 (select or fire), 128 (back), and 4 or 8
 * (left or right, on enabled rows only).
 */
public class MenuScreen
{
    /** Inset of a panel's content from its edges; the map name bar puts its text this far down. */
    public static int margin = 3;
    /** Space added below each list row and below a title. */
    public static int padding = 3;
    /** How much narrower than the screen the map dialogs are made. */
    public static int sideMargin = 16;

    /** Drawn behind when GameScreen asks for it, and returned to when this menu closes. */
    public MenuScreen parent;
    /** Drawn behind when there is no parent, and returned to when this menu closes without one. */
    public MenuScreen returnMenu;
    public MenuListener listener;
    /** Row texts, the very instances the caller passed (handlers compare them with ==). */
    public String items[];
    /** Slot menu texts, [row][slot]. */
    public String labels[][];
    /** Rows that report left and right. */
    public boolean enabled[];
    public int selectedIndex;
    /** Set by the shop greeting (500); nothing here reads it. */
    public int selectedRow;
    /** Height in pixels. */
    public int height;
    /** A slot menu opened from the save prompt: closing it gives play back. */
    public boolean saveMode;
    /** A dialog opened during play: closing it without a parent gives play back. */
    public boolean autoClose;
    /** Set on the map dialogs: closing it without a parent gives play back. */
    public boolean hasPendingClose;
    /** Set on the reward dialog; nothing here reads it. */
    public boolean blocking;
    /** The text has been read to its end and select was pressed. */
    public boolean done;

    private static final int LIST = 0, TEXT = 1, SLOTS = 2;
    private static final int TITLE_FONT = 0, ROW_FONT = 1, TEXT_FONT = 3;

    private int kind;
    private String title;
    /** TITLE_FONT, or TEXT_FONT for a title too wide for it. */
    private int titleFont;
    private int width;
    private int style;
    private boolean border;
    private int anchorX, anchorY, anchor;
    /** List and slot menus: row font and height. */
    private int rowFont, rowHeight;
    /** Shop list columns. */
    private String costs[];
    private int values[], bonuses[];
    /** Message and text boxes: the wrapped text, and a picture above it or a portrait left of it. */
    private String lines[];
    private Frame image;
    private boolean imageLeft;
    /** First row or text line shown, and how many fit. */
    private int top, visible;

    private MenuScreen(int kind, String title, int w, int style, boolean border)
    {
        this.kind = kind;
        this.title = title;
        titleFont = title != null && FontRenderer.measure(TITLE_FONT, title) > w - margin * 2 ? TEXT_FONT : TITLE_FONT;
        this.width = w;
        this.style = style;
        this.border = border;
        setAnchor(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * The plain menus use only primitives and system fonts, so there is nothing to load.
     */
    public static void init()
    {
    }

    /**
     * List menu, centred on the screen, at most w by h; title may be null. Rows scroll when they
     * do not fit.
     */
    public static MenuScreen create(String title, String items[], int w, int h, int style, boolean border)
    {
        MenuScreen m = new MenuScreen(LIST, title, w, style, border);
        m.items = items;
        m.enabled = new boolean[items.length];
        m.setRows(ROW_FONT, FontRenderer.lineHeights[ROW_FONT] + padding, items.length, h);
        return m;
    }

    /**
     * Shop list for one category, w by h at the top left until setAnchor: name, value (with
     * "+bonus" when positive) and cost on each row.
     */
    public static MenuScreen create(MenuListener listener, int category, String names[], String costs[], int values[], int bonuses[], int w, int h)
    {
        MenuScreen m = new MenuScreen(LIST, null, w, 0, true);
        m.listener = listener;
        m.items = names;
        m.enabled = new boolean[names.length];
        m.costs = costs;
        m.values = values;
        m.bonuses = bonuses;
        m.setRows(TEXT_FONT, FontRenderer.lineHeights[TEXT_FONT] + padding, names.length, h);
        m.height = h;
        m.setAnchor(0, 0, Graphics.TOP | Graphics.LEFT);
        return m;
    }

    /**
     * Save or load menu: one box per slot showing labels[row][slot]. items holds row 0 of each
     * slot for the listener.
     */
    public static MenuScreen createSlotMenu(String title, String labels[][], boolean load)
    {
        MenuScreen m = new MenuScreen(SLOTS, title, GameCanvas.screenWidth, 0, true);
        m.labels = labels;
        int slots = labels[0].length;
        m.items = new String[slots];
        for(int i = 0; i < slots; i++)
            m.items[i] = labels[0][i];
        m.setRows(TEXT_FONT, FontRenderer.lineHeights[TEXT_FONT] * labels.length + padding, slots, GameCanvas.screenHeight);
        return m;
    }

    /**
     * Message box, centred on the screen, at most w by h: optional title and picture above the
     * wrapped text. Up and down scroll, select pages on and closes after the last page.
     */
    public static MenuScreen createWithImage(String title, Frame image, String text, int w, int h, int style, boolean border)
    {
        MenuScreen m = new MenuScreen(TEXT, title, w, style, border);
        m.image = image;
        m.setText(text, w - margin * 2);
        int used = m.titleHeight() + (image != null ? image.height + padding : 0);
        m.height = Math.min(h, margin * 2 + used + m.lines.length * FontRenderer.lineHeights[TEXT_FONT]);
        m.setVisible(used);
        return m;
    }

    /**
     * Text box exactly w by h at the top left, with an optional portrait (PNG bytes) left of the
     * text; style is the panel style (a). b, c and d have no meaning the callers reveal and are
     * not used. Select pages on, and on the last page sets done.
     */
    public static MenuScreen create(String text, byte portraitPng[], int w, int h, int style, int b, boolean c, boolean d)
    {
        MenuScreen m = new MenuScreen(TEXT, null, w, style, true);
        try
        {
            m.image = new Frame(portraitPng);
        }
        catch(Exception _ex) { }
        m.imageLeft = true;
        m.setText(text, w - margin * 2 - (m.image != null ? m.image.width + margin : 0));
        m.height = h;
        m.setVisible(0);
        m.setAnchor(0, 0, Graphics.TOP | Graphics.LEFT);
        return m;
    }

    /**
     * Pause-menu status box titled with text 11: the objective of the stage being played
     * (Level.pendingText) or, on the map where that is empty, the current node's name.
     */
    public static MenuScreen createLevelMenu(Level level)
    {
        String s = level.pendingText;
        if(s == null || s.length() == 0)
            s = GameScreen.getText(level.nodeNameIds[level.currentNode]);
        return createWithImage(GameScreen.getText(11), null, s, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, true);
    }

    /**
     * Filled panel; style 0 is blue, any other style black; border adds a border.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int style, boolean border)
    {
        g.setColor(style == 0 ? 0x202858 : 0);
        g.fillRect(x, y, w, h);
        if(border)
        {
            g.setColor(0xa0a8e0);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /**
     * s centred on x, its top at y.
     */
    public static void drawCenteredText(int font, Graphics g, String s, int x, int y)
    {
        FontRenderer.draw(font, g, s, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Replaces the selected row's text with s itself.
     */
    public void setItemText(String s)
    {
        items[selectedIndex] = s;
    }

    /**
     * Places the panel with a Graphics anchor (HCENTER, VCENTER, RIGHT, BOTTOM; default TOP |
     * LEFT) at x, y.
     */
    public void setAnchor(int x, int y, int anchor)
    {
        anchorX = x;
        anchorY = y;
        this.anchor = anchor;
    }

    /**
     * Back to the first page and not done; selectedIndex stays, and the rows scroll to it.
     */
    public void reset()
    {
        top = 0;
        done = false;
    }

    /**
     * Up and down move the selection (lists, slots) or scroll (text). Select, back, and left or
     * right on an enabled row are reported to the listener. Then back, or select on a message
     * box or slot menu, closes the menu if the listener left it active.
     */
    public void update(int ms)
    {
        int key = 0;
        if(GameScreen.consumeKeyPress(1, false))
            move(-1);
        else
        if(GameScreen.consumeKeyPress(2, false))
            move(1);
        else
        if(GameScreen.consumeKey(64) || GameScreen.consumeKey(16))
            key = 64;
        else
        if(GameScreen.consumeKey(128))
            key = 128;
        else
        if(GameScreen.consumeKeyPress(4, false))
            key = 4;
        else
        if(GameScreen.consumeKeyPress(8, false))
            key = 8;
        if(key == 0)
            return;
        if(kind == TEXT && key == 64)
        {
            if(top + visible < lines.length)
            {
                top = Math.min(top + visible, lines.length - visible);
                return;
            }
            done = true;
        }
        if((key == 4 || key == 8) && (kind != LIST || !enabled[selectedIndex]))
            return;
        if(listener != null)
            listener.onMenuItemSelected(this, selectedIndex, key);
        if(key == 128 || key == 64 && kind != LIST)
            close();
    }

    /**
     * Closing returns to parent, else to returnMenu, else gives play back (mode 100, as
     * onDialogClosed and the save prompt do) for autoClose, hasPendingClose and saveMode menus.
     * Nothing happens when the listener has already shown another menu or left mode 10.
     */
    private void close()
    {
        if(GameScreen.activeMenu != this || GameScreen.activeMode != 10)
            return;
        if(parent != null)
            GameScreen.setActiveMenu(parent);
        else
        if(returnMenu != null)
            GameScreen.setActiveMenu(returnMenu);
        else
        if(autoClose || hasPendingClose || saveMode)
            GameScreen.activeMode = 100;
    }

    /**
     * Draws the panel at its anchor moved by x, y, its content clipped to it.
     */
    public void paint(Graphics g, int x, int y)
    {
        x += anchorX;
        y += anchorY;
        if((anchor & Graphics.HCENTER) != 0)
            x -= width / 2;
        else
        if((anchor & Graphics.RIGHT) != 0)
            x -= width;
        if((anchor & Graphics.VCENTER) != 0)
            y -= height / 2;
        else
        if((anchor & Graphics.BOTTOM) != 0)
            y -= height;
        drawPanel(g, x, y, width, height, style, border);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, width, height);
        int cy = y + margin;
        if(title != null)
            drawCenteredText(titleFont, g, title, x + width / 2, cy);
        cy += titleHeight();
        if(kind == TEXT)
        {
            int tx = x + margin;
            if(image != null)
            {
                if(imageLeft)
                {
                    image.paint(g, tx, cy);
                    tx += image.width + margin;
                } else
                {
                    image.paint(g, x + (width - image.width) / 2, cy);
                    cy += image.height + padding;
                }
            }
            for(int i = top; i < lines.length && i < top + visible; i++)
            {
                FontRenderer.draw(TEXT_FONT, g, lines[i], tx, cy, Graphics.TOP | Graphics.LEFT);
                cy += FontRenderer.lineHeights[TEXT_FONT];
            }
        } else
        {
            if(selectedIndex < top)
                top = selectedIndex;
            if(selectedIndex >= top + visible)
                top = selectedIndex - visible + 1;
            for(int i = top; i < items.length && i < top + visible; i++)
            {
                if(i == selectedIndex)
                {
                    g.setColor(0x4858a8);
                    g.fillRect(x + 2, cy, width - 4, rowHeight);
                }
                int ty = cy + padding / 2;
                if(kind == SLOTS)
                {
                    for(int r = 0; r < labels.length; r++)
                        FontRenderer.draw(rowFont, g, labels[r][i], x + margin, ty + r * FontRenderer.lineHeights[rowFont], Graphics.TOP | Graphics.LEFT);
                } else
                {
                    FontRenderer.draw(rowFont, g, items[i], x + margin, ty, Graphics.TOP | Graphics.LEFT);
                    if(costs != null)
                    {
                        String v = String.valueOf(values[i]);
                        if(bonuses[i] > 0)
                            v = v + "+" + bonuses[i];
                        FontRenderer.draw(rowFont, g, v, x + width * 3 / 4 - margin, ty, Graphics.TOP | Graphics.RIGHT);
                        FontRenderer.draw(rowFont, g, costs[i], x + width - margin, ty, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                cy += rowHeight;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // Soft keys only for the menu GameScreen is running: select, and back when it can close.
        if(GameScreen.activeMenu == this && GameScreen.activeMode == 10 && GameScreen.uiItems != null)
            GameScreen.drawSoftKeys(g, parent != null || returnMenu != null || autoClose || hasPendingClose || saveMode ? 3 : 2);
    }

    private int titleHeight()
    {
        return title != null ? FontRenderer.lineHeights[titleFont] + padding : 0;
    }

    /**
     * Rows of a list or slot menu: the height fits them, up to h.
     */
    private void setRows(int font, int rowH, int rows, int h)
    {
        rowFont = font;
        rowHeight = rowH;
        height = Math.min(h, margin * 2 + titleHeight() + rows * rowH);
        visible = Math.max(1, (height - margin * 2 - titleHeight()) / rowH);
    }

    private void setText(String text, int w)
    {
        // wrapText needs at least one character.
        lines = text == null || text.length() == 0 ? new String[0] : GameScreen.wrapText(text, w, TEXT_FONT);
    }

    /**
     * How many text lines fit below the used height.
     */
    private void setVisible(int used)
    {
        visible = Math.max(1, (height - margin * 2 - used) / FontRenderer.lineHeights[TEXT_FONT]);
    }

    /**
     * Moves the selection with wrap-around, or scrolls text by a line.
     */
    private void move(int d)
    {
        if(kind == TEXT)
        {
            top = Math.max(0, Math.min(top + d, lines.length - visible));
            return;
        }
        if(items.length > 0)
            selectedIndex = (selectedIndex + d + items.length) % items.length;
    }
}
