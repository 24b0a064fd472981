/*
 * Holds rule functions that move an account blockage's start and end dates off holidays, replacing
 * a holiday with the next workday that HolidayManager reports and keeping other dates as they are.
 */
package cz.talberia.colmanejb.asset;

import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;

import hu.appello.rateapi.ejb.HolidayManager;
import hu.appello.webdp.model.annotation.RuleFunctionContainer;
import hu.appello.webdp.util.EJBHelper;

import java.util.Date;

@RuleFunctionContainer("accountBlockage")
public class AccountBlockageRules {

	/**
	 * Looked up lazily on first use and then cached in this static field for all later calls.
	 */
	private static HolidayManager holidayManager = null;

    public static void fixDates(AccountBlockage accountBlockage) {
        accountBlockage.setBlockageStartDate(fixDate(accountBlockage.getBlockageStartDate()));
        accountBlockage.setBlockageEndDate(fixDate(accountBlockage.getBlockageEndDate()));
    }

    private static Date fixDate(Date date) {
        // A missing date stays missing.
        if (date == null) {
            return null;
        }
        if (holidayManager == null) {
        	holidayManager = EJBHelper.getInstance().getEjb(HolidayManager.class);
        }
        if(holidayManager.isHoliday(date)) {
        	return holidayManager.getNextWorkday(date);
        }
        return date;
    }
}
