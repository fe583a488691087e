/*
 * Checks CompanyConfigSync.syncLoaded against a one-entry list. A discovered "  ACME &  sons "
 * returns the cached "Acme &amp; Sons" object and leaves the flag false. "Acme Sons" is appended,
 * returned itself, sets the flag and grows the list to two. The one-slot boolean array lets
 * syncLoaded report the change back.
 */
package com.mibevel.desktop.common.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibevel.common.model.erp.Company;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Company discovery folds each Tally company into the configured ones, matched by name as tenants are compared. */
class CompanyConfigSyncTest {

    static Company named(String name) {
        Company c = new Company();
        c.setName(name);
        return c;
    }

    @Test
    void aCompanySpelledDifferentlyIsTheSameTenant() {
        Company cached = named("Acme &amp; Sons");
        List<Company> list = new ArrayList<>(List.of(cached));
        boolean[] changed = new boolean[1];

        assertSame(cached, CompanyConfigSync.syncLoaded(list, named("  ACME &  sons "), changed));
        assertFalse(changed[0]);

        Company other = named("Acme Sons");
        assertSame(other, CompanyConfigSync.syncLoaded(list, other, changed));
        assertTrue(changed[0]);
        assertEquals(2, list.size());
    }
}
