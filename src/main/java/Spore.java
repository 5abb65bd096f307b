/*
 * MIDlet entry point that owns the single GameEngine, shown on the display and run on its own
 * thread. The first startApp binds the Display, clears paused, shows the engine and starts the
 * thread; later calls only show it again. destroyApp clears running, calls shutdown and drops both
 * references, and quit runs it before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Spore extends MIDlet 
{
    private static Display display;
    static GameEngine gameEngine;
    Thread gameThread;
    private boolean started;
    
    public Spore()
    {
        gameEngine = new GameEngine(this);
    }
    
    protected void startApp()
    {
        System.gc();
        // Resuming after a pause must not start a second engine thread.
        if(started)
        {
        	display.setCurrent(gameEngine);
        }
        else
        {
            display = Display.getDisplay(this);
            started = true;
            gameEngine.paused = false;
            display.setCurrent(gameEngine);
            gameThread = new Thread(gameEngine);
            gameThread.start();
        }
        System.gc();
    }
    
    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean isUnconditional) 
    {
        if(gameEngine != null)
        {
            gameEngine.running = false;
            gameEngine.shutdown();
            gameEngine = null;
        }
        gameThread = null;
    }
    
    final void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
    
}
