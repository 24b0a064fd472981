/*
 * Checks the file names the refresh-from-cadastre generator gives a functional unit and an ELNNV
 * document, neither of them saved.
 */
package cz.talberia.colmanejb.sheetGenerator;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colmanapi.sheetGenerator.RefreshFUFromCadastreXlsGeneratorManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class RefreshFUFromCadastreXlsGeneratorManagerBeanTest {

    @Test
    public void sheetIsNamedAfterTheUnitOrDocumentAndTheTimeOfMaking() throws Exception {
        RefreshFUFromCadastreXlsGeneratorManager bean = ContainerTestSupport.lookup("RefreshFUFromCadastreXlsGeneratorManagerBean",
                RefreshFUFromCadastreXlsGeneratorManager.class);
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId("FU-000123");
        ELNNV elnnv = new ELNNV();
        elnnv.setDocumentName("Navrh-vkladu");

        // A unit is named by its asset id, a document by its document name.
        String forUnit = bean.generateFilename(unit);
        String forDocument = bean.generateFilename(elnnv);

        // After the prefix and the name come a group of eight digits and one of six, the making
        // time by the test's name, then .xlsx. The digits are matched only by pattern because they
        // change with each run.
        assertTrue(forUnit, forUnit.matches("FunctionalUnitCadastreSynchronizationSheet-FU-000123-\\d{8}-\\d{6}\\.xlsx"));
        assertTrue(forDocument, forDocument.matches("FunctionalUnitCadastreSynchronizationSheet-Navrh-vkladu-\\d{8}-\\d{6}\\.xlsx"));
    }
}
