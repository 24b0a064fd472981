/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.data;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.ReplicationMode;
import org.hibernate.Session;

import cz.talberia.colman.model.codetablemap.CodeTableMap;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;

import hu.appello.rate.model.Holiday;
import hu.appello.rate.model.Rate;
import hu.appello.rateapi.util.HolidayType;
import hu.appello.webdp.model.CodeBase;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.SystemPropertyEntity;
import hu.appello.webdp.model.UniversalLanguage;
import hu.appello.webdp.model.authorization.UserRole;
import hu.appello.webdp.model.businessentity.field.FieldType;
import hu.appello.webdp.model.rule.WebdpRule;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.model.statemachine.StateMachineTransition;
import hu.appello.webdp.model.statemachine.config.Function;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.BaseException;

/**
 * Seeds the WebDP configuration rows this module reads by name (users, code lists, system
 * properties, texts, user roles, state machines, rules, holidays, exchange rates, the module's code-table maps and collateral
 * subtype settings)
 * from the data file {@value #DATA_FILE} when the container starts and the database holds none of them yet.
 * <p>
 * The file has one row a line, fields separated by tabs, {@code #} starting a comment, {@code -}
 * standing for an empty field:
 * <pre>
 * role         module  name (a role the sign-in's role mapping hands out, found by its name)
 * user         login  name  language  roles(comma separated)  [id (kept as given)]
 * codebase     module  code
 * code         module  codeBase  code  displayNameUniv  description
 * property     module  section  name  value  [fieldType  [actualDate]]
 * univ         id  czech  english
 * statemachine id  entityDescriptorId
 * transition   stateMachineId  referenceName  fromState  toState  functionReferenceIds(comma separated)
 * rule         module  name  mvelExpression
 * codetablemap system  codeTableCode  codeTableItemName  mappedValue (primary both ways)
 * subtype      collateralForm  collateralSubCategory  collateralCode  physicalClass  maxHaircut  revaluationHandler  [field=value ...]
 * printing     printingTemplateDefinitionId  segment
 * field        entityDescriptorId  fieldName  codeBaseCode (read by BusinessEntityDescriptors)
 * default      entityDescriptorId  fieldName  defaultValue (read by BusinessEntityDescriptors)
 * holiday      yyyy-MM-dd  type  description
 * rate         rateType  currency  yyyy-MM-dd  value
 * </pre>
 * The first user is the system user ({@code User.SYSTEM_USER}).
 */
@Singleton
@Startup
public class WebdpDataLoaderBean {

    public static final String DATA_FILE = "webdp-data.txt";

    private static final Logger LOG = Logger.getLogger(WebdpDataLoaderBean.class.getName());

    @PersistenceContext(unitName = "webdp-ejb")
    private EntityManager em;

    @PostConstruct
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void load() {
        if (!em.createQuery("select u from User u", User.class).setMaxResults(1).getResultList().isEmpty()) {
            return;
        }
        Map<String, CodeBase> codeBases = new HashMap<>();
        Map<String, DefaultStateMachine> machines = new HashMap<>();
        int rows = 0;
        try {
            for (String[] f : rows()) {
                row(f, codeBases, machines);
                rows++;
            }
        } catch (ParseException e) {
            throw new BaseException("Cannot read " + DATA_FILE, e);
        }
        em.flush();
        LOG.info("Seeded " + rows + " WebDP rows from " + DATA_FILE);
    }

    /** The rows of {@value #DATA_FILE}, split into fields ({@code -} read as null); none when the file is missing. */
    public static List<String[]> rows() {
        List<String[]> rows = new ArrayList<>();
        InputStream in = WebdpDataLoaderBean.class.getClassLoader().getResourceAsStream(DATA_FILE);
        if (in == null) {
            LOG.warning(DATA_FILE + " not found; no WebDP rows seeded");
            return rows;
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t");
                for (int i = 0; i < f.length; i++) {
                    f[i] = "-".equals(f[i].trim()) ? null : f[i].trim();
                }
                rows.add(f);
            }
        } catch (IOException e) {
            throw new BaseException("Cannot read " + DATA_FILE, e);
        }
        return rows;
    }

    private void row(String[] f, Map<String, CodeBase> codeBases, Map<String, DefaultStateMachine> machines) throws ParseException {
        switch (f[0]) {
            case "user": {
                User u = new User(f[1], null, f[2], f[3]);
                u.setType(User.UserType.INTERNAL);
                if (f.length > 4 && f[4] != null) {
                    u.getUserRoles().addAll(Arrays.asList(f[4].split(",")));
                }
                if (field(f, 5) == null) {
                    em.persist(u);
                } else {
                    // a user the code names by a fixed id keeps it, outside the id sequence
                    u.setId(Long.valueOf(f[5]));
                    em.unwrap(Session.class).replicate(u, ReplicationMode.EXCEPTION);
                }
                break;
            }
            case "role": {
                UserRole role = new UserRole();
                role.setModuleName(f[1]);
                role.setReferenceName(f[2]);
                role.setId(f[1] + "/" + f[2]);
                em.persist(role);
                break;
            }
            case "codebase": {
                CodeBase cb = new CodeBase();
                cb.setModuleName(f[1]);
                cb.setReferenceName(f[2]);
                cb.setId(f[1] + "/" + f[2]);
                em.persist(cb);
                codeBases.put(cb.getId(), cb);
                break;
            }
            case "code": {
                CodeBase cb = codeBases.get(f[1] + "/" + f[2]);
                CodeElement ce = new CodeElement();
                ce.setModuleName(f[1]);
                ce.setReferenceName(f[3]);
                ce.setId(cb.getId() + "/" + f[3]);
                ce.setDisplayNameUniv(field(f, 4));
                ce.setDescription(field(f, 5));
                ce.setOrderNo(cb.getCodeElements().size() + 1);
                ce.setCodeBase(cb);
                cb.getCodeElements().add(ce);
                em.persist(ce);
                break;
            }
            case "property": {
                SystemPropertyEntity p = new SystemPropertyEntity();
                p.setModuleName(f[1]);
                p.setSection(f[2]);
                p.setReferenceName(f[3]);
                p.setId(f[1] + "/" + f[2] + "/" + f[3]);
                p.setValue(field(f, 4));
                p.setFieldType(field(f, 5) == null ? FieldType.StringField.name() : f[5]);
                p.setActualDate(field(f, 6) == null ? null : Boolean.valueOf(f[6]));
                em.persist(p);
                break;
            }
            case "univ": {
                UniversalLanguage u = new UniversalLanguage();
                u.setId(f[1]);
                // a text whose id names no module (a bare message code) has none
                int slash = f[1].indexOf('/');
                u.setModuleName(slash < 0 ? null : f[1].substring(0, slash));
                u.setReferenceName(f[1].substring(slash + 1));
                u.setCz(field(f, 2));
                u.setEn(field(f, 3));
                em.persist(u);
                break;
            }
            case "statemachine": {
                DefaultStateMachine m = new DefaultStateMachine();
                m.setId(f[1]);
                m.setModuleName(f[1].substring(0, f[1].indexOf('/')));
                m.setReferenceName(f[1].substring(f[1].indexOf('/') + 1));
                m.setEntityDescriptorId(field(f, 2));
                em.persist(m);
                machines.put(m.getId(), m);
                break;
            }
            case "transition": {
                DefaultStateMachine m = machines.get(f[1]);
                StateMachineTransition t = new StateMachineTransition();
                t.setStateMachine(m);
                t.setModuleName(m.getModuleName());
                t.setReferenceName(f[2]);
                t.setId(m.getId() + "/" + f[2]);
                t.setFromState(field(f, 3));
                t.setToState(field(f, 4));
                m.getTransitions().add(t);
                em.persist(t);
                if (field(f, 5) != null) {
                    int order = 0;
                    for (String ref : f[5].split(",")) {
                        Function fn = new Function();
                        fn.setTransition(t);
                        fn.setModuleName(m.getModuleName());
                        fn.setReferenceName(ref);
                        fn.setReferenceId(ref);
                        fn.setOrderNo(++order);
                        t.getConfiguration().getPostFunctions().add(fn);
                        em.persist(fn);
                    }
                }
                break;
            }
            case "rule": {
                WebdpRule rule = new WebdpRule();
                rule.setModuleName(f[1]);
                rule.setReferenceName(f[2]);
                rule.setId(f[1] + "/" + f[2]);
                rule.setExpression(f[3]);
                em.persist(rule);
                break;
            }
            case "holiday": {
                Holiday h = new Holiday();
                h.setHolidayDate(new SimpleDateFormat("yyyy-MM-dd").parse(f[1]));
                h.setType(HolidayType.valueOf(f[2]));
                h.setDescription(field(f, 3));
                em.persist(h);
                break;
            }
            case "rate": {
                Rate rate = new Rate();
                rate.setRateType(f[1]);
                rate.setCurrency(f[2]);
                rate.setValidFrom(new SimpleDateFormat("yyyy-MM-dd").parse(f[3]));
                rate.setValue(new BigDecimal(f[4]));
                em.persist(rate);
                break;
            }
            case "codetablemap": {
                CodeTableMap map = new CodeTableMap();
                map.setSystem(f[1]);
                map.setCodeTableCode(f[2]);
                map.setCodeTableItemName(f[3]);
                map.setMappedValue(f[4]);
                map.setIsPrimaryIn(true);
                map.setIsPrimaryOut(true);
                em.persist(map);
                break;
            }
            case "subtype": {
                CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
                settings.setCollateralForm(f[1]);
                settings.setCollateralSubCategory(f[2]);
                settings.setCollateralCode(f[3]);
                settings.setPhysicalClass(f[4]);
                settings.setMaxHaircut(new BigDecimal(f[5]));
                settings.setRevaluationHandler(field(f, 6));
                settings.setIsActive(true);
                for (int i = 7; i < f.length; i++) {
                    setProperty(settings, f[i]);
                }
                em.persist(settings);
                break;
            }
            case "printing": {
                PrintingTemplateDefinition definition = new PrintingTemplateDefinition();
                definition.setPrintingTemplateDefinitionId(f[1]);
                definition.setSegment(f[2]);
                em.persist(definition);
                break;
            }
            case "field":
            case "default":
                // read by the business entity descriptors (BusinessEntityDescriptors)
                break;
            default:
                throw new BaseException("Unknown row kind in " + DATA_FILE + ": " + f[0]);
        }
    }

    /** Sets a property given as {@code name=value} on the bean, the value converted to the property's type. */
    private static void setProperty(Object bean, String nameAndValue) {
        String name = nameAndValue.substring(0, nameAndValue.indexOf('='));
        String value = nameAndValue.substring(nameAndValue.indexOf('=') + 1);
        try {
            PropertyDescriptor property = new PropertyDescriptor(name, bean.getClass());
            Class<?> type = property.getPropertyType();
            Object converted = type == BigDecimal.class ? new BigDecimal(value)
                    : type == Integer.class ? Integer.valueOf(value)
                    : type == Boolean.class ? Boolean.valueOf(value)
                    : value;
            property.getWriteMethod().invoke(bean, converted);
        } catch (IntrospectionException | ReflectiveOperationException e) {
            throw new BaseException("Cannot set " + nameAndValue + " in " + DATA_FILE, e);
        }
    }

    private static String field(String[] f, int i) {
        return i < f.length ? f[i] : null;
    }
}
