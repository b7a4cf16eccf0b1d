/*
 * Reads the frame tables of a sprite from a big-endian stream: first the images, each as ten
 * shorts, then the animations, each with a header and its frames. The constructor reads everything
 * in one pass in that fixed order, so the stream must sit at the start of the chunk and each field
 * must come in sequence. The tables are kept in parallel arrays indexed by image number or by
 * animation and frame.
 */
package com.ea.monopoly;

import java.io.DataInputStream;
import java.io.IOException;

/** Frame tables of a Sprite: images (source rectangles in the PNG) and animations of frames. */
public final class FrameData
{
    /** Per image: source position in the PNG, frame size, origin, anchor and bounds */
    short[]			drawX, drawY, frameWidths, frameHeights, originX, originY;

    /**
     * Per image, read after the six fields above in the same ten-short record.
     */
    short[]			imageOffsetX, imageOffsetY, imageWidth, imageHeight;

    /**
     * Number of animations; equals the length of every per-animation array.
     */
    int				animationCount;

    /** Per animation: bits 0-5 frames per second, 0x40 loop */
    byte[]			speeds;

    /**
     * Frames per animation, read as a signed byte, so a count from 0 to 127 is usable.
     */
    byte[]			frameCounts;

    /**
     * Per-animation offset and bounds, read after the speed and frame count.
     */
    short[]			animOffsetX, animOffsetY, animWidth, animHeight;

    /** Per animation and frame */
    short[][]		frameIndices, frameOffsetX, frameOffsetY;

    /** Bit 0 flips vertically, bit 1 horizontally, bit 2 hides the frame */
    byte[][]		frameFlags;

    public FrameData( DataInputStream in )
    {
        try
        {
            // Counts are signed shorts, so at most 32767 images or animations.
            int n = in.readShort( );
            drawX = new short[n];
            drawY = new short[n];
            frameWidths = new short[n];
            frameHeights = new short[n];
            originX = new short[n];
            originY = new short[n];
            imageOffsetX = new short[n];
            imageOffsetY = new short[n];
            imageWidth = new short[n];
            imageHeight = new short[n];
            // Each image takes 20 bytes. A chunk with one image and one animation of one frame is
            // 2 + 20 + 2 + 10 + 7 = 41 bytes.
            for( int i = 0; i < n; i++ )
            {
                drawX[i] = in.readShort( );
                drawY[i] = in.readShort( );
                frameWidths[i] = in.readShort( );
                frameHeights[i] = in.readShort( );
                originX[i] = in.readShort( );
                originY[i] = in.readShort( );
                imageOffsetX[i] = in.readShort( );
                imageOffsetY[i] = in.readShort( );
                imageWidth[i] = in.readShort( );
                imageHeight[i] = in.readShort( );
            }

            n = animationCount = in.readShort( );
            speeds = new byte[n];
            frameCounts = new byte[n];
            animOffsetX = new short[n];
            animOffsetY = new short[n];
            animWidth = new short[n];
            animHeight = new short[n];
            frameIndices = new short[n][];
            frameOffsetX = new short[n][];
            frameOffsetY = new short[n][];
            frameFlags = new byte[n][];
            // Each animation header takes 10 bytes (speed, count and four shorts), and each frame
            // 7 (three shorts and a flag byte).
            for( int a = 0; a < n; a++ )
            {
                speeds[a] = in.readByte( );
                int count = frameCounts[a] = in.readByte( );
                animOffsetX[a] = in.readShort( );
                animOffsetY[a] = in.readShort( );
                animWidth[a] = in.readShort( );
                animHeight[a] = in.readShort( );
                frameIndices[a] = new short[count];
                frameOffsetX[a] = new short[count];
                frameOffsetY[a] = new short[count];
                frameFlags[a] = new byte[count];
                for( int f = 0; f < count; f++ )
                {
                    // The frame's image index refers into the per-image arrays read above.
                    frameIndices[a][f] = in.readShort( );
                    frameOffsetX[a][f] = in.readShort( );
                    frameOffsetY[a][f] = in.readShort( );
                    frameFlags[a][f] = in.readByte( );
                }
            }
        }
        catch( IOException e )
        {
            // The loader declares no checked exception, so a broken chunk fails unchecked.
            throw new RuntimeException( e.toString( ) );
        }
    }
}
