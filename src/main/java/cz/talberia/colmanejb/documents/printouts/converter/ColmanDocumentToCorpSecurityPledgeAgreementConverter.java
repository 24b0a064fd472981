/*
 * Builds a corporate security pledge agreement printout object from an internal document, its
 * collateral and that collateral's eagerly loaded asset. The public convert entry points create
 * the root element and then fill it in a fixed order: collateral providers, de-duplicated security
 * emitters, clients, co-debtors, agreement number, bank address, secured loans, penalty, optional
 * dates and pledge details, custodian, administrator, the security block with owner shares, and
 * finally signatures. Elements come from per-schema object factories held in fields, and each
 * partner is rendered by one shared partner converter with a short role code. Missing or invalid
 * data raises ValidationException with a message key.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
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
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.security.security.SecurityItem;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.security.security.SecurityPledgeShare;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.security.security.SecurityPledgeShareBlock;
import cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_01.CorpSecurityPledgeAgreement;
import cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_01.Custodians;
import cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_01.ObjectFactory;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.partnerrole.realestatepledger.PledgerRuleFunctions;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.MultipleComparator;
import cz.talberia.colmanejb.util.PartnerRoleComparatorByCluid;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanAgreementNumber;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanType;

import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.Pair;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

/**
 * Registered as the converter from InternalDocument to CorpSecurityPledgeAgreement, and used
 * through both the generic convertDocument and the typed convert methods.
 */
@ModelConverter(sourceClass = InternalDocument.class, destinationClass = CorpSecurityPledgeAgreement.class)
public class ColmanDocumentToCorpSecurityPledgeAgreementConverter extends TemplateConverter implements InterfaceConverter<InternalDocument, CorpSecurityPledgeAgreement> {



	/**
	 * Each factory creates elements of one schema package: the root agreement types, penalty
	 * definitions, secured loans, security items and simple types such as CSFraction.
	 */
	private ObjectFactory rootObjectFactory = new ObjectFactory();;
	private cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.ObjectFactory penaltyDefinitionObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.ObjectFactory();;
	private cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory securedLoansObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory();;
	private cz.talberia.colman_prnt_default.colman.colmanbom.v02.security.security.ObjectFactory securityObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02.security.security.ObjectFactory();;
	private cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.ObjectFactory simpleObjectFactory = new cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.ObjectFactory();;
	/**
	 * Receives this converter at construction and renders every partner role added below, each
	 * tagged with a role code such as "PZ", "CL", "CB", "VY", "SA" or "SCU".
	 */
	private ColmanPartnerRoleToPartnerConverter partnerConverter = new ColmanPartnerRoleToPartnerConverter(this);

	/**
	 * Untyped entry point that returns the same object as the typed convert.
	 */
	@Override
	public Object convertDocument(InternalDocument colmanDocument) {
		return convert(colmanDocument);
	}


	@Override
	public CorpSecurityPledgeAgreement convert(InternalDocument colmanDocument) {
		CorpSecurityPledgeAgreement corpSecurityPledgeAgreement = rootObjectFactory.createCorpSecurityPledgeAgreement();
		convert(colmanDocument, corpSecurityPledgeAgreement);
		return corpSecurityPledgeAgreement;
	}




	@Override
	public void convert(InternalDocument colmanDocument, CorpSecurityPledgeAgreement corpSecurityPledgeAgreement) {
		// The collateral drives every later section, and its id is used below to reload the asset
		// with its associations.
		Collateral collateral = getDocumentCollateral(colmanDocument);

		// By the reads below, index 0 holds collateral providers, 1 clients and 2 co-debtors.
		List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);
		List<PartnerRole> collateralProviderList = partnerRoleLists[0];
		List<PartnerRole> clientList = partnerRoleLists[1];
		List<PartnerRole> coDebtorList = partnerRoleLists[2];

		setCollateralProviders(corpSecurityPledgeAgreement,collateralProviderList);

		CollateralAsset collateralAsset = collateralManager.findCollateralEagerly(collateral.getId()).getCollateralAsset();
		// A Hibernate proxy is typed as the mapped base class, so instanceof SecurityAsset would
		// fail on it; unwrapping to the real implementation keeps the checks below and the one in
		// setSecurity working.
		if (collateralAsset instanceof HibernateProxy) {
			collateralAsset = (CollateralAsset) ((HibernateProxy) collateralAsset).getHibernateLazyInitializer().getImplementation();
		}
		if (collateralAsset instanceof SecurityAsset) {
			SecurityAsset securityAsset = (SecurityAsset) collateralAsset;
			// Sized to the item count, which is the most distinct emitters there can be.
			List<SecurityEmitter> emitters = new ArrayList<SecurityEmitter>(securityAsset.getAssetItems().size());
// Labelled so the inner scan can skip to the next item once a duplicate is found. Two emitters
// count as one when both their partner and their SJM partner match under equalsPartner, and the
// first occurrence in item order is kept. For example, items whose emitters are A, A and B give
// the list A, B.
addItem:	for (CollateralAssetItem item : securityAsset.getAssetItems()) {
				// Non-security items and items without an emitter contribute nothing.
				if (!(item instanceof SecurityAssetItem))
					continue;
				SecurityEmitter emitter = ((SecurityAssetItem) item).getItemEmitter();

				if (emitter == null)
					continue;

				for (PartnerRole partnerRole : emitters) {
					if (equalsPartner(partnerRole.getPartner(), emitter.getPartner()) && equalsPartner(partnerRole.getSjmPartner(), emitter.getSjmPartner())) {
						continue addItem;
					}
				}
				emitters.add(emitter);
			}
			for (SecurityEmitter emitter : emitters) {
				// The Emitters container is created lazily, so it stays unset when no item has an
				// emitter.
				if (corpSecurityPledgeAgreement.getEmitters() == null) {
					corpSecurityPledgeAgreement.setEmitters(rootObjectFactory.createEmitters());
				}
				corpSecurityPledgeAgreement.getEmitters().getEmitter().add(partnerConverter.convert(emitter, "VY"));
			}
		}

		setClients(corpSecurityPledgeAgreement,clientList);

		// Co-debtors come from the main collateral's loan container rather than from the list at
		// index 2, and this section is skipped when either the main collateral or its container is
		// null.
		if (colmanDocument.getMainCollateral() != null && colmanDocument.getMainCollateral().getPrnSecLoansContainer()!=null)  {
			setCoDebtors(corpSecurityPledgeAgreement, colmanDocument.getMainCollateral().getPrnSecLoansContainer().getCodebtors());
		}


		corpSecurityPledgeAgreement.setAgreementNumber(getAgreementNumber(colmanDocument));

		ColmanBankAddressToBankAddressConverter bankAddressConverter = new ColmanBankAddressToBankAddressConverter();
		corpSecurityPledgeAgreement.setBankAddress(bankAddressConverter.convert(colmanDocument));

		ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanConverter();
		ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountConverter();
		setLoans(prnSecuredLoanItemConverter,prnSecuredLoanSumConverter,corpSecurityPledgeAgreement,collateral);

		setPenalty(corpSecurityPledgeAgreement,colmanDocument);

		// A null flag counts as false, so the agreement and meeting dates are set only when the
		// template explicitly enables them.
		Boolean useShareholdersMeetingDetails = getPrintingTemplateDefinition(colmanDocument).getUseShareholdersMeetingDetails();
		if (useShareholdersMeetingDetails != null && useShareholdersMeetingDetails) {
			corpSecurityPledgeAgreement.setAgreementDate(ConverterUtil.toXMLGregorianCalendar(colmanDocument.getPrnPledgeAgreementContractDate()));
			corpSecurityPledgeAgreement.setShareholdersMeetingDate(ConverterUtil.toXMLGregorianCalendar(colmanDocument.getPrnShareholdersMeetingDate()));
		}

		Boolean useSecurityPledgeDetails = getPrintingTemplateDefinition(colmanDocument).getUseSecurityPledgeDetails();
		if (useSecurityPledgeDetails != null && useSecurityPledgeDetails) {
			PrnSecurityPledgeContainer container = collateral.getPrnSecurityPledgeContainer();
			if (container != null) {
				// Null earnings and consent flags are printed as false.
				corpSecurityPledgeAgreement.setEarnings(container.getIncludingEarning() != null && container.getIncludingEarning());
				corpSecurityPledgeAgreement.setEmitterConsent(container.getEmittersConsentRequired() != null && container.getEmittersConsentRequired());

				// This block sets the administrator only when the pledge details flag is on; the
				// block after the custodian covers the other case.
				if (container.getSecurityAdministrator() != null) {
					if (corpSecurityPledgeAgreement.getAdministrators() == null) {
						corpSecurityPledgeAgreement.setAdministrators(rootObjectFactory.createAdministrators());
					}
					corpSecurityPledgeAgreement.getAdministrators().setAdministrator(partnerConverter.convert(container.getSecurityAdministrator(), "SA"));
				}
			}
		}

		// A custodian is printed only for security assets that have one, and the custodians
		// container is created just for that single entry.
		if (collateralAsset instanceof SecurityAsset) {
			SecurityAsset securityAsset = (SecurityAsset) collateralAsset;
			if (securityAsset.getSecurityCustodian() != null) {
				Custodians custodians = rootObjectFactory.createCustodians();
				corpSecurityPledgeAgreement.setCustodians(custodians);
				custodians.setCustodian(partnerConverter.convert(securityAsset.getSecurityCustodian(), "SCU"));
			}
		}

		// This applies whether or not the security pledge details flag is set, unless an
		// Administrators block was set above.
		if (corpSecurityPledgeAgreement.getAdministrators() == null && collateral.getPrnSecurityPledgeContainer() != null && collateral.getPrnSecurityPledgeContainer().getSecurityAdministrator() != null) {
			corpSecurityPledgeAgreement.setAdministrators(rootObjectFactory.createAdministrators());
			corpSecurityPledgeAgreement.getAdministrators().setAdministrator(partnerConverter.convert(collateral.getPrnSecurityPledgeContainer().getSecurityAdministrator(), "SA"));
		}

		// setSecurity throws for assets that are not security assets, so the fields filled so far
		// never reach a caller in that case.
		setSecurity(corpSecurityPledgeAgreement, collateralAsset);

		// Signatures run last and read the template definition again.
		setSignatures(corpSecurityPledgeAgreement, colmanDocument);
	}

	/**
	 * Appends exactly one share block, filled from the asset's items and then from its owners.
	 * Every check throws ValidationException with a message key and no partial result.
	 */
	private void setSecurity(CorpSecurityPledgeAgreement corpSecurityPledgeAgreement, CollateralAsset collateralAsset) {
		SecurityPledgeShareBlock securityPledgeShareBlock = securityObjectFactory.createSecurityPledgeShareBlock();
		corpSecurityPledgeAgreement.getSecurityBlock().add(securityPledgeShareBlock);
		for (CollateralAssetItem item : collateralAsset.getAssetItems()) {
			// Hibernate.getClass resolves the real class even through a proxy, so only security
			// items pass; the item is unwrapped before the cast.
			if (SecurityAssetItem.class.isAssignableFrom(Hibernate.getClass(item))) {
				if (item instanceof HibernateProxy) {
					item = (CollateralAssetItem) ((HibernateProxy) item).getHibernateLazyInitializer().getImplementation();
				}
				SecurityAssetItem securityAssetItem = (SecurityAssetItem) item;
				// Any security item other than interim certificates, shares or vouchers for shares
				// stops the whole conversion.
				if (!(securityAssetItem instanceof InterimCertificates) && !(securityAssetItem instanceof Shares) && !(securityAssetItem instanceof VouchersForShares)) {
					throw new ValidationException("cscollateral/mustHaveShares", false, new Object[0]);
				}
				SecurityItem securityItem = securityObjectFactory.createSecurityItem();
				securityPledgeShareBlock.getSecurity().add(securityItem);
				securityItem.setBulkCertificateID(securityAssetItem.getBulkCertificateID());
				if (securityAssetItem.getNominalValue() == null)
					throw new ValidationException("cscollateral/missingSecurityItemNominalValue", false, new Object[0]);
				securityItem.setNominalValue(securityAssetItem.getNominalValue());
				// A null physical form prints as an empty string; otherwise it is mapped through
				// the CBCOL_SecurityPhysicalForm codebook.
				securityItem.setSecurityPhysicalForm(securityAssetItem.getSecurityPhysicalForm() == null ? "" : getCdmMappedValue("CBCOL_SecurityPhysicalForm", securityAssetItem.getSecurityPhysicalForm()));
				final int ISIN_MAX_LENGTH = 12;
				// ISINs may have at most 12 characters, so a 13-character value is rejected with
				// "12" as the message argument; a null ISIN prints as an empty string.
				if (securityAssetItem.getIsin() != null && securityAssetItem.getIsin().length() > ISIN_MAX_LENGTH)
					throw new ValidationException("cscollateral/tooLongSecurityItemIsin", false, new Object[]{"" + ISIN_MAX_LENGTH});
				securityItem.setIsin(securityAssetItem.getIsin() == null ? "" : securityAssetItem.getIsin());
				securityItem.setItemNumber(securityAssetItem.getItemNumber());
				securityItem.setSecurityPubliclyTraded(securityAssetItem.getSecurityPubliclyTraded() != null && securityAssetItem.getSecurityPubliclyTraded());
				// The share type is read from whichever of the three subtypes the item is and
				// mapped through CBCOL_ShareType, and a null mapping result becomes an empty
				// string below.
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
			}
		}
		// This runs after the item loop, so an asset with no security items reports
		// missingSecurityItem even when it is not a security asset at all.
		if (securityPledgeShareBlock.getSecurity().size() == 0)
			throw new ValidationException("cscollateral/missingSecurityItem", false, new Object[0]);
		if (!(collateralAsset instanceof SecurityAsset))
			throw new ValidationException("cscollateral/collateralAssetIsNotSecurityAsset", false, new Object[0]);
		SecurityAsset securityAsset = (SecurityAsset) collateralAsset;
		if (securityAsset.getOwner().size() == 0)
			throw new ValidationException("cscollateral/missingSecurityAssetOwner", false, new Object[0]);
		securityPledgeShareBlock.setPledgeShares(securityObjectFactory.createSecurityPledgeShares());
		// Owners are copied into a list and sorted by PartnerRoleComparatorByCluid, so the pledge
		// shares print in a fixed order rather than the set's iteration order.
		List<SecurityOwner> owners = new ArrayList<SecurityOwner>(securityAsset.getOwner());
		Collections.sort(owners, new PartnerRoleComparatorByCluid());
		for (SecurityOwner owner : owners) {
			SecurityPledgeShare securityPledgeShare = securityObjectFactory.createSecurityPledgeShare();
			securityPledgeShareBlock.getPledgeShares().getPledgeShare().add(securityPledgeShare);
			// The owner share string goes through convertStringToFractionNoReduce, and a null
			// result or any result other than two elements is reported as a missing owner share.
			BigInteger[] fraction = PledgerRuleFunctions.convertStringToFractionNoReduce(owner.getOwnerShare());
			if (fraction == null || fraction.length != 2) {
				throw new ValidationException("cscollateral/missingSecurityOwnerOwnerShare", false, new Object[0]);
			}
			CSFraction ownerShare = simpleObjectFactory.createCSFraction();
			// The first element becomes the numerator and the second the denominator, each
			// converted with longValue.
			ownerShare.setNumerator(fraction[0].longValue());
			ownerShare.setDenominator(fraction[1].longValue());
			securityPledgeShare.setOwnerShare(ownerShare);
			// Each owner is the sole pledger of its own share entry and is added in referred form
			// rather than as a full partner.
			securityPledgeShare.getPledger().add(partnerConverter.convertToReferred(owner));
		}
	}

    /**
     * Validation runs before anything is added, and the providers container is always created,
     * with every role tagged "PZ".
     */
    private void setCollateralProviders(CorpSecurityPledgeAgreement corpSecurityPledgeAgreement, List<PartnerRole> partnerRoles) {
		validateMandatoryMultipleCollateralProvider(partnerRoles);
		corpSecurityPledgeAgreement.setCollateralProviders(rootObjectFactory.createCollateralProviders());
    	for (PartnerRole partnerRole : partnerRoles) {
    		corpSecurityPledgeAgreement.getCollateralProviders().getCollateralProvider().add(partnerConverter.convert(partnerRole,"PZ"));
    	}
    }
    private void setClients(CorpSecurityPledgeAgreement corpSecurityPledgeAgreement, List<PartnerRole> partnerRoles) {
		// The clients container exists only when validateOptionalClient returns true, so it is
		// otherwise left unset rather than empty.
		if (validateOptionalClient(partnerRoles)) {
			corpSecurityPledgeAgreement.setClients(rootObjectFactory.createClients());
			for (PartnerRole partnerRole : partnerRoles) {
				corpSecurityPledgeAgreement.getClients().getClient().add(partnerConverter.convert(partnerRole,"CL"));
			}
		}
    }
    private void setCoDebtors(CorpSecurityPledgeAgreement corpSecurityPledgeAgreement, Set<PartnerLoanRole> partnerRoles) {
		if (validateOptionalCoDebtor(partnerRoles)) {
			List<PartnerLoanRole> codebtors = new ArrayList<PartnerLoanRole>(partnerRoles);
	        // Co-debtors are ordered by ascending getOrd, because the incoming Set has no defined
	        // order.
	        Collections.sort(codebtors, new Comparator<PartnerLoanRole>() {
				@Override
				public int compare(PartnerLoanRole o1, PartnerLoanRole o2) {
					return o1.getOrd().compareTo(o2.getOrd());
				}
			});

			corpSecurityPledgeAgreement.setCoDebtors(rootObjectFactory.createCoDebtors());
			for (PartnerRole partnerRole: codebtors) {
				corpSecurityPledgeAgreement.getCoDebtors().getCoDebtor().add(partnerConverter.convert(partnerRole,"CB"));
			}
		}

    }

    private void setLoans(ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter, ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter, CorpSecurityPledgeAgreement corpSecurityPledgeAgreement, Collateral collateral) {
		// The whole loans element is omitted when validateSecuredLoans returns false for this
		// collateral.
		if (validateSecuredLoans(collateral, false)) {
			corpSecurityPledgeAgreement.setLoans(securedLoansObjectFactory.createLoans());

			List<PrnSecuredLoanItem> itemList = new ArrayList<PrnSecuredLoanItem>(collateral.getPrnSecLoansContainer().getItems());
			// Items are sorted first by loan type, then by loan agreement number, matching the
			// order the two comparators are given in.
			Collections.sort(itemList, new MultipleComparator<PrnSecuredLoanItem>(new SecuredLoanComparatorByLoanType(), new SecuredLoanComparatorByLoanAgreementNumber()));

			for (PrnSecuredLoanItem item : itemList) {
				// Only an explicit true deleted flag drops an entry, so items and sums with a null
				// flag are printed.
				if (item.isDeleted() != null && item.isDeleted())
					continue;
				corpSecurityPledgeAgreement.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
			}
			// Sums are not sorted and keep the container's iteration order.
			for (PrnSecuredLoanSum sum : collateral.getPrnSecLoansContainer().getSums()) {
				if (sum.isDeleted() != null && sum.isDeleted())
					continue;
				corpSecurityPledgeAgreement.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
			}
			// The future receivables date comes from the loan container, while the other future
			// receivables date comes from the collateral itself.
			corpSecurityPledgeAgreement.getLoans().setValidToForFutureReceivables(ConverterUtil.toXMLGregorianCalendar(collateral.getPrnSecLoansContainer().getValidToForFutureReceivables()));
			corpSecurityPledgeAgreement.getLoans().setValidToForOtherFutureRec(ConverterUtil.toXMLGregorianCalendar(collateral.getValidToForOtherFutureRec()));

		}
    }
    private void setPenalty(CorpSecurityPledgeAgreement corpSecurityPledgeAgreement, InternalDocument document) {
    	// A penalty element is always present. A NumberFormatException while reading the amount
    	// falls back to zero, and a null percent stays null instead of being multiplied by
    	// ONE_HUNDRED.
    	corpSecurityPledgeAgreement.setPenalty(penaltyDefinitionObjectFactory.createPenaltyDefinition());
		try {
			corpSecurityPledgeAgreement.getPenalty().setAmount(document.getPrnPenaltyAmount());
		} catch (NumberFormatException e) {
			corpSecurityPledgeAgreement.getPenalty().setAmount(BigDecimal.ZERO);
		}
		corpSecurityPledgeAgreement.getPenalty().setPercent(document.getPrnPenaltyPercent() == null ? null: document.getPrnPenaltyPercent().multiply(ONE_HUNDRED));
		// The currency code is mapped through the CBCOL_Currency codebook.
		corpSecurityPledgeAgreement.getPenalty().setCurrency(getCdmMappedValue("CBCOL_Currency", document.getPrnPenaltyCurrency()));
    }

    private void setSignatures(CorpSecurityPledgeAgreement corpSecurityPledgeAgreement, InternalDocument colmanDocument) {
		PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);
		List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();

		// The collateral provider signature key "PZ" is added only when validateSignatures returns
		// true; otherwise an empty key list is passed on.
		if (validateSignatures(colmanDocument, false)) {
			signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(CollateralProvider.class, "PZ"));
		}

		corpSecurityPledgeAgreement.setSignatures(ColmanSignatureToSignatureConverter.convertSignatures(this, colmanDocument, printingTemplateDefinition, signatureKeys));
    }
}
