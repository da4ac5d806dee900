/*
 * Measures text and fits it to fixed-width lines for receipt printing, counting wide CJK
 * characters as two columns and others as one. textWidth and textWidthPx measure text, while
 * ellipsize, splitAtWidth, wrapText, padText and toFixedChars cut, wrap or pad it to a width. The
 * font size fields are only stored and returned.
 */
package com.talverix.b7shop.utils.receipt;

import com.gprinter.command.EscCommand;

import java.lang.Character.UnicodeBlock;
import java.util.ArrayList;
import java.util.List;

abstract public class TextMeasure {
	/**
	 * Both default to 1 until setFontSize is called.
	 */
	private int fontWidth = 1;
	private int fontHeight = 1;

	public void setFontSize(int width, int height) {
		fontWidth = width;
		fontHeight = height;
	}

	public int getFontHeight() {
		return fontHeight;
	}
	
	public int getFontWidth() {
		return fontWidth;
	}
	
	String nullToEmpty(String text) {
		return text == null ? "" : text;
	}

	// Cuts the text at the given display width (CJK ideographs count as two) and appends ".."
	String ellipsize(String value, int charWidth) {
		if (value == null) {
			value = "";
		} else if (value.length() > charWidth / 2) {
			int cWidth = 0, i = 0, delta = 0;

			while (i < value.length()) {
				char c = value.charAt(i);
				// This fixed range differs from isCjk, so full-width punctuation counts one column
				// here but two in textWidth.
				if (c >= 0x4e00 && c <= 0x9fa5) {
					cWidth = cWidth + 2;
				} else {
					cWidth++;
				}
				// On overflow, i is the index of the overflowing char. The text is cut at i -
				// delta so ".." still fits. Width 6, "abcdefgh": overflow at i = 6, delta 2,
				// giving "abcd..". An ideograph overflows by 1 or 2 columns: "abcde中" gives
				// "abcd..", and "abcdef中" gives "abcd..".
				if (cWidth > charWidth) {
					if (c >= 0x4e00 && c <= 0x9fa5) {
						delta = cWidth - charWidth;
					} else {
						delta = 2;
					}
					break;
				}
				i++;
			}

			if (i < value.length()) {
				value = value.substring(0, i - delta) + "..";
			}
		}
		return value;
	}
	
	/**
	 * Splits at most once, into two lines. Width 6 and "abcdefgh" overflow at index 6 with delta
	 * 2, giving "abcd" and "efgh"; an overflowing ideograph backs up one char instead. Null gives
	 * an empty list, and short text gives one line.
	 */
	List<String> splitAtWidth(String value, int lineWidth) {
		List<String> lines = new ArrayList<String>();
		if (value != null) {
			if (value.length() > lineWidth / 2) {
				int cWidth = 0, i = 0, delta = 0;
	
				while (i < value.length()) {
					char c = value.charAt(i);
					if (c >= 0x4e00 && c <= 0x9fa5) {
						cWidth = cWidth + 2;
					} else {
						cWidth++;
					}
					if (cWidth > lineWidth) {
						if (c >= 0x4e00 && c <= 0x9fa5) {
							delta = 1;
						} else {
							delta = 2;
						}
						break;
					}
					i++;
				}
	
				if (i < value.length()) {
					String value1 = value.substring(0, i - delta);
					String value2 = value.substring(i - delta, value.length());
					lines.add(value1);
					lines.add(value2);
				} else {
					lines.add(value);
				}
			} else {
				lines.add(value);
			}
		}
		return lines;
	}
	
	/**
	 * The width is 16 when qrSize is ON and 32 otherwise. A line is closed when the next char
	 * would push it past the width, so 20 ASCII chars at width 16 give 16 chars, a newline, then
	 * the last 4.
	 */
	public String wrapText(String value, EscCommand.ENABLE qrSize) {
		if (value == null) {
			value = "";
		} else {
			int lineWidth = qrSize == EscCommand.ENABLE.ON ? 16 : 32;
			if(value.length() > lineWidth /2) {
				int cWidth = 0, start =0, end =0;
				StringBuffer sb = new StringBuffer();
				while (end < value.length() ) {
                    String substring = value.substring(start , end);
					cWidth = textWidth(substring);
                    int mWidth= 0 ; 

					if (end != value.length())
						mWidth = charWidth(value.charAt(end));
					if (cWidth + mWidth > lineWidth ) {
						sb.append(substring).append("\n");
						start = end;
					}
					end++;
				}
				// The last partial line gets no trailing newline.
				if (start != value.length()){
					sb.append(value, start, value.length());
				}
				value = sb.toString();
			}
		}
		return value;
	}
	
	int charWidth(char c) {
		return isCjk(c) ? 2 : 1;
	}
	
	/**
	 * Uses isCjk, so CJK punctuation and full-width forms count as two columns: "ab中" measures 4.
	 */
	int textWidth(String value) {
		int width = 0;
		
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (isCjk(c)) {
				width = width + 2;
			} else if("“".equals(c) || "”".equals(c)){
				width = width + 2;
			}else{
				width = width + 1;
			}
		}
		
		return width;
	}
	
	/**
	 * Uses the same classification as textWidth, but in pixels: "ab中" measures 12 + 12 + 22 = 46.
	 */
	public int textWidthPx(String value) {
		int width = 0;
		
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (isCjk(c)) {
				width = width + 22;
			} else if("“".equals(c) || "”".equals(c)){
				width = width + 22;
			}else{
				width = width + 12;
			}
		}
		
		return width;
	}

	/**
	 * Besides the ideograph blocks, the CJK symbols and punctuation, halfwidth and fullwidth
	 * forms, and general punctuation blocks all count as wide.
	 */
	private static boolean isCjk(char c) {
		UnicodeBlock ub = UnicodeBlock.of(c);
		if (ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| ub == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
				|| ub == UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| ub == UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
				|| ub == UnicodeBlock.GENERAL_PUNCTUATION) {
			return true;
		}
		return false;
	}

	/**
	 * Text wider than width goes to ellipsize, whose own width count decides the cut. Narrower
	 * text is padded with spaces, on the right when alignLeft and on the left otherwise: "ab" at
	 * width 5, aligned left, gives "ab   ".
	 */
	String padText(String value, boolean alignLeft, int width) {
		int cWidth = textWidth(value);

		if (cWidth != width) {
			if (cWidth > width) {
				value = ellipsize(value, width);
			} else {
				StringBuffer fill = new StringBuffer();

				while (cWidth < width) {
					fill.append(" ");
					cWidth++;
				}

				if (alignLeft) {
					value = value + fill.toString();
				} else {
					value = fill.toString() + value;
				}
			}
		}

		return value;
	}

	/**
	 * Copies chars into a 24-slot array until at least 23 columns are used, and unused slots stay
	 * zero. Twelve ideographs all fit, because the twelfth starts at 22 columns, below the limit.
	 */
	public char[] toFixedChars(String value) {
		char[] charsTemp = new char[24];
		int i, cWidth = 0;
		for (i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if(cWidth >=23)
				break;
			if (isCjk(c)) {
				cWidth = cWidth + 2;
				charsTemp[i] = c;
			} else {
				cWidth++;
				charsTemp[i] = c;
			}
		}
		return charsTemp;
	}

}
