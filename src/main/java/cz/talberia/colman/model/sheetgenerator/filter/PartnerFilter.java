package cz.talberia.colman.model.sheetgenerator.filter;

import cz.talberia.colman.model.partner.Partner;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The partners an overview sheet is limited to (by id); empty means no limit. */
public class PartnerFilter implements java.io.Serializable {

    private final List<Long> value = new ArrayList<>();

    public PartnerFilter(Collection<? extends Partner> partners) {
        if (partners != null) {
            for (Partner partner : partners) {
                value.add(partner.getId());
            }
        }
    }

    public List<Long> getValue() {
        return value;
    }
}
