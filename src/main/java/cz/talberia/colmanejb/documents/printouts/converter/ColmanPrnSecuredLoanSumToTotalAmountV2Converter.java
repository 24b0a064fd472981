/*
 * Builds a v02_02 securedloans TotalAmountInCcy from a printout secured-loan sum. It works like
 * the v02 converter: the one-argument convert creates the target from the ObjectFactory, and the
 * two-argument convert fills it.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.TotalAmountInCcy;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

/**
 * Converter for conversion of {@link PrnSecuredLoanSum} type.
 * 
 */
@ModelConverter(sourceClass = PrnSecuredLoanSum.class, destinationClass = TotalAmountInCcy.class)
public class ColmanPrnSecuredLoanSumToTotalAmountV2Converter implements
		InterfaceConverter<PrnSecuredLoanSum, TotalAmountInCcy> {

	/**
	 * Factory instance, used only to create the empty target in the one-argument convert.
	 */
	private ObjectFactory objecFactory = new ObjectFactory();

	@Override
	public TotalAmountInCcy convert(PrnSecuredLoanSum sum) {
		TotalAmountInCcy totalAmount = objecFactory.createTotalAmountInCcy();
		convert(sum, totalAmount);
		return totalAmount;
	}

	@Override
	public void convert(PrnSecuredLoanSum sum, TotalAmountInCcy totalAmount) {
		// The total currency is mapped under CBCOL_Currency, while the sum amount is copied as is.
		totalAmount.setCurrency(TemplateConverter.getCdmMappedValue("CBCOL_Currency", sum.getTotalCurrency()));
		totalAmount.setSumAmount(sum.getTotalAmount());
	}
}
