package com.ea.monopoly;

import com.ea.text.MutableString;
import com.ea.text.TextRenderer;

/** Wraps the text in the given region */
public class ListMenu
{

	private n	owner;

	/** Container of the text to render */
	private MutableString	host;

	/**
	 * Filled by TextRenderer.wrapText; items[0] holds the line count, and the other entries are
	 * read by drawLines.
	 */
	private short			items[]			= new short[150];

	private Sprite			headerItem;

	private Sprite			footerItem;

	/** Maximum drawing region*/
	private Rect			bounds			= new Rect();

	/** Actual visible bounds based on how much text there was */
	private Rect			visibleBounds	= new Rect();

	/** Index of the first visible line, starting from 1 */
	private int				selected;

	private int				visibleCount;

	private int				itemsOffset;

	/** All lines are drawn with same color, so color is fixed */
	private short			color			= 0x7C;

	/** If wrapsAround is true, the selection moves one line at a time instead of a whole page */
	private boolean			wrapsAround;

	public final void init( n _owner, MutableString _host, Rect r, Sprite header, Sprite footer, int flags )
	{
		host = _host;
		owner = _owner;
		bounds.set( r );
		visibleBounds.set( bounds );
		selected = 1;
		// Arrows are used only when both are given. Their x position is aligned to the right edge
		// by the header width.
		if( header != null && footer != null )
		{
			footerItem = footer;
			headerItem = header;
			itemsOffset = bounds.x + bounds.width - headerItem.getWidth();

		}
		else
		{
			headerItem = null;
			footerItem = null;
		}
		layout();

		// Either of the flag bits 0x20 or 0x40 selects line-by-line scrolling.
		if( ( flags & 0x60 ) != 0 )
		{
			wrapsAround = true;
		}
		else
		{
			wrapsAround = false;
		}
	}

	public final void init( n _owner, MutableString _host, Rect r, Sprite header, Sprite footer )
	{
		init( _owner, _host, r, header, footer, 0 );
	}

	public final void reset( MutableString _host )
	{
		host = _host;
		selected = 1;
		layout();
	}

	public final void selectNext()
	{
		// Moves only while lines remain below the visible page. The result is clamped so the last
		// page is full, not partly empty.
		if( selected + visibleCount < items[0] + 1 )
		{
			if( wrapsAround )
			{
				selected++;
			}
			else
			{
				selected += visibleCount;
			}
			if( selected + visibleCount > items[0] + 1 )
			{
				// For example, 10 lines with 4 visible caps selected at 7, showing lines 7 to 10.
				selected = items[0] - visibleCount + 1;
			}

		}
	}

	public final void selectPrevious()
	{
		if( selected > 1 )
		{
			if( wrapsAround )
			{
				selected--;
			}
			else
			{
				selected -= visibleCount;
			}
			if( selected < 1 )
			{
				selected = 1;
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
		// The owner is selected first so getHeight returns the line height of the font used for
		// drawing.
		owner.select();

		int h = owner.getHeight();

		visibleBounds.set( bounds );
		// 4 pixels of padding, 2 on each side; with arrows, their width plus another 4 is kept
		// clear.
		int w = visibleBounds.width - 4;
		if( headerItem != null )
		{
			w -= headerItem.getWidth() + 4;
		}

		TextRenderer.wrapText( host, items, w, color );

		// Compute number of visible lines
		visibleCount = ( visibleBounds.height - 4 ) / h;

		// Shrink height of the menu, if there isn't enough items
		if( visibleCount > items[0] )
		{
			visibleCount = items[0];
		}
		// For example, 3 lines of height 12 give a height of 40, including 2-pixel padding at top
		// and bottom.
		int newHeight = visibleCount * h + 4;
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

		owner.select();

		TextRenderer.drawLines( host, items, selected, visibleCount, x, y, 0, owner.getHeight() );

		// Show cursors, if required
		if( selected != 1 && headerItem != null )
		{
			// Paint top arrow we're past the beginning of the text menu
			headerItem.paint( gc, itemsOffset, visibleBounds.y );
		}
		if( selected + visibleCount <= items[0] && footerItem != null )
		{
			// Paint bottom arrow	we're before the end of the text menu
			footerItem.paint( gc, itemsOffset, visibleBounds.y + visibleBounds.height - footerItem.getHeight() - 1 );
		}
	}
}
