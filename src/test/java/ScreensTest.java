/*
 * Exercises menu screens in the running MIDlet and in unthreaded engines. It toggles sound and
 * checks that a new engine reads the stored value, then runs the results count-up. It also covers
 * multi-tap name entry into the high-score table, the creature code with its checksum, the secret
 * code that gates god mode, and the block cipher's repeatability.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// The menus' screens: sound, results, high scores, creature codes.
public class ScreensTest
{
    @Test
    public void theSoundSettingIsKeptAfterARestart() throws Exception
    {
        GameEngine game = Host.atMainMenu();
        game.menu.selected = 0;
        // Moves to item 1 and opens the sound screen, menus[6].
        Host.press(-2);
        Host.press(-5);
        assertSame(game.menus[6], game.menu);
        boolean sound = game.soundOn;
        // After -4 the toggled setting is already stored, since a fresh engine reads it.
        Host.press(-4);
        assertEquals(!sound, game.soundOn);
        assertEquals(sound ? 0 : 1, game.menus[6].valueIndex[0]);
        assertEquals(!sound, new GameEngine(null).soundOn);
        // After -3 a fresh engine reads the original setting again.
        Host.press(-3);
        assertEquals(sound, new GameEngine(null).soundOn);
        assertTrue(game.soundOn || game.music == null);
        Host.press(-5);
        assertSame(game.menus[4], game.menu);
        // The listener sets soundPlaying on a started event and clears it on closed.
        game.soundListener.playerUpdate(game.music, "started", null);
        assertTrue(game.soundPlaying);
        game.soundListener.playerUpdate(game.music, "closed", null);
        assertFalse(game.soundPlaying);
    }

    @Test
    public void theResultsCountUpThenFinish() throws Exception
    {
        Host.start();
        GameEngine world = new GameEngine(null);
        world.newGame();
        world.targets[0] = 1234;
        world.level = 2;
        // 65000 becomes 65 in scores and prints as 1:05.
        world.time = 65000;
        int total = world.totals[0];
        world.endStage();
        assertSame(world.menus[2], world.menu);
        Image screen = Image.createImage(128, 160);
        // The totals grow over paints, so paint until totals[0] changes or 30 tries pass.
        for(int i = 0; i < 30 && world.totals[0] == total; i++)
        {
            world.menu.paint(screen.getGraphics());
        }
        assertArrayEquals(new int[]{1234, 0, 2, 65}, world.scores);
        assertEquals(total + 1234, world.totals[0]);
        assertEquals("1:05", new String(world.toChars(65)));
        // Input 8 once the count is done moves on to a screen titled by label 52.
        world.menuInput(8);
        world.menu.paint(screen.getGraphics());
        assertEquals(52, world.menu.titleIndex);
    }

    @Test
    public void aNameTypedWithMultiTapLandsInTheTableAndIsKept() throws Exception
    {
        Host.start();
        GameEngine world = new GameEngine(null);
        world.refreshRows(true);
        // One above the top score, so the new entry ranks first.
        world.targets[0] = world.highScores[0] + 1;
        world.openScreen(38);
        // 1024 is 64 << 4, digit key 4; on the standard keypad two taps give H and three give I,
        // with 8 between the letters and 16 ending entry.
        int keys[] = {1024, 1024, 8, 1024, 1024, 1024, 16};
        for(int i = 0; i < keys.length; i++)
        {
            world.menuInput(keys[i]);
        }
        assertSame(world.menus[3], world.menu);
        assertEquals("HI", world.rowNames[0]);
        // A fresh engine reads back the same name and score, so the table is stored.
        GameEngine restarted = new GameEngine(null);
        restarted.refreshRows(true);
        assertEquals("HI", restarted.rowNames[0]);
        assertEquals(world.targets[0], restarted.highScores[0]);
    }

    @Test
    public void theCreatureCodeShowsTheCellAndItsChecksum() throws Exception
    {
        Host.start();
        GameEngine world = new GameEngine(null);
        world.newGame();
        world.player.addLinkedPart(0, 16, 40, 0);
        // returnCode 1 shows up as the code screen's variant.
        world.returnCode = 1;
        world.openScreen(30);
        MenuList code = world.menus[13];
        assertSame(code, world.menu);
        assertEquals(1, code.variant);
        assertEquals("0404000500", new String(code.inputBuffers[0]));
        assertEquals("0000000000", new String(code.inputBuffers[5]));
        // The checksum label is private, so it is read by reflection.
        Field labels = MenuList.class.getDeclaredField("localLabels");
        labels.setAccessible(true);
        assertEquals("c1d3444d", ((String[])labels.get(code))[0]);
    }

    @Test
    public void onlyTheCreaturesSecretCodeTurnsGodModeOn() throws Exception
    {
        Host.start();
        GameEngine world = new GameEngine(null);
        world.newGame();
        // The secret code depends on the creature code, so changing the colour from 3 to 4 changes
        // it.
        String secret = world.secretCode(world.creatureCode());
        world.player.colorIndex = 3;
        assertFalse(secret.equals(world.secretCode(world.creatureCode())));
        world.player.colorIndex = 4;
        enter(world, "");
        // Empty input, and the secret shifted one digit with a 0 added, both leave god mode off
        // and item 48 shown.
        enter(world, secret.substring(1) + "0");
        assertFalse(world.godMode);
        assertEquals(48, world.menu.itemIds[0]);
        enter(world, secret);
        assertTrue(world.godMode);
        assertEquals(49, world.menu.itemIds[0]);
    }

    private static void enter(GameEngine world, String digits)
    {
        world.openScreen(32);
        assertEquals(17, world.menu.menuKind);
        for(int i = 0; i < digits.length(); i++)
        {
            // Digit d is sent as 64 << d, e.g. 3 becomes 512.
            world.menuInput(64 << digits.charAt(i) - '0');
        }
        // Input 16 submits the code.
        world.menuInput(16);
    }

    @Test
    public void theCipherIsStableAndKeyed()
    {
        BlockCipher cipher = new BlockCipher("SPORE");
        byte once[] = cipher.encrypt(null, "0404000500");
        // Ten characters encrypt to 16 bytes.
        assertEquals(16, once.length);
        assertEquals(cipher.toHex(once), cipher.toHex(cipher.encrypt(null, "0404000500")));
        // A different key gives a different result.
        assertFalse(cipher.toHex(once).equals(cipher.toHex(new BlockCipher("OTHER").encrypt(null, "0404000500"))));
        assertEquals(cipher.encryptWithChecksum(null, "abc"), cipher.encryptWithChecksum(null, "abc"));
    }
}
