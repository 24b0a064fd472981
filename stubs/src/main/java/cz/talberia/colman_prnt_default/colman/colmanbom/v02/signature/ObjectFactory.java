package cz.talberia.colman_prnt_default.colman.colmanbom.v02.signature;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public OrganisationRepesentative createOrganisationRepesentative() {
        return new OrganisationRepesentative();
    }

    public OrganisationSignature createOrganisationSignature() {
        return new OrganisationSignature();
    }

    public PersonSignature createPersonSignature() {
        return new PersonSignature();
    }

    public RepresentativeSignature createRepresentativeSignature() {
        return new RepresentativeSignature();
    }

    public Signature createSignature() {
        return new Signature();
    }

    public Signatures createSignatures() {
        return new Signatures();
    }
}
