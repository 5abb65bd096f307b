/*
 * Abstract full-screen GameCanvas, with key events left enabled, holding a music Player and a
 * SoundEventListener that keeps its soundPlaying flag current.
 */
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

abstract class GameScreen extends GameCanvas 
{
    int state = -1;
    int stepSize = 1;
    Player music;
    SoundEventListener soundListener;
    boolean soundPlaying;
    
    GameScreen()
    {
        super(false);
        setFullScreenMode(true);
        soundListener = new SoundEventListener(this);
    }
    
}
