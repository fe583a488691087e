package com.mibevel.desktop.common.product;

/**
 * The version a product's agent registers with.
 */
public final class ProductVersion {

    private ProductVersion() {
    }

    public static String resolve(String code, String version) {
        return version;
    }
}
