/*
 * Local EJB interface that turns an AllocationGraph, filtered by partner and loan filters, into
 * sheet bytes of an ExportSheetEnum type and language; its converter map has the same type that
 * ExportSheetUtil.getExportSheetConverters returns.
 */
package cz.talberia.colmanapi.sheetGenerator;

import cz.talberia.colman.model.sheetgenerator.filter.LoanFilter;
import cz.talberia.colman.model.sheetgenerator.filter.PartnerFilter;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.modeling.ExportSheetEnum;

import hu.appello.webdp.api.listcontentexport.ListExportPropertyValueResolver;

import java.util.Map;

import javax.ejb.Local;

/**
 * Business interface of {@code CollateralOverviewSheetGeneratorManagerBean}.
 */
@Local
public interface CollateralOverviewSheetGeneratorManager {

    byte[] generateSheet(AllocationGraph item, PartnerFilter partnerFilter, LoanFilter loanFilter, Map<Class, ListExportPropertyValueResolver> converterMapByClass, ExportSheetEnum exportSheetType, String language);

    /**
     * Same inputs as the shorter overload plus two string-to-string maps naming loans and
     * partners.
     */
    byte[] generateSheet(AllocationGraph item, PartnerFilter partnerFilter, LoanFilter loanFilter, Map<Class, ListExportPropertyValueResolver> converterMapByClass, ExportSheetEnum exportSheetType, String language, Map<String, String> loanNamingSymbols, Map<String, String> partnersNamingMap);
}
