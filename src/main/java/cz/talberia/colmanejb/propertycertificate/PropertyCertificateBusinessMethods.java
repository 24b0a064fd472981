/*
 * Registers two operations on PropertyCertificate with the business method framework. importItem
 * passes the certificate to IncludeRealEstateItemFromPCManager.saveAction and returns it. delete
 * hands it to PropertyCertificateManager.deletePCWithoutValidation. Both look up their bean
 * through EJBHelper each time they run.
 */
package cz.talberia.colmanejb.propertycertificate;

import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colmanapi.propertycertificate.IncludeRealEstateItemFromPCManager;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanapi.thread.QueryRewritingHistoryInterceptorController;

import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.util.EJBHelper;

@BusinessMethodContainer(businessEntityClass = PropertyCertificate.class)
public class PropertyCertificateBusinessMethods {

	/**
	 * One key is used for the descriptor's methodKey and for the operation's own name.
	 */
	private static final String METHOD_NAME = "importItem";

	@BusinessMethodDescriptor(methodKey = METHOD_NAME, type = BusinessMethodType.OPERATION, nameUniv = "collateral/ImportItemFromPropertyCertificate")
	WebdpOperationMethod<PropertyCertificate, PropertyCertificate> importItem() {
		return new WebdpOperationMethod<PropertyCertificate, PropertyCertificate>(METHOD_NAME) {

			@Override
			protected PropertyCertificate doProcess(PropertyCertificate input) {
				// History query rewriting is off only for the save and is switched back on in
				// finally, even when the save throws.
				QueryRewritingHistoryInterceptorController.disable();
				try {
					IncludeRealEstateItemFromPCManager includeRealEstateItemFromPCManager = EJBHelper.getInstance().getEjb(IncludeRealEstateItemFromPCManager.class);
					includeRealEstateItemFromPCManager.saveAction(input, getExecutionContext());
				} finally {
					QueryRewritingHistoryInterceptorController.enable();
				}
				// Returns the input object itself; the manager reloads its own copy of the
				// certificate by id and does not hand it back.
				return input;
			}			
		};	
	}

	/**
	 * Deletes the property certificate without any validations.
	 * 
	 * @return
	 */
	@BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80")
	WebdpOperationMethod<Void, PropertyCertificate> delete() {
		return new WebdpOperationMethod<Void, PropertyCertificate>("deleteBusinessEntityMethod") {

			@Override
			protected Void doProcess(PropertyCertificate propertyCertificate) {
				PropertyCertificateManager propertyCertificateManager = EJBHelper.getInstance().getEjb(PropertyCertificateManager.class);
				propertyCertificateManager.deletePCWithoutValidation(propertyCertificate, getExecutionContext());
				// The operation's result type is Void, so null is its only return value.
				return null;
			}
		};
	}
}
