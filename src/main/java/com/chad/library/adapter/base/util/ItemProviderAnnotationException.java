/*
 * Unchecked exception that carries only a message, so callers need not declare or catch it.
 */
package com.chad.library.adapter.base.util;

public class ItemProviderAnnotationException extends RuntimeException {
    public ItemProviderAnnotationException(String message) {
        super(message);
    }
}
