package com.ea.monopoly;

import com.ea.text.MutableString;
import com.ea.text.TextRenderer;

/** Wraps the text in the given region */
public class ListMenu
{

	private BitmapFont	font;

	/** Container of the text to render */
	private MutableString	content;

	/**
	 * Filled by TextRenderer.wrapText; lineBreaks[0] holds the line count, and the other entries are
	 * read by drawLines.
	 */
	private short			lineBreaks[]			= new short[150];

	private Sprite			upArrow;

	private Sprite			downArrow;

	/** Maximum drawing region*/
	private Rect			bounds			= new Rect();

	/** Actual visible bounds based on how much text there was */
	private Rect			visibleBounds	= new Rect();

	/** Index of the first visible line, starting from 1 */
	private int				firstLine;

	private int				visibleCount;

	private int				arrowX;

	/** All lines are drawn with same color, so color is fixed */
	private short			color			= 0x7C;

	/** If scrollByLine is true, the selection moves one line at a time instead of a whole page */
	private boolean			scrollByLine;

	public final void init( BitmapFont textFont, MutableString text, Rect r, Sprite upArrowSprite, Sprite downArrowSprite, int flags )
	{
		content = text;
		font = textFont;
		bounds.set( r );
		visibleBounds.set( bounds );
		firstLine = 1;
		// Arrows are used only when both are given. Their x position is aligned to the right edge
		// by the up arrow width.
		if( upArrowSprite != null && downArrowSprite != null )
		{
			downArrow = downArrowSprite;
			upArrow = upArrowSprite;
			arrowX = bounds.x + bounds.width - upArrow.getWidth();

		}
		else
		{
			upArrow = null;
			downArrow = null;
		}
		layout();

		// Either of the flag bits 0x20 or 0x40 selects line-by-line scrolling.
		if( ( flags & 0x60 ) != 0 )
		{
			scrollByLine = true;
		}
		else
		{
			scrollByLine = false;
		}
	}

	public final void init( BitmapFont textFont, MutableString text, Rect r, Sprite upArrowSprite, Sprite downArrowSprite )
	{
		init( textFont, text, r, upArrowSprite, downArrowSprite, 0 );
	}

	public final void reset( MutableString text )
	{
		content = text;
		firstLine = 1;
		layout();
	}

	public final void selectNext()
	{
		// Moves only while lines remain below the visible page. The result is clamped so the last
		// page is full, not partly empty.
		if( firstLine + visibleCount < lineBreaks[0] + 1 )
		{
			if( scrollByLine )
			{
				firstLine++;
			}
			else
			{
				firstLine += visibleCount;
			}
			if( firstLine + visibleCount > lineBreaks[0] + 1 )
			{
				// For example, 10 lines with 4 visible caps the first line at 7, showing lines 7 to 10.
				firstLine = lineBreaks[0] - visibleCount + 1;
			}

		}
	}

	public final void selectPrevious()
	{
		if( firstLine > 1 )
		{
			if( scrollByLine )
			{
				firstLine--;
			}
			else
			{
				firstLine -= visibleCount;
			}
			if( firstLine < 1 )
			{
				firstLine = 1;
			}
		}

	}

	public final Rect getBounds()
	{
		return bounds;
	}

	public final Rect getVisibleBounds()
	{
		return visibleBounds;
	}

	private void layout()
	{
		// The font is selected first so getHeight returns the line height of the font used for
		// drawing.
		font.select();

		int lineHeight = font.getHeight();

		visibleBounds.set( bounds );
		// 4 pixels of padding, 2 on each side; with arrows, their width plus another 4 is kept
		// clear.
		int wrapWidth = visibleBounds.width - 4;
		if( upArrow != null )
		{
			wrapWidth -= upArrow.getWidth() + 4;
		}

		TextRenderer.wrapText( content, lineBreaks, wrapWidth, color );

		// Compute number of visible lines
		visibleCount = ( visibleBounds.height - 4 ) / lineHeight;

		// Shrink height of the menu, if there aren't enough lines
		if( visibleCount > lineBreaks[0] )
		{
			visibleCount = lineBreaks[0];
		}
		// For example, 3 lines of height 12 give a height of 40, including 2-pixel padding at top
		// and bottom.
		int newHeight = visibleCount * lineHeight + 4;
		if( visibleBounds.height > newHeight )
		{
			visibleBounds.height = newHeight;
		}
	}

	public final void paint( GfxContext gc )
	{
		// TextRenderer draws on absolute coordinates, so the context translation is added here by
		// hand.
		int x = visibleBounds.x + 2 + gc.getTranslationX();
		int y = visibleBounds.y + 2 + gc.getTranslationY();

		font.select();

		TextRenderer.drawLines( content, lineBreaks, firstLine, visibleCount, x, y, 0, font.getHeight() );

		// Show cursors, if required
		if( firstLine != 1 && upArrow != null )
		{
			// Paint top arrow we're past the beginning of the text menu
			upArrow.paint( gc, arrowX, visibleBounds.y );
		}
		if( firstLine + visibleCount <= lineBreaks[0] && downArrow != null )
		{
			// Paint bottom arrow	we're before the end of the text menu
			downArrow.paint( gc, arrowX, visibleBounds.y + visibleBounds.height - downArrow.getHeight() - 1 );
		}
	}
}
