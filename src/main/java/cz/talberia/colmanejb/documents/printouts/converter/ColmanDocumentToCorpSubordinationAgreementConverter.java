/*
 * Builds the v02_01 corporate subordination agreement print model from an internal document.
 * convert(InternalDocument, CorpSubordinationAgreement) finds the document's collateral and reads
 * three partner role lists for it. It then fills, in order, the agreement number, the partners,
 * the bank address, the sorted loans and their sums, the subordinate details and the signatures.
 * Validation helpers inherited from TemplateConverter run before each related section is built, so
 * an invalid document can stop conversion partway through.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSubordinateDetailsContainer;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman_prnt_prnds0012.printingtemplates.corpsubordinationagreement.v02_01.CorpSubordinationAgreement;
import cz.talberia.colman_prnt_prnds0012.printingtemplates.corpsubordinationagreement.v02_01.ObjectFactory;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.MultipleComparator;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanAgreementNumber;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanType;

import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds one factory per schema package and a partner converter built with this instance, so the
 * partner conversion can use the helpers inherited from TemplateConverter.
 */
@ModelConverter(sourceClass = InternalDocument.class, destinationClass = CorpSubordinationAgreement.class)
public class ColmanDocumentToCorpSubordinationAgreementConverter extends TemplateConverter implements InterfaceConverter<InternalDocument, CorpSubordinationAgreement> {

	/**
	 * Creates the root agreement and its partner containers (collateral providers, clients,
	 * co-debtors).
	 */
	private ObjectFactory rootObjectFactory = new ObjectFactory();
	/**
	 * Creates the Loans container from the secured loans schema package, which is separate from
	 * the root template package.
	 */
	private cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory securedLoansObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory();
	/**
	 * Receives this converter so it can call back into its inherited helpers while converting each
	 * partner role.
	 */
	private ColmanPartnerRoleToPartnerConverter partnerConverter = new ColmanPartnerRoleToPartnerConverter(this);

	/**
	 * Untyped entry point that simply delegates to the typed convert.
	 */
	@Override
	public Object convertDocument(InternalDocument colmanDocument) {
		return convert(colmanDocument);
	}

	@Override
	public CorpSubordinationAgreement convert(InternalDocument colmanDocument) {
		// The root object starts empty and is filled in place by the two-argument convert.
		CorpSubordinationAgreement corpSubordinationAgreement = rootObjectFactory.createCorpSubordinationAgreement();
		convert(colmanDocument, corpSubordinationAgreement);
		return corpSubordinationAgreement;
	}

	@Override
	public void convert(InternalDocument colmanDocument, CorpSubordinationAgreement corpSubordinationAgreement) {
		Collateral collateral = getDocumentCollateral(colmanDocument);
		// The lists are read by fixed index: 0 collateral providers, 1 clients, 2 co-debtors.
		List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);
		List<PartnerRole> collateralProviderList = partnerRoleLists[0];
		List<PartnerRole> clientList = partnerRoleLists[1];
		List<PartnerRole> coDebtorList = partnerRoleLists[2];
		corpSubordinationAgreement.setAgreementNumber(getAgreementNumber(colmanDocument));
		// Providers and clients go through mandatory validation inside their setters, while
		// co-debtors may be empty.
		setCollateralProviders(corpSubordinationAgreement, collateralProviderList);
		setClients(corpSubordinationAgreement, clientList);
		setCoDebtors(corpSubordinationAgreement, coDebtorList);
		// A new address converter and two new loan converters are made on every call; only the
		// partner converter is kept as a field.
		ColmanBankAddressToBankAddressConverter bankAddressConverter = new ColmanBankAddressToBankAddressConverter();
		corpSubordinationAgreement.setBankAddress(bankAddressConverter.convert(colmanDocument));
		ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanConverter();
		ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountConverter();
		setLoans(prnSecuredLoanItemConverter, prnSecuredLoanSumConverter, corpSubordinationAgreement, collateral);
		// This runs after the loans are set, so a missing details container throws only after the
		// earlier parts of the model have been filled.
		setSubordinateDetails(corpSubordinationAgreement, collateral.getPrnSubordinateDetailsContainer());
		setSignatures(corpSubordinationAgreement, colmanDocument);
	}

	private void setSubordinateDetails(CorpSubordinationAgreement corpSubordinationAgreement, PrnSubordinateDetailsContainer container) {
		if (container == null) {
			// The message key identifies the missing container, and the empty argument array means
			// the message has no parameters.
			throw new ValidationException("cscollateral/missingPrnSubordinateDetailsContainer", false, new Object[0]);
		}
		corpSubordinationAgreement.setContractDate(ConverterUtil.toXMLGregorianCalendar(container.getSignatureDate()));
		corpSubordinationAgreement.setContractIdentification(container.getContractName());
		corpSubordinationAgreement.setLimitAmount(container.getLimitAmount());
		// The currency code is translated through the CBCOL_Currency code list, not copied as
		// stored.
		corpSubordinationAgreement.setLimitCurrency(getCdmMappedValue("CBCOL_Currency", container.getLimitCurrency()));
		corpSubordinationAgreement.setReceivablesDate(ConverterUtil.toXMLGregorianCalendar(container.getLimitDate()));
		// The receivables type is mapped through its own code list, CBCOL_SubReceivables.
		corpSubordinationAgreement.setReceivablesType(getCdmMappedValue("CBCOL_SubReceivables", container.getReceivablesType()));
	}

	private void setCollateralProviders(CorpSubordinationAgreement corpSubordinationAgreement, List<PartnerRole> partnerRoles) {
		// Validation runs before the container is created, so a failing list leaves
		// CollateralProviders unset.
		validateMandatoryMultipleCollateralProvider(partnerRoles);
		corpSubordinationAgreement.setCollateralProviders(rootObjectFactory.createCollateralProviders());
		for (PartnerRole partnerRole : partnerRoles) {
			// Each role is converted with the role code PZ, the same code used for the PZ
			// signature key.
			corpSubordinationAgreement.getCollateralProviders().getCollateralProvider().add(partnerConverter.convert(partnerRole, "PZ"));
		}
	}

	private void setClients(CorpSubordinationAgreement corpSubordinationAgreement, List<PartnerRole> partnerRoles) {
		// Same pattern as the providers, using role code CL.
		validateMandatoryMultipleClient(partnerRoles);
		corpSubordinationAgreement.setClients(rootObjectFactory.createClients());
		for (PartnerRole partnerRole : partnerRoles) {
			corpSubordinationAgreement.getClients().getClient().add(partnerConverter.convert(partnerRole, "CL"));
		}
	}

	private void setCoDebtors(CorpSubordinationAgreement corpSubordinationAgreement, List<PartnerRole> partnerRoles) {
		// When there are no co-debtors the CoDebtors element stays null instead of being an empty
		// container; providers and clients always get a container.
		if (partnerRoles.size() == 0) {
			return;
		}
		corpSubordinationAgreement.setCoDebtors(rootObjectFactory.createCoDebtors());
		for (PartnerRole partnerRole : partnerRoles) {
			corpSubordinationAgreement.getCoDebtors().getCoDebtor().add(partnerConverter.convert(partnerRole, "CB"));
		}
	}

	private void setLoans(ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter,
					ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter,
					CorpSubordinationAgreement corpSubordinationAgreement, Collateral collateral) {
		// Validation runs before getPrnSecLoansContainer is read below.
		validateSecuredLoans(collateral, true);
		corpSubordinationAgreement.setLoans(securedLoansObjectFactory.createLoans());
		// Sorting a copy leaves the order of the collateral's own item collection unchanged.
		List<PrnSecuredLoanItem> itemList = new ArrayList<PrnSecuredLoanItem>(collateral.getPrnSecLoansContainer().getItems());
		// Items sort by loan type first, and the loan agreement number decides ties; for example,
		// two items of the same type with numbers 2 and 1 come out as 1, then 2.
		Collections.sort(itemList, new MultipleComparator<PrnSecuredLoanItem>(new SecuredLoanComparatorByLoanType(), new SecuredLoanComparatorByLoanAgreementNumber()));
		for (PrnSecuredLoanItem item : itemList) {
			// A null deleted flag counts as not deleted, so only an explicit TRUE skips the item.
			if (item.isDeleted() != null && item.isDeleted()) {
				continue;
			}
			corpSubordinationAgreement.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
		}
		// Sums are not sorted and keep the container's iteration order.
		for (PrnSecuredLoanSum sum : collateral.getPrnSecLoansContainer().getSums()) {
			if (sum.isDeleted() != null && sum.isDeleted()) {
				continue;
			}
			corpSubordinationAgreement.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
		}
		corpSubordinationAgreement.getLoans().setValidToForFutureReceivables(ConverterUtil.toXMLGregorianCalendar(
						collateral.getPrnSecLoansContainer().getValidToForFutureReceivables()));
		corpSubordinationAgreement.getLoans().setValidToForOtherFutureRec(ConverterUtil.toXMLGregorianCalendar(collateral.getValidToForOtherFutureRec()));
	}

	private void setSignatures(CorpSubordinationAgreement corpSubordinationAgreement, InternalDocument colmanDocument) {
		PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);
		List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();
		// The CL and PZ signature keys are added only when validateSignatures returns true;
		// otherwise an empty key list is passed on.
		if (validateSignatures(colmanDocument, true)) {
			signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(PartnerLoanRole.class, "CL"));
			signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(CollateralProvider.class, "PZ"));
		}
		corpSubordinationAgreement.setSignatures(ColmanSignatureToSignatureConverter.convertSignatures(this, colmanDocument, printingTemplateDefinition, signatureKeys));
	}
}
