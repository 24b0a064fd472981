/*
 * Maps a printout secured-loan item onto a v02 securedloans Loan. The one-argument convert creates
 * an empty Loan from the shared ObjectFactory and hands it to the two-argument convert. That
 * method fills the Loan field by field and can also be called directly on an existing Loan.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.Loan;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.MultiPurposeLineProduct;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;

import hu.appello.webdp.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converter for conversion of {@link PrnSecuredLoanItem} type.
 * 
 */
@ModelConverter(sourceClass = PrnSecuredLoanItem.class, destinationClass = Loan.class)
public class ColmanPrnSecuredLoanItemToLoanConverter extends AbstractConverter implements
		InterfaceConverter<PrnSecuredLoanItem, Loan> {
	private static final Logger logger = LoggerFactory.getLogger(ColmanPrnSecuredLoanItemToLoanConverter.class
			.getName());

	/**
	 * One factory instance, used by both convert methods to create the Loan and its nested client
	 * and product elements.
	 */
	private ObjectFactory securedLoansObjectFactory = new ObjectFactory();

	private final ColmanClientPartnerToPartnerReferredConverter clientConverter = new ColmanClientPartnerToPartnerReferredConverter();

	private final ColmanCoDebtorPartnerToPartnerReferredConverter coDebtorConverter = new ColmanCoDebtorPartnerToPartnerReferredConverter();

	@Override
	public Loan convert(PrnSecuredLoanItem item) {
		Loan loan = securedLoansObjectFactory.createLoan();
		convert(item, loan);
		return loan;
	}

	@Override
	public void convert(PrnSecuredLoanItem item, Loan loan) {
		// The client is always replaced by a new empty element, and nothing from the item is
		// copied into it.
		loan.setClient(securedLoansObjectFactory.createClient());

		String[] mplProductSplit;
		// A null or empty product value yields one product of type LOAN. Otherwise the value is
		// split on commas without trimming, so "A, B" gives " B" as the second type, and
		// String.split drops trailing empty entries.
		if (item.getMplProduct() == null || StringUtils.isEmpty(item.getMplProduct())) {
			mplProductSplit = new String[] { "LOAN" };
		} else {
			mplProductSplit = item.getMplProduct().split(",");
		}
		for (String mplProductName : mplProductSplit) {
			MultiPurposeLineProduct mplProduct = securedLoansObjectFactory.createMultiPurposeLineProduct();
			// A prefixed name keeps only the part after the prefix, e.g.
			// "cscollateral/CBCOL_PRMPLProduct/X1" becomes "X1".
			if (mplProductName != null && mplProductName.startsWith("cscollateral/CBCOL_PRMPLProduct/")) {
				mplProduct.setType(mplProductName.substring("cscollateral/CBCOL_PRMPLProduct/".length()));
			} else {
				mplProduct.setType(mplProductName);
			}
			// Products are appended, so converting twice into the same Loan accumulates entries.
			loan.getMplProduct().add(mplProduct);
		}
		loan.setLoanAgreementDate(ConverterUtil.toXMLGregorianCalendar(item.getLoanAgreementDate()));
		loan.setMaturityDate(ConverterUtil.toXMLGregorianCalendar(item.getMaturityDate()));
		// Product category gets the raw loan type, while loan type below gets it mapped under
		// CBCOL_PRLoan.
		loan.setProductCategory(item.getLoanType());
		loan.setAmount(item.getAmount());
		loan.setContractSignatureDate(ConverterUtil.toXMLGregorianCalendar(item.getSignatureDate()));
		loan.setCurrency(TemplateConverter.getCdmMappedValue("CBCOL_Currency", item.getCurrency()));
		// Only null becomes the literal "EMPTY"; an empty string passes through unchanged.
		loan.setLoanAgreementNumber(item.getContractNumber() == null ? "EMPTY" : item.getContractNumber());
		loan.setLoanType(TemplateConverter.getCdmMappedValue("CBCOL_PRLoan", item.getLoanType()));
	}
}
