package com.mibevel.desktop.common.company;

import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.TenantNames;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Pure merge/dedupe logic for the cached company list -- no I/O, so callers share and unit-test it.
 */
public final class CompanyConfigSync {

  private CompanyConfigSync() {
  }

  /** True when the company holds at least one connected mapping. */
  public static boolean hasConnected(Company c) {
    return !connected(c).isEmpty();
  }

  /** The company's mappings whose status is "connected" (case-insensitive). */
  public static List<EplugCompanyMapping> connected(Company c) {
    List<EplugCompanyMapping> out = new ArrayList<>();
    if (c == null || c.getMappings() == null) {
      return out;
    }
    for (EplugCompanyMapping m : c.getMappings()) {
      // Null mapping entries and null statuses are skipped rather than failing the scan.
      if (m != null && m.getStatus() != null && m.getStatus().equalsIgnoreCase("connected")) {
        out.add(m);
      }
    }
    return out;
  }

  /**
   * Replaces, in place, the cached entry with the same tenant name (matched by TenantNames.same) with
   * the fresh one, or appends the fresh one when no entry matches.
   *
   * <p>A fresh entry that carries no mappings takes over the prior entry's mappings, so a cached
   * connection is only overwritten by a real one.
   *
   * @return {@code true} when the list changed (added or replaced)
   */
  public static boolean replaceEntry(List<Company> list, Company fresh) {
    // The scan stops at the first same-named entry, so only that one is replaced and later
    // duplicates are left as they are.
    for (int i = 0; i < list.size(); i++) {
      Company existing = list.get(i);
      if (existing == fresh) {
        // this exact entry is already in the list -- nothing to replace
        return false;
      }
      if (TenantNames.same(existing.getName(), fresh.getName())) {
        final boolean freshHasMappings = fresh.getMappings() != null && !fresh.getMappings().isEmpty();
        // For example, a fresh entry with an empty mapping list replacing a cached entry with two
        // mappings is given the cached entry's mapping list.
        final boolean keepPriorMappings =
            !freshHasMappings && existing.getMappings() != null && !existing.getMappings().isEmpty();
        if (keepPriorMappings) {
          fresh.setMappings(existing.getMappings());
        }
        list.set(i, fresh);
        return true;
      }
    }
    list.add(fresh);
    return true;
  }

  /**
   * Does a freshly-fetched company differ from the cached one in a way worth persisting? A change in
   * the number of connected mappings counts only when the fresh entry has some; otherwise source,
   * currency, short code and mailing name are compared (null treated as empty).
   */
  public static boolean differs(Company existing, Company fresh) {
    // A fresh entry with fewer connected mappings but still some counts as a change. One with none
    // falls through to the field checks, so losing every connection is not a change by itself.
    if ((connected(existing).size() != connected(fresh).size()) && (connected(fresh).size() > 0)) {
      return true;
    }
    if (connected(existing).isEmpty() && connected(fresh).size() > 0) {
      return true;
    }
    return !same(existing.getSource(), fresh.getSource())
        || !same(existing.getCurrency(), fresh.getCurrency())
        || !same(existing.getShortCode(), fresh.getShortCode())
        || !same(existing.getMailingName(), fresh.getMailingName());
  }

  private static boolean same(String a, String b) {
    // Null and "" compare equal. Otherwise the comparison is exact and case-sensitive.
    return java.util.Objects.equals(a == null ? "" : a, b == null ? "" : b);
  }

  /**
   * Folds one freshly fetched company into the cached list. A same-named entry is replaced only when
   * it {@link #differs}; a new company is appended. {@code changed[0]} is set to {@code true} only
   * when the list was modified.
   *
   * @return the entry now cached for the name ({@code fresh} on a change/new, the prior entry
   * when unchanged)
   */
  public static Company syncLoaded(List<Company> list, Company fresh, boolean[] changed) {
    for (int i = 0; i < list.size(); i++) {
      Company existing = list.get(i);
      if (existing == fresh) {
        // this exact entry is already in the list -- nothing to replace
        return existing;
      }
      if (TenantNames.same(existing.getName(), fresh.getName())) {
        if (differs(existing, fresh)) {
          // replaceEntry stops at the first same-named entry, which is the same index i, and keeps
          // the cached mappings when the fresh entry has none.
          replaceEntry(list, fresh);
          // changed is a one-element out-parameter that is only ever set to true, never reset, so
          // a caller can share one flag across many calls.
          changed[0] = true;
          return fresh;
        }
        return existing;
      }
    }
    list.add(fresh);
    changed[0] = true;
    return fresh;
  }

  /**
   * Resolves whether a company holds at least one connected mapping. When it has none, the stored
   * company of the same name is looked up via {@code stored} and its connected mappings are added to
   * {@code cfg}.
   *
   * @param cfg the company to resolve (mutated to carry the added mappings)
   * @param stored yields the same-named stored company (or {@code null}); invoked at most once
   * @return {@code true} when a connected mapping is present after the lookup
   */
  public static boolean resolveConnected(Company cfg, Function<String, Company> stored) {
    if (hasConnected(cfg)) {
      return true;
    }
    if (cfg.getName() == null || cfg.getName().isEmpty()) {
      return false;
    }
    // The lookup runs only when there is no connected mapping and the name is non-empty. A null
    // result gives an empty list through connected().
    Company s = stored.apply(cfg.getName());
    List<EplugCompanyMapping> found = connected(s);
    if (found.isEmpty()) {
      return false;
    }
    if (cfg.getMappings() == null) {
      cfg.setMappings(new ArrayList<>());
    }
    // Adds to the existing mapping list, which must accept additions. Mappings already present,
    // none of them connected, are kept.
    cfg.getMappings().addAll(found);
    return true;
  }
}
