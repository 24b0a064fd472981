/*
 * Converts a service CollateralAsset into a LifeInsuranceAsset. After the base converter's common
 * fields, the life-insurance part copies contract dates, number, premium and mapped payment
 * periodicity. It then attaches the insured person and, through the insurance-company code list,
 * the insurance company partner as partner roles. Each role replaces the stored one only when
 * isSamePartners reports a different partner, and the old role is deleted and flushed through the
 * shared CrudManager first.
 */
package cz.talberia.colmanejb.modeling.integration.converters;

import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.LifeInsurance;
import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.collateralsandassets.lifeinsurance.LifeInsuranceAsset;
import cz.talberia.colman.model.partner.LifeInsInsuranceCompany;
import cz.talberia.colman.model.partner.LifeInsInsuredPerson;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.model.CodeBase;
import hu.appello.webdp.model.CodeElement;

@ModelConverter(sourceClass = CollateralAsset.class, destinationClass = LifeInsuranceAsset.class)
public class CMSCollateralAssetToLifeInsuranceAssetConverter extends CMSCollateralAssetAbstractConverter {

    @Override
    public LifeInsuranceAsset convert(CollateralAsset assetRequest) {
        LifeInsuranceAsset lifeInsuranceAsset = new LifeInsuranceAsset();
        EntityUtil.setBaseFields(lifeInsuranceAsset);
        convert(assetRequest, lifeInsuranceAsset);
        return lifeInsuranceAsset;
    }

    @Override
    public void convert(CollateralAsset source, cz.talberia.colman.model.collateralsandassets.CollateralAsset target) {

        super.convert(source, target);

        // The cast requires target to be a LifeInsuranceAsset whenever life-insurance data is
        // present.
        if (source.getLifeInsurance() != null)
            convert(source.getLifeInsurance(), (LifeInsuranceAsset) target);

    }

    private void convert(LifeInsurance lifeInsurance, LifeInsuranceAsset lifeInsuranceAsset) {


        // Each date is converted from the XML calendar type to a java.util.Date only when present;
        // an absent date leaves the target's current value unchanged.
        if (lifeInsurance.getSigningDate() != null)
            lifeInsuranceAsset.setInsuraceContractSignatureDate(lifeInsurance.getSigningDate().toGregorianCalendar().getTime());

        if (lifeInsurance.getValidFrom() != null)
            lifeInsuranceAsset.setValidFrom(lifeInsurance.getValidFrom().toGregorianCalendar().getTime());

        if (lifeInsurance.getValidTo() != null)
            lifeInsuranceAsset.setValidTo(lifeInsurance.getValidTo().toGregorianCalendar().getTime());

        lifeInsuranceAsset.setInsuranceContractNo(lifeInsurance.getInsuranceContractNumber());
        // The premium is stored as the insurance amount. The frequency code is translated through
        // the CDM mapping "CBCOL_Periodicity", and a null frequency stays null.
        lifeInsuranceAsset.setInsuranceAmount(lifeInsurance.getPremium());
        String premiumFreq = lifeInsurance.getPremiumFrequency() != null ? getMappedCodeValue(CodeTableMapSystem.CDM, "CBCOL_Periodicity", lifeInsurance.getPremiumFrequency()) : null;
        lifeInsuranceAsset.setPaymentPeriodicity(premiumFreq);

        //Pojisteny
        Partner insuredPerson = findPartner(lifeInsurance.getInsuredPerson().getCluid(), MethodExecutionContextTreadLocal.get(), false);
        // The insured-person lookup does not throw, so an unresolved CLUID just skips this role.
        // The request must still carry an insured person, because its CLUID is read without a
        // check.
        if (insuredPerson != null) {
            LifeInsInsuredPerson lifeInsInsuredPerson = new LifeInsInsuredPerson();
            EntityUtil.setBaseFields(lifeInsInsuredPerson);
            lifeInsInsuredPerson.setPartnerRoleType("LINPE");
            lifeInsInsuredPerson.setPartnerDescription(insuredPerson.getDescription());
            lifeInsInsuredPerson.setConnectedEntiyDesc(lifeInsuranceAsset.getDescription());
            lifeInsInsuredPerson.setPartner(insuredPerson);
            lifeInsInsuredPerson.setLifeInsurance(lifeInsuranceAsset);
            if (!lifeInsInsuredPerson.isSamePartners(lifeInsuranceAsset.getInsured())) {
                if (lifeInsuranceAsset.getInsured() != null) {
                    crudManager.delete(lifeInsuranceAsset.getInsured(), MethodExecutionContextTreadLocal.get());
                    crudManager.getEntityManager().flush();
                }
                lifeInsuranceAsset.setInsured(lifeInsInsuredPerson);
            }
        }

        //Pojistovna
        if (lifeInsurance.getInsuranceCompany() != null) {

            // The mapped code is stored on the asset and is also used to find the matching element
            // in the "CBCOL_InsuranceCompany" code base of "cscollateral".
            String insuranceCompanyCode = lifeInsurance.getInsuranceCompany() != null ? getMappedCodeValue(CodeTableMapSystem.CDM, "CBCOL_InsuranceCompany", lifeInsurance.getInsuranceCompany().getInsuranceCompany()) : null;
            lifeInsuranceAsset.setInsuranceCompany(insuranceCompanyCode);

            CodeBase codeBase = this.getCodeListManager().getCodeBaseByCode("CBCOL_InsuranceCompany", "cscollateral");
            CodeElement codeElement = this.getCodeListManager().getCodeElementByCodeBaseIdAndCodeElementCode(codeBase.getId(), insuranceCompanyCode);

            // Only an active code element leads to a company partner; an inactive one leaves the
            // blocked-at role as it is.
            if (Boolean.TRUE.equals(codeElement.getActive())) {

                // the company's CLUID follows the "CLUID:" marker in the code element description
                String cluid = codeElement.getDescription().substring(codeElement.getDescription().indexOf("CLUID:") + 6).trim();
                // The 6 added to indexOf is the length of "CLUID:". For example, the description
                // "X CLUID: 123" gives index 2, a substring from 8 and the trimmed CLUID "123".
                // This lookup does not throw, so an unknown CLUID adds no role.
                Partner insCompPartner = findPartner(cluid, MethodExecutionContextTreadLocal.get(), false);

                if (insCompPartner != null) {
                    // Unlike the other roles, the company role gets only its partner and asset; no
                    // role type or descriptions are set here.
                    LifeInsInsuranceCompany lifeInsInsuranceCompany = new LifeInsInsuranceCompany();
                    EntityUtil.setBaseFields(lifeInsInsuranceCompany);
                    lifeInsInsuranceCompany.setPartner(insCompPartner);
                    lifeInsInsuranceCompany.setLifeInsurance(lifeInsuranceAsset);
                    // The company role is kept in the blocked-at slot. It is replaced, after the
                    // old one is deleted and flushed, only when the partner differs.
                    if (!lifeInsInsuranceCompany.isSamePartners(lifeInsuranceAsset.getBlockedAt())) {
                        if (lifeInsuranceAsset.getBlockedAt() != null) {
                            crudManager.delete(lifeInsuranceAsset.getBlockedAt(), MethodExecutionContextTreadLocal.get());
                            crudManager.getEntityManager().flush();
                        }
                        lifeInsuranceAsset.setBlockedAt(lifeInsInsuranceCompany);
                    }
                }

            }
        }

    }

}
