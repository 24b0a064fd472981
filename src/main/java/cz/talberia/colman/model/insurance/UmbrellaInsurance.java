package cz.talberia.colman.model.insurance;

import javax.persistence.*;

@Entity
public class UmbrellaInsurance extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;
}
