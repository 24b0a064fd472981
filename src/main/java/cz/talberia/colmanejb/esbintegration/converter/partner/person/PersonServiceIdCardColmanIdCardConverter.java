/*
 * Converts a person-service IdCard into the application IdCard by stamping audit and lifecycle
 * fields and then copying the card data. The one-argument convert creates an empty target and
 * fills it through the two-argument convert, so both paths set the same fields.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.person;

import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.IdCard;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.model.statemachine.DefaultStateMachine;

import java.util.Date;

import org.slf4j.MDC;

@ModelConverter(sourceClass = IdCard.class, destinationClass = cz.talberia.colman.model.partner.IdCard.class)
public class PersonServiceIdCardColmanIdCardConverter extends AbstractConverter implements InterfaceConverter<IdCard, cz.talberia.colman.model.partner.IdCard> {

    @Override
    public cz.talberia.colman.model.partner.IdCard convert(IdCard idCard) {
        cz.talberia.colman.model.partner.IdCard colmanIdCard = new cz.talberia.colman.model.partner.IdCard();
        convert(idCard, colmanIdCard);

        return colmanIdCard;
    }

    @Override
    public void convert(IdCard idCard, cz.talberia.colman.model.partner.IdCard colmanIdCard) {
        // The last-change time is the moment of conversion; the last user is read from the current
        // thread's SLF4J MDC key "userName", which yields null if nothing was put there.
        Date createTime = new Date();

        colmanIdCard.setLastTime(createTime);
        colmanIdCard.setState("CREATED");
        colmanIdCard.setLastUser(MDC.get("userName"));
        colmanIdCard.setState(DefaultStateMachine.Status.CREATED.toString());
        // The descriptor id is looked up from CSCollateralModuleConstant for the model IdCard
        // class instead of being built from a string.
        colmanIdCard.setBusinessEntityDescriptorId(CSCollateralModuleConstant.getDescriptorId(cz.talberia.colman.model.partner.IdCard.class));

        colmanIdCard.setCardType(idCard.getCardType());
        colmanIdCard.setIssuer(idCard.getIssuer());
        colmanIdCard.setCardNumber(idCard.getCardNumber());
        colmanIdCard.setPrimary(idCard.isPrimary());

        // The XML calendar is turned into a Date through its GregorianCalendar; a missing expiry
        // leaves validUntil null.
        colmanIdCard.setValidUntil(
                idCard.getValidUntil() != null ? idCard.getValidUntil().toGregorianCalendar().getTime() : null);

    }
}
