/*
 * Generates a collateral overview workbook through the container bean for two saved persons and
 * reads it back with POI. The partners are passed in the reverse of name order, so the test shows
 * that the sheet sorts them and gives each a letter symbol in that order. No loans are passed, and
 * the graph's set of modeling entities is empty.
 */
package cz.talberia.colmanejb.sheetGenerator;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.sheetgenerator.filter.LoanFilter;
import cz.talberia.colman.model.sheetgenerator.filter.PartnerFilter;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.modeling.ExportSheetEnum;
import cz.talberia.colmanapi.sheetGenerator.CollateralOverviewSheetGeneratorManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class CollateralOverviewSheetGeneratorManagerBeanTest {

    /**
     * Saves a person whose description is the name plus " (T7)"; the sheet shows this description,
     * not the unified name.
     */
    private static Partner person(String name) throws Exception {
        Person person = new Person();
        person.setUnifiedName(name);
        person.setDescription(name + " (T7)");
        person.setCluid("T7-" + name);
        return ContainerTestSupport.crud().save(person, ContainerTestSupport.systemContext());
    }

    @Test
    public void sheetListsTheSelectedPartnersInNameOrderWithTheirSymbols() throws Exception {
        CollateralOverviewSheetGeneratorManager bean = ContainerTestSupport.lookup("CollateralOverviewSheetGeneratorManagerBean",
                CollateralOverviewSheetGeneratorManager.class);
        Partner zeman = person("Zeman");
        Partner adam = person("Adam");
        // The graph gets an empty set of modeling entities before the sheet is generated.
        AllocationGraph graph = new AllocationGraph("T7", false, false);
        graph.setModelingEntitiesWhichCreatedTheGraph(new HashSet<>());

        // Zeman is passed before Adam, yet the sheet must list Adam first.
        byte[] bytes = bean.generateSheet(graph, new PartnerFilter(Arrays.asList(zeman, adam)), new LoanFilter(Collections.emptyList()),
                null, ExportSheetEnum.BOTH, "cs");

        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(bytes))) {
            Sheet sheet = workbook.getSheetAt(0);
            // Row 0 is not checked; partner rows start at index 1.
            Row first = sheet.getRow(1);
            Row second = sheet.getRow(2);
            assertEquals("A.", first.getCell(0).getStringCellValue());
            assertEquals("Adam (T7)", first.getCell(1).getStringCellValue());
            assertEquals("B.", second.getCell(0).getStringCellValue());
            assertEquals("Zeman (T7)", second.getCell(1).getStringCellValue());
            // The third cell of Zeman's row is numeric and 0 when no loans are given.
            assertEquals(0, second.getCell(2).getNumericCellValue(), 0);
        }
    }
}
