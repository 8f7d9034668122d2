/*
 * Tests BitmapFont inside the emulator that Host.start brings up once. Each test builds the same
 * shadowed font. The first test counts pixels of the font colour, first for plain text and then
 * for a line drawn while Screen.lowMemoryLevel is raised. The second wraps text at a width just
 * short of the whole string and checks two entries of the result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FontTest {
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    /** A small system font in colour 0x336699, shadowed. */
    private static BitmapFont shadowedFont() throws InterruptedException {
        Host.start();
        // The colour 0x336699 is shifted 16 bits up into the descriptor, between the all-ones top
        // bytes and the low flag bits.
        return new BitmapFont(0xffffff0000000000L | (0x336699L << 16) | 0x80 | 8);
    }

    private static int pixels(Image image, int rgb) {
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int count = 0;
        for (int i = 0; i < argb.length; i++) {
            // The alpha byte is masked off, so a pixel counts whatever its opacity, but only with
            // exactly this RGB; pixels of any other colour are not counted.
            count += (argb[i] & 0xffffff) == rgb ? 1 : 0;
        }
        return count;
    }

    @Test
    public void textIsDrawnInTheFontColourAndALineIsTestedAtItsOffset() throws InterruptedException {
        BitmapFont font = shadowedFont();
        Image image = Image.createImage(40, 20);
        font.drawString(image.getGraphics(), "", 0, 0, TOP_LEFT);
        font.drawString(image.getGraphics(), "Go", 0, 0, TOP_LEFT);
        assertTrue(pixels(image, 0x336699) > 0);
        // On a low-memory phone a line that begins with code 3 is skipped, and only such a line.
        Screen.lowMemoryLevel = 6;
        try {
            image = Image.createImage(40, 20);
            Graphics g = image.getGraphics();
            // Code 3 starts the first line, so on a low-memory phone that line is skipped, and the
            // colour pixels asserted next must come from what follows it.
            font.drawChars(g, new char[]{3, 'a', ' ', 'b'}, 2, 2, 0, 0, 0, 0, 40, 20, TOP_LEFT);
            assertTrue(pixels(image, 0x336699) > 0);
        } finally {
            // lowMemoryLevel is static, so it is put back even when an assertion fails, or later
            // tests would draw as on a low-memory phone.
            Screen.lowMemoryLevel = 0;
        }
    }

    @Test
    public void aWrappedLineIsAsWideAsTheTextItKeeps() throws InterruptedException {
        BitmapFont font = shadowedFont();
        // The width limit is that of "aa bbb", one character short of the text, so "bbbb" cannot
        // share the first line and the text wraps after "aa".
        char[][] lines = font.wrapText("aa bbbb", font.getCharsWidth("aa bbb".toCharArray()));
        assertEquals(2, lines[2][0]);
        assertEquals(font.getCharsWidth("aa".toCharArray()), lines[3][0]);
    }
}
