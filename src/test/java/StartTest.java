/*
 * Boots the MIDlet, checks that the picture screen came first, then moves the main-menu selection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startShowsThePictureThenTheMainMenuWhoseQuitEndsTheMidlet() throws Exception
    {
        GameEngine game = Host.atMainMenu();
        assertSame(game.menus[0], Host.firstMenu);
        assertSame(game.menus[4], game.menu);
        assertEquals(0, game.menu.selected);
        Host.press(-2);
        assertEquals(1, game.menu.selected);
        // Two upward presses from item 1 land on 5, wrapping past the top.
        Host.press(-1);
        Host.press(-1);
        assertEquals(5, game.menu.selected);
        // Choosing item 5 stops the engine and clears Spore.gameEngine.
        Host.press(-5);
        assertFalse(game.running);
        assertNull(Spore.gameEngine);
    }
}
