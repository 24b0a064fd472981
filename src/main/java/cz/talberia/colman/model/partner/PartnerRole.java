package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.lang.reflect.Field;
import java.util.Objects;
import javax.persistence.*;
import org.hibernate.Hibernate;

/** The role a partner plays towards a loan, a collateral or an asset. */
@Entity
@Table(name = "CMS_PARTNER_ROLE")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "ROLE_KIND", length = 100)
@DiscriminatorValue("PARTNER_ROLE")
public class PartnerRole extends PartnerRoleGen {

    private static final long serialVersionUID = 1L;

    public enum Types {
        COLLATERAL_PROVIDER("COLPR"), MAIN_DEBTOR("LOAMD"), CO_DEBTOR("LONBR");

        private final String text;

        Types(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public enum States {
        CREATED("created"), IDENTIFIED("identified"), UNIDENTIFIED("unidentified"), TERMINATED("terminated");

        private final String text;

        States(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /** True when both roles belong to the same partner and the same SJM partner. */
    public boolean isSamePartners(PartnerRole other) {
        return other != null && sameEntity(getPartner(), other.getPartner()) && sameEntity(getSjmPartner(), other.getSjmPartner());
    }

    private static boolean sameEntity(CSDynamicBaseEntity a, CSDynamicBaseEntity b) {
        return a == null ? b == null : b != null && Objects.equals(a.getId(), b.getId());
    }

    /** The partner's description stands for the role. */
    public String getDescription() {
        return getPartnerDescription();
    }

    /**
     * True when the other role is of the same kind, has the same role type and is attached to the
     * same entities (every to-one relation of the role kind other than the partners).
     */
    public boolean isSameRole(PartnerRole other) {
        if (other == null) {
            return false;
        }
        Object self = Hibernate.unproxy(this);
        Object that = Hibernate.unproxy(other);
        if (!self.getClass().equals(that.getClass()) || !Objects.equals(getPartnerRoleType(), other.getPartnerRoleType())) {
            return false;
        }
        for (Class<?> c = self.getClass(); c != null && !PartnerRoleGen.class.equals(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!field.isAnnotationPresent(ManyToOne.class) && !field.isAnnotationPresent(OneToOne.class)) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    Object a = field.get(self);
                    Object b = field.get(that);
                    Object idA = a instanceof CSDynamicBaseEntity ? ((CSDynamicBaseEntity) a).getId() : a;
                    Object idB = b instanceof CSDynamicBaseEntity ? ((CSDynamicBaseEntity) b).getId() : b;
                    if (!Objects.equals(idA, idB)) {
                        return false;
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return true;
    }
}
