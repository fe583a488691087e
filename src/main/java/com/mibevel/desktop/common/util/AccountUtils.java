/*
 * Converts an ERP Ledger into an Account by copying its fields one at a time: code, name and
 * parent, balances and credit limit, contact and tax details, relation references, and bank
 * details. A null ledger gives null. Otherwise each call returns a new Account.
 */
package com.mibevel.desktop.common.util;

import com.mibevel.common.model.account.Account;
import com.mibevel.common.model.erp.Ledger;

public class AccountUtils {
	
	public static Account buildFromLedger(Ledger ledger){
		if(ledger == null) return null;
		Account a = new Account();
		a.setCode(ledger.getCode());
		a.setName(ledger.getName());
		a.setParentCode(ledger.getParentCode());
		a.setParentName(ledger.getParentName());
		// Cbal is filled from the ledger's net closing balance, so it always holds the same value
		// as Netcbal.
		a.setCbal(ledger.getNetcbal());
		a.setNetcbal(ledger.getNetcbal());
		a.setDrcbal(ledger.getDrcbal());
		a.setCrcbal(ledger.getCrcbal());
		a.setClimit(ledger.getClimit());
		a.setObal(ledger.getObal());
		a.setCountry(ledger.getCountry());
		a.setEmail(ledger.getEmail());		
		a.setPhone(ledger.getPhone());
		a.setGstNo(ledger.getGstNo());
		a.setGstRegType(ledger.getGstRegType());
		a.setMailingName(ledger.getMailingName());
		a.setAddress(ledger.getAddress());
		a.setPincode(ledger.getPincode());
		a.setState(ledger.getState());
		a.setWebsite(ledger.getWebsite());
		a.setRelRef(ledger.getRelRef());
		a.setRelSrc(ledger.getRelSrc());		
		a.setBankAccName(ledger.getBankAccName());
		a.setBankAccNum(ledger.getBankAccNum());
		a.setBankBranchCode(ledger.getBankBranchCode());
		a.setBankBranchName(ledger.getBankBranchName());
		a.setBankIfsc(ledger.getBankIfsc());
		a.setBankIban(ledger.getBankIban());
		a.setBankDescription(ledger.getBankDescription());		
		a.setBankMicr(ledger.getBankMicr());
		a.setBankShortCode(ledger.getBankShortCode());		
		return a;
	}

}
