package cz.talberia.colmanejb.esbintegration.converter;

import cz.talberia.colman.model.codetablemap.CodeTableMap;
import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colmanapi.codetablemap.CodeTableMapManager;
import cz.talberia.colmanapi.description.DescriptionManager;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.model.UniversalLanguage;
import hu.appello.webdp.model.annotation.WebdpModule;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.appello.webdp.model.businessentity.field.descriptor.CodeBaseFieldDescriptor;
import hu.appello.webdp.model.businessentity.field.descriptor.MultiSelectCodeBaseFieldDescriptor;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.EJBHelper;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class with functionalities needed by integration converters
 *
 */
public class AbstractConverter {

	/**
	 * Each converter instance has its own logger field, and every subclass logs under
	 * AbstractConverter's name.
	 */
	private Logger logger = LoggerFactory.getLogger(AbstractConverter.class);

	/**
	 * The EJB references below are looked up through EJBHelper on first use and cached for the
	 * life of this converter instance.
	 */
	private CodeTableMapManager codeTableMapManager;
	private UniversalLanguageManager universalLanguageManager;
	private CodeListManager codeListManager;
	private DescriptionManager descriptionManager;
	private BusinessEntityManager businessEntityManager;

	protected CodeTableMapManager getCodeTableManager() {
		if (codeTableMapManager == null) {
			codeTableMapManager = EJBHelper.getInstance().getEjb(CodeTableMapManager.class);
		}
		return codeTableMapManager;
	}

	protected CodeListManager getCodeListManager() {
		if (codeListManager == null) {
			codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
		}
		return codeListManager;
	}

	protected UniversalLanguageManager getUniversalLanguageManager() {
		if (universalLanguageManager == null) {
			universalLanguageManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
		}
		return universalLanguageManager;
	}

	protected BusinessEntityManager getBusinessEntityManager() {
		if (businessEntityManager == null) {
			businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
		}
		return businessEntityManager;
	}

	protected DescriptionManager getDescriptionManager() {
		if (descriptionManager == null) {
			descriptionManager = EJBHelper.getInstance().getEjb(DescriptionManager.class);
		}
		return descriptionManager;
	}

	/**
	 * method for code name gathering
	 * @param businessEntityDescriptorId - id of business entity descriptor item
	 * @param fieldName - propertyName
	 * @return code name
	 */
	protected String getCodeNameForProperty(String businessEntityDescriptorId, String fieldName) {
		String codeName;
		BusinessEntityDescriptorItem businessEntityItem;

		// A field counts as coded only if its type is one of the three names below and its
		// descriptor is one of the two code-base descriptor classes. Any other combination, or an
		// unknown field, returns null.
		businessEntityItem = getBusinessEntityManager().getBusinessEntityItemEntity(businessEntityDescriptorId, fieldName);
		if (businessEntityItem != null && ("CodeBaseField".equals(businessEntityItem.getFieldType()) || "MultiselectCodeBaseField".equals(businessEntityItem.getFieldType()) || "CSCurrencyField".equals(businessEntityItem.getFieldType()))) {
			if (businessEntityItem.getDescriptor() instanceof CodeBaseFieldDescriptor) {
				CodeBaseFieldDescriptor codeBaseFieldDescriptor = (CodeBaseFieldDescriptor) businessEntityItem.getDescriptor();
				codeName = codeBaseFieldDescriptor != null ? codeBaseFieldDescriptor.getCodeBaseCode() : null;
			} else if (businessEntityItem.getDescriptor() instanceof MultiSelectCodeBaseFieldDescriptor) {
				MultiSelectCodeBaseFieldDescriptor multiCodeBaseFieldDescriptor = (MultiSelectCodeBaseFieldDescriptor) businessEntityItem.getDescriptor();
				codeName = multiCodeBaseFieldDescriptor != null ? multiCodeBaseFieldDescriptor.getCodeBaseCode() : null;
			} else {
				return null;
			}
		} else {
			return null;
		}
		return codeName;
	}

	/**
	 * method for univ labels
	 * @param entity - business entity
	 * @param fieldName - propertyName in updated business entity
	 * @param value - value for saving in database
	 * @return univ label
	 */
	public String getUnivLabelForCodeElement(BusinessEntityHolder entity, String fieldName, String value) {
		String codeName = getCodeNameForProperty(entity.getBusinessEntityDescriptorId(), fieldName);
		// The label key is built as "cscollateral/" + codeName + "-" + value. For example,
		// codeName CURRENCY and value CZK give "cscollateral/CURRENCY-CZK". A null codeName
		// becomes the text "null" in the key.
		UniversalLanguage univLabel = getUniversalLanguageManager().getUniversalLanguageById("cscollateral/" + codeName + "-" + value);
		return univLabel.getCz();
	}

	/**
	 * method for mapping code values 
	 * - mapping is based on system and entity
	 * @param system
	 * @param entity - business entity
	 * @param fieldName - fieldName
	 * @param codeValue
	 * @return code value from other system (or null if there is none)
	 * @throws IllegalStateException if the field is not a code base field
	 */
	protected String getMappedCodeValue(CodeTableMapSystem system, BusinessEntityHolder entity, String fieldName, String codeValue) {
		if (codeValue == null) {
			return null;
		}
		String businessEntityDescriptorId;

		// If the holder has no descriptor id, the id is built as the WebdpModule value + "/" + the
		// simple class name, e.g. module "m" and class Loan give "m/Loan". The class must then
		// carry @WebdpModule, otherwise getAnnotation returns null and this line throws
		// NullPointerException.
		businessEntityDescriptorId = entity.getBusinessEntityDescriptorId() != null ?
				entity.getBusinessEntityDescriptorId() :
				entity.getClass().getAnnotation(WebdpModule.class).value() + "/" + entity.getClass().getSimpleName();

		String codeName = getCodeNameForProperty(businessEntityDescriptorId, fieldName);
		// A field that has no code name is rejected rather than mapped. Callers get
		// IllegalStateException, and the field name goes to the log.
		if (codeName == null) {
			logger.error("{} is not a CodeBaseField", fieldName);
			throw new IllegalStateException();
		}

		return getMappedCodeValue(system, codeName, codeValue);
	}

	/**
	 * method for mapping code values
	 * - mapping is just based on system
	 * @param system
	 * @param codeName - code name
	 * @param codeValue
	 * @return code value from other system (or null if there is none)
	 */
	protected String getMappedCodeValue(CodeTableMapSystem system, String codeName, String codeValue) {
		if (codeValue == null) {
			return null;
		}
		return getCodeTableManager().getCodeTableItemName(system.name(), codeName, codeValue);
	}

	/**
	 * method for mapping code values - allowed for PBD
	 * - mapping is based on system and entity
	 * @param system
	 * @param entity - business entity
	 * @param fieldName - fieldName
	 * @param codeValue
	 * @return code value from other system (or null if there is none)
	 */
	protected String getMappedCodeValueForPBD(CodeTableMapSystem system, BusinessEntityHolder entity, String fieldName, String codeValue) {
		if (codeValue == null) {
			return null;
		}
		String businessEntityDescriptorId;

		// The descriptor id is resolved the same way as in getMappedCodeValue, with the same
		// @WebdpModule requirement.
		businessEntityDescriptorId = entity.getBusinessEntityDescriptorId() != null ?
				entity.getBusinessEntityDescriptorId() :
				entity.getClass().getAnnotation(WebdpModule.class).value() + "/" + entity.getClass().getSimpleName();


		// Unlike getMappedCodeValue, a field without a code name is not rejected here. A null
		// codeName is passed on to getMappedValue.
		String codeName = getCodeNameForProperty(businessEntityDescriptorId, fieldName);
		return getCodeTableManager().getMappedValue(system.name(), codeName, codeValue);
	}

	/**
	 * method for label gathering - it is used for other system to label value conversion - Mapping
	 * - direct gathering, there is no need to map old value to corresponding new one
	 * @param sourceSystem - source system
	 * @param codeName - code name
	 * @param value
	 * @return label
	 */

	protected String getLabelValueForCodeElement(CodeTableMapSystem sourceSystem, String codeName, String value) {
		if (value == null) {
			return null;
		}
		return getCodeTableManager().getCodeTableItemName(sourceSystem.name(), codeName, value);
	}

	protected String getLabelValueForCodeElement(CodeTableMapSystem sourceSystem, String codeName, String value, boolean upperCase) {
		if (value == null) {
			return null;
		}
		// The value is upper-cased before the lookup so that lower- or mixed-case input finds the
		// same map entry.
		if (upperCase)
			value = value.toUpperCase();
		return getCodeTableManager().getCodeTableItemName(sourceSystem.name(), codeName, value);
	}

	/**
	 * method for code values gathering - it is used for mapping to other system - mapping
	 * @param system - other system
	 * @param codeName - code name
	 * @param codeValue - value for mapping
	 * @return mapped code
	 */
	protected String getOtherSystemValue(CodeTableMapSystem system, String codeName, String codeValue) {
		if (codeValue == null) {
			return null;
		}
		// This lookup goes in the opposite direction to getCodeTableItemName. It finds the map
		// entry by its item name and returns that entry's mapped value, or null if no entry
		// exists.
		CodeTableMap codeTableMap = getCodeTableManager().getCodeTableMapByCodeTableItemName(system.name(), codeName, codeValue);
		if (codeTableMap == null) {
			return null;
		} else {
			return codeTableMap.getMappedValue();
		}
	}

	/**
	 * method for converting {@link Date} to {@link XMLGregorianCalendar}
	 * @param date the date for conversion
	 * @return the calendar, or null if it could not be created
	 */
	protected XMLGregorianCalendar createXMLCalendar(Date date) {
		// The calendar uses the JVM default time zone, and that zone's offset ends up in the XML
		// value. The date must be non-null, because Calendar.setTime dereferences it.
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);

		try {
			// A new DatatypeFactory is created on every call. A configuration failure is logged
			// and returns null instead of throwing.
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
		} catch (DatatypeConfigurationException ex) {
			logger.error("XMLCalendar create error: " + ex.getMessage(), ex);
			return null;
		}
	}

}
