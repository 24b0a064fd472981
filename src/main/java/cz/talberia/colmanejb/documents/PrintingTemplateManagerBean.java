/*
 * Reads printing template definitions and printing attribute descriptors, each method returning
 * every row of its entity type with no filtering or ordering.
 */
package cz.talberia.colmanejb.documents;

import cz.talberia.colman.model.documents.PrintingAttributeDescriptor;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colmanapi.documents.PrintingTemplateManager;

import hu.appello.webdp.ejb.core.AbstractManager;

import java.util.List;

import javax.ejb.Stateless;

@Stateless
public class PrintingTemplateManagerBean extends AbstractManager implements PrintingTemplateManager {

    @Override
    public List<PrintingTemplateDefinition> getPrintingTemplateDefinitions() {
        String jpql = "select pt from PrintingTemplateDefinition pt";
        // The empty array means the query has no bound parameters.
        return runJPQLQuery(jpql, PrintingTemplateDefinition.class, new Object[0]);
    }

    @Override
    public List<PrintingAttributeDescriptor> getPrintingAttributeDescriptors() {
        String jpql = "select pa from PrintingAttributeDescriptor pa";
        return runJPQLQuery(jpql, PrintingAttributeDescriptor.class, new Object[0]);
    }
}
