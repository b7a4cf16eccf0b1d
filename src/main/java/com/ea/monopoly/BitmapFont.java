/*
 * Wraps one TextRenderer mode id as a font. Every measuring or drawing call first selects that
 * mode. The static lastId, shared by all fonts, skips the mode switch when this font was the last
 * one selected through select.
 */
package com.ea.monopoly;

import com.ea.text.MutableString;
import com.ea.text.TextRenderer;

class BitmapFont{

	private int id;
	private static int lastId = -1;

	BitmapFont(int fontId){
		new Rect();
		id = fontId;
	}

	/**
	 * Returns true only when setMode was actually called, and false when the cached lastId already
	 * matched.
	 */
	public final boolean select(){
		if(lastId == id)
			return false;
		TextRenderer.setMode(id);
		lastId = id;
		return true;
	}

	final int stringWidth(MutableString str){
		select();
		return TextRenderer.stringWidth(str);
	}

	final int measureWidth(MutableString str, int offset, int len){
		select();
		return TextRenderer.measureWidth(str, offset, len);
	}

	final void drawString(GfxContext gfxc, MutableString str, int x, int y){
		select();
		TextRenderer.drawString(str, x + gfxc.getTranslationX(), y + gfxc.getTranslationY());
	}

	final void drawStringAt(GfxContext gfxc, MutableString str, int offset, int len, int x, int y){
		select();
		// TextRenderer draws on absolute coordinates, so the translation is added to x and y here.
		TextRenderer.drawStringAt(str, offset, len, x + gfxc.getTranslationX(), y + gfxc.getTranslationY(), 0);
	}

	/**
	 * Heights are fixed rather than measured: 19 for id 0 and 14 for any other id.
	 */
	final int getHeight(){
		if (id == 0)
			return 19;
		else
			return 14;
	}
}
