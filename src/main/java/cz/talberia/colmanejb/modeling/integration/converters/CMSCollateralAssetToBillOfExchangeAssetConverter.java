/*
 * Converts a service CollateralAsset into a BillOfExchangeAsset. The base converter maps the
 * common fields, then the bill-of-exchange part sets fixed defaults and builds partner roles. The
 * emitter CLUID resolves one partner that becomes both the emitter and the only debtor, and stored
 * roles are replaced by delete-and-flush on the shared CrudManager. Avals are appended once per
 * distinct CLUID other than the emitter's, numbered in the order they are added.
 */
package cz.talberia.colmanejb.modeling.integration.converters;

import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.BillOfExchange;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.BoeAval;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.partner.BoeDebtor;
import cz.talberia.colman.model.partner.BoeEmitter;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;

@ModelConverter(sourceClass = CollateralAsset.class, destinationClass = BillOfExchangeAsset.class)
public class CMSCollateralAssetToBillOfExchangeAssetConverter extends CMSCollateralAssetAbstractConverter {


    @Override
    public cz.talberia.colman.model.collateralsandassets.CollateralAsset convert(CollateralAsset source) {
        BillOfExchangeAsset target = new BillOfExchangeAsset();
        // Base fields are set only on newly created assets; the two-argument convert leaves an
        // existing target's base fields as they are.
        EntityUtil.setBaseFields(target);
        convert(source, target);
        return target;
    }

    @Override
    public void convert(CollateralAsset source, cz.talberia.colman.model.collateralsandassets.CollateralAsset target) {

        super.convert(source, target);

        // The cast requires target to be a BillOfExchangeAsset whenever the request contains a
        // bill of exchange.
        if (source.getBillOfExchange() != null)
            convert(source.getBillOfExchange(), (BillOfExchangeAsset) target);

    }

    private void convert(BillOfExchange boe, BillOfExchangeAsset boeAsset) {

        boeAsset.setIsBlank(boe.isIsBlank());
        // Issue place, maturity place, limit percentage and ceiling type are fixed values and are
        // not read from the request.
        boeAsset.setIssuePlace("Praha");
        boeAsset.setMaturityPlace("Praha");
        boeAsset.setLimitPercentage(BigDecimal.ONE);
        boeAsset.setCeilingType("BS");

        String emittorCluid = null;
        if (boe.getBoeEmittor() != null && StringUtils.isNotEmpty(boe.getBoeEmittor().getCluid())) {
            emittorCluid = boe.getBoeEmittor().getCluid();
            // This lookup does not throw, so an unknown emitter CLUID leaves the emitter and
            // debtors unchanged instead of failing.
            Partner partner = findPartner(emittorCluid, MethodExecutionContextTreadLocal.get(), false);

            if (partner != null) {
                BoeEmitter emitter = new BoeEmitter();
                EntityUtil.setBaseFields(emitter);
                emitter.setPartnerRoleType("BOEEM");
                emitter.setPartnerDescription(partner.getDescription());
                emitter.setConnectedEntiyDesc(boeAsset.getDescription());
                emitter.setPartner(partner);
                emitter.setBillOfExchange(boeAsset);

                // The stored emitter is replaced only when isSamePartners reports a different
                // partner. The old emitter is deleted and flushed before the new one is attached.
                if (!emitter.isSamePartners(boeAsset.getEmitter())) {
                    if (boeAsset.getEmitter() != null) {
                        crudManager.delete(boeAsset.getEmitter(), MethodExecutionContextTreadLocal.get());
                        crudManager.getEntityManager().flush();
                    }
                    boeAsset.setEmitter(emitter);
                }

                // debtor
                BoeDebtor debtor = new BoeDebtor();
                EntityUtil.setBaseFields(debtor);
                debtor.setPartnerRoleType("BOEDE");
                debtor.setPartnerDescription(partner.getDescription());
                debtor.setConnectedEntiyDesc(boeAsset.getDescription());
                debtor.setPartner(partner);
                debtor.setBillOfExchange(boeAsset);

                // Unlike the emitter, the debtors are always replaced: every existing debtor is
                // deleted, the list is cleared and the deletes are flushed, leaving the emitter's
                // partner as the single debtor.
                if (!boeAsset.getDebtors().isEmpty()) {
                    for (BoeDebtor defaultDebtor : boeAsset.getDebtors()) {
                        crudManager.delete(defaultDebtor, MethodExecutionContextTreadLocal.get());
                    }
                    boeAsset.getDebtors().clear();
                    crudManager.getEntityManager().flush();
                }
                boeAsset.getDebtors().add(debtor);

            }
        }

        if (boe.getAvals() != null) {
            // seq advances only for avals that are actually added. For example, avals with CLUIDs
            // [emitter, A, null, A, B] give A sequence 1 and B sequence 2.
            int seq = 1;
            for (BoeAval avalRequest : boe.getAvals().getAval()) {

                String avalCluid = avalRequest.getCluid();

                // emittorCluid stays null when there is no emitter, so in that case only null
                // CLUIDs are skipped here.
                if (avalCluid == null || avalCluid.equals(emittorCluid))
                    continue;//we want only different from emittor
                // Checking the asset's current avals also catches repeats within the same request,
                // because each added aval joins that list.
                if (boeAsset.getAvals().stream().anyMatch(aval -> StringUtils.isEqual(aval.getPartner().getCluid(), avalCluid)))
                    continue;//we want only to add them once


                cz.talberia.colman.model.partner.BoeAval aval = new cz.talberia.colman.model.partner.BoeAval();
                EntityUtil.setBaseFields(aval);

                // This lookup throws, so an aval CLUID that resolves nowhere aborts the conversion
                // with CRM_LOAD_FAILED.
                Partner avalPartner = findPartner(avalCluid, MethodExecutionContextTreadLocal.get());
                aval.setPartnerRoleType("BOEAV");
                aval.setPartnerDescription(avalPartner.getDescription());
                aval.setConnectedEntiyDesc(boeAsset.getDescription());
                aval.setSeqOfAval(BigDecimal.valueOf(seq++));
                aval.setPartner(avalPartner);
                aval.setBillOfExchange(boeAsset);

                boeAsset.getAvals().add(aval);
            }
        }

    }
}
