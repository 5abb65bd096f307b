/*
 * Plays and draws frame animations from a SpriteSheet. initialize sets the default state: every
 * frame of the sheet in range, looping forward. updateTimed or advance moves currentFrame
 * according to playMode, direction and the min/max range. paint draws whichever frame it is given,
 * cropping the sheet image to that frame with a clip and drawing through Nokia DirectGraphics so
 * the frame can be rotated.
 */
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

    SpriteAnimation(int image, int header, int unused)
    {
    	frames = new SpriteSheet(image, header, -1);
        initialize();
    }

    SpriteAnimation(int image, int header, int palette[], int unused)
    {
    	frames = new SpriteSheet(image, header, palette, -1);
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
        // playMode 2 wraps back to minFrame, so a new animation loops forward over all frameCount
        // frames, and lastFrame starts on the final one.
        playMode = 2;
        direction = 1;
        usesDirectDraw = true;
    }

    /**
     * anchor uses the Graphics bits HCENTER (1), VCENTER (2), RIGHT (8) and BOTTOM (0x20); without
     * them the point is the top-left corner.
     */
    final void paint(Graphics g, int target_x, int target_y, int frame, int orientation, int anchor)
    {
        if(usesDirectDraw)
        {
            paintFrame(frames, anchor, orientation, frame, target_x, target_y, g);
        } 
        else 
        {
            int clip_x = g.getClipX();
            int clip_y = g.getClipY();
            int clip_width = g.getClipWidth();
            int clip_height = g.getClipHeight();
            if((anchor & 1) != 0)
            {
                target_x -= width >> 1;
            } 
            else
            {
                if((anchor & 8) != 0)
                {
                    target_x -= width - 1;
                }
            }
            if((anchor & 2) != 0)
            {
                target_y -= height >> 1;
            } 
            else
            {
                if((anchor & 0x20) != 0)
                {
                    target_y -= height - 1;
                }
            }
            g.clipRect(target_x, target_y, width, height);
            g.drawImage(null, target_x - width * frame, target_y, 0x14);
            g.setClip(clip_x, clip_y, clip_width, clip_height);
        }
    }

    /**
     * orientation packs two fields: orientation % 4 picks the facing row of the sheet tables, and
     * orientation >> 2 picks a rotation of 0, 270, 180 or 90 degrees, so orientation 6 draws
     * facing 2 rotated 180. A negative frame draws nothing.
     */
    private void paintFrame(SpriteSheet sprite, int anchor, int orientation, int frame, int target_x, int target_y, Graphics g)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if(frame >= 0)
        {
            int trans = 0;
            int drawX = target_x;
            int drawY = target_y;
            int facing = orientation % 4;
            int w = sprite.frameWidth[facing][frame];
            int h = sprite.frameHeight[facing][frame];
            int sourceX = sprite.offsetX[facing][frame];
            int sourceY = sprite.offsetY[facing][frame];
            // The whole sheet image is rotated, so each case remaps the frame's source rectangle
            // into rotated image coordinates and mirrors the frame's shift inside the sprite's
            // width by height box. A rotation value of 4 or more falls to default and draws
            // unrotated, without the shift.
            switch(orientation >> 2)
            {
            default:
            break;

            case 0:
                int x = sprite.shiftX[facing][frame];
                int y = sprite.shiftY[facing][frame];
                drawX += x;
                drawY += y;
                trans = 0;
            break;

            case 1:
                // Quarter turns swap the frame's width and height, so the clip size and source
                // offsets come from the other axis.
                x = sprite.height - (h + sprite.shiftY[facing][frame]);
                y = sprite.shiftX[facing][frame];
                drawX += x;
                drawY += y;
                sourceX = sprite.image.getHeight() - sprite.offsetY[facing][frame] - h;
                sourceY = sprite.offsetX[facing][frame];
                w = sprite.frameHeight[facing][frame];
                h = sprite.frameWidth[facing][frame];
                trans = 270;
            break;

            case 2:
                // With sprite width 32, frame width 10 and shiftX 4, the rotated frame sits at x =
                // 32 - 14 = 18, the mirror of 4.
                x = sprite.width - (w + sprite.shiftX[facing][frame]);
                y = sprite.height - (h + sprite.shiftY[facing][frame]);
                drawX += x;
                drawY += y;
                sourceX = sprite.image.getWidth() - sprite.offsetX[facing][frame] - w;
                sourceY = sprite.image.getHeight() - sprite.offsetY[facing][frame] - h;
                trans = 180;
            break;

            case 3:
                x = sprite.shiftY[facing][frame];
                y = sprite.width - (w + sprite.shiftX[facing][frame]);
                drawX += x;
                drawY += y;
                sourceX = sprite.offsetY[facing][frame];
                sourceY = sprite.image.getWidth() - sprite.offsetX[facing][frame] - w;
                w = sprite.frameHeight[facing][frame];
                h = sprite.frameWidth[facing][frame];
                trans = 90;
            break;
            }
            // Anchor offsets use the full sprite box, not the frame's own size, so all frames of a
            // sheet line up. RIGHT subtracts width - 1, making the target the box's last column; a
            // width of 16 moves the box 15 left.
            if((anchor & 1) != 0) 
            {
                drawX -= sprite.width >> 1;
            } 
            else if((anchor & 8) != 0) 
            {
                drawX -= sprite.width - 1;
            }
            if((anchor & 2) != 0) 
            {
                drawY -= sprite.height >> 1;
            }
            else if((anchor & 0x20) != 0)
            {
                drawY -= sprite.height - 1;
            }
            // Clips to the frame rectangle, then draws the whole sheet shifted by the source
            // offset so only this frame shows; the caller's clip is restored afterwards.
            g.clipRect(drawX, drawY, w, h);
            dg.drawImage(sprite.image, drawX - sourceX, drawY - sourceY, 0x14, trans);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * With a delay of 100, a last update at 1000 and a call at 1100, the gap 100 is not greater
     * than the delay, so nothing happens; at 1101 the frame advances and 1101 becomes the new
     * base.
     */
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

    /**
     * Leaving the range counts as one loop while loopCount is positive; when the count reaches
     * zero, playMode becomes 0 and the frame stays on lastFrame.
     */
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
                    // With lastFrame equal to maxFrame and direction 1 this holds on the final
                    // frame, since every later step overruns and snaps back.
                    currentFrame = lastFrame;
                break;
                
                case 2:
                    currentFrame = minFrame;
                break;
                
                case 3:
                    // Bounce: with range 0..3 and direction 1, frame 4 reverses direction to -1
                    // and steps back two to frame 2; the clamps keep a one-frame range in bounds.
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

    /**
     * Clamps the current frame into the new range: frame 7 with range 2..5 becomes 5. lastFrame is
     * not changed.
     */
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
    /**
     * Frame used by playMode 1 on overrun and when the loop count runs out.
     */
    int lastFrame;
    private int loopCount;
    int playMode;
    int minFrame;
    int maxFrame;
    int width;
    int height;
    int frameCount;
    int direction;
    /**
     * Minimum gap in milliseconds between timed steps; zero or less advances on every updateTimed
     * call.
     */
    int frameDelayMs;
    long lastUpdateTime;
    int currentFrame;
    boolean enabled;
}
