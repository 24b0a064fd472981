/*
 * Checks two XlsUtils helpers. getCollateralProvider names the providers of every collateral on
 * one asset. scale4NoRoundingToOneOrZero cuts a ratio to four decimals but never lets a value
 * strictly between zero and one become zero or one.
 */
package cz.talberia.colmanejb.sheetGenerator;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class XlsUtilsTest {

    /**
     * Saves a person whose unified name is the text the provider list shows.
     */
    private static Person person(String name) throws Exception {
        Person person = new Person();
        ContainerTestSupport.with(person, "unifiedName", name);
        return ContainerTestSupport.crud().save(person, ContainerTestSupport.systemContext());
    }

    @Test
    public void collateralProvidersOfAllCollateralsAreListedOnceByName() throws Exception {
        XlsUtils bean = ContainerTestSupport.lookup("XlsUtils", XlsUtils.class);
        CrudManager crud = ContainerTestSupport.crud();
        GuaranteeAsset asset = crud.save(new GuaranteeAsset(), ContainerTestSupport.systemContext());
        Person novak = person("Novak Jan");
        Person dvorak = person("Dvorak Petr");
        Person svoboda = person("Svoboda Eva");
        // Each pair is a provider and an optional sjmPartner. The three collaterals share one
        // asset, and the first person is provider of both the first and the third.
        for (Person[] partnerAndSjm : new Person[][] {{novak, svoboda}, {dvorak, null}, {novak, null}}) {
            Collateral collateral = new Collateral();
            ContainerTestSupport.with(collateral, "collateralAsset", asset);
            collateral = crud.save(collateral, ContainerTestSupport.systemContext());
            CollateralProvider provider = new CollateralProvider();
            ContainerTestSupport.with(provider, "collateral", collateral);
            ContainerTestSupport.with(provider, "partner", partnerAndSjm[0]);
            ContainerTestSupport.with(provider, "sjmPartner", partnerAndSjm[1]);
            crud.save(provider, ContainerTestSupport.systemContext());
        }

        // Each name appears once, sorted alphabetically and joined by "; ", and the sjm partner is
        // included alongside the providers.
        assertEquals("Dvorak Petr; Novak Jan; Svoboda Eva", bean.getCollateralProvider(asset));
    }

    @Test
    public void ratiosAreCutToFourPlacesButNeverRoundedToZeroOrOne() throws Exception {
        XlsUtils bean = ContainerTestSupport.lookup("XlsUtils", XlsUtils.class);
        // 0.99996 would round to 1.0000; it is cut to 0.9999 instead, so a ratio below one never
        // shows as one.
        assertEquals(0, new BigDecimal("0.9999").compareTo(bean.scale4NoRoundingToOneOrZero(new BigDecimal("0.99996"))));
        // 0.00003 would round to 0.0000; it is raised to 0.0001, so a positive ratio never shows
        // as zero.
        assertEquals(0, new BigDecimal("0.0001").compareTo(bean.scale4NoRoundingToOneOrZero(new BigDecimal("0.00003"))));
        // Other values round half up to scale 4: 0.12345 gives 0.1235, and assertEquals also
        // checks the scale.
        assertEquals(new BigDecimal("0.1235"), bean.scale4NoRoundingToOneOrZero(new BigDecimal("0.12345")));
        // Exactly one comes back as BigDecimal.ONE with scale 0, not 1.0000.
        assertEquals(BigDecimal.ONE, bean.scale4NoRoundingToOneOrZero(new BigDecimal("1.000")));
        // Null input gives BigDecimal.ZERO.
        assertEquals(BigDecimal.ZERO, bean.scale4NoRoundingToOneOrZero(null));
    }
}
