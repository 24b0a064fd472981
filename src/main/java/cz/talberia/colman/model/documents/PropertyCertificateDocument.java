/*
 * Extends Document with a warning text and a lazily loaded link to a PropertyCertificate. With no
 * @Table of its own, its columns go wherever the inheritance mapping declared on Document places
 * them.
 */
package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import javax.persistence.*;

/** The document of a property certificate. */
@Entity
public class PropertyCertificateDocument extends Document {

    private static final long serialVersionUID = 1L;

    @Column(name = "DMX_WARNING")
    private String dmxWarning;

    /**
     * Several documents may point at one certificate. The certificate is fetched only on first
     * access, which needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROPERTY_CERTIFICATE_ID")
    private PropertyCertificate propertyCertificate;

    public void setDmxWarning(String dmxWarning) {
        this.dmxWarning = dmxWarning;
    }

    public PropertyCertificate getPropertyCertificate() {
        return propertyCertificate;
    }

    public void setPropertyCertificate(PropertyCertificate propertyCertificate) {
        this.propertyCertificate = propertyCertificate;
    }
}
