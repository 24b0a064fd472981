/*
 * Local EJB contract with two parameterless list getters, unlike CSDocumentManager's descriptor
 * getter keyed by a template definition id.
 */
package cz.talberia.colmanapi.documents;

import cz.talberia.colman.model.documents.PrintingAttributeDescriptor;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;

import java.util.List;

import javax.ejb.Local;

/**
 * Business interface of {@code PrintingTemplateManagerBean}.
 */
@Local
public interface PrintingTemplateManager {

    List<PrintingTemplateDefinition> getPrintingTemplateDefinitions();

    List<PrintingAttributeDescriptor> getPrintingAttributeDescriptors();
}
