/*
 * Adds to com.common.StringUtils a Collection overload of hasText that gives the result of the
 * inherited hasChildren.
 */
package com.welnerel.utils;

import java.util.Collection;

/**
 * The common library's text helpers: those of com.common.StringUtils, plus hasText for a
 * collection (true when it has elements).
 */
public class StringUtils extends com.common.StringUtils {

    public static boolean hasText(Collection<?> collection) {
        return hasChildren(collection);
    }
}
