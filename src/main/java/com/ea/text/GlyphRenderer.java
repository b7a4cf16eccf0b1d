/*
 * Draws text from bitmap glyph sheets stored as PNG resources. loadResources reads the string
 * table into TextData.strings and keeps the raw bytes of 92 sheets. For each char, drawChars uses
 * sheet 0 with a table offset or, for full-width chars, a sheet chosen by the char's high byte.
 * cacheImage decodes sheets on first use and drops the one pushed out of a 40-entry recency list.
 * Each glyph is drawn by clipping to its cell and shifting the sheet left so only that glyph
 * shows.
 */
package com.ea.text;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 类描述：渲染字符
 */

public final class GlyphRenderer {
    
    private static byte[][] glyphData;
    
    private static Image[] images;
    private static int[] lruKeys;
    
    // 字符, 在图片中的偏移, 宽度
    private static int[][] glyphTable = {
    		{'0', 0, 4}, {'1', 4, 2},  {'2', 6, 4}, {'3', 10, 4}, {'4', 14, 4}, {'5', 18, 4}, {'6', 22, 4}, {'7', 26, 4}, {'8', 30, 4}, {'9', 34, 4},
    		{'.', 38, 1},  {'-', 39, 2}, {'+', 41, 5}, {'=', 46, 4}, {'/', 50, 2}, {'|',52,1},{'\\',53,2},
    		{',',55,1},{'?',56,4},{'!',60,1},{'I',61,1},{'N',62,5}, {'F',67,3},{' ', -1, 4},{'x',70,3},
    		{19975,73,4},{20159,77,6},{65509,83,3}};

    /**
     * 方法说明：获取字符在glyphTable里的偏移值
     * @param aTargetChar char
     * @return int
     */
    private static int glyphOffset(char aTargetChar) {
        for (int i = 0; i < glyphTable.length; i++) {
            if (glyphTable[i][0] == aTargetChar) {
                return glyphTable[i][1];
            }
        }
        // 未找到时返回-1
        return -1;
    }

    /**
     * 方法说明：返回字符的宽度
     * @param aTargetChar char
     * @return int
     */
    public static int glyphWidth(char aTargetChar) {
    	// Chars from 256 up are 12-pixel full-width glyphs except the three listed, which have
    	// narrow entries in sheet 0; other chars missing from the table return -1.
    	if(aTargetChar>=256 && aTargetChar!=19975  && aTargetChar!=20159 && aTargetChar!=65509){
    		return 12; //中文
    	}
    	
        for (int i = 0; i < glyphTable.length; i++) {
            if (glyphTable[i][0] == aTargetChar) {
                return glyphTable[i][2];
            }
        }

        return -1;
    }

    public static void loadResources() {
        //加载文本
    	 try {
			 // text.bin holds an int count, then for each string an int length followed by that
			 // many chars, read as big-endian UTF-16 units.
			 DataInputStream is = new DataInputStream("".getClass().getResourceAsStream("/text.bin"));

			TextData.strings =new char[is.readInt()][];

			for (int i = 0; i < TextData.strings.length; i++) {
				TextData.strings[i] = new char[is.readInt()];
				for (int j = 0; j < TextData.strings[i].length; j++) {
					TextData.strings[i][j] = is.readChar();
				}
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
        //加载汉字
        images = new Image[92];
        lruKeys = new int[92];
        glyphData = new byte[92][];
        byte[]buffer = new byte[1100]; 
        for (int i = 0; i < glyphData.length; i++) {
        	 
        	
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	InputStream is = "".getClass().getResourceAsStream("/tt"+i+".png");
        	try {
        		
        		int r = -1;
				// On a read error the bytes read so far are kept; the PNG is decoded only later,
				// in cacheImage.
				while( (r = is.read(buffer))!=-1 ){
					
					baos.write(buffer, 0, r);
				}
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			glyphData[i] = baos.toByteArray();
        }
    }

    /**
     * 方法说明：绘图
     * @param graphics Graphics
     * @param targetChars char[]
     * @param startIndex int
     * @param len int
     * @param startDrawX int
     * @param startDrawY int
     */
    public static void drawChars(Graphics graphics, char[] targetChars,
                                 int startIndex, int len,
                                 int startDrawX, int startDrawY) {
        int drawXOffset = startDrawX;
        int drawYOffset = startDrawY;

        int clipX =graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight =  graphics.getClipHeight();
        int width = 0;
        for (int i = startIndex; i < startIndex+len; i++) {
        	// Width 12 selects the full-width path, since no table entry is 12 wide. A char below
        	// 256 missing from the table gives -1, so it draws nothing and advances 0.
        	if((width = glyphWidth(targetChars[i]))!=12){  //英文
	                // 加载
	                cacheImage(0);
	                // 获取偏移并绘制
	                if (glyphOffset(targetChars[i]) >= 0) {
						graphics.clipRect(drawXOffset, drawYOffset,width,14);
						// The sheet is shifted left by the glyph's offset and drawn 3 pixels
						// lower; the space entry has offset -1, so it only advances.
						graphics.drawImage(images[0],drawXOffset - glyphOffset(targetChars[i]), drawYOffset + 3, 0);
					}
	                drawXOffset += width + 1;
        	}else{   //中文
        		// The high byte picks the sheet and the low byte the 12-pixel column, e.g. 0x4E2D
        		// uses sheet 0x4E at x offset 0x2D * 12 = 540.
        		int index = targetChars[i]>> 8 & 255;
        		cacheImage(index);
        		graphics.clipRect(drawXOffset,drawYOffset,12,14);
        		graphics.drawImage(images[index],drawXOffset - (targetChars[i] & 255) * 12, drawYOffset, 0);
	        	
	                drawXOffset += 13;
        	}
        	graphics.setClip(clipX,clipY,clipWidth,clipHeight);
        }
    }


    /**
     * 方法说明：加载图片，最近使用的图片编号保存在lruKeys中，被挤出的图片会被释放
     * @param index int
     */
    private static void cacheImage(int index) {
        if (images == null) {
            loadResources();
        }


            // lruKeys is kept most recent first: the loop shifts entries right, putting index in
            // front, until it meets index's old slot or passes 40 slots, e.g. [5, 7, ...] with
            // index 7 becomes [7, 5, ...]. Index 0 equals the empty-slot value, so sheet 0 is
            // never listed or dropped.
            int preKeyValue = 0;
            int nowkeyValue = index;
        
            int i;
            
            for(i=0;(index != preKeyValue && i<40);i++){
            	preKeyValue = lruKeys[i];
            	lruKeys[i] = nowkeyValue;
            	nowkeyValue = preKeyValue;
            }
            
            // If index was not found, nowkeyValue is the key pushed out of slot 39 and its image
            // is dropped; its bytes stay, so it can be decoded again.
            if(index != preKeyValue && nowkeyValue!=0){
            	System.out.println("remove image  "+nowkeyValue);
            	images[nowkeyValue] = null;
            }
         
        if (images[index] == null) {
            images[index] = Image.createImage(glyphData[index], 0,
                                              glyphData[index].length);
        }
    }
    
}
