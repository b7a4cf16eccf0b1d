package com.ea.monopoly;

import com.ea.text.MutableString;
import com.ea.text.TextRenderer;

class n{

	private int id;
	private static int lastId = -1;

	n(int in_id){
		new Rect();
		id = in_id;
	}

	/**
	 * The renderer mode is set only when the font changes; lastId is shared across all instances.
	 */
	public final boolean select(){
		if(lastId == id)
			return false;
		TextRenderer.setMode(id);
		lastId = id;
		return true;
	}

	/**
	 * Every text call selects this font first, because the renderer state is global.
	 */
	final int stringWidth(MutableString str){
		select();
		return TextRenderer.stringWidth(str);
	}

	final int measureWidth(MutableString str, int from, int to){
		select();
		return TextRenderer.measureWidth(str, from, to);
	}

	final void drawString(GfxContext gfxc, MutableString str, int x, int y){
		select();
		TextRenderer.drawString(str, x + gfxc.getTranslationX(), 0 + y + gfxc.getTranslationY());
	}

	final void drawStringAt(GfxContext gfxc, MutableString str, int x, int y, int w, int h){
		select();
		// The translation is added to the w and h arguments, not to x and y.
		TextRenderer.drawStringAt(str, x, y, w + gfxc.getTranslationX(), 0 + h + gfxc.getTranslationY(), 0);
	}

	/**
	 * Font 0 is 19 px tall and every other font is 14 px.
	 */
	final int getHeight(){
		if (id == 0)
			return 19;
		else
			return 14;
	}
}
