/*
 * Integration tests of three lookups of allocation results: client coverage from the modeling
 * bean, the client overview workbook, and the free value of a collateral. Each loan or asset gets
 * several results, each under its own allocation run dated on the first of January of a given
 * year. The results are saved out of date order, so the assertions hold only if the result of the
 * newest run is chosen. The helpers build runs and results, loans of one debtor in a given state,
 * and a client with two loans whose latest results give 400 covered of 800.
 */
package cz.talberia.colmanejb.modeling;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import cz.talberia.colman.model.allocation.AllocationResult;
import cz.talberia.colman.model.allocation.AllocationRun;
import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.sheetgenerator.filter.LoanFilter;
import cz.talberia.colman.model.sheetgenerator.filter.PartnerFilter;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.modeling.ExportSheetEnum;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.sheetGenerator.CollateralOverviewSheetGeneratorManager;
import cz.talberia.colmanejb.ContainerTestSupport;

/** The jobs that read the latest allocation result of a loan, collateral or asset: the newest run's result counts. */
public class LatestAllocationResultJobsTest {

    /**
     * The deprecated Date constructor counts years from 1900 and months from zero, so 2023 gives 1
     * January 2023. The run is saved before the result that refers to it.
     */
    private static <E extends AllocationResult> E result(E result, int year) throws Exception {
        AllocationRun run = new AllocationRun();
        run.setCreateTime(new Date(year - 1900, 0, 1));
        result.setAllocationRun(ContainerTestSupport.crud().save(run, ContainerTestSupport.systemContext()));
        result.setIsSecuredFromMPL(false);
        return ContainerTestSupport.crud().save(result, ContainerTestSupport.systemContext());
    }

    private static void loanResult(BasicLoan loan, int year, String covered, String uncovered) throws Exception {
        LoanAllocationResult result = new LoanAllocationResult();
        result.setLoan(loan);
        result.setCoveredRiskValueBCCY(new BigDecimal(covered));
        result.setUncoveredRiskValueBCCY(new BigDecimal(uncovered));
        // Risk value is the sum of the two parts, e.g. 300 covered and 100 uncovered give 400.
        result.setRiskValueBCCY(new BigDecimal(covered).add(new BigDecimal(uncovered)));
        result(result, year);
    }

    private static BasicLoan loan(Partner debtor, String state) throws Exception {
        PartnerLoanRole mainDebtor = new PartnerLoanRole();
        mainDebtor.setPartner(debtor);
        BasicLoan loan = new BasicLoan();
        // State and nanoTime make each loan number distinct, even for two loans of one debtor in
        // the same state.
        loan.setLoanNumber("T22-" + state + "-" + System.nanoTime());
        loan.setState(state);
        loan.setCurrency("CZK");
        loan.setCurrentLimit(new BigDecimal("1000"));
        loan.setRiskValueBCCY(new BigDecimal("400"));
        loan.setMainDebtor(mainDebtor);
        return ContainerTestSupport.crud().save(loan, ContainerTestSupport.systemContext());
    }

    /** A client whose first loan has an old (0 of 100 covered) and a newer (300 of 400) result, whose second has 100 of 400. */
    private static BasicLoan[] clientWithLoans(String cluid) throws Exception {
        Person client = new Person();
        client.setCluid(cluid);
        client.setUnifiedName(cluid);
        client.setDescription(cluid);
        client = ContainerTestSupport.crud().save(client, ContainerTestSupport.systemContext());
        BasicLoan first = loan(client, "active");
        BasicLoan second = loan(client, "active");
        // The 2023 result is saved before the 2020 one, so save order cannot stand in for run
        // date; the first loan's latest result is 300 of 400.
        loanResult(first, 2023, "300", "100");
        loanResult(first, 2020, "0", "100");
        loanResult(second, 2022, "100", "300");
        return new BasicLoan[] {first, second};
    }

    @Test
    public void clientCoverageIsTheCoveredShareOfTheLatestResultsOfTheClientsActiveLoansInOrOutsideTheModels() throws Exception {
        BasicLoan[] loans = clientWithLoans("T22-COV-1");
        // A third loan of the same debtor, in state "Terminated", whose 2024 result is newer than
        // any result of the active loans.
        BasicLoan terminated = loan(loans[0].getMainDebtor().getPartner(), "Terminated");
        loanResult(terminated, 2024, "0", "900");
        // The model and its 2025 result for the first loan are saved, but the model is passed only
        // to the second call.
        ModelingEntity model = ContainerTestSupport.crud().save(new ModelingEntity(), ContainerTestSupport.systemContext());
        LoanAllocationResult modelled = new LoanAllocationResult();
        modelled.setLoan(loans[0]);
        modelled.setModelingEntity(model);
        modelled.setCoveredRiskValueBCCY(new BigDecimal("400"));
        modelled.setUncoveredRiskValueBCCY(BigDecimal.ZERO);
        result(modelled, 2025);
        ModelingManager modelingManager = ContainerTestSupport.lookup("ModelingManagerBean", ModelingManager.class);

        BigDecimal coverage = modelingManager.calculateClientCoverage(Arrays.asList(loans[0], loans[1], terminated), "T22-COV-1", null, false);
        BigDecimal modelledCoverage = modelingManager.calculateClientCoverage(Arrays.asList(loans), "T22-COV-1",
                Collections.singletonList(model), false);

        // 0.5 is (300 + 100) / (400 + 400), the latest results of the two active loans; counting
        // the terminated loan's 900 uncovered would lower it. compareTo ignores scale, which
        // equals would not.
        assertEquals(0, new BigDecimal("0.5").compareTo(coverage));
        // With the model passed, the expected coverage is exactly one.
        assertEquals(0, BigDecimal.ONE.compareTo(modelledCoverage));
    }

    @Test
    public void overviewWorkbookShowsTheClientsCoverageFromTheLatestResults() throws Exception {
        // The cluid also serves as the client's unified name and description, and the second cell
        // of the client row is compared with it.
        BasicLoan[] loans = clientWithLoans("T22-XLS-1");
        AllocationGraph graph = new AllocationGraph("T22", false, false);
        graph.setModelingEntitiesWhichCreatedTheGraph(new HashSet<>());
        graph.addLoanProduct(loans[0]);
        graph.addLoanProduct(loans[1]);

        byte[] bytes = ContainerTestSupport.lookup("CollateralOverviewSheetGeneratorManagerBean", CollateralOverviewSheetGeneratorManager.class)
                .generateSheet(graph, new PartnerFilter(Collections.singletonList(loans[0].getMainDebtor().getPartner())),
                        new LoanFilter(Collections.emptyList()), null, ExportSheetEnum.BOTH, "cs");

        // The bytes are read back as an XLSX workbook. Row index 1 of the first sheet must be the
        // client's row, and cell 4 must show the same 0.5 coverage the modeling bean gives for
        // this data.
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(bytes))) {
            Row client = workbook.getSheetAt(0).getRow(1);
            assertEquals("T22-XLS-1", client.getCell(1).getStringCellValue());
            assertEquals(0.5, client.getCell(4).getNumericCellValue(), 0);
        }
    }

    @Test
    public void freeCollateralValueIsTheUnallocatedShareOfTheAssetsLatestResult() throws Exception {
        CollateralAsset asset = ContainerTestSupport.crud().save(new CollateralAsset(), ContainerTestSupport.systemContext());
        Collateral collateral = new Collateral();
        collateral.setCollateralAsset(asset);
        collateral = ContainerTestSupport.crud().save(collateral, ContainerTestSupport.systemContext());
        // The 2024 result (750 of 1000 allocated) is saved before the 2021 one (100 of 1000).
        for (int year : new int[] {2024, 2021}) {
            AssetAllocationResult result = new AssetAllocationResult();
            result.setCollateralAsset(asset);
            result.setRealizableValueBCCY(new BigDecimal("1000"));
            result.setAllocatedValueBCCY(new BigDecimal(year == 2024 ? "750" : "100"));
            result(result, year);
        }

        BigDecimal free = ContainerTestSupport.lookup("CollateralManagerBean", CollateralManager.class)
                .calculateFreeCollateralValuePercentage(collateral.getId());

        // The free share of the latest result is (1000 - 750) / 1000 = 0.25; taking the 2021
        // result would give 0.9.
        assertEquals(0, new BigDecimal("0.25").compareTo(free));
    }
}
