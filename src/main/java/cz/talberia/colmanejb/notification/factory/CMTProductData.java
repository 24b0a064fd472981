/*
 * Splits loan and partner query rows into the first row, taken as the main product and main
 * partner, and a map from every other partner to its loans. The constructor does all the work; the
 * getters only read the result. Partners and loans are matched by id, so repeated rows collapse
 * into one entry.
 */
package cz.talberia.colmanejb.notification.factory;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.Partner;

import hu.appello.webdp.util.CollectionUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Note that the clients are split into main and other not based on whether they are main debtor in the given loan, but based on whether they are main debtor
 * in the most urgent loan (ordered from JPQL)
 */
public final class CMTProductData
{
    private final Partner mainPartner;
    private final BasicLoan mainProduct;
    private final Map<Partner, Set<BasicLoan>> otherClientsAndProducts = new HashMap<>();
    private final BigDecimal riskLimit;
    
    public CMTProductData(List<Object[]> results)
    {
        this(results, null);
    }

    /**
     * Empty or null results leave all three fields null and the map empty, which callers read as
     * no match. For example, rows (L1,P1), (L2,P1), (L1,P1) and (L3,P2) give main L1 and P1 and
     * the map P1 to {L2}, P2 to {L3}; the third row is skipped as the main pair.
     */
    public CMTProductData(List<Object[]> results, BigDecimal riskLimit)
    {
        if (CollectionUtils.isEmpty(results))
        {
            this.riskLimit = null;
            this.mainProduct = null;
            this.mainPartner = null;
            return;
        }
        this.riskLimit = riskLimit;
        this.mainProduct = (BasicLoan) results.get(0)[0];
        this.mainPartner = (Partner) results.get(0)[1];
        for (int i = 1; i < results.size(); i++)
        {
            addProduct((BasicLoan) results.get(i)[0], (Partner) results.get(i)[1]);
        }
    }

    private void addProduct(BasicLoan basicLoan, Partner partner)
    {
        // Only the exact main pair is skipped; the main partner with a different loan is still
        // added to the map.
        if (mainPartner.getId().equals(partner.getId()) && mainProduct.getId().equals(basicLoan.getId()))
        {
            return;
        }
        Partner client = alreadyPartner(partner);
        if (client == null)
        {
            client = partner;
            otherClientsAndProducts.put(client, new HashSet<>());
        }
        BasicLoan product = alreadyProduct(basicLoan, client);
        if (product == null)
        {
            otherClientsAndProducts.get(client).add(basicLoan);
        }
    }

    private Partner alreadyPartner(Partner partner)
    {
        // A partner without an id never matches an existing key, so each such row is treated as a
        // new client.
        if (partner.getId() == null)
        {
            return null;
        }
        return otherClientsAndProducts.keySet().stream().filter(p -> partner.getId().equals(p.getId())).findAny().orElse(null);
    }

    private BasicLoan alreadyProduct(BasicLoan loan, Partner partner)
    {
        // A loan without an id is never treated as a duplicate here.
        if (loan.getId() == null)
        {
            return null;
        }
        return otherClientsAndProducts.get(partner).stream().filter(l -> loan.getId().equals(l.getId())).findAny().orElse(null);
    }
    
    public Partner getMainPartner()
    {
        return mainPartner;
    }

    public BasicLoan getMainProduct()
    {
        return mainProduct;
    }

    public Map<Partner, Set<BasicLoan>> getOtherClientsAndProducts()
    {
        return otherClientsAndProducts;
    }

    public BigDecimal getRiskLimit()
    {
        return riskLimit;
    }
}
