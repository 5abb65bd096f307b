import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

final class SpriteAnimation
{

    SpriteAnimation(SpriteSheet spritesheet)
    {
    	frames = spritesheet;
        initialize();
    }

    SpriteAnimation(int i, int j, int k)
    {
    	frames = new SpriteSheet(i, j, -1);
        initialize();
    }

    SpriteAnimation(int i, int j, int ai[], int k)
    {
    	frames = new SpriteSheet(i, j, ai, -1);
        initialize();
    }

    private void initialize()
    {
        width = frames.width;
        height = frames.height;
        frameCount = frames.frameCount;
        minFrame = 0;
        maxFrame = frameCount - 1;
        lastFrame = maxFrame;
        playMode = 2;
        direction = 1;
        usesDirectDraw = true;
    }

    final void paint(Graphics g, int target_x, int target_y, int frame, int orientation, int method)
    {
        if(usesDirectDraw)
        {
            paintFrame(frames, method, orientation, frame, target_x, target_y, g);
        } 
        else 
        {
            int clip_x = g.getClipX();
            int clip_y = g.getClipY();
            int clip_width = g.getClipWidth();
            int clip_height = g.getClipHeight();
            if((method & 1) != 0)
            {
                target_x -= width >> 1;
            } 
            else
            {
                if((method & 8) != 0)
                {
                    target_x -= width - 1;
                }
            }
            if((method & 2) != 0)
            {
                target_y -= height >> 1;
            } 
            else
            {
                if((method & 0x20) != 0)
                {
                    target_y -= height - 1;
                }
            }
            g.clipRect(target_x, target_y, width, height);
            g.drawImage(null, target_x - width * frame, target_y, 0x14);
            g.setClip(clip_x, clip_y, clip_width, clip_height);
        }
    }

    private void paintFrame(SpriteSheet sprite, int method, int orientation, int n_seq, int target_x, int target_y, Graphics g)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if(n_seq >= 0)
        {
            int trans = 0;
            int x3 = target_x;
            int y3 = target_y;
            int x1 = orientation % 4;
            int w = sprite.frameWidth[x1][n_seq];
            int h = sprite.frameHeight[x1][n_seq];
            int x2 = sprite.offsetX[x1][n_seq];
            int y2 = sprite.offsetY[x1][n_seq];
            switch(orientation >> 2)
            {
            default:
            break;

            case 0:
                int x = sprite.shiftX[x1][n_seq];
                int y = sprite.shiftY[x1][n_seq];
                x3 += x;
                y3 += y;
                trans = 0;
            break;

            case 1:
                x = sprite.height - (h + sprite.shiftY[x1][n_seq]);
                y = sprite.shiftX[x1][n_seq];
                x3 += x;
                y3 += y;
                x2 = sprite.image.getHeight() - sprite.offsetY[x1][n_seq] - h;
                y2 = sprite.offsetX[x1][n_seq];
                w = sprite.frameHeight[x1][n_seq];
                h = sprite.frameWidth[x1][n_seq];
                trans = 270;
            break;

            case 2:
                x = sprite.width - (w + sprite.shiftX[x1][n_seq]);
                y = sprite.height - (h + sprite.shiftY[x1][n_seq]);
                x3 += x;
                y3 += y;
                x2 = sprite.image.getWidth() - sprite.offsetX[x1][n_seq] - w;
                y2 = sprite.image.getHeight() - sprite.offsetY[x1][n_seq] - h;
                trans = 180;
            break;

            case 3:
                x = sprite.shiftY[x1][n_seq];
                y = sprite.width - (w + sprite.shiftX[x1][n_seq]);
                x3 += x;
                y3 += y;
                x2 = sprite.offsetY[x1][n_seq];
                y2 = sprite.image.getWidth() - sprite.offsetX[x1][n_seq] - w;
                w = sprite.frameHeight[x1][n_seq];
                h = sprite.frameWidth[x1][n_seq];
                trans = 90;
            break;
            }
            if((method & 1) != 0) 
            {
                x3 -= sprite.width >> 1;
            } 
            else if((method & 8) != 0) 
            {
                x3 -= sprite.width - 1;
            }
            if((method & 2) != 0) 
            {
                y3 -= sprite.height >> 1;
            }
            else if((method & 0x20) != 0)
            {
                y3 -= sprite.height - 1;
            }
            g.clipRect(x3, y3, w, h);
            dg.drawImage(sprite.image, x3 - x2, y3 - y2, 0x14, trans);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    final void updateTimed(long currentTime)
    {
        if(frameDelayMs > 0)
        {
            long timeWindow = currentTime - lastUpdateTime;
            if(timeWindow > (long)frameDelayMs)
            {
                lastUpdateTime = currentTime;
            } 
            else 
            {
                return;
            }
        }
        advance();
    }

    final void advance()
    {
        if(playMode != 0) 
        {
            currentFrame += direction;
        }
        if(currentFrame < minFrame || currentFrame > maxFrame)
        {
            switch(playMode)
            {
                case 0:  
                break;
                
                case 1:
                    currentFrame = lastFrame;
                break;
                
                case 2:
                    currentFrame = minFrame;
                break;
                
                case 3:
                    direction = -direction;
                    currentFrame += direction << 1;
                    currentFrame = Math.max(currentFrame, minFrame);
                    currentFrame = Math.min(currentFrame, maxFrame);
                break;
                
                default:
                
                break;
            }
            if(loopCount > 0)
            {
                loopCount--;
                if(loopCount <= 0)
                {
                    playMode = 0;
                    currentFrame = lastFrame;
                }
            }
        }
    }

    final void setRange(int pstartFrame, int pendFrame)
    {
        minFrame = pstartFrame;
        maxFrame = pendFrame;
        if(currentFrame < minFrame)
        {
            currentFrame = minFrame;
        } 
        else
        {
            if(currentFrame > maxFrame)
            {
                currentFrame = maxFrame;
            }
        }
    }

    private SpriteSheet frames;
    private boolean usesDirectDraw;
    int lastFrame;
    private int loopCount;
    int playMode;
    int minFrame;
    int maxFrame;
    int width;
    int height;
    int frameCount;
    int direction;
    int frameDelayMs;
    long lastUpdateTime;
    int currentFrame;
    boolean enabled;
}
