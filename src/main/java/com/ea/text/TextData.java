/*
 * Holds the string table that GlyphRenderer.loadResources fills from text.bin.
 */
package com.ea.text;

/**
 * 类描述：存放源文本
 */

public final class TextData {    
    public static char[][] strings;             //存放源文本
}
