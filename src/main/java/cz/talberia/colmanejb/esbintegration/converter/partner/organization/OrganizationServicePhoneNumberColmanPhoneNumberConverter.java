/*
 * Maps an organization service phone number onto a new or given model phone number, always marking
 * it CREATED and copying the number text. The one-argument convert creates the target and
 * delegates to the two-argument one.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.organization;

import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.PhoneNumber;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.model.statemachine.DefaultStateMachine;

@ModelConverter(sourceClass = PhoneNumber.class, destinationClass = cz.talberia.colman.model.partner.PhoneNumber.class)
public class OrganizationServicePhoneNumberColmanPhoneNumberConverter implements InterfaceConverter<PhoneNumber, cz.talberia.colman.model.partner.PhoneNumber> {

    @Override
    public cz.talberia.colman.model.partner.PhoneNumber convert(PhoneNumber phoneNumber) {
        cz.talberia.colman.model.partner.PhoneNumber colmanPhoneNumber = new cz.talberia.colman.model.partner.PhoneNumber();
        convert(phoneNumber, colmanPhoneNumber);
        return colmanPhoneNumber;
    }

    @Override
    public void convert(PhoneNumber phoneNumber, cz.talberia.colman.model.partner.PhoneNumber colmanPhoneNumber) {
        // The state is set on every call, so an existing target passed in is reset to CREATED.
        colmanPhoneNumber.setState(DefaultStateMachine.Status.CREATED.toString());
        // The source must be non-null because its getter is called directly.
        colmanPhoneNumber.setPhoneNumber(phoneNumber.getPhoneNumber());
    }

}
