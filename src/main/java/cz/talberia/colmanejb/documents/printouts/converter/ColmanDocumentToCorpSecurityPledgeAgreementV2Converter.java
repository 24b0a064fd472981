/*
 * Builds the printable corporate security pledge agreement from an internal document. The typed
 * convert creates an empty root and fills it in place: it resolves the collateral and the partner
 * role lists, then fills in turn the partner sections, the loans, the penalty, third-party
 * pledges, administrators, custodians, the security block and finally the signatures. All setters
 * write into the one agreement object. The subject-to-contract-register flag starts false and each
 * partner check may raise it but never lower it. The extra-copies count reads the property
 * accounts, so it must run after setSecurity has filled them.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.security.InterimCertificates;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colman.model.collateralsandassets.security.Shares;
import cz.talberia.colman.model.collateralsandassets.security.VouchersForShares;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecurityPledgeContainer;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.SecurityEmitter;
import cz.talberia.colman.model.partner.SecurityOwner;
import cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.CSFraction;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.security.SecurityItem;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.security.SecurityPledgeShare;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.security.SecurityPledgeShareBlock;
import cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_02.CorpSecurityPledgeAgreement;
import cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_02.Custodians;
import cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_02.ObjectFactory;
import cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_02.PropertyAccount;
import cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_02.PropertyAccounts;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.partnerrole.realestatepledger.PledgerRuleFunctions;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.MultipleComparator;
import cz.talberia.colmanejb.util.PartnerRoleComparatorByCluid;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanAgreementNumber;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanType;

import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

/**
 * Registered as the model converter from InternalDocument to CorpSecurityPledgeAgreement. Helpers
 * used here but not declared in this class (getDocumentCollateral, getPartnerRoleLists,
 * collateralManager, getCdmMappedValue, the validate methods, ONE_HUNDRED) come from
 * TemplateConverter or its ancestors.
 */
@ModelConverter(sourceClass = InternalDocument.class, destinationClass = CorpSecurityPledgeAgreement.class)
public class ColmanDocumentToCorpSecurityPledgeAgreementV2Converter extends TemplateConverter implements InterfaceConverter<InternalDocument, CorpSecurityPledgeAgreement> {

	/**
	 * Each JAXB object factory builds elements of one schema package. They are kept as fields so
	 * every section builder reuses the same instance.
	 */
	private ObjectFactory rootObjectFactory = new ObjectFactory();
	private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory penaltyDefinitionObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory();
	private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory securedLoansObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory();
	private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.security.ObjectFactory securityObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.security.ObjectFactory();
	private cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.ObjectFactory simpleObjectFactory = new cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.ObjectFactory();
	/**
	 * The partner converter is given this converter. Every call passes a role code ("PZ", "VY",
	 * "CL", "CB", "SA", "SCU", "ZA") that tags the produced Partner with its role in the
	 * agreement.
	 */
	private ColmanPartnerRoleToPartnerV2Converter partnerConverter = new ColmanPartnerRoleToPartnerV2Converter(this);

	public ColmanDocumentToCorpSecurityPledgeAgreementV2Converter() {
	}

	@Override
	public Object convertDocument(InternalDocument colmanDocument) {
		// Generic entry point; it delegates to the typed convert and returns the filled agreement
		// as Object.
		return convert(colmanDocument);
	}

	@Override
	public CorpSecurityPledgeAgreement convert(InternalDocument colmanDocument) {
		// The root is created empty here, and the two-argument convert fills it field by field.
		CorpSecurityPledgeAgreement corpSecurityPledgeAgreement = rootObjectFactory.createCorpSecurityPledgeAgreement();
		convert(colmanDocument, corpSecurityPledgeAgreement);
		return corpSecurityPledgeAgreement;
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see
	 * cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter#convert
	 * (java.lang.Object, java.lang.Object)
	 */
	@Override
	public void convert(InternalDocument colmanDocument, CorpSecurityPledgeAgreement corpSecurityPledgeAgreement) {
		// The collateral is dereferenced below (getId, getPrnSecurityPledgeContainer), so a null
		// result would stop the conversion with a NullPointerException.
		Collateral collateral = getDocumentCollateral(colmanDocument);
		// The array is positional: index 0 holds collateral providers, 1 holds clients and 2 holds
		// co-debtors.
		List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);
		List<PartnerRole> collateralProviderList = partnerRoleLists[0];
		List<PartnerRole> clientList = partnerRoleLists[1];
		List<PartnerRole> coDebtorList = partnerRoleLists[2];

		// Start from false so that the checkContractRegister calls below can only switch the flag
		// on. Once any relevant partner's organisation is registered, the flag stays true.
		corpSecurityPledgeAgreement.setSubjectToContractRegister(false);

		corpSecurityPledgeAgreement.setPrnPledgeRank(colmanDocument.getPrnPledgeRank());
		corpSecurityPledgeAgreement.setDirectSaleClarification(colmanDocument.getDirectSaleClarification());

		// Evaluation days are copied only when set, leaving the target's own default otherwise.
		if(colmanDocument.getEvaluationDays() != null) {
			corpSecurityPledgeAgreement.setEvaluationDays(colmanDocument.getEvaluationDays());
		}

		// Elements Collateral Providers

		setCollateralProviders(corpSecurityPledgeAgreement, collateralProviderList, colmanDocument);

		// The asset is fetched eagerly and then unwrapped from its Hibernate proxy. Without the
		// unwrap, a proxy typed as the base CollateralAsset would fail the instanceof
		// SecurityAsset tests below, and emitters, custodians and the security block would be
		// skipped.
		CollateralAsset collateralAsset = collateralManager.findCollateralEagerly(collateral.getId())
				.getCollateralAsset();
		if (collateralAsset instanceof HibernateProxy) {
			collateralAsset = (CollateralAsset) ((HibernateProxy) collateralAsset).getHibernateLazyInitializer()
					.getImplementation();
		}
		if (collateralAsset instanceof SecurityAsset) {
			SecurityAsset securityAsset = ((SecurityAsset) collateralAsset);
			// Collects distinct emitters in asset-item order. Non-security items and items without
			// an emitter are skipped, and an emitter is a duplicate when both its partner and its
			// SJM partner match an earlier one by equalsPartner. Example: items A and B issued by
			// the same partner and item C with no emitter give one emitter.
			List<SecurityEmitter> emitters = new ArrayList<>(securityAsset.getAssetItems().size());
			for (CollateralAssetItem item : securityAsset.getAssetItems()) {
				if (!(item instanceof SecurityAssetItem)) {
					continue;
				}
				SecurityEmitter emitter = ((SecurityAssetItem) item).getItemEmitter();
				if (emitter == null) {
					continue;
				}
				boolean alreadyAdded = false;
				for (PartnerRole partnerRole : emitters) {
					if (equalsPartner(partnerRole.getPartner(), emitter.getPartner())
							&& equalsPartner(partnerRole.getSjmPartner(), emitter.getSjmPartner())) {
						alreadyAdded = true;
						break;
					}
				}
				if (alreadyAdded) {
					continue;
				}
				emitters.add(emitter);
			}
			for (SecurityEmitter emitter : emitters) {
				// Element Emitters

				if (corpSecurityPledgeAgreement.getEmitters() == null) {
					corpSecurityPledgeAgreement.setEmitters(rootObjectFactory.createEmitters());
				}

				Partner partner = partnerConverter.convert(emitter, "VY");

				// Emitters take part in the contract-register decision only when the document
				// lists "emitter" among its relevant roles.
				if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("emitter")) {
					checkContractRegister(partner, corpSecurityPledgeAgreement);
				}

				corpSecurityPledgeAgreement.getEmitters().getEmitter().add(partner);
			}
		}

		// Elements Clients

		setClients(corpSecurityPledgeAgreement, clientList, colmanDocument);

		// Elements CoDebtors
		if (colmanDocument.getMainCollateral() != null && colmanDocument.getMainCollateral().getPrnSecLoansContainer() != null) {
			// Co-debtors come from the main collateral's secured-loans container, not from the
			// third partner list. When the main collateral or its container is missing, the
			// CoDebtors element stays unset.
			setCoDebtors(corpSecurityPledgeAgreement, colmanDocument.getMainCollateral().getPrnSecLoansContainer().getCodebtors(), colmanDocument);
		}

		corpSecurityPledgeAgreement.setAgreementNumber(getAgreementNumber(colmanDocument));

		// These converters are created per document and hold no state shared with this class.
		ColmanBankAddressToBankAddressV2Converter bankAddressConverter = new ColmanBankAddressToBankAddressV2Converter();
		corpSecurityPledgeAgreement.setBankAddress(bankAddressConverter.convert(colmanDocument));

		ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanV2Converter();
		ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountV2Converter();
		setLoans(prnSecuredLoanItemConverter, prnSecuredLoanSumConverter, corpSecurityPledgeAgreement, collateral);
		setPenalty(corpSecurityPledgeAgreement, colmanDocument);
		
		// Third-party pledges are built as structured elements; the free-text otherPledge below is
		// copied separately when the pledge container exists.
		setOtherPledges(corpSecurityPledgeAgreement, collateralAsset);

		if (collateral.getPrnSecurityPledgeContainer() != null) {
			corpSecurityPledgeAgreement.setOtherPledge(collateral.getPrnSecurityPledgeContainer().getOtherPledge());
		}

		// The agreement and shareholders-meeting dates are printed only when the template enables
		// them. A null flag counts as disabled.
		Boolean useShareholdersMeetingDetails = getPrintingTemplateDefinition(colmanDocument).getUseShareholdersMeetingDetails();
		if (useShareholdersMeetingDetails != null && useShareholdersMeetingDetails) {
			corpSecurityPledgeAgreement.setAgreementDate(ConverterUtil.toXMLGregorianCalendar(colmanDocument.getPrnPledgeAgreementContractDate()));
			corpSecurityPledgeAgreement.setShareholdersMeetingDate(ConverterUtil.toXMLGregorianCalendar(colmanDocument.getPrnShareholdersMeetingDate()));
		}

		Boolean useSecurityPledgeDetails = getPrintingTemplateDefinition(colmanDocument).getUseSecurityPledgeDetails();
		if (useSecurityPledgeDetails != null && useSecurityPledgeDetails) {
			PrnSecurityPledgeContainer container = collateral.getPrnSecurityPledgeContainer();
			if (container != null) {
				// Null Booleans in the container become false, so both flags are always set when
				// the template enables security pledge details.
				corpSecurityPledgeAgreement.setIncludingEarning(container.getIncludingEarning() != null && container.getIncludingEarning());
				corpSecurityPledgeAgreement.setEmittersConsentRequired(container.getEmittersConsentRequired() != null && container.getEmittersConsentRequired());
				if (container.getSecurityAdministrator() != null) {
					// The Administrators container is reused if present. Otherwise it is created
					// so that the single administrator can be set.
					if (corpSecurityPledgeAgreement.getAdministrators() == null) {
						corpSecurityPledgeAgreement.setAdministrators(rootObjectFactory.createAdministrators());
					}
					corpSecurityPledgeAgreement.getAdministrators().setAdministrator(partnerConverter.convert(container.getSecurityAdministrator(), "SA"));
				}
			}
		}

		if (collateralAsset instanceof SecurityAsset) {
			SecurityAsset securityAsset = (SecurityAsset) collateralAsset;
			// A new Custodians element holding only the asset's one custodian replaces any earlier
			// value. Nothing is set when there is no custodian.
			if (securityAsset.getSecurityCustodian() != null) {
				Custodians custodians = rootObjectFactory.createCustodians();
				corpSecurityPledgeAgreement.setCustodians(custodians);
				custodians.getCustodian().add(partnerConverter.convert(securityAsset.getSecurityCustodian(), "SCU"));
			}

		}
		// This runs whatever the template flag is, unless an Administrators element was built
		// above.
		if (corpSecurityPledgeAgreement.getAdministrators() == null && collateral.getPrnSecurityPledgeContainer() != null && collateral.getPrnSecurityPledgeContainer().getSecurityAdministrator() != null) {
			corpSecurityPledgeAgreement.setAdministrators(rootObjectFactory.createAdministrators());
			corpSecurityPledgeAgreement.getAdministrators().setAdministrator(partnerConverter.convert(collateral.getPrnSecurityPledgeContainer().getSecurityAdministrator(), "SA"));
		}
		// Fills the security items, property accounts and owner shares. It throws
		// ValidationException when the asset is not a SecurityAsset, has no qualifying items or
		// has no owners.
		setSecurity(corpSecurityPledgeAgreement, collateralAsset, collateral);

		// Counts property accounts whose registrar is not "19"; a null registrar is counted.
		// Example: registrars "19", "20" and null give two extra copies. With no property accounts
		// the count stays 0.
		Integer numberOfExtraCopies = 0;
		if (corpSecurityPledgeAgreement.getPropertyAccounts() != null && CollectionUtils.isNotEmpty(corpSecurityPledgeAgreement.getPropertyAccounts().getPropertyAccount())) {
			for (PropertyAccount propertyAccount : corpSecurityPledgeAgreement.getPropertyAccounts().getPropertyAccount()) {
				if (!"19".equals(propertyAccount.getSecurityRegistrar())) {
					numberOfExtraCopies++;
				}
			}
		}

		corpSecurityPledgeAgreement.setNumberOfExtraCopies(numberOfExtraCopies);
		// Signatures are built last, from the template definition and the collateral-provider key.
		setSignatures(corpSecurityPledgeAgreement, colmanDocument);
	}

	private void setOtherPledges(
			CorpSecurityPledgeAgreement corpSecurityPledgeAgreement,
			CollateralAsset collateralAsset) {
		// The asset is unwrapped again through the inherited getImplementation, which needs the
		// BusinessEntityHolder cast.
		collateralAsset = getImplementation((BusinessEntityHolder) collateralAsset);
		// With no third-party pledges the method returns early, so the OtherPledges element stays
		// unset rather than being empty.
		if (collateralAsset.getThirdPartyPledges().size() == 0){
			return;
		}
		corpSecurityPledgeAgreement.setOtherPledges(rootObjectFactory.createThirdPartyPledges());
		for (ThirdPartyPledge pledge : collateralAsset.getThirdPartyPledges()){
			// The print-model ThirdPartyPledge is fully qualified because the simple name is
			// already taken by the imported entity class.
			cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_02.ThirdPartyPledge thirdPartyPledge = rootObjectFactory.createThirdPartyPledge();
			// Only the signature date uses the day-precision, time-zone conversion; the other
			// dates go through plain toXMLGregorianCalendar.
			thirdPartyPledge.setContractSignatureDate(ConverterUtil.toXMLGregorianCalendarDayPrecisionWithTimeZone(pledge.getContractSignatureDate()));
			thirdPartyPledge.setContractIdentification(pledge.getContractIdentification());
			thirdPartyPledge.setPledgeRegistryRecordNumber(pledge.getPledgeRegistryRecordNumber());
			thirdPartyPledge.setCurrency(getCdmMappedValue("CBCOL_Currency", pledge.getCurrency()));
			thirdPartyPledge.setLimitFixedAmount(pledge.getLimitFixedAmount());
			thirdPartyPledge.setValidTo(ConverterUtil.toXMLGregorianCalendar(pledge.getValidTo()));
			thirdPartyPledge.setEffectivenessDate(ConverterUtil.toXMLGregorianCalendar(pledge.getEffectivenessDate()));
			thirdPartyPledge.setForcedEffectivenessDate(ConverterUtil.toXMLGregorianCalendar(pledge.getForcedEffectivenessDate()));
			thirdPartyPledge.setLimitFixedAmountBCCY(pledge.getLimitFixedAmountBCCY());
			thirdPartyPledge.setNote(pledge.getNote());
			// An empty or null holder name is printed as "".
			thirdPartyPledge.setOtherPledgeHolder(StringUtils.isEmpty(pledge.getOtherPledgeHolder()) ? "" : pledge.getOtherPledgeHolder());
			thirdPartyPledge.setRank(pledge.getRank());
			thirdPartyPledge.setReducedLimitFixedAmount(pledge.getReducedLimitFixedAmount());
			thirdPartyPledge.setReducedlimitFixedAmountBCCY(pledge.getReducedlimitFixedAmountBCCY());
			// The pledger partner, tagged "ZA", is added only when the pledge names one.
			if (pledge.getThirdPartyPledger() != null){
				thirdPartyPledge.setPledger(partnerConverter.convert(pledge.getThirdPartyPledger(), "ZA"));
			}
			corpSecurityPledgeAgreement.getOtherPledges().getPledge().add(thirdPartyPledge);
		}

	}

	private void setSecurity(CorpSecurityPledgeAgreement corpSecurityPledgeAgreement, CollateralAsset collateralAsset, Collateral collateral) {

		// One share block is created per call and attached before the items are validated, so a
		// thrown ValidationException leaves a partly filled agreement.
		SecurityPledgeShareBlock securityPledgeShareBlock = securityObjectFactory.createSecurityPledgeShareBlock();
		corpSecurityPledgeAgreement.getSecurityBlock().add(securityPledgeShareBlock);

		// The counter numbers distinct property accounts from 1 in the order they are first met.
		// accountOrders maps each account key to its number so later items on the same account
		// reuse it.
		int propertyAccountOrder = 0;
		Map<String, Integer> accountOrders = new HashMap<String, Integer>();

		for (CollateralAssetItem item : collateralAsset.getAssetItems()) {

			// Hibernate.getClass resolves a proxy's real class, so the subtype test works before
			// unwrapping. Items that are not security items are skipped without error.
			if (SecurityAssetItem.class.isAssignableFrom(Hibernate.getClass(item))) {
				if (item instanceof HibernateProxy) {
					item = (CollateralAssetItem) ((HibernateProxy) item).getHibernateLazyInitializer().getImplementation();
				}
				SecurityAssetItem securityAssetItem = (SecurityAssetItem) item;
				// Only interim certificates, shares and vouchers for shares are accepted. Any
				// other security item aborts the whole conversion.
				if (!(securityAssetItem instanceof InterimCertificates) && !(securityAssetItem instanceof Shares) && !(securityAssetItem instanceof VouchersForShares)) {
					throw new ValidationException("cscollateral/mustHaveShares", false);
				}

				SecurityItem securityItem = securityObjectFactory.createSecurityItem();

				securityPledgeShareBlock.getSecurity().add(securityItem);
				securityItem.setBulkCertificateID(securityAssetItem.getBulkCertificateID());
				// The nominal value is mandatory; a missing one throws before the value is copied.
				if (securityAssetItem.getNominalValue() == null) {
					throw new ValidationException("cscollateral/missingSecurityItemNominalValue", false, new Object[] {});
				}
				securityItem.setNominalValue(securityAssetItem.getNominalValue());
				// A null physical form is printed as "" and is not passed through the code
				// mapping.
				securityItem.setSecurityPhysicalForm(securityAssetItem.getSecurityPhysicalForm() == null ? "" : getCdmMappedValue("CBCOL_SecurityPhysicalForm", securityAssetItem.getSecurityPhysicalForm()));
				securityItem.setCurrency(getCdmMappedValue("CBCOL_Currency", securityAssetItem.getCurrency()));

				// An ISIN longer than 12 characters throws, with "12" as the message argument.
				// Example: a 13-character ISIN fails, and a null ISIN is printed as "".
				int ISIN_MAX_LENGTH = 12;
				if (securityAssetItem.getIsin() != null && securityAssetItem.getIsin().length() > ISIN_MAX_LENGTH) {
					throw new ValidationException("cscollateral/tooLongSecurityItemIsin", false, new Object[] { "" + ISIN_MAX_LENGTH });
				}
				securityItem.setIsin(securityAssetItem.getIsin() == null ? "" : securityAssetItem.getIsin());
				securityItem.setItemNumber(securityAssetItem.getItemNumber());
				securityItem.setSecurityPubliclyTraded(securityAssetItem.getSecurityPubliclyTraded() != null && securityAssetItem.getSecurityPubliclyTraded());

				// Each accepted subtype carries its own share type, so the mapping is repeated per
				// subtype. A null mapping result is replaced by "" just below.
				if (securityAssetItem instanceof InterimCertificates) {
					securityItem.setShareType(getCdmMappedValue("CBCOL_ShareType", ((InterimCertificates) securityAssetItem).getShareType()));
				} else if (securityAssetItem instanceof Shares) {
					securityItem.setShareType(getCdmMappedValue("CBCOL_ShareType", ((Shares) securityAssetItem).getShareType()));
				} else if (securityAssetItem instanceof VouchersForShares) {
					securityItem.setShareType(getCdmMappedValue("CBCOL_ShareType", ((VouchersForShares) securityAssetItem).getShareType()));
				}
				if (securityItem.getShareType() == null) {
					securityItem.setShareType("");
				}

				// A property account is recorded only when at least one of account number, prefix
				// or registrar is set. Items with all three null get no account order.
				if (securityAssetItem.getAccountNumber() != null || securityAssetItem.getAccountPrefix() != null || securityAssetItem.getSecurityRegistrar() != null) {
					if (corpSecurityPledgeAgreement.getPropertyAccounts() == null) {
						corpSecurityPledgeAgreement.setPropertyAccounts(new PropertyAccounts());
					}
					// Matching uses null-aware equality on all three fields. Example: items on
					// accounts (1, null, R), (2, null, R) and (1, null, R) get orders 1, 2 and 1,
					// and only two PropertyAccount elements are added.
					if (!propertyAccountsContainsItem(corpSecurityPledgeAgreement.getPropertyAccounts().getPropertyAccount(), securityAssetItem)) {
						PropertyAccount propertyAccount = new PropertyAccount();
						propertyAccount.setAccountNumber(securityAssetItem.getAccountNumber());
						propertyAccount.setAccountPrefix(securityAssetItem.getAccountPrefix());
						propertyAccount.setSecurityRegistrar(securityAssetItem.getSecurityRegistrar());
						propertyAccountOrder++;
						securityItem.setPropertyAccountOrder(propertyAccountOrder);
						// The key joins number, prefix and registrar as strings, so a null part
						// becomes "null".
						accountOrders.put(securityAssetItem.getAccountNumber() + "|" + securityAssetItem.getAccountPrefix() + "|" + securityAssetItem.getSecurityRegistrar(), propertyAccountOrder);
						corpSecurityPledgeAgreement.getPropertyAccounts().getPropertyAccount().add(propertyAccount);
					} else {
						// This key must be built exactly as in the put above, or the lookup
						// returns null.
						securityItem.setPropertyAccountOrder(accountOrders.get(securityAssetItem.getAccountNumber() + "|" + securityAssetItem.getAccountPrefix() + "|" + securityAssetItem.getSecurityRegistrar()));
					}
				}

				securityItem.setSecurityForm(securityAssetItem.getSecurityForm());
				securityItem.setSecurityMaterialization(securityAssetItem.getSecurityMaterialization());
				securityItem.setSecurityDeposit(securityAssetItem.getSecurityDeposit());

			}

		}
		// The block must hold at least one security item. This also fails when every asset item
		// was skipped as a non-security item.
		if (securityPledgeShareBlock.getSecurity().size() == 0) {
			throw new ValidationException("cscollateral/missingSecurityItem", false);
		}
		if (!(collateralAsset instanceof SecurityAsset)) {
			throw new ValidationException("cscollateral/collateralAssetIsNotSecurityAsset", false);
		}
		SecurityAsset securityAsset = (SecurityAsset) collateralAsset;
		// At least one owner is required to print pledge shares.
		if (securityAsset.getOwner().size() == 0) {
			throw new ValidationException("cscollateral/missingSecurityAssetOwner", false);
		}
		securityPledgeShareBlock.setPledgeShares(securityObjectFactory.createSecurityPledgeShares());
		// Owners are copied and sorted by CLUID so the print order does not depend on the order of
		// the source collection.
		List<SecurityOwner> owners = new ArrayList<>(securityAsset.getOwner());
		Collections.sort(owners, new PartnerRoleComparatorByCluid());
		for (SecurityOwner owner : owners) {
			SecurityPledgeShare securityPledgeShare = securityObjectFactory.createSecurityPledgeShare();
			securityPledgeShareBlock.getPledgeShares().getPledgeShare().add(securityPledgeShare);
			// The owner share string must parse into exactly a numerator and a denominator;
			// anything else throws. longValue keeps only the low 64 bits, so a part beyond the
			// long range is printed wrapped.
			BigInteger[] fraction = PledgerRuleFunctions.convertStringToFractionNoReduce(owner.getOwnerShare());
			if (fraction != null && fraction.length == 2) {

				CSFraction ownerShare = simpleObjectFactory.createCSFraction();
				ownerShare.setNumerator(fraction[0].longValue());
				ownerShare.setDenominator(fraction[1].longValue());

				securityPledgeShare.setOwnerShare(ownerShare);
				// The owner is added as a referred partner rather than a full one, alongside its
				// share.
				securityPledgeShare.getPledger().add(partnerConverter.convertToReferred(owner));
			} else {
				throw new ValidationException("cscollateral/missingSecurityOwnerOwnerShare", false);
			}
		}

	}

	/**
	 * Collateral providers are mandatory: they are validated first, and the container is always
	 * created, even when the list is empty.
	 */
	private void setCollateralProviders(CorpSecurityPledgeAgreement corpSecurityPledgeAgreement, List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {
		validateMandatoryMultipleCollateralProvider(partnerRoles);

		corpSecurityPledgeAgreement.setCollateralProviders(rootObjectFactory.createCollateralProviders());
		for (PartnerRole partnerRole : partnerRoles) {
			Partner partner = partnerConverter.convert(partnerRole, "PZ");

			// The relevant-roles lookup is repeated for each partner. Only "collateralProvider" in
			// that set lets these partners affect the contract-register flag.
			if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("collateralProvider")) {
				checkContractRegister(partner, corpSecurityPledgeAgreement);
			}

			corpSecurityPledgeAgreement.getCollateralProviders().getCollateralProvider().add(partner);
		}
	}

	private void setClients(CorpSecurityPledgeAgreement corpSecurityPledgeAgreement, List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {
		// The Clients element is created only when validateOptionalClient returns true; otherwise
		// it stays null.
		if (validateOptionalClient(partnerRoles)) {
			corpSecurityPledgeAgreement.setClients(rootObjectFactory.createClients());
			for (PartnerRole partnerRole : partnerRoles) {
				Partner partner = partnerConverter.convert(partnerRole, "CL");

				if(getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("client")) {
					checkContractRegister(partner, corpSecurityPledgeAgreement);
				}

				corpSecurityPledgeAgreement.getClients().getClient().add(partner);
			}
		}
	}

	private void setCoDebtors(CorpSecurityPledgeAgreement corpSecurityPledgeAgreement, Set<PartnerLoanRole> partnerRoles, InternalDocument colmanDocument) {
		if (validateOptionalCoDebtor(partnerRoles)) {
			// Co-debtors are copied from the set and ordered by ascending ord so their print order
			// is fixed.
			List<PartnerLoanRole> codebtors = new ArrayList<>(partnerRoles);
			Collections.sort(codebtors, new Comparator<PartnerLoanRole>() {

				@Override
				public int compare(PartnerLoanRole o1, PartnerLoanRole o2) {
					return o1.getOrd().compareTo(o2.getOrd());
				}
			});

			corpSecurityPledgeAgreement.setCoDebtors(rootObjectFactory.createCoDebtors());
			for (PartnerRole partnerRole : codebtors) {
				Partner partner = partnerConverter.convert(partnerRole, "CB");

				if(getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("coDebtor")) {
					checkContractRegister(partner, corpSecurityPledgeAgreement);
				}

				corpSecurityPledgeAgreement.getCoDebtors().getCoDebtor().add(partner);
			}
		}
	}

	private void setLoans(ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter, ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter, CorpSecurityPledgeAgreement corpSecurityPledgeAgreement, Collateral collateral) {

		// Loans are built only when validateSecuredLoans(collateral, false) returns true;
		// otherwise the Loans element stays unset.
		if(validateSecuredLoans(collateral, false)) {
			corpSecurityPledgeAgreement.setLoans(securedLoansObjectFactory.createLoans());
			List<PrnSecuredLoanItem> itemList = new ArrayList<>(collateral.getPrnSecLoansContainer().getItems());

			// Loan items are ordered by loan type first and by loan agreement number within the
			// same type.
			Collections.sort(itemList, new MultipleComparator<>(new SecuredLoanComparatorByLoanType(), new SecuredLoanComparatorByLoanAgreementNumber()));

			for (PrnSecuredLoanItem item : itemList) {
				// Items flagged deleted are skipped, and a null flag counts as not deleted. Sums
				// below follow the same rule but keep their container order.
				if (item.isDeleted() != null && item.isDeleted()) {
					continue;
				}

				corpSecurityPledgeAgreement.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
			}

			for (PrnSecuredLoanSum sum : collateral.getPrnSecLoansContainer().getSums()) {
				if (sum.isDeleted() != null && sum.isDeleted()) {
					continue;
				}

				corpSecurityPledgeAgreement.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
			}

			// The future-receivables date comes from the loans container, while the
			// other-future-receivables date comes from the collateral itself.
			corpSecurityPledgeAgreement.getLoans().setValidToForFutureReceivables(ConverterUtil.toXMLGregorianCalendar(collateral.getPrnSecLoansContainer().getValidToForFutureReceivables()));
			corpSecurityPledgeAgreement.getLoans().setValidToForOtherFutureRec(ConverterUtil.toXMLGregorianCalendar(collateral.getValidToForOtherFutureRec()));
		}
	}

	private void setPenalty(CorpSecurityPledgeAgreement corpSecurityPledgeAgreement, InternalDocument document) {
		// The penalty element is always created. If reading the amount throws
		// NumberFormatException, the amount falls back to zero.
		corpSecurityPledgeAgreement.setPenalty(penaltyDefinitionObjectFactory.createPenaltyDefinition());
		try {
			corpSecurityPledgeAgreement.getPenalty().setAmount(document.getPrnPenaltyAmount());
		} catch (NumberFormatException e) {
			corpSecurityPledgeAgreement.getPenalty().setAmount(BigDecimal.ZERO);
		}
		// A stored percent is scaled by the inherited ONE_HUNDRED constant before printing. A null
		// percent stays null.
		corpSecurityPledgeAgreement.getPenalty().setPercent(document.getPrnPenaltyPercent() == null ? null : document.getPrnPenaltyPercent().multiply(ONE_HUNDRED));
		corpSecurityPledgeAgreement.getPenalty().setCurrency(getCdmMappedValue("CBCOL_Currency", document.getPrnPenaltyCurrency()));
	}

	private void setSignatures(CorpSecurityPledgeAgreement corpSecurityPledgeAgreement, InternalDocument colmanDocument) {
		PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);

		List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();

		// The collateral-provider signature key "PZ" is added only when
		// validateSignatures(colmanDocument, false) passes. Otherwise an empty key list is passed
		// to the signature converter.
		if(validateSignatures(colmanDocument, false)) {
			signatureKeys.add(new Pair<>(CollateralProvider.class, "PZ"));
		}

		corpSecurityPledgeAgreement.setSignatures(ColmanSignatureToSignatureV2Converter.convertSignatures(this, colmanDocument, printingTemplateDefinition, signatureKeys));
	}

	/**
	 * Linear scan for an account whose number, prefix and registrar each equal the item's, with
	 * two nulls counted as equal. This keeps accounts distinct by all three fields.
	 */
	private boolean propertyAccountsContainsItem(List<PropertyAccount> accounts, SecurityAssetItem item) {
		for (PropertyAccount account : accounts) {
			if (((account.getAccountNumber() != null && account.getAccountNumber().equals(item.getAccountNumber())) || (account.getAccountNumber() == null && item.getAccountNumber() == null))
					&& ((account.getAccountPrefix() != null && account.getAccountPrefix().equals(item.getAccountPrefix())) || (account.getAccountPrefix() == null && item.getAccountPrefix() == null))
					&& ((account.getSecurityRegistrar() != null && account.getSecurityRegistrar().equals(item.getSecurityRegistrar())) || (account.getSecurityRegistrar() == null && item.getSecurityRegistrar() == null))) {
				return true;
			}
		}
		return false;
	}

	private void checkContractRegister(Partner partner, CorpSecurityPledgeAgreement corpSecurityPledgeAgreement){
		// Once the flag is true it is left alone. While false, it takes the partner organisation's
		// flag, where a missing organisation or a null flag counts as false.
		if(!corpSecurityPledgeAgreement.isSubjectToContractRegister()){
			Boolean isSubjectToContractRegister = partner.getOrganisation() != null && partner.getOrganisation().isSubjectToContractRegister() != null && partner.getOrganisation().isSubjectToContractRegister();
			corpSecurityPledgeAgreement.setSubjectToContractRegister(isSubjectToContractRegister);
		}
	}

}
