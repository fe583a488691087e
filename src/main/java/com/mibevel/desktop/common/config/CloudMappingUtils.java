/*
 * Looks up company mappings in the application-wide configuration from
 * AppContext.INSTANCE.getMibevelConfig(). Each method walks the configured companies and their
 * mappings in list order and matches on one key: agent id, organization id, user id or tenant
 * name. No state is kept between calls, so results always reflect the configuration at call time,
 * and the methods can be called in any order.
 */
package com.mibevel.desktop.common.config;

import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.eplug.config.EplugMibevelConfig;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.org.Organization;
import com.mibevel.desktop.common.context.AppContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CloudMappingUtils {

	/**
	 * Returns the first company, in list order, that has a mapping whose agent id equals aid, or
	 * null when none does. For example, if companies A and B both map agent 5, the result is A.
	 */
	public static Company resolveCompanyByAgent(long aid) {
		
		AppContext ctxt = AppContext.INSTANCE;
		
		Company c = null;
		EplugMibevelConfig config = ctxt.getMibevelConfig();
		
		List<Company> companies = config.getCompanies();
		for(Iterator<Company> iterator = companies.iterator(); iterator.hasNext();) {
			Company company = iterator.next();
			
			List<EplugCompanyMapping> mappings = company.getMappings();
			for(Iterator<EplugCompanyMapping> miter = mappings.iterator(); miter.hasNext();) {
				EplugCompanyMapping mapping = miter.next();
				
				long mappedAid = mapping.getAid();
				if(mappedAid == aid && c == null) {
					c = company;
					// This break only leaves the inner loop; the outer loop keeps scanning, and
					// the c == null check keeps the first match from being replaced.
					break;
				}
			}	
		}
		
		return c;

	}

	/**
	 * A company is added once for each of its mappings whose organization id equals oid. A company
	 * with two such mappings therefore appears twice. The list is empty when nothing matches.
	 */
	public static List<Company> resolveMappedCompanies(long oid) {

		AppContext ctxt = AppContext.INSTANCE;
		
		List<Company> rcompanies = new ArrayList<Company>();
		EplugMibevelConfig config = ctxt.getMibevelConfig();
		
		List<Company> companies = config.getCompanies();
		for(Iterator<Company> iterator = companies.iterator(); iterator.hasNext();) {
			Company company = iterator.next();
			
			List<EplugCompanyMapping> mappings = company.getMappings();
			for(Iterator<EplugCompanyMapping> miter = mappings.iterator(); miter.hasNext();) {
				EplugCompanyMapping mapping = miter.next();
				
				Organization org = mapping.getOrg();
				long mappedOid = org.getDetails().getId();
				if(mappedOid == oid) {
					rcompanies.add(company);
				}
			}	
		}

		return rcompanies;
	}

	/**
	 * Gathers the mappings across all companies whose user id equals uid, in company order.
	 */
	public static List<EplugCompanyMapping> resolveMappingsByUser(long uid) {
		
		List<EplugCompanyMapping> matched = new ArrayList<EplugCompanyMapping>();
		
		AppContext ctxt = AppContext.INSTANCE;
		EplugMibevelConfig config = ctxt.getMibevelConfig();
		
		List<Company> companies = config.getCompanies();
		for(Iterator<Company> iterator = companies.iterator(); iterator.hasNext();) {
			Company company = iterator.next();
			
			List<EplugCompanyMapping> mappings = company.getMappings();
			for(Iterator<EplugCompanyMapping> miter = mappings.iterator(); miter.hasNext();) {
				EplugCompanyMapping mapping = miter.next();
				
				if(mapping.getUser().getDetails().getId().longValue() == uid) {
					matched.add(mapping);
				}
			}	
		}
		
		return matched;
	
	}

	/**
	 * Mirror of resolveMappingsByUser. Every mapping lands in exactly one of the two lists for the
	 * same uid.
	 */
	public static List<EplugCompanyMapping> excluedMappingsByUser(long uid) {
		
		List<EplugCompanyMapping> excluded = new ArrayList<EplugCompanyMapping>();
		
		AppContext ctxt = AppContext.INSTANCE;
		EplugMibevelConfig config = ctxt.getMibevelConfig();
		
		List<Company> companies = config.getCompanies();
		for(Iterator<Company> iterator = companies.iterator(); iterator.hasNext();) {
			Company company = iterator.next();
			
			List<EplugCompanyMapping> mappings = company.getMappings();
			for(Iterator<EplugCompanyMapping> miter = mappings.iterator(); miter.hasNext();) {
				EplugCompanyMapping mapping = miter.next();
				
				if(mapping.getUser().getDetails().getId().longValue() != uid) {
					excluded.add(mapping);
				}
			}	
		}
		
		return excluded;
	
	}

	/**
	 * Returns the first mapping of the first company whose name TenantNames.same accepts, or null.
	 * A matching company with no mappings is passed over, so a later company with the same name
	 * can supply the mapping instead.
	 */
	public static EplugCompanyMapping resolveMappingByCompany(String tenantName) {
		EplugMibevelConfig mibevelConfig = AppContext.INSTANCE.getMibevelConfig();
		List<Company> companies = mibevelConfig.getCompanies();
		EplugCompanyMapping mapping = null;
		for(Iterator<Company> iterator = companies.iterator(); iterator.hasNext();) {
			Company company = iterator.next();
			if(!TenantNames.same(company.getName(), tenantName)) {
				continue;
			}
			List<EplugCompanyMapping> mappings = company.getMappings();
			if(mappings.size() > 0) {
				mapping = mappings.get(0);
				break;
			}
		}
		return mapping;
	}

}
