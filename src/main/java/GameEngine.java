/*
 * Runs a MIDP sea game in which the player creature eats, grows, levels up and evolves parts,
 * colours and styles, with a menu system around it. run() loops each frame: it takes the keys
 * pressed since the last frame, then either advances play (spawning, moving, contacts) or passes
 * input to the current MenuList, and then draws. Fire on a menu item goes through fire() to
 * openScreen or openMenu, which starts games, evolves the player or saves scores. returnCode,
 * level, targets and the creature Vector are shared by play, touch, endStage and the menu
 * handlers. Settings and the ten-row score table each live in one RecordStore record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Inherits the state, music, soundListener and stepSize members it uses. Key events arrive through
 * keyPressed and keyReleased while run() loops, so the key masks are changed under this object's
 * lock.
 */
final class GameEngine extends GameScreen implements Runnable
{
    // screen states
    static final int MENU = 1, PLAY = 2;
    // the world in pixels, the top size of the player and the size of a level
    static final int WORLD = 320, TOP_SIZE = 52, LEVEL_SIZE = 7;
    // the key of the creature code's cipher
    static final String CODE_KEY = "SPORE";
    /**
     * Wall-clock milliseconds of the current frame, set once per loop. menuInput compares it with
     * splashEnd and blinks the cursor from bit 512, so the cursor changes state every 512 ms.
     */
    static long clock;
    // the player's three joints: start, count (angle), size
    static int jointLayout[][] = {{0, 0, 80}, {30, 0, 60}, {30, 128, 50}};
    // speed, turn rate, damage, size %, bonus for each creature type
    static int stats[][] = {{384, 8, 4, 22, 10}, {64, 4, 0, 6, 0}, {256, 5, 6, 60, 0}, {320, 6, 3, 35, 0},
            {384, 8, 1, 15, 0}, {128, 3, 4, 55, 0}, {160, 4, 3, 35, 0}, {192, 5, 1, 18, 0}, {192, 4, 5, 55, 0},
            {224, 5, 3, 45, 0}, {256, 6, 1, 25, 0}, {160, 3, 5, 60, 0}, {192, 4, 3, 40, 0}, {224, 5, 1, 22, 0},
            {640, 6, 2, 8, 0}, {96, 2, 10, 100, 0}, {224, 5, 8, 75, 0}, {256, 6, 5, 55, 0}, {320, 8, 2, 25, 0},
            {128, 3, 5, 60, 0}, {160, 4, 3, 40, 0}, {192, 5, 1, 20, 0}, {256, 4, 0, 10, 0}};
    // the types that live in the sea at each level of the player
    static int spawnTypes[][] = {{1, 1, 1, 4, 7, 18, 21, 22}, {1, 1, 1, 3, 10, 13, 20, 6}, {1, 1, 1, 2, 9, 12, 17, 19},
            {1, 1, 5, 8, 11, 16}, {1, 1, 2, 5, 11, 15, 16}};
    // the parts the player can evolve: the mode Creature draws, the joint and the angle it sits at
    static int partModes[] = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048};
    /**
     * Indexed in step with partModes: entry p is the joint index that evolve hands to
     * addLinkedPart when item p is picked.
     */
    static int partJoints[] = {0, 0, 0, 1, 0, 1, 2, 2, 1, 0, 1, 2};
    /**
     * Also indexed like partModes; evolve passes entry p unchanged to addLinkedPart together with
     * the joint above.
     */
    static int partAngles[] = {0, 0, 0, 64, 40, 0, 128, 88, 160, 24, 96, 104};
    /**
     * Eleven base colours, one for each row of palettes; the static block derives sixteen shades
     * from each.
     */
    private static int baseColors[] = {0xffd800, 0x2050e0, 0x0000b0, 0xff4830, 0xe64700, 0x1100b5, 0xc59c00,
            0xb60000, 0x474747, 0x633f19, 0x4020a0};
    /**
     * Indexed by theme, which addLevel keeps between 0 and 2; menus and gallery icons always use
     * entry 0.
     */
    private static int backgrounds[] = {0x103850, 0x0c4030, 0x301838};
    /**
     * One full turn in 256 steps, scaled by 256 (8.8 fixed point), so sines[64] is 256 and
     * sines[192] is -256.
     */
    private static int sines[] = new int[256];
    /**
     * Holds the one open .bin file. openResource replaces it, readUnsigned advances resourcePos
     * through it and closeResource drops it, so only one resource can be read at a time.
     */
    private static byte resource[];
    private static int resourcePos;
    static int palettes[][] = new int[11][16];

    static
    {
        // Fills the table once at class load; sin, cos and angleTo only index it.
        for(int a = 0; a < 256; a++)
        {
            sines[a] = (int)(Math.sin(a * Math.PI / 128) * 256);
        }
        for(int c = 0; c < 11; c++)
        {
            // Shades 0 to 8 scale each channel from black up to the base colour; shades 9 to 15
            // blend it toward white in eighths. Worked example: channel 128 gives 64 at shade 4
            // and 128 + (127*4 >> 3) = 191 at shade 12.
            for(int i = 0; i < 16; i++)
            {
                int color = 0;
                // Handles one 8-bit channel per pass at shifts 0, 8 and 16, and puts each result
                // back in the same place.
                for(int shift = 0; shift < 24; shift += 8)
                {
                    int part = baseColors[c] >> shift & 0xff;
                    part = i <= 8 ? part * i >> 3 : part + ((255 - part) * (i - 8) >> 3);
                    color |= Math.min(255, part) << shift;
                }
                palettes[c][i] = color;
            }
        }
    }

    private Spore midlet;
    private Random randomizer = new Random();
    /**
     * keys holds the bits of keys currently down. pressed collects the bits of keys pressed since
     * the last frame, and run clears it.
     */
    private int keys, pressed;
    private long lastFrame, splashEnd;
    MenuList menu;
    private SpriteAnimation glyphs;
    /**
     * A ring of four floating texts; floatNext wraps with & 3, so a fifth text overwrites the
     * oldest.
     */
    private String floatText[] = new String[4];
    private Point floatAt[] = new Point[4];
    private int floatNext;
    int level;
    boolean paused, running, busy, soundOn, godMode;
    String labels[] = new String[120];
    SpriteSheet font;
    /**
     * returnCode is 1 while a game can be resumed (newGame, pause) and 0 after endStage or item
     * 28. openScreen reads it to choose where back and the code screens lead. playerHealth is kept
     * at or below player.size >> 1.
     */
    int lineHeight, frameTick, returnCode, modeSelect, theme, playerHealth;
    SpriteAnimation arrows, eyeSprite;
    MenuList menus[] = new MenuList[15];
    /**
     * targets is this run's row: [0] score, [2] level reached, [3] whole seconds. onPlayerDamaged
     * adds to any row, and finish adds all four into totals. highScores and rowNames form a
     * ten-row table, best first.
     */
    int targets[] = new int[4], scores[] = new int[4], highScores[] = new int[10], totals[] = new int[4];
    String rowNames[] = new String[10], pageTitles[];
    Image icons[], fireImage, frostImage;
    long time;
    Graphics graphics;
    Point camera = new Point(0, 0);
    Creature player;
    /**
     * newGame puts the player at index 0. drawWorld paints from the end backwards, so the player
     * is drawn last and on top.
     */
    Vector creatures = new Vector();
    SpriteSheet creatureSprites[] = new SpriteSheet[3], armoredSprites;
    SpriteAnimation spikeSprites[] = new SpriteAnimation[3];
    /**
     * Rows are part kinds and columns are the eleven colours. Each column is filled lazily by
     * loadColor.
     */
    SpriteAnimation partSprites[][] = new SpriteAnimation[12][11];
    /**
     * These names alias rows of partSprites, so a sprite loaded into partSprites is visible
     * through them too.
     */
    SpriteAnimation mouthSprites[] = partSprites[0], jawSprites[] = partSprites[1], hornSprites[] = partSprites[2],
            finSprites[] = partSprites[3], finMirrorSprites[] = partSprites[4], flipperSprites[] = partSprites[5],
            flipperMirrorSprites[] = partSprites[6], clawSprites[] = partSprites[7], tailSprites[] = partSprites[8],
            spineSprites[] = partSprites[9], plateSprites[] = partSprites[10], stingerSprites[] = partSprites[11];
    // which part sprite above draws each of partModes in the gallery
    private static int partSpriteOf[] = {0, 1, 2, 3, 7, 0, 8, 5, 9, 0, 10, 11};

    /**
     * Loads labels, the font and the common sprites, restores settings, then builds the fifteen
     * menus. readAll throws if a resource is missing, so construction fails rather than running
     * with half the assets.
     */
    GameEngine(Spore midlet)
    {
        this.midlet = midlet;
        running = true;
        // Each line of labels.txt is "id=text", and '|' stands for a line break, so
        // "12=Play|again" puts "Play\nagain" in labels[12].
        String text = new String(readAll("/labels.txt"));
        for(int start = 0; start < text.length();)
        {
            int end = text.indexOf('\n', start);
            String line = text.substring(start, end);
            int split = line.indexOf('=');
            labels[Integer.parseInt(line.substring(0, split))] = line.substring(split + 1).replace('|', '\n');
            start = end + 1;
        }
        // Fills ids that labels.txt does not use with empty text, so drawText and fill never get
        // null.
        for(int i = 0; i < labels.length; i++)
        {
            if(labels[i] == null)
            {
                labels[i] = "";
            }
        }
        font = new SpriteSheet(0, headerAt(0), -1);
        glyphs = new SpriteAnimation(font);
        // Leaves a 2-pixel gap between lines of text.
        lineHeight = font.height + 2;
        arrows = new SpriteAnimation(1, headerAt(1), -1);
        eyeSprite = new SpriteAnimation(3, headerAt(3), -1);
        fireImage = loadImage(4, -1);
        frostImage = loadImage(5, -1);
        // The settings record is a boolean for sound followed by four ints of totals. With no
        // record, sound stays off and totals stay zero. A short record throws at the first missing
        // value, which the empty catch swallows, and the values already read are kept.
        byte settings[] = load("settings");
        try
        {
            DataInputStream in = settings == null ? null : new DataInputStream(new ByteArrayInputStream(settings));
            soundOn = in != null && in.readBoolean();
            for(int i = 0; in != null && i < 4; i++)
            {
                totals[i] = in.readInt();
            }
        }
        catch(Exception e)
        {
        }
        menus[0] = new MenuList(this, 0, 4);
        menus[0].setHeader(loadImage(2, -1));
        // menus[1] is the one pause() opens. Its item at index 1 (label 2) shows options 22 and
        // 23, chosen by the valueIndex that openMenu sets from soundOn.
        menus[1] = new MenuList(this, 44, new int[]{26, 2, 30, 32, 28}, 6, 4, 0);
        menus[1].menuKind = 1;
        menus[1].itemOptions[1] = new int[]{22, 23};
        menus[2] = new MenuList(this, 51, new int[]{40, 41, 42, 43}, 6, 34, 2);
        menus[3] = new MenuList(this, 34, new int[10], 6, 4, 4);
        menus[4] = new MenuList(this, 46, new int[]{10, 12, 14, 16, 18, 20}, 6, 4, 0);
        menus[4].variant = 3;
        menus[5] = new MenuList(this, 14, new int[]{34, 30, 32, 24}, 6, 4, 0);
        menus[5].menuKind = 27;
        // Also shows the sound option on its first item, kept in step by openMenu. With menuKind
        // 6, fire() sends this mode-0 menu through actionCode and actionArg instead of opening the
        // selected item.
        menus[6] = new MenuList(this, 12, new int[]{2, 24}, 6, 4, 0);
        menus[6].menuKind = 6;
        menus[6].itemOptions[0] = new int[]{22, 23};
        menus[7] = new MenuList(this, 36, 6, 36, 7);
        menus[7].variant = 1;
        menus[8] = new MenuList(this, 36, 6, 36, 7);
        menus[8].variant = 2;
        menus[9] = new MenuList(this, 16, 45, 6, 4, 0);
        menus[10] = new MenuList(this, 18, 47, 6, 4, 0);
        menus[11] = new MenuList(this, 38, new int[]{0}, 6, 40, 5);
        menus[12] = new MenuList(this, 32, new int[]{-1, 37}, 6, 39, 5);
        menus[12].menuKind = 17;
        menus[12].setHeaderTextIndex(114);
        menus[13] = new MenuList(this, 0, 6, 4, 6);
        menus[14] = new MenuList(this, 32, 48, 6, 4, 0);
        // Menu 7 lists the twelve part names, labels 74 to 85, in the order of partModes.
        String names[] = new String[12];
        System.arraycopy(labels, 74, names, 0, 12);
        menus[7].rawLabels = new String[][]{names, null, null, null, names};
        // Menu 8 has 21 entries: eleven colours from label 86 with %0 set to 1 to 11, then ten
        // styles from label 87 with 1 to 10. For example, i = 13 gives fill(labels[87], "3").
        // evolve reads picks below 11 as colours and the rest as style pick - 11.
        names = new String[21];
        for(int i = 0; i < 21; i++)
        {
            names[i] = fill(labels[i < 11 ? 86 : 87], Integer.toString(i < 11 ? i + 1 : i - 10));
        }
        menus[8].rawLabels = new String[][]{names, null, null, null, names};
    }

    /**
     * Runs the frame loop until shutdown clears running.
     */
    public void run()
    {
        graphics = getGraphics();
        clock = lastFrame = System.currentTimeMillis();
        // Gives the splash menu three seconds; menuInput fires it once clock passes splashEnd.
        splashEnd = clock + 3000L;
        openMenu(0, false);
        while(running)
        {
            long now = System.currentTimeMillis();
            int k;
            // Takes and clears pressed in one locked step, so a press that lands during a frame is
            // neither lost nor handled twice.
            synchronized(this)
            {
                k = pressed;
                pressed = 0;
            }
            clock = now;
            frameTick++;
            if(state == PLAY && !paused)
            {
                // Game time moves by at most 100 ms per frame, so a stall does not jump timers
                // forward; paused frames add nothing.
                time += Math.min(100L, now - lastFrame);
                play(k);
            }
            else if(state == MENU)
            {
                menuInput(k);
            }
            // lastFrame is updated in menus too, so the first frame after resuming sees only a
            // short gap.
            lastFrame = now;
            if(state == PLAY)
            {
                drawWorld(graphics);
            }
            else
            {
                drawMenu(graphics);
            }
            flushGraphics();
            try
            {
                // Aims for about 60 ms per frame and always sleeps at least 10 ms.
                Thread.sleep(Math.max(10L, 60L - (System.currentTimeMillis() - now)));
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    void shutdown()
    {
        // Stops the loop after the current frame and closes any music player.
        running = false;
        stopMusic();
    }

    protected synchronized void keyPressed(int code)
    {
        int bit = keyBit(code);
        // A bit stays in pressed until the next frame even if the key is released first, so short
        // taps still count.
        keys |= bit;
        pressed |= bit;
    }

    protected synchronized void keyReleased(int code)
    {
        // Clears only the held mask; pressed keeps the tap for run to consume.
        keys &= ~keyBit(code);
    }

    protected void hideNotify()
    {
        // Pauses when the screen is hidden during play, which also opens the pause menu.
        if(state == PLAY)
        {
            pause();
        }
    }

    // MIDP key codes to MenuList's bits: 1 up, 2 down, 4 left, 8 right, 64 << n the digit n;
    // 16 fire, 32 the left soft key, 65536 the right soft key
    private int keyBit(int code)
    {
        if(code >= KEY_NUM0 && code <= KEY_NUM9)
        {
            // Digit n maps to 64 << n: 2 gives 256, 4 gives 1024, 5 gives 2048 and 6 gives 4096.
            // play and menuInput pair these with the arrow bits, and 9 gives 32768, the top bit
            // menuInput scans.
            return 64 << code - KEY_NUM0;
        }
        if(code == -6 || code == -7)
        {
            return code == -6 ? 32 : 65536;
        }
        // Codes with no game action return 0 and are ignored.
        switch(getGameAction(code))
        {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 4;
        case RIGHT:
            return 8;
        case FIRE:
            return 16;
        }
        return 0;
    }

    // ---- menus ----

    void menuInput(int k)
    {
        MenuList m = menu;
        // Fires when a mode-3 menu sees any key or its splash time runs out, or on any menu when
        // bit 16 (fire) or 32 (left soft key) is set; && binds before ||.
        if(m.mode == 3 && (k != 0 || clock > splashEnd) || (k & 48) != 0)
        {
            fire();
        }
        else if(m.mode == 5)
        {
            // Mode-5 menus get each set bit one at a time, from up to digit 9. Fire and the left
            // soft key never reach here because the branch above takes them.
            for(int bit = 1; bit <= 32768; bit <<= 1)
            {
                if((k & bit) != 0)
                {
                    m.handleKeypad(bit);
                }
            }
        }
        else if(m.mode == 2 && (k & (4 | 8 | 1024 | 4096)) != 0)
        {
            modeSelect ^= 1;
        }
        else if(k != 0)
        {
            m.handleNavigation(k);
        }
        // Blinks the cursor of mode-1 menus from the frame clock.
        if(m.mode == 1)
        {
            m.cursorVisible = (clock & 512) != 0;
        }
    }

    private void fire()
    {
        MenuList m = menu;
        // Plain mode-0 menus open the screen named by the selected item's label id; an item with
        // an option list does nothing on fire.
        if(m.mode == 0 && m.menuKind != 6)
        {
            if(m.itemOptions[m.selected] == null)
            {
                openScreen(m.itemIds[m.selected]);
            }
        }
        else if(m.actionCode == 3)
        {
            openMenu(m.actionArg, false);
        }
        else
        {
            openScreen(m.actionArg);
        }
    }

    // keep: show the menu as it was left, else refresh it
    void openMenu(int index, boolean keep)
    {
        // Keeps the sound toggles of menus 1 and 6 matching soundOn whenever any menu opens.
        menus[1].valueIndex[1] = menus[6].valueIndex[0] = soundOn ? 1 : 0;
        // Creates the MIDI player only when sound is on and none exists. setLoopCount(-1) repeats
        // it without end. Any failure closes it and sets it to null, so the next openMenu tries
        // again.
        if(soundOn && music == null)
        {
            try
            {
                music = Manager.createPlayer(GameEngine.class.getResourceAsStream("/music.mid"), "audio/midi");
                music.addPlayerListener(soundListener);
                music.setLoopCount(-1);
                music.start();
            }
            catch(Exception e)
            {
                stopMusic();
            }
        }
        else if(!soundOn)
        {
            stopMusic();
        }
        menu = menus[index];
        state = MENU;
        if(!keep)
        {
            // With keep false the menu's own refresh runs; with keep true it is shown as it was
            // left.
            menu.refresh();
        }
    }

    private void stopMusic()
    {
        if(music != null)
        {
            music.close();
        }
        // Set to null after closing, so openMenu's null check builds a new player.
        music = null;
    }

    // what fire on an item or screen leads to; the numbers of menu items are their label ids
    void openScreen(int screen)
    {
        MenuList m;
        switch(screen)
        {
        case 2:
        case 12:
            openMenu(6, false);
            break;
        case 4:
        case 24:
            // Back goes to the pause menu while a game can be resumed, and otherwise to menu 4,
            // which holds new game (10) and quit (20).
            openMenu(returnCode == 1 ? 1 : 4, false);
            break;
        case 10:
            newGame();
            break;
        case 14:
            openMenu(5, false);
            break;
        case 16:
            openMenu(9, false);
            break;
        case 18:
            openMenu(10, false);
            break;
        case 20:
            midlet.quit();
            break;
        case 26:
            paused = false;
            state = PLAY;
            break;
        // Ends the current game: returnCode 0 makes later back steps lead to menu 4.
        case 28:
            returnCode = 0;
            openMenu(4, false);
            break;
        // Shows the player's code: its 60 digits go into six ten-character rows of menu 13, and
        // the label is the code enciphered with a checksum.
        case 30:
            m = menus[13];
            m.variant = returnCode;
            String code = creatureCode();
            for(int i = 0; i < 60; i++)
            {
                m.inputBuffers[i / 10][i % 10] = code.charAt(i);
            }
            m.setLabel(new BlockCipher(CODE_KEY).encryptWithChecksum(null, code));
            openMenu(13, false);
            break;
        // Opens code entry with an empty 64-character buffer; the variant depends on whether a
        // game can be resumed.
        case 32:
            m = menus[12];
            m.variant = 3 + returnCode;
            m.inputBuffers[0] = new char[64];
            openMenu(12, false);
            break;
        case 34:
            openMenu(3, false);
            break;
        // Clears the scores, resets modeSelect and points the results menu's action back to the
        // score table (34).
        case 35:
            scores = new int[4];
            modeSelect = 0;
            menus[2].actionArg = 34;
            break;
        case 36:
            evolve(menu);
            break;
        case 38:
            openMenu(11, false);
            break;
        // Matches the typed digits against the secret derived from the current creature code.
        // godMode is or-ed, so once on it stays on; menu 14 shows label 49 on a match and 48
        // otherwise.
        case 39:
            boolean right = typed(menus[12]).equals(secretCode(creatureCode()));
            godMode |= right;
            menus[14].itemIds[0] = right ? 49 : 48;
            openMenu(14, false);
            break;
        case 40:
            // Starts at the last row and moves older entries down while the row above scores less.
            // Example: with [50, 40, 30, ...] and a score of 35, rows 2 to 8 shift down and the
            // new entry lands at row 2. The old row 9 is dropped, and ties keep the older entry
            // above.
            int row = 9;
            for(; row > 0 && highScores[row - 1] < targets[0]; row--)
            {
                rowNames[row] = rowNames[row - 1];
                highScores[row] = highScores[row - 1];
            }
            rowNames[row] = typed(menus[11]);
            highScores[row] = targets[0];
            // Writes the updated table to its record before showing it.
            refreshRows(false);
            openMenu(3, false);
            break;
        }
    }

    /**
     * Joins the non-zero characters of the first input row and trims spaces from both ends.
     */
    private static String typed(MenuList m)
    {
        StringBuffer text = new StringBuffer();
        for(int i = 0; i < m.inputBuffers[0].length; i++)
        {
            if(m.inputBuffers[0][i] != 0)
            {
                text.append(m.inputBuffers[0][i]);
            }
        }
        return text.toString().trim();
    }

    private void drawMenu(Graphics g)
    {
        // The screen is drawn as a fixed 128 by 160 area.
        g.setClip(0, 0, 128, 160);
        g.setColor(backgrounds[0]);
        g.fillRect(0, 0, 128, 160);
        MenuList m = menu;
        m.paint(g);
        g.setClip(0, 0, 128, 160);
        // Anchor 3 centres the title both ways. Mode-7 menus take a per-page title from pageTitles
        // instead of a label.
        drawText(g, m.mode == 7 ? pageTitles[m.selected] : labels[m.titleIndex], 64, 8, 3);
    }

    // ---- the creature code ----

    // six rows of ten: colour, second colour, style, then each part as its place in partModes + 1
    String creatureCode()
    {
        StringBuffer code = new StringBuffer();
        int cells[] = new int[30];
        if(player != null)
        {
            cells[0] = player.colorIndex;
            cells[1] = player.altColor;
            cells[2] = player.style;
            // Each part is stored as its place in partModes plus one, so 0 marks an empty cell.
            // Modes not found in partModes are skipped, and parts past the 27th do not fit.
            for(int i = 0, n = 3; i < player.parts.size() && n < 30; i++)
            {
                int mode = ((Cell)player.parts.elementAt(i)).mode;
                for(int p = 0; p < 12; p++)
                {
                    if(partModes[p] == mode)
                    {
                        cells[n++] = p + 1;
                    }
                }
            }
        }
        else
        {
            // With no player the code holds only colours 4 and 4 and zeros.
            cells[0] = cells[1] = 4;
        }
        for(int i = 0; i < 30; i++)
        {
            code.append(cells[i] / 10).append(cells[i] % 10);
        }
        return code.toString();
    }

    // the ten digits that turn god mode on for a creature code
    String secretCode(String code)
    {
        BlockCipher cipher = new BlockCipher(CODE_KEY);
        String hex = cipher.toHex(cipher.encrypt(null, code));
        char digits[] = new char[10];
        for(int i = 0; i < 10; i++)
        {
            digits[i] = (char)('0' + Character.digit(hex.charAt(i), 16) % 10);
        }
        return new String(digits);
    }

    // ---- results, scores and settings ----

    void finish()
    {
        for(int i = 0; i < 4; i++)
        {
            totals[i] += targets[i];
        }
        saveSettings();
        refreshRows(true);
        menus[2].actionArg = targets[0] > highScores[9] ? 38 : 34;
    }

    /**
     * Formats seconds as minutes and two-digit seconds; 125 gives "2:05".
     */
    char[] toChars(long seconds)
    {
        return (seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60).toCharArray();
    }

    /**
     * Writes the same layout the constructor reads: the sound flag, then four totals.
     */
    void saveSettings()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeBoolean(soundOn);
            for(int i = 0; i < 4; i++)
            {
                out.writeInt(totals[i]);
            }
        }
        catch(Exception e)
        {
        }
        store("settings", bytes.toByteArray());
    }

    // read: the table from its RecordStore, else write it there
    void refreshRows(boolean read)
    {
        try
        {
            // Read mode fills empty names and zero scores when no record exists. A short record
            // throws at its end, and the rows read so far are kept.
            if(read)
            {
                byte bytes[] = load("scores");
                DataInputStream in = bytes == null ? null : new DataInputStream(new ByteArrayInputStream(bytes));
                for(int i = 0; i < 10; i++)
                {
                    rowNames[i] = in == null ? "" : in.readUTF();
                    highScores[i] = in == null ? 0 : in.readInt();
                }
            }
            else
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                for(int i = 0; i < 10; i++)
                {
                    out.writeUTF(rowNames[i]);
                    out.writeInt(highScores[i]);
                }
                store("scores", bytes.toByteArray());
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Uses only record 1 of the named store and creates the store if needed. Any failure gives
     * null.
     */
    private static byte[] load(String name)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            byte bytes[] = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return bytes;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Overwrites record 1 if it exists and otherwise adds it, so each store keeps a single record.
     */
    private static void store(String name, byte bytes[])
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if(rs.getNumRecords() > 0)
            {
                rs.setRecord(1, bytes, 0, bytes.length);
            }
            else
            {
                rs.addRecord(bytes, 0, bytes.length);
            }
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }

    // ---- play ----

    void newGame()
    {
        // Starts a run with the player alone at the world centre. Sizes and health begin from its
        // type-0 stats, and returnCode 1 makes the pause menu resumable.
        creatures.removeAllElements();
        time = 0L;
        level = theme = 0;
        targets = new int[4];
        player = new Creature(this, 0, WORLD / 2, WORLD / 2);
        player.updateSway();
        playerHealth = player.size >> 1;
        creatures.addElement(player);
        returnCode = 1;
        paused = false;
        state = PLAY;
    }

    /**
     * Stops game time and opens the pause menu, where item 26 resumes.
     */
    private void pause()
    {
        paused = true;
        returnCode = 1;
        openMenu(1, false);
    }

    /**
     * Records the level reached and whole seconds played, then opens the results menu; returnCode
     * 0 means back no longer returns to this game.
     */
    void endStage()
    {
        targets[2] = level;
        targets[3] = (int)(time / 1000L);
        returnCode = 0;
        openMenu(2, false);
    }

    void play(int k)
    {
        Creature p = player;
        // The right soft key pauses before any movement this frame.
        if((k & 65536) != 0)
        {
            pause();
            return;
        }
        p.locked = p.timers[0] > time;
        if((keys & (4 | 1024)) != 0)
        {
            // Turns by the player type's turn rate, 8 steps of 256 per frame, and wraps with &
            // 0xff; angle 4 turning left gives 252.
            p.angle = p.angle - stats[0][1] & 0xff;
        }
        if((keys & (8 | 4096)) != 0)
        {
            p.angle = p.angle + stats[0][1] & 0xff;
        }
        // Up or 2 thrusts through turnTowardHeading; otherwise speed decays.
        if((keys & (1 | 256)) != 0)
        {
            p.turnTowardHeading();
        }
        else
        {
            p.decaySpeed();
        }
        // Fire or 5 acts only on a fresh press, and only once game time reaches actionTime.
        if((k & (16 | 2048)) != 0 && time >= p.actionTime)
        {
            // Flag 32 or 2048 switches the ability on with a 10-second cooldown; flag 32 also sets
            // bonus to 0 and recomputes sway.
            if((p.flags & (32 | 2048)) != 0)
            {
                p.active = true;
                p.actionTime = time + 10000L;
                if((p.flags & 32) != 0)
                {
                    p.bonus = 0;
                    p.updateSway();
                }
            }
            else if(hasPart(p, 4))
            {
                p.actionTime = time + 600L;
                p.speed = p.baseSpeed << 1;
            }
        }
        // Levels past 4 reuse row 4. Repeated type 1 entries weight the draw; in row 0, three of
        // eight picks are type 1.
        int types[] = spawnTypes[Math.min(level, 4)];
        // Makes at most one spawn attempt per frame, only while fewer than 20 creatures exist, and
        // only at a random point more than 120 pixels (in x plus y distance) from the player.
        if(creatures.size() < 20)
        {
            int x = random(WORLD), y = random(WORLD);
            if(Math.abs(x - (p.position.x >> 8)) + Math.abs(y - (p.position.y >> 8)) > 120)
            {
                Creature c = new Creature(this, types[random(types.length)], x, y);
                creatures.addElement(c);
                onSpawn(c);
            }
        }
        // step can end the stage through touch, which changes state; the camera update is then
        // skipped.
        step();
        if(state != PLAY)
        {
            return;
        }
        // The camera is the view's top-left in 1/256 pixels, centred on the player and clamped so
        // the 128 by 160 view stays inside the world. A player at x = 160 pixels gives camera.x =
        // 96 << 8.
        camera.x = Math.max(0, Math.min(WORLD - 128 << 8, p.position.x - (64 << 8)));
        camera.y = Math.max(0, Math.min(WORLD - 160 << 8, p.position.y - (80 << 8)));
    }

    // one frame of the sea: move, sense, touch, remove the dead
    void step()
    {
        // size() is read on every pass, so creatures appended during update are stepped in this
        // frame too.
        for(int i = 0; i < creatures.size(); i++)
        {
            Creature c = (Creature)creatures.elementAt(i);
            c.update(stepSize);
            // Positions are kept between 0 and WORLD << 8 in 1/256 pixel units.
            c.position.x = Math.max(0, Math.min(WORLD << 8, c.position.x));
            c.position.y = Math.max(0, Math.min(WORLD << 8, c.position.y));
        }
        // Visits each unordered pair once; both members react to each other, then both touch each
        // other on contact.
        for(int i = 0; i < creatures.size(); i++)
        {
            Creature a = (Creature)creatures.elementAt(i);
            for(int j = i + 1; j < creatures.size(); j++)
            {
                Creature b = (Creature)creatures.elementAt(j);
                int dx = a.position.x - b.position.x >> 8;
                int dy = a.position.y - b.position.y >> 8;
                // Skips pairs more than 100 pixels apart on either axis, which also keeps dx*dx +
                // dy*dy at or below 20000 for sqrt.
                if(Math.abs(dx) > 100 || Math.abs(dy) > 100)
                {
                    continue;
                }
                // sqrt returns 8.8 fixed point, so >> 8 gives whole pixels; for example, dx 3 and
                // dy 4 give sqrt(25) = 1280, then 5.
                int distance = sqrt(dx * dx + dy * dy) >> 8;
                a.reactTo(b, distance);
                b.reactTo(a, distance);
                // Contact means centres closer than the sum of the half-widths; a creature killed
                // earlier in this pass takes no further touches.
                if(distance < a.halfWidth + b.halfWidth && !a.dead && !b.dead)
                {
                    touch(a, b);
                    touch(b, a);
                }
            }
        }
        // Removes from the end so earlier indices stay valid.
        for(int i = creatures.size() - 1; i >= 0; i--)
        {
            if(((Creature)creatures.elementAt(i)).dead)
            {
                creatures.removeElementAt(i);
            }
        }
    }

    private void touch(Creature a, Creature b)
    {
        a.reactTo(b);
        // Eating a type-1 creature kills it, adds score, grows the player by one up to TOP_SIZE,
        // sets a 1.5-second growth timer and heals 2 up to half of size.
        if(a == player && b.type == 1)
        {
            b.dead = true;
            addScore(1);
            a.size = Math.min(TOP_SIZE, a.size + 1);
            a.timers[9] = time + 1500L;
            a.growthStep = 1;
            a.updateSway();
            playerHealth = Math.min(a.size >> 1, playerHealth + 2);
            // Reaching TOP_SIZE ends the stage. Otherwise the next level comes at 22 * 80 / 100 +
            // 7 * (level + 1): 24, then 31, 38 and 45. At level 4 the threshold is 52, so TOP_SIZE
            // ends the stage first.
            if(a.size >= TOP_SIZE)
            {
                endStage();
            }
            else if(a.size >= stats[0][3] * 80 / 100 + LEVEL_SIZE * (level + 1))
            {
                addLevel(1);
            }
        }
        else if(a == player)
        {
            // Contact hurts only with a biting part or during a dash. Modes 1, 2 and 16 add 0, 2
            // and 4 to the base 4 and set timers 5, 6 and 8 for 500 ms; for example, modes 2 and
            // 16 give 10.
            int damage = stats[0][2];
            boolean bites = false;
            int timer[] = {5, 6, 8};
            int mode[] = {1, 2, 16};
            for(int i = 0; i < 3; i++)
            {
                if(hasPart(a, mode[i]))
                {
                    a.timers[timer[i]] = time + 500L;
                    damage += i << 1;
                    bites = true;
                }
            }
            if(a.actionTime >= time && hasPart(a, 4))
            {
                damage += 4;
                bites = true;
            }
            if(bites)
            {
                b.takeDamage(damage);
            }
        }
        else if(a.target == b && a.size > b.size && b.type != 1)
        {
            b.takeDamage(stats[a.type][2]);
        }
    }

    /**
     * Linear scan for any part with exactly this mode.
     */
    private static boolean hasPart(Creature c, int mode)
    {
        for(int i = 0; i < c.parts.size(); i++)
        {
            if(((Cell)c.parts.elementAt(i)).mode == mode)
            {
                return true;
            }
        }
        return false;
    }

    private void drawWorld(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        g.setColor(backgrounds[theme]);
        g.fillRect(0, 0, 128, 160);
        for(int i = creatures.size() - 1; i >= 0; i--)
        {
            ((Creature)creatures.elementAt(i)).render(camera);
            // Resets the clip after each creature, since render may narrow it.
            g.setClip(0, 0, 128, 160);
        }
        for(int i = 0; i < 4; i++)
        {
            Point at = floatAt[i];
            // Each floating text lasts for its frame count and rises half a pixel (128 in 1/256
            // units) per frame.
            if(at != null && at.frames-- > 0)
            {
                at.y -= 128;
                drawText(g, floatText[i], at.x - camera.x >> 8, at.y - camera.y >> 8, 3);
            }
        }
        g.setColor(0);
        g.fillRect(4, 4, 42, 4);
        g.setColor(0xe02020);
        // The bar is 40 pixels at full health, which is half the player's size. Size 30 with 9
        // health gives 40*9/15 = 24. The max calls keep the width non-negative and the divisor
        // above zero.
        g.fillRect(5, 5, 40 * Math.max(0, playerHealth) / Math.max(1, player.size >> 1), 2);
        // Bit 8 of the anchor right-aligns the score against x = 124.
        drawText(g, Integer.toString(targets[0]), 124, 2, 24);
    }

    void addScore(int n)
    {
        // The score grows by n times the player's bonus.
        targets[0] += n * player.bonus;
    }

    void addLevel(int d)
    {
        // Falling below level 0 clamps to 0 and ends the stage.
        level += d;
        if(level < 0)
        {
            level = 0;
            endStage();
            return;
        }
        // The background changes every two levels and stops at the third: level 3 gives theme 1.
        theme = Math.min(2, level >> 1);
        playerHealth = player.size >> 1;
        // Only a gain opens the part gallery; evolve then opens the colour gallery and finally
        // resumes play.
        if(d > 0)
        {
            openGallery(7);
        }
    }

    void onPlayerDamaged(int row, int amount, int unused)
    {
        targets[row] += amount;
    }

    void addFloatingText(int unused, String text, Point at)
    {
        floatText[floatNext] = text;
        floatAt[floatNext] = at;
        // Advances the ring index, wrapping from 3 to 0.
        floatNext = floatNext + 1 & 3;
    }

    // a creature the sea or another creature has just made
    void onSpawn(Creature c)
    {
        // Only creatures spawned at rest get a random heading and their base speed.
        if(c.speed == 0)
        {
            c.angle = c.moveAngle = random(256);
            c.speed = c.baseSpeed;
        }
    }

    int random(int n)
    {
        // Clears the sign bit so the result lies in 0 to n-1; n must be positive.
        return (randomizer.nextInt() & 0x7fffffff) % n;
    }

    // the sprites a creature type draws with, each loaded once
    void loadType(int type)
    {
        // Types 2 to 4 each load their own sheet (resources 6 to 8), types 5 to 7 share sheet 9,
        // and types 19 to 21 load animations 10 to 12. Each loads only if not already present.
        if(type >= 2 && type <= 4 && creatureSprites[type - 2] == null)
        {
            creatureSprites[type - 2] = new SpriteSheet(4 + type, headerAt(4 + type), -1);
        }
        else if(type >= 5 && type <= 7 && armoredSprites == null)
        {
            armoredSprites = new SpriteSheet(9, headerAt(9), -1);
        }
        else if(type >= 19 && type <= 21 && spikeSprites[type - 19] == null)
        {
            spikeSprites[type - 19] = new SpriteAnimation(type - 9, headerAt(type - 9), -1);
        }
        else if(type == 0)
        {
            loadColor(4);
        }
    }

    // the part sprites of one colour, recoloured by its palette
    void loadColor(int color)
    {
        // Loads the twelve part sprites, resources 13 to 24, recoloured with this colour's
        // palette. The loop stops at the first row already loaded, since a colour's rows are
        // filled together.
        for(int i = 0; i < 12 && partSprites[i][color] == null; i++)
        {
            partSprites[i][color] = new SpriteAnimation(13 + i, headerAt(13 + i), palettes[color], -1);
        }
    }

    // ---- evolution ----

    private void openGallery(int index)
    {
        pageTitles = null;
        openMenu(index, false);
        // Draws one 24-pixel icon per item. The part gallery shows each part in the player's
        // colour. The colour gallery shows a disc in shade 5 of colour i, and for style items (i
        // from 11) a disc in the player's colour labelled with the style number.
        for(int i = 0; i < icons.length; i++)
        {
            Image icon = Image.createImage(24, 24);
            Graphics g = icon.getGraphics();
            g.setColor(backgrounds[0]);
            g.fillRect(0, 0, 24, 24);
            int color = index == 7 || i >= 11 ? player.colorIndex : i;
            g.setColor(palettes[color][5]);
            if(index == 7)
            {
                partSprites[partSpriteOf[i]][color].paint(g, 12, 12, 0, 0, 3);
            }
            else
            {
                fillCircle(g, 12, 12, 9);
                if(i >= 11)
                {
                    drawText(g, Integer.toString(i - 11), 12, 12, 3);
                }
            }
            icons[i] = icon;
        }
    }

    private void evolve(MenuList m)
    {
        Creature p = player;
        int pick = m.selected;
        // Variant 1 is the part gallery. The flags taken from the mode are 256 to 2, 1024 to 8,
        // and otherwise its bits among 32, 512 and 2048; mode 4 sets none.
        if(m.variant == 1)
        {
            int mode = partModes[pick];
            p.addLinkedPart(partJoints[pick], mode, partAngles[pick], 0);
            p.flags |= mode == 256 ? 2 : mode == 1024 ? 8 : mode & (32 | 512 | 2048);
            // Modes 8, 64 and 128 each add 64 to base speed.
            if(mode == 8 || mode == 64 || mode == 128)
            {
                p.baseSpeed += 64;
            }
            p.sortParts();
            p.updateSway();
            // The colour gallery follows the part gallery, so every level-up passes through both.
            openGallery(8);
            return;
        }
        // Colour picks move the old colour to altColor and load the sprites for the new one; other
        // picks set the style from 0 to 9.
        if(pick < 11)
        {
            p.altColor = p.colorIndex;
            p.colorIndex = pick;
            loadColor(pick);
        }
        else
        {
            p.style = pick - 11;
        }
        // Screen 26 clears paused and returns to play.
        openScreen(26);
    }

    // ---- maths ----

    static int cos(int a)
    {
        // Cosine is the sine a quarter turn (64 steps) ahead, so cos(0) is sines[64] = 256.
        return sines[a + 64 & 0xff];
    }

    static int sin(int a)
    {
        return sines[a & 0xff];
    }

    /**
     * Tries all 256 angles and keeps the one whose unit vector gives the largest dot product with
     * the offset. Equal points give 0, because only the first angle beats Long.MIN_VALUE.
     */
    static int angleTo(Point from, Point to)
    {
        int dx = to.x - from.x >> 4;
        int dy = to.y - from.y >> 4;
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for(int a = 0; a < 256; a++)
        {
            long dot = (long)dx * cos(a) + (long)dy * sin(a);
            if(dot > bestDot)
            {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    static int fixedMul(int a, int b)
    {
        // Multiplies two 8.8 values; 384 times 128 gives 192.
        return a * b >> 8;
    }

    // the square root of n, in 8.8
    static int sqrt(int n)
    {
        // Takes the integer square root of n << 16, which equals sqrt(n) in 8.8; n = 25 gives
        // 1280.
        long value = (long)n << 16;
        long root = 0;
        long bit = 1L << 62;
        // Starts from the highest power of four not above the value, then finds one result bit per
        // pass.
        while(bit > value)
        {
            bit >>= 2;
        }
        while(bit != 0)
        {
            if(value >= root + bit)
            {
                value -= root + bit;
                root = (root >> 1) + bit;
            }
            else
            {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int)root;
    }

    static int scaleRadius(int r)
    {
        return r;
    }

    static void fillCircle(Graphics g, int x, int y, int r)
    {
        // Uses the bounding square of side 2r around the centre.
        g.fillArc(x - r, y - r, r << 1, r << 1, 0, 360);
    }

    static void drawCircle(Graphics g, int x, int y, int r)
    {
        g.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
    }

    // ---- resources ----

    private static byte[] readAll(String name)
    {
        try
        {
            InputStream in = GameEngine.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            // Reads until read returns 0 or less. Any failure, including a missing resource,
            // becomes a RuntimeException carrying the name.
            for(int n; (n = in.read(buffer)) > 0;)
            {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch(Exception e)
        {
            throw new RuntimeException(name);
        }
    }

    // the data file holds first the offset of each image's sprite header
    static int headerAt(int image)
    {
        // File 0.bin begins with a table of 2-byte offsets, one per image, so image i's entry is
        // at byte 2i. The whole file is reread for each call.
        openResource(0, image << 1);
        int offset = readUnsigned();
        closeResource();
        return offset;
    }

    static void openResource(int id, int offset)
    {
        resource = readAll("/" + id + ".bin");
        resourcePos = offset;
    }

    static int readUnsigned()
    {
        resourcePos += 2;
        // Reads a big-endian unsigned 16-bit value and advances by two bytes.
        return (resource[resourcePos - 2] & 0xff) << 8 | resource[resourcePos - 1] & 0xff;
    }

    static int readSigned()
    {
        // The cast sign-extends, so bytes FF FE give -2.
        return (short)readUnsigned();
    }

    static void closeResource()
    {
        resource = null;
    }

    static Image loadImage(int id, int unused)
    {
        byte png[] = readAll("/" + id + ".png");
        return Image.createImage(png, 0, png.length);
    }

    // the image with its PNG palette swapped for the given colours
    static Image loadImageWithPalette(int id, int unused, int palette[])
    {
        byte png[] = readAll("/" + id + ".png");
        // PNG chunks start after the 8-byte signature. Each has a 4-byte length, a 4-byte type,
        // its data and a 4-byte CRC, so the next chunk is at p + 12 + length.
        for(int p = 8; p < png.length;)
        {
            int length = (png[p] & 0xff) << 24 | (png[p + 1] & 0xff) << 16 | (png[p + 2] & 0xff) << 8 | png[p + 3] & 0xff;
            if(png[p + 4] == 'P' && png[p + 5] == 'L' && png[p + 6] == 'T' && png[p + 7] == 'E')
            {
                // Replaces at most as many RGB entries as both the PLTE chunk and the given
                // palette hold.
                for(int i = 0; i < length / 3 && i < palette.length; i++)
                {
                    png[p + 8 + 3 * i] = (byte)(palette[i] >> 16);
                    png[p + 9 + 3 * i] = (byte)(palette[i] >> 8);
                    png[p + 10 + 3 * i] = (byte)palette[i];
                }
                // Recomputes the chunk's CRC-32 over its type and data, using the PNG polynomial,
                // an all-ones start and a final inversion, so the edited palette still passes the
                // decoder's check.
                int crc = -1;
                for(int i = p + 4; i < p + 8 + length; i++)
                {
                    crc ^= png[i] & 0xff;
                    for(int bit = 0; bit < 8; bit++)
                    {
                        crc = crc >>> 1 ^ 0xedb88320 & -(crc & 1);
                    }
                }
                crc = ~crc;
                for(int i = 0; i < 4; i++)
                {
                    png[p + 8 + length + i] = (byte)(crc >> 24 - 8 * i);
                }
                // Only the first PLTE chunk is changed.
                break;
            }
            p += 12 + length;
        }
        return Image.createImage(png, 0, png.length);
    }

    // ---- text ----

    static String fill(String text, String value)
    {
        return fill(text, new String[]{value});
    }

    // puts values[i] in place of %i
    static String fill(String text, String values[])
    {
        for(int i = 0; i < values.length; i++)
        {
            int at = text.indexOf("%" + i);
            if(at >= 0)
            {
                text = text.substring(0, at) + values[i] + text.substring(at + 2);
            }
        }
        return text;
    }

    int glyphIndex(char c)
    {
        // Maps '!' to '~' onto glyphs 0 to 93; space and any other character give -1.
        return c > ' ' && c <= '~' ? c - 33 : -1;
    }

    private int advance(char c)
    {
        int glyph = glyphIndex(c);
        // Spaces and characters outside the font advance by half the font width.
        return glyph == -1 ? font.width >> 1 : font.frameWidth[0][glyph];
    }

    /**
     * Greedy wrap: when a line passes width, its last space becomes '\n' and scanning resumes
     * after it. A word with no space before it stays on one line even if too long.
     */
    char[] wrapText(String text, int width)
    {
        char chars[] = text.toCharArray();
        int lineWidth = 0;
        int space = -1;
        for(int i = 0; i < chars.length; i++)
        {
            if(chars[i] == '\n')
            {
                lineWidth = 0;
                space = -1;
                continue;
            }
            if(chars[i] == ' ')
            {
                space = i;
            }
            lineWidth += advance(chars[i]);
            if(lineWidth > width && space >= 0)
            {
                chars[space] = '\n';
                i = space;
                lineWidth = 0;
                space = -1;
            }
        }
        return chars;
    }

    int measureText(char text[])
    {
        int lines = 1;
        for(int i = 0; i < text.length; i++)
        {
            if(text[i] == '\n')
            {
                lines++;
            }
        }
        // Height counts one line more than the number of breaks.
        return lines * lineHeight;
    }

    // the width of the line that starts at start
    int measureFrom(char text[], int start)
    {
        int width = 0;
        for(int i = start; i < text.length && text[i] != '\n'; i++)
        {
            width += advance(text[i]);
        }
        return width;
    }

    int textWidth(String text)
    {
        return measureFrom(text.toCharArray(), 0);
    }

    void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        drawText(g, text.toCharArray(), x, y, anchor);
    }

    void drawText(Graphics g, char text[], int x, int y, int anchor)
    {
        // Anchor bit 2 centres the block vertically and bit 32 puts its bottom at y; bits 1 and 8
        // centre or right-align each line.
        if((anchor & 2) != 0)
        {
            y -= measureText(text) >> 1;
        }
        else if((anchor & 32) != 0)
        {
            y -= measureText(text);
        }
        // Runs while start is at or below the length, so a trailing '\n' or an empty array still
        // yields one empty line.
        for(int start = 0; start <= text.length; y += lineHeight)
        {
            int width = measureFrom(text, start);
            int left = (anchor & 1) != 0 ? x - (width >> 1) : (anchor & 8) != 0 ? x - width : x;
            int i = start;
            for(; i < text.length && text[i] != '\n'; i++)
            {
                int glyph = glyphIndex(text[i]);
                if(glyph >= 0)
                {
                    glyphs.paint(g, left, y, glyph, 0, 0);
                }
                left += advance(text[i]);
            }
            start = i + 1;
        }
    }
}
