/*
 * Loads animation data and sprite sheet tables from resources into static hashtables, then draws
 * keyframed animations, bitmap-font text and clipped tiles onto an LCDUI Graphics. loadSheet first
 * calls reset, then reads a scene resource that names a base sheet and the groups it uses, loading
 * each group through load; readEntries turns every entry into a FrameData of raw bytes plus part
 * offsets. drawSprite turns a clock time into an animation time, then for each part calls
 * updateKeyIndex, which leaves its answer in the shared static lastValue, flagResult or
 * textResult, so each result must be read before the next call. Text helpers read font and
 * charAdvances, so font must be set and initAdvances called before any text is measured or drawn.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All members are static, so a single scene, one set of groups and one viewport exist at a time.
 */
final class SpriteRenderer {
    /**
     * Maps an atlas key to an inner Hashtable of sheet key to Sprite; storeSheet fills it and
     * findSheet reads it.
     */
    private static Hashtable sprites = new Hashtable(10);
    /**
     * Its parts are the glyph frames addressed by glyphIndex; charWidth, initAdvances and
     * drawTextClipped dereference it without a null check.
     */
    static Sprite font = null;
    /**
     * Grows by the current time on every nextRandom call and is never reset.
     */
    private static long randomSeed;
    static String[] strings;
    /**
     * Written by searchKeyIndex on a forward search: [0] holds the found key's time, or -1 when
     * none was found, and [1] holds that key's value.
     */
    static final int[] upperBound;
    /**
     * Written by searchKeyIndex on a backward search, with the same layout as upperBound.
     */
    static final int[] lowerBound;
    /**
     * Output of updateKeyIndex for numeric tracks (type 0) and for unknown track types, which give
     * 0.
     */
    static int lastValue;
    /**
     * Output of updateKeyIndex for flag tracks (type 1); drawSprite reads it after querying track
     * 2 to decide whether a part is drawn.
     */
    static boolean flagResult;
    /**
     * Output of updateKeyIndex for string tracks (type 2).
     */
    static String textResult;
    /**
     * Clock units per animation tick for every version other than 1; each call to load overwrites
     * it, so the last loaded group sets the scale for all later drawing.
     */
    static byte unitScale;
    /**
     * Resource names of the groups the current scene uses, each built as "/" + name + "2"; kind 3
     * parts index into it with their part index.
     */
    static String[] loadedKeys;
    /**
     * Group resource name to a Hashtable of entry name to FrameData.
     */
    public static Hashtable groups;
    /**
     * Group resource name to its FrameData array in file order, which kind 5 parts index by
     * position.
     */
    public static Hashtable groupArrays;
    /**
     * Entries of the scene read by loadSheet; drawFrame and setSheetTime look them up here.
     */
    public static Hashtable overlays;
    static Hashtable imageNames;
    static Image backgroundImage;
    /**
     * Set when loadSheet had to load the base sheet's image, so reset drops that image again.
     */
    private static boolean needsReload;
    /**
     * Set when the base sheet's atlas was not stored before loadSheet, so reset removes the whole
     * atlas.
     */
    private static boolean wasMissing;
    /**
     * Atlas key of the base sheet; reset only releases anything while this is non-null.
     */
    private static String primaryKey;
    private static String secondaryKey;
    /**
     * Version of the group resource read last by load; drawFrameInGroup and nested drawing use it
     * for every group.
     */
    static int formatVersion;
    /**
     * Version of the scene resource read by loadSheet; drawFrame uses it.
     */
    static int loadVersion;
    /**
     * Holds two kinds of entries: resource name to image key string, and resource name + "GP" to
     * the group's Sprite.
     */
    public static Hashtable metaTable;
    /**
     * Sprite whose tiles the scene's own parts draw; reset clears it and loadSheet sets it again.
     */
    private static Sprite baseSheet;
    /**
     * Viewport corner and size set by setViewport; drawClipped applies them only while clipEnabled
     * is true.
     */
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static boolean clipEnabled;
    /**
     * Line height per font id, filled by initAdvances; text drawing and divByAdvance index it with
     * the font id.
     */
    static byte[] charAdvances;
    /**
     * Sine of 0 to 90 whole degrees scaled so 1024 stands for 1.0; sin mirrors it for the other
     * quadrants.
     */
    static final int[] sinTable;

    static {
        upperBound = new int[2];
        lowerBound = new int[2];
        lastValue = 0;
        flagResult = false;
        textResult = "";
        unitScale = 50;
        loadedKeys = new String[0];
        metaTable = new Hashtable(0);
        clipEnabled = false;
        // Holds 91 entries, from sin 0° = 0 to sin 90° = 1024; for example entry 30 is 512.
        sinTable = new int[]{0, 17, 36, 53, 72, 89, 107, 125, 142, 160, 178, 195, 213, 230, 248, 265, 283, 299, 316, 334, 350, 367, 384, 400, 417, 433, 448, 465, 480, 497, 512, 527, 543, 558, 572, 588, 602, 616, 630, 644, 658, 672, 685, 698, 712, 724, 736, 748, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 877, 887, 896, 904, 912, 920, 928, 936, 943, 949, 956, 962, 969, 974, 979, 984, 989, 993, 997, 1001, 1004, 1008, 1012, 1014, 1017, 1019, 1020, 1022, 1023, 1023, 1024, 1024};
    }

    /**
     * Draws the scene entry key with the base sheet and the scene's version; returns false once a
     * non-looping animation has passed its end.
     */
    static boolean drawFrame(Graphics g, String key, int posX, int posY, long elapsed, long anchorTime, boolean loop) {
        return drawSprite(g, overlays, null, key, posX, posY, elapsed, anchorTime, loop, loadVersion);
    }

    /**
     * A name missing from imageNames, or a path not ending in "png", leaves the current background
     * untouched; the path must have at least three characters.
     */
    static void loadBackground(String fileName) {
        String fullPath;
        if ((fullPath = (String)imageNames.get(fileName)) != null) {
            String ext = fullPath.substring(fullPath.length() - 3, fullPath.length());
            if (ext.equals("png")) {
                // Dropping the old image first leaves it unreachable while the new one is being
                // loaded.
                backgroundImage = null;
                backgroundImage = loadImage(fullPath);
            }
        }
    }

    /**
     * Returns the byte offset of the first part whose string value equals searchKey, not its
     * position in indices; returns -1 when the entry is missing or nothing matches, and searchKey
     * must be non-null.
     */
    public static int findIndex(String mapName, String frameName, String searchKey, boolean useOverlays) {
        short result = -1;
        FrameData fd;
        if ((fd = findEntry(mapName, frameName, useOverlays)) != null) {
            for(int i = 0; i < fd.indices.length; ++i) {
                if (searchKey.equals(readStringValue(fd.data, fd.indices[i], true))) {
                    return fd.indices[i];
                }
            }
        }

        return result;
    }

    /**
     * A byte five (full stride) or six bytes past keyOffset + 1 gives the distance to a
     * length-prefixed string; e.g. keyOffset 10 with 20 at data[16] puts the length at 31 and the
     * text from 32, decoded with the platform default charset.
     */
    private static String readStringValue(byte[] data, int keyOffset, boolean useFullStride) {
        int dataOffset = keyOffset + 1 + data[keyOffset + 1 + (useFullStride ? 5 : 6)];
        byte length = data[dataOffset];
        byte[] payload = new byte[length];
        System.arraycopy(data, dataOffset + 1, payload, 0, payload.length);
        return new String(payload);
    }

    /**
     * Draws the entry key from group groupKey using that group's sheet from metaTable and the
     * version of the last loaded group.
     */
    static boolean drawFrameInGroup(Graphics g, String key, String groupKey, int posX, int posY, long elapsed, long anchorTime, boolean loop) {
        return drawSprite(g, groups, groupKey, key, posX, posY, elapsed, anchorTime, loop, formatVersion);
    }

    /**
     * With useOverlays set, mapName is ignored; returns null when the group or the entry is not
     * loaded.
     */
    static FrameData findEntry(String mapName, String frameName, boolean useOverlays) {
        FrameData result = null;
        Hashtable table;
        if ((table = useOverlays ? overlays : (Hashtable)groups.get(mapName)) != null) {
            result = (FrameData)table.get(frameName);
        }

        return result;
    }

    /**
     * The byte at frameOffset + 5 points to a table of big-endian 16-bit offsets, one per field,
     * and the byte at frameOffset is added; callers add frameOffset + 1 to reach the field. E.g.
     * data[5] = 8 and fieldIndex 2 read the short at frameOffset + 13.
     */
    private static int readFrameOffset(byte[] data, int frameOffset, int fieldIndex) {
        int tableOffset = frameOffset + 1;
        short entryOffset = readInt16(data, tableOffset + data[tableOffset + 4] + fieldIndex * 2);
        return entryOffset + data[frameOffset];
    }

    /**
     * Turns the clock into animation time, wraps or clamps it at the entry's end, applies the
     * camera track, then draws each visible part at its keyed position, recursing into other
     * groups for kind 3 parts. Returns false only when loop is off and the end has passed.
     */
    private static boolean drawSprite(Graphics g, Hashtable table, String groupKey, String frameName, int posX, int posY, long elapsed, long anchorTime, boolean loop, int version) {
        boolean hasMore = true;
        // The mode is chosen by identity with groups, so group tables can only be drawn through
        // this path by passing groups itself.
        boolean useGroups = table == groups;
        FrameData[] dependencies = null;
        Sprite sheet;
        if (useGroups) {
            table = (Hashtable)table.get(groupKey);
            dependencies = (FrameData[])groupArrays.get(groupKey);
            // Each group's sheet is stored under its resource name plus "GP" by load.
            sheet = (Sprite)metaTable.get(groupKey + "GP");
        } else {
            sheet = baseSheet;
        }

        FrameData fd;
        // The entry must exist; its time is the start set by setElapsedIn.
        long frameBase = (fd = (FrameData)table.get(frameName)).time;
        // A positive anchorTime replaces the entry's own start, and it is passed unchanged into
        // nested calls.
        if (anchorTime > 0L) {
            frameBase = anchorTime;
        }

        int elapsedTime = (int)(elapsed - frameBase);
        int endTime = fd.endTime;
        byte scale;
        // Version 1 keeps clock units but snaps down to a multiple of the entry's timeStep, which
        // must be non-zero: 137 with step 20 gives 120. Other versions count ticks: 137 with scale
        // 50 gives 2.
        switch(version) {
            case 1:
                scale = fd.timeStep;
                elapsedTime = elapsedTime - elapsedTime % scale;
                break;
            default:
                scale = unitScale;
                elapsedTime = elapsedTime / scale;
        }

        boolean reset = false;
        // Only version 31 divides endTime by the scale, so its end is compared in ticks like the
        // elapsed value.
        switch(version) {
            case 31:
                endTime /= scale;
                break;
            default:
                break;
        }

        // Past the end, looping wraps over a period one step longer than endTime: with endTime 10
        // ticks, 13 becomes 13 % 11 = 2. Without looping the last frame is held and false is
        // returned.
        if (elapsedTime > endTime) {
            if (loop) {
                switch(version) {
                    case 1:
                        elapsedTime %= endTime + scale;
                        break;
                    default:
                        elapsedTime %= endTime + 1;
                }

                reset = true;
            } else {
                elapsedTime = endTime;
                hasMore = false;
            }
        }

        int worldX = 0;
        int worldY = 0;
        // A negative camera means no camera part; otherwise tracks 0 and 1 of that part give a
        // world offset subtracted from every draw position.
        if (fd.camera >= 0) {
            short cameraOffset = fd.indices[fd.camera];
            // Wrapping moves time backwards, so the camera's two cached key indices are zeroed to
            // restart its key search from the first key.
            if (reset) {
                fd.data[cameraOffset + 1 + 7 + 0] = 0;
                fd.data[cameraOffset + 1 + 7 + 1] = 0;
            }

            updateKeyIndex(fd.data, fd.data, cameraOffset, cameraOffset, 0, elapsedTime, version);
            worldX = lastValue;
            updateKeyIndex(fd.data, fd.data, cameraOffset, cameraOffset, 1, elapsedTime, version);
            worldY = lastValue;
        }

        // The background is drawn only for scene entries, shifted by the camera offset.
        if (table == overlays && backgroundImage != null) {
            g.drawImage(backgroundImage, posX - worldX, posY - worldY, Graphics.LEFT | Graphics.TOP);
        }

        for(int i = 0; i < fd.indices.length; ++i) {
            byte[] keyData = fd.data;
            byte[] valueData = keyData;
            short frameIndex = fd.indices[i];
            short nestedKeyIndex = frameIndex;
            byte kind;
            // The byte after each part's first byte is its kind: 2 and 4 are skipped, 1 and 5 draw
            // a tile, 3 draws an entry of another group.
            switch(kind = keyData[frameIndex + 1 + 0]) {
                case 2:
                case 4:
                    break;
                case 5: {
                    // The part refers to an element of another loaded group
                    int nestOff = frameIndex + 1 + keyData[frameIndex];
                    int nestedIndex;
                    // Byte values are signed, so e.g. -3 becomes 253.
                    if ((nestedIndex = keyData[nestOff + 0]) < 0) {
                        nestedIndex += 256;
                    }

                    // From here key values come from the other entry's bytes, while the cached key
                    // indices are still kept in this part's bytes.
                    valueData = dependencies[nestedIndex].data;
                    byte subIndex = keyData[nestOff + 1];
                    nestedKeyIndex = dependencies[nestedIndex].indices[subIndex];
                }
                // falls through
                default: {
                    // The byte at base + 3 counts this part's cached key indices, which start at
                    // base + 7 with one per track.
                    byte channelCount = keyData[frameIndex + 1 + 3];
                    if (reset) {
                        for(int j = 0; j < channelCount; ++j) {
                            keyData[frameIndex + 1 + 7 + j] = 0;
                        }
                    }

                    // Track 2 is the visibility flag; only when it is set are the position tracks
                    // read and the part drawn.
                    updateKeyIndex(valueData, keyData, nestedKeyIndex, frameIndex, 2, elapsedTime, version);
                    if (flagResult) {
                        updateKeyIndex(valueData, keyData, nestedKeyIndex, frameIndex, 0, elapsedTime, version);
                        int localX = lastValue;
                        updateKeyIndex(valueData, keyData, nestedKeyIndex, frameIndex, 1, elapsedTime, version);
                        int localY = lastValue;
                        // Draw position is the keyed local position plus the anchor, minus the
                        // camera offset.
                        int drawX = localX + (posX - worldX);
                        int drawY = localY + (posY - worldY);
                        // The big-endian short at base + 1 is a tile index for kinds 1 and 5 and
                        // an index into loadedKeys for kind 3.
                        short partIndex = readInt16(keyData, frameIndex + 1 + 1);
                        switch(kind) {
                            case 1:
                            case 5:
                                // drawTileAt clips to the fixed 128 by 160 area.
                                drawTileAt(g, sheet, partIndex, drawX, drawY);
                                break;
                            case 3: {
                                String nestedGroup = loadedKeys[partIndex];
                                int newElapsed = elapsedTime;
                                // Tick-based versions convert back to clock units so the nested
                                // call can rebuild an absolute time.
                                if (version != 1) {
                                    newElapsed = elapsedTime * scale;
                                }

                                // When the part's visibility track has keys, the nested clock is
                                // shifted to count from its first key; e.g. scale 50, first key at
                                // tick 4 and tick 10 give 500 - 200 = 300.
                                int preTime = nestedKeyIndex + 1 + readFrameOffset(valueData, nestedKeyIndex, 2);
                                if (valueData[preTime + 2] > 0) {
                                    // Versions 1 and 31 store key times as 4-byte ints, the others
                                    // as single unsigned bytes.
                                    boolean byteTimes = version != 1 && version != 31;
                                    int timeOffset;
                                    if (byteTimes) {
                                        timeOffset = valueData[preTime + 3 + 0] & 255;
                                    } else {
                                        timeOffset = readInt32(valueData, preTime + 3 + 0);
                                    }

                                    if (version != 1) {
                                        timeOffset *= scale;
                                    }

                                    newElapsed -= timeOffset;
                                }

                                // setSheetTime gives nested entries the same start as the scene
                                // entry, so subtracting their start in the nested call yields this
                                // part's own elapsed time.
                                long subElapsed = frameBase + newElapsed;
                                // The nested entry's name is read with the shorter stride, from
                                // the byte six past base.
                                String nestedName = readStringValue(keyData, frameIndex, false);
                                // Nested entries always loop and are drawn with the last loaded
                                // group's version.
                                drawSprite(g, groups, nestedGroup, nestedName, drawX, drawY, subElapsed, anchorTime, true, formatVersion);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;
                }
            }
        }

        return hasMore;
    }

    /**
     * Cuts the source rectangle, placed at dstX, dstY, to the given clip rectangle and, if set,
     * the viewport, then draws the whole image under that clip. E.g. dst (-5, 10), size 20 by 8
     * and clip 0, 0, 128, 160 leave width 15 from x 0.
     */
    private static void drawClipped(Graphics g, Image img, int dstX, int dstY, int srcX, int srcY, int srcW, int srcH, int clipX, int clipY, int clipW, int clipH) {
        int originalY = dstY;
        int originalX = dstX;
        int width = srcW;
        int height = srcH;
        // A rectangle that ends at or before the left or top clip edge is dropped; otherwise its
        // start moves to that edge.
        if (dstX < clipX) {
            int right;
            if ((right = width + dstX) <= clipX) {
                return;
            }

            width = right - clipX;
            dstX = clipX;
        }

        if (dstY < clipY) {
            int bottom;
            if ((bottom = height + dstY) <= clipY) {
                return;
            }

            height = bottom - clipY;
            dstY = clipY;
        }

        // Width and height are cut so the rectangle ends at the far clip edges.
        if (height + dstY >= clipH + clipY) {
            height = clipH + clipY - dstY;
        }

        if (width + dstX >= clipW + clipX) {
            width = clipW + clipX - dstX;
        }

        // Anything starting at or past the right or bottom clip edge draws nothing.
        if (dstX >= clipW + clipX) {
            return;
        }

        if (dstY >= clipH + clipY) {
            return;
        }

        if (dstX < clipX) {
            width -= clipX - dstX;
            dstX = clipX;
        }

        if (dstX + width > clipX + clipW) {
            width -= dstX + width - (clipX + clipW);
        }

        if (width <= 0) {
            return;
        }

        if (dstY < clipY) {
            height -= clipY - dstY;
            dstY = clipY;
        }

        if (dstY + height > clipY + clipH) {
            height -= dstY + height - (clipY + clipH);
        }

        if (height <= 0) {
            return;
        }

        // Narrow the area further to the viewport when one is set
        if (clipEnabled) {
            if (dstX < SpriteRenderer.clipX) {
                width -= SpriteRenderer.clipX - dstX;
                dstX = SpriteRenderer.clipX;
            }

            if (dstY < SpriteRenderer.clipY) {
                height -= SpriteRenderer.clipY - dstY;
                dstY = SpriteRenderer.clipY;
            }

            if (dstX + width > SpriteRenderer.clipX + clipWidth) {
                width = SpriteRenderer.clipX + clipWidth - dstX;
            }

            if (dstY + height > SpriteRenderer.clipY + clipHeight) {
                height = SpriteRenderer.clipY + clipHeight - dstY;
            }
        }

        // The image is offset by the source corner from the original, uncut position, so only the
        // chosen region falls inside the clip; afterwards the clip is set to the passed rectangle,
        // not to whatever clip was set before.
        if (width > 0 && height > 0) {
            g.setClip(dstX, dstY, width, height);
            g.drawImage(img, originalX - srcX, originalY - srcY, Graphics.LEFT | Graphics.TOP);
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Draws one frame of the sheet; partIndex must name a non-null frame.
     */
    public static void drawTile(Graphics g, Sprite spr, int partIndex, int x, int y, int clipX, int clipY, int clipW, int clipH) {
        Frame part = spr.parts[partIndex];
        drawClipped(g, spr.image, x, y, part.srcX, part.srcY, part.width, part.height, clipX, clipY, clipW, clipH);
    }

    /**
     * Clips to the fixed 128 by 160 area at the origin.
     */
    public static void drawTileAt(Graphics g, Sprite spr, int partIndex, int x, int y) {
        Frame part = spr.parts[partIndex];
        drawClipped(g, spr.image, x, y, part.srcX, part.srcY, part.width, part.height, 0, 0, 128, 160);
    }

    /**
     * Narrows every later drawClipped call, text included, until clearViewport.
     */
    public static void setViewport(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        clipEnabled = true;
    }

    /**
     * Throws IllegalStateException when no viewport is set.
     */
    public static Frame getViewport() {
        if (clipEnabled) {
            return new Frame(clipX, clipY, clipWidth, clipHeight);
        } else {
            throw new IllegalStateException();
        }
    }

    public static void clearViewport() {
        clipEnabled = false;
    }

    private static String readUtf(DataInputStream in) throws IOException {
        int length;
        char[] chars = new char[length = readIntLE(in)];

        for(int i = 0; i != length; ++i) {
            chars[i] = decodeChar(in.read());
        }

        return new String(chars);
    }

    /**
     * Swaps the byte order of a big-endian int: bytes 01 00 00 00 read as 0x01000000 and return 1.
     */
    private static int readIntLE(DataInputStream in) throws IOException {
        int value;
        return ((value = in.readInt()) & 255) << 24 | (value >> 8 & 255) << 16 | (value >> 16 & 255) << 8 | value >> 24 & 255;
    }

    /**
     * Bytes 10 00 read as 0x1000 and return 16; the cast keeps the sign.
     */
    private static short readShortLE(DataInputStream in) throws IOException {
        short value;
        return (short)(((value = in.readShort()) & 255) << 8 | (value >> 8 & 255));
    }

    /**
     * A linear congruential step with the current time mixed in gives a value from 0 to modulo -
     * 1; modulo of zero or less gives 0.
     */
    static int nextRandom(int modulo) {
        if (modulo <= 0) {
            return 0;
        } else {
            randomSeed += System.currentTimeMillis();
            randomSeed = randomSeed * 214013L + 2531011L;
            // The remainder of a negative seed is negative but lies within modulo, so Math.abs
            // brings it into range.
            return Math.abs((int)((randomSeed >> 16) % modulo));
        }
    }

    /**
     * Reads the resource one byte at a time; any exception, including a missing resource, gives
     * null.
     */
    private static byte[] readResource(MIDlet root, String resourcePath) {
        InputStream raw = null;

        byte[] result;
        try {
            raw = root.getClass().getResourceAsStream(resourcePath);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int b;
            while((b = raw.read()) >= 0) {
                out.write(b);
            }

            result = out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (raw != null) {
                    raw.close();
                }
            } catch (Throwable ignored) {
            }

        }

        return result;
    }

    /**
     * Reads a big-endian 16-bit count, then that many zero-terminated strings, each searched for
     * up to 5000 bytes. A failure is swallowed and keeps the strings read so far.
     */
    static void loadStringTable(MIDlet root, String resourcePath) {
        try {
            byte[] data = readResource(root, resourcePath);
            int count;
            strings = new String[count = (data[1] & 255) + ((data[0] & 255) << 8)];
            int cursor = 2;

            for(int i = 0; i < count; ++i) {
                for(int j = 0; j < 5000; ++j) {
                    if (data[cursor + j] == 0) {
                        strings[i] = decodeString(data, cursor, j);
                        cursor += j + 1;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * A byte with its high bit set is joined with the next byte as (low six bits of first << 6) |
     * low six bits of second: bytes D0 B0 give 0x400 | 0x30 = U+0430. Other bytes become chars
     * directly.
     */
    private static String decodeString(byte[] data, int offset, int length) {
        StringBuffer sb = new StringBuffer();

        for(int i = 0; i < length; ++i) {
            int code;
            if (((code = data[offset + i]) & 128) != 0) {
                ++i;
                if (i < length) {
                    code = code << 6 & 4032 | data[offset + i] & 63;
                }
            }

            sb.append((char)code);
        }

        return sb.toString();
    }

    /**
     * strings must be loaded first and idx in range.
     */
    static String getString(int idx) {
        return strings[idx];
    }

    /**
     * Adds a leading slash so the path resolves from the resource root; returns null when the
     * resource is missing or lookup fails.
     */
    private static DataInputStream openResource(String path) {
        try {
            InputStream inputStream = null;
            if (path.charAt(0) != '/') {
                path = '/' + path;
            }

            if ((inputStream = Class.forName("java.lang.Object").getResourceAsStream(path)) == null) {
                return null;
            } else {
                return new DataInputStream(inputStream);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Grows the buffer by 1000 bytes whenever it is full and returns an array of exactly the bytes
     * read; a resource that cannot be opened gives an empty array, not null.
     */
    private static byte[] readAllBytes(String path) {
        DataInputStream inputStream = openResource(path);
        int totalLength = 0;
        byte[] buffer = new byte[0];

        try {
            while (true) {
                if (totalLength == buffer.length) {
                    byte[] newBuffer = new byte[totalLength + 1000];
                    System.arraycopy(buffer, 0, newBuffer, 0, totalLength);
                    buffer = newBuffer;
                }

                int bytesRead;
                if ((bytesRead = inputStream.read(buffer, totalLength, buffer.length - totalLength)) <= 0) {
                    inputStream.close();
                    break;
                }

                totalLength += bytesRead;
            }
        } catch (Exception e) {
            // A missing or unreadable resource keeps what was read so far
        }

        byte[] exactBuffer = new byte[totalLength];
        System.arraycopy(buffer, 0, exactBuffer, 0, totalLength);
        return exactBuffer;
    }

    /**
     * Only 1 or values of 30 and above count as a version; anything else means the resource has no
     * version field, so the stream is reset to its start and treated as version 1. This needs a
     * stream that can reset to the beginning, as openStream gives.
     */
    private static int readVersion(DataInputStream inputStream) throws IOException {
        int result;
        if ((result = readIntLE(inputStream)) != 1 && result < 30) {
            result = 1;
            inputStream.reset();
        }

        return result;
    }

    /**
     * Drops each sheet's image before removing the whole atlas.
     */
    static void clearSheet(String key) {
        Hashtable sheet;
        if ((sheet = (Hashtable)sprites.get(key)) != null) {
            Enumeration keys = sheet.keys();

            while(keys.hasMoreElements()) {
                clearSheetImage(key, (String)keys.nextElement());
            }

            sprites.remove(key);
        }

    }

    /**
     * Reads an atlas resource: a skipped header string, a sheet count, and per sheet a key and
     * frames each given as index, x, y, width and height in little-endian ints. Frames go into an
     * array sized by the largest index, so unlisted indices stay null.
     */
    static void loadSheetFromResource(String resourcePath) {
        try {
            InputStream raw = (new Object()).getClass().getResourceAsStream("/" + resourcePath);
            DataInputStream in = new DataInputStream(raw);
            readUtf(in);
            int sheetCount = readIntLE(in);
            Vector tempParts = new Vector(500);
            Vector tempIndices = new Vector(500);
            int maxIndex = -1;

            for(int i = 0; i != sheetCount; ++i) {
                String key = readUtf(in);
                int count = readIntLE(in);

                for(int j = 0; j != count; ++j) {
                    int index = readIntLE(in);
                    int srcX = readIntLE(in);
                    int srcY = readIntLE(in);
                    int width = readIntLE(in);
                    int height = readIntLE(in);
                    if (index > maxIndex) {
                        maxIndex = index;
                    }

                    tempParts.addElement(new Frame(srcX, srcY, width, height));
                    tempIndices.addElement(new Integer(index));
                }

                Frame[] parts = new Frame[maxIndex + 1];
                // The largest index is reset so each sheet's array is sized by its own frames.
                maxIndex = -1;

                for(int k = 0; k < tempParts.size(); ++k) {
                    Frame p = (Frame)tempParts.elementAt(k);
                    parts[((Integer)tempIndices.elementAt(k)).intValue()] = p;
                }

                tempParts.removeAllElements();
                tempParts.ensureCapacity(500);
                tempIndices.removeAllElements();
                tempIndices.ensureCapacity(500);
                // Sheets are stored without an image; setSheetImage attaches one later.
                storeSheet(resourcePath, key, parts, null);
                findSheet(resourcePath, key);
            }

        } catch (IOException e) {
            // Read failures surface as IllegalArgumentException.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Breaks text greedily into lines no wider than maxWidth, counting each character's width plus
     * 1. A line ends at the last space or newline, else just after the last '.', '-', '\\' or '/',
     * else where width ran out; a breaking space or newline is consumed.
     */
    static String[] wrapText(String text, int fontId, int maxWidth) {
        if (text == null) {
            return null;
        } else {
            String[] lines = new String[]{text};
            Vector parts = new Vector();
            char[] rawChars = text.toCharArray();
            int lineCount = 0;
            int startIdx = 0;
            int maxLine = 0;

            while(startIdx < rawChars.length) {
                int pos = startIdx;
                int consumedWidth = 0;
                int lastSafeWidth = 0;
                int lastSpace = -1;
                int lastBreakable = -1;

                // With maxWidth of zero or more, at least one character is taken per line, so the
                // outer loop always advances. E.g. width 3 per character and maxWidth 10 split "ab
                // cd" into "ab" and "cd".
                while(consumedWidth <= maxWidth) {
                    lastSafeWidth = consumedWidth;
                    char ch = rawChars[startIdx];
                    int advance = charWidth(fontId, ch);
                    consumedWidth += advance + 1;
                    if (rawChars[startIdx] == ' ') {
                        lastSpace = startIdx;
                    } else if (".-\\/".indexOf(rawChars[startIdx]) >= 0) {
                        lastBreakable = startIdx;
                    } else if (rawChars[startIdx] == '\n') {
                        lastSpace = startIdx;
                        break;
                    }

                    ++startIdx;
                    // Reaching the end acts like a space break so the rest becomes the final line.
                    if (startIdx >= rawChars.length) {
                        lastSpace = startIdx;
                        lastSafeWidth = consumedWidth;
                        break;
                    }
                }

                int endIdx = lastSpace >= 0 ? lastSpace : (lastBreakable >= 0 ? lastBreakable + 1 : startIdx);
                int lineLength;
                parts.addElement((lineLength = endIdx - pos) != 0 ? String.valueOf(rawChars, pos, lineLength) : "");
                maxLine = Math.max(maxLine, lastSafeWidth);
                startIdx = pos + lineLength;
                ++lineCount;
                if (lastSpace >= 0) {
                    ++startIdx;
                }
            }

            // Empty text yields no lines, so the one-element array holding the text is returned.
            if (lineCount > 0) {
                lines = new String[lineCount];

                for(int i = 0; i < lineCount; ++i) {
                    lines[i] = (String)parts.elementAt(i);
                }
            }

            return lines;
        }
    }

    /**
     * Characters with no glyph in the font are measured as the fallback character.
     */
    private static int charWidth(int fontId, char c) {
        int glyph;
        if ((glyph = glyphIndex(c, fontId)) < 0) {
            glyph = glyphIndex(fallbackChar(), fontId);
        }

        return font.parts[glyph].width;
    }

    private static char fallbackChar() {
        return '4';
    }

    /**
     * Line height for font ids 0 and 1 is the fallback glyph's height minus 2; font must be set
     * first.
     */
    static void initAdvances() {
        charAdvances = new byte[2];

        for(byte i = 0; i < 2; ++i) {
            charAdvances[i] = (byte)(font.parts[glyphIndex(fallbackChar(), i)].height - 2);
        }

    }

    /**
     * Maps a character to a frame index of font for font 0 or 1, or returns -1. Both fonts fold
     * U+0451 to U+0435 and U+0401 to U+0415, and share indices between Cyrillic upper and lower
     * case: U+0410 is 12 in font 0 and 81 in font 1.
     */
    private static int glyphIndex(char ch, int fontId) {
        int result = -1;
        switch(fontId) {
            case 0:
                if (ch == 1105) {
                    ch = 1077;
                } else if (ch == 1025) {
                    ch = 1045;
                }

                // ASCII capitals are lowered, but no branch maps lowercase Latin letters, so Latin
                // letters give -1 and draw as blanks.
                if (ch >= 65 && ch <= 90) {
                    ch += 32;
                }

                if (ch >= 1040 && ch <= 1071) {
                    result = ch - 1040 + 12;
                } else if (ch >= '0' && ch <= '9') {
                    // Digits start at 71 in font 0, so '5' is 76; in font 1 they start at 1.
                    result = ch - 48 + 71;
                } else if (ch >= 1072 && ch <= 1103) {
                    result = ch - 1072 + 12;
                } else if (ch == '$') {
                    result = 51;
                } else if (ch == '.') {
                    result = 48;
                } else if (ch == ',') {
                    result = 49;
                } else if (ch == ':') {
                    result = 46;
                } else if (ch == ';') {
                    result = 47;
                } else if (ch == '+') {
                    result = 62;
                } else if (ch == '-') {
                    result = 63;
                } else if (ch == '!') {
                    result = 64;
                } else if (ch == '?') {
                    result = 65;
                } else if (ch == '#') {
                    result = 67;
                } else if (ch == '*') {
                    result = 66;
                } else if (ch == '/') {
                    result = 69;
                } else if (ch == '%') {
                    result = 68;
                }
                break;
            case 1:
                if (ch == 1105) {
                    ch = 1077;
                } else if (ch == 1025) {
                    ch = 1045;
                }

                if (ch >= 65 && ch <= 90) {
                    ch += 32;
                }

                if (ch >= 1040 && ch <= 1071) {
                    result = ch - 1040 + 81;
                } else if (ch >= '0' && ch <= '9') {
                    result = ch - 48 + 1;
                } else if (ch >= 1072 && ch <= 1103) {
                    result = ch - 1072 + 81;
                } else if (ch == ':') {
                    result = 11;
                }
        }

        return result;
    }

    /**
     * Sums glyph widths, adding 1 between glyphs in font 1 and overlapping 1 in font 0. E.g.
     * widths 3 and 4 give 8 in font 1 and 6 in font 0. The byte counter limits text to 127
     * characters.
     */
    static int measureText(String text, int fontId) {
        int result = 0;

        for(byte i = 0; i < text.length(); ++i) {
            result += charWidth(fontId, text.charAt(i));
            if (fontId != 0) {
                ++result;
            } else {
                --result;
            }
        }

        if (fontId != 0) {
            --result;
        } else {
            ++result;
        }

        return result;
    }

    /**
     * Gives how many whole lines of the font fit in value: 50 with a line height of 8 gives 6.
     */
    static int divByAdvance(int value, int fontId) {
        return value / charAdvances[fontId];
    }

    /**
     * Draws lines from startIndex while a full line still fits in maxHeight and returns the first
     * undrawn index, so the next page can start there. When centered, startX is the center and
     * lineWidths, if given, must match lines index by index.
     */
    static int drawLines(Graphics g, String[] lines, int startX, int startY, int maxHeight, int fontId, int startIndex, boolean centered, int[] lineWidths) {
        int lineHeight = charAdvances[fontId];
        int y = startY;
        int i = startIndex;
        int x = startX;

        for(; i < lines.length && y + lineHeight <= startY + maxHeight; ++i) {
            if (centered) {
                if (lineWidths != null) {
                    x = startX - lineWidths[i] / 2;
                } else {
                    x = startX - measureText(lines[i], fontId) / 2;
                }
            }

            drawText(g, x, y, lines[i], fontId);
            y += lineHeight;
        }

        return i;
    }

    /**
     * Clips to the fixed 128 by 160 area at the origin.
     */
    static void drawText(Graphics g, int dstX, int dstY, String text, int fontId) {
        drawTextClipped(g, dstX, dstY, text, fontId, 0, 0, 128, 160);
    }

    /**
     * Centers each glyph vertically in the line height and advances as measureText does. A
     * character with no glyph only moves the pen by the fallback width, without the spacing
     * adjustment.
     */
    private static void drawTextClipped(Graphics g, int dstX, int dstY, String text, int fontId, int clipX, int clipY, int clipW, int clipH) {
        if (text != null) {
            Frame[] parts = font.parts;
            Image fontImage = font.image;
            byte lineHeight = charAdvances[fontId];
            int xPos = dstX;
            int defaultWidth = parts[glyphIndex(fallbackChar(), fontId)].width;

            for(int i = 0; i != text.length(); ++i) {
                char ch = text.charAt(i);
                int resolvedGlyph = glyphIndex(ch, fontId);
                int frameWidth;
                if (resolvedGlyph >= 0 && parts[resolvedGlyph] != null) {
                    Frame part = parts[resolvedGlyph];
                    drawClipped(g, fontImage, xPos, dstY + (lineHeight - part.height) / 2, part.srcX, part.srcY, part.width, part.height, clipX, clipY, clipW, clipH);
                    if (fontId != 0) {
                        ++xPos;
                    } else {
                        --xPos;
                    }

                    frameWidth = part.width;
                } else {
                    frameWidth = defaultWidth;
                }

                xPos += frameWidth;
            }

        }
    }

    /**
     * Big-endian: bytes 00 00 01 2C give 300.
     */
    private static int readInt32(byte[] source, int offset) {
        int value = 0;

        for(int i = 0; i < 4; ++i) {
            value += (source[i + offset] & 255) << (3 - i) * 8;
        }

        return value;
    }

    /**
     * Big-endian and signed: bytes FF FE give -2.
     */
    private static short readInt16(byte[] data, int offset) {
        short value = 0;

        for(int i = 0; i < 2; ++i) {
            value = (short)(value + ((data[i + offset] & 255) << (1 - i) * 8));
        }

        return value;
    }

    /**
     * Returns null when the atlas or the key is not stored.
     */
    static Sprite findSheet(String atlasKey, String key) {
        Sprite sheet = null;
        Hashtable table;
        if ((table = (Hashtable)sprites.get(atlasKey)) != null) {
            sheet = (Sprite)table.get(key);
        }

        return sheet;
    }

    /**
     * An existing Sprite is updated in place, so references already held, such as baseSheet or a
     * group's "GP" entry, see the new parts and image.
     */
    private static void storeSheet(String atlasKey, String key, Frame[] parts, Image image) {
        Hashtable table;
        if ((table = (Hashtable)sprites.get(atlasKey)) == null) {
            sprites.put(atlasKey, table = new Hashtable(20));
        }

        Sprite sheet;
        if ((sheet = findSheet(atlasKey, key)) != null) {
            sheet.parts = parts;
            sheet.image = image;
        } else {
            table.put(key, new Sprite(image, parts));
        }

    }

    /**
     * Only the image is dropped; the frames stay so setSheetImage can attach an image again.
     */
    static void clearSheetImage(String atlasKey, String key) {
        Hashtable table;
        Sprite sheet;
        if ((table = (Hashtable)sprites.get(atlasKey)) != null && (sheet = (Sprite)table.get(key)) != null) {
            sheet.image = null;
        }

    }

    /**
     * Does nothing when the sheet is not stored.
     */
    static void setSheetImage(String atlasKey, String key, Image image) {
        Sprite sheet;
        if ((sheet = findSheet(atlasKey, key)) != null) {
            clearSheetImage(atlasKey, key);
            sheet.image = null;
            sheet.image = image;
        }

    }

    /**
     * Moves value by a random 0 to range - 1 percent of itself, downward for a negative direction
     * and upward for a positive one; direction 0 picks one at random. E.g. 200, draw 7 and
     * direction -1: roundMul gives 14, result 186.
     */
    static int jitter(int value, int range, int direction) {
        int amount = roundMul(value, nextRandom(range));
        if (direction == 0) {
            direction = nextRandom(1000) > 500 ? 1 : -1;
        }

        int result;
        if (direction < 0) {
            if (value >= 0) {
                result = value - amount;
            } else {
                result = value + amount;
            }
        } else if (value < 0) {
            result = value - amount;
        } else {
            result = value + amount;
        }

        return result;
    }

    /**
     * Takes whole degrees from -360 to 359 and returns the sine scaled by 1024: 150 reads entry 30
     * (512), 210 gives -512.
     */
    static int sin(int angle) {
        if (angle < 0) {
            angle += 360;
        }

        if (angle < 90) {
            return sinTable[angle];
        } else if (angle < 180) {
            return sinTable[180 - angle];
        } else {
            return angle < 270 ? -sinTable[angle - 180] : -sinTable[360 - angle];
        }
    }

    /**
     * Gives value times multiplier divided by 100, rounded: 200 and 7 give (140000 + 5000) / 10000
     * = 14. The product is formed in int before widening, so it must fit in an int; negative
     * results round toward zero.
     */
    static int roundMul(int value, int multiplier) {
        long scaled = value * multiplier * 100;
        long centered = scaled + 5000L;
        return (int)(centered / 10000L);
    }

    /**
     * Gives numerator over denominator as a rounded percentage: 1 and 3 give (33333 + 500) / 1000
     * = 33. The numerator is scaled in int, and a zero denominator throws ArithmeticException.
     */
    public static int divScaled(int numerator, int denominator) {
        long scaledNumerator = numerator * 100 * 1000;
        long quotient = scaledNumerator / denominator;
        long rounded = quotient + 500L;
        return (int)(rounded / 1000L);
    }

    /**
     * Key arrays hold (time, value) pairs: two bytes each with unsigned byte times and signed byte
     * values, or eight bytes each with 4-byte ints for versions 1 and 31. From key startIdx, a
     * forward search finds the first key at or after targetFrame, a backward search the first at
     * or before it.
     */
    private static void searchKeyIndex(byte[] src, int firstOffset, int lastOffset, int targetFrame, int startIdx, boolean forward, int version) {
        int keyIndex = -1;
        int elementSize;
        int pos;
        if (forward) {
            upperBound[0] = -1;
            switch(version) {
                case 1:
                case 31:
                    elementSize = 4;
                    pos = firstOffset + startIdx * 2 * elementSize;

                    while(pos < lastOffset) {
                        if (readInt32(src, pos + 0) >= targetFrame) {
                            keyIndex = pos;
                            break;
                        }

                        pos += elementSize + 4;
                    }
                    break;
                default:
                    elementSize = 1;
                    pos = firstOffset + startIdx * 2;

                    while(pos < lastOffset) {
                        int frame;
                        if ((frame = src[pos + 0]) < 0) {
                            frame += 256;
                        }

                        if (frame >= targetFrame) {
                            keyIndex = pos;
                            break;
                        }

                        pos += elementSize + 1;
                    }
            }
        } else {
            lowerBound[0] = -1;
            switch(version) {
                case 1:
                case 31:
                    elementSize = 4;
                    pos = firstOffset + startIdx * 2 * elementSize;

                    // A start before the first key, such as index -1, skips the loop and leaves no
                    // key found.
                    while(pos >= firstOffset && pos < lastOffset) {
                        if (readInt32(src, pos + 0) <= targetFrame) {
                            keyIndex = pos;
                            break;
                        }

                        pos -= elementSize + 4;
                    }
                    break;
                default:
                    elementSize = 1;
                    pos = firstOffset + startIdx * 2;

                    while(pos >= firstOffset && pos < lastOffset) {
                        int frame;
                        if ((frame = src[pos + 0]) < 0) {
                            frame += 256;
                        }

                        if (frame <= targetFrame) {
                            keyIndex = pos;
                            break;
                        }

                        pos -= elementSize + 1;
                    }
            }
        }

        if (keyIndex != -1) {
            switch(version) {
                case 1:
                case 31:
                    elementSize = 4;
                    if (forward) {
                        upperBound[0] = readInt32(src, keyIndex + 0);
                        upperBound[1] = readInt32(src, keyIndex + elementSize + 0);
                    } else {
                        lowerBound[0] = readInt32(src, keyIndex + 0);
                        lowerBound[1] = readInt32(src, keyIndex + elementSize + 0);
                    }
                    break;
                default:
                    elementSize = 1;
                    int foundFrame;
                    if ((foundFrame = src[keyIndex + 0]) < 0) {
                        foundFrame += 256;
                    }

                    if (forward) {
                        upperBound[0] = foundFrame;
                        upperBound[1] = src[keyIndex + elementSize + 0];
                    } else {
                        lowerBound[0] = foundFrame;
                        lowerBound[1] = src[keyIndex + elementSize + 0];
                    }
            }
        }

    }

    /**
     * Finds the value of track layer of the part at offset in src at time targetFrame; the track
     * starts with a type byte, a key count at +2 and keys from +3. The last key index used is
     * cached in dst, where it also lasts between frames.
     */
    static void updateKeyIndex(byte[] src, byte[] dst, int offset, int index, int layer, int targetFrame, int version) {
        int idxOffset = offset + 1 + readFrameOffset(src, offset, layer);
        // The cache byte sits at base + 7 + layer, which clearFrameData and drawSprite zero when
        // time restarts.
        int cacheByte = index + 1 + 7 + layer;
        int fidx;
        if ((fidx = dst[cacheByte]) < 0) {
            fidx += 256;
        }

        boolean byteTimes = version != 1 && version != 31;
        int base;
        int endIdx;
        if (byteTimes) {
            // byteTimes tracks use two bytes per key, so the keys end count times two bytes after
            // base.
            endIdx = (base = idxOffset + 3) + src[idxOffset + 2] * 2;
            int cachedPos = base + fidx * 2 + 0;
            // Falls back to the first key when the cached key lies past the target
            for(; cachedPos != src.length && (src[cachedPos] & 255) > targetFrame && fidx > 0; --fidx) {
            }

            // Moves the cached index forward to the last key at or before the target: keys at 0, 4
            // and 9 with target 6 leave index 1.
            for(int pos = base + (fidx + 1) * 2; pos < endIdx && (src[pos + 0] & 255) <= targetFrame; pos += 2) {
                fidx = (pos - base) / 2;
                dst[cacheByte] = (byte)fidx;
            }
        } else {
            endIdx = (base = idxOffset + 3) + src[idxOffset + 2] * 2 * 4;
            int cachedPos = base + fidx * 2 * 4 + 0;
            for(; cachedPos != src.length && readInt32(src, cachedPos) > targetFrame && fidx > 0; --fidx) {
            }

            // The same forward step for 8-byte keys.
            for(int pos = base + (fidx + 1) * 2 * 4; pos < endIdx && readInt32(src, pos + 0) <= targetFrame; pos += 8) {
                fidx = (pos - base) / 8;
                dst[cacheByte] = (byte)fidx;
            }
        }

        switch(src[idxOffset + 0]) {
            case 0:
                // An exact key time returns that key's value without interpolation.
                if (byteTimes && (src[idxOffset + 3 + fidx * 2 + 0] & 255) == targetFrame || !byteTimes && readInt32(src, idxOffset + 3 + fidx * 2 * 4 + 0) == targetFrame) {
                    lastValue = byteTimes ? src[idxOffset + 3 + fidx * 2 + 1] : readInt32(src, idxOffset + 3 + fidx * 2 * 4 + 4);
                    return;
                }

                // Otherwise the keys on either side are searched from the cached index.
                searchKeyIndex(src, base, endIdx, targetFrame, fidx, true, version);
                searchKeyIndex(src, base, endIdx, targetFrame, fidx, false, version);
                if (lowerBound[0] >= 0 && upperBound[0] >= 0) {
                    if (lowerBound[0] == upperBound[0]) {
                        lastValue = upperBound[1];
                        return;
                    }

                    // Linear interpolation between the surrounding keys, in thousandths
                    long ratio = (targetFrame - lowerBound[0]) * 1000 / (upperBound[0] - lowerBound[0]);
                    // E.g. keys (4, 10) and (9, 20) at target 6: ratio 400, span 4000, result
                    // (10000 + 4000 + 500) / 1000 = 14.
                    long valueSpan = (upperBound[1] - lowerBound[1]) * ratio;
                    lastValue = (int)((lowerBound[1] * 1000 + valueSpan + 500L) / 1000L);
                    return;
                }

                // Before the first key the first value holds, after the last key the last value
                // holds, and with no keys the result is 0.
                if (lowerBound[0] < 0 && upperBound[0] >= 0) {
                    lastValue = upperBound[1];
                    return;
                }

                if (lowerBound[0] >= 0 && upperBound[0] < 0) {
                    lastValue = lowerBound[1];
                    return;
                }

                lastValue = 0;
                return;
            // Flag tracks step: the last key at or before the target decides, and before any key
            // the flag is false.
            case 1:
                searchKeyIndex(src, base, endIdx, targetFrame, fidx, false, version);
                if (lowerBound[0] >= 0) {
                    flagResult = lowerBound[1] != 0;
                } else {
                    flagResult = false;
                }
                return;
            // String tracks first look for a string stored at exactly the target time, then fall
            // back to the time of the key before the cached one.
            case 2:
                textResult = findStringValue(src, idxOffset, targetFrame, byteTimes, version);
                if (textResult != null) {
                    return;
                }

                searchKeyIndex(src, base, endIdx, targetFrame, fidx - 1, false, version);
                // findStringValue divides by unitScale for version 1, so the found key time is
                // scaled up first to cancel that.
                if (version == 1) {
                    lowerBound[0] *= unitScale;
                }

                if (lowerBound[0] >= 0) {
                    textResult = findStringValue(src, idxOffset, lowerBound[0], byteTimes, version);
                } else {
                    textResult = "";
                }
                return;
            default:
                lastValue = 0;
        }

    }

    /**
     * After the key array comes an unsigned count of strings, each a 4-byte time, a length byte
     * and the bytes; returns null unless a time equals targetFrame exactly.
     */
    private static String findStringValue(byte[] src, int srcOffset, int targetFrame, boolean byteTimes, int version) {
        String result = null;
        if (version == 1) {
            targetFrame /= unitScale;
        }

        int stride = src[srcOffset + 2] * 2;
        if (!byteTimes) {
            stride *= 4;
        }

        int pos = srcOffset + 3 + stride;
        int count = src[pos++];
        if (count < 0) {
            count += 256;
        }

        for(int i = 0; i < count; ++i) {
            int itemFrame = readInt32(src, pos);
            pos += 4;
            byte textLength = src[pos++];
            if (itemFrame == targetFrame) {
                byte[] bytes = new byte[textLength];
                System.arraycopy(src, pos, bytes, 0, textLength);
                result = new String(bytes);
                break;
            }

            pos += textLength;
        }

        return result;
    }

    /**
     * Restarts a group entry at clock time value and clears its cached key indices.
     */
    static void setElapsed(String key, String groupKey, long value) {
        setElapsedIn(key, groupKey, value, groups);
    }

    /**
     * When given groups, the group named groupKey is used; any other table is searched directly,
     * and the entry must exist.
     */
    private static void setElapsedIn(String key, String groupKey, long value, Hashtable table) {
        if (table == groups) {
            table = (Hashtable)groups.get(groupKey);
        }

        FrameData data = (FrameData)table.get(key);
        data.time = value;
        clearFrameData(data);
    }

    /**
     * The byte at base + 3 counts the cache bytes from base + 7 of each part, all zeroed so key
     * searches start from the first key.
     */
    private static void clearFrameData(FrameData data) {
        for(int i = 0; i < data.indices.length; ++i) {
            int offset = data.indices[i] + 1;
            byte length = data.data[offset + 3];
            offset += 7;

            for(int j = 0; j < length; ++j) {
                data.data[offset + j] = 0;
            }
        }

    }

    /**
     * Restarts a scene entry and every entry that its kind 3 parts reference directly, so
     * drawSprite's nested clocks line up with the scene's.
     */
    static void setSheetTime(String cacheKey, long value) {
        setElapsedIn(cacheKey, null, value, overlays);
        FrameData data = (FrameData)overlays.get(cacheKey);

        for(int i = 0; i < data.indices.length; ++i) {
            short index = data.indices[i];
            int base = index + 1;
            switch(data.data[base + 0]) {
                case 3: {
                    String groupName = loadedKeys[readInt16(data.data, base + 1)];
                    String frameName = readStringValue(data.data, index, false);
                    setElapsed(frameName, groupName, value);
                    break;
                }
                default:
                    break;
            }
        }

    }

    /**
     * Removes the group's entry table and its "GP" sheet reference.
     */
    static void unload(String groupName) {
        groups.remove(groupName);
        metaTable.remove(groupName + "GP");
    }

    /**
     * Undoes loadSheet: drops the scene, background and used groups, then releases the base sheet
     * by how it was obtained. An atlas loaded by loadSheet is removed, an image it loaded is
     * dropped, and otherwise the sheet is left alone.
     */
    static void reset() {
        overlays = null;
        imageNames = null;
        backgroundImage = null;

        for(int i = 0; i < loadedKeys.length; ++i) {
            unload(loadedKeys[i]);
        }

        loadedKeys = new String[0];
        baseSheet = null;
        if (primaryKey != null) {
            if (wasMissing) {
                clearSheet(primaryKey);
            } else if (needsReload) {
                clearSheetImage(primaryKey, secondaryKey);
            }
        }

        secondaryKey = null;
        primaryKey = null;
    }

    /**
     * Reads a group resource: version, a tick scale byte unless version 1, atlas and image keys,
     * then entries stored under resourceName. The group's sheet is then looked up and kept under
     * resourceName + "GP", null if that atlas is not stored. Read failures become
     * IllegalStateException.
     */
    static void load(String resourceName) {
        try {
            DataInputStream inputStream;
            if ((inputStream = openStream(resourceName)) != null) {
                formatVersion = readVersion(inputStream);
                if (formatVersion != 1) {
                    unitScale = inputStream.readByte();
                    if (unitScale < 0) {
                        unitScale = (byte)(unitScale + 256);
                    }
                }

                String atlasKey = readUtf(inputStream);
                String imageKey = readUtf(inputStream);
                if (metaTable == null) {
                    metaTable = new Hashtable();
                }

                if (groups == null) {
                    groups = new Hashtable(10);
                    groupArrays = new Hashtable(10);
                }

                readEntries(inputStream, groups, resourceName);
                metaTable.put(resourceName, imageKey);
                Sprite sprite = findSheet(atlasKey, imageKey);
                metaTable.put(resourceName + "GP", sprite);
                inputStream.close();
            }

        } catch (IOException e) {
            throw new IllegalStateException();
        }
    }

    /**
     * The whole resource is read into memory, which lets readVersion reset to the start.
     */
    private static DataInputStream openStream(String path) {
        try {
            byte[] data = null;
            if ((data = readAllBytes(path)) == null) {
                return null;
            } else {
                return new DataInputStream(new ByteArrayInputStream(data));
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a scene resource after resetting the previous one; read failures are swallowed.
     * Version 1 files hold an image name map and one group name; later versions also name the base
     * sheet and list several groups, and entries follow in both.
     */
    static void loadSheet(String resourceName) {
        reset();

        try {
            DataInputStream inputStream;
            if ((inputStream = openStream(resourceName)) != null) {
                loadVersion = readVersion(inputStream);
                if (loadVersion != 1) {
                    primaryKey = readUtf(inputStream);
                    secondaryKey = readUtf(inputStream);
                    imageNames = readMap(inputStream, new String());
                    baseSheet = findSheet(primaryKey, secondaryKey);
                    // The atlas was not stored yet, so it is loaded from a resource named by
                    // primaryKey and given its image, and reset will remove both.
                    if (baseSheet == null) {
                        wasMissing = true;
                        loadSheetFromResource(primaryKey);
                        needsReload = true;
                        setSheetImage(primaryKey, secondaryKey, loadImage(secondaryKey));
                        baseSheet = findSheet(primaryKey, secondaryKey);
                    } else {
                        wasMissing = false;
                        // The atlas is stored but its image was released, so only the image is
                        // loaded again.
                        if (baseSheet.image == null) {
                            needsReload = true;
                            setSheetImage(primaryKey, secondaryKey, loadImage(secondaryKey));
                        } else {
                            needsReload = false;
                        }
                    }

                    byte count;
                    // The group count is a signed byte.
                    loadedKeys = new String[count = inputStream.readByte()];

                    for(byte i = 0; i < count; ++i) {
                        loadedKeys[i] = "/" + readUtf(inputStream) + "2";
                        // Groups already loaded are kept and not read again.
                        if (groups == null || groups.get(loadedKeys[i]) == null) {
                            load(loadedKeys[i]);
                        }
                    }
                } else {
                    imageNames = readMap(inputStream, new String());
                    // Version 1 scenes use a single group; the base sheet stays null after reset.
                    loadedKeys = new String[1];
                    loadedKeys[0] = "/" + readUtf(inputStream) + "2";
                    load(loadedKeys[0]);
                }

                overlays = new Hashtable(5);
                readEntries(inputStream, overlays, null);
                inputStream.close();
            }

        } catch (IOException e) {
        }
    }

    /**
     * Each entry holds a name, a timeStep byte, a little-endian endTime short, offsets of its
     * parts, a data block and a camera part index. For groups the table is made on first load and
     * emptied on reload, and the FrameData array is rebuilt in file order.
     */
    private static void readEntries(DataInputStream inputStream, Hashtable table, String groupKey) throws IOException {
        boolean useGroups = table == groups;
        if (useGroups) {
            if ((table = (Hashtable)groups.get(groupKey)) == null) {
                groups.put(groupKey, table = new Hashtable(10));
            }

            groupArrays.remove(groupKey);
        }

        table.clear();
        int count = readIntLE(inputStream);
        FrameData[] groupData = new FrameData[count];

        for(int i = 0; i < count; ++i) {
            FrameData entry = new FrameData();
            groupData[i] = entry;
            String name = readUtf(inputStream);
            entry.timeStep = inputStream.readByte();
            entry.endTime = readShortLE(inputStream);
            int indexCount = readIntLE(inputStream);
            entry.indices = new short[indexCount];

            for(int j = 0; j < indexCount; ++j) {
                entry.indices[j] = readShortLE(inputStream);
            }

            int dataLength = readIntLE(inputStream);
            entry.data = new byte[dataLength];

            // Reads repeatedly, since one read may return fewer bytes than asked.
            for(int read = 0; read != dataLength; read += inputStream.read(entry.data, read, dataLength - read)) {
            }

            entry.camera = readShortLE(inputStream);
            table.put(name, entry);
            // Every entry starts at the current time; the inner table is passed, so setElapsedIn
            // searches it directly.
            setElapsedIn(name, groupKey, System.currentTimeMillis(), table);
        }

        if (useGroups) {
            groupArrays.put(groupKey, groupData);
        }

    }

    /**
     * keyType picks how keys are read: an Integer gives little-endian int keys, a String gives
     * readUtf keys; values are always readUtf strings.
     */
    private static Hashtable readMap(DataInputStream inputStream, Object keyType) throws IOException {
        int size = readIntLE(inputStream);
        Hashtable table = new Hashtable(size);

        for(int i = 0; i < size; ++i) {
            Object key = null;
            if (keyType instanceof Integer) {
                key = new Integer(readIntLE(inputStream));
            } else if (keyType instanceof String) {
                key = readUtf(inputStream);
            }

            table.put(key, readUtf(inputStream));
        }

        return table;
    }

    /**
     * Bytes 192 to 255 become U+0410 to U+044F by adding 848, 168 becomes U+0415, 184 U+0435 and
     * 185 U+2116; other codes are kept as they are.
     */
    private static char decodeChar(int code) {
        if (code >= 192 && code <= 255) {
            code += 848;
        } else {
            switch(code) {
                case 168:
                    code = 1045;
                    break;
                case 184:
                    code = 1077;
                    break;
                case 185:
                    code = 8470;
            }
        }

        return (char)code;
    }

    /**
     * Blocks until an image of nonzero size is made, collecting garbage and waiting 200 ms between
     * tries.
     */
    public static Image createImage(int width, int height) {
        Image result = null;
        while (result == null) {
            if (result == null) {
                result = Image.createImage(width, height);
            }

            if (result == null || result.getWidth() == 0 || result.getHeight() == 0) {
                result = null;
                System.gc();

                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                    System.out.println("Failed to create img.");
                }
            }
        }

        return result;
    }

    /**
     * Adds a leading slash and retries every 200 ms until an image loads, so a path that does not
     * exist never returns.
     */
    public static Image loadImage(String path) {
        Image image = null;
        if (path.charAt(0) != '/') {
            path = '/' + path;
        }

        while(image == null) {
            try {
                if (image == null) {
                    image = Image.createImage(path);
                }
            } catch (Exception e) {
                image = null;
            }

            if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
                image = null;
                System.gc();

                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                }
            }
        }

        return image;
    }

    /**
     * Makes an image exactly as wide as measureText and one line high, fills it with color and
     * draws the text onto it.
     */
    static Image renderTextImage(String text, int color, int fontId) {
        Image result = createImage(measureText(text, fontId), charAdvances[fontId]);
        Graphics g = result.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, result.getWidth(), result.getHeight());
        drawTextClipped(g, 0, 0, text, fontId, 0, 0, result.getWidth(), result.getHeight());
        return result;
    }
}
