/*
 * Treats null and zero-length text alike as empty; a space counts as text.
 */
package com.bravira.chelseatransfer.utils;

public class StringUtility {

    public static boolean isEmptyString(String text) {
        return text == null || text.isEmpty();
    }
}
