package cz.talberia.colman.model;

import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;

/** A real estate item that can be matched to another by its cadastre identifiers. */
public interface ComparableToRealEstate {

    String getRealEstateID();

    String getOwnershipCertificateId();

    PropertyCertificate getPropertyCertificate();
}
