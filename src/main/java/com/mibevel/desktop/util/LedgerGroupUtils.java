/*
 * Declares an empty public class with no fields or methods.
 */
package com.mibevel.desktop.util;

public class LedgerGroupUtils {
}
