/*
 * Checks that getGuarantors merges all guarantees of one issuer into one row. A helper saves a CZK
 * guarantee asset with an optional fixed limit and an issuer role that points at the given
 * organization. The test saves one organization with a permanent postal address and two of its
 * guarantees. It then checks the joined asset ids, the limit texts, the name and the address text
 * of the single row.
 */
package cz.talberia.colmanejb.sheetGenerator;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colman.model.partner.GuaranteeIssuer;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.PostalAddress;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsGuarantor;

import hu.appello.webdp.ejb.core.CrudManager;

public class XlsGuarantorUtilsTest {

    /**
     * A null limit leaves limitFixedAmount null, which the row shows as the no-limit text; any
     * other string is parsed into a BigDecimal, so "1000.00" keeps its two decimal places in the
     * output.
     */
    private static GuaranteeAsset guarantee(Organization issuer, String assetId, String limit) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        GuaranteeIssuer role = new GuaranteeIssuer();
        role.setPartner(issuer);
        GuaranteeAsset asset = new GuaranteeAsset();
        asset.setAssetId(assetId);
        asset.setCurrency("CZK");
        asset.setLimitFixedAmount(limit == null ? null : new BigDecimal(limit));
        asset.setGuaranteeIssuer(role);
        return crud.save(asset, ContainerTestSupport.systemContext());
    }

    @Test
    public void issuerOfSeveralGuaranteesGetsOneRowListingThemByAssetId() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Organization issuer = new Organization();
        issuer.setUnifiedName("Ručitel a.s.");
        issuer.setRegistrationNumber("25596641");
        issuer = crud.save(issuer, ContainerTestSupport.systemContext());
        PostalAddress address = new PostalAddress();
        address.setPartner(issuer);
        // Fields are set by name through the helper; the row later shows city, building number and
        // zip code in that order.
        ContainerTestSupport.with(address, "addressType", "perm");
        ContainerTestSupport.with(address, "city", "Brno");
        ContainerTestSupport.with(address, "registryBuildingNumber", "12");
        ContainerTestSupport.with(address, "zipCode", "60200");
        crud.save(address, ContainerTestSupport.systemContext());
        // LinkedHashSet keeps insertion order, G-2 before G-1, so the sorted output expected below
        // shows the bean orders by asset id, not by input order.
        Set<CollateralAsset> assets = new LinkedHashSet<>();
        assets.add(guarantee(issuer, "T6-G-2", "1000.00"));
        assets.add(guarantee(issuer, "T6-G-1", null));

        // The expected limit texts for this call, with the "CZ" argument, are Czech.
        List<XlsGuarantor> rows = ContainerTestSupport.lookup("XlsGuarantorUtils", XlsGuarantorUtils.class)
                .getGuarantors(assets, Collections.emptyMap(), null, true, "CZ");

        assertEquals(1, rows.size());
        // Entries are joined by a comma and a newline, and the limit texts follow the same order
        // as the ids: G-1 has no limit, and G-2 shows its amount and currency.
        assertEquals("T6-G-1,\nT6-G-2", rows.get(0).assetId);
        assertEquals("Bez omezení,\nOmezení (1000.00 CZK)", rows.get(0).guaranteeLimitation);
        assertEquals("Ručitel a.s.", rows.get(0).name);
        // The address text is the registration number, followed by city, building number and zip
        // code in parentheses.
        assertEquals("25596641 (Brno 12 60200)", rows.get(0).partnerAddress);
    }
}
