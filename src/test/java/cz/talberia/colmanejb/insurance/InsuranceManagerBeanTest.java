/*
 * Tests InsuranceManager bean methods directly. refreshInsurance recomputes the covered risk and
 * the adequacy. calculateNextMonitoringDate reads day counts from a code base.
 * getInsuranceCompanyCluid works on an eagerly found insurance, and getInsurances loads
 * monitorings. Entities are either built in memory or saved through the CRUD manager with the
 * system context, and some fields are set by name through ContainerTestSupport.with.
 */
package cz.talberia.colmanejb.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.insurance.InsuranceMonitoring;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.InsuranceCompany;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.insurance.InsuranceManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.CodeBase;
import hu.appello.webdp.model.CodeElement;

public class InsuranceManagerBeanTest {

    @Test
    public void refreshSumsTheRiskOfActiveLoansOverLiveCollateralsAndPassiveMonitoringIsAdequate() throws Exception {
        InsuranceManager bean = ContainerTestSupport.lookup("InsuranceManagerBean", InsuranceManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        Insurance insurance = crud.save(new Insurance(), ContainerTestSupport.systemContext());
        FinancialGuaranteeAsset asset = new FinancialGuaranteeAsset();
        asset.getInsurances().add(insurance);
        asset = crud.save(asset, ContainerTestSupport.systemContext());
        // Two active loans with risks of 500 and 300 each sit over their own collateral on the
        // same asset, one ACTIVATED and one TERMINATED. Only the collateral state separates them,
        // and the expected sum of 500 shows that the loan on the terminated collateral is left
        // out.
        String[][] loans = {{"500", Collateral.States.ACTIVATED.getText()}, {"300", Collateral.States.TERMINATED.getText()}};
        for (String[] l : loans) {
            Collateral collateral = new Collateral();
            collateral.setState(l[1]);
            // with sets the named field, here the collateral's asset, on the entity before it is
            // saved.
            ContainerTestSupport.with(collateral, "collateralAsset", asset);
            BasicLoan loan = new BasicLoan();
            loan.setState("active");
            ContainerTestSupport.with(loan, "riskValueBCCY", new BigDecimal(l[0]));
            LoanCollateralLink link = new LoanCollateralLink();
            ContainerTestSupport.with(link, "loan", crud.save(loan, ContainerTestSupport.systemContext()));
            ContainerTestSupport.with(link, "collateral", crud.save(collateral, ContainerTestSupport.systemContext()));
            crud.save(link, ContainerTestSupport.systemContext());
        }
        // The insurance is reloaded through findInsuranceEagerly before the refresh. The
        // monitoring type is then set only in memory and never saved.
        insurance = bean.findInsuranceEagerly(insurance.getId());
        insurance.setMonitoringType("P");

        bean.refreshInsurance(insurance, true);

        // compareTo is used instead of equals, so a scale difference such as 500 against 500.00
        // still passes.
        assertEquals(0, new BigDecimal("500").compareTo(insurance.getSumCoveredRiskValueBCCY()));
        // Passive type "P" comes out adequate even though no monitoring was ever set on this
        // insurance.
        assertEquals(Boolean.TRUE, insurance.getAdequacy());
    }

    @Test
    public void activeMonitoringIsAdequateOnlyWhileItsNextDateIsAhead() throws Exception {
        InsuranceManager bean = ContainerTestSupport.lookup("InsuranceManagerBean", InsuranceManager.class);
        // An active insurance with no actual monitoring is turned inadequate, even though adequacy
        // was first set to true.
        Insurance insurance = new Insurance();
        insurance.setMonitoringType("A");
        insurance.setAdequacy(true);
        bean.refreshInsurance(insurance, true);
        assertEquals(Boolean.FALSE, insurance.getAdequacy());

        InsuranceMonitoring monitoring = new InsuranceMonitoring();
        monitoring.setAdequacy(true);
        // 86_400_000 ms is one day, and a next monitoring date one day ahead keeps the active
        // insurance adequate.
        monitoring.setNextMonitoringDate(new Date(System.currentTimeMillis() + 86_400_000L));
        insurance.setActualMonitoring(monitoring);
        bean.refreshInsurance(insurance, true);
        assertEquals(Boolean.TRUE, insurance.getAdequacy());

        // The same monitoring moved one day into the past makes the insurance inadequate on the
        // next refresh.
        monitoring.setNextMonitoringDate(new Date(System.currentTimeMillis() - 86_400_000L));
        bean.refreshInsurance(insurance, true);
        assertEquals(Boolean.FALSE, insurance.getAdequacy());
    }

    @Test
    public void nextMonitoringDateAddsTheCodedDaysAndShiftsOffWeekends() throws Exception {
        InsuranceManager bean = ContainerTestSupport.lookup("InsuranceManagerBean", InsuranceManager.class);
        CodeBase periods = new CodeBase();
        // The day count sits in the element's description after "NoDays:", with or without a space
        // and with other text around it. That gives 30 days for "M" and 1 day for "D".
        for (String[] p : new String[][] {{"M", "Monthly;NoDays: 30;"}, {"D", "NoDays:1"}}) {
            CodeElement element = new CodeElement();
            element.setReferenceName(p[0]);
            element.setDescription(p[1]);
            periods.getCodeElements().add(element);
        }
        // SimpleDateFormat parses and formats in the JVM's default time zone, so both sides of
        // each check use the same zone.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

        // 2030-01-03 + 30 days is Saturday 2 February: a monthly date moves back to Friday
        assertEquals("2030-02-01", day.format(bean.calculateNextMonitoringDate(day.parse("2030-01-03"), "M", periods)));
        // Friday 2030-01-04 + 1 day is a Saturday: a daily date moves on to Monday
        assertEquals("2030-01-07", day.format(bean.calculateNextMonitoringDate(day.parse("2030-01-04"), "D", periods)));
        // A period code that is absent from the code base gives null rather than a date.
        assertNull(bean.calculateNextMonitoringDate(day.parse("2030-01-04"), "NA", periods));
    }

    @Test
    public void anEagerlyFoundInsuranceNamesItsCompanysClientAndNoneWithoutCompany() throws Exception {
        InsuranceManager bean = ContainerTestSupport.lookup("InsuranceManagerBean", InsuranceManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        // Two insurances get companies whose partners have distinct cluids, and one gets no
        // company. Each is read back eagerly and must name exactly the cluid it was given, or
        // null.
        for (String cluid : new String[] {"R28-INS-1", "R28-INS-2", null}) {
            Insurance insurance = new Insurance();
            if (cluid != null) {
                Partner partner = new Partner();
                partner.setCluid(cluid);
                InsuranceCompany company = new InsuranceCompany();
                company.setPartner(crud.save(partner, ContainerTestSupport.systemContext()));
                // The company is saved with its saved partner before the insurance refers to it.
                insurance.setInsuranceCompany(crud.save(company, ContainerTestSupport.systemContext()));
            }
            insurance = crud.save(insurance, ContainerTestSupport.systemContext());

            assertEquals(cluid, bean.getInsuranceCompanyCluid(bean.findInsuranceEagerly(insurance.getId())));
        }
    }

    @Test
    public void theInsurancesOfAnAssetComeWithTheirMonitorings() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Insurance insurance = crud.save(new Insurance(), ContainerTestSupport.systemContext());
        InsuranceMonitoring monitoring = new InsuranceMonitoring();
        monitoring.setInsurance(insurance);
        crud.save(monitoring, ContainerTestSupport.systemContext());
        FinancialGuaranteeAsset asset = new FinancialGuaranteeAsset();
        asset.getInsurances().add(insurance);
        asset = crud.save(asset, ContainerTestSupport.systemContext());

        // The asset holds one insurance, so next() returns it, and it must already carry the
        // monitoring saved against it.
        Insurance found = ContainerTestSupport.lookup("InsuranceManagerBean", InsuranceManager.class).getInsurances(asset).iterator().next();

        assertEquals(1, found.getInsuranceMonitorings().size());
    }
}
