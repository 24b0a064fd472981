/*
 * Checks that the printing template manager lists the stored template definitions, each rendered
 * as its id and segment joined by a space.
 */
package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import cz.talberia.colmanapi.documents.PrintingTemplateManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class PrintingTemplateManagerBeanTest {

    @Test
    public void listsTheStoredTemplateDefinitions() throws Exception {
        PrintingTemplateManager bean = ContainerTestSupport.lookup("PrintingTemplateManagerBean", PrintingTemplateManager.class);

        List<String> definitions = bean.getPrintingTemplateDefinitions().stream()
                .map(d -> d.getPrintingTemplateDefinitionId() + " " + d.getSegment()).collect(Collectors.toList());

        // containsAll tolerates extra definitions; CMSE0110 appears under two segments, so the
        // check compares id and segment pairs rather than ids alone.
        assertTrue(definitions.toString(), definitions.containsAll(java.util.Arrays.asList("CMSE0110 MSE", "CMSE0110 RETAIL", "CLCD0117 CORPORATE")));
    }
}
