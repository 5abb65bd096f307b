/*
 * Plays the real MIDlet by keys: starts a game from the main menu, swims, eats food placed on the
 * cell, pauses and resumes, then hides and returns to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest
{
    @Test
    public void aGameStartsTheCellSwimsEatsAndPauses() throws Exception
    {
        GameEngine game = Host.atMainMenu();
        game.menu.selected = 0;
        Host.press(-5);
        assertEquals(GameEngine.PLAY, game.state);
        Creature cell = game.player;
        int startY = cell.position.y;
        game.keyPressed(-1);
        Host.frames(20);
        game.keyReleased(-1);
        // The cell starts at the world's centre x, WORLD / 2 in 8.8, so a change in either
        // coordinate counts as a move.
        assertTrue(cell.position.y != startY || cell.position.x != (GameEngine.WORLD / 2 << 8));
        int size = cell.size;
        Creature food = new Creature(game, 1, cell.position.x >> 8, cell.position.y >> 8);
        game.creatures.addElement(food);
        Host.frames(3);
        assertTrue(food.dead);
        assertFalse(game.creatures.contains(food));
        assertEquals(size + 1, cell.size);
        assertTrue(game.targets[0] >= 10);
        Host.press(-7);
        assertSame(game.menus[1], game.menu);
        long time = game.time;
        Host.frames(5);
        // Time stays frozen while menus[1] is shown.
        assertEquals(time, game.time);
        Host.press(-5);
        assertEquals(GameEngine.PLAY, game.state);
        // Hiding the canvas during play opens menus[1].
        game.hideNotify();
        assertSame(game.menus[1], game.menu);
        game.menu.selected = 4;
        Host.press(-5);
        assertSame(game.menus[4], game.menu);
    }
}
