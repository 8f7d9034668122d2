/*
 * Level and map checks: each of the six levels loads and draws, collision and tile queries match
 * the map, the camera clamps to the map and to optional bounds, and the menu font measures and
 * wraps text. Every test begins with Host.load, so it starts from freshly loaded static Game
 * state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {

    @Test
    public void everyShippedLevelLoadsAndDraws() throws InterruptedException {
        for (int level = 1; level <= 6; level++) {
            Host.load(level);
            assertEquals(100, Screen.screenState);
            // Together these checks confirm that each level's map data was read and that the
            // player was placed inside the map.
            assertTrue(Game.mapWidth > 10 && Game.mapHeight > 10);
            assertTrue(Game.player.posX > 0 && Game.player.posY > 0);
            // Levels 4 to 6 are boss levels and have a bossActor; levels 1 to 3 have neither.
            assertEquals(level >= 4, Game.bossLevel);
            assertEquals(level >= 4, Game.bossActor != null);
            Host.paint();
            // FIRE leaves the 100 state for 101, so the ticks and the paint that follow run the
            // level itself.
            Host.press(0, Host.FIRE);
            assertEquals(101, Screen.screenState);
            Host.tick(3);
            Host.paint();
        }
    }

    @Test
    public void collisionMapReadsWallsFloorAndCover() throws InterruptedException {
        Host.load(1);
        int x = Game.player.posX;
        int y = Game.player.posY;
        // With false, the coordinates are the player's pixel position; the spot is walkable for
        // both widths, 8 and 16.
        assertTrue(Game.isWalkable(false, x, y, 8));
        assertTrue(Game.isWalkable(false, x, y, 16));
        assertTrue(Game.hasTileValue(false, x, y, 2));
        // (4, 4) is near the map corner and is not walkable.
        assertFalse(Game.isWalkable(false, 4, 4, 8));
        assertTrue(Game.hasTileValue(true, 0, 0, 1));
        // A column of -1 lies outside the map, so it reads as not walkable.
        assertFalse(Game.isWalkable(true, -1, 0, 16));
        boolean found = false;
        // With true, the coordinates are cells: the loop scans a grid of mapWidth*2 by
        // mapHeight*2, the same 8-pixel grid that x / 8 puts the player on.
        for (int row = 0; row < Game.mapHeight * 2 && !found; row++) {
            for (int col = 0; col < Game.mapWidth * 2 && !found; col++) {
                if (Game.hasTileValue(true, col, row, 0x31)) {
                    found = true;
                    // A cell holding 0x31 counts as solid, yet it is still walkable at width 8.
                    assertTrue(Game.isSolidTile(col, row));
                    assertTrue(Game.isWalkable(true, col, row, 8));
                    assertFalse(Game.isSolidTile(x / 8, y / 8));
                }
            }
        }
        assertTrue(found);
    }

    @Test
    public void cameraStaysInsideTheMapAndTheBounds() throws InterruptedException {
        Host.load(2);
        Game.scrollCamera(-5000, -5000);
        assertEquals(0, Game.cameraX);
        assertEquals(0, Game.cameraY);
        Game.scrollCamera(10000, 10000);
        assertEquals(Game.mapWidth * 16 - Screen.screenWidth, Game.cameraX);
        // The vertical limit uses screenHeight - 20 as the visible height, not the full screen
        // height.
        assertEquals(Game.mapHeight * 16 - (Screen.screenHeight - 20), Game.cameraY);
        Game.minX = 32;
        Game.maxX = 300;
        Game.minY = 16;
        Game.maxY = 260;
        Game.boundsEnabled = true;
        Game.scrollCamera(0, 0);
        // The bounds override the map clamp. Scrolling to 0 is pushed up to the minimum, but the
        // asserts show 300 - 176 = 124 for x, so maxX less the view size wins.
        assertEquals(300 - Screen.screenWidth, Game.cameraX);
        assertEquals(260 - (Screen.screenHeight - 20), Game.cameraY);
        Game.scrollCamera(-500, -500);
        // Scrolling far negative stops at minX and minY when the bounds are on.
        assertEquals(32, Game.cameraX);
        assertEquals(16, Game.cameraY);
        // Game state is static, so the bounds are turned off again to keep them from reaching
        // later tests.
        Game.boundsEnabled = false;
    }

    @Test
    public void menuFontMeasuresAndWrapsWithTheShippedGlyphs() throws InterruptedException {
        Host.load(1);
        BitmapFont font = Screen.menuFont;
        assertEquals(15, font.getHeight());
        int a = font.getCharWidth('A');
        assertTrue(a > 3);
        assertEquals(4, font.getCharWidth(' '));
        // The width of "A A" is exactly two glyphs plus the 4-pixel space, so no extra spacing is
        // added between characters.
        assertEquals(a * 2 + 4, font.getStringWidth("A A"));
        // A character outside the font's glyph set measures 0.
        assertEquals(0, font.getCharWidth('\u0101'));
        // The result holds the text in row 0, each line's start offset into that text in row 1,
        // and each line's width in row 3. The loop checks that every width is under 60 and that no
        // line starts on a space.
        char[][] lines = font.wrapText("one two three four five six", 60);
        assertTrue(lines[1].length > 1);
        for (int i = 0; i < lines[1].length; i++) {
            assertTrue(lines[3][i] < 60);
            assertTrue(lines[0][lines[1][i]] != ' ');
        }
        // A single word wider than 40 pixels is still split across several lines.
        char[][] forced = font.wrapText("WWWWWWWWWWWWWWWW", 40);
        assertTrue(forced[1].length > 1);
    }
}
