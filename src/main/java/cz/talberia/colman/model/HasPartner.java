package cz.talberia.colman.model;

import cz.talberia.colman.model.partner.Partner;

public interface HasPartner {

    Partner getPartner();
}
