package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colmanapi.documents.PrintingTemplateManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class PrintingTemplateManagerBeanTest {

    @Test
    public void listsTheStoredTemplateDefinitions() throws Exception {
        PrintingTemplateManager bean = ContainerTestSupport.lookup("PrintingTemplateManagerBean", PrintingTemplateManager.class);
        PrintingTemplateDefinition definition = new PrintingTemplateDefinition();
        ContainerTestSupport.with(definition, "printingTemplateDefinitionId", "T1_PRNDS0001");
        ContainerTestSupport.with(definition, "bankRepresentatives", 2);
        ContainerTestSupport.crud().save(definition, ContainerTestSupport.systemContext());

        List<PrintingTemplateDefinition> definitions = bean.getPrintingTemplateDefinitions();

        assertTrue(definitions.stream().anyMatch(d -> "T1_PRNDS0001".equals(d.getPrintingTemplateDefinitionId())
                && Integer.valueOf(2).equals(d.getBankRepresentatives())));
    }
}
