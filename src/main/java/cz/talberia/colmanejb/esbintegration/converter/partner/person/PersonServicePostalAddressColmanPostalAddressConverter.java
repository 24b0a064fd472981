/*
 * Converts a person-service PostalAddress into the application PostalAddress. The one-argument
 * convert creates a new target and delegates to the two-argument one, which sets the CREATED state
 * and copies the address fields. Country is the only field translated, through
 * AbstractConverter.getMappedCodeValue with the CDM code-table system and the field name
 * "country".
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.person;

import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.PostalAddress;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;

@ModelConverter(sourceClass = PostalAddress.class, destinationClass = cz.talberia.colman.model.partner.PostalAddress.class)
public class PersonServicePostalAddressColmanPostalAddressConverter extends AbstractConverter implements
		InterfaceConverter<PostalAddress, cz.talberia.colman.model.partner.PostalAddress> {

	@Override
	public cz.talberia.colman.model.partner.PostalAddress convert(PostalAddress clientPostalAddress) {
		cz.talberia.colman.model.partner.PostalAddress colmanPostalAddress = new cz.talberia.colman.model.partner.PostalAddress();
		convert(clientPostalAddress, colmanPostalAddress);

		return colmanPostalAddress;
	}

	@Override
	public void convert(PostalAddress clientPostalAddress, cz.talberia.colman.model.partner.PostalAddress colmanPostalAddress) {
        // The state is reset to CREATED even when the caller passes an existing address.
        colmanPostalAddress.setState(DefaultStateMachine.Status.CREATED.toString());
        colmanPostalAddress.setBuildingNumber(clientPostalAddress.getBuildingNumber());
		colmanPostalAddress.setCity(clientPostalAddress.getCity());
		// The target is cast to BusinessEntityHolder to serve as the mapping context; a model
		// class that is not a BusinessEntityHolder would fail here with a ClassCastException.
		colmanPostalAddress.setCountry(getMappedCodeValue(CodeTableMapSystem.CDM,
				(BusinessEntityHolder) colmanPostalAddress, "country", clientPostalAddress.getCountry()));
		// The remaining fields, from master address id to city part, are copied unchanged, without
		// code mapping.
		colmanPostalAddress.setMasterAddressId(clientPostalAddress.getMasterAddressId());
        colmanPostalAddress.setRegistryBuildingNumber(clientPostalAddress.getRegistryBuildingNumber());
        colmanPostalAddress.setStreet(clientPostalAddress.getStreet());
		colmanPostalAddress.setZipCode(clientPostalAddress.getZipCode());
        colmanPostalAddress.setCityPart(clientPostalAddress.getCityPart());
    }
}
