/*
 * Checks the insurance description text: contract number, signing date and, in brackets, the
 * pledge agreement number.
 */
package cz.talberia.colmanejb.description;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;

import org.junit.Test;

import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colmanapi.description.InsuranceDescriptionManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class InsuranceDescriptionManagerBeanTest {

    @Test
    public void descriptionNamesContractDateAndPledgeAgreement() throws Exception {
        InsuranceDescriptionManager bean = ContainerTestSupport.lookup("InsuranceDescriptionManagerBean", InsuranceDescriptionManager.class);
        Insurance insurance = new Insurance();
        ContainerTestSupport.with(insurance, "insuranceContractNumber", "POJ-1");
        // Calendar months start at zero, so month 2 is the third month and prints as 03 in the
        // expected day.month.year text.
        ContainerTestSupport.with(insurance, "contractSignatureDate", new GregorianCalendar(2021, 2, 5).getTime());
        ContainerTestSupport.with(insurance, "pledgeAgreementNumber", "ZPP-7");

        bean.calculateDescription(insurance);

        assertEquals("Pojistka POJ-1 ze dne 05.03.2021 (č. zpp ZPP-7)", insurance.getDescription());
    }

    @Test
    public void missingPledgeAgreementDropsItsBracket() throws Exception {
        InsuranceDescriptionManager bean = ContainerTestSupport.lookup("InsuranceDescriptionManagerBean", InsuranceDescriptionManager.class);
        Insurance insurance = new Insurance();
        ContainerTestSupport.with(insurance, "insuranceContractNumber", "POJ-2");

        bean.calculateDescription(insurance);

        // With neither a date nor a pledge agreement, the fixed words stay, ending in a trailing
        // space, and the bracket is left out entirely.
        assertEquals("Pojistka POJ-2 ze dne ", insurance.getDescription());
    }
}
