package com.ea.monopoly;

import javax.microedition.lcdui.Image;

/** Fast, optimized sprite */
public class Sprite
{
    /** Image used for sprite, if sprite is single frame sprite. */
    private Image			image;

    /** Data about how frames are arranged. If sprite is single frame sprite, then data is null. */
    private FrameData		data;

    /** New bounds */
    private Rect			transformedRect			= new Rect();

    /** Bounds with moving related to upper left corner of the sprite */
    private Rect			frameRect				= new Rect();

    /** Bounds at origin */
    private Rect			baseRect				= new Rect();

    /** Current animation time */
    private int				time;

    private int				frameTimer;

    /**
     * Time the whole animation takes in milliseconds; 0 for the null animation.
     */
    private int				duration;

    /** Current animation. If sprite is single frame sprite, then -1 */
    private int				animIndex;

    /** Current frameIndex. If sprite is single frame sprite, then this is always 0 */
    private int				frameIndex;

    /** Index to image offsets. Depends on what animation and frame is being shown. If sprite is single frame sprite,
     * then 0 */
    private int				imageIndex;

    private int				flags;

    /**
     * Flip bits use the high bits of flags so they can be ORed with extra flags in paintWithFlags.
     */
    public static final int	FLIP_X					= 0x80000000;

    public static final int	FLIP_Y					= 0x40000000;

    /**
     * These match the MIDP Sprite transform constant values passed to Graphics.drawRegion.
     */
    public static final int	TRANS_NONE				= 0;

    public static final int	TRANS_ROT180			= 3;

    public static final int	TRANS_MIRROR			= 2;

    public static final int	TRANS_MIRROR_ROT180		= 1;

    /**
     * With no FrameData, this is a single-image sprite and stays on the null animation.
     */
    public Sprite( Image image, FrameData data )
    {
        this.image = image;
        this.data = data;
        animIndex = -1;
        updateBounds( );
        updateBaseRect( );
        updateFlags( );
    }

    public final void release( )
    {
        image = null;
        data = null;
    }

    final int animationDuration( int animIndex )
    {
        // Get speed of the frames in the current animation
        int speed = ( data.speeds[animIndex] & 0x3F );

        // Compute duration of animation
        return data.frameCounts[animIndex] * 1000 / speed;
    }

    public final int getOffsetX( )
    {
        if( animIndex == -1 )
        {
            return 0;
        }
        else
        {
            return data.frameOffsetX[animIndex][frameIndex];
        }
    }

    public final int getOffsetY( )
    {
        if( animIndex == -1 )
        {
            return 0;
        }
        else
        {
            return data.frameOffsetY[animIndex][frameIndex];
        }
    }

    public final int getWidth( )
    {
        return frameRect.width;
    }

    public final int getHeight( )
    {
        return frameRect.height;
    }

    private void positionRect( Rect r, int x, int y )
    {
        if( data == null )
        {
            r.set( x, y, image.getWidth( ), image.getHeight( ) );
        }
        else
        {
            int imgX = data.imageOffsetX[imageIndex] - data.originX[imageIndex];
            int imgY = data.imageOffsetY[imageIndex] - data.originY[imageIndex];

            short imgW = data.frameWidths[imageIndex];
            short imgH = data.frameHeights[imageIndex];

            if( animIndex != -1 )
            {
                // Frame flag bit 2 mirrors horizontally and bit 1 vertically. The origin is
                // mirrored inside the frame, so the sprite stays anchored when flipped.
                if( ( data.frameFlags[animIndex][frameIndex] & 2 ) != 0 )
                {
                    imgX = imgW - 1 - imgX;
                }
                if( ( data.frameFlags[animIndex][frameIndex] & 1 ) != 0 )
                {
                    imgY = imgH - 1 - imgY;
                }
                imgX -= data.frameOffsetX[animIndex][frameIndex];
                imgY -= data.frameOffsetY[animIndex][frameIndex];
            }
            r.set( x - imgX, y - imgY, imgW, imgH );
        }
    }

    public final int getTime( )
    {
        return time;
    }

    public final boolean isLoop( )
    {
        if( data != null && animIndex != -1 )
        {
            return ( data.speeds[animIndex] & 0x40 ) != 0 ? true : false;
        }
        return false;
    }

    public final boolean isFinished( )
    {
        if( data == null || animIndex == -1 )
        {
            // Single frame or null animation is an exception and always finished
            return true;
        }
        else if( ( data.speeds[animIndex] & 0x40 ) != 0 )
        {
            // Looping animation
            return false;
        }
        else
        {
            return ( time > duration ) ? true : false;
        }
    }

    public final int getAnimIndex( )
    {
        return animIndex;
    }

    public final void setAnimation( int newAnim )
    {
        // data is used before any null check, so this must not be called on a single-image sprite.
        if( newAnim < 0 || newAnim >= data.animationCount )
        {
            // Unknown animation, assume -1
            newAnim = -1;
        }

        if( newAnim == -1 )
        {
            // Mean null-animation
            animIndex = newAnim;
            // Keeps the current image so switching to the null animation does not change the
            // displayed picture.
            frameIndex = imageIndex;
            frameTimer = 0;
            duration = 0;

            updateBounds( );
            updateBaseRect( );
            updateFlags( );
        }
        else
        {
            // Reset frame index, starting frame duration and pointers
            frameIndex = 0;
            frameTimer = 0;
            duration = animationDuration( newAnim );
            // animIndex is set after duration is computed but before setTime, which would
            // otherwise return early for -1.
            animIndex = newAnim;

            // Set current time
            setTime( time );

            updateImageIndex( );

            // Update internal structures to reflect the new animation
            updateBounds( );
            updateBaseRect( );
            updateFlags( );
        }
    }

    public final int getDuration( )
    {
        return duration;
    }

    public final boolean setTime( int newTime )
    {
        if( animIndex == -1 )
        {
            return false;
        }

        int oldFrame = frameIndex;
        time = newTime;

        // Converts milliseconds to a frame count. For example, 750 ms at 8 fps gives 6.
        newTime = ( newTime * ( data.speeds[animIndex] & 0x3F ) ) / 1000;

        if( ( data.speeds[animIndex] & 0x40 ) != 0 )
        {
            int frameCount = data.frameCounts[animIndex];
            if( newTime < 0 )
            {
                // Java % keeps the sign, so negative times are wrapped by hand. For example, -1
                // with 4 frames gives frame 3.
                frameIndex = ( ( newTime + 1 ) % frameCount ) + frameCount - 1;
            }
            else
            {
                frameIndex = newTime % frameCount;
            }
        }
        else
        {
            // Non-looping animations clamp to the first or last frame.
            if( newTime < 0 )
            {
                frameIndex = 0;
            }
            else if( newTime >= data.frameCounts[animIndex] )
            {
                frameIndex = data.frameCounts[animIndex] - 1;
            }
            else
            {
                frameIndex = newTime;
            }
        }

        if( oldFrame != frameIndex )
        {
            // Selected frame has changed, update internal structures
            updateImageIndex( );
            updateBounds( );
            updateBaseRect( );
            updateFlags( );
            return true;
        }

        return false;
    }

    public final boolean paintAt( int animation, GfxContext g, int x, int y )
    {
        setAnimation( animation );
        return paint( g, x, y );
    }

    public final boolean paintWithFlags( GfxContext g, int x, int y, int extraFlags )
    {
        int oldFlags = flags;

        // Mirrors the draw position about the frame bounds, so a sprite flipped horizontally at
        // paint time still occupies the same place.
        int userOrigoX = frameRect.x + frameRect.width - ( baseRect.x + baseRect.width );
        int imageOrigoX = baseRect.x - frameRect.x;
        int newX = ( extraFlags & FLIP_X ) != 0 ? x + ( userOrigoX - imageOrigoX ) : x;

        // Temporarily add the extra flip flags for this paint
        flags |= extraFlags;
        boolean drawn = paint( g, newX, y );
        // flags is restored so the extra flips affect only this paint call.
        flags = oldFlags;
        return drawn;
    }

    /** Paints the current frame at the given position */
    public final boolean paint( GfxContext g, int x, int y )
    {
        transformedRect.set( baseRect );
        // At (0, 0) the stored baseRect is reused instead of recomputing the position.
        if( x != 0 || y != 0 )
        {
            positionRect( transformedRect, x, y );
        }
        boolean drawn;
        if( data == null )
        {
            // Single frame sprite
            if( flags == 0 )
            {
                drawn = g.drawImage( image, transformedRect.x, transformedRect.y );
            }
            else
            {
                drawn = g.drawImageTransformed( image, transformedRect.x, transformedRect.y, flags );
            }
        }
        else
        {
            if( animIndex != -1 )
            {
                // Animated sprite
                // Skip drawing for invisible frame
                if( ( data.frameFlags[animIndex][frameIndex] & 4 ) != 0 )
                {
                    return false;
                }

                transformedRect.x -= data.animOffsetX[animIndex];
                transformedRect.y -= data.animOffsetY[animIndex];
            }

            if( flags == 0 )
            {
                drawn = g.drawImageRegion( image, transformedRect.x, transformedRect.y, transformedRect.width, transformedRect.height,
                        data.drawX[imageIndex], data.drawY[imageIndex] );
            }
            else
            {
                drawn = g.drawImageRegionTransformed( image, transformedRect.x, transformedRect.y, transformedRect.width, transformedRect.height,
                        data.drawX[imageIndex], data.drawY[imageIndex], flags );
            }
        }
        return drawn;
    }

    private void updateBounds( )
    {
        Rect r = frameRect;

        if( data == null )
        {
            // single frame
            r.set( 0, 0, image.getWidth( ), image.getHeight( ) );
        }
        else
        {
            short x, y, w, h;
            if( animIndex == -1 )
            {
                // Null anim. Use imageIndex
                x = data.imageOffsetX[imageIndex];
                y = data.imageOffsetY[imageIndex];
                w = data.imageWidth[imageIndex];
                h = data.imageHeight[imageIndex];
            }
            else
            {
                // Normal anim, use animIndex
                x = data.animOffsetX[animIndex];
                y = data.animOffsetY[animIndex];
                w = data.animWidth[animIndex];
                h = data.animHeight[animIndex];
            }
            // Bounds are negated offsets, so frameRect.x and y put the anchor at the origin.
            r.set( -x, -y, w, h );
        }
    }

    private void updateBaseRect( )
    {
        positionRect( baseRect, 0, 0 );
    }

    private void updateImageIndex( )
    {
        if( animIndex == -1 )
        {
            imageIndex = frameIndex;
        }
        else
        {
            imageIndex = data.frameIndices[animIndex][frameIndex];
        }
    }

    private void updateFlags( )
    {
        flags = 0;
        if( data == null || animIndex == -1 )
        {
            return;
        }
        byte hflip = 0;
        byte vflip = 0;
        byte flip = data.frameFlags[animIndex][frameIndex];
        // XOR with 0 simply copies the bit; flip bits 2 and 1 become FLIP_X and FLIP_Y.
        hflip ^= ( ( ( flip & 0x2 ) != 0 ) ? 1 : 0 );
        if( hflip != 0 )
        {
            flags |= Sprite.FLIP_X;
        }
        vflip ^= ( ( ( flip & 0x1 ) != 0 ) ? 1 : 0 );
        if( vflip != 0 )
        {
            flags |= Sprite.FLIP_Y;
        }
    }

    public final int getFlags( )
    {
        // Throws for the null animation (index -1) or when there is no FrameData.
        return data.frameFlags[animIndex][frameIndex];
    }
}
