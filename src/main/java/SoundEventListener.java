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
    }
    
}
