/*
 * Mirrors media player events onto a GameScreen's soundPlaying flag: it is set when playback
 * starts and cleared on stop, close or error, while other events leave it unchanged.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundEventListener implements PlayerListener 
{
    private GameScreen screen;
    
    SoundEventListener(GameScreen screen)
    {
        this.screen = screen;
    }

    public final void playerUpdate(Player player, String event, Object eventData) 
    {
        if(STARTED.equals(event))
        {
            screen.soundPlaying = true;
        }
        else if(STOPPED.equals(event) || CLOSED.equals(event) || ERROR.equals(event))
        {
            screen.soundPlaying = false;
        }
    }
    
}
