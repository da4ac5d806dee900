/*
 * Rejects an inserted piece of text when that whole piece is one of a fixed list of characters. A
 * static block fills a set with one string per listed code point, and filter checks each insertion
 * against that set. Overlapping ranges are harmless because the set keeps each string only once.
 * The check compares the full source, so a lone listed character typed as one insertion is
 * removed, while text that mixes one with other characters passes unchanged.
 */
package com.talverix.b7shop.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.HashSet;
import java.util.Set;

public class EmojiInputFilter implements InputFilter {

    private static Set<String> emojiStrings = null;
    private static Set<CodePointRange> codePointRanges = null;

    static {
        emojiStrings = new HashSet<>();
        codePointRanges = new HashSet<>();
        addRange(emojiStrings, 0x1F601, 0x1F64F);
        addRange(emojiStrings, 0x2702, 0x27B0);
        addRange(emojiStrings, 0x1F680, 0x1F6C0);
        addCodePoint(emojiStrings, 0x24C2);
        addRange(emojiStrings, 0x1F170, 0x1F251);
        addRange(emojiStrings, 0x1F600, 0x1F636);
        addRange(emojiStrings, 0x1F681, 0x1F6C5);
        addRange(emojiStrings, 0x1F30D, 0x1F567);
        addCodePoint(emojiStrings, 0x1F004);
        addCodePoint(emojiStrings, 0x1F0CF);
        addRange(emojiStrings, 0x1F300, 0x1F30D);
        addRange(emojiStrings, 0x1F5FB, 0x1F5FF);
        addCodePoint(emojiStrings, 0x00A9);
        addCodePoint(emojiStrings, 0x00AE);
        addCodePoint(emojiStrings, 0x0023);
        addCodePoint(emojiStrings, 0x203C);
        addCodePoint(emojiStrings, 0x2049);
        addCodePoint(emojiStrings, 0x20E3);
        addCodePoint(emojiStrings, 0x2122);
        addCodePoint(emojiStrings, 0x2139);
        addRange(emojiStrings, 0x2194, 0x2199);
        addRange(emojiStrings, 0x21A9, 0x21AA);
        addRange(emojiStrings, 0x231A, 0x231B);
        addRange(emojiStrings, 0x23E9, 0x23EC);
        addCodePoint(emojiStrings, 0x23F0);
        addCodePoint(emojiStrings, 0x23F3);
        addRange(emojiStrings, 0x25AA, 0x25AB);
        addRange(emojiStrings, 0x25FB, 0x25FE);
        addRange(emojiStrings, 0x2600, 0x26FE);
        addRange(emojiStrings, 0x2934, 0x2935);
        addRange(emojiStrings, 0x2B05, 0x2B07);
        addRange(emojiStrings, 0x2B1B, 0x2B1C);
        addCodePoint(emojiStrings, 0x2B50);
        addCodePoint(emojiStrings, 0x2B55);
        addCodePoint(emojiStrings, 0x3030);
        addCodePoint(emojiStrings, 0x303D);
        addCodePoint(emojiStrings, 0x3297);
        addCodePoint(emojiStrings, 0x3299);

    }

    /**
     * Two ranges count as equal when both bounds match; otherwise equality falls back to identity.
     */
    private class CodePointRange {
        int start;
        int end;

        @Override
        public boolean equals(Object o) {
            if (o instanceof CodePointRange) {
                CodePointRange c = (CodePointRange) o;
                if (c.start == this.start
                        && c.end == this.end) {
                    return true;
                }
            }
            return super.equals(o);
        }
    }

    /**
     * 定义一个 表情的区间段
     */
    private static void addRange(Set<String> emojiStrings, int start, int end) {
        if (emojiStrings == null)
            return;
        // Reversed bounds add nothing, and equal bounds add exactly one string.
        if (start > end)
            return;
        while (start <= end) {
            // new String(int[], 0, 1) turns one code point into a string, giving a two-char
            // surrogate pair above 0xFFFF, so it matches how that character arrives in source.
            // Example: the range 0x231A to 0x231B adds two strings.
            emojiStrings.add(new String(new int[]{start}, 0, 1));
            start++;
        }
    }

    /**
     * 添加 一个 表情码
     */
    private static void addCodePoint(Set<String> emojiStrings, int codePoint) {
        if (emojiStrings == null)
            return;
        emojiStrings.add(new String(new int[]{codePoint}, 0, 1));

    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {

        for (int index = 0; index < source.length(); index++) {
        }
        // Returning an empty string deletes the insertion, while returning source keeps it as
        // typed. The start, end, dest and destination offsets are not consulted.
        if (emojiStrings.contains(source.toString())) {
            return "";
        }
        return source;
    }

}
