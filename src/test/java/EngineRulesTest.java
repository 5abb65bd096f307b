/*
 * Checks core engine rules on an engine built with a null argument, after Host.start has booted
 * the MIDlet once in the headless emulator. Each test drives one piece directly: text wrapping in
 * a menu list, a sprite header read from the data file, palette recolouring, drawing a frame
 * turned a quarter, and creature movement with the angle and square-root maths.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

// The rules the core rests on, through the first commit's classes and an engine no thread runs.
public class EngineRulesTest
{
    GameEngine world;

    @Before
    public void setUp() throws Exception
    {
        // Host keeps its engine in a static field, so only the first call boots the emulator and
        // every test shares it.
        Host.start();
        world = new GameEngine(null);
    }

    @Test
    public void aMenuListWrapsALongTextIntoLinesThatFitAndScrollsThem()
    {
        MenuList help = new MenuList(world, 16, 45, 6, 4, 0);
        // The same label is wrapped to the same 106-pixel width the menu uses, so its line count
        // can be compared with the menu's item count.
        char lines[] = world.wrapText(world.labels[45], 106);
        assertTrue(help.itemCount > 12);
        // One menu item per wrapped line: total text height divided by the line height.
        assertEquals(world.measureText(lines) / world.lineHeight, help.itemCount);
        for(int start = 0; start < lines.length; start++)
        {
            // A line starts at index 0 or right after a newline, and only those starts are
            // measured.
            if(start == 0 || lines[start - 1] == '\n')
            {
                assertTrue(world.measureFrom(lines, start) <= 106);
            }
        }
        // fill puts its second argument into the label's placeholder.
        assertEquals("Press OK", GameEngine.fill(world.labels[64], "OK"));
    }

    @Test
    public void aSpriteSheetReadsItsHeaderFromTheDataFile()
    {
        SpriteSheet jaw = new SpriteSheet(14, GameEngine.headerAt(14), -1);
        assertEquals(10, jaw.width);
        assertEquals(8, jaw.height);
        assertEquals(3, jaw.frameCount);
        assertEquals(4, jaw.orientationCount);
        assertEquals(20, jaw.offsetX[1][2]);
        assertEquals(8, jaw.offsetY[1][2]);
        // The image is 30 wide, three frames of width 10.
        assertEquals(30, jaw.image.getWidth());
    }

    @Test
    public void aSpriteIsRecolouredByItsPalette()
    {
        // Checks palettes 0, 5 and 10.
        for(int color = 0; color < 11; color += 5)
        {
            Image image = GameEngine.loadImageWithPalette(13, -1, GameEngine.palettes[color]);
            int pixel[] = new int[1];
            image.getRGB(pixel, 0, 1, 3, 3, 1, 1);
            // Pixel (3, 3) must carry palette entry 5, with alpha masked off.
            assertEquals(GameEngine.palettes[color][5], pixel[0] & 0xffffff);
        }
    }

    @Test
    public void aTurnedFrameIsDrawnWhereItsPixelsBelong()
    {
        SpriteSheet jaw = new SpriteSheet(14, GameEngine.headerAt(14), -1);
        // frame 0 of orientation 0 is 10 wide and 8 high: mark its top left pixel
        jaw.image = Image.createImage(30, 32);
        Graphics g = jaw.image.getGraphics();
        g.setColor(0x0000ff);
        g.fillRect(0, 0, 30, 32);
        g.setColor(0xff0000);
        g.fillRect(0, 0, 1, 1);
        Image screen = Image.createImage(40, 40);
        g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        // orientation 4 is orientation 0 turned a quarter clockwise: 8 wide, 10 high
        new SpriteAnimation(jaw).paint(g, 10, 10, 0, 4, 0);
        // Turned clockwise, the source's top-left pixel lands at the top-right of the 8 by 10 area
        // drawn at (10, 10): x is 10 + 8 - 1 = 17, y is 10.
        assertEquals(0xff0000, pixel(screen, 17, 10));
        assertEquals(0x0000ff, pixel(screen, 10, 10));
        assertEquals(0x0000ff, pixel(screen, 10, 19));
        // The turned frame covers x 10 to 17 and y 10 to 19, so x 18 and y 20 stay black.
        assertEquals(0, pixel(screen, 18, 10));
        assertEquals(0, pixel(screen, 10, 20));
    }

    private static int pixel(Image image, int x, int y)
    {
        int pixel[] = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Masks off alpha so pixels compare against 24-bit colours.
        return pixel[0] & 0xffffff;
    }

    @Test
    public void aCreatureMovesAlongItsAngle()
    {
        Creature cell = new Creature(world, 0, 100, 100);
        cell.angle = cell.moveAngle = 64;
        // 512 is 2 pixels in 8.8 fixed point.
        cell.speed = 512;
        cell.update(1);
        // After one update at angle 64, x is unchanged and y grows by exactly the speed.
        assertEquals(100 << 8, cell.position.x);
        assertEquals((100 << 8) + 512, cell.position.y);
        // The diagonal to (10, 10) gives 32, half of 64.
        assertEquals(32, GameEngine.angleTo(new Point(0, 0), new Point(10, 10)));
        // The root comes back in 8.8 fixed point: 5 << 8.
        assertEquals(5 << 8, GameEngine.sqrt(25));
    }
}
