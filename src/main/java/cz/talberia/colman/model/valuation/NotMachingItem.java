/*
 * Pairs a checked FunctionalUnit with a CollateralAssetItem, the kind of problem between them and
 * a checkbox, as a plain object with no persistence mapping. It declares no equals or hashCode, so
 * a HashSet such as the nonMatchingItems set of EvaluationRequest keeps two items with equal
 * fields as separate entries.
 */
package cz.talberia.colman.model.valuation;

import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;

public class NotMachingItem {

    /**
     * Each constant carries a lowercase text: REV_NOT_LINKED gives "rev_not_linked" from getText,
     * while name() still returns the upper-case constant.
     */
    public enum ProblemType {
        NONE("none"), REV_LINKED("rev_linked"), REV_NOT_LINKED("rev_not_linked"), REV_NONREG("rev_nonreg"), COLMAN_NOT_PRESENT("colman_not_present");

        private final String text;

        ProblemType(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    private CollateralAssetItem assetItem;

    private Boolean checkbox;

    private FunctionalUnit checkedFunctionalUnit;

    private NotMachingItem.ProblemType problem;

    public CollateralAssetItem getAssetItem() {
        return assetItem;
    }

    public void setAssetItem(CollateralAssetItem assetItem) {
        this.assetItem = assetItem;
    }

    /**
     * Null counts as false, so an item built by either constructor reads unchecked until a setter
     * is called.
     */
    public boolean isCheckbox() {
        return Boolean.TRUE.equals(checkbox);
    }

    public void setCheckbox(Boolean checkbox) {
        this.checkbox = checkbox;
    }

    /**
     * The primitive overload serves calls with a boolean, while a null argument can only bind to
     * the Boolean overload.
     */
    public void setCheckbox(boolean checkbox) {
        this.checkbox = checkbox;
    }

    public FunctionalUnit getCheckedFunctionalUnit() {
        return checkedFunctionalUnit;
    }

    public void setCheckedFunctionalUnit(FunctionalUnit checkedFunctionalUnit) {
        this.checkedFunctionalUnit = checkedFunctionalUnit;
    }

    public NotMachingItem.ProblemType getProblem() {
        return problem;
    }

    public void setProblem(NotMachingItem.ProblemType problem) {
        this.problem = problem;
    }

    public NotMachingItem() {
    }

    public NotMachingItem(FunctionalUnit checkedFunctionalUnit, CollateralAssetItem assetItem, ProblemType problem) {
        this.checkedFunctionalUnit = checkedFunctionalUnit;
        this.assetItem = assetItem;
        this.problem = problem;
    }
}
