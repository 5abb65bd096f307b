import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

// Starts the real MIDlet once in MicroEmulator's headless host and drives it with keys.
final class Host
{
    static GameEngine game;
    // the screen the MIDlet showed first
    static MenuList firstMenu;

    /**
     * The MIDlet starts once per JVM, and every test shares it along with whatever state earlier
     * tests left.
     */
    static synchronized GameEngine start() throws Exception
    {
        if(game == null)
        {
            new Thread()
            {
                public void run()
                {
                    // The system class loader makes Spore here the class the MIDlet runs, so its
                    // static gameEngine can be read.
                    Headless.main(new String[]{"--usesystemclassloader", "Spore"});
                }
            }.start();
            // This gives up after 200 × 50 ms = 10 s without failing, and game may then be null.
            for(int i = 0; i < 200 && (Spore.gameEngine == null || Spore.gameEngine.menu == null); i++)
            {
                Thread.sleep(50);
            }
            game = Spore.gameEngine;
            firstMenu = game.menu;
        }
        return game;
    }

    // waits out the picture screen
    static GameEngine atMainMenu() throws Exception
    {
        start();
        for(int i = 0; i < 100 && game.menu != game.menus[4]; i++)
        {
            frames(1);
        }
        return game;
    }

    // waits until the game loop has drawn n more frames
    static void frames(int n) throws Exception
    {
        int end = game.frameTick + n;
        for(int i = 0; i < 400 && game.frameTick < end; i++)
        {
            Thread.sleep(10);
        }
    }

    static void press(int code) throws Exception
    {
        game.keyPressed(code);
        frames(2);
        game.keyReleased(code);
        frames(1);
    }

    static void press(String digits) throws Exception
    {
        for(int i = 0; i < digits.length(); i++)
        {
            press(Canvas.KEY_NUM0 + digits.charAt(i) - '0');
        }
    }
}
