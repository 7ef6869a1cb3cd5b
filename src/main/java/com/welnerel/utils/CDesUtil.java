package com.welnerel.utils;

import com.lanmevex.http.DesUtil;

/**
 * The common library's name for DesUtil: encrypt(String) with the same key and output.
 */
public class CDesUtil extends DesUtil {
}
