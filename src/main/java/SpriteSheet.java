/*
 * Loads a sprite sheet image through GameEngine and reads its frame table from resource 0 at the
 * given header offset. The header gives the box width and height, frameCount and orientationCount.
 * It is followed by six values for each orientation and frame: source offsets X and Y (signed),
 * then frame width, frame height, shiftY and shiftX (unsigned). All reads happen between
 * openResource and closeResource.
 */
import javax.microedition.lcdui.Image;

final class SpriteSheet
{

    SpriteSheet(int image, int header, int unused) 
    {
        loadFrames(GameEngine.loadImage(image, unused), header);
    }

    SpriteSheet(int image, int header, int palette[], int unused)
    {
        loadFrames(GameEngine.loadImageWithPalette(image, unused, palette), header);
    }

    private void loadFrames(Image image, int offset) 
    {
        this.image = image;
        GameEngine.openResource(0, offset);
        width = GameEngine.readUnsigned();
        height = GameEngine.readUnsigned();
        frameCount = GameEngine.readUnsigned();
        orientationCount = GameEngine.readUnsigned();
        offsetX = new int[orientationCount][];
        offsetY = new int[orientationCount][];
        frameWidth = new int[orientationCount][];
        frameHeight = new int[orientationCount][];
        shiftY = new int[orientationCount][];
        shiftX = new int[orientationCount][];
        for(int j = 0; j < orientationCount; j++)
        {
            offsetX[j] = new int[frameCount];
            offsetY[j] = new int[frameCount];
            frameWidth[j] = new int[frameCount];
            frameHeight[j] = new int[frameCount];
            shiftY[j] = new int[frameCount];
            shiftX[j] = new int[frameCount];
            for(int k = 0; k < frameCount; k++)
            {
                offsetX[j][k] = GameEngine.readSigned();
                offsetY[j][k] = GameEngine.readSigned();
                frameWidth[j][k] = GameEngine.readUnsigned();
                frameHeight[j][k] = GameEngine.readUnsigned();
                // The stored order is shiftY before shiftX, so swapping these reads would mix up
                // the axes.
                shiftY[j][k] = GameEngine.readUnsigned();
                shiftX[j][k] = GameEngine.readUnsigned();
            }

        }

        GameEngine.closeResource();
    }

    int width;
    int height;
    int frameCount;
    int orientationCount;
    /**
     * Tables indexed [orientation][frame]: offsets locate the frame inside image, and the shift
     * values place it inside the width by height box when it is drawn.
     */
    int offsetX[][];
    int offsetY[][];
    int frameWidth[][];
    int frameHeight[][];
    int shiftY[][];
    int shiftX[][];
    Image image;
}
