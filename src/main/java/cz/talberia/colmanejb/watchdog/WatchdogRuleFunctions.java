/*
 * Gives the rule engine, under the container name watchdog, enum names from the U6 and U7 process
 * managers as plain strings so rules can compare them. It also offers a partner lookup,
 * isSharedPartner, which checks whether the partner's cluid appears in WatchdogICOColmanCLUIDMap.
 * It runs a JPQL query through a CrudManager that is resolved once and shared by all calls.
 */
package cz.talberia.colmanejb.watchdog;

import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.watchdog.WatchdogICOColmanCLUIDMap;
import cz.talberia.colmanapi.watchdog.WatchdogU6ProcessManager;
import cz.talberia.colmanapi.watchdog.WatchdogU7ProcessManager;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.annotation.RuleFunctionContainer;
import hu.appello.webdp.util.EJBHelper;

@RuleFunctionContainer("watchdog")
public class WatchdogRuleFunctions {


    /**
     * U6 business scenario names, taken from the enum so the strings follow any renaming of its
     * constants.
     */
    public static final String U6_BUSINESS_SCENARIO_PLEDGE_CREATION_FOR_CESKA = WatchdogU6ProcessManager.EnumU6BusinessScenario.PLEDGE_CREATION_FOR_CESKA.name();
    public static final String U6_BUSINESS_SCENARIO_REMOVAL_TPP = WatchdogU6ProcessManager.EnumU6BusinessScenario.REMOVAL_TPP.name();
	public static final String U6_BUSINESS_SCENARIO_OTHER_RE_JPV = WatchdogU6ProcessManager.EnumU6BusinessScenario.OTHER_RE_JPV.name();

    /**
     * U6 automatic collateral action names that rules can compare against.
     */
    public static final String U6_AUTOMATIC_ACTION_UPDATE = WatchdogU6ProcessManager.EnumU6CollateralAutomaticAction.UPDATE.name();
    public static final String U6_AUTOMATIC_ACTION_UPDATE_AND_ACTIVATE = WatchdogU6ProcessManager.EnumU6CollateralAutomaticAction.UPDATE_AND_ACTIVATE.name();
    public static final String U6_AUTOMATIC_ACTION_NONE = WatchdogU6ProcessManager.EnumU6CollateralAutomaticAction.NONE.name();

    public static final String U7_AUTOMATIC_ACTION_SEAL_REGISTRATION = WatchdogU7ProcessManager.EnumU7CollateralAutomaticAction.SEAL_REGISTRATION.name();
    public static final String U7_AUTOMATIC_ACTION_NONE = WatchdogU7ProcessManager.EnumU7CollateralAutomaticAction.NONE.name();

    /**
     * Resolved once during class initialization through EJBHelper, so the lookup must work when
     * the class loads.
     */
    private static final CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);

    /**
     * Returns false for a null partner or cluid, and true when the query finds a map entry with
     * that cluid.
     */
    public static boolean isSharedPartner(Partner partner) {
        if (partner == null || partner.getCluid() == null) return false;

        WatchdogICOColmanCLUIDMap icm = crudManager.runJPQLQueryWithSingleResult(
                "select icm from WatchdogICOColmanCLUIDMap icm where icm.cluid = ?",
                WatchdogICOColmanCLUIDMap.class, new Object[]{partner.getCluid()});

        return icm != null;
    }
}
