/*
 * Checks XlsLoanUtils.getLoans on two saved CZK loans, one with a modelled limit and one without.
 * MODELED rows show the modelled limit when it is set and the current limit otherwise. The EXIST
 * row shows the current limit even when a modelled one exists. A loan without collaterals gets an
 * LTV of exactly zero, and a null loan list still gives one row, with no short name.
 */
package cz.talberia.colmanejb.sheetGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsLoan;

public class XlsLoanUtilsTest {

    /**
     * Saves an active CZK loan; a null modelled string leaves modelledLimit null.
     */
    private static BasicLoan loan(String number, String current, String modelled) throws Exception {
        BasicLoan loan = new BasicLoan();
        loan.setLoanNumber(number);
        loan.setState("active");
        loan.setCurrency("CZK");
        loan.setCurrentLimit(new BigDecimal(current));
        loan.setModelledLimit(modelled == null ? null : new BigDecimal(modelled));
        return ContainerTestSupport.crud().save(loan, ContainerTestSupport.systemContext());
    }

    @Test
    public void modelledRowsShowTheModelledLimitElseTheCurrentOneAndLoansWithoutCollateralsHaveNoLtv() throws Exception {
        XlsLoanUtils bean = ContainerTestSupport.lookup("XlsLoanUtils", XlsLoanUtils.class);
        BasicLoan withModel = loan("T7-L-1", "1000", "1500");
        BasicLoan withoutModel = loan("T7-L-2", "2000", null);
        Map<Long, String> names = new HashMap<>();
        names.put(withModel.getId(), "A.a.");
        names.put(withoutModel.getId(), "A.b.");

        // Short names come from names, keyed by loan id; the collateral map and set are empty, and
        // the remaining arguments are null.
        List<XlsLoan> rows = bean.getLoans(new ArrayList<>(Arrays.asList(withModel, withoutModel)), XlsLoan.Type.MODELED,
                Collections.emptyMap(), Collections.emptySet(), null, names, "CS", null);

        assertEquals(2, rows.size());
        assertEquals("A.a.", rows.get(0).shortName);
        assertEquals(new BigDecimal("1500"), rows.get(0).limit);
        // The title holds short name, loan number and limit with currency; the risk value and
        // maturity date parts are blank for these loans.
        assertEquals("A.a. (T7-L-1 - LIMIT: 1500 CZK, Risk value:  CZK, Maturity Date: )", rows.get(0).link.title);
        assertEquals(new BigDecimal("2000"), rows.get(1).limit);
        // assertEquals on BigDecimal also compares scale, so the LTV must be exactly
        // BigDecimal.ZERO, not 0.00.
        assertEquals(BigDecimal.ZERO, rows.get(1).ltvPerFacility);
        // The same loan as an EXIST row shows its current limit, 1000, not the modelled 1500.
        assertEquals(new BigDecimal("1000"), bean.getLoans(new ArrayList<>(Arrays.asList(withModel)), XlsLoan.Type.EXIST,
                Collections.emptyMap(), Collections.emptySet(), null, names, "CS", null).get(0).limit);
        // With null loans, maps and sets there is still one row, whose short name is null.
        XlsLoan none = bean.getLoans(null, XlsLoan.Type.EXIST, null, null, null, names, "CS", null).get(0);
        assertNull(none.shortName);
    }
}
