/*
 * Pairs a Collateral with a BasicLoan as a mutable holder. Equality and hash code use only the
 * collateral, so two beans with equal collaterals but different loans count as equal, and a
 * HashSet of them keeps at most one bean per collateral.
 */
package cz.talberia.colmanejb.sheetGenerator;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.loan.BasicLoan;

public class CollateralDataBean {

    private Collateral collateral;
    private BasicLoan basicLoan;

    public CollateralDataBean(Collateral collateral, BasicLoan basicLoan) {
        this.collateral = collateral;
        this.basicLoan = basicLoan;
    }

    public Collateral getCollateral() {
        return collateral;
    }

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }

    public BasicLoan getBasicLoan() {
        return basicLoan;
    }

    public void setBasicLoan(BasicLoan basicLoan) {
        this.basicLoan = basicLoan;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CollateralDataBean that = (CollateralDataBean) o;

        return collateral != null ? collateral.equals(that.collateral) : that.collateral == null;

    }

    @Override
    public int hashCode() {
        // A null collateral hashes to 0, which matches equals treating two null collaterals as
        // equal.
        return collateral != null ? collateral.hashCode() : 0;
    }
}
