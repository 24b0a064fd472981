/*
 * Shared base for converters that turn a collateral-managing-service CollateralAsset into the
 * model CollateralAsset. The two-argument convert fills identity, currency and base value, and
 * each subclass calls it before mapping its own asset kind. It also offers partner lookups for
 * those subclasses: by CLUID, first in the local database and then through the partner manager, or
 * by birth or registration number through a combined client search.
 */
package cz.talberia.colmanejb.modeling.integration.converters;

import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset;
import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerSearch;
import cz.talberia.colman.model.partner.SearchClientAttributes;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.modeling.integration.CMSManagerBean;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.EJBHelper;

import java.util.List;

public abstract class CMSCollateralAssetAbstractConverter extends AbstractConverter implements InterfaceConverter<CollateralAsset, cz.talberia.colman.model.collateralsandassets.CollateralAsset> {

    /**
     * Obtained from EJBHelper when each converter instance is created; subclasses use it for
     * lookups, deletes and flushes.
     */
    CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);

    @Override
    public cz.talberia.colman.model.collateralsandassets.CollateralAsset convert(CollateralAsset source) {
        cz.talberia.colman.model.collateralsandassets.CollateralAsset target = new cz.talberia.colman.model.collateralsandassets.CollateralAsset();
        convert(source, target);
        return target;
    }

    @Override
    public void convert(CollateralAsset source, cz.talberia.colman.model.collateralsandassets.CollateralAsset target) {

        // An asset whose source system is "COLMAN" carries this system's own id, so that id
        // becomes the asset id; an id from any other system is kept as an external source id
        // together with that system's id.
        if (source.getSourceSystem().getSystemId().equals("COLMAN")) {
            target.setAssetId(source.getSourceAssetId());
        } else {
            target.setSourceID(source.getSourceAssetId());
            target.setSourceSystemID(source.getSourceSystem().getSystemId());
        }

        String cbcol_currency = source.getCurrency();
        // A null currency stays null; otherwise the code is translated through the CDM mapping
        // "CBCOL_Currency".
        if (source.getCurrency() != null) {
            cbcol_currency = getMappedCodeValue(CodeTableMapSystem.CDM, "CBCOL_Currency", source.getCurrency());
        }

        target.setCurrency(cbcol_currency);
        target.setBaseValue(source.getBaseValue());
    }

    /**
     * Throwing variant: a CLUID that cannot be resolved ends in a CRM_LOAD_FAILED business
     * exception.
     */
    protected Partner findPartner(String cluid, MethodExecutionContext executionContext) {
        return findPartner(cluid, executionContext, true);
    }

    protected Partner findPartner(String cluid, MethodExecutionContext executionContext, boolean throwException) {

        Partner partner = null;

        PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);

        // The local Partner table is queried first, then the client is loaded through the partner
        // manager. Only when both return null does throwException decide between throwing
        // CRM_LOAD_FAILED and returning null.
        if ((partner = crudManager.runJPQLQueryWithSingleResult("from Partner where cluid = ?", Partner.class, cluid)) == null) {
            if ((partner = partnerManager.loadClientWithoutException(cluid, executionContext)) == null) {
                if (throwException)
                    throw CMSManagerBean.BusinessErrorException.createException("CRM_LOAD_FAILED");
            }
        }

        return partner;
    }

    protected Partner findPartnerByBirthOrRegistrationNumber(String id, Class<? extends Partner> targetClass, MethodExecutionContext ctx) {
        PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);

        SearchClientAttributes searchClientAttributes = new SearchClientAttributes();
        searchClientAttributes.setBirthNumberOrRegistrationNumber(id);
        // The search type is the lower-cased simple name of the target class; for example, a class
        // named FooPartner gives "foopartner".
        searchClientAttributes.setSearchType(targetClass.getSimpleName().toLowerCase());

        List<PartnerSearch> results = partnerManager.searchCombinedClients(searchClientAttributes);

        // Only a single unambiguous hit is loaded, and zero or several hits return null. The hit's
        // target class is instantiated, given the found CLUID and filled by loadClientData.
        if (results.size() == 1) {
            PartnerSearch partnerSearch = results.iterator().next();

            Partner partner = BeanUtils.instantiate(partnerSearch.getColmanTargetClass());
            partner.setCluid(partnerSearch.getCluid());
            return partnerManager.loadClientData(partner, ctx);
        }
        return null;
    }
}
