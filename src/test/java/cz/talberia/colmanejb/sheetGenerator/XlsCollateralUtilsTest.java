/*
 * Checks the collateral rows that XlsCollateralUtils.getCollaterals builds for the EXIST loan
 * type. One test passes only empty inputs and expects a single row with no asset id. The other
 * saves two clients, each with a loan, an asset, a collateral and a link, and then checks row
 * order, values, secured-facility text and agreement text. Only the first client is put in the
 * partners list and the sheet-name map. The second loan therefore has no name from the test, and
 * after the call the otherPartners map passed in must hold one entry.
 */
package cz.talberia.colmanejb.sheetGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsCollateral;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsLoan;

import hu.appello.webdp.ejb.core.CrudManager;

/** The collateral rows of the loan export sheet for the existing state. */
public class XlsCollateralUtilsTest {

    /**
     * Looks the bean up by name on every call, so each test uses the instance the container hands
     * back and no field is shared between tests.
     */
    private static XlsCollateralUtils bean() throws Exception {
        return ContainerTestSupport.lookup("XlsCollateralUtils", XlsCollateralUtils.class);
    }

    @Test
    public void aClientWithoutCollateralsGetsOneEmptyCollateralRow() throws Exception {
        // Every collection argument is empty, yet the result is still one placeholder row whose
        // asset id is null.
        List<XlsCollateral> rows = bean().getCollaterals(Collections.emptySet(), new ArrayList<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(),
                XlsLoan.Type.EXIST, new HashMap<>(), "en", new ArrayList<>(), new HashMap<>());

        assertEquals(1, rows.size());
        assertNull(rows.get(0).assetId);
    }

    /**
     * The exported client's unit secures its loan (sheet A.a.); the second asset secures the loan of another client,
     * which gets the next naming symbol. The newest asset comes first.
     */
    @Test
    public void eachAssetGetsARowWithItsValuesAndTheLoansAndAgreementsItSecures() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        List<Collateral> collaterals = new ArrayList<>();
        List<Partner> partners = new ArrayList<>();
        Map<Long, String> sheetNameByLoanId = new HashMap<>();
        for (int i = 1; i <= 2; i++) {
            Person client = new Person();
            // The nanoTime suffix makes each run's client identifiers differ from those saved by
            // earlier runs against the same database.
            client.setCluid("T27-XLS-" + i + "-" + System.nanoTime());
            PartnerLoanRole debtor = new PartnerLoanRole();
            debtor.setPartner(crud.save(client, ContainerTestSupport.systemContext()));
            BasicLoan loan = new BasicLoan();
            loan.setState("active");
            loan.setLoanNumber("T27-L-" + i);
            // Loan i gets limit 500*i, so 500 for the first and 1000 for the second, the numbers
            // the LIMIT text checks expect.
            loan.setCurrentLimit(new BigDecimal(500 * i));
            loan.setCurrency("CZK");
            loan.setMainDebtor(debtor);
            loan = crud.save(loan, ContainerTestSupport.systemContext());
            // Only the first client is the exported one: it goes into partners and its loan is
            // named A.a., while the second loan gets no entry here.
            if (i == 1) {
                partners.add(debtor.getPartner());
                sheetNameByLoanId.put(loan.getId(), "A.a.");
            }
            // The first asset is a FunctionalUnit and the second a plain CollateralAsset, so the
            // rows cover both kinds.
            CollateralAsset asset = i == 1 ? new FunctionalUnit() : new CollateralAsset();
            asset.setAssetId("T27-XLS-A" + i);
            // Base value 1000*i and realizable value 800*i give 1000/800 for the first asset and
            // 2000/1600 for the second.
            asset.setBaseValueBCCY(new BigDecimal(1000 * i));
            asset.setRealizableValueBCCY(new BigDecimal(800 * i));
            Collateral collateral = new Collateral();
            collateral.setState("activated");
            collateral.setAgreementNumber("T27-AGR-" + i);
            // Each entity is saved before it is referenced, and the instance returned by save is
            // the one that gets linked.
            collateral.setCollateralAsset(crud.save(asset, ContainerTestSupport.systemContext()));
            LoanCollateralLink link = new LoanCollateralLink();
            link.setLoan(loan);
            link.setCollateral(crud.save(collateral, ContainerTestSupport.systemContext()));
            crud.save(link, ContainerTestSupport.systemContext());
            collaterals.add(link.getCollateral());
        }
        // Starts empty; the bean adds partners that are not in partners but own loans secured by
        // the listed collaterals.
        Map<Partner, List<BasicLoan>> otherPartners = new HashMap<>();

        List<XlsCollateral> rows = bean().getCollaterals(Collections.emptySet(), collaterals, new HashMap<>(), new HashMap<>(), new HashMap<>(),
                XlsLoan.Type.EXIST, sheetNameByLoanId, "en", partners, otherPartners);

        assertEquals(2, rows.size());
        // The asset saved second is expected in the first row.
        XlsCollateral other = rows.get(0);
        XlsCollateral unit = rows.get(1);
        assertEquals("T27-XLS-A2", other.assetId);
        // 1600 is the second asset's realizable value, 800*2; compareTo ignores scale, so 1600 and
        // 1600.00 both pass.
        assertEquals(0, new BigDecimal("1600").compareTo(other.effectiveValue));
        // Only the prefix is checked; the full text is the assertion message, so it shows on
        // failure.
        assertTrue(other.securedFacilities, other.securedFacilities.startsWith("B.a. (T27-L-2 - LIMIT: 1000"));
        // Each agreement is followed by the sheet name of the loan it secures in parentheses and
        // ends with a newline.
        assertEquals("T27-AGR-2 (B.a.)\n", other.contracts);
        // After the call otherPartners holds exactly one partner, the second client.
        assertEquals(1, otherPartners.size());
        assertEquals("T27-XLS-A1", unit.assetId);
        assertEquals(0, new BigDecimal("1000").compareTo(unit.baseValue));
        assertTrue(unit.securedFacilities, unit.securedFacilities.startsWith("A.a. (T27-L-1 - LIMIT: 500"));
        assertEquals("T27-AGR-1 (A.a.)\n", unit.contracts);
        // The unit's description is the empty string, not null.
        assertEquals("", unit.description);
    }
}
