/*
 * Adds nothing to RegistryItem; its fields, accessors and JSON toString are all inherited.
 */
package com.mibevel.common.model.erp.registry;

public class LedgerGroupRegistryItem extends RegistryItem {
}
