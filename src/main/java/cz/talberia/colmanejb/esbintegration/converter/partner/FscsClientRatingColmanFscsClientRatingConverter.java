/*
 * Turns a client-rating service FscsClientRating into the Colman partner-model FscsClientRating,
 * either creating a new entity or filling one the caller passes. Both public convert methods go
 * through a private builder. When no target is given, the builder creates one and marks it
 * CREATED. It then sets the client rating and rating segment through the inherited code-table
 * label lookup against CDM, and converts the rating date with ConverterUtil.toDate.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner;

import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman_sods0001.services.clientratingservice.v02_01.FscsClientRating;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;

import hu.appello.webdp.model.statemachine.DefaultStateMachine;

/**
 * Converter for {@link FscsClientRating} to {@link cz.talberia.colman.model.partner.FscsClientRating}.
 */
@ModelConverter(sourceClass = FscsClientRating.class, destinationClass = cz.talberia.colman.model.partner.FscsClientRating.class)
public class FscsClientRatingColmanFscsClientRatingConverter extends AbstractConverter implements
        InterfaceConverter<FscsClientRating, cz.talberia.colman.model.partner.FscsClientRating> {

    @Override
    public cz.talberia.colman.model.partner.FscsClientRating convert(final FscsClientRating fscsClientRating) {
        return createFscsClientRating(fscsClientRating, null);
    }

    /**
     * Fills the given entity in place and keeps its existing state. The source must be non-null,
     * because the builder reads it without a check.
     */
    @Override
    public void convert(final FscsClientRating fscsClientRating, final cz.talberia.colman.model.partner.FscsClientRating colmanFscsClientRating) {
        createFscsClientRating(fscsClientRating, colmanFscsClientRating);
    }

    /**
     * Creates or/and fills {@link cz.talberia.colman.model.partner.FscsClientRating} based on values from {@link FscsClientRating}
     */
    private cz.talberia.colman.model.partner.FscsClientRating createFscsClientRating(final FscsClientRating fscsClientRating,
            final cz.talberia.colman.model.partner.FscsClientRating parmColmanFscsClientRating) {
        cz.talberia.colman.model.partner.FscsClientRating colmanFscsClientRating;
        if (parmColmanFscsClientRating == null) {
            colmanFscsClientRating = new cz.talberia.colman.model.partner.FscsClientRating();
            colmanFscsClientRating.setState(DefaultStateMachine.Status.CREATED.name());
        } else {
            colmanFscsClientRating = parmColmanFscsClientRating;
        }
        // The client-rating lookup passes an extra true argument that the segment lookup omits, so
        // the two fields go through different overloads of the inherited helper.
        colmanFscsClientRating.setClientRating(getLabelValueForCodeElement(CodeTableMapSystem.CDM,
                "CBCOL_FscsClientRating", fscsClientRating.getClientRating(), true));
        colmanFscsClientRating.setRatingDate(ConverterUtil.toDate(fscsClientRating.getRatingDate())); // Value: "clientRatingDate"
        colmanFscsClientRating.setRatingSegment(getLabelValueForCodeElement(CodeTableMapSystem.CDM,
                "CBCOL_ClientRatingSegment", fscsClientRating.getRatingSegment()));
        return colmanFscsClientRating;
    }
}
