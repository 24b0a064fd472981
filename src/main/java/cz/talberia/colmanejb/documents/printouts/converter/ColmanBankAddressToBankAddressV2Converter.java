/*
 * Fills the v02_02 BankAddress print element from an internal document's branch-address code. The
 * code is looked up in the cscollateral CBCOL_BranchAddress code list, and the matching entry's
 * display name is written in the system default language. convert(document) creates a fresh target
 * through the factory and fills it with convert(document, target). convertToString returns the
 * string form of that result, or null. Code-list and language beans come from EJBHelper each time
 * the two-argument form runs.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.bankaddress.BankAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.bankaddress.ObjectFactory;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

@ModelConverter(sourceClass = InternalDocument.class, destinationClass = BankAddress.class)
public class ColmanBankAddressToBankAddressV2Converter implements InterfaceConverter<InternalDocument, BankAddress> {

    private static final String CBCOL_BRANCH_ADDRESS = "CBCOL_BranchAddress";
    private ObjectFactory bankAddressObjectFactory = new ObjectFactory();

    /**
     * A null bank address makes convert return null, and then null is returned.
     */
    public String convertToString(InternalDocument document) {
        BankAddress bankAddress = convert(document);
        return bankAddress == null ? null : bankAddress.toString();
    }

    @Override
    public BankAddress convert(InternalDocument document) {
        // A null code yields null with no lookup. Any non-null code, even an empty one, produces
        // an element.
        if (document.getPrnBankAddress() != null) {
            BankAddress bankAddress = bankAddressObjectFactory.createBankAddress();
            convert(document, bankAddress);
            return bankAddress;
        }
        return null;
    }

    @Override
    public void convert(InternalDocument document, BankAddress targetBankAddress) {
        String bankAddress = document.getPrnBankAddress();
        // Empty input is mapped to the EMPTY key before querying, so the lookup always receives a
        // non-empty code.
        if (StringUtils.isEmpty(bankAddress)) {
            bankAddress = "EMPTY";
        }

        CodeListManager codelistManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
        UniversalLanguageManager universalLanguageManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);

        // The lookup key is the pair of "cscollateral/CBCOL_BranchAddress" and the (possibly
        // substituted) code.
        CodeElement allCodeElement = codelistManager.getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/" + CBCOL_BRANCH_ADDRESS, bankAddress);
        // This is a two-step fallback: an unmatched code is retried as EMPTY. Only when EMPTY has
        // no entry either is the bare string EMPTY stored and the method ends before any
        // display-name lookup. With code "B7" unmatched and EMPTY present, EMPTY's display name is
        // printed.
        if (allCodeElement == null) {
            bankAddress = "EMPTY";
            allCodeElement = codelistManager.getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/" + CBCOL_BRANCH_ADDRESS, bankAddress);
            if (allCodeElement == null) {
                targetBankAddress.setBankAddress("EMPTY");
                return;
            }
        }
        // The text comes from the entry's universal display name rendered for the system default
        // language.
        targetBankAddress.setBankAddress(universalLanguageManager.getValue(allCodeElement.getDisplayNameUniv(), universalLanguageManager.getSystemDefaultLanguage()));
    }

}
