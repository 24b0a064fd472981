/*
 * Stand-in for the WebDP framework's rate module (hu.appello.rate / rateapi, by Appello), which no
 * registry serves. Written for this module: only the members its code calls.
 */
package hu.appello.rate.model;

import javax.persistence.Entity;
import javax.persistence.Table;

import hu.appello.webdp.model.common.BaseEntity;

@Entity
@Table(name = "RATE_HOLIDAY")
public class Holiday extends BaseEntity {

    private static final long serialVersionUID = 1L;

}
