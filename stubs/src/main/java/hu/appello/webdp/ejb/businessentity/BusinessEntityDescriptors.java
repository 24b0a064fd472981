/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.businessentity;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.metamodel.PluralAttribute;

import hu.appello.webdp.ejb.data.WebdpDataLoaderBean;
import hu.appello.webdp.model.annotation.ModuleUtils;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.appello.webdp.model.businessentity.field.FieldType;
import hu.appello.webdp.model.businessentity.field.descriptor.CodeBaseFieldDescriptor;
import hu.appello.webdp.model.businessentity.field.descriptor.DateFieldDescriptor;
import hu.appello.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.appello.webdp.model.businessentity.field.descriptor.NumberFieldDescriptor;
import hu.appello.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;

/**
 * The business entity descriptors of a JPA metamodel, built once. The code list of a code-list field
 * and a field's default value are the {@code field} and {@code default} rows of the WebDP data
 * ({@link WebdpDataLoaderBean#rows()}) given for the entity or an entity superclass.
 */
public final class BusinessEntityDescriptors {

    private static volatile BusinessEntityDescriptors instance;

    private final Map<String, BusinessEntityDescriptor> byId = new HashMap<>();
    private final Map<Class<?>, BusinessEntityDescriptor> byClass = new HashMap<>();

    private BusinessEntityDescriptors(Metamodel metamodel) {
        for (EntityType<?> type : metamodel.getEntities()) {
            Class<?> c = type.getJavaType();
            BusinessEntityDescriptor d = new BusinessEntityDescriptor(ModuleUtils.getModulAndEntityUrlForEntity(c), c);
            byId.put(d.getId(), d);
            byClass.put(c, d);
        }
        for (EntityType<?> type : metamodel.getEntities()) {
            BusinessEntityDescriptor d = byClass.get(type.getJavaType());
            for (Attribute<?, ?> a : type.getAttributes()) {
                d.getItems().put(a.getName(), item(d, a));
            }
        }
        Map<String, String> codeLists = new HashMap<>();
        Map<String, String> defaults = new HashMap<>();
        for (String[] row : WebdpDataLoaderBean.rows()) {
            if ("field".equals(row[0])) {
                codeLists.put(row[1] + "/" + row[2], row[3]);
            } else if ("default".equals(row[0])) {
                defaults.put(row[1] + "/" + row[2], row[3]);
            }
        }
        for (BusinessEntityDescriptor d : byClass.values()) {
            for (BusinessEntityDescriptorItem item : new ArrayList<>(d.getItems().values())) {
                String codeList = inherited(codeLists, d, item.getReferenceName());
                if (codeList != null) {
                    item = new BusinessEntityDescriptorItem(item.getId(), item.getReferenceName(), FieldType.CodeBaseField,
                            new CodeBaseFieldDescriptor(codeList), item.getMandatory(), item.getJavaType());
                    d.getItems().put(item.getReferenceName(), item);
                }
                item.setDefaultValue(inherited(defaults, d, item.getReferenceName()));
            }
        }
    }

    /** The value given for the field of the descriptor's class, else of the nearest entity superclass that has one. */
    private String inherited(Map<String, String> values, BusinessEntityDescriptor d, String field) {
        for (Class<?> c = d.getJavaClass(); c != null; c = c.getSuperclass()) {
            BusinessEntityDescriptor owner = byClass.get(c);
            String value = owner == null ? null : values.get(owner.getId() + "/" + field);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public static BusinessEntityDescriptors of(Metamodel metamodel) {
        BusinessEntityDescriptors d = instance;
        if (d == null) {
            synchronized (BusinessEntityDescriptors.class) {
                d = instance;
                if (d == null) {
                    d = new BusinessEntityDescriptors(metamodel);
                    instance = d;
                }
            }
        }
        return d;
    }

    public BusinessEntityDescriptor byId(String id) {
        return id == null ? null : byId.get(id);
    }

    public BusinessEntityDescriptor byClass(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            BusinessEntityDescriptor d = byClass.get(c);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    private BusinessEntityDescriptorItem item(BusinessEntityDescriptor owner, Attribute<?, ?> a) {
        String id = owner.getId() + "/" + a.getName();
        Member member = a.getJavaMember();
        Field field = member instanceof Field ? (Field) member : null;
        if (a.isAssociation()) {
            Class<?> target = a.isCollection() ? ((PluralAttribute<?, ?, ?>) a).getElementType().getJavaType() : a.getJavaType();
            BusinessEntityDescriptor t = byClass(target);
            RelationFieldDescriptor.BusinessEntityRelationType type;
            String mappedBy = null;
            boolean composite = false;
            switch (a.getPersistentAttributeType()) {
                case ONE_TO_MANY:
                    type = RelationFieldDescriptor.BusinessEntityRelationType.ONE_TO_MANY;
                    OneToMany otm = field == null ? null : field.getAnnotation(OneToMany.class);
                    mappedBy = otm == null || otm.mappedBy().isEmpty() ? null : otm.mappedBy();
                    composite = otm != null && (otm.orphanRemoval() || Arrays.asList(otm.cascade()).contains(CascadeType.ALL));
                    break;
                case MANY_TO_MANY:
                    type = RelationFieldDescriptor.BusinessEntityRelationType.MANY_TO_MANY;
                    break;
                case ONE_TO_ONE:
                    type = RelationFieldDescriptor.BusinessEntityRelationType.ONE_TO_ONE;
                    OneToOne oto = field == null ? null : field.getAnnotation(OneToOne.class);
                    composite = oto != null && (oto.orphanRemoval() || Arrays.asList(oto.cascade()).contains(CascadeType.ALL));
                    break;
                default:
                    type = RelationFieldDescriptor.BusinessEntityRelationType.MANY_TO_ONE;
            }
            RelationFieldDescriptor rd = new RelationFieldDescriptor(type,
                    composite ? RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION : RelationFieldDescriptor.BusinessEntityRelationKind.ASSOCIATION,
                    t == null ? null : t.getId(), mappedBy);
            return new BusinessEntityDescriptorItem(id, a.getName(), FieldType.RelationField, rd, mandatory(a, field), a.getJavaType());
        }
        Class<?> jt = a.getJavaType();
        if (Number.class.isAssignableFrom(wrap(jt))) {
            Column col = field == null ? null : field.getAnnotation(Column.class);
            // A column without a precision is created as Hibernate's default numeric(19,2).
            boolean defaultColumn = col == null || col.precision() == 0;
            NumberFieldDescriptor nd = new NumberFieldDescriptor(defaultColumn ? 19 : col.precision(), defaultColumn ? 2 : col.scale());
            return new BusinessEntityDescriptorItem(id, a.getName(), FieldType.NumberField, nd, mandatory(a, field), jt);
        }
        if (Date.class.isAssignableFrom(jt)) {
            return new BusinessEntityDescriptorItem(id, a.getName(), FieldType.DateField, new DateFieldDescriptor(DateResolution.DAY), mandatory(a, field), jt);
        }
        if (wrap(jt) == Boolean.class) {
            return new BusinessEntityDescriptorItem(id, a.getName(), FieldType.BooleanField, null, mandatory(a, field), jt);
        }
        return new BusinessEntityDescriptorItem(id, a.getName(), FieldType.StringField, null, mandatory(a, field), jt);
    }

    private static Boolean mandatory(Attribute<?, ?> a, Field field) {
        if (field == null) {
            return Boolean.FALSE;
        }
        Column col = field.getAnnotation(Column.class);
        if (col != null && !col.nullable()) {
            return Boolean.TRUE;
        }
        ManyToOne mto = field.getAnnotation(ManyToOne.class);
        if (mto != null && !mto.optional()) {
            return Boolean.TRUE;
        }
        return field.getType().isPrimitive();
    }

    private static Class<?> wrap(Class<?> c) {
        if (c == int.class || c == long.class || c == double.class || c == float.class || c == short.class || c == byte.class) {
            return Number.class;
        }
        return c == boolean.class ? Boolean.class : c;
    }
}
