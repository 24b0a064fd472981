/*
 * Maps a service-layer collateral asset onto a ReceivableAsset model. The parent converter fills
 * the shared asset fields first. When the request carries a receivable part, a bank account is
 * added and the owner may be replaced. convert(source) creates a new entity and hands it to
 * convert(request, model), which can also update an existing model. The private convert writes the
 * receivable data and looks up partners. It may delete the previous owner through crudManager, so
 * it needs the method execution context from MethodExecutionContextTreadLocal to be set on the
 * current thread.
 */
package cz.talberia.colmanejb.modeling.integration.converters;

import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Receivable;
import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableBankAccount;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.ReceivableOwner;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.EJBHelper;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

/**
 * Converter from {@link CollateralAsset} to {@link ReceivableAsset}
 */
@ModelConverter(sourceClass = cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset.class,
        destinationClass = ReceivableAsset.class)
public class CMSCollateralAssetToReceivableAssetConverter extends CMSCollateralAssetAbstractConverter {
    @Override
    public ReceivableAsset convert(cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset assetRequest) {
        ReceivableAsset receivableAsset = new ReceivableAsset();
        EntityUtil.setBaseFields(receivableAsset);
        // Creating and updating run through the same two-argument convert, so a new entity gets
        // exactly the same mapping as an existing one.
        convert(assetRequest, receivableAsset);
        return receivableAsset;
    }

    @Override
    public void convert(cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset assetRequest,
            cz.talberia.colman.model.collateralsandassets.CollateralAsset assetModel) {
        super.convert(assetRequest, assetModel);
        if (assetRequest.getReceivable() != null){
            // The cast means assetModel must be a ReceivableAsset whenever the request has a
            // receivable part; any other CollateralAsset subtype throws ClassCastException here.
            convert(assetRequest.getReceivable(), (ReceivableAsset) assetModel);
        }
    }

    private void convert(Receivable receivable, ReceivableAsset receivableAsset) {
        // The base value is reset to zero on every conversion of a receivable, including updates
        // of an existing model.
        receivableAsset.setBaseValue(BigDecimal.ZERO);
        // The incoming bank code is translated through the CDM code table mapping "CBCOL_BankCode"
        // before it is stored.
        String mappedbankCode = getMappedCodeValue(CodeTableMapSystem.CDM, "CBCOL_BankCode", receivable.getBankCode());
        ReceivableBankAccount bankAccount = new ReceivableBankAccount();
        EntityUtil.setBaseFields(bankAccount);
        bankAccount.setBankAccount(receivable.getAccountNumber());
        bankAccount.setBankAccountPrefix(receivable.getAccountPrefix());
        // The mapped code is stored, not the raw one, so the duplicate check below compares
        // against mapped codes already held on the model.
        bankAccount.setBankCode(mappedbankCode);
        bankAccount.setReceiveable(receivableAsset);
        EJBHelper.getInstance().getEjb(DescriptionManager.class).calculateDescription(bankAccount);

        // Adds the bank account unless the model already holds one with the same prefix, number
        // and bank code. Other accounts already on the model are kept.
        if (receivableAsset.getBankAccounts().stream().noneMatch(account -> account.calculateDescription().equals(bankAccount.calculateDescription()))) {
            receivableAsset.getBankAccounts().add(bankAccount);
        }

        // The owner partner is looked up by the owner's cluid. If none is found, the whole owner
        // block is skipped and any existing owner stays unchanged.
        Partner partner = findPartner(receivable.getReceivableOwner().getCluid(), MethodExecutionContextTreadLocal.get(), false);
        if (partner != null) {
            // The spouse partner is looked up only when sjmSpouse2Cluid is non-empty; otherwise
            // the new owner gets a null spouse.
            Partner sjmPartner = StringUtils.isNotEmpty(receivable.getReceivableOwner().getSjmSpouse2Cluid())
                    ? findPartner(receivable.getReceivableOwner().getSjmSpouse2Cluid(), MethodExecutionContextTreadLocal.get())
                    : null;
            ReceivableOwner receivableOwner = new ReceivableOwner();
            EntityUtil.setBaseFields(receivableOwner);
            receivableOwner.setPartnerRoleType("RECOW");
            receivableOwner.setPartnerDescription(partner.getDescription());
            receivableOwner.setConnectedEntiyDesc(receivableAsset.getDescription());
            receivableOwner.setPartner(partner);
            receivableOwner.setSjmPartner(sjmPartner);
            receivableOwner.setReceivableAsset(receivableAsset);
            // The owner is replaced only when the partners differ. The old owner is deleted and
            // the persistence context flushed before the new owner is attached, so the delete
            // reaches the database first.
            if (!receivableOwner.isSamePartners(receivableAsset.getOwner())) {
                if (receivableAsset.getOwner() != null) {
                    crudManager.delete(receivableAsset.getOwner(), MethodExecutionContextTreadLocal.get());
                    crudManager.getEntityManager().flush();
                }
                receivableAsset.setOwner(receivableOwner);
            }
        }
    }
}
