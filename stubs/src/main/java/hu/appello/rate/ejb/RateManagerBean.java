/*
 * Stand-in for the WebDP framework's rate module (hu.appello.rate / rateapi, by Appello), which no
 * registry serves. Written for this module: only the members its code calls.
 */
package hu.appello.rate.ejb;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TemporalType;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import hu.appello.rate.model.Rate;
import hu.appello.rateapi.ejb.RateManager;

/** {@link RateManager} over the rate rows. */
@Stateless
public class RateManagerBean implements RateManager {

    @PersistenceContext(unitName = "webdp-ejb")
    private EntityManager em;

    @Override
    public BigDecimal getRateValueByParam(Date date, String rateType, String currency) {
        List<Rate> rates = em.createQuery("select r from Rate r where r.rateType = ?1 and r.currency = ?2 and r.validFrom <= ?3"
                + " order by r.validFrom desc", Rate.class)
                .setParameter(1, rateType).setParameter(2, currency).setParameter(3, date, TemporalType.DATE)
                .setMaxResults(1).getResultList();
        return rates.isEmpty() ? null : rates.get(0).getValue();
    }
}
