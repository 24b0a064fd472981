/*
 * Mutable holder that gathers, as sets, the loans, collaterals, assets, insurances and covered
 * clients of one view. A caller fills it and a later conversion step reads it; it does no work of
 * its own beyond getting and setting.
 */
package cz.talberia.colmanejb.modeling.integration;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

/**
 * The entities of one client's collateral view (loans, collaterals, assets, their insurances and
 * the client with its coverage), before they are converted to the service's CollateralsView.
 */
public class CollateralsView {

    /** A client of the view with its coverage. */
    public static class ResponseClient {
        /**
         * ResponseClient defines no equals or hashCode, so the responseClients set tells entries
         * apart by identity: two clients with the same cluid are both kept.
         */
        private String cluid;
        private String shortName;
        private BigDecimal clientCoverage;

        public String getCluid() {
            return cluid;
        }

        public void setCluid(String cluid) {
            this.cluid = cluid;
        }

        public String getShortName() {
            return shortName;
        }

        public void setShortName(String shortName) {
            this.shortName = shortName;
        }

        public BigDecimal getClientCoverage() {
            return clientCoverage;
        }

        public void setClientCoverage(BigDecimal clientCoverage) {
            this.clientCoverage = clientCoverage;
        }
    }

    /**
     * Every set starts empty, so the getters return a non-null set until a setter stores something
     * else.
     */
    private Set<BasicLoan> loans = new HashSet<>();
    private Set<Collateral> collaterals = new HashSet<>();
    private Set<CollateralAsset> assets = new HashSet<>();
    private Set<Insurance> insurances = new HashSet<>();
    private Set<ResponseClient> responseClients = new HashSet<>();

    public Set<BasicLoan> getLoans() {
        return loans;
    }

    /**
     * The setters store the given set itself, not a copy, so later changes the caller makes to it
     * show in this view.
     */
    public void setLoans(Set<BasicLoan> loans) {
        this.loans = loans;
    }

    public Set<Collateral> getCollaterals() {
        return collaterals;
    }

    public void setCollaterals(Set<Collateral> collaterals) {
        this.collaterals = collaterals;
    }

    public Set<CollateralAsset> getAssets() {
        return assets;
    }

    public void setAssets(Set<CollateralAsset> assets) {
        this.assets = assets;
    }

    public Set<Insurance> getInsurances() {
        return insurances;
    }

    public void setInsurances(Set<Insurance> insurances) {
        this.insurances = insurances;
    }

    /**
     * The getters likewise hand out the live set, so adding to the returned set changes this view.
     */
    public Set<ResponseClient> getResponseClients() {
        return responseClients;
    }

    public void setResponseClients(Set<ResponseClient> responseClients) {
        this.responseClients = responseClients;
    }
}
