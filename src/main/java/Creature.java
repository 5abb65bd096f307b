/*
 * Simulates and draws every moving entity in the world: kind 0 (whose damage feeds
 * world.playerHealth), the type 1 pieces scattered when a creature dies, and the enemy kinds
 * listed in the kinds table. The engine calls update once per tick to steer and move,
 * reactTo(other, distance) to pick or drop targets by proximity, reactTo(other) on contact to
 * apply damage or status timers, and render to draw. Kind 0 is drawn by paint from a chain of
 * three Cell joints plus attached parts; updateSway and sortParts must be rerun whenever that
 * layout changes. Positions carry 8 fractional bits, headings run 0..255 (always masked with
 * 0xff), and timers holds absolute expiry times compared against world.time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class Creature {
    /**
     * Indexed by colorIndex in the default render branch; world.random(11) picks colorIndex, so
     * both colour tables need at least 11 entries.
     */
    private static int fillColors[] = {16776960, 2117871, 171, 16730085, 15091200, 1114293, 12950016, 11927552, 4671303,
            6504217, 8873};
    /**
     * Parallel to fillColors: the same colorIndex picks the outline drawn around each trail
     * circle.
     */
    private static int outlineColors[] = {65280, 8873, 63487, 13041862, 16768002, 11534589, 5605120, 5373952, 2171169,
            4724736, 42425};
    /**
     * Maps a type (0..22) to its behaviour kind, so several types share one kind's logic. For
     * example types 2, 3 and 4 are all kind 2, and type 14, the hook a kind 5 creature fires, is
     * kind 6.
     */
    private static int kinds[] = {0, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 7, 8, 8, 8, 9, 9, 9, 10};
    /**
     * Initial flags bitmask per kind. For example kind 1 gets 4672 = 0x1000 | 0x200 | 0x40, which
     * turns on the trail (0x40) and blinking face (0x200) logic; death chunks clear 0x1000 again.
     */
    private static int kindFlags[] = {0, 4672, 4610, 4672, 4608, 4672, 8194, 4608, 4610, 4624, 8192};
    /**
     * Per-type extent, scaled to 80 percent into halfWidth by the constructor; for example type
     * 15's 58 becomes 46.
     */
    private static int extents[] = {6, 3, 14, 8, 3, 14, 8, 4, 14, 12, 7, 14, 9, 6, 3, 58, 21, 18, 8, 16, 11, 6, 0};
    /**
     * Draw order used by sortParts: parts are regrouped by mode in this sequence, and a part whose
     * mode is missing from the list is dropped.
     */
    private static int partOrder[] = {8192, 4096, 16384, 64, 4, 16, 8, 2, 1, 2048, 256, 128, 1024, 32, 512};
    /**
     * Circle radii for each drawShape shape, paired entry by entry with shapeOffsets. Shapes 0..2
     * serve kind 2, 3..5 kind 8 and 6..8 kind 4.
     */
    private static int shapeRadii[][] = {{7, 7, 4}, {4, 4, 3}, {3, 3, 3}, {8, 11, 5, 3}, {6, 8, 4, 3}, {4, 5, 3, 2},
            {9, 7, 11, 3}, {9, 7, 8, 3}, {5, 5, 6, 2}};
    /**
     * Offsets of each circle along the heading axis, in fixed point; drawShape multiplies them by
     * the heading's cosine and sine, so every circle of a shape lies on one line through the
     * centre.
     */
    private static int shapeOffsets[][] = {{-512, 512, -2816}, {-512, 256, -1792}, {-256, 256, -1024},
            {3328, 0, -2816, -4096}, {2304, 0, -1792, -2560}, {1280, 0, -768, -1280}, {1024, 2560, -512, -3328},
            {1792, 1792, -256, -2048}, {1536, 1536, -256, -1536}};
    private GameEngine world;
    /**
     * Set only on hooks spawned by a kind 5 creature; reactTo drops a hook's target once the owner
     * is more than 81 away.
     */
    private Creature owner;
    Creature target;
    /**
     * Current speed, multiplied by the heading's cosine and sine each tick to give velocity;
     * update decays it and never lets it fall below 2.
     */
    int speed;
    int baseSpeed;
    int colorIndex;
    int altColor;
    SpriteAnimation animation;
    /**
     * Drives the kind 8 charge cycle (0 idle or fleeing, 4 aiming, 5 locked on, 6 winding up, 2
     * charging); a target whose state is 1 is dropped in reactTo.
     */
    int state;
    /**
     * Blink state machine run by update for flag 0x200: 3 idle, 1 closing, 4 closed, 0 reopening,
     * while 2 and 5 hold the eyes half or fully shut.
     */
    int faceState;
    /**
     * -1 means eyes open; 1 and 2 are progressively closed and change how render draws kind 8
     * eyes.
     */
    private int faceFrame;
    /**
     * Direction of travel; update eases it toward angle so the body can turn before its motion
     * follows.
     */
    int moveAngle;
    /**
     * Facing, 0..255 for a full turn; render snaps it to one of 16 sprite directions.
     */
    int angle;
    int wanderAngle;
    Point position;
    Point velocity;
    /**
     * The last three positions, newest first, refreshed by update only while flag 0x40 is set and
     * drawn as a tapering tail.
     */
    Point trail[];
    int type;
    int kind;
    /**
     * Distance to the current target, refreshed by reactTo whenever it is called with that target.
     */
    private int targetDistance;
    /**
     * Set by the AI when the creature should correct its travel direction; update consumes it by
     * calling turnTowardHeading and then clears it.
     */
    private boolean steer;
    boolean wandering;
    boolean canCharge;
    boolean hurt;
    boolean dead;
    boolean locked;
    /**
     * Recomputed from size every tick in update and compared against other creatures' strength to
     * decide whether to chase or flee.
     */
    private int strength;
    /**
     * Drawn size; kind 0 grows by 2 while timers[3] runs and loses GameEngine.LEVEL_SIZE when its
     * health runs out.
     */
    int size;
    /**
     * Half the body's span, used by updateSway for kind 0 and set from extents for other types.
     */
    int bonus;
    int halfWidth;
    /**
     * Starts at min(size, 60); render shows it as a proportion of maxHealth in the health bar.
     */
    private int health;
    private int maxHealth;
    /**
     * Bit set whose bits mean something only together with active when read through hasFlag;
     * direct (flags & mask) checks ignore active.
     */
    int flags;
    /**
     * Sign of the size pulse paint applies while timers[9] runs: +1 after growing, -1 after
     * shrinking.
     */
    int growthStep;
    /**
     * Vector of Cell parts. For kind 0 the first three are the joints and paint depends on that
     * order; for other types render draws each as an eye.
     */
    Vector parts;
    /**
     * Selects the pattern paint draws on kind 0's joints in its third pass.
     */
    int style;
    /**
     * The three body joints of type 0, reordered so joints[1] is the root chain element and
     * joints[0] and joints[2] hang off it.
     */
    Cell joints[];
    /**
     * Shift along the heading, set by updateSway, that paint adds to position while drawing so the
     * joint chain is centred.
     */
    private int bodyOffset;
    /**
     * Absolute expiry times in milliseconds. Slots 0, 1, 2 and 4 disable the AI, 2 also burns, 3
     * runs a growth effect, 5 and 6 animate mouth and jaw, 7 shows the health bar, 8 closes the
     * claws and 9 pulses size.
     */
    long timers[] = new long[10];
    /**
     * Next time burning deals damage; -1 while not burning so the first burning tick schedules a
     * hit one second later.
     */
    private long burnTick;
    /**
     * Next time the timers[3] effect fires; -1 while that timer is off.
     */
    private long effectTick;
    /**
     * Kind-specific switch: enables flag bits through hasFlag, arms kind 5's firing and marks the
     * one tick in which kinds 3 and 4 trigger.
     */
    boolean active;
    /**
     * Phase of the kind 3 and 4 cycle, 0..255; a drop below lastCycle marks one full period.
     */
    private int cycle;
    private int lastCycle;
    /**
     * Reused per kind: fire (1) or frost (0) for kind 4, shot counter for kind 5, phase for kind
     * 3, and half the spike sprite width used as spike reach for kind 9.
     */
    int mode;
    /**
     * Absolute time gating the next kind-specific action: next shot, next state change or start of
     * the current cycle.
     */
    long actionTime;
    /**
     * Until this time takeDamage ignores hits, which gives one second of immunity after each hit.
     */
    long damageCooldown;
    private SpriteAnimation spikeSprite;
    /**
     * Radius of the last part added; render uses it to size eyes and pick pupil reach.
     */
    private int partSize;
    /**
     * Results of pickActiveParts; at most one of the three is true once it returns.
     */
    private boolean firstActive;
    private boolean secondActive;
    private boolean thirdActive;

    /**
     * Builds a creature at mapx, mapy using world.stats[type] for base speed, size and bonus;
     * callers in this class pass position.x >> 8 for these coordinates.
     */
    Creature(GameEngine world, int type, int mapx, int mapy) {
        this.world = world;
        state = 0;
        position = new Point(mapx, mapy);
        velocity = new Point(0, 0);
        this.type = type;
        canCharge = true;
        kind = kinds[type];
        baseSpeed = world.stats[type][0];
        // Type 22 stops here, so parts, trail and the other fields below stay unset; render
        // returns at once for its kind 10.
        if (type == 22)
            return;
        faceState = 3;
        faceFrame = -1;
        parts = new Vector();
        // Called before any sprite lookup below so that the world has loaded the assets for this
        // type.
        world.loadType(type);
        // For example a size stat of 50 gives size 40 and, through the next lines, health 40; a
        // stat of 100 gives size 80 and health capped at 60.
        size = 80 * world.stats[type][3] / 100;
        halfWidth = 80 * extents[type] / 100;
        health = maxHealth = Math.min(size, 60);
        bonus = world.stats[type][4];
        flags = kindFlags[kind];
        // Every trail point starts at the spawn position, so the tail begins collapsed onto the
        // body.
        trail = new Point[3];
        for (int index = 0; index < trail.length; index++)
            trail[index] = new Point(mapx, mapy);
        switch (type) {
            case 0:
                // Builds the three-element joint chain from GameEngine.jointLayout; every element
                // after the first links to the first, which makes it the root.
                for (int index = 0; index < 3; index++) {
                    Cell segment = new Cell();
                    segment.mode = 16384;
                    segment.start = GameEngine.jointLayout[index][0];
                    segment.count = GameEngine.jointLayout[index][1];
                    segment.size = GameEngine.jointLayout[index][2];
                    if (index != 0)
                        segment.next = (Cell) parts.firstElement();
                    parts.addElement(segment);
                }

                // Reordered so joints[1] is the root; paint and updateSway compute the outer
                // joints from it.
                joints = new Cell[3];
                joints[0] = (Cell) parts.elementAt(1);
                joints[1] = (Cell) parts.elementAt(0);
                joints[2] = (Cell) parts.elementAt(2);
                style = 0;
                altColor = 4;
                colorIndex = 4;
                break;
            case 1:
                // -1 is a request for a random colour, resolved after the switch.
                colorIndex = -1;
                break;
            case 2:
                animation = new SpriteAnimation(world.creatureSprites[0]);
                addPart(0, 0, 3, 1);
                break;
            case 3:
                animation = new SpriteAnimation(world.creatureSprites[1]);
                addPart(0, 0, 1, 1);
                break;
            case 4:
                animation = new SpriteAnimation(world.creatureSprites[2]);
                addPart(0, 0, 1, 1);
                break;
            case 5:
                animation = new SpriteAnimation(world.armoredSprites);
                animation.playMode = 3;
                addPart(4, 0, 3, 3);
                break;
            case 6:
                animation = new SpriteAnimation(world.armoredSprites);
                animation.playMode = 3;
                addPart(2, 0, 2, 3);
                break;
            case 7:
                animation = new SpriteAnimation(world.armoredSprites);
                animation.playMode = 3;
                addPart(0, 0, 1, 3);
                break;
            case 8:
                // Paired parts at +24 and -24 heading units mirror each other across the heading;
                // the last argument is stored in the Cell.
                addPart(12, 24, 2, 3);
                addPart(12, -24, 2, 3);
                break;
            case 9:
                addPart(10, 24, 1, 3);
                addPart(10, -24, 1, 3);
                break;
            case 10:
                addPart(6, 24, 1, 3);
                addPart(6, -24, 1, 3);
                break;
            case 11:
                addPart(14, 24, 5, 1);
                addPart(14, -24, 5, 1);
                break;
            case 12:
                addPart(9, 24, 4, 1);
                addPart(9, -24, 4, 1);
                break;
            case 13:
                addPart(5, 24, 1, 1);
                addPart(5, -24, 1, 1);
                break;
            case 15:
                // Type 15 gets three parts of radius 7, which makes render draw the large 14-pixel
                // eyes.
                addPart(50, 19, 7, 1);
                addPart(50, -19, 7, 1);
                addPart(50, 0, 7, 1);
                break;
            case 16:
                addPart(13, 0, 3, 2);
                break;
            case 17:
                addPart(9, 0, 2, 2);
                break;
            case 18:
                addPart(4, 0, 1, 2);
                break;
            case 19:
                // Kind 9 types take the spike sprite for their size; mode becomes half its width
                // and is the contact reach for spike damage in reactTo.
                spikeSprite = world.spikeSprites[0];
                mode = spikeSprite.width >> 1;
                addPart(0, 0, 5, 0);
                break;
            case 20:
                spikeSprite = world.spikeSprites[1];
                mode = spikeSprite.width >> 1;
                addPart(0, 0, 4, 0);
                break;
            case 21:
                spikeSprite = world.spikeSprites[2];
                mode = spikeSprite.width >> 1;
                addPart(0, 0, 2, 0);
                break;
            default:
                break;
        }
        // world.random(11) gives 0..10, a valid index into both colour tables.
        if (colorIndex == -1) {
            colorIndex = world.random(11);
            if (type == 1) {
                // Parts sit at about a quarter of size from the centre; for example size 16 gives
                // ((8 + 2) >> 1) = 5.
                int offset = (size >> 1) + 2 >> 1;
                // Colour 2 gets only the centre eye, colour 7 gets the side pair plus the centre
                // eye, and all other colours get the side pair.
                if (colorIndex != 2) {
                    addPart(offset, -25, 1, 0);
                    addPart(offset, 25, 1, 0);
                }
                if (colorIndex == 2 || colorIndex == 7)
                    addPart(offset, 0, 1, 0);
            }
        }
    }

    /**
     * Records radius in partSize as well, so the radius of the last part added decides how render
     * draws every eye.
     */
    private void addPart(int distance, int partAngle, int radius, int eye) {
        partSize = radius;
        Cell segment = new Cell(distance, partAngle, radius, eye);
        parts.addElement(segment);
    }

    /**
     * Hangs a part of the given mode off joints[jointIndex] at an angle offset from the heading.
     * With no owner, start stays at the Cell default; with an owner it is -1, which makes paint
     * skip the blend with the part's own size.
     */
    final void addLinkedPart(int jointIndex, int partMode, int partAngle, int unused) {
        Cell segment = new Cell();
        segment.mode = partMode;
        segment.next = joints[jointIndex];
        if (owner != null)
            segment.start = -1;
        segment.count = partAngle;
        segment.size = 0;
        parts.addElement(segment);
    }

    final void render(Point cam) {
        Graphics g = world.graphics;
        // Screen pixel of the centre: world and camera coordinates carry 8 fractional bits.
        int mapx = position.x - cam.x >> 8;
        int mapy = position.y - cam.y >> 8;
        // Rounds the heading to one of 16 sectors of 16 units; for example angle 250 gives (258 &
        // 0xff) >> 4 = 0 and angle 120 gives 8.
        int direction = (0xff & angle + 8) >> 4;
        int snappedAngle = direction << 4;
        switch (kind) {
            case 0:
                // Kind 0 has its own joint-based renderer and takes no part in the eye drawing
                // below.
                paint(g, cam);
                break;

            case 2:
                animation.paint(g, mapx, mapy, animation.currentFrame, direction, 3);
                // Shapes 0..2 follow types 2..4 in order.
                drawShape(g, mapx, mapy, type - 2, 9474128, 2829066, snappedAngle);
                break;

            case 3: {
                int radius;
                // Radii 10, 6 and 4 for types 5, 6 and 7; the second circle one pixel smaller
                // leaves a one-pixel ring.
                if (type == 5)
                    radius = 10;
                else if (type == 6)
                    radius = 6;
                else
                    radius = 4;
                g.setColor(9671714);
                GameEngine.fillCircle(g, mapx, mapy, radius);
                g.setColor(14475591);
                GameEngine.fillCircle(g, mapx, mapy, radius - 1);
                animation.paint(g, mapx, mapy, animation.currentFrame, direction, 3);
                break;
            }

            case 4:
                // Type 8 draws four copies offset by a quarter of the image size around the
                // centre, fire for mode 1 and frost for mode 0.
                if (type == 8) {
                    if (mode == 1) {
                        g.drawImage(world.fireImage, mapx - (world.fireImage.getWidth() >> 2), mapy - (world.fireImage.getHeight() >> 2), 3);
                        g.drawImage(world.fireImage, mapx + (world.fireImage.getWidth() >> 2), mapy - (world.fireImage.getHeight() >> 2), 3);
                        g.drawImage(world.fireImage, mapx - (world.fireImage.getWidth() >> 2), mapy + (world.fireImage.getHeight() >> 2), 3);
                        g.drawImage(world.fireImage, mapx + (world.fireImage.getWidth() >> 2), mapy + (world.fireImage.getHeight() >> 2), 3);
                    } else if (mode == 0) {
                        g.drawImage(world.frostImage, mapx - (world.fireImage.getWidth() >> 2), mapy - (world.fireImage.getHeight() >> 2), 3);
                        g.drawImage(world.frostImage, mapx + (world.fireImage.getWidth() >> 2), mapy - (world.fireImage.getHeight() >> 2), 3);
                        g.drawImage(world.frostImage, mapx - (world.fireImage.getWidth() >> 2), mapy + (world.fireImage.getHeight() >> 2), 3);
                        g.drawImage(world.frostImage, mapx + (world.fireImage.getWidth() >> 2), mapy + (world.fireImage.getHeight() >> 2), 3);
                    }
                } else if (mode == 1)
                    g.drawImage(world.fireImage, mapx, mapy, 3);
                else if (mode == 0)
                    g.drawImage(world.frostImage, mapx, mapy, 3);
                // Shapes 6..8 follow types 8..10, and the fill colour follows mode.
                drawShape(g, mapx, mapy, 6 + (type - 8), mode == 0 ? 198 : 50688, 3223808, snappedAngle);
                break;

            case 5:
                // Draws from the oldest trail point to the current position (index -1) so the head
                // ends up on top.
                for (int index = trail.length - 1; index >= -1; index--) {
                    int partX;
                    int partY;
                    if (index != -1) {
                        partX = trail[index].x - cam.x >> 8;
                        partY = trail[index].y - cam.y >> 8;
                    } else {
                        partX = mapx;
                        partY = mapy;
                    }
                    // Radius 14 by default, 9 for type 12 and 5 for type 13; the inner circle two
                    // pixels smaller leaves a two-pixel ring.
                    int radius = 14;
                    if (type == 12)
                        radius = 9;
                    else if (type == 13)
                        radius = 5;
                    g.setColor(2183878);
                    GameEngine.fillCircle(g, partX, partY, radius);
                    g.setColor(3230356);
                    GameEngine.fillCircle(g, partX, partY, radius - 2);
                }
                break;

            case 6: {
                // Kind 6 is a single line five pixels long along the travel direction.
                int dx = 5 * GameEngine.cos(moveAngle) >> 8;
                int dy = 5 * GameEngine.sin(moveAngle) >> 8;
                g.setColor(16777215);
                g.drawLine(mapx, mapy, mapx + dx, mapy + dy);
                break;
            }

            case 7: {
                // Four arm circles placed 44 pixels out at angles derived from the snapped
                // heading, drawn outline first and fill second, then the body disc with its
                // outline ring.
                int bodyAngle = direction << 4;
                int armX1 = 44 * GameEngine.cos(bodyAngle - 32) >> 8;
                int armY1;
                int armX2 = armY1 = 44 * GameEngine.sin(bodyAngle - 32) >> 8;
                int armY2 = 44 * GameEngine.sin(bodyAngle - 96) >> 8;
                int armX3 = 44 * GameEngine.cos(bodyAngle + 32) >> 8;
                int armY3 = armX1;
                int armX4 = armY2;
                int armY4 = armX3;
                g.setColor(5524498);
                GameEngine.fillCircle(g, mapx + armX1, mapy + armY1, 10);
                GameEngine.fillCircle(g, mapx + armX2, mapy + armY2, 10);
                GameEngine.fillCircle(g, mapx + armX3, mapy + armY3, 10);
                GameEngine.fillCircle(g, mapx + armX4, mapy + armY4, 10);
                g.setColor(9998876);
                GameEngine.fillCircle(g, mapx + armX1, mapy + armY1, 9);
                GameEngine.fillCircle(g, mapx + armX2, mapy + armY2, 9);
                GameEngine.fillCircle(g, mapx + armX3, mapy + armY3, 9);
                GameEngine.fillCircle(g, mapx + armX4, mapy + armY4, 9);
                g.setColor(8804896);
                GameEngine.fillCircle(g, mapx, mapy, 44);
                g.setColor(11765562);
                GameEngine.drawCircle(g, mapx, mapy, 44);
                break;
            }

            case 8:
                drawShape(g, mapx, mapy, 3 + (type - 16), 12522773, 4916999, snappedAngle);
                break;

            case 9: {
                // Radius 15 for type 19, 10 for type 20 and 6 otherwise.
                int radius = 6;
                if (type == 19)
                    radius = 15;
                else if (type == 20)
                    radius = 10;
                // Flag 0x10 is the spike toggle that update flips every two seconds; spikes are
                // drawn only while it is set.
                if ((flags & 0x10) != 0) {
                    int frames = spikeSprite.frameCount;
                    int frame = 8;
                    int spikeAngle = 192;
                    int remaining = 8;
                    // Places spikes half a sprite height inside the body edge: ((2 * radius) -
                    // height) >> 1.
                    int reach = (radius << 1) - spikeSprite.height >> 1;
                    // Eight spikes, one every 32 units, starting at 192; the frame counter wraps
                    // modulo frameCount.
                    do {
                        if (frame >= frames)
                            frame %= frames;
                        // With cos and sin scaled by 256, as the >> 8 shifts throughout this class
                        // imply, adding 128 and shifting rounds each to -1, 0 or 1, so spikes sit
                        // on a square ring of half-width reach.
                        int offX = reach * (GameEngine.cos(spikeAngle) + 128 >> 8);
                        int offY = reach * (GameEngine.sin(spikeAngle) + 128 >> 8);
                        int horizontal;
                        // Picks TOP, BOTTOM or VCENTER from the sign of the sine and adds RIGHT,
                        // LEFT or HCENTER from the sign of the cosine, so each sprite extends
                        // outward from its anchor point.
                        if (spikeAngle > 0 && spikeAngle < 128)
                            horizontal = 16;
                        else if (spikeAngle != 0 && spikeAngle != 128)
                            horizontal = 32;
                        else
                            horizontal = 2;
                        int anchor;
                        if (spikeAngle > 64 && spikeAngle < 192)
                            anchor = horizontal | 8;
                        else if (spikeAngle != 64 && spikeAngle != 192)
                            anchor = horizontal | 4;
                        else
                            anchor = horizontal | 1;
                        spikeSprite.paint(g, mapx + offX, mapy + offY, frame, 0, anchor);
                        spikeAngle += 32;
                        frame++;
                        spikeAngle = 0xff & spikeAngle;
                    } while (--remaining > 0);
                }
                g.setColor(12882979);
                GameEngine.fillCircle(g, mapx, mapy, radius);
                // Theme 2 swaps the inner disc's colour.
                if (world.theme == 2)
                    g.setColor(133);
                else
                    g.setColor(11468800);
                GameEngine.fillCircle(g, mapx, mapy, radius - 2);
                break;
            }

            case 10:
                // Kind 10 draws nothing at all, not even eyes or bars.
                return;

            default:
                // The tail is drawn only when flag 0x40 is set; otherwise the loop runs once, for
                // the body itself.
                for (int index = (flags & 0x40) != 0 ? trail.length - 1 : -1; index >= -1; index--) {
                    int partX;
                    int partY;
                    if (index != -1) {
                        partX = trail[index].x - cam.x >> 8;
                        partY = trail[index].y - cam.y >> 8;
                    } else {
                        partX = mapx;
                        partY = mapy;
                    }
                    int radius;
                    // Radius tapers by one per trail step; for example size 20 gives (20 + 2) >> 1
                    // = 11 and a circle of 6 for the body, and 8 and a circle of 5 at the oldest
                    // point.
                    if ((radius = size - (index << 1) >> 1) >= 0) {
                        g.setColor(fillColors[colorIndex]);
                        GameEngine.fillCircle(g, partX, partY, radius + 2 >> 1);
                        g.setColor(outlineColors[colorIndex]);
                        GameEngine.drawCircle(g, partX, partY, radius + 2 >> 1);
                    }
                }

                break;
        }
        // The rest of this branch draws every entry of parts as an eye, sized by partSize.
        if (kind != 0) {
            int pupilReach = 0;
            int lookAngle = 0;
            int eyeRow = 0;
            // partSize picks how far the pupil moves and which eye sprite row to use; eyeRow -1
            // (partSize 0) means no pupil sprite is drawn.
            switch (partSize) {
                case 0:
                    pupilReach = 1;
                    eyeRow = -1;
                    break;

                case 1:
                    pupilReach = 0;
                    eyeRow = 5;
                    break;

                case 2:
                    pupilReach = 1;
                    eyeRow = 0;
                    break;

                case 3:
                    pupilReach = 1;
                    eyeRow = 1;
                    break;

                case 4:
                case 5:
                case 6:
                    pupilReach = 2;
                    eyeRow = 2;
                    break;

                case 7:
                    pupilReach = 4;
                    eyeRow = 3;
                    break;

                default:
                    break;
            }
            // With no target the pupils stay centred.
            if (eyeRow >= 0)
                if (target != null)
                    lookAngle = GameEngine.angleTo(position, target.position);
                else {
                    pupilReach = 0;
                    lookAngle = 0;
                }
            for (int index = 0; index < parts.size(); index++) {
                Cell segment = (Cell) parts.elementAt(index);
                // Eyes follow the snapped heading plus the part's angle offset, so they turn in
                // the same 16 steps as the body sprites.
                int partAngle = 0xff & (direction << 4) + segment.count;
                int dx = segment.start * GameEngine.cos(partAngle);
                int dy = segment.start * GameEngine.sin(partAngle);
                // The part's world position is kept in screenX and screenY and converted to pixels
                // relative to the camera just after.
                segment.screenX = position.x + dx;
                segment.screenY = position.y + dy;
                int eyeX = segment.screenX - cam.x >> 8;
                int eyeY = segment.screenY - cam.y >> 8;
                int fill = 16777215;
                int outline = 4342338;
                // Any blink frame switches the eye to the closed-lid colours.
                if (faceFrame != -1) {
                    fill = 6509865;
                    outline = 5062945;
                }
                // partSize 7 (type 15) gets large fixed 14-pixel eyes.
                if (partSize == 7) {
                    g.setColor(outline);
                    GameEngine.fillCircle(g, eyeX, eyeY, 14);
                    g.setColor(fill);
                    GameEngine.fillCircle(g, eyeX, eyeY, 13);
                } else if (kind == 8 && faceFrame == 2) {
                    g.setColor(6509865);
                    GameEngine.fillCircle(g, eyeX, eyeY, partSize - 1 << 1);
                    g.setColor(13546826);
                    int lidX = (partSize - 1) * GameEngine.cos(angle + 64) >> 8;
                    int lidY = (partSize - 1) * GameEngine.sin(angle + 64) >> 8;
                    g.drawLine(eyeX - lidX, eyeY - lidY, eyeX + lidX, eyeY + lidY);
                } else if (kind == 8 && faceFrame == 1) {
                    g.setColor(6509865);
                    GameEngine.fillCircle(g, eyeX, eyeY, partSize - 1 << 1);
                    int lidX = (partSize - 1) * GameEngine.cos(angle + 64) >> 8;
                    int lidY = (partSize - 1) * GameEngine.sin(angle + 64) >> 8;
                    g.setColor(16777215);
                    GameEngine.fillCircle(g, eyeX, eyeY, partSize - 1);
                    GameEngine.fillCircle(g, eyeX - lidX, eyeY - lidY, partSize - 1 >> 1);
                    GameEngine.fillCircle(g, eyeX + lidX, eyeY + lidY, partSize - 1 >> 1);
                    int frame = eyeRow * 6 + segment.extra;
                    g.setClip(eyeX - (partSize - 1), eyeY - (partSize - 1), partSize - 1 << 1, partSize - 1 << 1);
                    world.eyeSprite.paint(g, eyeX, eyeY, frame, 0, 3);
                    // Resets the clip to the same 128 by 160 area the kind 8 charge check uses as
                    // the view.
                    g.setClip(0, 0, 128, 160);
                } else {
                    g.setColor(outline);
                    GameEngine.fillCircle(g, eyeX, eyeY, partSize + 2);
                    g.setColor(fill);
                    GameEngine.fillCircle(g, eyeX, eyeY, partSize + 1);
                }
                // Pupils are drawn only with open eyes, shifted toward lookAngle by up to
                // pupilReach pixels.
                if (eyeRow >= 0 && faceFrame == -1) {
                    int frame = eyeRow * 6 + segment.extra;
                    int pupilX = pupilReach * (GameEngine.cos(lookAngle) + 128) >> 8;
                    int pupilY = pupilReach * (GameEngine.sin(lookAngle) + 128) >> 8;
                    world.eyeSprite.paint(g, eyeX + pupilX, eyeY + pupilY, frame, 0, 3);
                }
            }

        }
        // While timers[0] runs on type 0, a frame around the view is drawn for 250 ms of every 500
        // ms.
        if (type == 0 && timers[0] > world.time && (timers[0] - world.time) % 500L < 250L) {
            g.setColor(16776960);
            g.drawRect(0, 0, 127, 159);
        }
        // While burning, one fire image jitters at a random offset of up to half the size around
        // the centre.
        if (timers[2] > world.time) {
            int spread = size >> 1;
            g.drawImage(world.fireImage, mapx + (world.random(spread << 1) - spread), mapy + (world.random(spread << 1) - spread), 3);
        }
        // Health bar shown for three seconds after a hit, since takeDamage sets timers[7] 3000 ms
        // ahead.
        if (type != 0 && timers[7] > world.time) {
            // Width in pixels out of 34; for example health 30 of 60 gives 50 percent and 17
            // pixels.
            int filled = 34 * (health * 100 / maxHealth) / 100;
            int barX = mapx - 17;
            int barY = mapy - (size >> 2) - 10;
            g.setColor(0);
            g.fillRect(barX, barY, 34, 2);
            g.setColor(16776960);
            g.drawLine(barX, barY, barX + filled - 1, barY);
            g.setColor(13555201);
            g.drawLine(barX, barY + 1, barX + filled - 1, barY + 1);
            g.setColor(16777215);
            g.drawLine(barX - 1, barY, barX - 1, (barY + 2) - 1);
            g.drawLine(barX + 34, barY, barX + 34, (barY + 2) - 1);
            g.drawLine(barX, barY - 1, (barX + 34) - 1, barY - 1);
            g.drawLine(barX, barY + 2, (barX + 34) - 1, barY + 2);
        }
    }

    /**
     * Draws a shape as a row of circles along the rotation direction: first every circle in the
     * outline colour at full radius, then each one pixel smaller in the fill colour, so overlaps
     * keep a single outer outline.
     */
    private void drawShape(Graphics g, int centerX, int centerY, int shape, int fill, int outline, int rotation) {
        // Sized to the number of shapes, which is larger than any one shape's circle count, and
        // indexed per circle.
        int offsetsX[] = new int[shapeOffsets.length];
        int offsetsY[] = new int[shapeOffsets.length];
        int cosine = GameEngine.cos(rotation);
        int sine = GameEngine.sin(rotation);
        g.setColor(outline);
        for (int index = 0; index < shapeOffsets[shape].length; index++) {
            offsetsX[index] = GameEngine.fixedMul(shapeOffsets[shape][index], cosine) >> 8;
            offsetsY[index] = GameEngine.fixedMul(shapeOffsets[shape][index], sine) >> 8;
            GameEngine.fillCircle(g, centerX + offsetsX[index], centerY + offsetsY[index], shapeRadii[shape][index]);
        }

        g.setColor(fill);
        for (int index = 0; index < shapeOffsets[shape].length; index++)
            GameEngine.fillCircle(g, centerX + offsetsX[index], centerY + offsetsY[index], shapeRadii[shape][index] - 1);

    }

    /**
     * Draws kind 0 from its joints and parts. The three joints are drawn in three passes (outline,
     * fill, pattern) before the remaining parts, and each part's world position is stored on its
     * Cell so parts attached to it can be placed after it.
     */
    final void paint(Graphics g, Point cam) {
        int lookAngle = 0;
        boolean shielded = hasFlag(32);
        // Scale grows linearly with size; for example size equal to half of TOP_SIZE gives 2 + 8 =
        // 10.
        int scale = 2 + 16 * size / GameEngine.TOP_SIZE;
        boolean growing;
        if (timers[9] > world.time)
            growing = true;
        else
            growing = false;
        // While timers[9] runs, the scale jitters by growthStep times 0..3 with the frame counter,
        // pulsing up after growth and down after a shrink.
        if (growing)
            scale += growthStep * (world.frameTick % 4);
        // The body is shifted by bodyOffset along the heading only for drawing; the shift is
        // undone at the end, so nothing may return early in between.
        int offsetX = bodyOffset * GameEngine.cos(angle);
        int offsetY = bodyOffset * GameEngine.sin(angle);
        position.x += offsetX;
        position.y += offsetY;
        int pass = 0;
        int palette[] = world.palettes[colorIndex];
        // Style 6 draws the outer joints in altColor; styles 0 and 7 draw the base outline in
        // altColor.
        int jointPalette[] = world.palettes[style == 6 ? altColor : colorIndex];
        int basePalette[] = world.palettes[style != 7 && style != 0 ? colorIndex : altColor];
        int accentOutline = world.palettes[altColor][1];
        // Uses entry 5 instead of 8 when both colours match, so the accent stays distinct from the
        // body.
        int accentFill = world.palettes[altColor][altColor == colorIndex ? 5 : 8];
        Cell activeJoint = null;
        Cell first = joints[0];
        Cell second = joints[1];
        Cell third = joints[2];
        // While the shield flag is active only one joint stays visible: the one chosen by
        // pickActiveParts.
        pickActiveParts(first, second, third);
        if (firstActive)
            activeJoint = first;
        else if (secondActive)
            activeJoint = second;
        else if (thirdActive)
            activeJoint = third;
        Creature focus = null;
        // Eyes look at world.player for kind 0 and at the target otherwise, and only when flag
        // 0x200 is set.
        if ((flags & 0x200) != 0) {
            if (kind == 0)
                focus = world.player;
            else
                focus = target;
            if (focus != null)
                lookAngle = GameEngine.angleTo(position, focus.position);
            else
                lookAngle = 0;
        }
        for (int index = 0; index < parts.size(); index++) {
            Cell segment = (Cell) parts.elementAt(index);
            boolean hidden = false;
            // When shielded, a part is hidden unless it hangs on the active joint and its mode is
            // 32, 16 or 8.
            if (shielded && (segment.next != activeJoint || segment.mode != 32 && segment.mode != 16 && segment.mode != 8))
                hidden = true;
            int reach;
            int baseX;
            int baseY;
            if (segment.next != null) {
                // A part hanging on a joint is placed at that joint's scaled radius from it.
                reach = GameEngine.scaleRadius((segment.next.size * scale << 8) / 100) >> 8;
                // Blends the two radii by start percent: 0 keeps the larger radius, 100 the sum.
                // For example radii 6 and 10 with start 50 give 10 + 6 * 50 / 100 = 13.
                if (segment.start >= 0) {
                    int ownReach = GameEngine.scaleRadius((segment.size * scale << 8) / 100) >> 8;
                    int max = Math.max(ownReach, reach);
                    reach = max + (ownReach + reach - max) * segment.start / 100;
                }
                baseX = segment.next.worldX;
                baseY = segment.next.worldY;
            } else {
                reach = segment.start;
                baseX = position.x;
                baseY = position.y;
            }
            // Each part's angle is the heading plus its own offset; facing is that angle rounded
            // to one of 16 sprite directions.
            int partAngle = 0xff & angle + segment.count;
            int facing = (0xff & partAngle + 8) >> 4;
            int dx = reach * GameEngine.cos(partAngle);
            int dy = reach * GameEngine.sin(partAngle);
            // Stored so that parts attached to this one can be placed from it later in this loop.
            segment.worldX = baseX + dx;
            segment.worldY = baseY + dy;
            segment.screenX = segment.worldX - cam.x >> 8;
            segment.screenY = segment.worldY - cam.y >> 8;
            if (!hidden) {
                int originX = baseX - cam.x >> 8;
                int originY = baseY - cam.y >> 8;
                switch (segment.mode) {
                    // The mouth animates only while timers[5] runs and shows frame 0 otherwise.
                    case 1: {
                        int frame;
                        if (timers[5] > world.time)
                            frame = world.mouthSprites[colorIndex].currentFrame;
                        else
                            frame = 0;
                        world.mouthSprites[colorIndex].paint(g, segment.screenX, segment.screenY, frame, facing, 3);
                        break;
                    }

                    // The jaw animates while timers[6] runs and otherwise rests on maxFrame.
                    case 2: {
                        int frame;
                        if (timers[6] > world.time)
                            frame = world.jawSprites[colorIndex].currentFrame;
                        else
                            frame = world.jawSprites[colorIndex].maxFrame;
                        world.jawSprites[colorIndex].paint(g, segment.screenX, segment.screenY, frame, facing, 3);
                        break;
                    }

                    // The horn animates once actionTime has passed and holds lastFrame before
                    // that.
                    case 4:
                        if (actionTime < world.time)
                            world.hornSprites[colorIndex].paint(g, segment.screenX, segment.screenY, world.hornSprites[colorIndex].currentFrame, facing, 3);
                        else
                            world.hornSprites[colorIndex].paint(g, segment.screenX, segment.screenY, world.hornSprites[colorIndex].lastFrame, facing, 3);
                        break;

                    // Fins (8) and flippers (128) are drawn twice: once at the part's angle and
                    // once mirrored across the heading.
                    case 8:
                    case 128: {
                        SpriteAnimation sprite;
                        SpriteAnimation mirror;
                        if (segment.mode == 128) {
                            sprite = world.flipperSprites[colorIndex];
                            mirror = world.flipperMirrorSprites[colorIndex];
                        } else {
                            sprite = world.finSprites[colorIndex];
                            mirror = world.finMirrorSprites[colorIndex];
                        }
                        sprite.paint(g, segment.screenX, segment.screenY, sprite.currentFrame, (0xff & partAngle + 8) >> 4, 3);
                        // mirror the part on the other side of the heading
                        int turn = angle - partAngle;
                        // Reflecting across the heading: for example angle 0 and part angle 40
                        // give turn -40 and mirror angle 216.
                        int mirrorAngle = 0xff & angle + turn;
                        int mirrorX = segment.next.worldX + reach * GameEngine.cos(mirrorAngle);
                        int mirrorY = segment.next.worldY + reach * GameEngine.sin(mirrorAngle);
                        mirror.paint(g, mirrorX - cam.x >> 8, mirrorY - cam.y >> 8, mirror.currentFrame, (0xff & mirrorAngle + 8) >> 4, 3);
                        break;
                    }

                    case 16: {
                        // Claws stay on their last frame while timers[8] runs or the shield is up,
                        // and on frame 0 otherwise.
                        int frame = world.clawSprites[colorIndex].frameCount - 1;
                        if (timers[8] < world.time && !shielded)
                            frame = 0;
                        int clawX = reach * GameEngine.cos(partAngle) >> 8;
                        int clawY = reach * GameEngine.sin(partAngle) >> 8;
                        world.clawSprites[colorIndex].paint(g, originX + clawX, originY + clawY, frame, (0xff & partAngle + 8) >> 4, 3);
                        int turn = angle - partAngle;
                        int mirrorAngle = 0xff & angle + turn;
                        int mirrorX = reach * GameEngine.cos(mirrorAngle) >> 8;
                        int mirrorY = reach * GameEngine.sin(mirrorAngle) >> 8;
                        world.clawSprites[colorIndex].paint(g, originX + mirrorX, originY + mirrorY, frame, (0xff & mirrorAngle + 8) >> 4, 3);
                        break;
                    }

                    case 32: {
                        // A ringed disc on the joint, sized from the joint with the scale but
                        // without scaleRadius, with a fixed 6-pixel centre.
                        int radius = (segment.next.size << 8) * scale / 100 >> 8;
                        g.setColor(palette[1]);
                        GameEngine.fillCircle(g, originX, originY, radius);
                        g.setColor(palette[5]);
                        GameEngine.fillCircle(g, originX, originY, radius - (radius >> 2));
                        g.setColor(palette[0]);
                        GameEngine.fillCircle(g, originX, originY, 6);
                        g.setColor(palette[13]);
                        GameEngine.fillCircle(g, originX, originY, 5);
                        break;
                    }

                    case 64:
                        world.tailSprites[colorIndex].paint(g, segment.screenX, segment.screenY, world.tailSprites[colorIndex].currentFrame, facing, 3);
                        break;

                    case 256:
                        world.spineSprites[colorIndex].paint(g, segment.screenX, segment.screenY, world.spineSprites[colorIndex].currentFrame, facing, 3);
                        break;

                    case 512: {
                        int eyeRadius;
                        // Eye radius is the joint's scaled size times 8/18, capped at 6. For
                        // example size 30 at scale 10 gives 768, then 6144 / 18 = 341, and 341 >>
                        // 8 = 1.
                        if ((eyeRadius = (((segment.next.size << 8) * scale / 100) << 3) / 18 >> 8) >= 7)
                            eyeRadius = 6;
                        int pupilReach;
                        // Pupils move only when there is something to look at and the eye is at
                        // least 2 pixels; eyes of 4 or more get a 2-pixel reach.
                        if (focus != null && eyeRadius >= 2) {
                            if (eyeRadius < 4)
                                pupilReach = 1;
                            else
                                pupilReach = 2;
                        } else {
                            pupilReach = 0;
                        }
                        g.setColor(4342338);
                        GameEngine.fillCircle(g, segment.screenX, segment.screenY, eyeRadius + 2);
                        g.setColor(16777215);
                        GameEngine.fillCircle(g, segment.screenX, segment.screenY, eyeRadius + 1);
                        int pupilX = pupilReach * (GameEngine.cos(lookAngle) + 128) >> 8;
                        int pupilY = pupilReach * (GameEngine.sin(lookAngle) + 128) >> 8;
                        world.eyeSprite.paint(g, segment.screenX + pupilX, segment.screenY + pupilY, 0, 0, 3);
                        break;
                    }

                    case 1024:
                        world.plateSprites[colorIndex].paint(g, segment.screenX, segment.screenY, world.plateSprites[colorIndex].currentFrame, facing, 3);
                        break;

                    case 2048:
                        world.stingerSprites[colorIndex].paint(g, segment.screenX, segment.screenY, world.stingerSprites[colorIndex].currentFrame, facing, 3);
                        break;

                    case 16384: {
                        // Joint radius in pixels, scaled the same way paint places parts on
                        // joints.
                        int radius = GameEngine.scaleRadius((segment.size * scale << 8) / 100) >> 8;
                        // Pass 0 draws each joint's outline and base disc; the shared outline
                        // colour under all three joints runs together.
                        if (pass == 0) {
                            g.setColor(basePalette[1]);
                            GameEngine.fillCircle(g, segment.screenX, segment.screenY, radius + 2);
                            g.setColor(basePalette[5]);
                            GameEngine.fillCircle(g, segment.screenX, segment.screenY, radius + (style == 7 ? 0 : 1));
                        } else if (pass == 1) {
                            if (segment.next != null) {
                                if (style == 6) {
                                    g.setColor(accentFill);
                                    GameEngine.fillCircle(g, segment.screenX, segment.screenY, radius);
                                    g.setColor(accentOutline);
                                    GameEngine.drawCircle(g, segment.screenX, segment.screenY, radius);
                                } else {
                                    int shrink = style == 7 ? -2 : 0;
                                    g.setColor(jointPalette[8]);
                                    GameEngine.fillCircle(g, segment.screenX, segment.screenY, radius + shrink);
                                    if (style == 7) {
                                        g.setColor(jointPalette[1]);
                                        GameEngine.drawCircle(g, segment.screenX, segment.screenY, radius + shrink);
                                    }
                                }
                            } else {
                                g.setColor(palette[8]);
                                GameEngine.fillCircle(g, segment.screenX, segment.screenY, radius);
                            }
                        } else if (pass == 2) {
                            switch (style) {
                                case 1: {
                                    // Converts the 0..255 heading to degrees, mirrored because
                                    // fillArc counts counterclockwise while the heading advances
                                    // clockwise with y pointing down; for example angle 64 gives
                                    // 192 * 360 / 256 = 270.
                                    int arcStart = 360 * (0xff & 256 - angle) >> 8;
                                    int diameter = radius << 1;
                                    g.setColor(accentFill);
                                    g.fillArc(segment.screenX - radius, segment.screenY - radius, diameter, diameter, arcStart, 180);
                                    int lineX1 = radius * GameEngine.cos(angle) >> 8;
                                    int lineY1 = radius * GameEngine.sin(angle) >> 8;
                                    int lineX2 = radius * GameEngine.cos(angle - 128) >> 8;
                                    int lineY2 = radius * GameEngine.sin(angle - 128) >> 8;
                                    g.setColor(accentOutline);
                                    g.drawLine(segment.screenX + lineX1, segment.screenY + lineY1, segment.screenX + lineX2, segment.screenY + lineY2);
                                    break;
                                }

                                // A line across the joint, six dots every 36 units from 36 to 216
                                // past the heading, and two inner dots at plus and minus 58. The
                                // dots appear only when radius / 6 is at least 1.
                                case 2: {
                                    int dotRadius = radius / 6;
                                    int lineReach = radius + 2;
                                    int lineX1 = lineReach * GameEngine.cos(angle) >> 8;
                                    int lineY1 = lineReach * GameEngine.sin(angle) >> 8;
                                    int lineX2 = lineReach * GameEngine.cos(angle - 128) >> 8;
                                    int lineY2 = lineReach * GameEngine.sin(angle - 128) >> 8;
                                    g.setColor(world.palettes[colorIndex][1]);
                                    g.drawLine(segment.screenX + lineX1, segment.screenY + lineY1, segment.screenX + lineX2, segment.screenY + lineY2);
                                    if (dotRadius >= 1) {
                                        int ringReach = radius - dotRadius;
                                        for (int dot = 0; dot < 6; dot++) {
                                            g.setColor(accentFill);
                                            int dotX = ringReach * GameEngine.cos(angle + 36 * (dot + 1)) >> 8;
                                            int dotY = ringReach * GameEngine.sin(angle + 36 * (dot + 1)) >> 8;
                                            GameEngine.fillCircle(g, segment.screenX + dotX, segment.screenY + dotY, dotRadius);
                                            g.setColor(accentOutline);
                                            GameEngine.drawCircle(g, segment.screenX + dotX, segment.screenY + dotY, dotRadius);
                                        }

                                        int innerReach = ringReach >> 1;
                                        g.setColor(accentFill);
                                        int leftX = innerReach * GameEngine.cos(angle + 58) >> 8;
                                        int leftY = innerReach * GameEngine.sin(angle + 58) >> 8;
                                        GameEngine.fillCircle(g, segment.screenX + leftX, segment.screenY + leftY, dotRadius);
                                        g.setColor(accentOutline);
                                        GameEngine.drawCircle(g, segment.screenX + leftX, segment.screenY + leftY, dotRadius);
                                        g.setColor(accentFill);
                                        int rightX = innerReach * GameEngine.cos(angle - 58) >> 8;
                                        int rightY = innerReach * GameEngine.sin(angle - 58) >> 8;
                                        GameEngine.fillCircle(g, segment.screenX + rightX, segment.screenY + rightY, dotRadius);
                                        g.setColor(accentOutline);
                                        GameEngine.drawCircle(g, segment.screenX + rightX, segment.screenY + rightY, dotRadius);
                                    }
                                    break;
                                }

                                case 3:
                                case 4: {
                                    // Each joint's dots are spun a quarter turn more by its index,
                                    // so the pattern differs per joint.
                                    int spin = index << 6;
                                    int dotRadius = radius / 3;
                                    int dotReach = (dotRadius << 1) - 2;
                                    // Up to three dots a third of a turn apart, each one a pixel
                                    // smaller, stopping once the radius reaches 1. For example
                                    // radius 12 gives dots of 4, 3 and 2 at reach 6.
                                    for (int dot = 0; dot < 3 && dotRadius > 1; dotRadius--, dot++) {
                                        g.setColor(accentFill);
                                        int dotX = dotReach * GameEngine.cos(partAngle + 85 * dot + spin) >> 8;
                                        int dotY = dotReach * GameEngine.sin(partAngle + 85 * dot + spin) >> 8;
                                        GameEngine.fillCircle(g, segment.screenX + dotX, segment.screenY + dotY, dotRadius);
                                        if (style == 3) {
                                            g.setColor(accentOutline);
                                            GameEngine.drawCircle(g, segment.screenX + dotX, segment.screenY + dotY, dotRadius);
                                        } else {
                                            g.setColor(palette[8]);
                                            GameEngine.fillCircle(g, segment.screenX + dotX, segment.screenY + dotY, dotRadius - 1);
                                            g.setColor(accentOutline);
                                            GameEngine.drawCircle(g, segment.screenX + dotX, segment.screenY + dotY, dotRadius - 1);
                                        }
                                    }

                                    break;
                                }

                                case 5:
                                case 9: {
                                    // Rings every 3 pixels inward; for example radius 8 gives
                                    // rings of 7, 4 and 1. Style 5 alternates accent and body
                                    // colours, while style 9 uses only the accent.
                                    int ringRadius = radius - 1;
                                    int ring = 0;
                                    while (ringRadius > 0) {
                                        if (style != 9 && (ring & 1) != 0) {
                                            g.setColor(palette[8]);
                                            GameEngine.fillCircle(g, segment.screenX, segment.screenY, ringRadius);
                                            g.setColor(palette[1]);
                                            GameEngine.drawCircle(g, segment.screenX, segment.screenY, ringRadius);
                                        } else {
                                            g.setColor(accentFill);
                                            GameEngine.fillCircle(g, segment.screenX, segment.screenY, ringRadius);
                                            g.setColor(accentOutline);
                                            GameEngine.drawCircle(g, segment.screenX, segment.screenY, ringRadius);
                                        }
                                        ringRadius -= 3;
                                        ring++;
                                    }

                                    // Style 9 adds four diameters at 0, 32, 64 and 96 units, each
                                    // with a shadow line one pixel below.
                                    if (style != 5) {
                                        for (int spoke = 0; spoke < 128; spoke += 32) {
                                            int lineX1 = radius * GameEngine.cos(spoke) >> 8;
                                            int lineY1 = radius * GameEngine.sin(spoke) >> 8;
                                            int lineX2 = radius * GameEngine.cos(spoke - 128) >> 8;
                                            int lineY2 = radius * GameEngine.sin(spoke - 128) >> 8;
                                            g.setColor(palette[8]);
                                            g.drawLine(segment.screenX + lineX1, segment.screenY + lineY1 + 1, segment.screenX + lineX2,
                                                    segment.screenY + lineY2 + 1);
                                            g.setColor(palette[1]);
                                            g.drawLine(segment.screenX + lineX1, segment.screenY + lineY1, segment.screenX + lineX2,
                                                    segment.screenY + lineY2);
                                        }
                                    }
                                    break;
                                }

                                case 8: {
                                    // Two dots a quarter turn to either side of the heading, half
                                    // a radius out and a quarter radius in size.
                                    int dotReach = radius >> 1;
                                    int dotRadius = radius >> 2;
                                    int leftX = dotReach * GameEngine.cos(angle - 64) >> 8;
                                    int leftY = dotReach * GameEngine.sin(angle - 64) >> 8;
                                    g.setColor(accentFill);
                                    GameEngine.fillCircle(g, segment.screenX + leftX, segment.screenY + leftY, dotRadius);
                                    g.setColor(accentOutline);
                                    GameEngine.drawCircle(g, segment.screenX + leftX, segment.screenY + leftY, dotRadius);
                                    int rightX = dotReach * GameEngine.cos(angle + 64) >> 8;
                                    int rightY = dotReach * GameEngine.sin(angle + 64) >> 8;
                                    g.setColor(accentFill);
                                    GameEngine.fillCircle(g, segment.screenX + rightX, segment.screenY + rightY, dotRadius);
                                    g.setColor(accentOutline);
                                    GameEngine.drawCircle(g, segment.screenX + rightX, segment.screenY + rightY, dotRadius);
                                    break;
                                }

                                default:
                                    break;
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }
                // the first three parts are the joints: draw them once per pass before the rest
                if (index == 2 && pass < 2) {
                    pass++;
                    index = -1;
                }
            }
        }

        // Undoes the bodyOffset shift applied before drawing.
        position.x -= offsetX;
        position.y -= offsetY;
    }

    /**
     * While the shield flag is active, marks each joint that carries a mode 32 part, then reduces
     * the marks pairwise to the larger joint; ties keep the earlier joint. The three pairwise
     * checks leave at most one flag true, and none when there is no shield.
     */
    private void pickActiveParts(Cell first, Cell second, Cell third) {
        firstActive = false;
        secondActive = false;
        thirdActive = false;
        if (hasFlag(32)) {
            for (int index = 0; index < parts.size(); index++) {
                Cell segment;
                if ((segment = (Cell) parts.elementAt(index)).mode == 32)
                    if (segment.next == first)
                        firstActive = true;
                    else if (segment.next == second)
                        secondActive = true;
                    else if (segment.next == third)
                        thirdActive = true;
            }

            if (firstActive && secondActive)
                if (second.size > first.size)
                    firstActive = false;
                else
                    secondActive = false;
            if (firstActive && thirdActive)
                if (third.size > first.size)
                    firstActive = false;
                else
                    thirdActive = false;
            if (secondActive && thirdActive)
                if (third.size > second.size)
                    secondActive = false;
                else
                    thirdActive = false;
        }
    }

    /**
     * Recomputes bodyOffset and halfWidth for kind 0 from its joint sizes, the same blend of radii
     * paint uses, and the joints' angle offsets.
     */
    final void updateSway() {
        int scale = 2 + 16 * size / GameEngine.TOP_SIZE;
        Cell segment1 = joints[0];
        Cell segment2 = joints[1];
        Cell segment3 = joints[2];
        boolean flag = hasFlag(32);
        pickActiveParts(segment1, segment2, segment3);
        // Radii use scale but not scaleRadius, unlike paint.
        int radius1 = (segment1.size << 8) * scale / 100 >> 8;
        int radius2 = (segment2.size << 8) * scale / 100 >> 8;
        int radius3 = (segment3.size << 8) * scale / 100 >> 8;
        int max = Math.max(radius1, radius2);
        int reach1 = max + (radius1 + radius2 - max) * segment1.start / 100;
        int max1 = Math.max(radius3, radius2);
        int reach3 = max1 + (radius3 + radius2 - max1) * segment3.start / 100;
        // Projects each outer joint's far edge onto the heading axis using the cosine of its angle
        // offset.
        int extent1 = (reach1 + radius1) * GameEngine.cos(segment1.count);
        int extent3 = (reach3 + radius3) * GameEngine.cos(segment3.count);
        // Without the shield the body is centred between the two outer joints; with it, on the
        // visible joint's edge, or on the root when the middle joint stays.
        if (!flag) {
            bodyOffset = -(extent1 + extent3 >> 1 >> 8);
            int span = extent1 - extent3 >> 8;
            // The width comes from GameEngine.sqrt of the squared span between the outer edges,
            // halved.
            halfWidth = GameEngine.sqrt(span * span) >> 1 >> 8;
        } else if (firstActive) {
            bodyOffset = -(extent1 >> 8) + radius1;
            halfWidth = radius1;
        } else if (thirdActive) {
            bodyOffset = -(extent3 >> 8) - radius3;
            halfWidth = radius3;
        } else {
            bodyOffset = -(extent1 + extent3 >> 1 >> 8);
            halfWidth = radius2;
        }
    }

    /**
     * Runs one tick: ease the travel direction, move, decay speed, run the blink cycle, run the
     * kind's AI (kinds other than 0) or kind 0 upkeep, then apply burning and the timers[3]
     * effect.
     */
    final void update(int step) {
        int multiplier = 1;
        int diff;
        // Before the AI runs, moveAngle drifts one unit per tick toward angle by the shorter way
        // around the circle.
        if ((diff = 0xff & moveAngle - angle) != 0) {
            if (diff < 128)
                moveAngle--;
            else
                moveAngle++;
        }
        moveAngle = 0xff & moveAngle;
        velocity.x = GameEngine.fixedMul(speed * multiplier, GameEngine.cos(moveAngle));
        velocity.y = GameEngine.fixedMul(speed * multiplier, GameEngine.sin(moveAngle));
        // The trail shifts before the move, so trail[0] holds the position from the previous tick.
        if ((flags & 0x40) != 0) {
            for (int index = trail.length - 1; index > 0; index--) {
                trail[index].x = trail[index - 1].x;
                trail[index].y = trail[index - 1].y;
            }

            trail[0].x = position.x;
            trail[0].y = position.y;
        }
        position.x += velocity.x;
        position.y += velocity.y;
        // Speed decays every tick but is floored at 2, so a creature never stops completely.
        speed = GameEngine.fixedMul(speed, 238);
        if (speed < 2)
            speed = 2;
        if ((flags & 0x200) != 0) {
            // A 1 in 75 chance per idle tick starts a blink: the frame climbs to 2, holds one tick
            // in state 4, then falls back to -1 and returns to state 3.
            if (faceState == 3 && world.random(75) == 0)
                faceState = 1;
            if (faceState == 0) {
                if (faceFrame > -1)
                    faceFrame--;
                if (faceFrame == -1)
                    faceState = 3;
            } else if (faceState == 1) {
                if (faceFrame < 2)
                    faceFrame++;
                if (faceFrame == 2)
                    faceState = 4;
            } else if (faceState == 2)
                faceFrame = 1;
            else if (faceState == 4)
                faceState = 0;
            else if (faceState == 5)
                faceFrame = 2;
        }
        if (kind != 0) {
            strength = 0;
            strength += size;
            // Timers 0, 2, 1 and 4 all disable the AI; the else branch below then drops the target
            // and resets the action state.
            boolean disabled = timers[0] > world.time || timers[2] > world.time || timers[1] > world.time
                    || timers[4] > world.time;
            if (!disabled) {
                boolean chase = false;
                int turnRate = world.stats[type][1];
                switch (kind) {
                    case 1:
                        // Beyond 74 the target is dropped unless it has the active 2048 flag.
                        if (target != null && targetDistance > 74 && !target.hasFlag(2048))
                            target = null;
                        if (target != null) {
                            int heading = GameEngine.angleTo(position, target.position);
                            // A same-colour kind 1 target has its heading flipped here and again
                            // below, so like colours move toward each other while everything else
                            // is fled from.
                            switch (target.kind) {
                                case 1:
                                    if (colorIndex == target.colorIndex)
                                        heading = 0xff & 128 + heading;
                                    break;
                                default:
                                    break;
                            }
                            // A target with the active 2048 flag is rushed at four times base
                            // speed.
                            if (target.hasFlag(2048)) {
                                moveAngle = heading;
                                angle = heading;
                                speed = baseSpeed << 2;
                            } else {
                                heading = 0xff & 128 + heading;
                            }
                            // Turns at most turnRate units per tick and snaps once the remaining
                            // turn is within turnRate; the masked difference picks the shorter
                            // direction.
                            int turn = angle - heading;
                            steer = true;
                            if (Math.abs(turn) <= turnRate)
                                angle = heading;
                            else if ((0xff & turn) < 128)
                                angle -= turnRate;
                            else
                                angle += turnRate;
                            angle = 0xff & angle;
                        }
                        break;

                    case 2:
                        chase = true;
                        // While steering toward a target, a 1 in 100 chance per tick doubles speed
                        // and adds 5 strength; otherwise any speed above base is clamped back.
                        if (target != null && steer && !wandering && world.random(100) == 0 && speed <= baseSpeed) {
                            speed = baseSpeed << 1;
                            strength += 5;
                        } else if (speed > baseSpeed)
                            speed = baseSpeed;
                        // Within 35 of a smaller target the full animation loops; otherwise it
                        // holds frame 1.
                        if (target != null && size > target.size) {
                            if (targetDistance < 35) {
                                animation.playMode = 3;
                                animation.setRange(0, animation.frameCount - 1);
                            } else {
                                animation.playMode = 0;
                                animation.setRange(1, 1);
                            }
                        } else {
                            animation.playMode = 0;
                            animation.setRange(1, 1);
                        }
                        // Animation advances at most once every 150 ms.
                        if (world.time - animation.lastUpdateTime > 150L) {
                            animation.advance();
                            animation.lastUpdateTime = world.time;
                        }
                        break;

                    case 3:
                        chase = true;
                        strength = 100;
                        if (world.time - animation.lastUpdateTime > 150L) {
                            animation.advance();
                            animation.lastUpdateTime = world.time;
                        }
                        break;

                    case 4:
                        chase = true;
                        if (mode == 1)
                            strength += 10;
                        else if (mode == 0)
                            strength -= 20;
                        break;

                    case 5:
                        // Fires only when ready, armed, and facing within 32 units of the target;
                        // the check on gap above 224 covers the wrap past 0.
                        if (actionTime < world.time && active && target != null) {
                            int heading = GameEngine.angleTo(position, target.position);
                            int gap = Math.abs(angle - heading);
                            if (gap < 32 || gap > 224) {
                                strength += 10;
                                // The post-increment tests the old count, so shots go out at
                                // counts 0..3 and the fifth check starts a 6-second cooldown.
                                if (mode++ == 4) {
                                    actionTime = world.time + 6000L;
                                    mode = 0;
                                    active = false;
                                } else {
                                    // The hook is a type 14 creature (kind 6) launched toward the
                                    // target, which remembers this creature as its owner.
                                    Creature hook = new Creature(world, 14, position.x >> 8, position.y >> 8);
                                    hook.moveAngle = heading;
                                    hook.angle = hook.moveAngle;
                                    hook.speed = hook.baseSpeed;
                                    hook.target = target;
                                    hook.owner = this;
                                    world.creatures.addElement(hook);
                                    world.onSpawn(hook);
                                    actionTime = world.time + 2000L;
                                    active = true;
                                }
                            }
                        }
                        break;

                    case 6:
                        // A hook dies once it has no target or the target is more than 69 away.
                        if (target != null && targetDistance > 69)
                            target = null;
                        if (target == null)
                            dead = true;
                        steer = true;
                        break;

                    case 8:
                        // A non-zero kind target is kept up to 75 away when this creature is
                        // bigger and stronger, and up to 50 otherwise.
                        if (target != null && target.kind != 0) {
                            if (size > target.size && strength > target.strength) {
                                if (targetDistance > 75)
                                    target = null;
                            } else if (targetDistance > 50)
                                target = null;
                        }
                        if (target != null) {
                            int heading = GameEngine.angleTo(position, target.position);
                            int turn;
                            if (size > target.size && strength > target.strength) {
                                turn = angle - heading & 0xff;
                                // Charge sequence: aim until within 16 units, hold 1.5 s (state
                                // 5), wind up 1 s (state 6), then charge at double speed for 2 s
                                // (state 2), but only while on the 128 by 160 view.
                                if (state == 4 && ((0xff & turn) < 16 || (0xff & turn) > 240)) {
                                    state = 5;
                                    actionTime = world.time + 1500L;
                                } else if (state == 5 && actionTime < world.time) {
                                    state = 6;
                                    actionTime = world.time + 1000L;
                                } else if (state == 6 && actionTime < world.time && canCharge) {
                                    int viewX = position.x - world.camera.x >> 8;
                                    int viewY = position.y - world.camera.y >> 8;
                                    if (viewX >= 0 && viewX < 128 && viewY >= 0 && viewY < 160) {
                                        state = 2;
                                        actionTime = world.time + 2000L;
                                        speed = baseSpeed << 1;
                                    }
                                }
                            } else {
                                // When weaker, it turns away and slows to half base speed once the
                                // current action time has passed.
                                state = 0;
                                heading = 0xff & 128 + heading;
                                turn = angle - heading;
                                if (actionTime < world.time)
                                    speed = baseSpeed >> 1;
                            }
                            if (state == 2) {
                                if (actionTime > world.time)
                                    steer = true;
                                else {
                                    // When the charge time runs out, speed drops to the floor of
                                    // 2.
                                    state = 0;
                                    speed = 2;
                                }
                            }
                            // States 2, 5 and 6 keep their course; state 5 locks both angles onto
                            // the target.
                            if (state != 0 && state != 4) {
                                if (state == 5) {
                                    angle = heading;
                                    moveAngle = heading;
                                }
                            } else {
                                if (Math.abs(turn) <= turnRate)
                                    angle = heading;
                                else if ((0xff & turn) < 128)
                                    angle -= turnRate;
                                else
                                    angle += turnRate;
                                angle = 0xff & angle;
                                moveAngle = angle;
                                // While idle behind a smaller target, its speed matches the
                                // target's.
                                if (state == 0 && target.size < size)
                                    speed = target.speed;
                            }
                        } else {
                            state = 0;
                        }
                        // The charge state drives the eyes: half closed while locked on, fully
                        // closed while winding up.
                        if (state == 5)
                            faceState = 2;
                        else if (state == 6)
                            faceState = 5;
                        else
                            faceState = 0;
                        break;

                    case 9:
                        chase = true;
                        // Every 2 seconds the spike flag 0x10 flips on or off.
                        if (actionTime < world.time) {
                            if ((flags & 0x10) != 0)
                                flags &= ~0x10;
                            else
                                flags |= 0x10;
                            actionTime = world.time + 2000L;
                        }
                        break;

                    default:
                        chase = true;
                        break;
                }
                // With no target there is a 1 in 100 chance per tick to wander toward a random
                // heading.
                if (chase)
                    if (target == null) {
                        if (!wandering && world.random(100) == 0) {
                            wandering = true;
                            wanderAngle = world.random(256);
                        }
                        steer = true;
                    } else {
                        int heading = GameEngine.angleTo(position, target.position);
                        // Chases targets that are both weaker and smaller and flees everything
                        // else. steer stays false while the target lies more than a quarter turn
                        // off the heading.
                        if (target.strength < strength && target.size < size) {
                            int away;
                            if ((away = 0xff & angle - heading) >= 64 && away <= 192)
                                steer = false;
                            else
                                steer = true;
                        } else {
                            heading = 0xff & 128 + heading;
                            steer = true;
                        }
                        int turn;
                        if (Math.abs(turn = angle - heading) <= turnRate)
                            angle = heading;
                        else if ((0xff & turn) < 128)
                            angle -= turnRate;
                        else
                            angle += turnRate;
                        moveAngle = angle;
                    }
            } else {
                strength -= 10;
                target = null;
                active = false;
                actionTime = 0L;
                mode = 0;
                if (state != 1)
                    state = 0;
            }
            // Kinds 3 and 4 fire once per cycle. cycle measures progress through the period in
            // 256ths, and its drop below lastCycle marks a wrap: that tick sets active and
            // advances mode modulo phases.
            if (kind == 3 || kind == 4) {
                long delay;
                long period;
                int phases;
                if (kind == 4) {
                    // Kind 4 waits 3 s in frost mode and 5 s in fire mode before counting; since
                    // actionTime resets at each wrap, a mode lasts about 4 s or 6 s.
                    delay = mode == 0 ? 3000L : 5000L;
                    period = 1000L;
                    phases = 2;
                } else {
                    delay = 0L;
                    period = 3000L;
                    phases = 3;
                }
                // For example, with kind 3's 3000 ms period, the computed value goes from 255 back
                // to 0 at 3000 ms elapsed, which triggers the switch.
                if (world.time - actionTime > delay) {
                    cycle = (int) (256L * (world.time - actionTime) / period) % 256;
                    if (cycle < lastCycle) {
                        active = true;
                        mode = ++mode % phases;
                        actionTime = world.time;
                        cycle = 0;
                        lastCycle = 0;
                    } else {
                        active = false;
                        lastCycle = cycle;
                    }
                }
            }
            if (steer) {
                turnTowardHeading();
                steer = false;
            }
            int turnRate = world.stats[type][1];
            // Wandering turns the facing toward wanderAngle and ends once it gets there; otherwise
            // the travel direction eases toward the facing.
            if (wandering) {
                int turn;
                if (Math.abs(turn = angle - wanderAngle) <= turnRate) {
                    angle = wanderAngle;
                    wandering = false;
                } else if ((0xff & turn) < 128)
                    angle -= turnRate;
                else
                    angle += turnRate;
            } else if (angle != moveAngle) {
                int turn;
                if (Math.abs(turn = moveAngle - angle) <= turnRate)
                    moveAngle = angle;
                else if ((0xff & turn) < 128)
                    moveAngle -= turnRate;
                else
                    moveAngle += turnRate;
            }
            angle = 0xff & angle;
        }
        if (kind == 0) {
            // Kind 0 advances the shared part animations for its colour; not every colour has
            // every part, hence the null checks.
            if (world.mouthSprites[colorIndex] != null)
                world.mouthSprites[colorIndex].updateTimed(world.time);
            if (world.jawSprites[colorIndex] != null)
                world.jawSprites[colorIndex].updateTimed(world.time);
            if (world.hornSprites[colorIndex] != null)
                world.hornSprites[colorIndex].updateTimed(world.time);
            if (world.tailSprites[colorIndex] != null)
                world.tailSprites[colorIndex].updateTimed(world.time);
            if (world.flipperSprites[colorIndex] != null)
                world.flipperSprites[colorIndex].updateTimed(world.time);
            if (world.flipperMirrorSprites[colorIndex] != null)
                world.flipperMirrorSprites[colorIndex].updateTimed(world.time);
            if (world.spineSprites[colorIndex] != null)
                world.spineSprites[colorIndex].updateTimed(world.time);
            if (world.plateSprites[colorIndex] != null)
                world.plateSprites[colorIndex].updateTimed(world.time);
            if (world.stingerSprites[colorIndex] != null)
                world.stingerSprites[colorIndex].updateTimed(world.time);
            // Both expiries count 3 seconds from actionTime minus 10000.
            if (hasFlag(2048) && world.time - (actionTime - 10000L) > 3000L)
                active = false;
            // When the shield expires, bonus is restored from stats and the body layout is
            // recomputed.
            if (active && (flags & 0x20) != 0 && world.time - (actionTime - 10000L) > 3000L) {
                active = false;
                bonus = world.stats[type][4];
                updateSway();
            }
            // Kind 0's strength is its size, plus 5 with the active flag 2 and 1000 in god mode.
            strength = 0;
            if ((flags & 2) != 0)
                strength += 5;
            strength += size;
            if (world.godMode)
                strength += 1000;
        }
        if (timers[2] > world.time) {
            // Burning deals damage once per second: 2 to kind 0 and 5 to others. damageCooldown is
            // cleared first so the damage cooldown cannot absorb the hit.
            if (burnTick <= 0L)
                burnTick = world.time + 1000L;
            if (world.time > burnTick) {
                burnTick = world.time + 1000L;
                damageCooldown = 0L;
                takeDamage(kind == 0 ? 2 : 5);
            }
            // Burning pins every type except 0 to the minimum speed.
            if (type != 0)
                speed = 2;
        } else {
            burnTick = -1L;
        }
        if (timers[3] > world.time) {
            if (effectTick <= 0L)
                effectTick = world.time + 500L;
            // Every 500 ms while timers[3] runs, burning is cancelled; kind 0 also grows by 2 up
            // to TOP_SIZE and gets a growth pulse.
            if (world.time > effectTick) {
                timers[2] = 0L;
                if (kind == 0) {
                    size = Math.min(GameEngine.TOP_SIZE, size + 2);
                    timers[9] = 1500L + world.time;
                    growthStep = 1;
                }
                effectTick = world.time + 500L;
            }
        } else {
            effectTick = -1L;
        }
    }

    /**
     * Moves the travel direction toward the facing by the type's turn rate and restores speed;
     * kind 0 skips this while shielded or locked.
     */
    final void turnTowardHeading() {
        if (kind == 0 && (hasFlag(32) || locked))
            return;
        // Speed below base is raised with fixedMul(speed, 512), and kind 0 is capped back at base.
        if (speed < baseSpeed)
            speed = GameEngine.fixedMul(speed, 512);
        if (kind == 0 && speed > baseSpeed)
            speed = baseSpeed;
        int turn;
        if (Math.abs(turn = moveAngle - angle) <= world.stats[type][1])
            moveAngle = angle;
        else if ((0xff & turn) < 128)
            moveAngle = moveAngle - world.stats[type][1];
        else
            moveAngle = moveAngle + world.stats[type][1];
        moveAngle = 0xff & moveAngle;
    }

    /**
     * Scales speed by 250 through fixedMul and keeps the floor of 2 that update also uses.
     */
    final void decaySpeed() {
        speed = GameEngine.fixedMul(speed, 250);
        if (speed < 2)
            speed = 2;
    }

    /**
     * Proximity step run with another creature and the distance to it: may switch, adopt or drop a
     * target and refreshes targetDistance. Kind 0 and disabled creatures do nothing.
     */
    final void reactTo(Creature other, int distance) {
        if (kind == 0 || timers[0] > world.time || timers[1] > world.time || timers[4] > world.time)
            return;
        if (target != null) {
            boolean canSwitch;
            // Hooks, kind 1 creatures rushing a 2048 target, kind 8 creatures in the middle of a
            // charge and same-kind pairs never switch targets here.
            if (kind != 6 && (kind != 1 || target == null || !target.hasFlag(2048)) && (kind != 8 || state == 0)
                    && kind != other.kind)
                canSwitch = true;
            else
                canSwitch = false;
            // A dead target or one in state 1 is dropped; otherwise a closer creature of another
            // kind that is bigger or stronger takes its place.
            if (!target.dead && target.state != 1) {
                if (canSwitch && other != target && (other.size > size || other.strength > strength)
                        && distance < targetDistance && other.kind != kind)
                    target = other;
            } else {
                target = null;
            }
        }
        // targetDistance is only as fresh as the last call with the current target.
        if (other == target)
            targetDistance = distance;
        switch (kind) {
            case 1:
                switch (other.kind) {
                    case 1:
                        // Pieces pair up with another piece within 63 if they have no target.
                        if (target == null && distance < 63) {
                            target = other;
                            targetDistance = distance;
                        }
                        return;

                    default:
                        // A creature with the active 2048 flag always becomes the target and keeps
                        // that role against any other creature after it.
                        if (other.hasFlag(2048)) {
                            target = other;
                            targetDistance = distance;
                            return;
                        }
                        if (target != null && target.hasFlag(2048))
                            return;
                        // Within 37 a non-piece creature replaces a piece target, and otherwise
                        // the nearer creature wins.
                        if (distance < 37 && target != null && target.kind == 1)
                            target = null;
                        if ((target == null && distance < 37) || (target != null && distance < targetDistance)) {
                            target = other;
                            targetDistance = distance;
                        }
                        return;
                }

            case 5:
                if (target == null) {
                    // && binds tighter than ||, so any stronger creature is taken at any distance,
                    // while a merely bigger one must be within 50.
                    if (distance < 50 && other.size > size || other.strength > strength) {
                        target = other;
                        targetDistance = distance;
                    }
                } else if (other == target && (distance > 75 || other.size < size))
                    target = null;
                if (target == null) {
                    steer = true;
                    return;
                }
                if (other == target) {
                    int heading = GameEngine.angleTo(position, target.position);
                    // Too close (under 28), or under 37 while unarmed and cooling down, it backs
                    // away at base speed; otherwise it arms the launcher with mode 0 once the
                    // cooldown has passed.
                    if (distance >= 28 && (active || world.time >= actionTime || distance >= 37)) {
                        if (!active && world.time > actionTime) {
                            actionTime = 0L;
                            active = true;
                            mode = 0;
                        }
                    } else {
                        heading = 0xff & 128 + heading;
                        steer = true;
                        speed = baseSpeed;
                    }
                    int turn;
                    // Uses a strict comparison, unlike the other turn steps, so an exact turnRate
                    // difference is taken as a step rather than a snap.
                    if (Math.abs(turn = angle - heading) < world.stats[type][1])
                        angle = heading;
                    else if ((0xff & turn) < 128)
                        angle = angle - world.stats[type][1];
                    else
                        angle = angle + world.stats[type][1];
                    angle = 0xff & angle;
                    moveAngle = angle;
                    return;
                }
                break;

            case 6:
                // A hook more than 81 from its owner loses its target, and update then kills it.
                if (other == owner && distance > 81) {
                    target = null;
                    return;
                }
                break;

            case 8:
                if (target != null) {
                    // With a target already set, an idle creature starts aiming at a smaller,
                    // weaker kind 0 target if allowed to charge.
                    if (state == 0 && target.kind == 0 && target.size < size && target.strength < strength && canCharge)
                        state = 4;
                    return;
                }
                switch (other.kind) {
                    case 1:
                    case 8:
                        return;

                    default:
                        // Takes any creature within 63 except pieces and its own kind, and aims
                        // only at a smaller, weaker kind 0 target.
                        if (distance < 63) {
                            target = other;
                            targetDistance = distance;
                            if (target.kind != 0 || target.size >= size || target.strength >= strength) {
                                state = 0;
                                return;
                            }
                            if (canCharge) {
                                state = 4;
                                return;
                            }
                        }
                        return;
                }

            case 9:
                // Extended spikes hurt any non-spiked creature within mode, half the spike sprite
                // width, before the default targeting below.
                if ((flags & 0x10) != 0 && other.kind != 9 && distance < mode)
                    other.takeDamage(world.stats[type][2]);
                // fall through

            default:
                if (other.kind == kind)
                    return;
                if (target == null) {
                    // Acquires creatures of another kind within 63, or within 31 when exactly the
                    // same size.
                    if ((other.size != size && distance < 63) || (other.size == size && distance < 31)) {
                        target = other;
                        targetDistance = distance;
                        return;
                    }
                } else {
                    // Trades a smaller target for a bigger newcomer within 50, and drops the
                    // target beyond 81.
                    if (target.size < size && distance < 50 && other.size > size) {
                        target = other;
                        targetDistance = distance;
                        return;
                    }
                    if (other == target && distance > 81)
                        target = null;
                }
                break;
        }
    }

    /**
     * Contact effects applied by this creature to the one it touches; creatures with flag 0x2000
     * are exempt from the status timers.
     */
    final void reactTo(Creature other) {
        switch (kind) {
            case 3:
                // Kind 3 sets the other's timer 0 for 10 s, which disables its AI and, for type 0,
                // flashes the view border.
                if (other.kind != 3 && (other.flags & 0x2000) == 0)
                    other.setTimer(0, 10000);
                break;

            case 4:
                // Kind 4 acts only in its active tick and when not disabled itself: fire sets
                // burning for 4 s, while frost writes timers[3] directly, skipping setTimer's
                // shield and armour rules.
                if (other.kind != 4 && (other.flags & 0x2000) == 0 && timers[4] < world.time && timers[0] < world.time
                        && timers[1] < world.time && active) {
                    if (mode == 1)
                        other.setTimer(2, 4000);
                    else if (mode == 0)
                        other.timers[3] = world.time + 3000L;
                }
                break;

            case 6:
                // A hook damages anything but kind 5 and dies on contact.
                if (other.kind != 5) {
                    other.takeDamage(world.stats[type][2]);
                    dead = true;
                }
                break;

            case 9:
                if ((flags & 0x10) != 0 && other.kind != 9)
                    other.takeDamage(world.stats[type][2]);
                break;

            default:
                break;
        }
    }

    /**
     * Applies a hit unless the one-second damage cooldown is running or kind 0 is in god mode.
     * Kind 1 only starts the cooldown; flag 0x2000 and the active shield block the hit.
     */
    final void takeDamage(int amount) {
        if (world.godMode && kind == 0 || damageCooldown > world.time)
            return;
        int damage = amount;
        damageCooldown = world.time + 1000L;
        if (kind != 1) {
            if ((flags & 0x2000) != 0 || hasFlag(32))
                return;
            // Armour (flag 8) reduces damage by an eighth for other kinds without flag 0x20, and
            // by a quarter otherwise, but never below 1. For example 8 becomes 7 or 6.
            if ((flags & 8) != 0)
                if (kind != 0 && (flags & 0x20) == 0)
                    damage = Math.max(1, damage - (damage >> 3));
                else
                    damage = Math.max(1, damage - (damage >> 2));
            hurt = true;
            if (kind == 0) {
                if (hurt) {
                    world.playerHealth -= damage;
                    // Running out of health costs kind 0 a level and LEVEL_SIZE of size, refills
                    // health to half the new size and starts a shrinking pulse.
                    if (world.playerHealth <= 0) {
                        world.addLevel(-1);
                        size -= GameEngine.LEVEL_SIZE;
                        world.playerHealth = size >> 1;
                        timers[9] = 1500L + world.time;
                        growthStep = -1;
                        updateSway();
                    }
                    world.onPlayerDamaged(1, damage, damage);
                }
            } else {
                health -= damage;
                if (health <= 0) {
                    dead = true;
                    // Scatters one piece per 11 size, between 1 and 7, evenly around the body; for
                    // example size 40 gives 3 pieces at angles 0, 85 and 170.
                    int pieces = Math.min(7, Math.max(1, size / 11));
                    world.addScore(pieces);
                    int spacing = 256 / pieces;
                    // scatter chunks evenly around the body
                    for (int chunkAngle = 0; chunkAngle < pieces * spacing; chunkAngle += spacing) {
                        Creature chunk = new Creature(world, 1, position.x >> 8, position.y >> 8);
                        // Pieces fly out at eight times base speed and lose bit 0x1000.
                        chunk.speed = chunk.baseSpeed << 3;
                        chunk.moveAngle = chunkAngle;
                        chunk.angle = chunkAngle;
                        chunk.flags &= ~0x1000;
                        world.creatures.addElement(chunk);
                    }
                }
            }
        }
        // Being hurt starts a blink and shows the health bar for 3 seconds.
        if (hurt) {
            faceState = 1;
            timers[7] = world.time + 3000L;
            if (kind == 0) {
                Point label = position.copy();
                // The damage label for kind 0 starts at 50 units toward heading 192 from the body.
                int offX = 50 * GameEngine.cos(192);
                int offY = 50 * GameEngine.sin(192);
                label.set(position.x + offX >> 8, position.y + offY >> 8, 25);
                world.addFloatingText(1, Integer.toString(-damage), label);
            }
        }
    }

    /**
     * Sets a status timer to expire duration ms from now. The active shield blocks it, armour
     * halves it, and any status retracts a kind 9 creature's spikes.
     */
    final void setTimer(int index, int duration) {
        if (hasFlag(32))
            return;
        if ((flags & 8) != 0)
            duration >>= 1;
        if (kind == 9)
            flags &= ~0x10;
        timers[index] = world.time + duration;
    }

    /**
     * A bit counts only while active is also set, so every effect gated through here switches off
     * together with active.
     */
    final boolean hasFlag(int mask) {
        if ((flags & mask) != 0 && active)
            return true;
        return false;
    }

    /**
     * Regroups parts in partOrder sequence, dropping modes not listed, and sorts each group except
     * the joints by how far its angle lies from the heading, widest first.
     */
    final void sortParts() {
        Vector groups[] = new Vector[partOrder.length];
        // Marker splitting each group into unsorted items before it and sorted items after it; it
        // is removed when it comes to the front.
        Cell marker = new Cell(-1, 0, 0);
        for (int group = 0; group < partOrder.length; group++) {
            groups[group] = new Vector();
            for (int index = 0; index < parts.size(); index++) {
                Cell segment;
                if ((segment = (Cell) parts.elementAt(index)).mode == partOrder[group])
                    groups[group].addElement(segment);
            }

        }

        parts.removeAllElements();
        for (int group = 0; group < partOrder.length; group++) {
            Vector vector = groups[group];
            if (partOrder[group] != 16384 && vector.size() >= 2) {
                vector.insertElementAt(marker, vector.size());
                do {
                    Cell current;
                    int spread;
                    // Spread folds the angle offset to a distance from the heading: 200 becomes
                    // 56.
                    if ((spread = (current = (Cell) vector.elementAt(0)).count) > 128)
                        spread = 256 - spread;
                    vector.removeElementAt(0);
                    if (current.equals(marker))
                        break;
                    // Walks to one past the marker, which is the index of the first sorted item.
                    int position = 0;
                    Cell other;
                    do
                        other = (Cell) vector.elementAt(position++);
                    while (!other.equals(marker));
                    // Inserts before the first sorted item with a spread no larger than its own,
                    // which keeps the sorted run in descending order. For example offsets 10 then
                    // 40 end as 40, 10.
                    if (position >= vector.size())
                        vector.insertElementAt(current, vector.size());
                    else if (position + 1 == vector.size()) {
                        int otherSpread;
                        if ((otherSpread = ((Cell) vector.elementAt(position)).count) > 128)
                            otherSpread = 256 - otherSpread;
                        if (spread >= otherSpread)
                            vector.insertElementAt(current, position);
                        else
                            vector.insertElementAt(current, position + 1);
                    } else
                        do {
                            int otherSpread;
                            if ((otherSpread = ((Cell) vector.elementAt(position)).count) > 128)
                                otherSpread = 256 - otherSpread;
                            if (spread >= otherSpread) {
                                vector.insertElementAt(current, position);
                                break;
                            }
                            if (position + 1 == vector.size()) {
                                vector.insertElementAt(current, position + 1);
                                break;
                            }
                            position++;
                        } while (true);
                } while (true);
            }
        }

        // Rebuilds parts group by group; the joint group 16384 lands after groups 8192 and 4096,
        // so paint finds the joints in the first three slots only when those two groups are empty.
        for (int group = 0; group < partOrder.length; group++) {
            for (int index = 0; index < groups[group].size(); index++)
                parts.addElement(groups[group].elementAt(index));

        }

    }
}
