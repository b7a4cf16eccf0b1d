/*
 * Mutable rectangle whose operations change it in place, so one instance can be reused as scratch
 * space.
 */
package com.ea.monopoly;

public final class Rect
{
	public int x;
	public int y;
	public int width;
	public int height;

	public final void set( int x, int y, int width, int height )
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final void set( Rect r )
	{
		x = r.x;
		y = r.y;
		width = r.width;
		height = r.height;
	}

	// intersect with Rect argument
	public final boolean intersect( Rect r )
	{
		// Touching edges count as no overlap. Example: 0,0,10,10 against 5,5,10,10 becomes 5,5,5,5
		// and returns true; a disjoint rectangle is zeroed and returns false.
		if( ( r.x < ( x + width ) ) && ( r.y < ( y + height ) ) && ( x < ( r.x + r.width ) ) && ( y < ( r.y + r.height ) ) )
		{
			if( x < r.x )
			{
				width -= ( r.x - x );
				x = r.x;
			}
			if( y < r.y )
			{
				height -= ( r.y - y );
				y = r.y;
			}
			if( ( x + width ) > ( r.x + r.width ) )
			{
				width = ( r.x + r.width ) - x;
			}
			if( ( y + height ) > ( r.y + r.height ) )
			{
				height = ( r.y + r.height ) - y;
			}
			return ( width > 0 ) && ( height > 0 );
		}
		else
		{
			height = 0;
			width = 0;
			y = 0;
			x = 0;
			return false;
		}
	}

	/**
	 * Example: 0,0,100,50 with borders 2,3 gives 2,3,96,44.
	 */
	public final void inset( Rect r, int xBorder, int yBorder )
	{
		x = r.x + xBorder;
		y = r.y + yBorder;
		width = r.width - ( xBorder << 1 );
		height = r.height - ( yBorder << 1 );
	}
}
