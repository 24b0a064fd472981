/*
 * Stand-in for the WebDP framework's rate module (hu.appello.rate / rateapi, by Appello), which no
 * registry serves. Written for this module: only the members its code calls.
 */
package hu.appello.rate.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import hu.appello.rateapi.util.HolidayType;
import hu.appello.webdp.model.annotation.WebdpModule;
import hu.appello.webdp.model.common.BaseEntity;

/** A non-working day: its date (at midnight) and kind. */
@Entity
@Table(name = "RATE_HOLIDAY")
@WebdpModule("wdprate")
public class Holiday extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.DATE)
    @Column(name = "HOLIDAY_DATE", nullable = false)
    private Date holidayDate;

    @Enumerated(EnumType.STRING)
    @Column(name = "HOLIDAY_TYPE")
    private HolidayType type;

    @Column(name = "DESCRIPTION")
    private String description;

    public Date getHolidayDate() {
        return holidayDate;
    }

    public void setHolidayDate(Date holidayDate) {
        this.holidayDate = holidayDate;
    }

    public HolidayType getType() {
        return type;
    }

    public void setType(HolidayType type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
