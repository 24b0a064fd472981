/*
 * Supplies the cscollateral module's configuration entities to the transfer walker framework.
 * Asked for the entities related to a null root, it loads every instance of eight configuration
 * types through their manager beans and returns them as one set. The class annotation lists the
 * same eight types in the same order, both as the load order and as the types saved as
 * collections. Change detection returns nothing, and a non-null entity has no related entities, so
 * this walker gathers data only through the null-rooted full load.
 */
package cz.talberia.colmanejb;

import cz.talberia.colman.model.codetablemap.CodeTableMap;
import cz.talberia.colman.model.collateralsandassets.CollateralActivationDocumentSettings;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.documents.PrintingAttributeDescriptor;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.partner.RelevantAlertTypeSettings;
import cz.talberia.colman.model.watchdog.WatchdogICOColmanCLUIDMap;
import cz.talberia.colmanapi.codetablemap.CodeTableMapManager;
import cz.talberia.colmanapi.collateral.CollateralActivationDocumentSettingsManager;
import cz.talberia.colmanapi.collateral.CollateralSubtypeSettingsManager;
import cz.talberia.colmanapi.documents.PrintingTemplateManager;
import cz.talberia.colmanapi.relevantalerttypesettings.RelevantAlertTypeSettingsManager;

import hu.appello.rate.model.Holiday;
import hu.appello.webdp.api.repository.Repository;
import hu.appello.webdp.ejb.configuration.transfer.CallType;
import hu.appello.webdp.ejb.configuration.transfer.walker.EntityRelationWalker;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.configuration.transfer.ModuleSpecific;
import hu.appello.webdp.model.configuration.transfer.ModuleSpecificConfigurationWalker;
import hu.appello.webdp.util.EJBHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A new configuration type has to be added to both lists here and to the null branch of
 * getRelatedEntities, or this walker never gathers it.
 */
@ModuleSpecificConfigurationWalker(
        loadOrder = {
                CodeTableMap.class,
                CollateralSubtypeSettings.class,
                CollateralActivationDocumentSettings.class,
                PrintingAttributeDescriptor.class,
                PrintingTemplateDefinition.class,
                RelevantAlertTypeSettings.class,
                Holiday.class,
                WatchdogICOColmanCLUIDMap.class

        },
        typesToSaveAsCollection = {
                CodeTableMap.class,
                CollateralSubtypeSettings.class,
                CollateralActivationDocumentSettings.class,
                PrintingAttributeDescriptor.class,
                PrintingTemplateDefinition.class,
                RelevantAlertTypeSettings.class,
                Holiday.class,
                WatchdogICOColmanCLUIDMap.class
        })
@ModuleSpecific
public class CollateralModuleRelationWalker extends EntityRelationWalker<Object> {

    // The three constructors only pass their arguments to the base walker and add no state here.
    public CollateralModuleRelationWalker() {
        super();

    }

    public CollateralModuleRelationWalker(Repository repository) {
        super(repository);

    }

    public CollateralModuleRelationWalker(Repository repository, CallType callType) {
        super(repository, callType);

    }

    // Reports no modified types whatever date or batch size is given, so a caller asking this
    // module for changes gets an empty set.
    @Override
    public Set<Class<?>> searchForModifiedEntity(Date olderThan, Long batchSize) throws EntityRelationWalker.EntityModifiedException {
        return Collections.emptySet();
    }

    @Override
    public Collection<Object> getRelatedEntities(Object entity) {
        // A HashSet, so the result has no order and entities that are equal to each other collapse
        // into one.
        Collection<Object> relatedEntites = new HashSet<Object>();
        // Only the null call loads anything; for any real entity the set stays empty and the walk
        // does not go further from it.
        if (entity == null) {
            List<CodeTableMap> codeTableMaps = EJBHelper.getInstance().getEjb(CodeTableMapManager.class).getAllCodeTablesMapping();
            relatedEntites.addAll(codeTableMaps);

            relatedEntites.addAll(EJBHelper.getInstance().getEjb(CollateralSubtypeSettingsManager.class).getCollateralSubtypeSettings());
            relatedEntites.addAll(EJBHelper.getInstance().getEjb(CollateralActivationDocumentSettingsManager.class).getCollateralActivationDocumentSettings());
            // Both printing lists come from the same manager type, which is looked up separately
            // for each list.
            relatedEntites.addAll(EJBHelper.getInstance().getEjb(PrintingTemplateManager.class).getPrintingAttributeDescriptors());
            relatedEntites.addAll(EJBHelper.getInstance().getEjb(PrintingTemplateManager.class).getPrintingTemplateDefinitions());
            relatedEntites.addAll(EJBHelper.getInstance().getEjb(RelevantAlertTypeSettingsManager.class).getAllRelevantAlertTypeSettings());
            // Holidays and the watchdog map are read with the generic CrudManager findAll for
            // their class.
            relatedEntites.addAll(EJBHelper.getInstance().getEjb(CrudManager.class).findAll(Holiday.class));

            relatedEntites.addAll(EJBHelper.getInstance().getEjb(CrudManager.class).findAll(WatchdogICOColmanCLUIDMap.class));
        }

        return relatedEntites;
    }

    @Override
    public String getModule() {
        // This module key matches the cscollateral prefix used for descriptor lookups and field
        // language ids elsewhere in this package.
        return "cscollateral";
    }

}
