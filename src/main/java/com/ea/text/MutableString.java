package com.ea.text;

public final class MutableString {

	private char[] chars;

	public MutableString(int capacity) {
		chars = new char[capacity];
	}
	
	public MutableString() {
		chars = new char[0];
	}

	public MutableString(String s) {
		chars = s.toCharArray();
	}
	
	public MutableString(char[] data) {		
		// Shares the caller's array without copying it, so later changes on either side are
		// visible through both.
		chars = data;		
	}
	/**
	 *将字符数组赋值给成员chars
	 */
	public final void setChars(char[] data) {		
		chars = data;		
	}

	/**
	 * Unlike concat, this changes this object in place and returns it.
	 */
	public final MutableString append(MutableString s) {
		char [] newChar = new char[chars.length + s.chars.length];
		System.arraycopy(chars, 0, newChar, 0, chars.length);
		System.arraycopy(s.chars, 0, newChar, chars.length, s.chars.length);
		chars = newChar;
		return this;
	}
	
	/**
	 *得到成员chars
	 */
	public final char[] getChars() {
		return this.chars;
	}
	
	public final char charAt(int index)
	{
		return chars[index];
	}

	/**
	 *返回一个新的对象,它是原来的对象和传过来的对象的连接值(重新构建一个新的数组)
	 */
	public final MutableString concat(MutableString s) {
		MutableString newStr = new MutableString(chars.length + s.chars.length);		 
		System.arraycopy(chars, 0, newStr.chars, 0, chars.length);
		System.arraycopy(s.chars, 0, newStr.chars, chars.length, s.chars.length);
		return newStr;
	}
	
	/**
	 *返回一个新的对象,它是原来的对象和传过来的int类型的x的连接值(重新构建一个新的数组)
	 */
	public final MutableString concatInt(int x) {		
		// Returns a new object and leaves this one unchanged, as concat does.
		return concat(String.valueOf(x));
	}

	/**
	 *返回一个新的对象,它是原来的对象和传过来的String类型的x的连接值(重新构建一个新的数组)
	 */
	public final MutableString concat(String s) {
		MutableString newStr = new MutableString(chars.length + s.length());		 
		System.arraycopy(chars, 0, newStr.chars, 0, chars.length);
		System.arraycopy(s.toCharArray(), 0, newStr.chars, chars.length, s.length());
		return newStr;
	}

	/**
	 *得到数组长度
	 */
	public final int length() {
		return chars.length;
	}
	
	public final void trim()
	{
		int first = 0, last = chars.length - 1;
		// early exit for a single character
		if (last == 0)
			return;
		while (first < last && chars[first] == ' ') {
			first++;
		}
		while (last > first && chars[last] == ' ') {
			last--;
		}
		// last is at most length-1 here, so this early return never fires and the array is always
		// reallocated.
		if (first == 0 && last == chars.length)
			return;
		// if the only string is spaces
		if (first == last && chars[first] == ' ') {
			chars = new char[0];
			return;
		}
		// otherwise, tighten the array
		char[] newChars = new char[last - first + 1];
		System.arraycopy(chars, first, newChars, 0, last - first + 1);
		chars = newChars;
	}

	/** Substitute a series of sub-strings into the base string.
	    Using \x (where x is a character from '0' to 'Z') will substitute
	    the string at index x - '0' of the array. \ itself can be written
	    in the string as \\. So this is looking for \\, \1, \2,
	    \3.   
	  Example:  "pizzuh \1 run \1."
	  would return pizzuh pooh run pooh.  
	**/
	
	public final MutableString substitute(MutableString[] data)
	{
		char[] copyChars = new char[chars.length];
		System.arraycopy(chars, 0, copyChars, 0, chars.length);
		MutableString str = new MutableString(copyChars);
		MutableString[] sub = data;
		// first pass -- how big is the new char array going to be
		MutableString newStr = str;
		int additionalSize = 0;
		for (int i = 0; i < newStr.chars.length - 1; i++) {
			if (newStr.chars[i] == '\\' && newStr.chars[++i] >= '0' && newStr.chars[i] <= 'Z') {
				// Each use of an entry replaces a two-char escape such as \1. Entries shorter
				// than 2 add nothing, because the buffer only ever needs to grow.
				int subSize = sub[newStr.chars[i] - '0'].chars.length - 2;
				if (subSize > 0)
					additionalSize += subSize;
			}
		}
		if (additionalSize < 0)
			additionalSize = 0;
		char[] changeArray = new char[newStr.chars.length + additionalSize];
		int readHere = 0;
		int writeHere = 0;
		for (int i = 0; i < newStr.chars.length; i++) {
			// anything fancy on the last char?
			if (i == newStr.chars.length - 1) {
				int copy = (i - readHere + 1);
				System.arraycopy(newStr.chars, readHere, changeArray,
						writeHere, copy);
				readHere += copy;
				writeHere += copy;
				break;
			}
			// otherwise, look for a '\'
			if (newStr.chars[i] == '\\') {
				// we need to copy over what we have
				int copy = (i - readHere);
				System.arraycopy(newStr.chars, readHere, changeArray,
						writeHere, copy);
				readHere += copy;
				writeHere += copy;
				readHere = i;
				// i is moving to the next char...
				i++;
				// For \\, readHere points at the second backslash, so exactly one backslash is
				// copied later.
				if (newStr.chars[i] == '\\')
					readHere = i;
				else if (newStr.chars[i] >= '0' && newStr.chars[i] <= 'Z') {
					// get the next insertion into the buffer
					int subIndex = newStr.chars[i] - '0';
					System.arraycopy(sub[subIndex].chars, 0, changeArray,
							writeHere, (sub[subIndex].chars.length));
					writeHere += (sub[subIndex].chars.length);
					//encountered substitution, update reader pointer
					readHere = i + 1;
				}
			}
		} // end for loop across newStr.chars
		// if required, clip off the end
		if (writeHere != changeArray.length) {
			char[] tempStr = new char[writeHere];
			System.arraycopy(changeArray, 0, tempStr, 0, writeHere);
			changeArray = tempStr;
		}
		// The result goes into str, which is the same object as newStr. This object's own chars
		// are left unchanged.
		str.chars = changeArray;
		return newStr;
	}	
	
	public final MutableString substring(int start,int end)
	{
		// end is exclusive, as in String.substring.
		MutableString subStr=new MutableString(end-start);
		System.arraycopy(chars,start,subStr.chars,0,end-start);
		return subStr;
	}

	public final void clear() {
		chars = new char[0];
	}
	
	public final String toString() {
		if(chars==null)return "?NULL?";
        return new String(chars);
    }		
}
