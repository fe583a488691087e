/*
 * An empty class whose private constructor keeps it from being instantiated.
 */
package com.mibevel.desktop.common.constants;

public class DynamicRegistry {

    private DynamicRegistry() {
    }
}
