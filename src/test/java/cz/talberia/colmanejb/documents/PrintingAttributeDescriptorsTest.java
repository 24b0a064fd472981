/*
 * Checks that the document manager finds printing attribute descriptors by template definition id.
 * Three descriptors are saved, two with PAD-DEF-1 and one with PAD-DEF-2, and the lookup for
 * PAD-DEF-1 must return exactly two.
 */
package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.documents.PrintingAttributeDescriptor;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

public class PrintingAttributeDescriptorsTest {

    @Test
    public void descriptorsAreFoundByTheirTemplateDefinitionId() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        // The repeated id checks that both matching descriptors come back rather than one, and
        // PAD-DEF-2 checks that other definitions are filtered out.
        for (String definition : new String[] {"PAD-DEF-1", "PAD-DEF-1", "PAD-DEF-2"}) {
            crud.save(ContainerTestSupport.with(new PrintingAttributeDescriptor(), "prTemplateDefinition", definition), ContainerTestSupport.systemContext());
        }

        List<PrintingAttributeDescriptor> found = ContainerTestSupport.lookup("CSDocumentManagerBean", CSDocumentManager.class)
                .getPrintingAttributeDescriptors("PAD-DEF-1");

        assertEquals(2, found.size());
    }
}
