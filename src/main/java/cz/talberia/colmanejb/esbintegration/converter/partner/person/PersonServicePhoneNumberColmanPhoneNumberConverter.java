/*
 * Converts a person-service PhoneNumber into the application PhoneNumber, copying only the number
 * and marking the target as CREATED. It implements InterfaceConverter directly, without
 * AbstractConverter, because it needs no code-table mapping. The one-argument convert creates a
 * new target and delegates to the two-argument one.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.person;

import cz.talberia.colman_scrm0001.services.personservice.v02_05.PhoneNumber;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.model.statemachine.DefaultStateMachine;

@ModelConverter(sourceClass = PhoneNumber.class, destinationClass = cz.talberia.colman.model.partner.PhoneNumber.class)
public class PersonServicePhoneNumberColmanPhoneNumberConverter implements InterfaceConverter<PhoneNumber, cz.talberia.colman.model.partner.PhoneNumber> {

    @Override
    public cz.talberia.colman.model.partner.PhoneNumber convert(PhoneNumber phoneNumber) {
        cz.talberia.colman.model.partner.PhoneNumber colmanPhoneNumber = new cz.talberia.colman.model.partner.PhoneNumber();
        convert(phoneNumber, colmanPhoneNumber);

        return colmanPhoneNumber;
    }

    @Override
    public void convert(PhoneNumber phoneNumber, cz.talberia.colman.model.partner.PhoneNumber colmanPhoneNumber) {
        // Only the state and the number are written, so any other fields on a caller-supplied
        // target keep their current values.
        colmanPhoneNumber.setState(DefaultStateMachine.Status.CREATED.toString());
        colmanPhoneNumber.setPhoneNumber(phoneNumber.getPhoneNumber());
    }
}
