package com.mibevel.desktop.common.product;

import com.mibevel.desktop.common.company.DefaultCompany;
import com.mibevel.desktop.tally.TallyPlugProduct;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The products this agent ships, and the ones enabled by configuration.
 */
public final class ProductModules {

    static final List<ProductModule> ALL = List.of(new TallyPlugProduct());

    private ProductModules() {
    }

    /** The enabled products, in their order. */
    public static List<ProductModule> enabled() {
        List<ProductModule> on = new ArrayList<>();
        for (ProductModule p : ALL) {
            if (p.enabled()) on.add(p);
        }
        on.sort(Comparator.comparingInt(ProductModule::order));
        return on;
    }

    /** The first enabled product, null when none is enabled. */
    public static ProductModule current() {
        List<ProductModule> on = enabled();
        return on.isEmpty() ? null : on.get(0);
    }

    /** The name a company gets when a business is connected without an ERP company. */
    public static String defaultCompanyName(String orgName) {
        return DefaultCompany.resolve(orgName);
    }
}
