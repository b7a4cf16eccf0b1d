/*
 * Wraps a MIDP Graphics with its own translation offset, a clip rectangle that always stays inside
 * width×height, a 16-slot stack for saving clips, and a cache of the last color set. Each image
 * and rectangle draw adds the translation when one is set and intersects the target area with the
 * clip in the shared scratch Rect. If nothing is visible, it returns false without drawing.
 * Otherwise it draws only the visible part, so images are cut through drawRegion source offsets.
 * Clip changes are copied to Graphics.setClip. Because every method reuses scratch, its contents
 * are valid only until the next call.
 */
package com.ea.monopoly;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ea.text.TextRenderer;

/** Graphics context which also stores current clipping rectangle, allows translating coordinate systems (no rotation,
 * scaling etc ), and handles color caching
 */
public class GfxContext
{

	/**
	 * Wrapped target; all drawing, clipping and color changes go through it.
	 */
	private Graphics	graphics;

	/** Last color set on the graphics */
	private int			savedColor;

	/** Current clipping rectangle. Always intersected with size of image that we are allowed to paint on */
	private Rect		clip			= new Rect();

	/** Translation, used as an alternative to Graphics.translate */
	private int			translateX;

	private int			translateY;

	/**
	 * Size of the drawing area; every clip reset starts from 0,0,width,height, so the clip cannot
	 * grow past it.
	 */
	private int			width;

	private int			height;

	/** If translation is 0,0, then this is false */
	private boolean		translated;

	/** Used to save intermediate results */
	private Rect		scratch			= new Rect();

	/** Clip rectangle stack for handling pushing and popping of clip rectangles */
	private Rect		clipStack[]		= new Rect[16];

	/** Current position in clipStack */
	private int			stackDepth;

	/**
	 * The 16 stack slots are allocated here once, so pushClip copies into an existing Rect instead
	 * of allocating.
	 */
	public GfxContext( Graphics g, int width, int height )
	{
		g.setFont( TextRenderer.getFont( ) );

		graphics = g;
		// Seeding the cache from the Graphics means a first setColor with the color already in use
		// skips the call.
		savedColor = g.getColor( );
		this.width = width;
		this.height = height;

		clip.set( 0, 0, width, height );

		for( int i = 0; i < 16; i++ )
		{
			clipStack[i] = new Rect();
		}

	}

	/**
	 * Example: a 20×10 image at posX -5 with clip 0,0,100,100 gives scratch 0,0,15,10, so the
	 * source starts 5 pixels in and the left 5 columns are dropped.
	 */
	public final boolean drawImage( Image img, int posX, int posY )
	{
		if( translated )
		{
			posX += translateX;
			posY += translateY;
		}
		scratch.set( posX, posY, img.getWidth( ), img.getHeight( ) );
		if( !scratch.intersect( clip ) )
		{
			return false;
		}
		// scratch.x - posX and scratch.y - posY are how much the clip cut from the image's left
		// and top.
		graphics.drawRegion( img, scratch.x - posX, scratch.y - posY, scratch.width, scratch.height, Sprite.TRANS_NONE, scratch.x, scratch.y,
				Graphics.TOP | Graphics.LEFT );
		return true;
	}

	/**
	 * FLIP_X alone maps to TRANS_MIRROR, FLIP_Y alone to TRANS_MIRROR_ROT180, and both together to
	 * TRANS_ROT180. Any other bits in flipFlags are ignored.
	 */
	public final boolean drawImageTransformed( Image img, int posX, int posY, int flipFlags )
	{
		if( translated )
		{
			posX += translateX;
			posY += translateY;
		}
		scratch.set( posX, posY, img.getWidth( ), img.getHeight( ) );
		if( !scratch.intersect( clip ) )
		{
			return false;
		}
		int transform;
		// A flipped image's source offset is measured from the far edge, as in
		// drawImageRegionTransformed.
		int x = scratch.x - posX;
		int y = scratch.y - posY;
		if( ( flipFlags & Sprite.FLIP_X ) != 0 )
		{
			// Example: width 20, 5 cut on the screen's left, 15 visible gives x = 20 - 5 - 15 = 0,
			// because the mirrored screen-left columns come from the image's right side.
			x = img.getWidth( ) - x - scratch.width;
			if( ( flipFlags & Sprite.FLIP_Y ) != 0 )
			{
				transform = Sprite.TRANS_ROT180;
				y = img.getHeight( ) - y - scratch.height;
			}
			else
			{
				transform = Sprite.TRANS_MIRROR;
			}
		}
		else if( ( flipFlags & Sprite.FLIP_Y ) != 0 )
		{
			transform = Sprite.TRANS_MIRROR_ROT180;
			y = img.getHeight( ) - y - scratch.height;
		}
		else
		{
			transform = Sprite.TRANS_NONE;
		}
		graphics.drawRegion( img, x, y, scratch.width, scratch.height, transform, scratch.x, scratch.y,
				Graphics.TOP | Graphics.LEFT );
		return true;
	}

	/**
	 * w and h are first clamped to what remains of the image past srcX and srcY. For example, an
	 * image 32 wide with srcX 24 and w 16 gives w 8.
	 */
	public final boolean drawImageRegion( Image img, int posX, int posY, int w, int h, int srcX, int srcY )
	{
		if( translated )
		{
			posX += translateX;
			posY += translateY;
		}
		int temp;
		if( w > ( temp = img.getWidth( ) - srcX ) )
		{
			w = temp;
		}
		if( h > ( temp = img.getHeight( ) - srcY ) )
		{
			h = temp;
		}
		scratch.set( posX, posY, w, h );
		if( !scratch.intersect( clip ) )
		{
			return false;
		}
		// The source origin moves by the same amount the clip cut from the destination.
		graphics.drawRegion( img, srcX + ( scratch.x - posX ), srcY + ( scratch.y - posY ), scratch.width, scratch.height, Sprite.TRANS_NONE,
				scratch.x, scratch.y, Graphics.TOP | Graphics.LEFT );
		return true;
	}

	/**
	 * Same clamping and clipping as drawImageRegion. The source offset on a flipped axis is then
	 * measured from the region's far edge.
	 */
	public final boolean drawImageRegionTransformed( Image img, int posX, int posY, int w, int h, int srcX, int srcY, int flipFlags )
	{
		if( translated )
		{
			posX += translateX;
			posY += translateY;
		}
		int temp;
		if( w > ( temp = img.getWidth( ) - srcX ) )
		{
			w = temp;
		}
		if( h > ( temp = img.getHeight( ) - srcY ) )
		{
			h = temp;
		}
		scratch.set( posX, posY, w, h );
		if( !scratch.intersect( clip ) )
		{
			return false;
		}
		int transform;
		int x, y;
		if( ( flipFlags & Sprite.FLIP_X ) != 0 )
		{
			if( ( flipFlags & Sprite.FLIP_Y ) != 0 )
			{
				transform = Sprite.TRANS_ROT180;
				// Example: w 16, srcX 0, 4 cut on the left, 12 visible gives x = 0 - 4 - 12 + 16 =
				// 0.
				x = srcX - ( scratch.x - posX ) - scratch.width + w;
				y = srcY - ( scratch.y - posY ) - scratch.height + h;
			}
			else
			{
				transform = Sprite.TRANS_MIRROR;
				x = srcX - ( scratch.x - posX ) - scratch.width + w;
				// No vertical flip here, so the source y offset is the plain top cut, the same
				// as in the unflipped case.
				y = srcY + scratch.y - posY;
			}
		}
		else if( ( flipFlags & Sprite.FLIP_Y ) != 0 )
		{
			transform = Sprite.TRANS_MIRROR_ROT180;
			x = srcX + scratch.x - posX;
			y = srcY - ( scratch.y - posY ) - scratch.height + h;
		}
		else
		{
			transform = Sprite.TRANS_NONE;
			x = srcX + ( scratch.x - posX );
			y = srcY + ( scratch.y - posY );
		}
		graphics.drawRegion( img, x, y, scratch.width, scratch.height, transform, scratch.x, scratch.y, Graphics.TOP | Graphics.LEFT );
		return true;
	}

	/**
	 * A null rect means the whole drawing area. The border is drawn only when the fill had a
	 * visible part, and the result is true only in that case.
	 */
	public final boolean fillVisible( Rect rect, int borderColor, int fillColor )
	{
		if( rect == null )
		{
			scratch.set( 0, 0, width, height );
			if( fillRectColor( scratch, fillColor ) )
			{
				// fill succeeded, draw border; fillRectColor left scratch translated and clipped
				scratch.set( 0, 0, width, height );
				drawRectOutline( scratch, borderColor );
				return true;
			}
		}
		else
		{
			if( fillRectColor( rect, fillColor ) )
			{
				// fill succeeded, draw border
				drawRectOutline( rect, borderColor );
				return true;
			}
		}
		return false;
	}

	/**
	 * The outline is drawn before the clip test, and the return value reports whether the outlined
	 * area overlaps the clip. A null r outlines the clip-limited full area with its height reduced
	 * by one.
	 */
	public final boolean drawRectOutline( Rect r, int color )
	{
		if( r != null )
		{
			if( translated )
			{
				scratch.set( r.x + translateX, r.y + translateY, r.width, r.height );
			}
			else
			{
				scratch.set( r.x, r.y, r.width, r.height );
			}
		}
		else
		{
			scratch.set( 0, 0, width, height );
			scratch.intersect( clip );
			--scratch.height;
		}
		setColor( color );
		// Graphics.drawRect covers width+1 by height+1 pixels, so subtracting one makes the
		// outline span exactly scratch.width by scratch.height.
		graphics.drawRect( scratch.x, scratch.y, scratch.width - 1, scratch.height - 1 );
		return scratch.intersect( clip );
	}

	/**
	 * A null r fills the whole area. The color is changed only when something will actually be
	 * drawn.
	 */
	public final boolean fillRectColor( Rect r, int color )
	{
		if( r != null )
		{
			if( translated )
			{
				scratch.set( r.x + translateX, r.y + translateY, r.width, r.height );
			}
			else
			{
				scratch.set( r.x, r.y, r.width, r.height );
			}
		}
		else
		{
			scratch.set( 0, 0, width, height );
		}
		if( !scratch.intersect( clip ) )
		{
			return false;
		}
		setColor( color );
		graphics.fillRect( scratch.x, scratch.y, scratch.width, scratch.height );
		return true;
	}

	public final boolean fillRect( int x, int y, int w, int h, int color )
	{
		if( translated )
		{
			scratch.set( x + translateX, y + translateY, w, h );
		}
		else
		{
			scratch.set( x, y, w, h );
		}
		if( !scratch.intersect( clip ) )
		{
			return false;
		}

		setColor( color );
		graphics.fillRect( scratch.x, scratch.y, scratch.width, scratch.height );
		return true;
	}

	/**
	 * Lines are not tested against the clip here; only the endpoints are translated, and the
	 * result is always true.
	 */
	public final boolean drawLine( int x1, int y1, int x2, int y2, int color )
	{
		if( translated )
		{
			x1 += translateX;
			y1 += translateY;
			x2 += translateX;
			y2 += translateY;
		}
		setColor( color );
		graphics.drawLine( x1, y1, x2, y2 );
		return true;
	}

	public final boolean drawPoint( int x, int y, int color )
	{
		if( translated )
		{
			x += translateX;
			y += translateY;
		}
		setColor( color );
		// A zero-length line draws the single pixel at x,y.
		graphics.drawLine( x, y, x, y );
		return true;
	}

	/** Pushes current clipping rectangle onto the stack So that it can be later restored with call to popClip( ) */
	public final void pushClip( )
	{
		// At most 16 clips may be saved without popping; each push must be matched by one popClip.
		clipStack[stackDepth++].set( clip );
	}

	/**
	 * r is used as given, without the translation, and the saved clip comes back with popClip.
	 */
	public final void pushClipTo( Rect r )
	{
		pushClip( );
		setClipTo( r );
	}

	/** Restores the clipping rectangle as it was before previous call to pushClip( ) */
	public final void popClip( )
	{
		// Requires an earlier pushClip. The restored clip is also sent to the Graphics.
		clip.set( clipStack[--stackDepth] );
		graphics.setClip( clip.x, clip.y, clip.width, clip.height );
	}

	public final void getClipInto( Rect r )
	{
		r.set( clip );
	}

	/**
	 * This returns the live clip, so changing it alters later clipping without updating the
	 * Graphics.
	 */
	public final Rect getClip( )
	{
		return clip;
	}

	/**
	 * r is given in translated coordinates; a null r resets the clip to the full area.
	 */
	public final void setTranslatedClip( Rect r )
	{
		clip.set( 0, 0, width, height );
		if( r != null )
		{
			scratch.set( r.x + translateX, r.y + translateY, r.width, r.height );
			clip.intersect( scratch );
		}
		graphics.setClip( clip.x, clip.y, clip.width, clip.height );
	}

	/** Sets the clipping region to the given Rect, limited to the drawing area */
	public final void setClipTo( Rect r )
	{
		// The previous clip is replaced, not narrowed. Example: area 240×320 with r -10,5,50,50
		// gives clip 0,5,40,50.
		clip.set( 0, 0, width, height );
		if( r != null )
		{
			clip.intersect( r );
		}
		graphics.setClip( clip.x, clip.y, clip.width, clip.height );
	}

	/**
	 * Coordinates are taken as they are, without the translation; scratch carries them into
	 * setClipTo.
	 */
	public final void setClip( int x, int y, int w, int h )
	{
		scratch.set( x, y, w, h );
		setClipTo( scratch );
	}

	/**
	 * Adds to the current offset. The flag is recomputed so that returning to 0,0 skips the
	 * addition again.
	 */
	public final void shiftX( int dX )
	{
		translateX += dX;
		translated = ( translateX != 0 || translateY != 0 );
	}

	public final void setTranslation( int x, int y )
	{
		translateX = x;
		translateY = y;
		translated = ( translateX != 0 || translateY != 0 );
	}

	public final int getTranslationX( )
	{
		return translateX;
	}

	public final int getTranslationY( )
	{
		return translateY;
	}

	public final int getHeight( )
	{
		return height;
	}

	/**
	 * Colors set directly on this Graphics are unknown to the cache, so call refreshColor
	 * afterwards.
	 */
	public final Graphics getGraphics( )
	{
		return graphics;
	}

	/**
	 * The Graphics is called only when the color differs from the cached one.
	 */
	private void setColor( int color )
	{
		if( savedColor != color )
		{
			graphics.setColor( color );
			savedColor = color;
		}
	}

	public final void refreshColor( )
	{
		savedColor = graphics.getColor( );
	}

}
