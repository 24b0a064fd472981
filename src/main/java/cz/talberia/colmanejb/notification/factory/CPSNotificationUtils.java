/*
 * Builds XML documents for CPS task notifications and reads such XML back into a RequirementType.
 * The init method runs once after construction and prepares the JAXB marshaller and unmarshaller
 * that every later conversion reuses. Each public overload that takes a notification first maps it
 * into a new RequirementType, then adds main-loan data from either product data or a single
 * partner, and finally marshals the result. The output is formatted XML with no XML declaration
 * and a single "tns" namespace prefix.
 */
package cz.talberia.colmanejb.notification.factory;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.notification.cps.CadastreProcedureType;
import cz.talberia.colman.model.notification.cps.CollateralAssetType;
import cz.talberia.colman.model.notification.cps.CollateralType;
import cz.talberia.colman.model.notification.cps.CollateralsType;
import cz.talberia.colman.model.notification.cps.DebtorType;
import cz.talberia.colman.model.notification.cps.InsuranceType;
import cz.talberia.colman.model.notification.cps.InsurancesType;
import cz.talberia.colman.model.notification.cps.LoanProductType;
import cz.talberia.colman.model.notification.cps.MainDebtorType;
import cz.talberia.colman.model.notification.cps.OtherLoanProductType;
import cz.talberia.colman.model.notification.cps.OtherLoanProductsType;
import cz.talberia.colman.model.notification.cps.RequirementType;
import cz.talberia.colman.model.notifications.CPSTaskNotification;
import cz.talberia.colman.model.partner.CRMPosition;
import cz.talberia.colman.model.partner.CSEmployee;
import cz.talberia.colman.model.partner.Partner;

import hu.appello.webdp.ejb.core.AbstractManager;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;

import javax.annotation.PostConstruct;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Session Bean implementation class CPSNotificationUtils
 */
@Stateless
@LocalBean
public class CPSNotificationUtils extends AbstractManager {

	/**
	 * Created in init and reused by every call on this bean instance; the container gives a
	 * stateless bean instance to one call at a time.
	 */
	private Marshaller jaxbMarshaller;

	private Unmarshaller jaxbUnmarshaller;

	private final int MAX_LOAN = 10;

	/**
	 * initialization
	 * @throws JAXBException
	 */
	@PostConstruct
	void init() throws JAXBException {
		// Both JAXB objects are bound to RequirementType, so only that type tree can be marshalled
		// or unmarshalled.
		jaxbMarshaller = JAXBContext.newInstance(RequirementType.class).createMarshaller();
		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		// Fragment mode stops the marshaller from emitting document start events, so the XML can
		// be embedded in another document.
		jaxbMarshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
		jaxbMarshaller.setProperty("com.sun.xml.bind.xmlDeclaration", Boolean.FALSE);
		// Maps every namespace URI to the same "tns" prefix, whatever prefix JAXB suggests or
		// requires.
		jaxbMarshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new NamespacePrefixMapper() {
			@Override
			public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
				return "tns";
			}
		});
		jaxbUnmarshaller = JAXBContext.newInstance(RequirementType.class).createUnmarshaller();
	}

	/**
	 * Returns <code>RequirementType</code> from XML.
	 * @param xml to recover from
	 * @return <code>RequirementType</code>
	 * @throws JAXBException
	 */
	public RequirementType getRequirementType(String xml) throws JAXBException {
		// A JAXBException from parsing reaches the caller as a checked exception, unlike the
		// marshalling path. A root element that is not a RequirementType fails the cast with a
		// ClassCastException.
		return (RequirementType) jaxbUnmarshaller.unmarshal(new StringReader(xml));
	}

	/**
	 * Returns XML for <code>RequirementType</code>.
	 * @param requirementType to get XML for
	 * @return XML.
	 */
	public String getNotificationXML(RequirementType requirementType) {
		try {
			StringWriter swXML = new StringWriter();
			jaxbMarshaller.marshal(requirementType, swXML);
			return swXML.toString();
		} catch (JAXBException ex) {
			// A marshalling failure is thrown on as an unchecked exception carrying the cause.
			throw new IllegalStateException("Can't marshal notification into XML! " + ex.getMessage(), ex);
		}
	}

	/**
	 * Returns XML for setting task notification.
	 * @param productData to use for notification
	 * @param notification to use for notification
	 * @return XML
	 */
	public String getNotificationXML(CPSProductData productData, CPSTaskNotification notification) {
		// The notification mapping must run first because it creates the RequirementType that
		// mapProductData then fills.
		RequirementType requirementType = mapRequirementType(notification);
		mapProductData(requirementType, productData);
		return getNotificationXML(requirementType);
	}

	/**
	 * Returns XML for setting task notification.
	 * @param partner to use for notification
	 * @param notification to use for notification
	 * @return XML
	 */
	public String getNotificationXML(Partner partner, CPSTaskNotification notification) {
		RequirementType requirementType = mapRequirementType(notification);
		mapProductData(requirementType, partner);
		return getNotificationXML(requirementType);
	}

	/**
	 * Only the notification's non-null parts (asset, insurance, collateral, watchdog subject) are
	 * added. The insurance and collateral lists each get exactly one entry.
	 */
	private RequirementType mapRequirementType(CPSTaskNotification notification) {

		RequirementType requirementType = new RequirementType();
		requirementType.setReqType(notification.getRequestType());
		requirementType.setSourceSystem("COLMAN");
		requirementType.setReqDescription(notification.getDescription());
		if (notification.getAsset() != null) {
			// The asset ID written to the XML comes from the notification's own object. Collateral
			// code and form come from the entity loaded by its ID, which reaches its type
			// settings.
			CollateralAsset asset = find(CollateralAsset.class, notification.getAsset().getId());
			CollateralAssetType cat = new CollateralAssetType();
			cat.setCollateralAssetId(notification.getAsset().getAssetId());
			cat.setCollateralCode(asset.getCollateralTypeSettings().getCollateralCode());
			cat.setCollateralForm(asset.getCollateralTypeSettings().getCollateralForm());
			requirementType.setCollateralAsset(cat);
		}
		if (notification.getInsurance() != null) {
			InsuranceType it = new InsuranceType();
			// The numeric insurance ID is written as its decimal text, for example 42 becomes
			// "42".
			it.setInsuranceId(Long.toString(notification.getInsurance().getId()));
			InsurancesType insurances = new InsurancesType();
			insurances.getInsurance().add(it);
			requirementType.setInsurances(insurances);
		}
		if (notification.getCollateral() != null) {
			// As with the asset, the collateral ID comes from the notification, while code and
			// form come from the loaded collateral's asset settings.
			Collateral collateral = find(Collateral.class, notification.getCollateral().getId());
			CollateralType ct = new CollateralType();
			ct.setCollateralId(notification.getCollateral().getCollateralID());
			ct.setCollateralCode(collateral.getCollateralAsset().getCollateralTypeSettings().getCollateralCode());
			ct.setCollateralForm(collateral.getCollateralAsset().getCollateralTypeSettings().getCollateralForm());
			CollateralsType collaterals = new CollateralsType();
			collaterals.getCollateral().add(ct);
			requirementType.setCollaterals(collaterals);
		}
		if (notification.getWatchdogSubject() != null) {
			CadastreProcedureType cpt = new CadastreProcedureType();
			cpt.setCadastreProcedureInterId(notification.getWatchdogSubject().getCadastreProcedure()
					.getCadastreProcedureInterId());
			cpt.setCadastreProcedureNumber(notification.getWatchdogSubject().getCadastreProcedure()
					.getCadastreProcedureNumber());
			requirementType.setCadastreProcedure(cpt);
		}
		return requirementType;
	}

	/**
	 * Requires productData with a non-null main product and partner. Fills the main loan product
	 * and up to five other loans.
	 */
	private void mapProductData(RequirementType requirementType, CPSProductData productData) {
		if (productData == null) {
			throw new IllegalArgumentException("ProductData is null!");
		}
		// Main loan data
		LoanProductType mainLoanProduct = new LoanProductType();
		mainLoanProduct.setEvidenceNumber(productData.main.product.getLoanNumber());
		mainLoanProduct.setSourceSystem(productData.main.product.getSourceSystemId());
		MainDebtorType mdt = new MainDebtorType();
		mdt.setClientCategory(productData.main.partner.getClientCategory());
		mdt.setCluid(productData.main.partner.getCluid());
		// The party type is "F" only when the descriptor exactly equals the person descriptor
		// string. Any other value, including null, gives "P", and calling equals on the literal
		// avoids a null dereference.
		if ("cscollateral/Person".equals(productData.main.partner.getBusinessEntityDescriptorId())) {
			mdt.setPartyType("F");
		} else {
			mdt.setPartyType("P");
		}
		if (productData.main.partner.getClientServicing() != null
				&& productData.main.partner.getClientServicing().getPositions() != null) {
			// only the first primary position is searched for a primary employee
			PRIMARY_POSITION: for (CRMPosition position : productData.main.partner.getClientServicing().getPositions()) {
				if (position.getPrimary()) {
					for (CSEmployee employee : position.getEmployees()) {
						if (employee.getPrimary() != null && employee.getPrimary()) {
							mdt.setPrimaryServiceUser(employee.getUsername());
							break PRIMARY_POSITION;
						}
					}
					// The search stops at the first primary position even when it has no primary
					// employee, leaving the primary service user unset.
					break PRIMARY_POSITION;
				}
			}
		}
		mainLoanProduct.setMainDebtor(mdt);
		requirementType.setMainLoanProduct(mainLoanProduct);
		// Other data
		OtherLoanProductsType otherLoanProducts = new OtherLoanProductsType();
		// loanNum counts loans across all partners together, not per partner.
		int loanNum = 0;
		OTHER: for (CPSProductData.OtherProduct otherProducts : productData.others) {
			for (BasicLoan loan : otherProducts.products) {
				// At most five other loans are mapped, in the order of productData.others and then
				// each partner's list. Example: partners holding 3 and 4 loans give all 3 of the
				// first and 2 of the second. The sixth loan then breaks out of both loops.
				if (loanNum < 5) {
					OtherLoanProductType otherLoanProduct = new OtherLoanProductType();
					otherLoanProduct.setEvidenceNumber(loan.getLoanNumber());
					otherLoanProduct.setSourceSystem(loan.getSourceSystemId());
					DebtorType debtor = new DebtorType();
					// Each other loan carries only its partner's CLUID as debtor, without
					// category, party type or service user.
					debtor.setCluid(otherProducts.partner.getCluid());
					otherLoanProduct.setMainDebtor(debtor);
					otherLoanProducts.getOtherLoanProduct().add(otherLoanProduct);
					loanNum++;
				} else {
					break OTHER;
				}
			}
		}
		// The otherLoanProducts element is set only when at least one loan was added, so it is
		// absent from the XML when there are none.
		if (!otherLoanProducts.getOtherLoanProduct().isEmpty()) {
			requirementType.setOtherLoanProducts(otherLoanProducts);
		}
	}

	/**
	 * Unlike the product-data variant, no evidence number or source system is set on the main loan
	 * product; only the main debtor is filled from the partner.
	 */
	private void mapProductData(RequirementType requirementType, Partner partner) {
		if (partner == null) {
			throw new IllegalArgumentException("Partner (product data) is null!");
		}
		// Main loan data
		LoanProductType mainLoanProduct = new LoanProductType();
		MainDebtorType mdt = new MainDebtorType();
		mdt.setClientCategory(partner.getClientCategory());
		mdt.setCluid(partner.getCluid());
		if ("cscollateral/Person".equals(partner.getBusinessEntityDescriptorId())) {
			mdt.setPartyType("F");
		} else {
			mdt.setPartyType("P");
		}
		if (partner.getClientServicing() != null && partner.getClientServicing().getPositions() != null) {
			// only the first primary position is searched for a primary employee
			PRIMARY_POSITION: for (CRMPosition position : partner.getClientServicing().getPositions()) {
				if (position.getPrimary()) {
					for (CSEmployee employee : position.getEmployees()) {
						if (employee.getPrimary() != null && employee.getPrimary()) {
							mdt.setPrimaryServiceUser(employee.getUsername());
							break PRIMARY_POSITION;
						}
					}
					break PRIMARY_POSITION;
				}
			}
		}
		mainLoanProduct.setMainDebtor(mdt);
		requirementType.setMainLoanProduct(mainLoanProduct);
	}

}
