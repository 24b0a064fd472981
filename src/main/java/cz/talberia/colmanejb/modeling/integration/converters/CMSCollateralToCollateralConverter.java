/*
 * Copies the header data of a service Collateral request onto a Collateral model: identifiers,
 * effectiveness, validity and signature dates, the loan flag and the agreement number. Which
 * identifier field receives the source collateral id depends on whether the request's source
 * system is "COLMAN". XML calendar values become java.util.Date. The nested static subclasses have
 * no bodies; each only registers this same mapping under @ModelConverter for one Collateral
 * subtype, so every subtype goes through the same convert(request, model).
 */
package cz.talberia.colmanejb.modeling.integration.converters;

import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralBillOfExchange;
import cz.talberia.colman.model.collateralsandassets.CollateralFunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.CollateralGuarantee;
import cz.talberia.colman.model.collateralsandassets.CollateralLifeInsurance;
import cz.talberia.colman.model.collateralsandassets.CollateralReceivable;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;

/**
 * Converter from {@link cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collateral}
 * to {@link cz.talberia.colman.model.collateralsandassets.Collateral}
 */
@ModelConverter(sourceClass = cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collateral.class,
        destinationClass = cz.talberia.colman.model.collateralsandassets.Collateral.class)
public class CMSCollateralToCollateralConverter extends AbstractConverter
        implements InterfaceConverter<cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collateral,
            cz.talberia.colman.model.collateralsandassets.Collateral> {

    @Override
    public cz.talberia.colman.model.collateralsandassets.Collateral convert(
            cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collateral source) {
        cz.talberia.colman.model.collateralsandassets.Collateral collateral =
                new cz.talberia.colman.model.collateralsandassets.Collateral();
        // The one-argument form only allocates a plain Collateral and delegates, so both forms
        // share one mapping.
        convert(source, collateral);
        return collateral;
    }

    @Override
    public void convert(
            cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collateral collateralRequest,
            cz.talberia.colman.model.collateralsandassets.Collateral collateral) {
        // getSourceSystem() and its system id must be non-null here. For "COLMAN" the id is taken
        // as this system's own collateral id. For any other system, the id and system are kept as
        // a foreign reference. Example: system "X", id "123" gives sourceID "123" and
        // sourceSystemID "X", and collateralID is left untouched.
        if (collateralRequest.getSourceSystem().getSystemId().equals("COLMAN")) {
            collateral.setCollateralID(collateralRequest.getSourceCollateralId());
        } else {
            collateral.setSourceID(collateralRequest.getSourceCollateralId());
            collateral.setSourceSystemID(collateralRequest.getSourceSystem().getSystemId());
        }
        // The effectiveness date is always overwritten, so a missing value in the request clears
        // it on an existing model.
        collateral.setEffectivenessDate(
                collateralRequest.getEffectivenessDate()!= null
                        ? collateralRequest.getEffectivenessDate().toGregorianCalendar().getTime()
                        : null
        );
        collateral.setSubjectOfTheLoan(collateralRequest.isSubjectOfTheLoan());
        // The valid-to date follows the same rule: null in the request writes null.
        collateral.setValidTo(
                collateralRequest.getValidTo() != null
                        ? collateralRequest.getValidTo().toGregorianCalendar().getTime()
                        : null
        );
        // Unlike the dates above, the signature date is written only when present. A request
        // without it keeps the signed date already on an updated model.
        if (collateralRequest.getSignatureDate() != null) {
            collateral.setSignedDate(collateralRequest.getSignatureDate().toGregorianCalendar().getTime());
        }
        collateral.setAgreementNumber(collateralRequest.getAgreementNumber());
        // The conversion of the future-receivables date is left to ConverterUtil.toDate rather
        // than an inline null check.
        collateral.setValidToForFutureReceivables(
                ConverterUtil.toDate(collateralRequest.getValidToForFutureReceivables())
        );
    }

    /**
     * Each nested class inherits all behaviour and exists only so the converter registry finds a
     * converter for this specific destination subtype.
     */
    @ModelConverter(sourceClass = cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collateral.class,
            destinationClass = CollateralBillOfExchange.class)
    public static class CMSCollateralToCollateralBillOfExchangeConverter extends CMSCollateralToCollateralConverter {
    }

    @ModelConverter(sourceClass = cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collateral.class,
            destinationClass = CollateralFunctionalUnit.class)
    public static class CMSCollateralToCollateralFunctionalUnitConverter extends CMSCollateralToCollateralConverter {
    }

    @ModelConverter(sourceClass = cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collateral.class,
            destinationClass = CollateralGuarantee.class)
    public static class CMSCollateralToCollateralGuaranteeConverter extends CMSCollateralToCollateralConverter {
    }

    @ModelConverter(sourceClass = cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collateral.class,
            destinationClass = CollateralLifeInsurance.class)
    public static class CMSCollateralToCollateralLifeInsuranceConverter extends CMSCollateralToCollateralConverter {
    }

    @ModelConverter(sourceClass = cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collateral.class,
            destinationClass = CollateralReceivable.class)
    public static class CMSCollateralToCollateralReceivableConverter extends CMSCollateralToCollateralConverter {
    }
}
