/*
 * Declares an empty final utility class with no fields or methods.
 */
package com.mibevel.desktop.util;

public final class GodownUtils {}
