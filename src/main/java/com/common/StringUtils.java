/*
 * Null-tolerant checks that return false for null instead of throwing, used before reading text,
 * collections or objects.
 */
package com.common;

import java.util.Collection;

/**
 * Checks for text, elements and null.
 */
public class StringUtils {

    /**
     * True when the text is not null and holds at least one non-whitespace character.
     */
    public static boolean hasText(CharSequence str) {
        if (str == null) {
            return false;
        }
        // Stops at the first non-whitespace character, so " a" is true while "" and " \t" are
        // false.
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the collection is not null and not empty.
     */
    public static boolean hasChildren(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean isObjNotNull(Object obj) {
        return obj != null;
    }
}
