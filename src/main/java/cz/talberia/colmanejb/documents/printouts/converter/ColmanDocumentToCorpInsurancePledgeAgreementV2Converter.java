/*
 * Builds the CorpInsurancePledgeAgreement print object from an InternalDocument that carries an
 * insurance record. The one-argument convert creates the root through the object factory, and the
 * two-argument convert then fills it in a fixed order: collateral provider, policy holder,
 * clients, insurance company, co-debtors, loans, penalty, insurance-object texts, co-insurer,
 * insurance agreement, current contract, co-owners and signatures. Every partner section goes
 * through the shared partner converter with a two-letter role code. Several partner sections also
 * feed the agreement's shared subject-to-contract-register flag through checkContractRegister. A
 * missing insurance, insurance company or contract type raises ValidationException.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.partner.CoOwner;
import cz.talberia.colman.model.partner.InsuranceBeneficiary;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.PolicyHolder;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.PenaltyDefinition;
import cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_02.CoInsurer;
import cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_02.CoOwners;
import cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_02.CorpInsurancePledgeAgreement;
import cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_02.InsuranceAgreement;
import cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_02.InsuranceCompanies;
import cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_02.ObjectFactory;
import cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_02.PolicyHolders;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.MultipleComparator;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanAgreementNumber;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanType;

import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

@ModelConverter(sourceClass = InternalDocument.class, destinationClass = CorpInsurancePledgeAgreement.class)
public class ColmanDocumentToCorpInsurancePledgeAgreementV2Converter extends TemplateConverter implements InterfaceConverter<InternalDocument, CorpInsurancePledgeAgreement> {

	/**
	 * Factory for the root agreement and its container elements (policy holders, clients,
	 * co-owners, insurance agreement and so on).
	 */
	private ObjectFactory rootObjectFactory = new ObjectFactory();
	private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory penaltyDefinitionObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory();
    private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory securedLoansObjectFactory =
			new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory();

    /**
     * Built in the constructor with this instance passed in, and shared by every partner section,
     * so all partner conversions use the same settings.
     */
    private ColmanPartnerRoleToPartnerV2Converter partnerConverter;

    public ColmanDocumentToCorpInsurancePledgeAgreementV2Converter() {
		partnerConverter = new ColmanPartnerRoleToPartnerV2Converter(this);
	}

	@Override
    public Object convertDocument(InternalDocument colmanDocument) {
		return convert(colmanDocument);
    }

	@Override
    public CorpInsurancePledgeAgreement convert(InternalDocument colmanDocument) {
		CorpInsurancePledgeAgreement corpInsurancePledgeAgreement = rootObjectFactory.createCorpInsurancePledgeAgreement();
		convert(colmanDocument, corpInsurancePledgeAgreement);
		return corpInsurancePledgeAgreement;
	}

	@Override
    public void convert(InternalDocument colmanDocument, CorpInsurancePledgeAgreement corpInsurancePledgeAgreement) {
		Collateral collateral = getDocumentCollateral(colmanDocument);
		// The lists are read by position: index 0 holds collateral providers, 1 holds clients and
		// 2 holds co-debtors. The co-debtor list is not used further down; co-debtors are read
		// from the main collateral instead.
		List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);
		List<PartnerRole> collateralProviderList = partnerRoleLists[0];
		List<PartnerRole> clientList = partnerRoleLists[1];
		List<PartnerRole> coDebtorList = partnerRoleLists[2];

		Insurance insurance = colmanDocument.getInsurance();
		// Insurance is required, because almost every later section reads from it.
		if (insurance == null) {
			throw new ValidationException("cscollateral/missingInsurance", false);
		}

		corpInsurancePledgeAgreement.setDocumentSegment(colmanDocument.getOwnerInDms().getClientCategory());
		corpInsurancePledgeAgreement.setEvidenceNumber(colmanDocument.getEvidenceNumber());

		setCollateralProviders(corpInsurancePledgeAgreement, collateralProviderList, colmanDocument);

		PolicyHolder policyHolder = insurance.getPolicyHolder();
		InsuranceBeneficiary insuranceBeneficiary = insurance.getInsBenefeiciaries();

		// The policy-holder section is written only when the holder differs from the beneficiary
		// in either the partner or the SJM partner. Each pair counts as equal when both sides are
		// null, the same reference, or equals() holds. If both pairs match, the holder is already
		// printed as collateral provider and no policy-holder block is added.
		if (!(policyHolder.getPartner() == insuranceBeneficiary.getPartner() ||
				(policyHolder.getPartner() != null && insuranceBeneficiary.getPartner() != null &&
				policyHolder.getPartner().equals(insuranceBeneficiary.getPartner())))
				|| !(policyHolder.getSjmPartner() == insuranceBeneficiary.getSjmPartner() ||
						(policyHolder.getSjmPartner() != null && insuranceBeneficiary.getSjmPartner() != null &&
						policyHolder.getSjmPartner().equals(insuranceBeneficiary.getSjmPartner())))
				) {			
			PolicyHolders policyHolders = rootObjectFactory.createPolicyHolders();
			corpInsurancePledgeAgreement.setPolicyHolders(policyHolders);

			Partner partner = partnerConverter.convert(policyHolder, "PK");
			// The relevant-role set is asked again for each partner, so whether a role affects the
			// contract-register flag is decided per document.
			if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("policyHolder")) {
				checkContractRegister(partner, corpInsurancePledgeAgreement);
			}
			policyHolders.setPolicyHolder(partner);
		}

		setClients(corpInsurancePledgeAgreement, clientList, colmanDocument);

		InsuranceCompanies insuranceCompanies = rootObjectFactory.createInsuranceCompanies();
		corpInsurancePledgeAgreement.setInsuranceCompanies(insuranceCompanies);
		// The insurance-companies container is attached before this check, but the exception ends
		// the whole conversion anyway.
		if (insurance.getInsuranceCompany() == null) {
			throw new ValidationException("cscollateral/missingInsuranceCompany", false);
		}
		insuranceCompanies.setInsuranceCompany(partnerConverter.convert(insurance.getInsuranceCompany(), "PL"));
		// Co-debtors come from the main collateral's secured-loan container. The section is
		// skipped when either the main collateral or the container is absent.
		if (colmanDocument.getMainCollateral() != null && 
				colmanDocument.getMainCollateral().getPrnSecLoansContainer() != null) {
			setCoDebtors(corpInsurancePledgeAgreement, colmanDocument.getMainCollateral().getPrnSecLoansContainer().getCodebtors(), colmanDocument);
		}

		corpInsurancePledgeAgreement.setAgreementNumber(getAgreementNumber(colmanDocument));

		ColmanBankAddressToBankAddressV2Converter bankAddressConverter = new ColmanBankAddressToBankAddressV2Converter();
		corpInsurancePledgeAgreement.setBankAddress(bankAddressConverter.convert(colmanDocument));

		ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanV2Converter();
		ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountV2Converter();
		setLoans(prnSecuredLoanItemConverter, prnSecuredLoanSumConverter, corpInsurancePledgeAgreement, collateral, colmanDocument);

		setPenalty(corpInsurancePledgeAgreement, colmanDocument);

		// The lot count falls back to zero when the container or its value is null.
		corpInsurancePledgeAgreement.setPrnNumberOfLots(insurance.getPrnInsuranceObjectContainer() == null || colmanDocument.getInsurance().getPrnInsuranceObjectContainer().getPrnNumberOfLots() == null ? BigDecimal.ZERO : colmanDocument
				.getInsurance().getPrnInsuranceObjectContainer().getPrnNumberOfLots());
		
		// The object count is zero only when the container is missing. A null count inside an
		// existing container is passed through as null.
		corpInsurancePledgeAgreement.setPrnNumberOfObjects(insurance.getPrnInsuranceObjectContainer() != null ?
				insurance.getPrnInsuranceObjectContainer().getPrnNumberOfObjects() : BigDecimal.ZERO);

		// The project description defaults to an empty string rather than null.
		corpInsurancePledgeAgreement.setPrnProjectDescription(insurance.getPrnInsuranceObjectContainer() != null && colmanDocument.getInsurance().getPrnInsuranceObjectContainer().getPrnProjectDescription() != null ? colmanDocument.getInsurance()
                .getPrnInsuranceObjectContainer().getPrnProjectDescription() : "");

		// The lots description is HTML-formatted by convertInsuranceObject. A missing container
		// gives null, so the field stays empty.
		corpInsurancePledgeAgreement.setLotsDescription(convertInsuranceObject(insurance.getPrnInsuranceObjectContainer() == null ? null :
				colmanDocument.getInsurance().getPrnInsuranceObjectContainer().getLotsDescription()));

        corpInsurancePledgeAgreement.setPrnPledgeRank(colmanDocument.getPrnPledgeRank());
        
        corpInsurancePledgeAgreement.setPrnAnnouncementForCoInsurer(colmanDocument.getPrnAnnouncementForCoInsurer());

		CoInsurer coInsurer;
		coInsurer = new CoInsurer();

		// The co-insurer is printed unless it is explicitly marked deleted. A null deleted flag
		// counts as not deleted. The CoInsurer wrapper is only attached when this test passes.
		if (colmanDocument.getInsurance() != null && colmanDocument.getInsurance().getCoInsurer() != null &&
				(colmanDocument.getInsurance().getCoInsurer().isDeleted() == null ||
				(colmanDocument.getInsurance().getCoInsurer().isDeleted() != null &&
						!colmanDocument.getInsurance().getCoInsurer().isDeleted()))) {
			coInsurer.setCoInsurer(partnerConverter.convert(colmanDocument.getInsurance().getCoInsurer(), "CI"));
			corpInsurancePledgeAgreement.setCoInsurers(coInsurer);
		}

		InsuranceAgreement insuranceAgreement = rootObjectFactory.createInsuranceAgreement();
		corpInsurancePledgeAgreement.setInsuranceAgreement(insuranceAgreement);

        // The signature date is converted with day precision plus time zone. The contract number
        // is copied as is.
        insuranceAgreement.setContractSignatureDate(ConverterUtil.toXMLGregorianCalendarDayPrecisionWithTimeZone(insurance.getContractSignatureDate()));
		insuranceAgreement.setInsuranceContractNumber(insurance.getInsuranceContractNumber());

		if (insurance.getInsuranceContractType() == null) {
			throw new ValidationException("cscollateral/missingInsuranceContractType", false);
		}
		// The raw contract type is translated through getCdmMappedValue under the key
		// CBCOL_InsuranceContractType, the same lookup used for the penalty currency.
		insuranceAgreement.setInsuranceContractType(getCdmMappedValue("CBCOL_InsuranceContractType", insurance.getInsuranceContractType()));
        corpInsurancePledgeAgreement.setInsuranceObjectDescription(convertInsuranceObject(insurance.getPrnInsuranceObjectContainer() == null ? null :
                insurance.getPrnInsuranceObjectContainer().getInsuranceObjectDescription()));

		setCurrentContract(corpInsurancePledgeAgreement, colmanDocument);
		setPreviousAgreement(corpInsurancePledgeAgreement, colmanDocument);
		setCoOwners(corpInsurancePledgeAgreement, colmanDocument);
		setSignatures(corpInsurancePledgeAgreement, colmanDocument);

	}

	/**
	 * Sets the agreement-level flag only while it is null or false, recomputing it from this
	 * partner's organisation. A partner with no organisation, or with a null organisation flag,
	 * gives false. Once any checked partner yields true, later partners cannot reset it. Example:
	 * provider false, client true, co-owner false gives a final value of true.
	 */
	private void checkContractRegister(Partner partner, CorpInsurancePledgeAgreement corpInsurancePledgeAgreement) {
		if (corpInsurancePledgeAgreement.isSubjectToContractRegister() == null
				|| (corpInsurancePledgeAgreement.isSubjectToContractRegister() != null
						&& !corpInsurancePledgeAgreement.isSubjectToContractRegister())) {
			Boolean isSubjectToContractRegister = partner.getOrganisation() != null
					&& partner.getOrganisation().isSubjectToContractRegister() != null
					&& partner.getOrganisation().isSubjectToContractRegister() ? true : false;
			corpInsurancePledgeAgreement.setSubjectToContractRegister(isSubjectToContractRegister);
		}
	}

	/**
	 * Counts lines that begin with a dash. A null text counts as zero. Example: "- a\n- b\nc"
	 * splits into three lines, two of which start with "-", giving 2. A line ending in "\r" still
	 * counts, because only the start is tested.
	 */
	private BigDecimal getNumberOfObjects(String text) {
		int cnt = 0;

		if(text == null) return BigDecimal.ZERO;

		String[] split = text.split("\n");
		for (String line : split) {
			if (line.startsWith("-")) {
				cnt++;
			}
		}
		return BigDecimal.valueOf(cnt);
	}

	/**
	 * Null or empty text gives null. Otherwise carriage returns are dropped, each newline becomes
	 * "<br>", and a leading "<br>" is added. Example: "A\r\nB" becomes "<br>A<br>B".
	 */
	private String convertInsuranceObject(String text) {
		if (StringUtils.isEmpty(text)) {
			return null;
		}
		return "<br>" + text.replaceAll("\r", "").replaceAll("\n", "<br>");
	}

	private void setCurrentContract(CorpInsurancePledgeAgreement corpInsurancePledgeAgreement, InternalDocument colmanDocument) {
        // The contract block is created only when the name, the agreement number and the signature
        // date are all present. If any one is missing, the whole block is left out rather than
        // printed half-filled.
        if (!StringUtils.isEmpty(colmanDocument.getPrnCurrentContractName())
                && !StringUtils.isEmpty(colmanDocument.getPrnCurrentContractAgreementNumber())
                && colmanDocument.getPrnCurrentContractSignatureDate() != null) {
	        corpInsurancePledgeAgreement.setInsurancePledgeContract(rootObjectFactory.createInsurancePledgeContract());
            corpInsurancePledgeAgreement.getInsurancePledgeContract().setPrnCurrentContractName(colmanDocument.getPrnCurrentContractName() == null ? "" : colmanDocument.getPrnCurrentContractName());
            corpInsurancePledgeAgreement.getInsurancePledgeContract().setPrnCurrentContractAgreementNumber(colmanDocument.getPrnCurrentContractAgreementNumber() == null ? "" : colmanDocument.getPrnCurrentContractAgreementNumber());
            corpInsurancePledgeAgreement.getInsurancePledgeContract().setPrnCurrentContractSignatureDate(ConverterUtil.toXMLGregorianCalendarDayPrecisionWithTimeZone(colmanDocument.getPrnCurrentContractSignatureDate()));
		}
	}

	private void setPreviousAgreement(CorpInsurancePledgeAgreement corpInsurancePledgeAgreement, InternalDocument colmanDocument) {
    }

	/**
	 * Iterates the insurance's co-owners and skips those explicitly flagged deleted; a null flag
	 * keeps the entry. Each kept co-owner is converted with code "CO". The container is attached
	 * only if at least one co-owner remains, so an all-deleted list leaves the field unset.
	 */
	private void setCoOwners(CorpInsurancePledgeAgreement corpInsurancePledgeAgreement, InternalDocument colmanDocument) {
		CoOwners coOwners = rootObjectFactory.createCoOwners();
		for (CoOwner coOwner : colmanDocument.getInsurance().getCoOwners()) {
			if(coOwner.getDeleted() != null && coOwner.getDeleted()) continue;
			Partner partner = partnerConverter.convert(coOwner, "CO");
			if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("coOwner")) {
				checkContractRegister(partner, corpInsurancePledgeAgreement);
			}
			coOwners.getCoOwner().add(partner);
		}
		if (coOwners.getCoOwner().size() > 0) {
			corpInsurancePledgeAgreement.setCoOwners(coOwners);
		}
	}

	private void setCollateralProviders(CorpInsurancePledgeAgreement corpInsurancePledgeAgreement, List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {
		// The validation runs first, so that the list can be assumed non-empty here. Only the
		// first role is converted, with code "PZ"; any further entries are ignored.
		validateMandatorySingleCollateralProvider(partnerRoles);

		corpInsurancePledgeAgreement.setCollateralProviders(rootObjectFactory.createCollateralProviders());
		Partner partner = partnerConverter.convert(partnerRoles.iterator().next(), "PZ");

		if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("collateralProvider")) {
			checkContractRegister(partner, corpInsurancePledgeAgreement);
		}

		corpInsurancePledgeAgreement.getCollateralProviders().setCollateralProvider(partner);
	}

	private void setClients(CorpInsurancePledgeAgreement corpInsurancePledgeAgreement, List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {
		// Unlike the single collateral provider, every client role is converted with code "CL" and
		// appended in list order.
		validateMandatoryMultipleClient(partnerRoles);

		corpInsurancePledgeAgreement.setClients(rootObjectFactory.createClients());

		for (PartnerRole partnerRole : partnerRoles) {
			Partner partner = partnerConverter.convert(partnerRole, "CL");
			if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("client")) {
				checkContractRegister(partner, corpInsurancePledgeAgreement);
			}
			corpInsurancePledgeAgreement.getClients().getClient().add(partner);
		}
	}

	private void setCoDebtors(CorpInsurancePledgeAgreement corpInsurancePledgeAgreement, Set<PartnerLoanRole> partnerRoles,
			InternalDocument colmanDocument) {
		// The co-debtors set is copied into a list and sorted by ascending ord, so the print order
		// is fixed regardless of how the set iterates. Roles with no partner are skipped. The
		// container is still created whenever the input set is non-empty, even if every role gets
		// skipped.
		if (CollectionUtils.isNotEmpty(partnerRoles)) {
			List<PartnerLoanRole> codebtors = new ArrayList<>(partnerRoles);
			Collections.sort(codebtors, new Comparator<PartnerLoanRole>() {
				@Override
				public int compare(PartnerLoanRole o1, PartnerLoanRole o2) {
					return o1.getOrd().compareTo(o2.getOrd());
				}
			});
			corpInsurancePledgeAgreement.setCoDebtors(rootObjectFactory.createCoDebtors());
			for (PartnerRole partnerRole : codebtors) {
				if(partnerRole.getPartner()==null){
					continue;
				}
				Partner partner = partnerConverter.convert(partnerRole, "CB");
				if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("coDebtor")) {
					checkContractRegister(partner, corpInsurancePledgeAgreement);
				}
				corpInsurancePledgeAgreement.getCoDebtors().getCoDebtor().add(partner);
			}
		}
	}

	private void setLoans(ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter,
            ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter, CorpInsurancePledgeAgreement corpInsurancePledgeAgreement, Collateral collateral, InternalDocument colmanDocument) {
		// The loan block is written only when the secured-loan check on the collateral passes.
		// That check also takes into account whether the template uses the loans-list component.
		boolean valid = validateSecuredLoans(collateral, isTemplateRelevantComponent(colmanDocument, "cz.talberia.colman.web.documents.printout.InternalDocumentPrintoutLoansListV2Component"));
		if (valid) {
			corpInsurancePledgeAgreement.setLoans(
                    securedLoansObjectFactory.createLoans());
			// Items are copied before sorting, so the collateral's own collection is left
			// untouched. They are sorted with a MultipleComparator built from a loan-type
			// comparator and an agreement-number comparator.
			List<PrnSecuredLoanItem> itemList = new ArrayList<>(collateral.getPrnSecLoansContainer().getItems());
			Collections.sort(itemList, new MultipleComparator(new SecuredLoanComparatorByLoanType(), new SecuredLoanComparatorByLoanAgreementNumber()));
			for (PrnSecuredLoanItem item : itemList) {
				// Items and sums explicitly flagged deleted are skipped; a null flag keeps the
				// entry.
				if(item.isDeleted() != null && item.isDeleted()) continue;

				corpInsurancePledgeAgreement.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
			}
			for (PrnSecuredLoanSum sum : collateral.getPrnSecLoansContainer().getSums()) {
				if(sum.isDeleted() != null && sum.isDeleted()) continue;

				corpInsurancePledgeAgreement.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
			}
			// The future-receivables validity date comes from the loans container. The
			// other-future-receivables date comes from the collateral itself.
			corpInsurancePledgeAgreement.getLoans().setValidToForFutureReceivables(ConverterUtil.toXMLGregorianCalendar(collateral.getPrnSecLoansContainer().getValidToForFutureReceivables()));
			corpInsurancePledgeAgreement.getLoans().setValidToForOtherFutureRec(ConverterUtil.toXMLGregorianCalendar(collateral.getValidToForOtherFutureRec()));
		}
	}

	private void setPenalty(CorpInsurancePledgeAgreement corpInsurancePledgeAgreement, InternalDocument document) {
		// A NumberFormatException thrown while setting the amount is replaced by a zero amount. A
		// null percent stays null; any other percent is multiplied by the inherited ONE_HUNDRED
		// constant.
		PenaltyDefinition penalty = penaltyDefinitionObjectFactory.createPenaltyDefinition();

		try {
			penalty.setAmount(document.getPrnPenaltyAmount());
		} catch (NumberFormatException e) {
			penalty.setAmount(BigDecimal.ZERO);
		}
		penalty.setPercent(document.getPrnPenaltyPercent() == null ? null : document.getPrnPenaltyPercent().multiply(ONE_HUNDRED));
		penalty.setCurrency((getCdmMappedValue("CBCOL_Currency", document.getPrnPenaltyCurrency())));

		// The penalty is attached when it has both a currency and an amount, or when it has a
		// percent. Otherwise the agreement gets no penalty element.
		if ((penalty.getCurrency() != null && penalty.getAmount() != null) || (penalty.getPercent() != null)) {
			corpInsurancePledgeAgreement.setPenalty(penalty);
		}
	}

	private void setSignatures(CorpInsurancePledgeAgreement corpInsurancePledgeAgreement, InternalDocument colmanDocument) {
		PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);
		List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();

		// Signature slots are requested only when validateSignatures passes. If it fails, an empty
		// key list is passed on. The beneficiary uses code "PZ", matching the code that
		// setCollateralProviders gives the collateral provider.
		if(validateSignatures(colmanDocument, false)) {
			signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(InsuranceBeneficiary.class, "PZ"));
			signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(PolicyHolder.class, "PK"));
			signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(CoOwner.class, "CO"));
		}

		corpInsurancePledgeAgreement.setSignatures(
                ColmanSignatureToSignatureV2Converter.convertSignatures(this, colmanDocument, printingTemplateDefinition, signatureKeys));
	}

	@Override
	protected void addCollateralProviders(List<PartnerRole> partners, InternalDocument document, Collateral collateral) {
		Insurance insurance = document.getInsurance();
		if (insurance == null) {
                    return;
                }

		InsuranceBeneficiary insuranceBeneficiary = insurance.getInsBenefeiciaries();
		cz.talberia.colman.model.partner.Partner partner = insuranceBeneficiary.getPartner();
		if (partner == null) {
                    return;
                }
		partners.add(insuranceBeneficiary);
	}
}
