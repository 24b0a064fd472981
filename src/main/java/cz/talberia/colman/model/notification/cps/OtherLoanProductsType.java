package cz.talberia.colman.model.notification.cps;

import java.util.ArrayList;
import java.util.List;

public class OtherLoanProductsType {

    private List<OtherLoanProductType> otherLoanProduct = new ArrayList<>();

    public List<OtherLoanProductType> getOtherLoanProduct() {
        return otherLoanProduct;
    }

    public void setOtherLoanProduct(List<OtherLoanProductType> otherLoanProduct) {
        this.otherLoanProduct = otherLoanProduct;
    }
}
