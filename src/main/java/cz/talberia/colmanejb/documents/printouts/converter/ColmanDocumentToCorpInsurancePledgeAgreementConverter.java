/*
 * Builds a printable corporate insurance pledge agreement from an internal document, its
 * collateral and its insurance record. The one-argument convert creates the root through the
 * generated ObjectFactory, then passes it to the two-argument convert to be filled in place. That
 * method reads three partner-role lists and checks that insurance exists before filling sections
 * in a fixed order. Most sections are filled only when an insurance company is present; without
 * one it throws a ValidationException. The object factories and the partner converter are shared
 * by all the set* helpers. The addCollateralProviders override adds the insurance beneficiary to a
 * collateral-provider list that the base class passes in.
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
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.PolicyHolder;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.PenaltyDefinition;
import cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_01.CoOwners;
import cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_01.CorpInsurancePledgeAgreement;
import cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_01.InsuranceAgreement;
import cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_01.InsuranceCompanies;
import cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_01.ObjectFactory;
import cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_01.PolicyHolders;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.MultipleComparator;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanAgreementNumber;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanType;

import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ModelConverter(sourceClass = InternalDocument.class, destinationClass = CorpInsurancePledgeAgreement.class)
public class ColmanDocumentToCorpInsurancePledgeAgreementConverter extends TemplateConverter implements InterfaceConverter<InternalDocument, CorpInsurancePledgeAgreement> {

	/**
	 * Creates every top-level section of the agreement (policy holders, clients, co-owners,
	 * contracts and the rest); penalty and loan sections come from the two factories below.
	 */
	private ObjectFactory rootObjectFactory = new ObjectFactory();
	private cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.ObjectFactory penaltyDefinitionObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.ObjectFactory();
	private cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory securedLoansObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory();
	/**
	 * Receives this converter instance, and every partner section goes through it with a short
	 * role code such as "PK", "PL", "CO", "PZ", "CL" or "CB".
	 */
	private ColmanPartnerRoleToPartnerConverter partnerConverter = new ColmanPartnerRoleToPartnerConverter(this);

	/**
	 * Untyped entry point that returns the same object as the typed convert.
	 */
	@Override
	public Object convertDocument(InternalDocument colmanDocument) {
		return this.convert(colmanDocument);
	}

	@Override
	public CorpInsurancePledgeAgreement convert(InternalDocument colmanDocument) {
		CorpInsurancePledgeAgreement corpInsurancePledgeAgreement = rootObjectFactory.createCorpInsurancePledgeAgreement();

		// The freshly created root is filled in place, so the two-argument overload can also be
		// called directly on an existing instance.
		this.convert(colmanDocument, corpInsurancePledgeAgreement);

		return corpInsurancePledgeAgreement;
	}

	@Override
	public void convert(InternalDocument colmanDocument, CorpInsurancePledgeAgreement corpInsurancePledgeAgreement) {
		Collateral collateral = getDocumentCollateral(colmanDocument);
		// The array is read by position: index 0 holds collateral providers, 1 holds clients and 2
		// holds co-debtors.
		List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);
		List<PartnerRole> collateralProviderList = partnerRoleLists[0];
		List<PartnerRole> clientList = partnerRoleLists[1];
		List<PartnerRole> coDebtorList = partnerRoleLists[2];
		Insurance insurance = colmanDocument.getInsurance();
		// Checked before any field is set, because nearly every later step dereferences insurance.
		if (insurance == null) {
			throw new ValidationException("cscollateral/missingInsurance", false);
		}

		corpInsurancePledgeAgreement.setDocumentSegment(colmanDocument.getOwnerInDms().getClientCategory());

		corpInsurancePledgeAgreement.setEvidenceNumber(colmanDocument.getEvidenceNumber());

		// Runs before policy holders and clients, so a missing or invalid collateral provider
		// stops the conversion before those sections are built.
		setCollateralProviders(corpInsurancePledgeAgreement, collateralProviderList);

		PolicyHolder policyHolder = insurance.getPolicyHolder();
		InsuranceBeneficiary insuranceBeneficiary = insurance.getInsBenefeiciaries();
		// Null-safe inequality, checked separately for partner and SJM partner: identical
		// references or two nulls count as equal, one null counts as different, and otherwise
		// equals decides. Example: holder and beneficiary share partner A and both SJM partners
		// are null, so the test is false and no policy-holder section is printed. Both
		// policyHolder and the beneficiary are dereferenced directly, so both must be present.
		if (
			(policyHolder.getPartner() != insuranceBeneficiary.getPartner() && (policyHolder.getPartner() == null || insuranceBeneficiary.getPartner() == null || !policyHolder.getPartner().equals(insuranceBeneficiary.getPartner()))) ||
			(policyHolder.getSjmPartner() != insuranceBeneficiary.getSjmPartner() && (policyHolder.getSjmPartner() == null || insuranceBeneficiary.getSjmPartner() == null || !policyHolder.getSjmPartner().equals(insuranceBeneficiary.getSjmPartner()))))
		{
			PolicyHolders policyHolders = rootObjectFactory.createPolicyHolders();
			corpInsurancePledgeAgreement.setPolicyHolders(policyHolders);
			
			policyHolders.setPolicyHolder(partnerConverter.convert(policyHolder, "PK"));
		}

		setClients(corpInsurancePledgeAgreement, clientList);

		// The companies section is attached before the company is checked; when the company is
		// null the exception at the else branch is thrown and the partly filled root is not
		// returned.
		InsuranceCompanies insuranceCompanies = rootObjectFactory.createInsuranceCompanies();
		corpInsurancePledgeAgreement.setInsuranceCompanies(insuranceCompanies);
		if (insurance.getInsuranceCompany() != null) {
			insuranceCompanies.setInsuranceCompany(partnerConverter.convert(insurance.getInsuranceCompany(), "PL"));

			setCoDebtors(corpInsurancePledgeAgreement, coDebtorList);

			corpInsurancePledgeAgreement.setAgreementNumber(getAgreementNumber(colmanDocument));

			// Helper converters are created fresh on each call, not kept as fields.
			ColmanBankAddressToBankAddressConverter bankAddressConverter = new ColmanBankAddressToBankAddressConverter();
			corpInsurancePledgeAgreement.setBankAddress(bankAddressConverter.convert(colmanDocument));

			ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanConverter();
			ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountConverter();
			setLoans(prnSecuredLoanItemConverter, prnSecuredLoanSumConverter, corpInsurancePledgeAgreement, collateral);

			setPenalty(corpInsurancePledgeAgreement, colmanDocument);

			// Falls back to 0 when the object container or its lot count is null.
			corpInsurancePledgeAgreement.setNumberOfLots(colmanDocument.getInsurance().getPrnInsuranceObjectContainer() == null || colmanDocument.getInsurance().getPrnInsuranceObjectContainer().getPrnNumberOfLots() == null ? 0 : colmanDocument.getInsurance().getPrnInsuranceObjectContainer().getPrnNumberOfLots());
			// An empty string is passed when there is no container, which counts as zero objects.
			corpInsurancePledgeAgreement.setNumberOfObjects(getNumberOfObjects(insurance.getPrnInsuranceObjectContainer() != null? insurance.getPrnInsuranceObjectContainer().getInsuranceObjectDescription(): ""));
			// The project falls back to an empty string when the container or its description is
			// missing.
			corpInsurancePledgeAgreement.setProject(colmanDocument.getInsurance().getPrnInsuranceObjectContainer() != null && colmanDocument.getInsurance().getPrnInsuranceObjectContainer().getPrnProjectDescription() != null ? colmanDocument.getInsurance().getPrnInsuranceObjectContainer().getPrnProjectDescription() : "");

			InsuranceAgreement insuranceAgreement = rootObjectFactory.createInsuranceAgreement();
			corpInsurancePledgeAgreement.setInsuranceAgreement(insuranceAgreement);

			insuranceAgreement.setContractSignatureDate(ConverterUtil.toXMLGregorianCalendarDayPrecisionWithTimeZone(insurance.getContractSignatureDate()));
			insuranceAgreement.setInsuranceContractNumber(insurance.getInsuranceContractNumber());
			// Checked only after the signature date and contract number are set; a null type
			// aborts the whole conversion.
			if (insurance.getInsuranceContractType()==null) {
				throw new ValidationException("cscollateral/missingInsuranceContractType", false);
			}
			// The raw contract type is translated through getCdmMappedValue with the
			// "CBCOL_InsuranceContractType" key.
			insuranceAgreement.setInsuranceContractType(this.getCdmMappedValue("CBCOL_InsuranceContractType", insurance.getInsuranceContractType()));

			// Stays null when there is no object container, so the description is then left unset.
			corpInsurancePledgeAgreement.setInsuranceObject(convertInsuranceObject(insurance.getPrnInsuranceObjectContainer() == null ? null : insurance.getPrnInsuranceObjectContainer().getInsuranceObjectDescription()));
			setCurrentContract(corpInsurancePledgeAgreement, colmanDocument);
			setPreviousAgreement(corpInsurancePledgeAgreement, colmanDocument);
			
			setCoOwners(corpInsurancePledgeAgreement, colmanDocument);
			
			setSignatures(corpInsurancePledgeAgreement, colmanDocument);
		}
		else {
			throw new ValidationException("cscollateral/missingInsuranceCompany", false);
		}

	}

	/**
	 * Counts the lines of the description that begin with "-". Example: "Objects:\n- crane\n-
	 * truck" splits into three lines, two of them start with "-", and the result is 2. Lines
	 * indented before the dash are not counted, and a null description gives 0.
	 */
	private int getNumberOfObjects(String objectDescription) {
		if(objectDescription == null){
			return 0;
		}
		
		int cnt = 0;
		String[] split = objectDescription.split("\n");
		for(String line : split){
			if(line.startsWith("-")){
				cnt++;
			}
		}
		return cnt;
	}

	/**
	 * Drops carriage returns and turns each newline into "<br>", with one "<br>" always in front.
	 * Example: "a\r\nb" becomes "<br>a<br>b". A null text stays null.
	 */
	private String convertInsuranceObject(String text) {
		if (text == null) {
			return null;
		}

		return "<br>" + text.replaceAll("\r", "").replaceAll("\n", "<br>");
	}

	/**
	 * Sets the current contract when any of its name, number or signature date is filled in.
	 */
	private void setCurrentContract(CorpInsurancePledgeAgreement corpInsurancePledgeAgreement, InternalDocument colmanDocument) {
		if(!StringUtils.isEmpty(colmanDocument.getPrnCurrentContractName()) ||
			!StringUtils.isEmpty(colmanDocument.getPrnCurrentContractAgreementNumber()) ||
			colmanDocument.getPrnCurrentContractSignatureDate() != null){
			corpInsurancePledgeAgreement.setCurrentContract(rootObjectFactory.createCurrentContract());
			// Once the section exists, a null name or number is printed as an empty string instead
			// of being left unset.
			corpInsurancePledgeAgreement.getCurrentContract().setContractName(colmanDocument.getPrnCurrentContractName() == null? "":colmanDocument.getPrnCurrentContractName());
			corpInsurancePledgeAgreement.getCurrentContract().setContractNumber(colmanDocument.getPrnCurrentContractAgreementNumber() == null? "":colmanDocument.getPrnCurrentContractAgreementNumber());
			corpInsurancePledgeAgreement.getCurrentContract().setSignatureDate(ConverterUtil.toXMLGregorianCalendar(colmanDocument.getPrnCurrentContractSignatureDate()));
		}
	}
	
	private void setPreviousAgreement(CorpInsurancePledgeAgreement corpInsurancePledgeAgreement, InternalDocument colmanDocument){
		// Always attaches a newly created, unfilled previous-agreement element; the document is
		// not read.
		corpInsurancePledgeAgreement.setPreviousAgreement(rootObjectFactory.createPreviousAgreement());
	}
	
	private void setCoOwners(CorpInsurancePledgeAgreement corpInsurancePledgeAgreement, InternalDocument colmanDocument) {
		CoOwners coOwners = rootObjectFactory.createCoOwners();
		// The co-owner collection is iterated directly, so it must not be null; a null deleted
		// flag counts as not deleted.
		for (CoOwner coOwner : colmanDocument.getInsurance().getCoOwners()) {
			if (coOwner.getDeleted() != null && coOwner.getDeleted()) {
				continue;
			}
			coOwners.getCoOwner().add(partnerConverter.convert(coOwner, "CO"));
		}

		// The section is left out when no live co-owner remains, so the template gets no element
		// rather than an empty list.
		if (coOwners.getCoOwner().size() > 0) {
			corpInsurancePledgeAgreement.setCoOwners(coOwners);
		}
	}
	
	private void setCollateralProviders(CorpInsurancePledgeAgreement corpInsurancePledgeAgreement, List<PartnerRole> partnerRoles) {
		// Only the first role is converted, with code "PZ", so the validation has to run first and
		// reject an empty list before iterator().next() is reached.
		validateMandatorySingleCollateralProvider(partnerRoles);

		corpInsurancePledgeAgreement.setCollateralProviders(rootObjectFactory.createCollateralProviders());
		corpInsurancePledgeAgreement.getCollateralProviders().setCollateralProvider(partnerConverter.convert(partnerRoles.iterator().next(), "PZ"));
	}

	private void setClients(CorpInsurancePledgeAgreement corpInsurancePledgeAgreement, List<PartnerRole> partnerRoles) {
		// Every client role passed validation is converted with code "CL", in list order.
		validateMandatoryMultipleClient(partnerRoles);

		corpInsurancePledgeAgreement.setClients(rootObjectFactory.createClients());

		for (PartnerRole partnerRole : partnerRoles) {
			corpInsurancePledgeAgreement.getClients().getClient().add(partnerConverter.convert(partnerRole, "CL"));
		}
	}

	private void setCoDebtors(CorpInsurancePledgeAgreement corpInsurancePledgeAgreement, List<PartnerRole> partnerRoles) {
		// The co-debtor section is created only when validateOptionalCoDebtor returns true;
		// otherwise it stays unset.
		if (validateOptionalCoDebtor(partnerRoles)) {
			corpInsurancePledgeAgreement.setCoDebtors(rootObjectFactory.createCoDebtors());

			for (PartnerRole partnerRole : partnerRoles) {
				corpInsurancePledgeAgreement.getCoDebtors().getCoDebtor().add(partnerConverter.convert(partnerRole, "CB"));
			}
		}
	}

	private void setLoans(ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter, ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter, CorpInsurancePledgeAgreement corpInsurancePledgeAgreement, Collateral collateral) {
		// The loans section is built only when validateSecuredLoans accepts the collateral.
		if (validateSecuredLoans(collateral, false)) {
			corpInsurancePledgeAgreement.setLoans(securedLoansObjectFactory.createLoans());

			// Sorting a copy leaves the container's own item list in its stored order. The copy is
			// ordered by a MultipleComparator made from a loan-type comparator and a
			// loan-agreement-number comparator.
			List<PrnSecuredLoanItem> itemList = new ArrayList<PrnSecuredLoanItem>(collateral.getPrnSecLoansContainer().getItems());
			Collections.sort(itemList,
							new MultipleComparator<PrnSecuredLoanItem>(
									new SecuredLoanComparatorByLoanType(),
									new SecuredLoanComparatorByLoanAgreementNumber()));

			for (PrnSecuredLoanItem item : itemList) {
				// Deleted items are skipped after sorting; a null flag counts as not deleted.
				if (item.isDeleted() != null && item.isDeleted()) {
					continue;
				}
				corpInsurancePledgeAgreement.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
			}

			// Sums are not sorted and keep the container's order; deleted ones are skipped the
			// same way as items.
			for (PrnSecuredLoanSum sum : collateral.getPrnSecLoansContainer().getSums()) {
				if (sum.isDeleted() != null && sum.isDeleted()) {
					continue;
				}
				corpInsurancePledgeAgreement.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
			}
			corpInsurancePledgeAgreement.getLoans().setValidToForFutureReceivables(ConverterUtil.toXMLGregorianCalendar(collateral.getPrnSecLoansContainer().getValidToForFutureReceivables()));
			// This second date is read from the collateral itself, not from its secured-loans
			// container.
			corpInsurancePledgeAgreement.getLoans().setValidToForOtherFutureRec(ConverterUtil.toXMLGregorianCalendar(collateral.getValidToForOtherFutureRec()));
		}
	}

	private void setPenalty(CorpInsurancePledgeAgreement corpInsurancePledgeAgreement, InternalDocument document) {
		PenaltyDefinition penalty = penaltyDefinitionObjectFactory.createPenaltyDefinition();
		
		try {
			// If reading the amount throws NumberFormatException, the amount falls back to zero.
			penalty.setAmount(document.getPrnPenaltyAmount());
		} catch(NumberFormatException e) {
			penalty.setAmount(BigDecimal.ZERO);
		}
		
		// The percent is multiplied by the inherited ONE_HUNDRED constant before printing; a null
		// percent stays null.
		penalty.setPercent(document.getPrnPenaltyPercent() == null ? null : document.getPrnPenaltyPercent().multiply(ONE_HUNDRED));
		penalty.setCurrency(getCdmMappedValue("CBCOL_Currency", document.getPrnPenaltyCurrency()));

		// Attached only when both currency and amount are set, or when a percent is set. Example:
		// amount 1000 with no currency and no percent leaves the penalty out. Because of the zero
		// fallback above, a currency alone can still attach a penalty with amount 0.
		if ((penalty.getCurrency() != null && penalty.getAmount() != null) || penalty.getPercent() != null) {
			corpInsurancePledgeAgreement.setPenalty(penalty);
		}
	}

	private void setSignatures(CorpInsurancePledgeAgreement corpInsurancePledgeAgreement, InternalDocument colmanDocument) {
		PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);

		List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();
		// When validateSignatures rejects the document, an empty key list is passed on. Otherwise
		// the role classes are paired with the same codes used above: the beneficiary with "PZ",
		// the policy holder with "PK" and co-owners with "CO".
		if(validateSignatures(colmanDocument, false)){
			signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(InsuranceBeneficiary.class, "PZ"));
			signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(PolicyHolder.class, "PK"));
			signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(CoOwner.class, "CO"));
		}

		corpInsurancePledgeAgreement.setSignatures(ColmanSignatureToSignatureConverter.convertSignatures(this, colmanDocument, printingTemplateDefinition, signatureKeys));
	}
	
	/*==============================================
	 * Overrides
	 ==============================================*/
	
	@Override
	protected void addCollateralProviders(List<PartnerRole> partners, InternalDocument document, Collateral collateral) {
		// Returns without adding anything when there is no insurance; the main convert then throws
		// its own missing-insurance error.
		Insurance insurance = document.getInsurance();
		if(insurance == null){
			return;
		}
		// The beneficiary object is dereferenced directly, so only its partner may be missing.
		InsuranceBeneficiary insuranceBeneficiary = insurance.getInsBenefeiciaries();
		Partner partner = insuranceBeneficiary.getPartner();
		if (partner == null) {
			return;
		}
		// The beneficiary role itself, not its partner, goes into the list, so it is converted
		// later with code "PZ".
		partners.add(insuranceBeneficiary);
	}
}
