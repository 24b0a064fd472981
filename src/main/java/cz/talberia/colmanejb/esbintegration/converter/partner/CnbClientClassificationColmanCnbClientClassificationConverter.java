/*
 * Turns a client-rating service CnbClientClassification into the Colman partner-model
 * CnbClientClassification, either as a new entity or by filling one the caller supplies. Both
 * public convert methods delegate to one private builder. The builder decides whether to create or
 * reuse the target. It then sets the actual and worst classifications through the inherited
 * code-table label lookup against the CDM system, using the same "CBCOL_CnbClassification" table
 * for both.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner;

import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman_sods0001.services.clientratingservice.v02_01.CnbClientClassification;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.model.statemachine.DefaultStateMachine;

/**
 * Converter for {@link CnbClientClassification}.
 */
@ModelConverter(sourceClass = CnbClientClassification.class, destinationClass = cz.talberia.colman.model.partner.CnbClientClassification.class)
public class CnbClientClassificationColmanCnbClientClassificationConverter extends AbstractConverter implements
        InterfaceConverter<CnbClientClassification, cz.talberia.colman.model.partner.CnbClientClassification> {

    /**
     * Builds a fresh target: passing null as the second argument makes the builder create it and
     * mark it CREATED.
     */
    @Override
    public cz.talberia.colman.model.partner.CnbClientClassification convert(final CnbClientClassification cnbClientClassification) {
        return createCnbClientClassification(cnbClientClassification, null);
    }

    /**
     * Fills the caller's entity in place. The builder's return value is ignored because it is that
     * same object, and the entity's existing state is left unchanged.
     */
    @Override
    public void convert(final CnbClientClassification cnbClientClassification,
            final cz.talberia.colman.model.partner.CnbClientClassification colmanCnbClientClassification) {
        createCnbClientClassification(cnbClientClassification, colmanCnbClientClassification);
    }

    /**
     * Creates or/and fills {@link cz.talberia.colman.model.partner.CnbClientClassification} based on values from {@link CnbClientClassification}
     */
    private cz.talberia.colman.model.partner.CnbClientClassification createCnbClientClassification(final CnbClientClassification cnbClientClassification,
            final cz.talberia.colman.model.partner.CnbClientClassification parmColmanCnbClientClassification) {
        cz.talberia.colman.model.partner.CnbClientClassification colmanCnbClientClassification;
        // A null target means create. The source, by contrast, is read without a null check, so it
        // must not be null.
        if (parmColmanCnbClientClassification == null) {
            colmanCnbClientClassification = new cz.talberia.colman.model.partner.CnbClientClassification();
            colmanCnbClientClassification.setState(DefaultStateMachine.Status.CREATED.name());
        } else {
            colmanCnbClientClassification = parmColmanCnbClientClassification;
        }
        colmanCnbClientClassification.setCnbActualClassification(getLabelValueForCodeElement(CodeTableMapSystem.CDM,
                "CBCOL_CnbClassification", cnbClientClassification.getCnbActualClassification()));
        colmanCnbClientClassification.setCnbWorstClassification(getLabelValueForCodeElement(CodeTableMapSystem.CDM,
                "CBCOL_CnbClassification", cnbClientClassification.getCnbWorstClassification()));
        return colmanCnbClientClassification;
    }
}
