/*
 * Checks movement on a new game with every monster removed by Emu.noMonsters: walking and running,
 * the camera and minimap, wall stops and corner sliding, tile reloading, and empty-cell rendering.
 * Another test builds its own map to check the collision codes TileMap.getCollision reads from the
 * data layer. Positions are read from hero.data[8] and data[9], the x and y that setPosition
 * writes. Distances are counted in pixels over frames that Emu.hold runs while the loop is
 * stopped.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Walking, running, collision, the edge slide and the camera. */
public class ExploreTest {
    /** A new game with no monster to get in the way. */
    private static Hero field() throws Exception {
        Emu.newGame();
        Emu.noMonsters();
        return Game.hero;
    }

    @Test
    public void theHeroWalksRunsAndTheCameraFollows() throws Exception {
        Hero hero = field();
        Emu.run(1);
        // -4 is the right key. Ten frames of it must move the hero at least 20 pixels and set
        // data[15] to 1, which the test reads as facing right.
        short x = hero.data[8];
        Emu.hold(-4, 10);
        assertEquals("faces right", 1, hero.data[15]);
        assertTrue("walked", hero.data[8] >= x + 20);
        x = hero.data[8];
        // A double tap that is held runs: state 9, faster than walking.
        Emu.press(-4);
        Emu.run(2);
        Emu.hold(-4, 10);
        assertTrue("ran", hero.data[8] >= x + 45);
        // Sixty more frames carry the hero far enough that the camera follows, keeping the hero
        // 200 pixels from the left edge, half the 400-pixel screen.
        Emu.hold(-4, 60);
        assertEquals(hero.data[8] - 200, Game.cameraX);
        TileMap map = TileMap.current;
        // The minimap is indexed one pixel per tile, so the hero's pixel is its position divided
        // by the tile size. 0x505050 is the wall at the corner and 0x2e7d32 is the floor under the
        // hero.
        assertEquals("minimap: the border wall", 0x505050, Emu.pixel(Game.minimap, 0, 0));
        assertEquals("minimap: the hero's floor", 0x2e7d32, Emu.pixel(Game.minimap, hero.data[8] / map.tileWidth, hero.data[9] / map.tileHeight));
    }

    @Test
    public void wallsStopTheHeroAndItSlidesPastAnEdge() throws Exception {
        Hero hero = field();
        // Eighty frames to the left are enough to reach the border, and the hero must rest at
        // exactly x = 16.
        Emu.hold(-3, 80);
        assertEquals("stops at the border wall's edge", 16, hero.data[8]);
        // Just right of a rock's left edge, walking up: blocked, it slides left round the corner.
        hero.setPosition((short)738, (short)175);
        Emu.hold(-1, 30);
        assertTrue(hero.data[8] < 736);
        assertTrue(hero.data[9] < 150);
    }

    @Test
    public void tilesLoadAgainAfterARefreshAndAnEmptyCellShowsNoOldTile() throws Exception {
        field();
        TileMap map = TileMap.current;
        // The tile images must come back after refreshTiles followed by loadMap(0). Tile.image is
        // private, so reflection reads it.
        map.refreshTiles();
        map.loadMap((byte)0);
        java.lang.reflect.Field image = Tile.class.getDeclaredField("image");
        image.setAccessible(true);
        assertNotNull("loaded again", image.get(TileMap.tiles[0]));
        Image screen = Image.createImage(400, 225);
        TileMap.render(screen.getGraphics(), 0, 0);
        // Pixel (56, 40) is the centre of the cell in column 3, row 2: 3 * 16 + 8 and 2 * 16 + 8.
        // It is drawn first. Once that mapLayer entry is -1 and the map is marked dirty, the pixel
        // must render as 0 with nothing left of the earlier tile.
        assertNotEquals(0, Emu.pixel(screen, 3 * 16 + 8, 2 * 16 + 8));
        map.mapLayer[2 * map.width + 3] = -1;
        TileMap.markDirty();
        TileMap.render(screen.getGraphics(), 0, 0);
        assertEquals("the empty cell", 0, Emu.pixel(screen, 3 * 16 + 8, 2 * 16 + 8));
    }

    @Test
    public void collisionCodesOfTheDataLayer() {
        // A 2 x 2 map of 16-pixel tiles replaces TileMap.current and is restored in finally, so
        // later tests see the real map again.
        TileMap saved = TileMap.current;
        TileMap map = new TileMap();
        map.width = 2;
        map.height = 2;
        map.tileWidth = map.tileHeight = 16;
        map.mapLayer = new byte[4];
        map.dataLayer = new byte[]{0, 1, 2, 7};
        TileMap.current = map;
        try {
            // The data values 0, 1, 2 and 7 in row order give collision codes 0, 3, 1 and 4. For
            // example, (20, 5) is cell 1, value 1, code 3. y = 40 is row 2, off the map, and reads
            // as 3.
            assertEquals(0, TileMap.getCollision((short)5, (short)5));
            assertEquals(3, TileMap.getCollision((short)20, (short)5));
            assertEquals(1, TileMap.getCollision((short)5, (short)20));
            assertEquals(4, TileMap.getCollision((short)20, (short)20));
            assertEquals("outside the map", 3, TileMap.getCollision((short)5, (short)40));
            // setLayerDataAt on layer 2 at cell (1, 1) returns 3 and writes 1 in place of 7. That
            // cell then reads 3, like cell 1.
            assertEquals("the data layer takes a cell", 3, TileMap.setLayerDataAt((byte)2, 1, 1, (byte)1));
            assertEquals(3, TileMap.getCollision((short)20, (short)20));
        } finally {
            TileMap.current = saved;
        }
    }
}
