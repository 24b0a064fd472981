/*
 * Builds the Czech description of an insurance and stores it on the same instance.
 * calculateDescription first passes the entity through fetchInsurance, which reloads the insurance
 * company and its partner when either is not loaded. It then concatenates the contract number,
 * insurer, signing date and pledge agreement number through the static helpers of
 * DescriptionManagerHelperBean.
 */
package cz.talberia.colmanejb.description;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colmanapi.description.InsuranceDescriptionManager;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.util.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.hibernate.Hibernate;

@Stateless
public class InsuranceDescriptionManagerBean implements InsuranceDescriptionManager {
    
    @EJB private CrudManager crudManager;

    /** {@inheritDoc} */
    @Override
    public void calculateDescription(Insurance insurance) {
        StringBuffer sb = new StringBuffer("Pojistka ");

        // fetchInsurance always returns the instance it was given, so the description below is set
        // on the caller's object. The reload runs first so that the company and partner are loaded
        // before they are read.
        insurance = fetchInsurance(insurance);
        
        sb.append(DescriptionManagerHelperBean.getValue(insurance.getInsuranceContractNumber()));
        if(insurance.getInsuranceCompany() != null && insurance.getInsuranceCompany().getPartner() != null) {
            sb.append(DescriptionManagerHelperBean.getValue(" pojistitel ", insurance.getInsuranceCompany().getPartner().getDescription()));   
        }
        // The " ze dne " label is appended even without a date, because the date helper then
        // returns "". For example, number "123", insurer "X", no date and no pledge number give
        // "Pojistka 123 pojistitel X ze dne ".
        sb.append(" ze dne ").append(DescriptionManagerHelperBean.getValue(insurance.getContractSignatureDate()));
        sb.append(DescriptionManagerHelperBean.getValue(" (č. zpp ", insurance.getPledgeAgreementNumber(), ")"));
        
        insurance.setDescription(sb.toString());
    }
    
    private Insurance fetchInsurance(Insurance insurance) {
        // Only persisted entities with a company are reloaded. The null check comes before getPartner()
        // to avoid a NullPointerException. A null company needs no reload.
        if(insurance.getId() != null && insurance.getInsuranceCompany() != null && (!Hibernate.isInitialized(insurance.getInsuranceCompany()) ||
        !Hibernate.isInitialized(insurance.getInsuranceCompany().getPartner()))) {
            // The query selects the row with the same id and fetches insuranceCompany and
            // insuranceCompany.partner through joins in the same call.
            Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
            Map<String, Object> params = new HashMap<>();
            params.put("entityId", insurance.getId());
            List<Join> joins = Lists.newArrayList(new Join("insuranceCompany"), new Join("insuranceCompany.partner"));
            List<Insurance> entities = crudManager.findByExpression(Insurance.class, filter, null, params, joins, null, null, false);

            // If no row is found, the loaded company is null or its id differs, the given instance
            // keeps its current company and calculateDescription reads it as it stands.
            if (CollectionUtils.isNotEmpty(entities) && entities.get(0).getInsuranceCompany() != null
                    && Objects.equals(entities.get(0).getInsuranceCompany().getId(), insurance.getInsuranceCompany().getId())) {
                // Only the insurance company is copied onto the given instance, and only when it is the
                // company the instance already refers to. Its other fields, including unsaved edits, keep their values.
                insurance.setInsuranceCompany(entities.get(0).getInsuranceCompany());
            }
        }
        
        return insurance;
    }
}
