/*
 * Runtime-retained annotation for type declarations that pairs an item view type with a layout
 * resource id; neither element has a default, so both must be given.
 */
package com.chad.library.adapter.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ItemProviderTag {
    /**
     * @return item view type
     */
    int viewType();

    /**
     * @return layout resource id
     */
    int layout();
}
