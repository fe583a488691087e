/*
 * Fixed string constants: an application identifier and an HTTPS root address.
 */
package com.mibevel.desktop.common.registry;

public final class FixedValuesRegistry {

    public static final String APP_NAME = "pn.app.eplug";
    public static final String API_ROOT = "https://api.vendor-cloud.example";
}
