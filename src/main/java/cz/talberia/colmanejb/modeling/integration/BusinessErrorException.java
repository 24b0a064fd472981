/*
 * Checked exception that carries one or more BusinessError values. The single-error constructor
 * wraps its argument in a new list.
 */
package cz.talberia.colmanejb.modeling.integration;

import com.google.common.collect.Lists;

import cz.talberia.colman_default.bom.v02.service.BusinessError;

import java.util.List;

public class BusinessErrorException extends Exception {
    
    private List<BusinessError> businessErrors;
    
    public BusinessErrorException(List<BusinessError> businessErrors) {
        // The caller's list is kept as given, not copied, so later changes to it show through
        // getBusinessErrors.
        this.businessErrors = businessErrors;
    }
    
    public BusinessErrorException(BusinessError businessError) {
        this.businessErrors = Lists.newArrayList(new BusinessError[]{businessError});
    } 
    
    public List<BusinessError> getBusinessErrors() {
        return businessErrors;
    }
    
}
