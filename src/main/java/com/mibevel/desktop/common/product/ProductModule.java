package com.mibevel.desktop.common.product;

import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.company.CompanyConfigSync;
import com.mibevel.desktop.common.config.CompanyManager;
import com.mibevel.desktop.handler.MessageHandler;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContextListener;

import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * One agent product: its descriptor, its start, its HTTP surface, its message handlers and its ERP backend.
 */
public interface ProductModule {

    String code();

    String agentName();

    int order();

    boolean enabled();

    String apiPrefix();

    void start() throws Exception;

    ServletContextListener contextListener();

    void registerServlets(ServletContextHandler context, String prefix);

    Map<String, MessageHandler> messageHandlers();

    ErpBackend erpBackend();

    default void persistConnectedCompany(Company company) {
        CompanyManager.updateCompany(company);
    }

    /** Activated once a company holds a connected cloud mapping. */
    default boolean activationSatisfied(List<Company> companies) {
        return companies.stream().anyMatch(CompanyConfigSync::hasConnected);
    }
}
