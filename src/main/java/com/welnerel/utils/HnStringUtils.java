package com.welnerel.utils;

/**
 * The common library's name for the helpers of com.common.StringUtils.
 */
public class HnStringUtils extends com.common.StringUtils {
}
