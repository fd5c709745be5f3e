/*
 * Runs the game's single loop thread and, each frame, routes update and paint by activeMode to the
 * loading, brand splash, title, menu, pause, demo or in-level handler, then repaints
 * synchronously. Static state is shared by all of it: key bits written by the event-thread key
 * callbacks and consumed by update; a fixed-point progress bar that resource reads advance while
 * transition(true) is in effect; and a fade value that several screens draw as a black overlay.
 * Menus report choices to onMenuItemSelected, which builds child menus and saves or loads slots in
 * the "SW" record store. Resources come from jar files or from one cached pak, and music and
 * effects are MMAPI Players reached from sound ids through slot tables. run starts in mode 0, so
 * loadGame runs first and loads the fonts, UI images, saved settings and string table that
 * everything else indexes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas and game thread in one object. Most state is static, so static helpers can reach it
 * through the class; instance, set in the constructor, is kept for the calls that need the canvas
 * itself.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener, MenuListener
{
    /**
     * Registers this object as the static instance and as the current displayable before the loop
     * thread starts, so repaintNow and readStringTable have their target when run begins.
     */
    public GameScreen(GameMidlet gameMidlet)
    {
        midlet = gameMidlet;
        instance = this;
        display = Display.getDisplay(gameMidlet);
        display.setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Each time the canvas becomes visible again, the next menu frame repaints the background and
     * parent menu; otherwise menu frames paint only the active menu.
     */
    public final void showNotify() {
        super.showNotify();
        redrawBackground = true;
    }

    public final void run()
    {
        // Mode 0 makes the first update call loadGame.
        running = true;
        activeMode = 0;
        long timestamp1 = 0L;
        while(running)
        {
            long j;
            // On the first pass timestamp1 is 0, so the raw delta is meaningless; the clamp below
            // still brings it into 40..80 ms.
            int delta = (int)((j = System.currentTimeMillis()) - timestamp1);
            if(fps_view == 1)
                fps_text = (new StringBuffer()).append(1000 / delta).append(".").append(1000 % delta * 100 / delta).toString();
            // Clamping keeps each game step between 40 and 80 ms: a 300 ms stall advances the game
            // by only 80 ms, and a fast 10 ms frame still counts as 40.
            if(delta > 80)
                delta = 80;
            else
            if(delta < 40)
                delta = 40;
            timestamp1 = j;
            try
            {
                // A pause request set from outside is handled here on the game thread, between
                // frames, rather than in the middle of update.
                if(request_pause)
                    handlePauseRequest();
                // While suspended, update and repaint are skipped, but the loop keeps polling and
                // sleeping so it can resume.
                if(!suspended)
                {
                    update(delta);
                    repaintNow();
                }
                long timestamp2;
                // Frames that finish in under 30 ms sleep until about 40 ms after the frame start;
                // for example, 12 ms of work sleeps 28 ms. Slower frames still sleep 10 ms so
                // other threads get time.
                if((timestamp2 = System.currentTimeMillis() - j) < 30L)
                    Thread.sleep(40L - timestamp2);
                else
                    Thread.sleep(10L);
            }
            catch(Exception _ex) { }
        }
        // Reached only after stopRunning clears running; the app is then destroyed and reports
        // itself destroyed to the platform.
        action(1);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Advances one frame by m ms, which is 40..80 when called from run. While the loading screen
     * is up, only that screen advances. Otherwise the key-repeat step runs, then the handler for
     * activeMode. Exceptions are swallowed so a failing frame does not end the loop thread, and
     * frame_id is then not incremented for that frame.
     */
    private void update(int m)
    {
        try
        {
            if(transitioning)
            {
                // While loading, only the progress bar advances. Once loading has ended with hints
                // on screen (awaitingKey), any key closes the loading screen.
                if(awaitingKey && consumeAnyKey())
                {
                    transitioning = false;
                    loadingHints = null;
                }
                else
                {
                    advanceProgress();
                }
            }
            else
            {
                // musicRetry stays set while action(2) returns non-zero, so the call is repeated
                // on each later frame until it returns 0.
                if(musicRetry)
                    musicRetry = action(2) == 0;
                // key auto-repeat
                if(repeatKey != 0)
                {
                    repeatTimer += m;
                    if(repeatTimer >= repeatDelay)
                    {
                        // keyPressed writes keysPressed on the event thread under the same lock.
                        synchronized(this)
                        {
                            keysPressed |= repeatKey;
                        }
                        // Subtracting rather than zeroing carries the overshoot into the next
                        // interval, so the repeat rate does not slow with long frames.
                        repeatTimer -= repeatDelay;
                        repeatDelay = 100;
                    }
                }
                switch(activeMode)
                {

                // Start-up state; loadGame leaves it through setActiveMenu when it shows the
                // language or sound menu.
                case 0:
                    loadGame();
                    break;

                // Title screen: any key opens the main menu, and until then the fade-in started by
                // startTransition keeps running.
                case 2:
                    resumeMainMenu();
                    updateFade(m);
                    break;

                case 4:
                    // Any key leaves the pause screen for the saved mode. clearKeys then drops
                    // that key so it does not also act in the resumed mode.
                    if(consumeAnyKey())
                    {
                        activeMode = last_activeMode;
                        if(pause_menu == null || level == null)
                            action(2);
                        clearKeys();
                    }
                    break;

                // updateBrandSplash waits on fade_val reaching its end values, so updateFade must
                // run each frame for the splash to move on.
                case 5:
                    updateBrandSplash();
                    updateFade(m);
                    break;

                // Menu mode: the active menu is updated here, and choices from menus whose
                // listener is this screen end up in onMenuItemSelected.
                case 10:
                    activeMenu.update(m);
                    break;

                // Demo screens built by setScreenMode with mode 2, 3 or 4.
                case 30:
                    updateDemo(m);
                    break;

                // Entered from quitGame, where pause_menu is null and activeMenu is main_menu, so
                // nextMode is 3. Demo builds then show the demo screen; full builds stay in menu
                // mode on the main menu.
                case 40:
                    level = null;
                    int nextMode = activeMenu == pause_menu ? 4 : 3;
                    if(demoEnabled())
                        setScreenMode(nextMode);
                    else
                        activeMode = 10;
                    break;

                // Gameplay runs in the Level object, and the fade overlay keeps animating over it.
                case 100:
                    level.update(m);
                    updateFade(m);
                    break;
                }
            }
            frame_id++;
        }
        catch(Exception _ex) { }
    }

    /**
     * Called through repaintNow from the game thread and by the platform. While transitioning, the
     * loading screen takes the whole canvas whatever activeMode holds.
     */
    public final void paint(Graphics g)
    {
        if(transitioning)
        {
            drawLoadingScreen(g);
            super.paint(g);
            return;
        }
        try
        {
            switch(activeMode)
            {
            case 2:
                drawTitleScreen(g);
                asoft_fade_draw(g);
                break;

            case 3:
            // Mode 40 is visible briefly after quitGame; a literal ellipsis stands in for text
            // 0x20 if no string table is loaded.
            case 40:
                drawRect(g, 0);
                FontRenderer.draw(0, g, screenTexts != null ? screenTexts[0x20] : "...", screenWidth >> 1, screenHeight - FontRenderer.lineHeights[0] >> 1, 0x11);
                break;

            case 4:
                drawRect(g, 0);
                // handlePauseRequest enters this mode only after screenTexts is loaded, so text
                // 0x21 exists here.
                FontRenderer.draw(0, g, screenTexts[0x21], screenWidth >> 1, screenHeight - FontRenderer.lineHeights[0] >> 1, 0x11);
                break;

            case 5:
                drawBrandSplash(g);
                asoft_fade_draw(g);
                break;

            case 10:
                // The background (level, logo or black) and any parent menu are drawn only when
                // redrawBackground is set. Later frames paint only the active menu over what stays
                // on screen. showNotify and setActiveMenu set the flag.
                if(redrawBackground)
                {
                    if(level != null)
                    {
                        level.paint(g);
                        asoft_fade_draw(g);
                    }
                    else if(logo != null)
                    {
                        drawRect(g, 0x573769);
                        logo.paint(g, screenWidth >> 1, screenHeight >> 1, 3);
                    }
                    else
                    {
                        drawRect(g, 0);
                    }
                    if(drawParentMenu)
                    {
                        if(activeMenu.parent != null)
                            activeMenu.parent.paint(g, 0, 0);
                        else
                        if(activeMenu.returnMenu != null)
                            activeMenu.returnMenu.paint(g, 0, 0);
                    }
                    redrawBackground = false;
                }
                activeMenu.paint(g, 0, 0);
                break;

            case 30:
                drawDemoScreen(g);
                break;

            case 100:
                level.paint(g);
                asoft_fade_draw(g);
                break;
            }
        }
        catch(Exception _ex) { }
        // super.paint runs after the mode's drawing, even when that drawing threw, so whatever
        // GameCanvas draws ends up on top.
        super.paint(g);
        if(fps_view == 1)
        {
            g.setColor(0xffffff);
            // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the rate sits at the left edge with
            // its bottom at the top of the soft-key icon row.
            g.drawString(String.valueOf(fps_text), 0, screenHeight - uiItems[0].height, 36);
        }
    }

    /**
     * fade_mode 0 fades to black: fade_val climbs by m and holds at 800 while the mode stays 0.
     * Any other mode except -1 fades in: fade_val falls to 0, and fade_mode then becomes -1 so the
     * overlay stops drawing. With 40 ms frames a full fade takes 20 frames (800 / 40).
     */
    private static void updateFade(int m) {
        if(fade_mode != -1)
        {
            if(fade_mode == 0)
            {
                fade_val += m;
                if(fade_val > 800)
                {
                    fade_val = 800;
                    return;
                }
            } else
            {
                fade_val -= m;
                if(fade_val <= 0)
                {
                    fade_val = 0;
                    fade_mode = -1;
                }
            }
        }
    }

    private static void asoft_fade_draw(Graphics g)
    {
        // A black overlay whose alpha comes from Level.blendColor over 0..255 by fade_val out of
        // 800, shifted into the top byte of the ARGB colour.
        if(fade_mode != -1)
            GameCanvas.fillAlphaRect(g, Level.blendColor(0, 255, fade_val, 800) << 24, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Start-up sequence run by mode 0, where order matters. FontRenderer.init comes before
     * transition(true) because the loading screen draws with the fonts. setScreenMode(1) reads the
     * demo settings before loadLanguage builds the main menu from them. slotSummaries is allocated
     * before loadRecord(1) fills it.
     */
    private void loadGame() {
        FontRenderer.init();
        transition(true);
        try {
            // uiItems[0] to [3] are the icons drawSoftKeys paints, and uiItems[0] also sizes the
            // bottom row used by menus and the fps text.
            uiItems = new Frame(getResourceData(65549)).splitColumns(5);
        } catch(Exception _ex) { }
        try {
            MenuScreen.init();
        } catch(Exception _ex) { }
        action(0);
        action(5, 0);

        String s;
        // An ms-skPos property equal to 1 swaps the soft-key corners used by drawSoftKeys and
        // drawDemoScreen; without the property the current value stays.
        if((s = getAppProperty("ms-skPos")) != null)
            softKeysSwapped = s.equals("1");
        setScreenMode(1);
        slotSummaries = new byte[3][0];
        // Record index 0 holds settings and index 1 the save-slot summaries. launchCount is only
        // incremented in memory here; saveRecord(0) is what writes it back.
        loadRecord(0);
        loadRecord(1);
        launchCount++;
        loadLanguage();
        // With several languages this closes the loading screen over the language menu;
        // loadLanguageFile reopens it after the choice, and that menu's handler closes it again.
        transition(false);
    }

    /**
     * flag goes to the Level constructor. True comes from the new-game item; false comes from the
     * load menu, whose handler then feeds the slot record to the new level.
     */
    private void startGame(boolean flag) {
        transition(true);
        action(1);
        logo = null;
        level = new Level(this, flag);
        // Demo builds first show the intro screen of screen mode 2, whose confirm keys switch to
        // mode 100; full builds start play at once.
        if(demoEnabled())
            setScreenMode(2);
        else
            activeMode = 100;
        transition(false);
    }

    /**
     * Releases the level and pause menu and returns to the main menu through mode 40.
     * setProgressSpeed(50, 10240) sets the step to 10% and moves the bar from 0 to 10%, and later
     * advances add 10% up to the 50% target. setProgressTarget(100) then jumps the bar to 50% and
     * advances it to 60%, before transition(false) fills it.
     */
    public final void quitGame() {
        transition(true);

        setProgressSpeed(50, 10240);
        Level.release();
        level = null;
        pause_menu = null;
        loadLogo();
        setProgressTarget(100);
        action(5, 0);
        action(3, 0);
        setActiveMenu(main_menu);
        activeMode = 40;

        transition(false);
        // Keys pressed during the reload are dropped so they do not act on the main menu.
        clearKeys();
    }

    /**
     * fade_mode 0 with fade_val already at 800 makes the immediate updateBrandSplash call load
     * brand0.png and start fading it in.
     */
    private void startBrandSplash() {
        brand_index = 0;
        clearKeys();
        activeMode = 5;
        is_brand_active = true;
        fade_mode = 0;
        fade_val = 800;
        updateBrandSplash();
    }

    private static void releaseBrandImage() {
        brandImage = null;
    }

    /**
     * Cycles brand0.png, brand1.png and so on through fade-in, hold and fade-out. A missing image,
     * a load error or key bit 64 ends the sequence and starts the title screen. The hold ends 2000
     * ms after the image was loaded, so the fade-in counts toward it: with 40 ms frames the
     * fade-in takes about 800 ms, leaving roughly 1200 ms fully shown.
     */
    private void updateBrandSplash() {
        int i = 0;

        if(consumeKey(64))
        {
            i = 1;
        } else
        if(is_brand_active)
        {
            if(fade_mode == 0)
            {
                // The screen is fully black, so the next image can be swapped in unseen.
                if(fade_val >= 800)
                {
                    try
                    {
                        brandImage = null;
                        byte abyte0[];
                        if((abyte0 = getFileData((new StringBuffer()).append("brand").append(brand_index).append(".png").toString())) != null)
                            brandImage = new Frame(abyte0);
                        if(brandImage == null)
                            i = 1;
                        brand_index++;
                        brandStartTime = (int)System.currentTimeMillis();
                    }
                    catch(Exception _ex)
                    {
                        i = 1;
                    }
                    fade_mode = 1;
                }
            } else
            if(fade_mode == -1)
                is_brand_active = false;
        } else
        if((int)System.currentTimeMillis() - brandStartTime >= 2000)
        {
            // Hold over: fading to black from 0 reaches 800 again, and that loads the next image.
            fade_mode = 0;
            fade_val = 0;
            is_brand_active = true;
        }
        // Skipping or running out of images frees the splash image before the title screen loads
        // its logo.
        if(i != 0)
        {
            releaseBrandImage();
            startTransition();
        }
    }

    /**
     * The image is centred on black. Soft-key bit 8 draws uiItems[2] at the left corner, or at the
     * right one when softKeysSwapped is set.
     */
    private static void drawBrandSplash(Graphics g) {
        drawRect(g, 0);
        if(brandImage != null)
            brandImage.paint(g, screenWidth - brandImage.width >> 1, screenHeight - brandImage.height >> 1);
        drawSoftKeys(g, 8);
    }

    public static void drawRect(Graphics g, int n)
    {
        g.setColor(n);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Index 1 preselects the second option, text 0x1f, the one whose handler sets asoft_sound to
     * false.
     */
    private static void showSoundMenu() {
        soundMenu.selectedIndex = 1;
        setActiveMenu(soundMenu);
    }

    /**
     * Sets up the title screen: the logo fades in from black. The highlight bar is one fifth of
     * the screen width and starts just off the left edge, for example 35 px wide at x = -35 on a
     * 176 px screen.
     */
    private void startTransition() {
        loadLogo();
        fade_mode = 1;
        fade_val = 800;
        transitionSpeed = screenWidth / 5;
        transitionOffsetX = -transitionSpeed;
        action(3, 0);
        clearKeys();
        activeMode = 2;
    }

    private void loadLogo()
    {
        try
        {
            logo = new Frame(65559);
        }
        catch(Exception _ex) { }
    }

    /**
     * Any key leaves the title screen; fade_mode -1 cuts off whatever remains of the fade-in.
     */
    private void resumeMainMenu()
    {
        if(consumeAnyKey())
        {
            fade_mode = -1;
            setActiveMenu(main_menu);
        }
    }

    /**
     * Each paint moves the bar right by 10 px, and once past the right edge it restarts at -2 x
     * screenWidth, so it stays off screen for a while. On a 176 px screen it travels from -352 to
     * 176 in 53 paints, and roughly the first 30 show nothing.
     */
    private void drawTitleScreen(Graphics g)
    {
        drawRect(g, 0x573769);
        drawGradientBar(g, 0xffffff, 0x573769, transitionOffsetX, 0, transitionSpeed, screenHeight / 3);
        if((transitionOffsetX += 10) >= screenWidth)
            transitionOffsetX = -screenWidth * 2;
        logo.paint(g, screenWidth >> 1, screenHeight >> 1, 3);
        if(demoEnabled())
            FontRenderer.draw(0, g, screenTexts[0xdd], screenWidth >> 1, screenHeight - FontRenderer.lineHeights[0] >> 1, 0x11);
        // frame_id & 0xc is zero on 4 of every 16 frames, so the prompt blinks: hidden for 4
        // frames, shown for 12.
        if((frame_id & 0xc) != 0)
            FontRenderer.draw(0, g, screenTexts[0x21], screenWidth >> 1, screenHeight - 1, 0x21);
    }

    /**
     * An ms-multiLang value of 1 reads multi.dat (an int count, that many menu labels, then as
     * many file names) and offers a language menu. Any other value is used as the language file
     * name, and without the property lang.dat is loaded. Both single-file paths go straight on to
     * the sound menu.
     */
    private void loadLanguage()
    {
        String s;
        if((s = getAppProperty("ms-multiLang")) != null)
        {
            if(s.equals("1"))
            {
                try
                {
                    byte abyte0[] = getFileData("multi.dat");
                    DataInputStream datainputstream;
                    int k;
                    String as[] = new String[k = (datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0))).readInt()];
                    langFiles = new String[k];
                    for(int l = 0; l < k; l++)
                        as[l] = datainputstream.readUTF();
                    for(int l = 0; l < k; l++)
                        langFiles[l] = datainputstream.readUTF();

                    langMenu = MenuScreen.create(null, as, screenWidth, screenHeight, 0, true);
                    langMenu.listener = this;
                    setActiveMenu(langMenu);
                }
                catch(Exception _ex) { }
                return;
            }
            loadLanguageFile(s);
            showSoundMenu();
            return;
        }
        loadLanguageFile("lang.dat");
        showSoundMenu();
    }

    private void releaseLanguageList()
    {
        langFiles = null;
    }

    /**
     * Loading a string table rebuilds every text menu, since buildMainMenu creates the main, exit,
     * sound and settings menus from screenTexts. The leading slash makes the resource path
     * absolute within the jar.
     */
    private void loadLanguageFile(String s)
    {
        transition(true);
        readStringTable((new StringBuffer()).append("/").append(s).toString());
        try {
            // screenTexts[0] is handed to action(1, ...); a failure there is ignored so the menus
            // still get built.
            action(1, screenTexts[0]);
        } catch(Exception _ex) { }
        // uppercase is the same flag readStringTable tested when it upper-cased the strings; fonts
        // 0 to 3 are loaded only in that case.
        if(uppercase) {
            FontRenderer.load(0);
            FontRenderer.load(1);
            FontRenderer.load(2);
            FontRenderer.load(3);
        }
        buildMainMenu();
    }

    public static void drawSoftKeys(Graphics g, int n)
    {
        // Bits 1 or 4 pick the icon for one corner (uiItems 1 or 3, with 1 taking precedence).
        // Bits 2 or 8 pick the other corner (uiItems 0 or 2); softKeysSwapped swaps them. All icons
        // are placed by the size of uiItems[0] on the bottom row.
        int k = screenWidth - uiItems[0].width - 1;
        // l is the top of the bottom icon row. k is the x of the right corner, leaving a 1 px
        // margin to match x = 1 on the left.
        int l = screenHeight - uiItems[0].height;
        if((n & 1) != 0)
            uiItems[1].paint(g, softKeysSwapped ? 1 : k, l);
        else
        if((n & 4) != 0)
            uiItems[3].paint(g, softKeysSwapped ? 1 : k, l);
        if((n & 2) != 0)
            uiItems[0].paint(g, softKeysSwapped ? k : 1, l);
        else
        if((n & 8) != 0)
            uiItems[2].paint(g, softKeysSwapped ? k : 1, l);
    }

    /**
     * Opens or closes the loading screen without a hint.
     */
    public static void transition(boolean flag)
    {
        transition(flag, false);
    }

    /**
     * flag true opens the loading screen and false closes it. Opening is ignored while one is
     * already open, so nested opens share one screen and the first close ends it.
     */
    public static void transition(boolean flag, boolean flag1)
    {
        if(flag)
        {
            if(!transitioning)
            {
                awaitingKey = false;
                progressBarWidth = screenWidth / 4;
                progressTarget = 0;
                progressCurrent = 0;
                // Progress values are fixed point with 10 fraction bits, so 1024 is 1%. The target
                // stays 0 until setProgressTarget raises it, so the bar does not move before then.
                progressStep = 1024;
                if(flag1)
                    loadingHints = wrapText(getTextKeyed(0x2d + randomInt(6), true), screenWidth, 3);
                // In mode 3 the flag is left unset, so paint keeps drawing that mode's own screen.
                if(activeMode != 3)
                {
                    transitioning = true;
                    repaintNow();
                }
            }
        } else
        {
            // Closing jumps the bar to 100%. With hints on screen, the screen instead waits for a
            // key (awaitingKey), and held keys are dropped first so they can't dismiss it at once.
            progressTarget = 102400;
            progressCurrent = progressTarget;
            if(loadingHints != null)
            {
                awaitingKey = true;
                clearKeys();
                return;
            }
            advanceProgress();
            transitioning = false;
        }
    }

    /**
     * Sets the amount added per advance, then a new target; both are ignored unless the loading
     * screen is open. For example, j = 10240 makes each advance 10%.
     */
    public static void setProgressSpeed(int i, int j)
    {
        if(transitioning)
        {
            progressStep = j;
            setProgressTarget(i);
        }
    }

    /**
     * i is a percentage. The bar first jumps to the previous target, so reaching it does not
     * depend on how many advances happened, then takes one step toward the new target: moving from
     * target 50 to 100 with the default step shows 50% and then 51%.
     */
    public static void setProgressTarget(int i)
    {
        if(transitioning)
        {
            progressCurrent = progressTarget;
            progressTarget = i << 10;
            advanceProgress();
        }
    }

    /**
     * Called from update, getResourceData and openResource, so each resource read moves the bar
     * one step. The repaint is synchronous, which is what makes the bar move during loading code
     * that runs on the game thread itself.
     */
    private static void advanceProgress()
    {
        if(transitioning)
        {
            progressCurrent += progressStep;
            if(progressCurrent > progressTarget)
                progressCurrent = progressTarget;
            repaintNow();
        }
    }

    /**
     * Before any string table is loaded, only an ellipsis is shown. j is the bottom of the status
     * text and l is the bar row; screens 128 px tall or less use fixed offsets of 6 and 4 px
     * instead of font heights.
     */
    private static void drawLoadingScreen(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if(screenTexts == null)
        {
            g.setColor(0xffffff);
            FontRenderer.draw(0, g, "...", screenWidth >> 1, screenHeight - FontRenderer.lineHeights[0] >> 1, 0x11);
            return;
        }
        int j;
        int l;
        if(screenHeight > 128)
        {
            j = screenHeight - FontRenderer.lineHeights[3] * 2;
            l = screenHeight - FontRenderer.lineHeights[0];
        } else
        {
            j = screenHeight - 6;
            l = screenHeight - 4;
        }
        if(loadingHints != null && awaitingKey)
        {
            // frame_id & 4 shows the prompt on 4 of every 8 frames.
            if((frame_id & 4) != 0)
                FontRenderer.draw(0, g, getText(0x21), screenWidth / 2, j, 0x21);
        } else
        {
            FontRenderer.draw(0, g, getText(0x20), screenWidth / 2, j, 0x21);
            // The bar's x runs from -width/2 at 0% to screenWidth + width/2 at 100%. For example,
            // with a 176 px screen, a 44 px bar and 50% (51200): 51200*220/100 >> 10 = 110, and
            // 110 - 22 = 88.
            drawGradientBar(g, 0xffffff, 0, (progressCurrent * (screenWidth + progressBarWidth) / 100 >> 10) - progressBarWidth / 2, l, progressBarWidth, 2);
        }
        if(loadingHints != null)
        {
            // Hints start one font-3 line from the top, or at y = 1 on small screens, with one
            // line per wrapped piece.
            int i1 = FontRenderer.lineHeights[3];
            if(screenHeight <= 128)
                i1 = 1;
            for(int k1 = 0; k1 < loadingHints.length; k1++)
            {
                FontRenderer.draw(3, g, loadingHints[k1], screenWidth / 2, i1, 0x11);
                i1 += FontRenderer.lineHeights[3];
            }
        }
    }

    // Bar that fades from colour j at its centre to colour k at both ends
    private static void drawGradientBar(Graphics g, int j, int k, int l, int i1, int j1, int k1)
    {
        // The loop paints 1 px columns on both sides of center, so the bar covers 2*j1-1 columns,
        // from center-(j1-1) to center+(j1-1): twice the width argument.
        int center = l + j1 / 2;
        for(int l1 = 0; l1 < j1; l1++)
        {
            g.setColor(Level.blendColor(j, k, l1, j1));
            g.fillRect(center - l1, i1, 1, k1);
            g.fillRect(center + l1, i1, 1, k1);
        }
    }

    /**
     * Builds the main, exit, sound and settings menus from screenTexts and the ms-upSell
     * properties. Menu items are the same String objects held in screenTexts, and
     * onMenuItemSelected identifies them with ==, so these labels must not be copied or rebuilt.
     */
    private void buildMainMenu()
    {
        String as1[] = new String[2];
        as1[0] = screenTexts[0x1e];
        as1[1] = screenTexts[0x1f];
        String s;
        // ms-upSell gives upSellMode. Mode 2 also needs ms-upSellUrl and falls back to 0 without
        // it. gman.png is loaded into upSellImage only when ms-upSellFlash is 1.
        if((s = getAppProperty("ms-upSell")) != null)
            upSellMode = Integer.valueOf(s).intValue();
        if(upSellMode != 0)
        {
            upSellUrl = getAppProperty("ms-upSellUrl");
            if(upSellMode == 2 && upSellUrl == null)
                upSellMode = 0;
            String s1;
            if((s1 = getAppProperty("ms-upSellFlash")) != null)
                upSellFlash = s1.equals("1");
            if(upSellFlash)
                try
                {
                    upSellImage = new Frame(getFileData("gman.png"));
                }
                catch(Exception _ex) { }
        }
        Vector vector = new Vector();
        int j = 1;
        // Demo builds overwrite screenTexts[4] with text 0xdd, so the screenTexts[4] test in
        // onMenuItemSelected matches the relabelled first item.
        if(demoEnabled())
            screenTexts[4] = screenTexts[0xdd];
        for(int k = 4; k <= 9; k++)
            vector.addElement(screenTexts[k]);

        // j is where the upsell item goes: after one item, or after two once the demo label has
        // been put in front. With both enabled the order is demo label, text 4, upsell, texts 5 to
        // 9: eight items.
        if(demoEnabled())
        {
            String s2;
            if((s2 = (String)getDynamicLabel(0)) != null)
                vector.insertElementAt(s2, 0);
            j++;
        }
        if(upSellMode != 0)
            vector.insertElementAt(screenTexts[0xde], j);
        String as2[] = new String[vector.size()];
        for(int l = 0; l < as2.length; l++)
            as2[l] = (String)vector.elementAt(l);

        // The main menu is three quarters of the screen height minus two icon rows, centred at 5/8
        // of the height. A 208 px screen with 16 px icons gives 156 - 32 = 124 px, with y = 130.
        menuHeight = screenHeight * 3 / 4 - uiItems[0].height * 2;
        menuY = screenHeight * 5 / 8;
        main_menu = MenuScreen.create(null, as2, screenWidth, menuHeight, 0, true);
        main_menu.setAnchor(screenWidth / 2, menuY, 3);
        main_menu.listener = this;
        // The exit and sound menus share as1, texts 0x1e and 0x1f. The handlers treat 0x1e as the
        // answer that goes ahead: exit, quit or sound on.
        exit_menu = MenuScreen.create(screenTexts[9], as1, screenWidth, screenHeight, 0, true);
        exit_menu.listener = this;
        soundMenu = MenuScreen.create(screenTexts[0x1d], as1, screenWidth, screenHeight, 0, true);
        soundMenu.listener = this;
        buildSettingsMenu();
    }

    /**
     * Called again after the sound menu choice so the first label matches asoft_sound: text 23
     * while sound is on, 24 while off. The second label is text 22 followed by the value action(8)
     * returns, and the third is text 25 or 26 depending on asoft_vibrate.
     */
    private void buildSettingsMenu()
    {
        String[] settingsLabels = new String[3];
        settingsLabels[0] = screenTexts[asoft_sound ? 23 : 24];
        settingsLabels[1] = (new StringBuffer()).append(screenTexts[22]).append(' ').append(String.valueOf(action(8))).toString();
        settingsLabels[2] = screenTexts[asoft_vibrate ? 25 : 26];
        conf_menu = MenuScreen.create(screenTexts[6], settingsLabels, screenWidth, screenHeight, 0, true);
        conf_menu.listener = this;
        conf_menu.enabled[1] = true;
    }

    /**
     * Every non-null switch resets the menu, forces a full background redraw and enters mode 10.
     * drawParentMenu is cleared, so callers that want the previous menu drawn behind set it true
     * after this call, as saveToSlot and the overwrite prompt do.
     */
    public static void setActiveMenu(MenuScreen menu) {
        if(menu == null)
            return;
        drawParentMenu = false;
        activeMenu = menu;
        activeMenu.reset();
        redrawBackground = true;
        activeMode = 10;
    }

    /**
     * A new difficulty menu is built on each request, with the calling menu as parent, so it works
     * from both the main and the pause menu. Bit 128 drops it.
     */
    private void buildDifficultyMenu(MenuScreen menu) {
        difficultyMenu = MenuScreen.create(screenTexts[7], new String[] { screenTexts[15], screenTexts[16], screenTexts[17] }, screenWidth, screenHeight, 0, true);
        difficultyMenu.listener = this;
        difficultyMenu.parent = menu;
        setActiveMenu(difficultyMenu);
    }

    /**
     * Handles every menu whose listener is this screen: menu is the source, i the selected index
     * and j the key bit that triggered the call. The source is matched by reference against the
     * menu fields, and the item by reference against screenTexts entries, because menus are built
     * from those same String objects. Most branches act on bit 64; bit 128 mostly nulls the field
     * of a menu that is rebuilt on its next use.
     */
    public final void onMenuItemSelected(MenuScreen menu, int i, int j)
    {
        String s = menu.items[i];
        if(menu == main_menu)
        {
            if(j == 64)
            {
                if(s == screenTexts[4])
                    startGame(true);
                else
                if(s == screenTexts[5])
                {
                    // The slot menu is built from the in-memory slotSummaries, which saveToSlot
                    // keeps current, so the record store is not reread.
                    loadMenu = MenuScreen.createSlotMenu(s, buildSlotLabels(slotSummaries), true);
                    loadMenu.parent = menu;
                    loadMenu.listener = this;
                    setActiveMenu(loadMenu);
                } else
                if(s == screenTexts[6])
                {
                    conf_menu.parent = menu;
                    setActiveMenu(conf_menu);
                } else
                if(s == screenTexts[7])
                    buildDifficultyMenu(menu);
                else
                if(s == screenTexts[8])
                {
                    String s3;
                    // MIDlet-Version is the standard application attribute. In text 0x1b the first
                    // %U becomes screenTexts[1] and the second becomes the version, or "?" when
                    // the attribute is absent.
                    if((s3 = getAppProperty("MIDlet-Version")) == null)
                        s3 = "?";
                    MenuScreen menuscreen1;
                    (menuscreen1 = MenuScreen.createWithImage(screenTexts[8], null, getTextWithArgs(0x1b, new String[] {
                        screenTexts[1], s3
                    }), screenWidth, screenHeight, 0, true)).parent = menu;
                    setActiveMenu(menuscreen1);
                } else
                if(s == screenTexts[9])
                {
                    // Preselecting the second answer means a confirm without moving the cursor
                    // leaves the app running.
                    exit_menu.selectedIndex = 1;
                    exit_menu.parent = menu;
                    setActiveMenu(exit_menu);
                }
                // Mode 2 passes ms-upSellUrl, read again here, to action(0, ...); other modes show
                // text 0xdf in a dialog over the main menu.
                if(s == screenTexts[0xde])
                {
                    if(upSellMode == 2 && upSellUrl != null)
                    {
                        String s1;
                        if((s1 = getAppProperty("ms-upSellUrl")) != null)
                            try
                            {
                                action(0, s1);
                            }
                            catch(Exception _ex) { }
                    } else
                    {
                        MenuScreen menuscreen2;
                        (menuscreen2 = createDialog(screenTexts[0xde], getText(0xdf), main_menu, null)).parent = menu;
                        setActiveMenu(menuscreen2);
                    }
                }
                // getDynamicLabel(0) returns the screenTexts[0xe3] reference itself through
                // getText, so this reference test finds the demo item buildMainMenu inserted.
                if(demoEnabled() && s == (String)getDynamicLabel(0))
                    handleDemoAction(0);
            }
        } else
        if(menu == pause_menu)
        {
            if(j == 64)
            {
                if(s == screenTexts[6])
                {
                    conf_menu.parent = menu;
                    setActiveMenu(conf_menu);
                } else
                if(s == screenTexts[2])
                {
                    // The quit confirmation is rebuilt on each request with the second answer
                    // preselected; the 0x1e answer runs quitGame.
                    quitMenu = MenuScreen.create(screenTexts[14], new String[] {
                        screenTexts[0x1e], screenTexts[0x1f]
                    }, screenWidth, screenHeight, 0, true);
                    quitMenu.listener = this;
                    quitMenu.parent = menu;
                    quitMenu.selectedIndex = 1;
                    setActiveMenu(quitMenu);
                } else
                if(s == screenTexts[10])
                {
                    // Saving and the level menu need a running level; without one, the choice does
                    // nothing.
                    if(level != null)
                    {
                        saveMenu = MenuScreen.createSlotMenu(s, buildSlotLabels(slotSummaries), false);
                        saveMenu.parent = menu;
                        saveMenu.listener = this;
                        setActiveMenu(saveMenu);
                    }
                } else
                if(s == screenTexts[11])
                {
                    if(level != null)
                    {
                        MenuScreen menuscreen4;
                        (menuscreen4 = MenuScreen.createLevelMenu(level)).parent = menu;
                        setActiveMenu(menuscreen4);
                    }
                } else
                if(s == screenTexts[7])
                    buildDifficultyMenu(menu);
            } else
            if(j == 128)
            {
                // Leaving the pause menu with bit 128 calls action(2) and drops pause_menu.
                action(2);
                pause_menu = null;
            }
        } else
        if(menu == difficultyMenu)
        {
            if(j == 64)
            {
                // Each entry opens a text dialog whose parent is the difficulty menu; entry 17's
                // text also has its %K key names filled in.
                if(s == screenTexts[15])
                    setActiveMenu(createDialog(screenTexts[15], getText(41), menu, null));
                else
                if(s == screenTexts[16])
                    setActiveMenu(createDialog(screenTexts[16], (new StringBuffer()).append(getText(0x2a)).append(getText(43)).toString(), menu, null));
                else
                if(s == screenTexts[17])
                    setActiveMenu(createDialog(screenTexts[17], getTextKeyed(44, true), menu, null));
            } else
            if(j == 128)
                difficultyMenu = null;
        } else
        if(menu == quitMenu)
        {
            if(j == 64)
            {
                // Any answer other than 0x1e returns to the pause menu, and the field is cleared
                // either way so the prompt is rebuilt next time.
                if(s == screenTexts[0x1e])
                    quitGame();
                else
                    setActiveMenu(menu.parent);
                quitMenu = null;
            } else
            if(j == 128)
                quitMenu = null;
        } else
        if(menu == lastDialog)
        {
            if(j == 64)
            {
                // Answer 0x1e opens a slot menu in save mode; any other answer resumes play in
                // mode 100.
                if(s == screenTexts[0x1e])
                {
                    saveMenu = MenuScreen.createSlotMenu(getText(10), buildSlotLabels(slotSummaries), false);
                    saveMenu.saveMode = true;
                    saveMenu.listener = this;
                    setActiveMenu(saveMenu);
                } else
                {
                    activeMode = 100;
                }
                lastDialog = null;
            } else
            if(j == 128)
                lastDialog = null;
        } else
        if(menu == saveMenu)
        {
            if(j == 64)
            {
                if(level != null)
                {
                    // selectedSlot keeps the slot through the overwrite prompt, because that
                    // prompt's own callback reports its answer index, not the slot.
                    selectedSlot = i;
                    // A non-empty summary means the slot already holds a save, so an overwrite
                    // prompt is shown over the slot list with the second answer preselected.
                    if(slotSummaries[i].length != 0)
                    {
                        overwriteMenu = MenuScreen.create(getText(21), new String[] {
                            screenTexts[0x1e], screenTexts[0x1f]
                        }, screenWidth, screenHeight, 0, true);
                        overwriteMenu.listener = this;
                        overwriteMenu.parent = menu;
                        overwriteMenu.selectedIndex = 1;
                        setActiveMenu(overwriteMenu);
                        drawParentMenu = true;
                    } else
                    {
                        saveToSlot(menu, selectedSlot);
                    }
                }
            } else
            if(j == 128)
                saveMenu = null;
        } else
        if(menu == overwriteMenu)
        {
            // Confirming writes the slot kept in selectedSlot and passes the slot menu along so
            // its labels are refreshed; declining returns to the slot menu.
            if(j == 64 && s == screenTexts[0x1e])
                saveToSlot(menu.parent, selectedSlot);
            else
            if(j == 64 && s == screenTexts[0x1f])
                setActiveMenu(menu.parent);
            if(j == 64 || j == 128)
                overwriteMenu = null;
        } else
        if(menu == loadMenu)
        {
            // Empty slots are ignored. The level is created first because loadRecord hands slot
            // data only to an existing level; record index 2 + i belongs to slot i.
            if(j == 64 && slotSummaries[i].length != 0)
            {
                startGame(false);
                loadRecord(2 + i);
            }
            if(j == 64 || j == 128)
                loadMenu = null;
        } else
        if(menu == conf_menu)
        {
            if(j == 64)
            {
                // The label shows the current state, text 23 while sound is on. Turning sound back
                // on inside the pause menu calls action(3, 10), and anywhere else action(2).
                if(s == screenTexts[23])
                {
                    asoft_sound = false;
                    menu.setItemText(screenTexts[24]);
                    action(1);
                } else
                if(s == screenTexts[24])
                {
                    asoft_sound = true;
                    menu.setItemText(screenTexts[23]);
                    if(menu.parent == pause_menu)
                        action(3, 10);
                    else
                        action(2);
                } else
                if(s == screenTexts[0x19])
                {
                    asoft_vibrate = false;
                    menu.setItemText(screenTexts[0x1a]);
                } else
                if(s == screenTexts[0x1a])
                {
                    // Turning vibration on calls vibrate(250) straight away.
                    asoft_vibrate = true;
                    menu.setItemText(screenTexts[0x19]);
                    vibrate(250);
                }
            } else
            if(j == 4 || j == 8)
            {
                // Bits 4 and 8 step the action(8) value down or up by one through action(4),
                // whichever item is selected. i1 keeps the old value, so inside the pause menu
                // action(3, 10) runs only when the value really changed.
                int i1 = action(8);
                if(j == 4)
                    action(4, action(8) - 1);
                else
                if(j == 8)
                    action(4, action(8) + 1);
                if(menu.parent == pause_menu && i1 != action(8))
                    action(3, 10);
                menu.setItemText((new StringBuffer()).append(screenTexts[0x16]).append(' ').append(String.valueOf(action(8))).toString());
            }
        } else
        if(menu == exit_menu)
        {
            if(j == 64 && s == screenTexts[0x1e])
                stopRunning();
            else
            if(j == 64 && s == screenTexts[0x1f])
                setActiveMenu(main_menu);
        } else
        if(menu == soundMenu)
        {
            // Either answer rebuilds the settings menu so its sound label matches asoft_sound, and
            // start-up then continues with the brand splash.
            if(s == screenTexts[0x1e])
            {
                asoft_sound = true;
                buildSettingsMenu();
                startBrandSplash();
            } else
            if(s == screenTexts[0x1f])
            {
                asoft_sound = false;
                buildSettingsMenu();
                startBrandSplash();
            }
        } else
        if(menu == langMenu)
        {
            // The list index picks the file name read from multi.dat at the same position. The
            // name list is then freed, and transition(false) closes the loading screen that
            // loadLanguageFile opened.
            loadLanguageFile(langFiles[langMenu.selectedIndex]);
            releaseLanguageList();
            showSoundMenu();
            transition(false);
        }
        if(demoEnabled() && menu == (MenuScreen)getDynamicLabel(1))
            handleDemoAction(1);
    }

    /**
     * Writes slot i in three steps: the level data to record index 2 + i, a fresh summary into
     * slotSummaries[i], then all summaries to record index 1. The slot menu's labels are then
     * refreshed, and a half-height dialog with text 13 is shown with the slot menu drawn behind it
     * through returnMenu.
     */
    private void saveToSlot(MenuScreen menuscreen, int i)
    {
        saveRecord(2 + i);
        try
        {
            slotSummaries[i] = level.getSaveSummary();
        }
        catch(Exception _ex) { }
        saveRecord(1);
        menuscreen.labels = buildSlotLabels(slotSummaries);
        MenuScreen menuscreen1;
        (menuscreen1 = MenuScreen.createWithImage(null, null, getText(13), screenWidth, screenHeight / 2, 0, true)).returnMenu = menuscreen;
        setActiveMenu(menuscreen1);
        // Set after setActiveMenu, which clears it.
        drawParentMenu = true;
    }

    /**
     * Returns three rows of three labels, indexed [row][slot]. An empty summary gives text 0x13
     * and two blank rows. Otherwise the summary is read as an unsigned byte placed into text
     * 0x14's %U, a short text id, and an int shown after "$ ". For example, bytes 03 00 0C 00 00
     * 01 F4 give text 0x14 with "3", text 12, and "$ 500".
     */
    private static String[][] buildSlotLabels(byte abyte0[][])
    {
        String as[][];
        as = new String[3][3];
        try
        {
            for(int i = 0; i < 3; i++)
                if(abyte0[i].length == 0)
                {
                    as[0][i] = getText(0x13);
                    as[1][i] = "";
                    as[2][i] = "";
                } else
                {
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0[i]);
                    DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                    as[0][i] = getFormattedText(0x14, String.valueOf(datainputstream.read()));
                    as[1][i] = getText(datainputstream.readShort());
                    as[2][i] = (new StringBuffer()).append("$ ").append(datainputstream.readInt()).toString();
                }
        }
        catch(Exception _ex) { }
        return as;
    }

    /**
     * Text dialog with the given title and body. paint draws parent behind it when drawParentMenu
     * is set, and falls back to returnMenu only when parent is null.
     */
    private static MenuScreen createDialog(String s, String s1, MenuScreen menuscreen, MenuScreen menuscreen1)
    {
        MenuScreen menuscreen2;
        (menuscreen2 = MenuScreen.createWithImage(s, null, s1, screenWidth, screenHeight, 0, true)).parent = menuscreen;
        menuscreen2.returnMenu = menuscreen1;
        return menuscreen2;
    }

    public final void commandAction(Command command, Displayable disp)
    {
    }

    /**
     * Reads record index i of the "SW" store, which RMS numbers from 1, so index i is record id i
     * + 1. Index 0 holds launchCount, the vibrate flag and the byte passed to action(4). Index 1
     * holds the three slot summaries, each as an unsigned length byte followed by that many bytes.
     * Indexes 2 and up hold level data, used only if a level exists.
     */
    private void loadRecord(int i)
    {
        String s = "SW";
        int j = i;
        RecordStore recordstore = null;
        try
        {
            // Passing true creates the store when it is missing; a store without record index i
            // leaves all state untouched.
            if((recordstore = RecordStore.openRecordStore(s, true)).getNumRecords() > i)
            {
                byte abyte0[] = recordstore.getRecord(i + 1);
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                if(j == 0)
                {
                    launchCount = datainputstream.readInt();
                    asoft_vibrate = datainputstream.readBoolean();
                    action(4, datainputstream.readByte());
                } else
                if(j == 1)
                {
                    for(int k = 0; k < 3; k++)
                    {
                        // Each summary is prefixed by one length byte, the layout saveRecord
                        // writes.
                        int l = datainputstream.read();
                        slotSummaries[k] = new byte[l];
                        datainputstream.read(slotSummaries[k]);
                    }

                } else
                if(j >= 2 && level != null)
                    level.loadSaveData(abyte0);
                datainputstream.close();
                bytearrayinputstream.close();
            }
        }
        catch(Exception _ex) { }
        finally
        {
            try
            {
                // recordstore is still null if opening failed; the resulting exception is ignored.
                recordstore.closeRecordStore();
            }
            catch(Exception _ex) { }
        }
    }

    /**
     * Serialises the layouts loadRecord reads and returns false on any failure. Missing records
     * are first appended as empty placeholders so that index i lands at record id i + 1: on a
     * fresh store, saving index 3 adds three empty records and then the data as the fourth.
     */
    public final boolean saveRecord(int i)
    {
        String s = "SW";
        int j = i;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(s, true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            if(j == 0)
            {
                dataoutputstream.writeInt(launchCount);
                dataoutputstream.writeBoolean(asoft_vibrate);
                // The byte written is the value action(8) returns; loadRecord gives it back
                // through action(4).
                dataoutputstream.writeByte(action(8));
            } else
            if(j == 1)
            {
                for(int k = 0; k < 3; k++)
                {
                    dataoutputstream.write(slotSummaries[k].length);
                    dataoutputstream.write(slotSummaries[k]);
                }

            } else
            if(j >= 2)
                dataoutputstream.write(level.getSaveData());
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            dataoutputstream.close();
            bytearrayoutputstream.close();
            if(recordstore.getNumRecords() <= i)
            {
                for(int l = recordstore.getNumRecords(); l <= i; l++)
                    if(l == i)
                        recordstore.addRecord(abyte0, 0, abyte0.length);
                    else
                        recordstore.addRecord(new byte[0], 0, 0);
            } else
            {
                recordstore.setRecord(i + 1, abyte0, 0, abyte0.length);
            }
            recordstore.closeRecordStore();
            return true;
        }
        catch(Exception _ex)
        {
            return false;
        }
    }

    /**
     * Loads a jar resource holding an int count and then that many UTF strings, upper-casing each
     * when uppercase is set. If reading fails after the count, screenTexts stays as a partly
     * filled array.
     */
    private static void readStringTable(String s)
    {
        InputStream inputstream = null;
        try
        {
            inputstream = instance.getClass().getResourceAsStream(s);
            DataInputStream datainputstream;
            screenTexts = new String[(datainputstream = new DataInputStream(inputstream)).readInt()];
            for(int i = 0; i < screenTexts.length; i++)
            {
                screenTexts[i] = datainputstream.readUTF();
                if(uppercase)
                    screenTexts[i] = screenTexts[i].toUpperCase();
            }

            return;
        }
        catch(Exception _ex) { }
        finally
        {
            try
            {
                inputstream.close();
            }
            catch(Exception _ex) { }
        }
    }

    public static String getText(int i)
    {
        return getTextKeyed(i, false);
    }

    /**
     * A missing table or an out-of-range id gives a "No text: id" string instead of throwing.
     * Without flag, the shared screenTexts reference is returned, which the == tests in
     * onMenuItemSelected rely on. With flag, each %K0, %K1, ... marker is replaced, first
     * occurrence only, by the matching keyLabels entry; "Press %K0" with keyLabels[0] = "5" gives
     * "Press 5".
     */
    private static String getTextKeyed(int i, boolean flag)
    {
        if(screenTexts == null || i >= screenTexts.length)
            return (new StringBuffer()).append("No text: ").append(i).toString();
        String s1 = screenTexts[i];
        if(flag)
        {
            for(int j = 0; j < keyLabels.length; j++)
                s1 = replaceFirst(s1, (new StringBuffer()).append("%K").append(j).toString(), keyLabels[j]);

        }
        return s1;
    }

     /**
      * Only the first %U is replaced: "Slot %U" with "2" gives "Slot 2".
      */
     public static String getFormattedText(int i, String s)
     {
         return replaceFirst(new String(getText(i)), "%U", s);
     }

    /**
     * Arguments fill successive %U markers in order, because each replaceFirst consumes the
     * earliest remaining one: "%U v%U" with {"Game", "1.0"} gives "Game v1.0". Arguments left over
     * with no marker are dropped.
     */
    private static String getTextWithArgs(int i, String s[])
    {
        String s1 = new String(getText(i));
        if(s.length == 1)
            s1 = replaceFirst(s1, "%U", s[0]);
        else
            for(int j = 0; j < s.length; j++)
                s1 = replaceFirst(s1, "%U", s[j]);

        return s1;
    }

    /**
     * Literal search, not a pattern; s comes back unchanged when s1 is absent.
     */
    private static String replaceFirst(String s, String s1, String s2)
    {
        int j;
        if((j = s.indexOf(s1)) != -1)
            return (new StringBuffer()).append(s.substring(0, j)).append(s2).append(s.substring(j + s1.length())).toString();
        else
            return s;
    }

    /**
     * Splits s into lines no wider than i pixels in font j. Each outer pass starts a line at k,
     * and the inner loop extends it one break point at a time using findWrapBreak. When the
     * candidate gets too wide, the line falls back to the last candidate that fitted; a newline
     * ends the line and is skipped. Returned lines are trimmed.
     */
    public static String[] wrapText(String s, int i, int j)
    {
        Vector vector = new Vector();
        int k = 0;
        int l = s.length();
        String s1 = null;
        int l1;
        do
        {
            l1 = k;
            int j1 = s.indexOf('\n', l1);
            do
            {
                // lineEnd and s2 hold the last candidate that fitted, for the fall-back below.
                int lineEnd = l1;
                String s2 = s1;
                l1 = findWrapBreak(s, l1);
                // A newline before the next break point ends the line there.
                if(j1 > -1 && j1 < l1)
                    l1 = j1;
                s1 = s.substring(k, l1).trim();
                if(FontRenderer.measure(j, s1) > i)
                {
                    // When the first word alone is too wide, there is no earlier candidate to fall
                    // back on, so the longest fitting prefix is kept. A 12-character word of which
                    // 9 characters fit becomes a 9-character line, and the rest starts the next
                    // line.
                    if(lineEnd == k)
                    {
                        // a single word wider than the line: cut it
                        for(int i2 = s1.length() - 1; i2 > 0; i2--)
                        {
                            String s3 = s1.substring(0, i2);
                            if(FontRenderer.measure(j, s3) <= i)
                            {
                                l1 = lineEnd + i2;
                                s1 = s3;
                                break;
                            }
                        }
                        break;
                    }
                    l1 = lineEnd;
                    s1 = s2;
                    break;
                }
                // l1 == j1 means the newline itself was reached; stepping past it keeps it out of
                // the next line.
                if(l1 == j1)
                {
                    l1++;
                    break;
                }
            } while(l1 < l);
            vector.addElement(s1);
            k = l1;
        } while(l1 < l);
        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }

    /**
     * Returns the end of the next unit starting at i. For a CJK character that is the following
     * index. Otherwise it is just past the next space, or the string end, cut short before the
     * first CJK character inside that word. In "go home" from 0, the space is at 2, so 3 is
     * returned, and after trimming the candidate line is "go".
     */
    private static int findWrapBreak(String s, int i)
    {
        char c = s.charAt(i);
        if(isCjkChar(c))
            return i + 1;
        int j;
        for(; (j = s.indexOf(' ', i)) == 0; i++) { }
        int k = j;
        if(k == -1)
            k = s.length();
        else
            k++;
        for(int l = i + 1; l < k; l++)
        {
            char c1 = s.charAt(l);
            if(isCjkChar(c1))
                return l;
        }

        return k;
    }

    /**
     * Ranges U+2E80 to U+ABFF, U+F900 to U+FAFF and U+FF00 to U+FFDF; text in these ranges may
     * break between any two characters.
     */
    private static boolean isCjkChar(int i)
    {
        return i >= 0x2e80 && i < 0xac00 || i >= 0xf900 && i < 0xfb00 || i >= 0xff00 && i < 0xffe0;
    }

    /**
     * Application property with surrounding whitespace trimmed, or null when it is absent.
     */
    private static String getAppProperty(String s)
    {
        String s1;
        return (s1 = midlet.getAppProperty(s)) != null ? s1.trim() : null;
    }

    /**
     * The remainder keeps the sign of nextInt, so the result lies in -(i-1)..i-1; i = 3 gives -2
     * to 2.
     */
    public static int randomOffset(int i)
    {
        return random.nextInt() % i;
    }

    /**
     * Absolute remainder, 0..i-1; i = 6 gives 0 to 5, as used for the loading hints.
     */
    public static int randomInt(int i)
    {
        return Math.abs(random.nextInt() % i);
    }

    public static boolean consumeKey(int i)
    {
        return consumeKeyPress(i, true);
    }

    /**
     * A match clears every pending press, not only bit i, so later tests in the same frame see no
     * press. With flag set, consuming the repeating key stops its repeat until it is pressed
     * again.
     */
    public static boolean consumeKeyPress(int i, boolean flag)
    {
        if((keysPressed & i) != 0)
        {
            keysPressed = 0;
            if(flag && repeatKey == i)
                repeatKey = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Any pending press counts. repeatKey is left alone, so a held key fires again after the
     * repeat delay.
     */
    private static boolean consumeAnyKey()
    {
        if(keysPressed != 0)
        {
            keysPressed = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Drops held, pending and repeating keys; used on screen changes so a key meant for one screen
     * does not act on the next.
     */
    public static void clearKeys()
    {
        keysHeld = 0;
        keysPressed = 0;
        repeatKey = 0;
    }

    /**
     * Forgets one key bit as if it had been released, also clearing its pending press and its
     * repeat.
     */
    public static void releaseKey(int i)
    {
        keysHeld &= ~i;
        keysPressed &= ~i;
        if(i == repeatKey)
            repeatKey = 0;
    }

    /**
     * Runs on the platform event thread, synchronized on this like the repeat step in update.
     * mapKey turns the key code into the bit mask the consume methods test. The press is recorded
     * as held and pending, and it becomes the repeat key with a 500 ms first delay.
     */
    public final synchronized void keyPressed(int i)
    {
        try
        {
            int j;
            keysHeld |= j = super.mapKey(i);
            keysPressed |= j;
            repeatKey = j;
            repeatTimer = 0;
            repeatDelay = 500;
            lastKeyCode = i;
            return;
        }
        catch(Exception _ex)
        {
            return;
        }
    }

    /**
     * Only the held bit and the repeat are cleared; a press not yet consumed stays pending, so a
     * quick tap between frames still counts.
     */
    public final synchronized void keyReleased(int i)
    {
        try
        {
            int j;
            keysHeld &= ~(j = super.mapKey(i));
            if(j == repeatKey)
                repeatKey = 0;
            return;
        }
        catch(Exception _ex)
        {
            return;
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so a frame or progress step is on
     * screen before the caller continues.
     */
    private static void repaintNow()
    {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Runs on the game thread once request_pause is set. Mode 11 ignores the request without
     * touching the keys. The pause screen and an open loading screen ignore it after clearing
     * keys. Otherwise action(1) is called, and once the string table exists the current mode is
     * saved for the pause screen to restore.
     */
    private static void handlePauseRequest()
    {
        request_pause = false;
        if(activeMode == 11)
            return;
        clearKeys();
        if(activeMode == 4)
            return;
        if(transitioning)
            return;
        action(1);
        if(screenTexts != null)
        {
            last_activeMode = activeMode;
            activeMode = 4;
            redrawBackground = true;
        }
    }

    // Replaces the PLTE chunk of a PNG image with the given chunk data
    public static byte[] replacePalette(byte abyte0[], byte abyte1[])
    {
        // The four bytes searched for are the ASCII chunk type PLTE; if they are not found, 37 is
        // used as the type's position.
        int i = 37;
        for(int j = 0; j < abyte0.length - 4; j++)
            if(abyte0[j] == 80 && abyte0[j + 1] == 76 && abyte0[j + 2] == 84 && abyte0[j + 3] == 69)
            {
                i = j;
                break;
            }

        // k is the start of the chunk's 4-byte big-endian length. Adding 12 for the length, type
        // and CRC fields gives the whole chunk size, and abyte1 replaces all of it, so abyte1 must
        // be a complete chunk. A 3-colour palette has length 9 and occupies 21 bytes, so a 21-byte
        // abyte1 keeps the image size.
        int k = i - 4;
        int l = (abyte0[k] & 0xff) << 24 | (abyte0[k + 1] & 0xff) << 16 | (abyte0[k + 2] & 0xff) << 8 | abyte0[k + 3] & 0xff;
        l += 12;
        byte abyte2[] = new byte[abyte0.length - l + abyte1.length];
        System.arraycopy(abyte0, 0, abyte2, 0, k);
        System.arraycopy(abyte1, 0, abyte2, k, abyte1.length);
        System.arraycopy(abyte0, k + l, abyte2, k + abyte1.length, abyte0.length - (k + l));
        return abyte2;
    }

    /**
     * run finishes its current iteration and then shuts the app down.
     */
    public static void stopRunning()
    {
        running = false;
    }

    /**
     * One saved rectangle is shared by all callers, so a nested save overwrites the outer one.
     */
    public static void saveClip(Graphics g)
    {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    public static void restoreClip(Graphics g)
    {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Reads s.sprite: a frame count, a tile width and a tile height, then two bytes per frame, a
     * tile index and a value passed with that tile to the Frame constructor. Tiles are cut from
     * s.png left to right and top to bottom; when that image fails, they are loaded from s_0.png,
     * s_1.png, and so on. Every value is an unsigned byte, so counts and sizes are at most 255.
     */
    public static Frame[] loadSpriteSheet(String s)
        throws Exception
    {
        InputStream inputstream;
        int k = (inputstream = openResource((new StringBuffer()).append(s).append(".sprite").toString())).read();
        int frameWidth = inputstream.read();
        int frameHeight = inputstream.read();
        Frame aframe[] = new Frame[k];
        Frame aframe1[] = new Frame[k];
        Frame image = null;
        try
        {
            image = new Frame((new StringBuffer()).append(s).append(".png").toString());
        }
        catch(Exception _ex) { }
        if(image != null)
        {
            // For example, a 64x32 image with 16x16 tiles gives 4 columns and 2 rows: tiles 0 to 3
            // on the top row and 4 to 7 below.
            int l = image.width / frameWidth;
            int i1 = image.height / frameHeight;
            int k1 = 0;
            for(int j1 = 0; j1 < i1; j1++)
            {
                for(int l1 = 0; l1 < l; l1++)
                {
                    aframe1[k1] = new Frame(image, l1 * frameWidth, j1 * frameHeight, frameWidth, frameHeight);
                    k1++;
                }

            }

        } else
        {
            try
            {
                for(int i = 0; i < k; i++)
                    aframe1[i] = new Frame((new StringBuffer()).append(s).append("_").append(i).append(".png").toString());

            }
            catch(Exception _ex) { }
        }
        for(int j = 0; j < k; j++)
        {
            // Several frames may reuse one tile with different second values.
            int k2 = inputstream.read();
            int i2 = inputstream.read();
            aframe[j] = new Frame(aframe1[k2], i2);
        }

        inputstream.close();
        return aframe;
    }

    // The high 16 bits select the pak file (0 = loose .res file), the low 16 bits the entry
    public static byte[] getResourceData(int i)
    {
        // -1 marks "no resource", as in effectResources.
        if(i == -1)
            return null;
        // Each call counts as one loading step for the progress bar.
        advanceProgress();
        // For example, 0x00020003 is entry 3 of 2.pak, and 0x00000007 reads 7.res with its first 4
        // bytes skipped.
        int j = i & 0xffff;
        int k = i >> 16 & 0xffff;
        byte abyte0[] = null;
        try
        {
            if(k == 0)
                return readResource((new StringBuffer()).append(j).append(".res").toString(), true);
            // Only one pak is held in memory: a request for another closes the current one and
            // reads the whole new file, so alternating between paks rereads them each time.
            if(currentPak != k)
                openPak(k);
            // The cached array itself is returned, not a copy; a bad index returns null through
            // the catch.
            return pakEntries[j];
        }
        catch(Exception _ex)
        {
            return abyte0;
        }
    }

    /**
     * Looks up the name's String.hashCode among the ids of the currently open pak only; with no
     * pak open it returns null.
     */
    public static byte[] getResourceByName(String s)
    {
        int i;
        return (i = findResourceId(s.hashCode())) != -1 ? getResourceData(i) : null;
    }

    /**
     * Prefers the jar file /s with its first 4 bytes skipped. If that fails, for example because
     * getResourceAsStream returned null, the name is looked up by hash in the open pak, whose
     * entries are returned without skipping anything.
     */
    public static InputStream openResource(String s)
        throws Exception
    {
        try
        {
            advanceProgress();
            InputStream inputstream;
            (inputstream = midlet.getClass().getResourceAsStream((new StringBuffer()).append("/").append(s).toString())).skip(4L);
            return inputstream;
        }
        catch(Exception exception)
        {
            try
            {
                return new ByteArrayInputStream(getResourceByName(s));
            }
            catch(Exception exception1)
            {
                throw exception1;
            }
        }
    }

    /**
     * Linear search; the result packs the pak number into the high 16 bits, the format
     * getResourceData expects.
     */
    public static int findResourceId(int i)
    {
        if(currentPak == -1)
            return -1;
        for(int j = 0; j < ids.length; j++)
            if(ids[j] == i)
                return currentPak << 16 | j;

        return -1;
    }

    /**
     * Whole jar file without the 4-byte skip; null on any failure, including a missing file.
     */
    private static byte[] getFileData(String s)
    {
        return readResource(s, false);
    }

    /**
     * Copies the stream into memory byte by byte; flag skips the 4-byte header used by .res files.
     */
    private static byte[] readResource(String s, boolean flag)
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            InputStream inputstream = midlet.getClass().getResourceAsStream((new StringBuffer()).append("/").append(s).toString());
            if(flag)
                inputstream.skip(4L);
            int i;
            while((i = inputstream.read()) != -1)
                bytearrayoutputstream.write(i);
            inputstream.close();
            return bytearrayoutputstream.toByteArray();
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * Resets the cache, so findResourceId reports nothing until another pak is opened.
     */
    private static void closePak()
    {
        currentPak = -1;
        ids = null;
        pakEntries = null;
        try
        {
            if(pakStream != null)
            {
                pakStream.close();
                pakStream = null;
            }
            return;
        }
        catch(Exception _ex)
        {
            return;
        }
    }

    /**
     * Pak layout: a short entry count; then per entry an int id (the name hash findResourceId
     * compares), an int, and an int size; then the bodies back to back in table order. Every body
     * is read into pakEntries and the stream is closed, so later lookups need no file access.
     */
    private static void openPak(int i)
    {
        if(currentPak != -1)
            closePak();
        currentPak = i;
        pakStream = new DataInputStream(midlet.getClass().getResourceAsStream((new StringBuffer()).append("/").append(i).append(".pak").toString()));
        try
        {
            int k = pakStream.readShort();
            int ai[] = new int[k];
            int ai1[] = new int[k];
            ids = new int[k];
            for(int j = 0; j < k; j++)
            {
                ids[j] = pakStream.readInt();
                ai[j] = pakStream.readInt();
                ai1[j] = pakStream.readInt();
            }

            pakEntries = new byte[k][];
            for(int l = 0; l < k; l++)
            {
                pakEntries[l] = new byte[ai1[l]];
                pakStream.readFully(pakEntries[l]);
            }

            pakStream.close();
            return;
        }
        catch(Exception _ex)
        {
            return;
        }
    }

    /**
     * Must run before loadMedia or playSound, which index these arrays: one music slot per
     * musicResources entry and one effect slot per effectResources entry, six of each.
     */
    public static void initSound()
    {
        musicPlayers = new Player[musicResources.length];
        initSoundPlayers();
    }

    public static void loadMedia(int i)
    {
        System.out.println((new StringBuffer()).append("load ").append(i).toString());
        try
        {
            int i1;
            // soundSlots turns a sound id into a slot. Slots below musicResources.length (6) are
            // MIDI players; higher slots use effectPlayers[slot - 6] from effectResources. Id 5 maps
            // to 6 (effectPlayers[0]) and id 10 maps to 5 (musicPlayers[5]). Players are
            // created once and reused. Resource id -1 yields no data, so that player stays null.
            if((i1 = soundSlots[i]) < musicResources.length)
            {
                if(musicPlayers[i1] == null)
                    musicPlayers[i1] = Manager.createPlayer(new ByteArrayInputStream(getResourceData(musicResources[i1])), "audio/midi");
                return;
            }
            int j;
            if(effectPlayers[j = i1 - musicResources.length] != null)
                return;
            effectPlayers[j] = Manager.createPlayer(new ByteArrayInputStream(getResourceData(effectResources[j])), "audio/x-wav");
        }
        catch(Exception _ex) { }
    }

    /**
     * Stops, closes and forgets the player for sound id i, so the next loadMedia builds a new one.
     */
    public static void releaseMedia(int i)
    {
        System.out.println((new StringBuffer()).append("release ").append(i).toString());
        int j = soundSlots[i];
        try
        {
            if(j < musicResources.length)
            {
                if(musicPlayers[j] != null)
                {
                    musicPlayers[j].stop();
                    musicPlayers[j].close();
                    musicPlayers[j] = null;
                }
                return;
            }
            int k;
            if(effectPlayers[k = j - musicResources.length] == null)
                return;
            effectPlayers[k].stop();
            effectPlayers[k].close();
            effectPlayers[k] = null;
        }
        catch(Exception _ex) { }
    }

    /**
     * soundSlots holds each slot from 0 to 10 exactly once, so every player is released once.
     */
    public static void releaseAllMedia()
    {
        for(int i = 0; i < soundSlots.length; i++)
            releaseMedia(i);

    }

    /**
     * Clamped to 1..10. Only the current music player changes at once; effects take the volume
     * when they start. For example, 12 becomes 10, which setSoundVolume turns into level 100.
     */
    public static void setVolume(int i)
    {
        if(i < 1)
            i = 1;
        else
        if(i > 10)
            i = 10;
        if(volume != i)
        {
            volume = i;
            if(musicPlayer != null)
                setSoundVolume(musicPlayer, i);
        }
    }

    public static int getVolume()
    {
        return volume;
    }

    /**
     * Scales 1..10 to VolumeControl's 0..100, so 5 gives 50; players without the control are left
     * alone.
     */
    private static void setSoundVolume(Player player, int i)
    {
        try
        {
            VolumeControl volumecontrol;
            if((volumecontrol = (VolumeControl)player.getControl("VolumeControl")) != null)
                volumecontrol.setLevel(i * 100 / 10);
            return;
        }
        catch(Exception _ex)
        {
            return;
        }
    }

    /**
     * Effect slots go to playEffect. Music slots stop the current music and restart their own
     * player from time 0. Nothing plays if the player was not created by loadMedia, if sound is
     * off, or while suspended.
     */
    public static void playSound(int i)
    {
        System.out.println((new StringBuffer()).append("play ").append(i).toString());
        int j;
        if((j = soundSlots[i]) >= musicResources.length)
        {
            playEffect(j - musicResources.length);
            return;
        }
        if(musicPlayers[j] != null)
        {
            // Tracks flagged in musicLoops loop forever (count -1) and are remembered even while
            // sound is off. Playback restarts from the beginning and replaces any current music.
            if(musicLoops[j])
                loopingTrack = j;
            if(asoft_sound && !suspended)
                try
                {
                    stopMusic();
                    musicPlayer = musicPlayers[j];
                    // realize and prefetch run on every play; per MMAPI they return at once on a
                    // player already in that state.
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                    musicPlayer.setLoopCount(musicLoops[j] ? -1 : 1);
                    musicPlayer.setMediaTime(0L);
                    setSoundVolume(musicPlayer, volume);
                    musicPlayer.start();
                    return;
                }
                catch(Exception _ex)
                {
                    return;
                }
        }
    }

    /**
     * Stops the player but does not close it, so it stays loaded in musicPlayers for the next
     * playSound.
     */
    public static void stopMusic()
    {
        try
        {
            if(musicPlayer != null)
            {
                musicPlayer.stop();
                musicPlayer = null;
            }
            return;
        }
        catch(Exception _ex)
        {
            return;
        }
    }

    /**
     * Restarts the remembered looping track from the beginning and reports whether it is now
     * playing. Returns true when sound is off or no looping track has been played yet.
     */
    public static boolean ensureLoopPlaying()
    {
        int i;
        if(asoft_sound && (i = loopingTrack) != -1)
        {
            playSound(i);
            return isMusicPlaying();
        } else
        {
            return true;
        }
    }

    private static boolean isMusicPlaying()
    {
        if(musicPlayer != null && musicPlayer.getState() == Player.STARTED)
            return true;
        else
            return false;
    }

    private static void initSoundPlayers()
    {
        effectPlayers = new Player[effectResources.length];
    }

    /**
     * One effect plays at a time: while the current effect is still STARTED, a new request is
     * dropped rather than cutting it off; a finished effect is stopped and replaced. Thread.yield
     * gives the player's own threads a chance to run.
     */
    private static void playEffect(int i)
    {
        if(asoft_sound && !suspended && effectPlayers[i] != null)
            try
            {
                if(effectPlayer != null)
                {
                    if(effectPlayer.getState() == Player.STARTED)
                        return;
                    effectPlayer.stop();
                    effectPlayer = null;
                }
                effectPlayer = effectPlayers[i];
                effectPlayer.realize();
                effectPlayer.prefetch();
                setSoundVolume(effectPlayer, volume);
                effectPlayer.start();
                Thread.yield();
                return;
            }
            catch(Exception _ex)
            {
                return;
            }
    }

    /**
     * Mode 1 reads the demo properties: ms-demoMode into demoLevel, where non-zero enables the
     * demo paths, and ms-demoUrl. Modes 2, 3 and 4 load demo.png once, build the demo screen for
     * that mode and switch to activeMode 30. Other values only store the mode.
     */
    public static void setScreenMode(int mode)
    {
        screenMode = mode;
        if(screenMode == 1)
        {
            String s;
            if((s = getAppProperty("ms-demoMode")) != null)
                demoLevel = Integer.valueOf(s).intValue();
            if(demoUrl == null)
                demoUrl = getAppProperty("ms-demoUrl");
            return;
        }
        if(screenMode == 3 || screenMode == 4 || screenMode == 2)
        {
            if(demoImage == null)
            {
                byte abyte0[] = getFileData("demo.png");
                try
                {
                    demoImage = new Frame(abyte0);
                }
                catch(Exception _ex) { }
            }
            if(screenMode == 2)
            {
                // Mode 2 is the intro shown before play. Modes 3 and 4, reached from mode 40, show
                // text 0xe0 when demoLevel is 2 and a URL exists, else 0xe1. The height leaves two
                // font-3 lines for the labels drawDemoScreen puts at the bottom.
                demoMenu = MenuScreen.createWithImage(screenTexts[0xdd], demoImage, getText(0xe2), screenWidth, screenHeight - FontRenderer.lineHeights[3] * 2, 0, true);
            } else
            {
                if(demoLevel == 2 && demoUrl != null)
                    demoMenu = MenuScreen.createWithImage(screenTexts[0xe4], demoImage, getText(0xe0), screenWidth, screenHeight - FontRenderer.lineHeights[3] * 2, 0, true);
                else
                    demoMenu = MenuScreen.createWithImage(screenTexts[0xe4], demoImage, getText(0xe1), screenWidth, screenHeight - FontRenderer.lineHeights[3] * 2, 0, true);
            }
            demoMenu.setAnchor(screenWidth / 2, screenHeight / 2, 3);
            activeMode = 30;
        }
    }

    /**
     * demoLevel stays 0 unless setScreenMode(1) read a non-zero ms-demoMode.
     */
    public static boolean demoEnabled()
    {
        return demoLevel != 0;
    }

    /**
     * Index 0 gives the demo item label, the screenTexts[0xe3] reference itself; any other index
     * gives null.
     */
    private static Object getDynamicLabel(int itemIndex) {
        Object returnVal = null;
        switch(itemIndex)
        {
        default:
            break;

        case 0:
            returnVal = getText(0xe3);
            break;
        }
        return returnVal;
    }

    /**
     * With demoLevel 2 and a URL, the URL is passed to action(0, ...). Otherwise a text screen
     * with the demo image and text 0xe1 opens over the main menu.
     */
    private static void handleDemoAction(int action)
    {
        switch(action)
        {
        default:
            break;

        case 0:
            if(demoLevel == 2 && demoUrl != null)
                try
                {
                    action(0, demoUrl);
                }
                catch(Exception _ex) { }
            else
            {
                MenuScreen menuscreen;
                (menuscreen = MenuScreen.createWithImage(getText(0xe3), demoImage, getText(0xe1), screenWidth, screenHeight, 0, true)).parent = main_menu;
                setActiveMenu(menuscreen);
            }
            break;
        }
    }

    /**
     * In modes 3 and 4, bits 64 or 16 pass demoUrl to action(0, ...) when demoLevel is 2, and bit
     * 128 returns to the main menu. In mode 2, bits 64 or 16 start play in mode 100, and bit 128
     * exits the app.
     */
    private static void updateDemo(int m)
    {
        if(screenMode == 3 || screenMode == 4)
        {
            if(consumeKey(64) || consumeKey(16))
            {
                if(demoLevel == 2 && demoUrl != null)
                    try
                    {
                        action(0, demoUrl);
                    }
                    catch(Exception _ex) { }
            } else
            if(consumeKey(128))
                setActiveMenu(main_menu);
        } else
        if(screenMode == 2)
        {
            if(consumeKey(64) || consumeKey(16))
                activeMode = 100;
            else
            if(consumeKey(128))
                stopRunning();
        }
        if(demoMenu != null)
            demoMenu.update(m);
    }

    /**
     * Labels go on the bottom row in font 3: texts 0xe6 and 0xe7 in mode 2; in modes 3 and 4, text
     * 0xe5, plus 0xe8 only when a URL can be opened.
     */
    private static void drawDemoScreen(Graphics g)
    {
        drawRect(g, 0);
        demoMenu.paint(g, 0, 0);
        int j = screenHeight - FontRenderer.lineHeights[3] - 1;
        int k;
        int l;
        int k1;
        int l1;
        // softKeysSwapped swaps the two soft-key labels between the left and right corners.
        if(softKeysSwapped)
        {
            // 20 and 24 are the values of Graphics.TOP | LEFT and TOP | RIGHT, each paired with
            // the x of its own corner.
            k = 24;
            l = 20;
            k1 = screenWidth - 1;
            l1 = 1;
        } else
        {
            k = 20;
            l = 24;
            k1 = 1;
            l1 = screenWidth - 1;
        }
        if(screenMode == 2)
        {
            FontRenderer.draw(3, g, getText(0xe6), k1, j, k);
            FontRenderer.draw(3, g, getText(0xe7), l1, j, l);
        } else
        if(screenMode == 3 || screenMode == 4)
        {
            if(demoLevel == 2 && demoUrl != null)
                FontRenderer.draw(3, g, getText(0xe8), k1, j, k);
            FontRenderer.draw(3, g, getText(0xe5), l1, j, l);
        }
    }

    /**
     * Set while action(2) keeps returning non-zero; update retries the call each frame.
     */
    private boolean musicRetry;
    /**
     * Set from outside the loop and handled by run at the start of the next frame.
     */
    public static boolean request_pause;
    public static boolean running;
    /**
     * While true, run skips update and paint, and no music or effect starts.
     */
    public static boolean suspended;
    /**
     * Music slot of the last looping track played, or -1 before any; kept even while sound is off.
     */
    public static int loopingTrack = -1;
    public static boolean asoft_vibrate = true;
    public static boolean asoft_sound = true;
    private Level level;
    public static Display display;
    public static GameMidlet midlet;
    public static GameScreen instance;
    public static Random random = new Random();
    /**
     * Counts completed updates; its low bits time the blinking prompts.
     */
    public static int frame_id;
    private int brandStartTime;
    public static Frame uiItems[];
    /**
     * Screen state dispatched by update and paint: 0 start-up, 2 title, 3 and 40 after quitting, 4
     * pause, 5 brand splash, 10 menu, 30 demo, 100 level. 11 is tested only by handlePauseRequest.
     */
    public static int activeMode = -1;
    public static int last_activeMode;
    /**
     * 1 shows the measured frame rate text.
     */
    public static int fps_view;
    public static boolean redrawBackground;
    /**
     * -1 no overlay, 0 fading to black, 1 fading in; fade_val runs from 0 to 800, where 800 is the
     * end value of fading to black.
     */
    public static int fade_mode = -1;
    public static int fade_val = 0;
    public String fps_text;
    public static int brand_index;
    private static Frame brandImage;
    public boolean is_brand_active = false;
    public static int transitionOffsetX;
    /**
     * Holds the title bar's width, not a speed; the bar moves 10 px per paint.
     */
    public static int transitionSpeed;
    public Frame logo;
    private MenuScreen langMenu;
    private String langFiles[];
    public static boolean softKeysSwapped;
    /**
     * True while the loading screen is up; paint then draws only that screen, and update only
     * advances it.
     */
    public static boolean transitioning;
    /**
     * Set when loading ended with hints on screen; the next key closes the loading screen.
     */
    public static boolean awaitingKey;
    public static int progressBarWidth;
    /**
     * progressCurrent and progressTarget are percentages shifted left by 10, so 100% is 102400;
     * progressStep is added on each advance.
     */
    public static int progressCurrent;
    public static int progressTarget;
    public static int progressStep;
    public static String loadingHints[];
    public static MenuScreen activeMenu;
    public static MenuScreen main_menu;
    public static MenuScreen conf_menu;
    public static MenuScreen exit_menu;
    public static MenuScreen soundMenu;
    public static MenuScreen pause_menu;
    public static MenuScreen quitMenu;
    public static MenuScreen difficultyMenu;
    public static MenuScreen saveMenu;
    public static MenuScreen loadMenu;
    public static MenuScreen overwriteMenu;
    public static MenuScreen lastDialog;
    public static int selectedSlot;
    public static int menuHeight;
    public static int menuY;
    /**
     * When set, paint draws the active menu's parent, or its returnMenu, behind it during a full
     * redraw.
     */
    public static boolean drawParentMenu;
    public static String upSellUrl;
    public static int upSellMode;
    public static boolean upSellFlash;
    public static Frame upSellImage;
    private static int launchCount;
    /**
     * One summary per save slot, an empty array for an empty slot, each at most 255 bytes.
     */
    public static byte slotSummaries[][];
    public static String screenTexts[];
    /**
     * keysHeld tracks keys currently down, keysPressed presses not yet consumed, and repeatKey the
     * held key that auto-repeats (0 for none); all are bit masks from mapKey.
     */
    public static int keysHeld;
    public static int keysPressed;
    public static int repeatKey;
    public static int repeatTimer;
    public static int repeatDelay;
    public static int lastKeyCode;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    private static DataInputStream pakStream;
    /**
     * Cache of the open pak: ids holds entry ids (name hashes), pakEntries their bodies, and
     * currentPak its number or -1.
     */
    private static int ids[];
    private static byte pakEntries[][];
    private static int currentPak = -1;
    private static Player musicPlayers[];
    private static Player musicPlayer;
    /**
     * Resource ids per music slot: slot 0 is resource 5, and slots 1 to 5 are resources 0 to 4.
     */
    private static int musicResources[] = { 5, 0, 1, 2, 3, 4 };
    /**
     * Slot 5 plays once; the other slots loop.
     */
    private static boolean musicLoops[] = { true, true, true, true, true, false };
    private static int soundSlots[] = { 0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 5 };
    private static int volume = 5;
    private static Player effectPlayers[];
    private static Player effectPlayer;
    public static int effectResources[] = { -1, -1, 7, 8, 6, -1 };
    private static int screenMode;
    private static String demoUrl;
    private static Frame demoImage;
    private static MenuScreen demoMenu;
    /**
     * Non-zero enables the demo paths; 2 together with demoUrl lets the demo screens hand the URL
     * to action(0, ...).
     */
    private static int demoLevel;
}
