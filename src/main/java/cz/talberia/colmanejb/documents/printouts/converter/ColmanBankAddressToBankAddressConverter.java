/*
 * Turns the branch-address code stored on an internal document into the printable BankAddress
 * element. It looks the code up in the cscollateral CBCOL_BranchAddress code list and writes that
 * entry's display name. convert(document) creates the target from the object factory and passes it
 * to convert(document, target), which does the lookup, and convertToString wraps
 * convert(document). Both service beans are fetched from EJBHelper on each two-argument call, so
 * nothing is kept between conversions.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.bankaddress.BankAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.bankaddress.ObjectFactory;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

@ModelConverter(sourceClass = InternalDocument.class, destinationClass = BankAddress.class)
public class ColmanBankAddressToBankAddressConverter implements InterfaceConverter<InternalDocument, BankAddress> {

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
        // Only a null code skips the conversion. An empty string goes on and is looked up as the
        // EMPTY entry below.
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
        // An empty code is replaced by the EMPTY key, so the code list is still queried with a
        // code it can match.
        if (StringUtils.isEmpty(bankAddress)) {
            bankAddress = "EMPTY";
        }

        CodeListManager codelistManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
        UniversalLanguageManager universalLanguageManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);

        // The code-base id is the cscollateral prefix joined to the constant, giving
        // "cscollateral/CBCOL_BranchAddress".
        CodeElement allCodeElement = codelistManager.getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/" + CBCOL_BRANCH_ADDRESS, bankAddress);
        // An unknown code falls back to the EMPTY entry. For example, code "X" with no entry is
        // retried as "EMPTY", and that entry's display name is printed if it exists. If EMPTY is
        // missing too, the literal text EMPTY is written and the language lookup is skipped.
        if (allCodeElement == null) {
            bankAddress = "EMPTY";
            allCodeElement = codelistManager.getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/" + CBCOL_BRANCH_ADDRESS, bankAddress);
            if (allCodeElement == null) {
                targetBankAddress.setBankAddress("EMPTY");
                return;
            }
        }
        // The display name is resolved in the system default language, whatever the document
        // itself holds.
        targetBankAddress.setBankAddress(universalLanguageManager.getValue(allCodeElement.getDisplayNameUniv(), universalLanguageManager.getSystemDefaultLanguage()));
    }

}
