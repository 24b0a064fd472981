/*
 * Builds a corporate account pledge agreement printout object from an internal document. The
 * single-argument convert creates an empty root through the object factory and passes it to the
 * two-argument convert, which fills it in a fixed order. That order is parties, bank address,
 * agreement number, loans, penalty, minimum balance, negative pledge, pledged accounts and
 * signatures. Validation helpers inherited from TemplateConverter run before the provider, client,
 * co-debtor and loan sections. The object factories and the partner converter are instance fields,
 * created once and reused on every call.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableBankAccount;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman_prnt_prnds0009.printingtemplates.corpaccountpledgeagreement.v02_01.BankAccount;
import cz.talberia.colman_prnt_prnds0009.printingtemplates.corpaccountpledgeagreement.v02_01.BankAccounts;
import cz.talberia.colman_prnt_prnds0009.printingtemplates.corpaccountpledgeagreement.v02_01.CorpAccountPledgeAgreement;
import cz.talberia.colman_prnt_prnds0009.printingtemplates.corpaccountpledgeagreement.v02_01.ObjectFactory;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.MultipleComparator;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanAgreementNumber;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanType;

import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ModelConverter(sourceClass = InternalDocument.class, destinationClass = CorpAccountPledgeAgreement.class)
public class ColmanDocumentToCorpAccountPledgeAgreementConverter extends TemplateConverter implements
		InterfaceConverter<InternalDocument, CorpAccountPledgeAgreement> {
	
	/**
	 * Creates the root agreement and its nested containers: bank account lists, collateral
	 * providers, clients and co-debtors.
	 */
	private ObjectFactory rootObjectFactory = new ObjectFactory();
	private cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.ObjectFactory penaltyDefinitionObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.ObjectFactory();
	private cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory securedLoansObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory();
	/**
	 * The partner converter is given this converter instance when it is built; each call then
	 * passes the role code to print for the party.
	 */
	private ColmanPartnerRoleToPartnerConverter partnerConverter = new ColmanPartnerRoleToPartnerConverter(this);

	@Override
	public Object convertDocument(InternalDocument colmanDocument) {
		// Untyped entry point that delegates to the typed convert, so callers that only know the
		// Object result get the same filled agreement.
		return convert(colmanDocument);
	}

	@Override
	public CorpAccountPledgeAgreement convert(InternalDocument colmanDocument) {
		CorpAccountPledgeAgreement corpAccountPledgeAgreement = rootObjectFactory.createCorpAccountPledgeAgreement();
		convert(colmanDocument, corpAccountPledgeAgreement);
		return corpAccountPledgeAgreement;
	}

	@Override
	public void convert(InternalDocument colmanDocument, CorpAccountPledgeAgreement corpAccountPledgeAgreement) {
		Collateral collateral = getDocumentCollateral(colmanDocument);
		// The helper returns lists by position: index 0 holds collateral providers, 1 clients and
		// 2 co-debtors, so this order must match what getPartnerRoleLists builds.
		List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);
		List<PartnerRole> collateralProviderList = partnerRoleLists[0];
		List<PartnerRole> clientList = partnerRoleLists[1];
		List<PartnerRole> coDebtorList = partnerRoleLists[2];

		// Providers and clients go through mandatory validation, while co-debtors are optional and
		// may leave their section unset.
		setCollateralProviders(corpAccountPledgeAgreement, collateralProviderList);
		setClients(corpAccountPledgeAgreement, clientList);
		setCoDebtors(corpAccountPledgeAgreement, coDebtorList);

		// Bank address
		ColmanBankAddressToBankAddressConverter bankAddressConverter = new ColmanBankAddressToBankAddressConverter();
		corpAccountPledgeAgreement.setBankAddress(bankAddressConverter.convert(colmanDocument));

		corpAccountPledgeAgreement.setAgreementNumber(getAgreementNumber(colmanDocument));
		// A null Boolean is treated as false rather than unboxed, which would throw
		// NullPointerException.
		corpAccountPledgeAgreement.setExtRegistrNeeded((collateral.getExtRegistrNeeded() != null && collateral.getExtRegistrNeeded()) ? true
				: false);

		// Loans
		ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanConverter();
		ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountConverter();
		setLoans(prnSecuredLoanItemConverter, prnSecuredLoanSumConverter, corpAccountPledgeAgreement, collateral);

		setPenalty(corpAccountPledgeAgreement, colmanDocument);

		// The minimum balance is copied from the document without conversion.
		corpAccountPledgeAgreement.setMinBalance(colmanDocument.getPrnAccountMinBalance());
		// Same null-safe check as for external registration: only an explicit true prints a
		// negative pledge.
		corpAccountPledgeAgreement.setNegativePledge((colmanDocument.getNegativePledge() != null && colmanDocument
				.getNegativePledge()) ? true : false);
		setAccounts(corpAccountPledgeAgreement, colmanDocument);
		setSignatures(corpAccountPledgeAgreement, colmanDocument);
	}

	/**
	 * Walks every collateral on the document, not only the one used for parties and loans. The
	 * accounts container is created lazily, so it stays null when no deposit or non-empty
	 * receivable is found. For example, one deposit plus one receivable with two accounts yields
	 * three entries in collateral order.
	 */
	private void setAccounts(CorpAccountPledgeAgreement corpAccountPledgeAgreement, InternalDocument colmanDocument) {
		for (Collateral collateral : colmanDocument.getCollaterals()) {
			// The asset is unwrapped from its holder before the type checks; assets that are
			// neither deposits nor receivables add nothing.
			CollateralAsset collateralAsset = getImplementation((BusinessEntityHolder) collateral.getCollateralAsset());
			if (collateralAsset instanceof DepositAsset) {
				DepositAsset depositAsset = (DepositAsset) collateralAsset;
				if (corpAccountPledgeAgreement.getAccounts() == null) {
					BankAccounts bankAccounts = rootObjectFactory.createBankAccounts();
					corpAccountPledgeAgreement.setAccounts(bankAccounts);
				}
				BankAccount bankAccount = rootObjectFactory.createBankAccount();
				// The entry is added to the list before its fields are set, which works because
				// the list keeps the same object that the following setters fill.
				corpAccountPledgeAgreement.getAccounts().getAccount().add(bankAccount);
				bankAccount.setBankAccount(depositAsset.getBankAccount());
				bankAccount.setBankAccountPrefix(depositAsset.getBankAccountPrefix());
			} else if (collateralAsset instanceof ReceivableAsset) {
				ReceivableAsset receivableAsset = (ReceivableAsset) collateralAsset;
				// Receivables without bank accounts are skipped so that they do not create an
				// empty accounts container.
				if (receivableAsset.getBankAccounts().size() > 0) {
					if (corpAccountPledgeAgreement.getAccounts() == null) {
						BankAccounts bankAccounts = rootObjectFactory.createBankAccounts();
						corpAccountPledgeAgreement.setAccounts(bankAccounts);
					}

					for (ReceivableBankAccount receivableBankAccount : receivableAsset.getBankAccounts()) {
						BankAccount bankAccount = rootObjectFactory.createBankAccount();
						corpAccountPledgeAgreement.getAccounts().getAccount().add(bankAccount);
						bankAccount.setBankAccount(receivableBankAccount.getBankAccount());
						bankAccount.setBankAccountPrefix(receivableBankAccount.getBankAccountPrefix());
					}
				}
			}
		}
	}

	private void setCollateralProviders(CorpAccountPledgeAgreement corpAccountPledgeAgreement,
			List<PartnerRole> partnerRoles) {
		// Validation
		validateMandatoryMultipleCollateralProvider(partnerRoles);

		// Conversion
		corpAccountPledgeAgreement.setCollateralProviders(rootObjectFactory.createCollatteralProviders());
		// Each provider is converted with role code "PZ", keeping the order of the input list.
		for (PartnerRole partnerRole : partnerRoles) {
			corpAccountPledgeAgreement.getCollateralProviders().getCollateralProvider()
					.add(partnerConverter.convert(partnerRole, "PZ"));

		}
	}

	private void setClients(CorpAccountPledgeAgreement corpAccountPledgeAgreement,
			List<PartnerRole> partnerRoles) {
		// Validation
		validateMandatoryMultipleClient(partnerRoles);

		// Conversion
		corpAccountPledgeAgreement.setClients(rootObjectFactory.createClients());
		for (PartnerRole partnerRole : partnerRoles) {
			corpAccountPledgeAgreement.getClients().getClient().add(partnerConverter.convert(partnerRole, "CL"));
		}
	}

	private void setCoDebtors(CorpAccountPledgeAgreement corpAccountPledgeAgreement,
			List<PartnerRole> partnerRoles) {

		// Validation
		if (validateOptionalCoDebtor(partnerRoles)) {
			// Conversion
			corpAccountPledgeAgreement.setCoDebtors(rootObjectFactory.createCoDebtors());
			for (PartnerRole partnerRole : partnerRoles) {
				corpAccountPledgeAgreement.getCoDebtors().getCoDebtor().add(partnerConverter.convert(partnerRole, "CB"));
			}
		}
	}

	private void setLoans(ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter,
			ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter,
			CorpAccountPledgeAgreement corpAccountPledgeAgreement,
			Collateral collateral) {

		// Validation
		validateSecuredLoans(collateral, true);

		// Conversion
		corpAccountPledgeAgreement.setLoans(securedLoansObjectFactory.createLoans());

		// Sorting a copy leaves the order of the collateral's own item list untouched.
		List<PrnSecuredLoanItem> itemList = new ArrayList<PrnSecuredLoanItem>(collateral.getPrnSecLoansContainer()
				.getItems());
		// The comparator is built from the loan-type and loan-agreement-number comparators, in
		// that order.
		Collections.sort(itemList, new MultipleComparator(new SecuredLoanComparatorByLoanType(),
				new SecuredLoanComparatorByLoanAgreementNumber()));
		for (PrnSecuredLoanItem item : itemList) {
			// A null deleted flag counts as not deleted, so only items explicitly marked deleted
			// are left out of the printout.
			if (item.isDeleted() != null && item.isDeleted()) {
				continue;
			}
			corpAccountPledgeAgreement.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
		}

		// Sums are not sorted and keep the order of the container; deleted sums are skipped the
		// same way as items.
		for (PrnSecuredLoanSum sum : collateral.getPrnSecLoansContainer().getSums()) {
			if (sum.isDeleted() != null && sum.isDeleted()) {
				continue;
			}
			corpAccountPledgeAgreement.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
		}

		// The future-receivables validity date comes from the loan container, while the
		// other-future-receivables date is read from the collateral itself.
		corpAccountPledgeAgreement.getLoans().setValidToForFutureReceivables(
				ConverterUtil.toXMLGregorianCalendar(collateral.getPrnSecLoansContainer()
						.getValidToForFutureReceivables()));
		corpAccountPledgeAgreement.getLoans().setValidToForOtherFutureRec(
				ConverterUtil.toXMLGregorianCalendar(collateral.getValidToForOtherFutureRec()));
	}

	private void setPenalty(CorpAccountPledgeAgreement corpAccountPledgeAgreement, InternalDocument document) {
		// The penalty element is always created, so the printout has one even when the document
		// holds no penalty values.
		corpAccountPledgeAgreement.setPenalty(penaltyDefinitionObjectFactory.createPenaltyDefinition());
		try {
			corpAccountPledgeAgreement.getPenalty().setAmount(
					document.getPrnPenaltyAmount());
		} catch (NumberFormatException e) {
			corpAccountPledgeAgreement.getPenalty().setAmount(BigDecimal.ZERO);
		}
		// The stored percentage is scaled by ONE_HUNDRED for printing; a null percentage stays
		// null instead of causing an exception.
		corpAccountPledgeAgreement.getPenalty().setPercent(
				document.getPrnPenaltyPercent() == null ? null : document
						.getPrnPenaltyPercent().multiply(ONE_HUNDRED));
		// The document's currency value is translated through the "CBCOL_Currency" code table
		// before printing.
		corpAccountPledgeAgreement.getPenalty().setCurrency(
				getCdmMappedValue("CBCOL_Currency", document.getPrnPenaltyCurrency()));
	}

	private void setSignatures(CorpAccountPledgeAgreement corpAccountPledgeAgreement, InternalDocument colmanDocument) {
		PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);
		List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();
		// When signatures are shown, convertSignatures runs even if validation fails, and then
		// gets an empty key list. When they are hidden, any signatures stored on the document are
		// reset instead.
		if (showSignatures(colmanDocument)) {
			if (validateSignatures(colmanDocument, false)) {
				// Collateral providers sign under the same "PZ" code used when converting the
				// providers themselves.
				signatureKeys.add(new Pair(CollateralProvider.class, "PZ"));
			}
			corpAccountPledgeAgreement.setSignatures(ColmanSignatureToSignatureConverter.convertSignatures(this,
					colmanDocument, printingTemplateDefinition, signatureKeys));
		} else {
			ColmanSignatureToSignatureConverter.resetSignatures(colmanDocument);
		}

	}

	private boolean showSignatures(InternalDocument colmanDocument) {
		// Signatures are hidden only when the template asks for negative pledge signatures and the
		// collateral needs external registration.
		if (getUseNegativePledgeSignatures(colmanDocument)) {
			// Only the first collateral is checked; iterator().next() throws
			// NoSuchElementException if the document has no collaterals.
			Collateral collateral = colmanDocument.getCollaterals().iterator().next();
			if (collateral.getExtRegistrNeeded() != null && collateral.getExtRegistrNeeded()) {
				return false;
			}
		}
		return true;
	}

	private boolean getUseNegativePledgeSignatures(InternalDocument colmanDocument) {
		PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);

		// A missing template definition or an unset flag both fall back to false, so signatures
		// stay visible by default.
		if (printingTemplateDefinition != null && printingTemplateDefinition.getUseNegativePledgeSignatures() != null) {
			return printingTemplateDefinition.getUseNegativePledgeSignatures();
		}
		return false;
	}

}
