/*
 * Two things under one name. The static side is the engine: the worker thread's 60 ms loop and its
 * states, the keys, timers, resources, the text box and soft-key labels, Screen's own loading, pause
 * and stats screens, sound and the record store. An instance is an image that Game, BitmapFont and
 * the sprites draw.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public final class Screen {
    public static TITANS midlet;
    public static Display display;
    public static GameCanvas canvas;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * One worker thread runs the midlet's run. A null slot means it has not started yet.
     */
    public static Thread[] threads = new Thread[1];
    public static int busyCount;
    /**
     * 27 is loading, 29 the pause menu and 44 the stats screen; every other value goes to Game.
     */
    public static int screenState = 27;
    private static boolean paused;

    public static int pressCount;
    public static boolean anyKey;
    /**
     * keysHeld holds the bits down now. keysLatched holds the bits pressed since the tick began,
     * so a tap released before the tick still counts once; the latch is cleared at the end of
     * every tick.
     */
    private static int keysHeld;
    private static int keysLatched;
    /**
     * Countdown slots in ms; slot 1 times the message box.
     */
    private static int[] timers = new int[4];
    private static Random random = new Random();

    public static BitmapFont menuFont;
    public static BitmapFont hudFont;
    public static Screen cursorSprite;
    public static Screen[][] slotIcons;
    public static boolean assetsLoaded;
    public static int lowMemoryLevel;
    public static Vector tempImages;
    public static Image bgImage;
    /**
     * Cache of sprite sheets, four variants per code, at index code * 4 + variant for codes 0..40.
     */
    private static Screen[] sheets = new Screen[41 * 4];

    public static int menuTop;
    public static int savedHeight;
    public static int scrollPos;
    public static int scrollStep;
    public static int scrollMax;
    public static boolean scrollActive;
    /**
     * screenFlags[2] is true while no progress record exists.
     */
    public static boolean[] screenFlags = new boolean[3];

    private static String menuText;
    private static String menuText2;
    private static BitmapFont menuTextFont;
    private static int menuTextX;
    private static int menuTextY;
    private static char[][] boxLines;
    private static BitmapFont boxFont;
    private static boolean boxTimed;
    private static boolean boxPaged;
    private static char[][] pageLines;
    private static BitmapFont pageFont;
    private static int[] pageRect;
    private static int softkeys;
    private static String[] labels;
    private static int cursor;
    private static boolean raiseStat;
    /**
     * Four ints per saved clip, plus one per saved colour, 40 ints in all.
     */
    private static int[] clipStack = new int[40];
    private static int clipDepth;
    private static javax.microedition.media.Player sound;

    /**
     * Flags or'ed into resource ids. resource keeps only the low 16 bits for the file name.
     */
    private static final int TEXT = 0x21ff0000;
    private static final int IMAGE = 0x02000000;
    /**
     * Maps a cell's flip bits to MIDP Sprite transforms: 1 (mirror) to TRANS_MIRROR 2, 2 (upside
     * down) to TRANS_MIRROR_ROT180 1, 3 (both) to TRANS_ROT180 3.
     */
    private static final int[] TRANSFORMS = {0, 2, 1, 3, 5, 7, 4, 6};

    private Image image;
    private Image[] turned;

    public Screen(byte[] data) {
        this(Image.createImage(data, 0, data.length));
    }

    public Screen(Image image) {
        this.image = image;
    }

    /** An image that keeps ready-made copies of its first flips for drawFlipped. */
    public Screen(Image image, int cachedFlips) {
        this(image);
        this.turned = new Image[cachedFlips];
        for (int i = 0; i < cachedFlips; i++) {
            this.turned[i] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[i]);
        }
    }

    public final int getWidth() {
        return this.image.getWidth();
    }

    public final int getHeight() {
        return this.image.getHeight();
    }

    public final void paint(Graphics g, int x, int y) {
        g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void draw(Graphics g, int x, int y) {
        paint(g, x, y);
    }

    /** Draws the image with the 3 flip bits of a map cell: bit 0 mirror, bit 1 upside down, bit 2 turn. */
    public final void drawFlipped(Graphics g, int x, int y, int flips) {
        // Flips below cachedFlips use a ready-made copy; the rest are transformed at draw time.
        if (this.turned != null && flips < this.turned.length) {
            paintImage(g, this.turned[flips], x, y);
            return;
        }
        drawRegion(g, 0, 0, getWidth(), getHeight(), TRANSFORMS[flips & 7], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the part of the image from (srcX, 0), w by h, at x, y. */
    public final void drawBar(Graphics g, int srcX, int w, int h, int x, int y, int anchor) {
        // A bar of zero or negative length draws nothing.
        if (w > 0 && h > 0) {
            drawRegion(g, srcX, 0, w, h, 0, x, y, anchor);
        }
    }

    public final void drawFrame(Graphics g, int x, int y, int anchor, int transform) {
        drawRegion(g, 0, 0, getWidth(), getHeight(), transform, x, y, anchor);
    }

    public final void drawRegion(Graphics g, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(this.image, srcX, srcY, w, h, transform, x, y, anchor);
    }

    private static void paintImage(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static GameCanvas createCanvas() {
        // The size is read after GameCanvas has switched to full-screen mode in its constructor.
        display = Display.getDisplay(midlet);
        canvas = new GameCanvas();
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        return canvas;
    }

    public static void startGame() {
        // The first call starts the worker. Any later call is a resume from pause.
        if (threads[0] == null) {
            threads[0] = new Thread(midlet);
            threads[0].start();
            return;
        }
        // Back from a pause: play goes to the pause menu.
        paused = false;
        Game.pauseRequested = true;
    }

    public static void setPaused(boolean pause) {
        paused = pause;
    }

    public static void finish() {
        stopSound();
        midlet.notifyDestroyed();
    }

    public static void runLoop() {
        Game.init();
        byte[] progress = readRecord(1, 1);
        byte[] levelIndex = readRecord(0, 1);
        // With no progress record, screenFlags[2] marks that there is no save. A stored level
        // index overrides Game.level.
        screenFlags[2] = progress == null;
        if (levelIndex != null) {
            Game.level = levelIndex[0];
        }
        screenState = 27;
        while (!Game.quitRequested) {
            long start = System.currentTimeMillis();
            // While paused, nothing ticks or repaints, but the loop still sleeps, so it keeps
            // polling.
            if (!paused) {
                tick();
                canvas.repaint();
                canvas.serviceRepaints();
            }
            // Sleeps only the rest of the 60 ms: a 45 ms tick sleeps 15. A tick that runs over
            // still sleeps 1 ms.
            long wait = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException ex) {
            }
        }
    }

    /** One 60 ms step of the current state. */
    static synchronized void tick() {
        // tick and paint both lock Screen.class, so a frame is never drawn halfway through a step.
        int next;
        switch (screenState) {
            case 27:
                // Loading hands over to Game's state 100 at once and asks for no further change.
                Game.enterState(100);
                next = 0;
                break;
            case 29:
                next = pauseMenu();
                break;
            case 44:
                next = statsScreen();
                break;
            default:
                next = Game.updateState(60);
                break;
        }
        if (next != 0) {
            setState(next);
        }
        // Timer 1 runs down 60 ms per tick, so expireMessage(3000) closes the box after 50 ticks.
        if (boxTimed && timerElapsed(1, 60)) {
            // A script's message has been read: it leaves and is no longer pending.
            boxLines = null;
            boxTimed = false;
            Game.pendingMessageId = 0;
        }
        // boxPaged holds the previous tick's scrollActive, so a paged box closes one tick after
        // scrolling stops.
        if (boxPaged && !scrollActive) {
            boxLines = null;
        }
        boxPaged = scrollActive;
        keysLatched = 0;
    }

    private static void setState(int state) {
        // Flushing keeps the key that caused the change from acting again in the new state.
        flushKeys();
        switch (state) {
            case 18:
                Game.quitRequested = true;
                break;
            case 27:
                screenState = 27;
                break;
            case 29:
            case 44:
                // Stats can be raised only when coming from state 103; from any other state the
                // stats screen is view-only.
                raiseStat = screenState == 103;
                cursor = 0;
                screenState = state;
                break;
            default:
                // The kept background picture belongs to the menu screens and is dropped on
                // entering a Game state.
                bgImage = null;
                Game.enterState(state);
                break;
        }
    }

    private static int pauseMenu() {
        // The menu has two items, so up or down toggles between them. The flush makes a held key
        // toggle once.
        if (isPressed(32) || isPressed(64)) {
            cursor = 1 - cursor;
            flushKeys();
        }
        if (isPressed(0x1000000)) {
            // Fire on item 0 resumes play (101) and on item 1 quits (18). The left soft key also
            // resumes.
            return cursor == 0 ? 101 : 18;
        }
        return isPressed(0x200000) ? 101 : 0;
    }

    private static int statsScreen() {
        if (!raiseStat) {
            // The view-only screen goes back to play on fire or either soft key.
            return isPressed(0x1000000) || isPressed(0x400000) || isPressed(0x200000) ? 101 : 0;
        }
        if (isPressed(32)) {
            // The cursor wraps over the six stats: up from 0 gives (0 + 5) % 6 = 5.
            cursor = (cursor + 5) % 6;
        } else if (isPressed(64)) {
            cursor = (cursor + 1) % 6;
        }
        if (isPressed(0x1000000)) {
            byte entry = (byte) cursor;
            byte level = Game.stats.getLevel(entry);
            // A maxed stat cannot be picked while another can still rise. Once all are maxed, fire
            // only saves and goes on.
            if (level >= Game.stats.getMaxLevel(entry) && !allAtMax()) {
                return 0;
            }
            if (level < Game.stats.getMaxLevel(entry)) {
                Game.stats.setLevel(entry, (byte) (level + 1));
            }
            Game.saveGame();
            // Returns to loading (27), whose next tick enters Game state 100.
            return 27;
        }
        // Flushing every tick without fire makes each press move the cursor a single row.
        flushKeys();
        return 0;
    }

    private static boolean allAtMax() {
        for (byte i = 0; i < 6; i++) {
            if (Game.stats.getLevel(i) < Game.stats.getMaxLevel(i)) {
                return false;
            }
        }
        return true;
    }

    static void keyEvent(int keyCode, int gameAction, boolean down) {
        // Runs on the UI thread. Only the bits change here; tick reads them on the worker.
        int bit = keyBit(keyCode, gameAction);
        if (down) {
            keysHeld |= bit;
            keysLatched |= bit;
            pressCount++;
        } else {
            keysHeld &= ~bit;
        }
        anyKey = keysHeld != 0;
    }

    private static int keyBit(int keyCode, int gameAction) {
        // Keypad codes are the characters' codes per Canvas KEY_NUM*, KEY_STAR and KEY_POUND: 48
        // '0', 50 '2', 52 '4', 53 '5', 54 '6', 56 '8', 42 '*', 35 '#'. -6 and -7 are the soft-key
        // codes that the left and right labels belong to.
        switch (keyCode) {
            case -6:
                return 0x200000;
            case -7:
                return 0x400000;
            case 42:
                return 1024;
            case 35:
                return 32768;
            case 48:
                return 512;
            case 50:
                return 32;
            case 56:
                return 64;
            case 52:
                return 128;
            case 54:
                return 256;
            case 53:
                return 0x1000000;
        }
        // Other keys fall back to Canvas game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8,
        // giving the same bits as the keypad.
        switch (gameAction) {
            case 1:
                return 32;
            case 6:
                return 64;
            case 2:
                return 128;
            case 5:
                return 256;
            case 8:
                return 0x1000000;
        }
        return 0;
    }

    public static boolean isPressed(int mask) {
        return ((keysHeld | keysLatched) & mask) != 0;
    }

    public static void clearKey(int mask) {
        // Consumes a key, so it stops counting even while still held.
        keysHeld &= ~mask;
        keysLatched &= ~mask;
        anyKey = keysHeld != 0;
    }

    public static void flushKeys() {
        keysHeld = 0;
        keysLatched = 0;
        pressCount = 0;
        anyKey = false;
    }

    public static void setTimer(int slot, int ms) {
        timers[slot] = ms;
    }

    /** Runs the timer down by step ms and tells whether it has run out. */
    public static boolean timerElapsed(int slot, int step) {
        timers[slot] -= step;
        return timers[slot] <= 0;
    }

    public static void refresh() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    public static int randomRange(int min, int max) {
        // Both ends are inclusive, so (50, 100) gives one of 51 values. max <= min gives min.
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }

    /** Index of key in values, searched above low (exclusive) up to high (inclusive); -1 if absent. */
    public static int binarySearch(int[] values, int key, int low, int high) {
        // Pass low = -1 to include index 0. Searching {1, 3, 5, 7} for 5 with low -1 and high 3:
        // mid 1 (3 < 5) sets low 1, mid 2 sets high 2, the loop stops and values[2] == 5 gives 2.
        while (high - low > 1) {
            int mid = (low + high) >>> 1;
            if (values[mid] < key) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return high > low && high >= 0 && values[high] == key ? high : -1;
    }

    /** Sine of an angle in degrees, in 1/256. */
    public static int sin(int angle) {
        // The result truncates toward zero: sin(90) gives 256, sin(270) gives -256, and cos(90)
        // gives 0.
        return (int) (Math.sin(Math.toRadians(angle)) * 256);
    }

    /** Cosine of an angle in degrees, in 1/256. */
    public static int cos(int angle) {
        return (int) (Math.cos(Math.toRadians(angle)) * 256);
    }

    /** A resource is the file named by its id's index. */
    private static InputStream resource(int id) {
        // The file name is the low 16 bits of the id, so IMAGE | 397 reads "/397".
        return Screen.class.getResourceAsStream("/" + (id & 0xffff));
    }

    public static DataInputStream openStream(int id) {
        return new DataInputStream(resource(id));
    }

    public static byte[] loadBytes(int id) {
        // The buffer doubles whenever it fills: 2500 bytes grow it from 1024 to 2048 to 4096, and
        // the result is trimmed to 2500. Any failure, including a missing resource, gives null.
        try {
            InputStream in = resource(id);
            byte[] buffer = new byte[1024];
            int length = 0;
            int read;
            while ((read = in.read(buffer, length, buffer.length - length)) > 0) {
                length += read;
                if (length == buffer.length) {
                    byte[] bigger = new byte[length * 2];
                    System.arraycopy(buffer, 0, bigger, 0, length);
                    buffer = bigger;
                }
            }
            in.close();
            byte[] data = new byte[length];
            System.arraycopy(buffer, 0, data, 0, length);
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    public static Image loadImage(int id) {
        byte[] data = loadBytes(id);
        return Image.createImage(data, 0, data.length);
    }

    public static String getText(int id) {
        try {
            // Unreadable text gives an empty string.
            return new String(loadBytes(id), "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    public static int[] getIdList(int id) {
        try {
            DataInputStream in = openStream(id);
            // The format is a short count followed by that many ints. Any failure gives an empty
            // list.
            int[] ids = new int[in.readShort()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = in.readInt();
            }
            in.close();
            return ids;
        } catch (Exception ex) {
            return new int[0];
        }
    }

    public static void loadSpriteSheet(int code, int variant) {
        // Each sheet is loaded once, from id 1000 + code * 4 + variant: code 2 variant 1 reads
        // 1009.
        if (sheets[code * 4 + variant] == null) {
            sheets[code * 4 + variant] = new Screen(loadImage(IMAGE | (1000 + code * 4 + variant)));
        }
    }

    static Screen sheet(int code, int variant) {
        loadSpriteSheet(code, variant);
        return sheets[code * 4 + variant];
    }

    public static void loadAssets() {
        // A heap under 1 MiB sets lowMemoryLevel to 6.
        lowMemoryLevel = Runtime.getRuntime().totalMemory() < 1048576 ? 6 : 0;
        // Two resource ids are packed into one long: image 400 in the high 32 bits and 0x01000000
        // | 401 in the low 32 bits.
        menuFont = new BitmapFont(((long) (IMAGE | 400) << 32) | (0x01000000 | 401));
        // System font, white, small: top 24 bits set, colour in bits 16..39, size SMALL (8).
        hudFont = new BitmapFont(0xffffff0000000000L | (0xffffffL << 16) | 8);
        cursorSprite = new Screen(loadImage(IMAGE | 397));
        // Game's slot icons, loaded at the start of the level: the first one's size is every slot's.
        slotIcons = new Screen[][]{Game.iconImages};
        Game.bossBarFrame = new Screen(loadImage(IMAGE | 398));
        Game.bossBarFill = new Screen(loadImage(IMAGE | 399));
        Game.bossBarWidth = Game.bossBarFill.getWidth();
        Game.bossBarHeight = Game.bossBarFill.getHeight();
        // The menus start below one line of menuFont plus 16 px.
        menuTop = menuFont.getHeight() + 16;
        labels = new String[9];
        // The nine labels come from text ids 540..548.
        for (int i = 0; i < 9; i++) {
            labels[i] = getText(TEXT | (540 + i));
        }
        assetsLoaded = true;
    }

    public static void beginFrame(Graphics g) {
        // Every frame starts from a full-screen clip, whatever the last drawing left.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void pushClip(Graphics g) {
        // Each push must be matched by popClip. Ten pushes fill the 40 slots.
        clipStack[clipDepth++] = g.getClipX();
        clipStack[clipDepth++] = g.getClipY();
        clipStack[clipDepth++] = g.getClipWidth();
        clipStack[clipDepth++] = g.getClipHeight();
    }

    public static void popClip(Graphics g) {
        clipDepth -= 4;
        g.setClip(clipStack[clipDepth], clipStack[clipDepth + 1], clipStack[clipDepth + 2], clipStack[clipDepth + 3]);
    }

    public static void beginDraw(Graphics g) {
        pushClip(g);
        // The colour goes on top of the clip, so endDraw restores them in reverse order and must
        // pair with this.
        clipStack[clipDepth++] = g.getColor();
    }

    public static void endDraw(Graphics g) {
        g.setColor(clipStack[--clipDepth]);
        popClip(g);
    }

    public static void drawBackground(Graphics g, int color) {
        // A kept picture, when there is one, replaces the plain colour fill.
        if (bgImage != null) {
            paintImage(g, bgImage, 0, 0);
            return;
        }
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static int textWidth(BitmapFont font, String text) {
        return font.getStringWidth(text);
    }

    /** Keeps a one-line text (and an optional second line) centred in the box x..x+w at height y. */
    public static void drawMenuText(String text, String text2, BitmapFont font, int x, int y, int w, int textW, int vcentre) {
        menuText = text;
        menuText2 = text2;
        menuTextFont = font;
        // The text is centred horizontally: x 0, w 176 and textW 60 give 58. With vcentre 1 it is
        // raised by half a line.
        menuTextX = x + (w - textW) / 2;
        menuTextY = vcentre == 1 ? y - font.getHeight() / 2 : y;
    }

    /** A message in the text box, paged by scrollPos and scrollStep, until cleared or closed. */
    public static void showMessage(String text, BitmapFont font) {
        boxFont = font;
        // wrapText lays out three rows: row 0 holds the characters, row 1 each line's start and
        // row 2 each line's length. The line count is the length of row 1.
        boxLines = font.wrapText(text, screenWidth - 16);
        scrollPos = 0;
        scrollStep = 3;
        // The box shows three lines, and scrollMax is never below that.
        scrollMax = Math.max(boxLines[1].length, scrollStep);
        boxTimed = false;
    }

    /** The message box leaves by itself after ms. */
    public static void expireMessage(int ms) {
        // This must follow showMessage, which resets boxTimed.
        boxTimed = true;
        setTimer(1, ms);
    }

    public static void drawWrappedText(String text, BitmapFont font, int x, int y, int w, int h) {
        pageFont = font;
        pageLines = font.wrapText(text, w);
        // paintTexts shows as many lines as the height h holds.
        pageRect = new int[]{x, y, w, h};
    }

    public static void clearTexts() {
        menuText = null;
        menuText2 = null;
        boxLines = null;
        pageLines = null;
    }

    public static void drawMessage(Graphics g, String text) {
        menuFont.drawString(g, text, screenWidth / 2, 8, Graphics.HCENTER | Graphics.TOP);
    }

    public static void setSoftkeys(int mask) {
        softkeys = mask;
    }

    /** Draws the current screenState once into the kept picture. */
    public static void renderState() {
        // Paints the present state into one reused off-screen image, for later drawBackground
        // calls.
        if (bgImage == null) {
            bgImage = Image.createImage(screenWidth, screenHeight);
        }
        Image kept = bgImage;
        // bgImage is set to null during the paint, so drawBackground fills with colour instead of
        // drawing the image onto itself.
        bgImage = null;
        paint(kept.getGraphics());
        bgImage = kept;
    }

    static synchronized void paint(Graphics g) {
        beginFrame(g);
        switch (screenState) {
            case 27:
                paintLoading(g);
                break;
            case 29:
                paintPause(g);
                break;
            case 44:
                paintStats(g);
                break;
            default:
                Game.drawScene(g);
                // The scene may leave its own clip, so it is reset before the texts and soft keys.
                beginFrame(g);
                paintTexts(g);
                paintSoftkeys(g);
                break;
        }
    }

    private static void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int w = screenWidth - 40;
        g.setColor(0xffffff);
        g.drawRect(20, screenHeight / 2, w, 6);
        // The bar fills initStep percent: screenWidth 176 gives w 136, and 50 fills 68 px.
        g.fillRect(20, screenHeight / 2, w * Game.initStep / 100, 6);
        if (assetsLoaded) {
            hudFont.drawString(g, labels[4], screenWidth / 2, screenHeight / 2 + 12, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void paintTexts(Graphics g) {
        if (menuText != null) {
            menuTextFont.drawString(g, menuText, menuTextX, menuTextY, Graphics.TOP | Graphics.LEFT);
            if (menuText2 != null) {
                menuTextFont.drawString(g, menuText2, screenWidth / 2, menuTextY + menuTextFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
            }
        }
        if (boxLines != null) {
            int lineHeight = boxFont.getHeight();
            g.setColor(0x202040);
            // The box is as tall as scrollStep lines plus an 8 px margin.
            g.fillRect(4, 24, screenWidth - 8, lineHeight * scrollStep + 8);
            g.setColor(0xffffff);
            g.drawRect(4, 24, screenWidth - 9, lineHeight * scrollStep + 7);
            drawLines(g, boxLines, boxFont, scrollPos, scrollStep, 8, 28);
        }
        if (pageLines != null) {
            drawLines(g, pageLines, pageFont, 0, pageRect[3] / pageFont.getHeight(), pageRect[0], pageRect[1]);
        }
    }

    private static void drawLines(Graphics g, char[][] lines, BitmapFont font, int first, int count, int x, int y) {
        // Lines of zero length are skipped but still take their row. Negative indexes are skipped
        // too.
        for (int i = first; i < first + count && i < lines[1].length; i++) {
            if (i >= 0 && lines[2][i] > 0) {
                font.drawChars(g, lines[0], lines[1][i], lines[2][i], x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.TOP | Graphics.LEFT);
            }
            y += font.getHeight();
        }
    }

    private static void paintSoftkeys(Graphics g) {
        int bottom = screenHeight - 2;
        // Bit 2 wins over bit 8 for the left label, bit 16 sets the right label and bit 1 the
        // centre label.
        if ((softkeys & 2) != 0 || (softkeys & 8) != 0) {
            hudFont.drawString(g, labels[(softkeys & 2) != 0 ? 1 : 2], 2, bottom, Graphics.BOTTOM | Graphics.LEFT);
        }
        if ((softkeys & 16) != 0) {
            hudFont.drawString(g, labels[3], screenWidth - 2, bottom, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if ((softkeys & 1) != 0) {
            // Above the skill slots, where the level is shown.
            int y = screenState == 102 || screenState == 105 ? bottom : bottom - 24;
            hudFont.drawString(g, labels[0], screenWidth / 2, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static void paintPause(Graphics g) {
        drawBackground(g, 0);
        // Items are spaced by savedHeight + 6, and the two items sit around the vertical centre
        // under the title band.
        int itemHeight = savedHeight + 6;
        int top = screenHeight / 2 - itemHeight;
        g.setColor(0x202040);
        g.fillRect(20, top - menuTop, screenWidth - 40, menuTop + 2 * itemHeight + 8);
        menuFont.drawString(g, labels[7], screenWidth / 2, top - menuTop + 6, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < 2; i++) {
            int y = top + i * itemHeight;
            if (i == cursor) {
                cursorSprite.draw(g, 30, y);
            }
            menuFont.drawString(g, labels[i == 0 ? 5 : 1], 44, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void paintStats(Graphics g) {
        drawBackground(g, 0);
        g.setColor(0x202040);
        g.fillRect(10, 10, screenWidth - 20, screenHeight - 40);
        drawMessage(g, labels[raiseStat ? 6 : 3]);
        int rowHeight = Math.max(hudFont.getHeight(), cursorSprite.getHeight()) + 4;
        for (byte i = 0; i < 6; i++) {
            int y = menuTop + i * rowHeight;
            if (raiseStat && i == cursor) {
                cursorSprite.draw(g, 14, y);
            }
            hudFont.drawString(g, Game.stats.entries[i].name, 26, y, Graphics.TOP | Graphics.LEFT);
            byte level = Game.stats.getLevel(i);
            // A maxed stat shows labels[8]; otherwise the level over the maximum, e.g. "2/3".
            String value = level >= Game.stats.getMaxLevel(i) ? labels[8] : level + "/" + Game.stats.getMaxLevel(i);
            hudFont.drawString(g, value, screenWidth - 16, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public static void playSound(int id, boolean loop) {
        try {
            // Each call creates a new player. A loop count of -1 loops until stopped.
            sound = Manager.createPlayer(resource(id), "audio/x-wav");
            sound.setLoopCount(loop ? -1 : 1);
            sound.start();
        } catch (Throwable ex) {
            // No sound device: the game goes on silent.
            sound = null;
        }
    }

    public static void stopSound() {
        if (sound != null) {
            try {
                sound.close();
            } catch (Throwable ex) {
            }
            sound = null;
        }
    }

    /** Store 0 holds the level to start at, store 1 the progress record. */
    private static String storeName(int store) {
        // Stores are named "TITANS0" and "TITANS1".
        return "TITANS" + store;
    }

    public static boolean hasSave(int store) {
        // listRecordStores gives null when there are no stores.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(storeName(store))) {
                return true;
            }
        }
        return false;
    }

    public static void initStorage() {
        // Writes the level into store 0 and only creates store 1, without a record.
        writeRecord(0, 1, new byte[]{(byte) Game.level});
        writeRecord(1, 0, null);
    }

    /** The record of a store, or null when it is missing. */
    public static byte[] readRecord(int store, int record) {
        try {
            // Opens without creating, so a missing store throws and gives null. The store is
            // closed even when reading fails.
            RecordStore rs = RecordStore.openRecordStore(storeName(store), false);
            try {
                return rs.getRecord(record);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /** Writes the record of a store, making both as needed; record 0 or no data only makes the store. */
    public static void writeRecord(int store, int record, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName(store), true);
            if (data != null && record > 0) {
                // RMS record ids start at 1, so empty records are added until the asked id exists:
                // record 1 on a new store adds one, then sets it.
                while (rs.getNumRecords() < record) {
                    rs.addRecord(new byte[0], 0, 0);
                }
                rs.setRecord(record, data, 0, data.length);
                if (store == 1) {
                    // Once progress is stored, the save counts as existing.
                    screenFlags[2] = false;
                }
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public static void setLevelIndex(int level) {
        // The level is written only when store 0 already exists.
        if (hasSave(0)) {
            writeRecord(0, 1, new byte[]{(byte) level});
        }
    }

    public static int readScore(byte[] bytes) {
        // Bytes 1..4 hold the score big-endian, as writeProgress stores it: 1000 is 0, 0, 3, 0xE8.
        return (bytes[1] & 0xff) << 24 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 8 | (bytes[4] & 0xff);
    }

    public static void writeProgress(byte[] bytes, int score) {
        bytes[1] = (byte) (score >> 24);
        bytes[2] = (byte) (score >> 16);
        bytes[3] = (byte) (score >> 8);
        bytes[4] = (byte) score;
    }

    public static int readShort(byte[] bytes, int offset) {
        // Reads a signed big-endian 16-bit value: 0xFF, 0xFE gives -2.
        return (short) ((bytes[offset] << 8) | (bytes[offset + 1] & 0xff));
    }
}
