/*
 * Maps an organization service postal address onto a model postal address, marking it CREATED. The
 * country is translated through the CDM code table map, and every other address field is copied
 * unchanged. The one-argument convert builds an empty target and fills it through the two-argument
 * form, so both paths share the same mapping.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.organization;

import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.PostalAddress;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;

@ModelConverter(sourceClass = PostalAddress.class, destinationClass = cz.talberia.colman.model.partner.PostalAddress.class)
public class OrganizationServicePostalAddressColmanPostalAddressConverter extends AbstractConverter implements InterfaceConverter<PostalAddress, cz.talberia.colman.model.partner.PostalAddress> {

    @Override
    public cz.talberia.colman.model.partner.PostalAddress convert(PostalAddress postalAddress) {
        cz.talberia.colman.model.partner.PostalAddress colmanPostalAddress = new cz.talberia.colman.model.partner.PostalAddress();
        convert(postalAddress, colmanPostalAddress);
        return colmanPostalAddress;
    }

    @Override
    public void convert(PostalAddress postalAddress, cz.talberia.colman.model.partner.PostalAddress colmanPostalAddress) {
        // State is overwritten on every call, including when the caller passes an existing
        // address.
        colmanPostalAddress.setState(DefaultStateMachine.Status.CREATED.toString());
        colmanPostalAddress.setBuildingNumber(postalAddress.getBuildingNumber());
        colmanPostalAddress.setCity(postalAddress.getCity());
        // The target itself is passed as the holder for the "country" mapping, so the model
        // address must be a BusinessEntityHolder or the cast throws ClassCastException.
        colmanPostalAddress.setCountry(getMappedCodeValue(CodeTableMapSystem.CDM, (BusinessEntityHolder) colmanPostalAddress, "country", postalAddress.getCountry()));
        // These fields, from master address id to city part, are copied as-is with no null checks,
        // so null source values overwrite the target's.
        colmanPostalAddress.setMasterAddressId(postalAddress.getMasterAddressId());
        colmanPostalAddress.setRegistryBuildingNumber(postalAddress.getRegistryBuildingNumber());
        colmanPostalAddress.setStreet(postalAddress.getStreet());
        colmanPostalAddress.setZipCode(postalAddress.getZipCode());
        colmanPostalAddress.setCityPart(postalAddress.getCityPart());
    }

}
