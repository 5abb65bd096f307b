/*
 * Checks play rules on an unthreaded engine after newGame, with the player's cell taken from
 * world.player. add builds a creature of a given type dx pixels to the right of the cell and puts
 * it in the world. The tests cover sensing and biting, the cell's own bite, kills and score,
 * losing a level or the game, a timed ability, and picking parts through the level-up menus.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

// The rules play rests on, in an engine that no thread runs.
public class PlayRulesTest
{
    GameEngine world;
    Creature cell;

    @Before
    public void setUp() throws Exception
    {
        Host.start();
        world = new GameEngine(null);
        world.newGame();
        cell = world.player;
    }

    private Creature add(int type, int dx)
    {
        // Positions are 8.8 fixed point, so >> 8 gives the whole pixels the constructor takes.
        Creature c = new Creature(world, type, (cell.position.x >> 8) + dx, cell.position.y >> 8);
        world.creatures.addElement(c);
        return c;
    }

    @Test
    public void creaturesSenseInRangeAndBiteOnContact()
    {
        // 150 pixels away the creature is expected to sense nothing, while the one 8 away targets
        // the cell and bites in the same step.
        Creature far = add(3, 150);
        Creature hunter = add(2, 8);
        int health = world.playerHealth;
        world.step();
        assertSame(cell, hunter.target);
        assertNull(far.target);
        // One bite costs stats[2][2] health and is also counted in targets[1].
        assertEquals(health - GameEngine.stats[2][2], world.playerHealth);
        assertEquals(GameEngine.stats[2][2], world.targets[1]);
        // bites wait for the cooldown
        health = world.playerHealth;
        world.step();
        assertEquals(health, world.playerHealth);
    }

    @Test
    public void theCellBitesOnlyWithABitingPart()
    {
        Creature prey = add(4, 0);
        // With no biting part, contact alone leaves the prey unhurt.
        world.step();
        assertFalse(prey.hurt);
        cell.addLinkedPart(0, 2, 0, 0);
        // Puts the prey back on the cell so the second step starts in contact.
        prey.position = cell.position.copy();
        world.step();
        assertTrue(prey.hurt);
        // The bite sets a cooldown timer past the current time.
        assertTrue(cell.timers[6] > world.time);
    }

    @Test
    public void aKillScattersChunksAndAddsScore()
    {
        Creature prey = add(16, 60);
        int before = world.creatures.size();
        prey.takeDamage(1000);
        // Expected chunks: size / 11 clamped to 1..7; size 40 gives 3.
        int pieces = Math.min(7, Math.max(1, prey.size / 11));
        assertTrue(prey.dead);
        assertEquals(before + pieces, world.creatures.size());
        assertEquals(1, ((Creature)world.creatures.lastElement()).type);
        // Score is one stats[0][4] per chunk.
        assertEquals(pieces * GameEngine.stats[0][4], world.targets[0]);
        world.step();
        // The dead prey is removed only on the following step.
        assertFalse(world.creatures.contains(prey));
    }

    @Test
    public void aLevelIsLostWhenHealthRunsOutAndTheGameAtTheLowest()
    {
        // At level 1 with health 1, damage 3 drops the cell to level 0, size 17 and health 8, and
        // play goes on.
        world.level = 1;
        cell.size = 24;
        world.playerHealth = 1;
        cell.takeDamage(3);
        assertEquals(0, world.level);
        assertEquals(17, cell.size);
        assertEquals(8, world.playerHealth);
        assertEquals(GameEngine.PLAY, world.state);
        world.time += 1001;
        world.playerHealth = 1;
        int total = world.totals[3];
        cell.takeDamage(3);
        // At level 0 the same loss ends the game on the results screen.
        assertSame(world.menus[2], world.menu);
        Image screen = Image.createImage(128, 160);
        // The results count up over paints, so paint up to 30 times until totals[3] moves.
        for(int i = 0; i < 30 && world.totals[3] == total; i++)
        {
            world.menu.paint(screen.getGraphics());
        }
        assertEquals(0, world.targets[2]);
        assertEquals(total + 1, world.totals[3]);
    }

    @Test
    public void anAbilityLastsThreeSecondsThenWaits()
    {
        // Part mode 32 and flag 32 give the cell an ability that input 16 switches on.
        cell.addLinkedPart(1, 32, 0, 0);
        cell.flags |= 32;
        world.play(16);
        assertTrue(cell.hasFlag(32));
        assertEquals(0, cell.bonus);
        // After 3001 the ability ends and grants stats[0][4] as bonus; pressing 16 again does not
        // restart it.
        world.time += 3001;
        world.play(0);
        assertFalse(cell.active);
        assertEquals(GameEngine.stats[0][4], cell.bonus);
        world.play(16);
        assertFalse(cell.active);
    }

    @Test
    public void aPickedPartJoinsThePartsInDrawingOrder()
    {
        // A level-up opens menus[7] with 12 icons; picking 4 leads to menus[8], whose pick 2 sets
        // the colour and returns to play.
        world.addLevel(1);
        assertSame(world.menus[7], world.menu);
        assertEquals(12, world.icons.length);
        world.menu.selected = 4;
        world.openScreen(36);
        assertSame(world.menus[8], world.menu);
        world.menu.selected = 2;
        world.openScreen(36);
        assertEquals(2, cell.colorIndex);
        assertEquals(GameEngine.PLAY, world.state);
        world.addLevel(1);
        world.menu.selected = 6;
        world.openScreen(36);
        // Expected part modes in order after the second pick; the new mode-16 part comes last.
        int modes[] = {16384, 16384, 16384, 64, 16};
        assertEquals(modes.length, cell.parts.size());
        for(int i = 0; i < modes.length; i++)
        {
            assertEquals(modes[i], ((Cell)cell.parts.elementAt(i)).mode);
        }
        assertNotNull(world.clawSprites[2]);
    }
}
