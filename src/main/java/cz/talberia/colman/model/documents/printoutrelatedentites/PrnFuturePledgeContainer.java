package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
@Table(name = "CMS_PRN_FUTURE_PLEDGE_CONTAINER")
public class PrnFuturePledgeContainer extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;
}
