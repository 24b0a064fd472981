/*
 * Converts two kinds of ownership certificate into the model's PropertyCertificate through the
 * shared conversion handler and checks the owner's link back to its share. One kind comes from the
 * re-evaluation service and the other from the collateral managing service. Each holds one real
 * estate share owned in community property by spouse 1 only. Both tests build the same shape in
 * their own service types, put the system context on the thread before converting, and pass the
 * result to one shared assertion. The After method clears that context again.
 */
package cz.talberia.colmanejb.modeling.integration.converters;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.CadastreRealEstateShareOwner;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.CommunityProperty;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.NonRootRealEstates;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.OwnershipCertificate;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.Party;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.Person;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstateShares;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstates;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;

/** Certificates of the re-evaluation and the collateral registration converted to a property certificate, as the model's converters convert them. */
public class CMSOwnershipCertificateToPropertyCertificateNewModelConverterTest {

    /**
     * Runs after each test and clears the thread-local execution context that both tests set, so a
     * later test on the same thread does not start with the system context already in place.
     */
    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    /** A share held in community property with only spouse 1 given: spouse 1 is owner 1 and points back as owner 1. */
    @Test
    public void spouseOneOfACommunityPropertyIsLinkedAsTheFirstOwner() throws Exception {
        // Starts the container context, then puts the system context on the thread before any
        // conversion runs; signOut removes it after the test.
        ContainerTestSupport.context();
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        OwnershipCertificate certificate = new OwnershipCertificate();
        certificate.setOwnershipCertificateNumber("NMC-LV-1");
        // Real estates and non-root real estates are set as empty containers, so the certificate
        // carries no property of its own. The shares container is set so that its list can take
        // the share added below.
        certificate.setRealEstates(new RealEstates());
        certificate.setNonRootRealEstates(new NonRootRealEstates());
        certificate.setRealEstateShares(new RealEstateShares());
        Person spouse = new Person();
        spouse.setForename("Jana");
        spouse.setSurname("Dvorakova");
        spouse.setPersonalId("7755123456");
        cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstateShare share =
                new cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstateShare();
        // Only spouse 1 is set on the community property and spouse 2 stays unset. The converted
        // share should therefore have an owner 1 that points back through its first share link
        // only.
        share.setParty(new Party());
        share.getParty().setCommunityProperty(new CommunityProperty());
        share.getParty().getCommunityProperty().setSpouse1(spouse);
        certificate.getRealEstateShares().getRealEstateShare().add(share);

        assertSpouseOneIsTheFirstOwner(ModelConversationHandler.getInstance().convert(certificate, PropertyCertificate.class));
    }

    /** The same share of a collateral registration's certificate: spouse 1 points back as owner 1 there too. */
    @Test
    public void spouseOneOfARegisteredCertificatesCommunityPropertyIsLinkedAsTheFirstOwner() throws Exception {
        ContainerTestSupport.context();
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        // Same scenario built from the collateral managing service classes. These are separate
        // from the re-evaluation ones, so they are written with full names, and the certificate
        // number differs so the two cases can be told apart.
        cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.OwnershipCertificate certificate =
                new cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.OwnershipCertificate();
        certificate.setOwnershipCertificateNumber("RCC-LV-1");
        certificate.setRealEstates(new cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstates());
        certificate.setNonRootRealEstates(new cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.NonRootRealEstates());
        certificate.setRealEstateShares(new cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstateShares());
        cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Person spouse =
                new cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Person();
        spouse.setForename("Jana");
        spouse.setSurname("Dvorakova");
        spouse.setPersonalId("7755123456");
        cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstateShare share =
                new cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstateShare();
        share.setParty(new cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Party());
        share.getParty().setCommunityProperty(new cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CommunityProperty());
        share.getParty().getCommunityProperty().setSpouse1(spouse);
        certificate.getRealEstateShares().getRealEstateShare().add(share);

        assertSpouseOneIsTheFirstOwner(ModelConversationHandler.getInstance().convert(certificate, PropertyCertificate.class));
    }

    /**
     * Takes the first converted share and reads its owner 1. It asserts that the owner's first
     * share link is the very same instance (assertSame, not equals) and that its second link is
     * null. If no share exists, iterator().next() throws NoSuchElementException. If owner 1 is
     * missing, the next assertion fails with a NullPointerException rather than an assertion
     * error.
     */
    private static void assertSpouseOneIsTheFirstOwner(PropertyCertificate converted) {
        RealEstateShare convertedShare = converted.getRealEstateShares().iterator().next();
        CadastreRealEstateShareOwner owner = convertedShare.getShareOwner1();
        assertSame(convertedShare, owner.getRealEstateShare1());
        assertNull(owner.getRealEstateShare2());
    }
}
