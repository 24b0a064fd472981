/*
 * Exercises the collateral manager bean through the embedded container: saving a new collateral,
 * finding a partner's collaterals by state, and picking a deposit's earliest effective collateral.
 * Each test builds its rows through the CRUD bean, whose calls commit one by one. It then calls
 * the looked-up bean and reads the result back, either from the bean's answer or by a fresh find.
 * The local Luhn check verifies the identifier the bean fills in on save, since the test never
 * sets one.
 */
package cz.talberia.colmanejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.CollateralManager;

import hu.appello.webdp.ejb.core.CrudManager;

public class CollateralManagerBeanTest {

    /**
     * Luhn check over a digit string: walking from the rightmost digit, every second digit is
     * doubled and 9 is taken off a product above 9, and the number passes when the sum ends in 0.
     * For "18": 8 stays 8, 1 doubles to 2, the sum is 10, so it is valid. An empty string sums to
     * 0 and passes.
     */
    private static boolean luhnValid(String number) {
        int sum = 0;
        for (int i = number.length() - 1, k = 0; i >= 0; i--, k++) {
            int d = number.charAt(i) - '0';
            sum += k % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    @Test
    public void newCollateralGetsACheckedIdAClusterAndTheWholeShareWhenNotSyndicated() throws Exception {
        CollateralManager bean = ContainerTestSupport.lookup("CollateralManagerBean", CollateralManager.class);
        Collateral collateral = new Collateral();
        collateral.setSyndicatedLoan(false);
        ContainerTestSupport.with(collateral, "collateralAsset",
                ContainerTestSupport.crud().save(new FinancialGuaranteeAsset(), ContainerTestSupport.systemContext()));

        Collateral saved = bean.save(collateral, null, ContainerTestSupport.systemContext());

        Collateral stored = ContainerTestSupport.crud().find(Collateral.class, saved.getId());
        // The collateral ID is also the failure message, so a failing run shows the value that
        // broke the check.
        assertTrue(stored.getCollateralID(), luhnValid(stored.getCollateralID()));
        assertNotNull(stored.getAllocationCluster());
        // compareTo rather than equals, so a stored 1.00 still matches ONE whatever its scale;
        // with syndicatedLoan false, the whole share is expected.
        assertEquals(0, BigDecimal.ONE.compareTo(stored.getSyndicateCSPercentage()));
    }

    @Test
    public void collateralsOfAProviderAreFoundOnlyInTheAskedStates() throws Exception {
        CollateralManager bean = ContainerTestSupport.lookup("CollateralManagerBean", CollateralManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        Person partner = crud.save(new Person(), ContainerTestSupport.systemContext());
        Collateral collateral = new Collateral();
        collateral.setState(Collateral.States.ACTIVATED.getText());
        ContainerTestSupport.with(collateral, "collateralAsset", crud.save(new FinancialGuaranteeAsset(), ContainerTestSupport.systemContext()));
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        CollateralProvider provider = new CollateralProvider();
        ContainerTestSupport.with(provider, "collateral", collateral);
        provider.setPartner(partner);
        crud.save(provider, ContainerTestSupport.systemContext());

        // Compares sets of IDs, so neither order nor entity identity matters, and exactly the one
        // collateral must come back.
        assertEquals(Collections.singleton(collateral.getId()),
                bean.getCollateralsByProvider(partner, Collections.singleton("activated")).stream().map(Collateral::getId)
                        .collect(java.util.stream.Collectors.toSet()));
        // The same provider asked for another state must give nothing, as its only collateral is
        // activated.
        assertTrue(bean.getCollateralsByProvider(partner, Collections.singleton("terminated")).isEmpty());
        assertEquals(1, bean.getCollaterals(partner, Collections.singleton("activated")).size());
    }

    /** The account blockage expiry notice names the deposit's collateral that took effect first, not one without a date yet. */
    @Test
    public void collateralWithTheEarliestEffectivenessDateIsFoundAmongTheAssetsCollaterals() throws Exception {
        CollateralManager bean = ContainerTestSupport.lookup("CollateralManagerBean", CollateralManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        DepositAsset deposit = crud.save(new DepositAsset(), ContainerTestSupport.systemContext());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Long expected = null;
        // The dates are out of order, with the earliest second and an undated collateral last, so
        // neither save order nor a null date can yield the expected answer by chance.
        for (String date : new String[] {"2024-05-01", "2023-02-01", "2025-01-15", null}) {
            Collateral collateral = new Collateral();
            collateral.setEffectivenessDate(date == null ? null : day.parse(date));
            ContainerTestSupport.with(collateral, "collateralAsset", deposit);
            collateral = crud.save(collateral, ContainerTestSupport.systemContext());
            if ("2023-02-01".equals(date)) {
                expected = collateral.getId();
            }
        }

        assertEquals(expected, bean.getCollateralWithEarliestEffectivenessDate(deposit).getId());
    }
}
