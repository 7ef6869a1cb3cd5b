/*
 * Both public methods go through one converter, IcuPinyin.convert. It splits the text into runs of
 * Chinese and other characters and transliterates only the Chinese runs, with a flag that picks
 * whole syllables or their first letters. The version check in each method keeps the nested class,
 * and so the transliterator, from being touched on older platforms.
 */
package com.common;

import android.icu.text.Transliterator;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Pinyin search terms of a name, in lower case: the full pinyin ("weixinzhifu") and the initials
 * ("wxzf"); other characters are kept as they are (lower case). The readings come from the
 * platform's ICU transliterator "Han-Latin" (android.icu, API 24 and later), which reads each
 * character in the context of its neighbours and gives one reading for it. Before API 24 the
 * platform has no public way to get pinyin: the name is returned unchanged and no initials are
 * given, so a search matches the name itself only.
 */
public class PinYinUtils {

    /**
     * The initials of the name's reading, as the one element of the collection; empty before
     * API 24.
     */
    public static Collection<String> getHeadByStringPolyphone(String text) {
        List<String> heads = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A single reading is added, so the collection never holds more than one string.
            heads.add(IcuPinyin.convert(text, true));
        }
        return heads;
    }

    /**
     * The full pinyin of the name without spaces or tones, e.g. "weixinzhifu".
     */
    public static String hanziToPinyin(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return IcuPinyin.convert(text, false);
        }
        // Unlike the API 24 path, this text is not lower-cased: "ABC" stays "ABC".
        return text;
    }

    /**
     * Holds the transliterator, so it is loaded only on API 24 and later and only when needed.
     */
    private static class IcuPinyin {
        /**
         * Han-Latin gives pinyin with tone marks, and Latin-ASCII then reduces them to plain
         * letters.
         */
        private static final Transliterator HAN_LATIN = Transliterator.getInstance("Han-Latin; Latin-ASCII");

        /**
         * Runs of Chinese characters are read as a whole (so a character's reading may depend on
         * its neighbours); each syllable gives its first letter when initialsOnly is set.
         */
        static String convert(String text, boolean initialsOnly) {
            StringBuilder result = new StringBuilder();
            int i = 0;
            while (i < text.length()) {
                int start = i;
                boolean han = isHan(text.codePointAt(i));
                // Steps by code point, not by char, so characters outside the BMP are tested whole
                // and never split.
                while (i < text.length() && isHan(text.codePointAt(i)) == han) {
                    i += Character.charCount(text.codePointAt(i));
                }
                String run = text.substring(start, i);
                if (!han) {
                    // Locale.ROOT makes the lower-casing the same in every locale. Other text is
                    // kept whole even for initials: "A微信" gives "awx" with initialsOnly and
                    // "aweixin" without.
                    result.append(run.toLowerCase(Locale.ROOT));
                    continue;
                }
                String[] syllables = HAN_LATIN.transliterate(run).trim().split("\\s+");
                for (String syllable : syllables) {
                    // split gives one empty element when a run transliterates to nothing; it is
                    // skipped so that substring(0, 1) never sees an empty syllable.
                    if (syllable.length() == 0) {
                        continue;
                    }
                    String lower = syllable.toLowerCase(Locale.ROOT);
                    result.append(initialsOnly ? lower.substring(0, 1) : lower);
                }
            }
            return result.toString();
        }

        private static boolean isHan(int codePoint) {
            return Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN;
        }
    }
}
