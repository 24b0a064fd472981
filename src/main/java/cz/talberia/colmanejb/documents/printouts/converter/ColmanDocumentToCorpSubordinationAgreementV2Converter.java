/*
 * Builds the v02_02 corporate subordination agreement print model from an internal document, using
 * the same steps as the earlier template with V2 sub-converters. It differs in four ways.
 * Co-debtors come from the main collateral's secured loans container, sorted by order number,
 * rather than from the third partner role list. Each converted partner can switch on the
 * agreement's contract register flag. Dates are converted with day precision. The subordinate
 * details add receivables and surcharge fields plus a list of subordinate contracts.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSubordinateContractsContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSubordinateDetailsContainer;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner;
import cz.talberia.colman_prnt_prnds0012.printingtemplates.corpsubordinationagreement.v02_02.CorpSubordinationAgreement;
import cz.talberia.colman_prnt_prnds0012.printingtemplates.corpsubordinationagreement.v02_02.ObjectFactory;
import cz.talberia.colman_prnt_prnds0012.printingtemplates.corpsubordinationagreement.v02_02.SubordinateContract;
import cz.talberia.colman_prnt_prnds0012.printingtemplates.corpsubordinationagreement.v02_02.SubordinateContracts;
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
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Holds schema factories for v02_02 and a V2 partner converter that receives this instance, so it
 * can use the helpers inherited from TemplateConverter.
 */
@ModelConverter(sourceClass = InternalDocument.class, destinationClass = CorpSubordinationAgreement.class)
public class ColmanDocumentToCorpSubordinationAgreementV2Converter extends TemplateConverter implements InterfaceConverter<InternalDocument, CorpSubordinationAgreement> {

	private ObjectFactory rootObjectFactory = new ObjectFactory();
	/**
	 * Creates the Loans container from the v02_02 secured loans package, not from the root
	 * template factory.
	 */
	private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory securedLoansObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory();
	private ColmanPartnerRoleToPartnerV2Converter partnerConverter = new ColmanPartnerRoleToPartnerV2Converter(this);

	@Override
	public Object convertDocument(InternalDocument colmanDocument) {
		// Untyped entry point that delegates to the typed convert.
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
		// Index 0 holds collateral providers and index 1 holds clients; index 2 is read but
		// co-debtors are taken from the main collateral below.
		List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);
		List<PartnerRole> collateralProviderList = partnerRoleLists[0];
		List<PartnerRole> clientList = partnerRoleLists[1];
		List<PartnerRole> coDebtorList = partnerRoleLists[2];
		corpSubordinationAgreement.setAgreementNumber(getAgreementNumber(colmanDocument));
		// Providers are converted before clients and co-debtors, and this order sets the sequence
		// in which checkContractRegister sees the partners.
		setCollateralProviders(corpSubordinationAgreement, collateralProviderList);
		setClients(corpSubordinationAgreement, clientList);
		// Co-debtors are added only when the document has a main collateral with a secured loans
		// container; otherwise CoDebtors stays unset.
		if (colmanDocument.getMainCollateral() != null && colmanDocument.getMainCollateral().getPrnSecLoansContainer() != null) {
			setCoDebtors(corpSubordinationAgreement, colmanDocument.getMainCollateral().getPrnSecLoansContainer().getCodebtors());
		}
		ColmanBankAddressToBankAddressV2Converter bankAddressConverter = new ColmanBankAddressToBankAddressV2Converter();
		corpSubordinationAgreement.setBankAddress(bankAddressConverter.convert(colmanDocument));
		ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanV2Converter();
		ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountV2Converter();
		setLoans(prnSecuredLoanItemConverter, prnSecuredLoanSumConverter, corpSubordinationAgreement, collateral);
		// The details container is checked only here, after the loans are built, so a missing
		// container throws once earlier fields are already set.
		setSubordinateDetails(corpSubordinationAgreement, collateral.getPrnSubordinateDetailsContainer());
		setSignatures(corpSubordinationAgreement, colmanDocument);
	}

	private void setSubordinateDetails(CorpSubordinationAgreement corpSubordinationAgreement, PrnSubordinateDetailsContainer container) {
		if (container == null) {
			throw new ValidationException("cscollateral/missingPrnSubordinateDetailsContainer", false, new Object[0]);
		}
		// Day-precision conversion is used for each date in this template version.
		corpSubordinationAgreement.setReceivablesOriginDate(ConverterUtil.toXMLGregorianCalendarDayPrecision(container.getReceivablesOriginDate()));
		corpSubordinationAgreement.setReceivablesAmount(container.getReceivablesAmount());
		// Receivables and surcharge currencies are both translated through the CBCOL_Currency code
		// list.
		corpSubordinationAgreement.setReceivablesCurrency(getCdmMappedValue("CBCOL_Currency", container.getReceivablesCurrency()));
		corpSubordinationAgreement.setSurchargeContractDate(ConverterUtil.toXMLGregorianCalendarDayPrecision(container.getSurchargeContractDate()));
		corpSubordinationAgreement.setSurchargeAgreement(container.getSurchargeAgreement());
		corpSubordinationAgreement.setSurchargeRefundDecisionDate(ConverterUtil.toXMLGregorianCalendarDayPrecision(container.getSurchargeRefundDecisionDate()));
		corpSubordinationAgreement.setSurchargeAmount(container.getSurchargeAmount());
		corpSubordinationAgreement.setSurchargeCurrency(getCdmMappedValue("CBCOL_Currency", container.getSurchargeCurrency()));
		// The SubordinateContracts element is created only when the first non-deleted contract is
		// found, so with no such contracts it stays null.
		for (PrnSubordinateContractsContainer contractContainer : container.getPrnSubordinateContractsContainers()) {
			// Only a flag equal to TRUE skips the contract; a null or FALSE flag keeps it.
			if (contractContainer.isDeleted() != null && (contractContainer.isDeleted() == null || contractContainer.isDeleted())) {
				continue;
			}
			if (corpSubordinationAgreement.getSubordinateContracts() == null) {
				SubordinateContracts subordinateContracts = rootObjectFactory.createSubordinateContracts();
				corpSubordinationAgreement.setSubordinateContracts(subordinateContracts);
			}
			SubordinateContract contract = rootObjectFactory.createSubordinateContract();
			contract.setContractName(contractContainer.getContractName());
			contract.setContractDate(ConverterUtil.toXMLGregorianCalendarDayPrecision(contractContainer.getContractDate()));
			corpSubordinationAgreement.getSubordinateContracts().getSubordinateContract().add(contract);
		}
	}
	

	/**
	 * Acts as a sticky OR across all converted partners: once the flag is true it is never set
	 * back. For example, if the first provider's organisation is not subject to the register and
	 * the first client's is, the flag ends up true.
	 */
	private void checkContractRegister(Partner partner, CorpSubordinationAgreement corpSubordinationAgreement) {
		// pokud ještě není nastaven příznak podléhání registru smluv, tak nastavit podle organizace partnera
		if (!corpSubordinationAgreement.isSubjectToContractRegister()) {
			// A missing organisation or a null organisation flag counts as false.
			Boolean isSubjectToContractRegister = 
					partner.getOrganisation() != null && 
					partner.getOrganisation().isSubjectToContractRegister() != null &&
					partner.getOrganisation().isSubjectToContractRegister();
			corpSubordinationAgreement.setSubjectToContractRegister(isSubjectToContractRegister);
		}
	}

	private void setCollateralProviders(CorpSubordinationAgreement corpSubordinationAgreement, List<PartnerRole> partnerRoles) {
		// Validation runs before the container is created, so failing input leaves
		// CollateralProviders unset.
		validateMandatoryMultipleCollateralProvider(partnerRoles);
		corpSubordinationAgreement.setCollateralProviders(rootObjectFactory.createCollateralProviders());
		for (PartnerRole partnerRole : partnerRoles) {
			// Each role is converted with code PZ and then checked against the contract register
			// before it is added.
			Partner partner = partnerConverter.convert(partnerRole, "PZ");
			checkContractRegister(partner, corpSubordinationAgreement);
			corpSubordinationAgreement.getCollateralProviders().getCollateralProvider().add(partner);
		}
	}

	private void setClients(CorpSubordinationAgreement corpSubordinationAgreement, List<PartnerRole> partnerRoles) {
		// Same pattern as the providers, using role code CL.
		validateMandatoryMultipleClient(partnerRoles);
		corpSubordinationAgreement.setClients(rootObjectFactory.createClients());
		for (PartnerRole partnerRole : partnerRoles) {
			Partner partner = partnerConverter.convert(partnerRole, "CL");
			checkContractRegister(partner, corpSubordinationAgreement);
			corpSubordinationAgreement.getClients().getClient().add(partner);
		}
	}

	private void setCoDebtors(CorpSubordinationAgreement corpSubordinationAgreement, Set<PartnerLoanRole> partnerRoles) {
		// An empty set returns early and leaves CoDebtors null.
		if (partnerRoles.size() == 0) {
			return;
		}
		// The set is copied into a list so it can be given a fixed order for printing.
		List<PartnerLoanRole> codebtors = new ArrayList<PartnerLoanRole>(partnerRoles);
		Collections.sort(codebtors, new Comparator<PartnerLoanRole>(){
			@Override
			public int compare(PartnerLoanRole o1, PartnerLoanRole o2) {
				// Co-debtors print in ascending order of their ord value; for example, ords 3, 1,
				// 2 print as 1, 2, 3.
				return o1.getOrd().compareTo(o2.getOrd());
			}			
		});
		corpSubordinationAgreement.setCoDebtors(rootObjectFactory.createCoDebtors());
		for (PartnerRole partnerRole : codebtors) {
			// Co-debtors use role code CB and can also switch on the contract register flag.
			Partner partner = partnerConverter.convert(partnerRole, "CB");
			checkContractRegister(partner, corpSubordinationAgreement);
			corpSubordinationAgreement.getCoDebtors().getCoDebtor().add(partner);
		}
	}

	private void setLoans(ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter,
					ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter,
					CorpSubordinationAgreement corpSubordinationAgreement, Collateral collateral) {
		// Validation runs before getPrnSecLoansContainer is read below.
		validateSecuredLoans(collateral, true);
		corpSubordinationAgreement.setLoans(securedLoansObjectFactory.createLoans());
		// Sorting a copy keeps the collateral's own item order unchanged.
		List<PrnSecuredLoanItem> itemList = new ArrayList<PrnSecuredLoanItem>(collateral.getPrnSecLoansContainer().getItems());
		// Items sort by loan type, and the loan agreement number breaks ties.
		Collections.sort(itemList, new MultipleComparator<PrnSecuredLoanItem>(new SecuredLoanComparatorByLoanType(), new SecuredLoanComparatorByLoanAgreementNumber()));
		for (PrnSecuredLoanItem item : itemList) {
			// A null deleted flag counts as not deleted.
			if (item.isDeleted() != null && item.isDeleted()) {
				continue;
			}
			corpSubordinationAgreement.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
		}
		// Sums keep the container's iteration order and are not sorted.
		for (PrnSecuredLoanSum sum : collateral.getPrnSecLoansContainer().getSums()) {
			if (sum.isDeleted() != null && sum.isDeleted()) {
				continue;
			}
			corpSubordinationAgreement.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
		}
		// Both validity dates use day precision, the first taken from the loans container and the
		// second from the collateral itself.
		corpSubordinationAgreement.getLoans().setValidToForFutureReceivables(ConverterUtil.toXMLGregorianCalendarDayPrecision(
						collateral.getPrnSecLoansContainer().getValidToForFutureReceivables()));
		corpSubordinationAgreement.getLoans().setValidToForOtherFutureRec(ConverterUtil.toXMLGregorianCalendarDayPrecision(collateral.getValidToForOtherFutureRec()));
	}

	private void setSignatures(CorpSubordinationAgreement corpSubordinationAgreement, InternalDocument colmanDocument) {
		PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);
		List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();
		// The CL and PZ signature keys are added only when validateSignatures returns true;
		// otherwise the V2 signature converter gets an empty key list.
		if (validateSignatures(colmanDocument, true)) {
			signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(PartnerLoanRole.class, "CL"));
			signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(CollateralProvider.class, "PZ"));
		}
		corpSubordinationAgreement.setSignatures(ColmanSignatureToSignatureV2Converter.convertSignatures(this, colmanDocument, printingTemplateDefinition, signatureKeys));
	}
}
