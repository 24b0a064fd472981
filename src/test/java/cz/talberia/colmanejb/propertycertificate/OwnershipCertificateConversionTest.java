/*
 * Builds a minimal cadastre ownership certificate report in memory, with empty real estate lists
 * and one share owned by a legal organization. It runs the report through the model conversion
 * handler and checks the converted property certificate's share. That share must have owner type
 * LE, and its first share owner must be an organization owner carrying the organization's name.
 * The system context is set on the thread-local before converting and cleared after each test.
 */
package cz.talberia.colmanejb.propertycertificate;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerOrganization;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.LegalOrganization;
import cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.NonRootRealEstates;
import cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.OwnershipCertificate;
import cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.Party;
import cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstateShares;
import cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstates;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.OwnershipCertificateReport;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;

/** A cadastre proxy report converted to a property certificate, as the proxy's wrapper converts it. */
public class OwnershipCertificateConversionTest {

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    /** A share owned by a company: its owner keeps the company's name. */
    @Test
    public void anOrganizationOwnerKeepsItsName() throws Exception {
        ContainerTestSupport.context();
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        OwnershipCertificate certificate = new OwnershipCertificate();
        certificate.setOwnershipCertificateNumber("T30-LV-1");
        // Both real estate containers are set but left empty; only the share list gets an entry.
        certificate.setRealEstates(new RealEstates());
        certificate.setNonRootRealEstates(new NonRootRealEstates());
        certificate.setRealEstateShares(new RealEstateShares());
        LegalOrganization company = new LegalOrganization();
        company.setName("Stavby Morava s.r.o.");
        company.setRegistrationNumber("27123456");
        // Fully qualified because the model package's RealEstateShare is imported under the same
        // simple name for the converted result.
        cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstateShare share =
                new cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstateShare();
        // The party wraps the organization; only the legal organization branch is filled.
        share.setParty(new Party());
        share.getParty().setLegalOrganization(company);
        certificate.getRealEstateShares().getRealEstateShare().add(share);
        OwnershipCertificateReport report = new OwnershipCertificateReport();
        report.setOwnershipCertificate(certificate);

        PropertyCertificate converted = ModelConversationHandler.getInstance().convert(report, PropertyCertificate.class);

        // The single source share gives the share taken here as the first element of the converted
        // set.
        RealEstateShare convertedShare = converted.getRealEstateShares().iterator().next();
        // The cast throws ClassCastException if the owner was converted to any other owner type,
        // so the test ends before the name check.
        CadastreREShareOwnerOrganization owner = (CadastreREShareOwnerOrganization) convertedShare.getShareOwner1();
        assertEquals("LE", convertedShare.getOwnerType());
        assertEquals("Stavby Morava s.r.o.", owner.getName());
    }
}
