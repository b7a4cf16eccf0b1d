/*
 * Draws and measures MutableString text on the Graphics given to setGraphics, which must be set
 * before drawing. Mode 0, the default, uses the small system font in black. Any other mode draws
 * white bitmap glyphs through GlyphRenderer, and widths follow the same mode. wrapText builds a
 * break array that drawLines reads back, and loadString fills strings from TextData.
 */
package com.ea.text;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer  {
    private static Graphics graphics;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int mode;//默认模式为0
   
    private static Image smileyImage;
   
    /**
     * 方法说明：画字符
     * @param str MutableString
     */
    public static void drawString(MutableString str,int x, int y) {
        drawStringAt(str, 0, str.getChars().length, x, y, 0);
    }

    public static void drawStringAt(MutableString targetString,int offset,int len, int x, int y,int anchor) {
    	MutableString str;
    	
    	if(mode==0){
    		 graphics.setColor(0x000000);
    	}else{
    		graphics.setColor(0xffffff);
    	}
    	
    	if(mode!=0){
    		char[] targetChars;
    		
    		System.out.println("sdkString="+targetString.toString());
	        // 以特殊标记开头时绘制图片
    		if((targetChars=targetString.getChars()).length>2&&targetChars[0]=='\u2900'&&targetChars[1]=='\u1803'&& targetChars[2]=='\u0402'){
    			// 绘制一个图像
    			if(smileyImage==null)
					try {
						smileyImage = Image.createImage("/gmg.png");
					} catch (IOException ex) {
						ex.printStackTrace();
					}

    			graphics.drawImage(smileyImage, x, y, 0);
    		}else{
	           GlyphRenderer.drawChars(graphics,targetChars,offset,len,x,y);
    		}
    	}else{
    		str = targetString;
    		// Text with this prefix is drawn red, and coordinates of 1 or -1 snap to 0, e.g. y =
    		// -1 gives -y = 1, inside (0, 2), so y becomes 0.
    		if(str.toString().startsWith("更多游戏")){
				graphics.setColor(0xff0000);
				 //坐标为±1时对齐到0
				 if((-y < 2 && -y > 0) || (y < 2 && y > 0))
					 y=0;
				 if((-x < 2 && -x > 0) || (x < 2 && x > 0))
					 x=0;
			}
			
			graphics.drawChars(str.getChars(),offset,len,x,y,0);
    	}
    }
    
    //按wrapText生成的换行数组逐行画字符
    public static void drawLines(MutableString str,short[] breaks,int startLine,int lineQuantity,int xMove,int yMove,int anchor,int height)
    {
    	// The break char sits just after the end index, at breaks[n + 2] where n is breaks[0].
    	short breakChar = breaks[(breaks[0] & 0xffff) + 2];
    	int length;
    	int offsetChar;
    	
    	for(int i=startLine;i<startLine+lineQuantity;i++)
    	{
    		// Line i runs from breaks[i] to breaks[i + 1], so startLine counts from 1; a trailing
    		// break char or space is left out of the drawn length.
    		offsetChar = breaks[i] & 0xffff;
    		
    		length = (breaks[i + 1] & 0xffff) - offsetChar;
    		
    		char c;
    		
    		if((c=str.charAt((breaks[i + 1] & 0xffff)-1))==breakChar||c==32){
    			  length--;
    		}
    		
    		drawStringAt(str,offsetChar,length,xMove,yMove, 0);
    		 
    	    yMove+=height;
    	}
    }
    
    public static int stringWidth(MutableString str) {
    	return measureWidth(str,0,str.length());
	}

	/**
	 * 函数说明: 返回文本的长度。
	 * @param targetString 文本。
	 * @return 文本的长度。
	 */
    public static int measureWidth(MutableString targetString,int offset,int len) {
        if(mode!=0){
	        int result = 0;
	       
	      
	        // Bitmap widths add one pixel of spacing per char and stop at the array end; mode 0
	        // asks the font.
	        for (int i = offset; i < (offset+len) && i<targetString.getChars().length; i++) {
	            result += GlyphRenderer.glyphWidth( targetString.getChars()[i])+1;
	        }
	
	        return result;
        }else{
        	return font.charsWidth(targetString.getChars(),offset,len);
        }
    }

    //取出图片的字符串
     public static  MutableString loadString(int stringId,MutableString str){
     	 if(str==null)
     	 {
     	 	// Ids start at 5, so id 5 reads strings[0]. Both branches share the table's array, so
     	 	// editing these chars in place changes the table.
     	 	str = new MutableString(TextData.strings[stringId-5]);
     	 }else{
     	 	
     	 	str.setChars(TextData.strings[stringId-5]);
     	 }
     	 return str;
    }

    public static void setMode(int mod){
    	mode = mod;
    }
    
    public static short[] wrapText(MutableString targetString, short[] breaks,
			int maxWidthPixels, short breakChar) {
    	int length = targetString.length();
    	
		// A null breaks gets a 50-slot array that grows by 50 as needed and is trimmed at the end;
		// a caller's array is filled in place and never grown.
		boolean changeLen = false;
		if (breaks == null) {
			breaks = new short[50];
			changeLen = true;
		}

		int lineWidthPixels = 0;
		int lastSplitPoint = -1;
		int breakCount = 1;
		// the first line starts at index 0
		breaks[breakCount] = 0;
		breakCount++;
		// build break array on the fly

		for (int i = 0; i < length; i++) {
			char targetChar = targetString.charAt(i);
			// grow the array if needed
			if ((breakCount + 3) >= breaks.length && changeLen) {
				short[] tmp = new short[breaks.length + 50];
				System.arraycopy(breaks, 0, tmp, 0, breaks.length);
				breaks = tmp;
			}

			int charWidth = 0;
			if (targetChar == breakChar) {
				breaks[breakCount] = (short) (i + 1);
				breakCount++;
				lineWidthPixels = 0;
				lastSplitPoint = -1;
			} else {
		
				if(mode!=0){
					charWidth  = 12+1;
				}else{
					charWidth = TextRenderer.font.charWidth(targetChar);
				}
				
				lineWidthPixels += charWidth;

				if (lineWidthPixels > maxWidthPixels) {

					// lastSplitPoint is set on every char that fits, so a line breaks before the
					// overflowing char. E.g. four 13-pixel chars with a limit of 30 break at 2,
					// giving [2, 0, 2, 4, breakChar].
					if (lastSplitPoint == -1) {
						breaks[breakCount] = (short) i;
						breakCount++;
						lineWidthPixels = charWidth;

					} else {

						breaks[breakCount] = (short) (lastSplitPoint + 1);
						breakCount++;
						// and add its width to the current starting width
						lineWidthPixels = charWidth;
						lastSplitPoint = i;
					}
				} else {
					lastSplitPoint = i;
				}
			}
		}
		// Layout: breaks[0] is the line count n, breaks[1..n] the line starts, breaks[n + 1] the
		// text length and breaks[n + 2] the break char.
		breaks[0] = (short) (breakCount - 1);
		breaks[breakCount] = (short) length;
		breaks[breakCount + 1] = breakChar;
		if (changeLen) {
			// trim the array to the used size
			short[] tmp = new short[breakCount + 2];
			System.arraycopy(breaks, 0, tmp, 0, tmp.length);
			breaks = tmp;
		}
		return breaks;
    }
    
    public static void setGraphics(Graphics g)
    {
    	graphics = g;
    }
    
    public static Font getFont()
    {
    	return font;
    }
}
