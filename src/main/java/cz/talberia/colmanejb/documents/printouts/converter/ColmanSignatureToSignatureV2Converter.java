/*
 * Turns a document's signature sections into the printable Signatures structure. The static
 * convertSignatures fills document-level flags and counts, then for each (role class, role type)
 * key builds a converter bound to that role type. It keeps the non-deleted sections whose partner
 * role matches the class, sorts them and converts each into one Signature. Each conversion reloads
 * the partner through PartnerManager and produces either a person or an organisation form, and
 * organisations get representatives padded to the declared count. Three comparators set the order:
 * an explicit partner-role list, aval sequence for role type "AV", or partner role and then
 * signer.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSignature;
import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman.model.partner.CompanyRepresentative;
import cz.talberia.colman.model.partner.Contact;
import cz.talberia.colman.model.partner.IdCard;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.PostalAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.LegalOrgRegistryRecord;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.signature.ObjectFactory;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.signature.OrganisationRepesentative;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.signature.PersonSignature;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.signature.RepresentativeSignature;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.signature.Signature;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.signature.Signatures;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.BoeAvalComparatorBySeqOfAval;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.util.NullAwareComparator;
import cz.talberia.colmanejb.util.PartnerRoleComparatorByCluid;

import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;

/**
 * Registered as a PrnSignature-to-Set converter; each single-argument convert call returns a set
 * holding exactly one Signature.
 */
@ModelConverter(sourceClass = PrnSignature.class, destinationClass = Set.class)
public class ColmanSignatureToSignatureV2Converter extends AbstractConverter implements InterfaceConverter<PrnSignature, Set<Signature>> {

	/**
	 * Static, so one factory is shared by every instance and by the static convertSignatures.
	 */
	private static ObjectFactory objectFactory = new ObjectFactory();
	private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.ObjectFactory partnerObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.ObjectFactory();
	/**
	 * Both EJBs are looked up when an instance is created, so each per-key converter built in
	 * convertSignatures does its own lookup.
	 */
	private PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
	private CSBatchManager batchManager = EJBHelper.getInstance().getEjb(CSBatchManager.class);
	private final TemplateConverter templateConverter;
	/**
	 * Written into every Signature this instance produces; the value "CO" also forces the detailed
	 * person form.
	 */
	private final String roleType;
	/**
	 * Read only by convertPersonSignature, through isCorporate, to choose the person form.
	 */
	private final InternalDocument document;
	/**
	 * Used for the permanent address and the registry record of organisation signatures.
	 */
	private final ColmanPartnerRoleToPartnerV2Converter partnerRoleConverter;

	public ColmanSignatureToSignatureV2Converter(TemplateConverter templateConverter, String roleType, InternalDocument document) {
		this.templateConverter = templateConverter;
		this.roleType = roleType;
		this.document = document;
		this.partnerRoleConverter = new ColmanPartnerRoleToPartnerV2Converter(templateConverter);
	}

	/**
	 * Passes a null role list, so sorting falls back to the aval comparator for "AV" keys and to
	 * the default comparator otherwise.
	 */
	public static Signatures convertSignatures(TemplateConverter templateConverter, InternalDocument document, PrintingTemplateDefinition printingTemplateDefinition, List<Pair<Class<? extends PartnerRole>, String>> signatureKeys) {
		return convertSignatures(templateConverter, document, printingTemplateDefinition, signatureKeys, null);
	}

	/**
	 * Only clears the flag that convertSignatures sets; no signature data is touched.
	 */
	public static void resetSignatures(InternalDocument document) {
		document.setHasSignatures(false);

	}
	public static Signatures convertSignatures(TemplateConverter templateConverter, InternalDocument document, PrintingTemplateDefinition printingTemplateDefinition, List<Pair<Class<? extends PartnerRole>, String>> signatureKeys, List<PartnerRole> partnerRolesList) {
		Signatures signatures = objectFactory.createSignatures();

		// The flag is set before any conversion, so it stays true even if a later step throws.
		document.setHasSignatures(true);
		// Unproxied so the template's bank representatives can be read from the real entity.
		printingTemplateDefinition = EntityUtil.unproxy(printingTemplateDefinition);
		// The specimen flag stays null when the document has no value, while the attorney and
		// guardian flags below default to false.
		signatures.setSpecimenSignatureVerify( document.getSpecimenSignatureVerify() != null ? document.getSpecimenSignatureVerify().booleanValue() : null );
		signatures.setPledgerFPRepresentedOnTheBasisOfaPowerOfAttorney(document.getFpAttorneyVerify() != null ? document.getFpAttorneyVerify().booleanValue() : false);
		signatures.setPledgerSpouseRepresentedOnTheBasisOfPowerOfAttorney(document.getSpouseAttorneyVerify() != null ? document.getSpouseAttorneyVerify().booleanValue() : false);
		signatures.setPledgerRepresentedOnTheBasisOfLegalOrCourtAppointedGuardian(document.getGuardianVerify() != null ? document.getGuardianVerify().booleanValue() : false );
		signatures.setNonSJMSpousesConsent(document.getNonSjmSpouseConsentVerify() != null ? document.getNonSjmSpouseConsentVerify().booleanValue() : false);
		signatures.setPledgerLPRepresentedOnTheBasisOfPowerOfAttorneyByOtherLP(document.getLpAttorneyLpVerify() != null ? document.getLpAttorneyLpVerify().booleanValue() : false);
		// Left unset when the document has no count, rather than defaulting to zero.
		if (document.getRepresentatives() != null) {
			signatures.setNumberOfRepresentatives(document.getRepresentatives().intValue());
		}
		signatures.setPledgerLPRepresentedOnTheBasisOfPowerOfAttorneyByFP(document.getLpAttorneyFpVerify() != null ? document.getLpAttorneyFpVerify().booleanValue() : false);
		signatures.setFutureOwnerRepresentedOnTheBasisOfLegalOrCourtAppointedGuardian(document.getFuGuardianVerify() != null ? document.getFuGuardianVerify().booleanValue() : false);
		signatures.setFutureOwnerRepresentedOnTheBasisOPowerOfAttorney(document.getFuAttorneyVerify() != null ? document.getFuAttorneyVerify().booleanValue() : false);
		signatures.setNumberOfRepresentativePersons(document.getNumberOfRepresentativePersons() != null ? document.getNumberOfRepresentativePersons().intValue() : null);
		// The document's count wins and the template is the fallback. For example, document null
		// and template 2 gives 2; if both are null the field stays unset.
		if (document.getBankRepresentatives() != null) {
			signatures.setBankRepresentatives(document.getBankRepresentatives().intValue());
		} else if (printingTemplateDefinition != null && printingTemplateDefinition.getBankRepresentatives() != null ) {
			signatures.setBankRepresentatives(printingTemplateDefinition.getBankRepresentatives().intValue());
		}
		// The owner's client category is translated through the CDM mapping table
		// "CBCOL_ClientCategory".
		signatures.setSegment(TemplateConverter.getCdmMappedValue("CBCOL_ClientCategory", document.getOwnerInDms().getClientCategory()));

		// Keys are processed in list order and each appends its own block. A section whose role
		// class matches several keys is converted once per matching key.
		for( Pair<Class<? extends PartnerRole>, String> entry : signatureKeys ) {
			String partnerRoleType = entry.getSecond();

			// A fresh converter per key, because roleType is fixed per instance and is stamped on
			// every signature in the block.
			ColmanSignatureToSignatureV2Converter signatureConverter = new ColmanSignatureToSignatureV2Converter(templateConverter, partnerRoleType, document);

			// Sorting a copy leaves the document's own collection in its original order.
			List<PrnSignature> colmanSignatures = new ArrayList<PrnSignature>(document.getPrnSignatureSections());
			Comparator<PrnSignature> signatureComparator;
			// An explicit role list takes precedence even for "AV" keys.
			if( partnerRolesList != null ) {
				signatureComparator = new PrnSignaturePartnerRoleListComparator(partnerRolesList);
			} else if( partnerRoleType.equals("AV") ) {
				signatureComparator = new PrnSignatureAvalComparator();
			} else {
				signatureComparator = new PrnSignatureComparator();
			}

			List<PrnSignature> currentSignatures = new ArrayList<PrnSignature>();

			for(PrnSignature colmanSignature : colmanSignatures) {
				// A null deleted flag counts as not deleted. Hibernate.getClass resolves a proxy
				// to the entity class, so the isAssignableFrom test checks the real role type.
				if( ( colmanSignature.getDeleted() == null || !colmanSignature.getDeleted() ) && entry.getFirst().isAssignableFrom(Hibernate.getClass(colmanSignature.getPartnerRole()))) {
					currentSignatures.add(colmanSignature);
				}
			}

			// Collections.sort is stable, so sections the comparator treats as equal keep their
			// collection order.
			Collections.sort(currentSignatures, signatureComparator);

			for(PrnSignature colmanSignature : currentSignatures) {


				// Each section adds the single Signature produced for it.
				signatures.getSignature().addAll(signatureConverter.convert(colmanSignature));


			}

		}

		return signatures;
	}

	@Override
	public Set<Signature> convert(PrnSignature colmanSignature) {

		Set<Signature> signatureSet = new HashSet<Signature>();

		convert(colmanSignature, signatureSet);

		return signatureSet;
	}


	@Override
	public void convert(PrnSignature colmanSignature, Set<Signature> signatureSet) {

		Partner partner = colmanSignature.getPartner();

		// The empty signature goes into the set first and is filled in afterwards by the private
		// convert.
		Signature signature = objectFactory.createSignature();
		signatureSet.add(signature);

		convert(colmanSignature, partner, signature);
	}

	private void convert(PrnSignature colmanSignature, Partner partner, Signature signature) {

		// The partner is reloaded through PartnerManager, and the argument is replaced by the
		// result.
		partner = partnerManager.findPartner(partner);

		signature.setRoleType(roleType);

		// A Person uses the person form. An Organization of party type "PE" with a linked person
		// also uses the person form, built from that person. Any other Organization uses the
		// organisation form. Any other partner type leaves the signature with only its role type.
		if (partner instanceof Person) {
			convertPersonSignature(colmanSignature, (Person)partner, signature);
		} else if (partner instanceof Organization && partner.getPartyType() != null && partner.getPartyType().equals("PE") && ((Organization)partner).getPerson() != null) {
			convertPersonSignature(colmanSignature, ((Organization)partner).getPerson(), signature);
		} else if (partner instanceof Organization) {
			convertOrganisationSignature(colmanSignature, (Organization)partner, signature);
		}

	}

	private void convertPersonSignature(PrnSignature colmanSignature, Person person, Signature signature) {
		// Evaluated as "CO" or (document present and not corporate). For example, role "AV" on a
		// corporate document gives the plain PersonSignature, while any role on a retail document
		// gives the detailed RepresentativeSignature. A null document with a non-"CO" role gives
		// the plain form.
		if ((roleType != null && roleType.equals("CO")) || document != null && !isCorporate(document)) {
			signature.setDetailedPerson(objectFactory.createRepresentativeSignature());
			convertRepresentativeSignature(colmanSignature, person, signature.getDetailedPerson());
		} else {
			signature.setPerson(objectFactory.createPersonSignature());
			convertRepresentativeSignature(colmanSignature, person, signature.getPerson());
		}

	}

	/**
	 * Case-insensitive match on "CORPORATE"; a missing owner or category counts as not corporate.
	 */
	protected final boolean isCorporate(InternalDocument document) {
		Partner owner = document.getOwnerInDms();
		if (owner != null) {
			String clientCategory = owner.getClientCategory();
			if (clientCategory != null) {
				return clientCategory.equalsIgnoreCase("CORPORATE");
			}
		}
		return false;
	}

	private void convertRepresentativeSignature(PrnSignature prnSignature, Person colmanPerson, PersonSignature personSignature) {

		// The person is reloaded again, because the representative path passes in a person that
		// was not loaded through findPartner.
		colmanPerson = (Person)partnerManager.findPartner(colmanPerson);

		// True only when a section is given and its flag is true. Representative calls pass null,
		// so they always get false.
		personSignature.setSpouseConsent(prnSignature != null && prnSignature.getSpouseConsent() != null && prnSignature.getSpouseConsent() ? true : false );
		personSignature.setAdditionalDegree(colmanPerson.getAdditionalDegree());
		personSignature.setDegree(colmanPerson.getDegree());
		personSignature.setForename(colmanPerson.getForename());
		personSignature.setSurname(colmanPerson.getSurname());
		personSignature.setGender(TemplateConverter.getCdmMappedValue("CBCOL_Gender", colmanPerson.getGender()));

		// Birth number, ID card and address apply only to the detailed form; the plain form stops
		// after the gender.
		if (personSignature instanceof RepresentativeSignature) {

			RepresentativeSignature representativeSignature = (RepresentativeSignature) personSignature;
			representativeSignature.setBirthNumberOrDate(colmanPerson.getPersonalId());

			// Expiry is judged against the batch manager's system date, not the wall clock.
			Date today = batchManager.getSystemDate();

			if (colmanPerson.getIdCards() != null) {

				for (IdCard idCard : colmanPerson.getIdCards()) {

					// First pass takes the first primary card that has no end date or whose end
					// date is strictly after today.
					if (idCard.getPrimary() != null && idCard.getPrimary() && (idCard.getValidUntil() == null || idCard.getValidUntil().after(today))) {
						representativeSignature.setIdNumberAndType(idCard.getCardNumber() + " " + idCard.getCardType());
						break;
					}

				}

				// Second pass, only if no primary card qualified, takes the first unexpired card
				// of any kind. A card ending exactly today counts as expired, and with no such
				// card the field stays null.
				if (representativeSignature.getIdNumberAndType() == null) {

					for (IdCard idCard : colmanPerson.getIdCards()) {

						if(idCard.getValidUntil() != null && !idCard.getValidUntil().after(today)) {
							continue;
						}

						representativeSignature.setIdNumberAndType(idCard.getCardNumber() + " " + idCard.getCardType());
						break;
					}
				}
			}

			if (colmanPerson.getContacts() != null) {

				for (Contact contact : colmanPerson.getContacts()) {

					if (contact instanceof PostalAddress) {

						PostalAddress postalAddress = (PostalAddress)contact;

						// Only the first postal address of type "perm" is used; the return below
						// ends the method, so later addresses are ignored.
						if (postalAddress.getAddressType() != null && postalAddress.getAddressType().equals("perm")) {

							String address = postalAddress.getContactContent();
							// The text after the first colon is trimmed and used. Content without
							// a colon is used whole and untrimmed.
							String[] addressSplit = address.split(":", 2);

							if (addressSplit.length > 1) {

								address = addressSplit[1].trim();

								// Worked example: "Prague 12000" becomes "Prague, 120 00". The
								// comma goes in before the space at length-6, and the second
								// insert index, computed from the original length, lands between
								// the third and fourth digits.
								if (address.matches(".*\\ \\d{5}$")) { //pokud retezec konci mezerou a peti cislicemi, vloz pred PSC carku a do PSC mezeru
									address = new StringBuilder(address).insert(address.length()-6, ",").insert(address.length()-1, " ").toString();
								}
							}

							representativeSignature.setPermanentAddress(address);

							return; // done

						}
					}
				}
			}
		}
	}

	private void convertOrganisationSignature(PrnSignature colmanSignature, Organization partner, Signature signature) {

		signature.setOrganisation(objectFactory.createOrganisationSignature());
		signature.getOrganisation().setLcdNote(colmanSignature.getNote());
		signature.getOrganisation().setName(partner.getUnifiedName());
		// Legal form is translated through the CDM table "CBCOL_CompanyLegalForm".
		signature.getOrganisation().setLegalForm(TemplateConverter.getCdmMappedValue("CBCOL_CompanyLegalForm", partner.getLegalForm()));
		signature.getOrganisation().setRegistrationDate(ConverterUtil.toXMLGregorianCalendar(partner.getRegistrationDate()));

		signature.getOrganisation().setRegistrationNumber(partner.getRegistrationNumber());
		// The "perm" address is chosen and converted by the partner-role converter, with the
		// partner's cluid passed along.
		signature.getOrganisation().setPermanentAddress(partnerRoleConverter.convertAddress(partnerRoleConverter.getMatchingAddress("perm", partner), partner.getCluid()));

		// A missing registry adds a warning keyed by cluid instead of failing the conversion.
		if (partner.getRegistry() != null) {
			LegalOrgRegistryRecord legalOrgRegistryRecord = partnerObjectFactory.createLegalOrgRegistryRecord();
			partnerRoleConverter.convertLegalOrgRegistryRecord(partner, partner.getRegistry(), legalOrgRegistryRecord);
			signature.getOrganisation().setLegalOrgRegistryRecord(legalOrgRegistryRecord);
		} else {
			templateConverter.addWarning("cscollateral/legalOrgRegistryRecordMissingWarning", partner.getCluid());
		}

		// With no declared count, any representative fails; with a count, more representatives
		// than the count fails. For example, count 2 with 3 representatives throws, while count 2
		// with 1 passes.
		if( (colmanSignature.getRepresentativesCount() == null && colmanSignature.getCompanyRepresentatives().size() > 0 ) || (colmanSignature.getRepresentativesCount() != null && colmanSignature.getCompanyRepresentatives().size() > colmanSignature.getRepresentativesCount().intValue() ) ) {
			throw new ValidationException("cscollateral/moreCompanyRepresentativesThanRepresentativesCount",false);
		}

		// With no declared count (and therefore, after the check above, no representatives), the
		// organisation gets no representative entries.
		if (colmanSignature.getRepresentativesCount() != null) {

			int i = 0;

			for ( CompanyRepresentative companyRepresentative : colmanSignature.getCompanyRepresentatives() ) {
				OrganisationRepesentative organizationRepresentative = objectFactory.createOrganisationRepesentative();
				organizationRepresentative.setCompanyRepresentativeType(companyRepresentative.getCompanyRepresentativeType());

				RepresentativeSignature representativeSignature = objectFactory.createRepresentativeSignature();

				// The representative's partner is unwrapped from its holder, so the instanceof
				// test sees the concrete type.
				Partner companyRepresentativePartner = TemplateConverter.getImplementation((BusinessEntityHolder) companyRepresentative.getPartner());

				// A non-person representative throws partway through the loop, after earlier
				// representatives have already been added to this signature.
				if( companyRepresentativePartner instanceof Person ) {
					// Passing null makes spouse consent false for representatives.
					convertRepresentativeSignature(null, (Person) companyRepresentativePartner, representativeSignature);
					organizationRepresentative.setPerson(representativeSignature);
					signature.getOrganisation().getRepresentative().add(organizationRepresentative);

					i++;
				} else
					throw new ValidationException("cscollateral/companyRepresentativeMustBePerson",false);
			}

			// fill the remaining slots up to the representatives count with empty representatives
			for ( ; i < colmanSignature.getRepresentativesCount().intValue(); i++ ) {
				// For example, a count of 3 with one real representative adds two empty
				// placeholder entries.
				OrganisationRepesentative organizationRepresentative = objectFactory.createOrganisationRepesentative();
				signature.getOrganisation().getRepresentative().add(organizationRepresentative);
			}
		}
	}


	/**
	 * Default ordering, used when no role list is given and the role type is not "AV"; the inner
	 * comparator is wrapped in NullAwareComparator.
	 */
	private static class PrnSignatureComparator extends NullAwareComparator<PrnSignature> {


		public PrnSignatureComparator() {
			super(new PrnSignatureInnerComparator());
		}

	}

	private static class PrnSignatureInnerComparator implements Comparator<PrnSignature> {

		/**
		 * Primary key: partner roles ordered by cluid.
		 */
		private PartnerRoleComparatorByCluid partnerRoleComparator = new PartnerRoleComparatorByCluid();



		@Override
		public int compare(PrnSignature o1, PrnSignature o2) {

			PartnerRole pr1 = o1.getPartnerRole();
			PartnerRole pr2 = o2.getPartnerRole();

			// Roles are unwrapped from their holders before comparison.
			pr1 = TemplateConverter.getImplementation((BusinessEntityHolder) pr1);
			pr2 = TemplateConverter.getImplementation((BusinessEntityHolder) pr2);

			int c = partnerRoleComparator.compare(pr1, pr2);
			if( c != 0 )
				return c;

			Partner p1 = o1.getPartner();
			Partner p2 = o2.getPartner();

			p1 = TemplateConverter.getImplementation((BusinessEntityHolder) p1);
			p2 = TemplateConverter.getImplementation((BusinessEntityHolder) p2);

			// Tie-break within the same role: a section signed by the role's own partner sorts
			// before one signed by anyone else. Otherwise 0 is returned and the stable sort keeps
			// the collection order.
			boolean p1IsPartner = p1 != null && pr1.getPartner() != null && p1.equals(pr1.getPartner());
			boolean p2IsPartner = p2 != null && pr2.getPartner() != null && p2.equals(pr2.getPartner());
			if( p1IsPartner && ! p2IsPartner )
				return -1;
			if( ! p1IsPartner && p2IsPartner )
				return 1;

			return 0;
		}

	}

	private static class PrnSignatureAvalComparator extends NullAwareComparator<PrnSignature> {

		public PrnSignatureAvalComparator() {
			super(new PrnSignatureAvalInnerComparator());
		}

	}

	private static class PrnSignatureAvalInnerComparator implements Comparator<PrnSignature> {

		/**
		 * Avals are ordered by their sequence number through a null-aware wrapper.
		 */
		private Comparator<BoeAval> boeAvalComparator = new NullAwareComparator<BoeAval>(new BoeAvalComparatorBySeqOfAval());

		@Override
		public int compare(PrnSignature o1, PrnSignature o2) {

			PartnerRole pr1 = o1.getPartnerRole();
			PartnerRole pr2 = o2.getPartnerRole();

			pr1 = TemplateConverter.getImplementation((BusinessEntityHolder) pr1);
			pr2 = TemplateConverter.getImplementation((BusinessEntityHolder) pr2);

			// Roles that are not BoeAval are passed to the aval comparator as null.
			if( pr1 instanceof BoeAval == false )
				pr1 = null;
			if( pr2 instanceof BoeAval == false )
				pr2 = null;

			int c = boeAvalComparator.compare((BoeAval)pr1, (BoeAval)pr2);
			if( c != 0 )
				return c;

			Partner p1 = o1.getPartner();
			Partner p2 = o2.getPartner();

			p1 = TemplateConverter.getImplementation((BusinessEntityHolder) p1);
			p2 = TemplateConverter.getImplementation((BusinessEntityHolder) p2);

			// Same tie-break as the default comparator: the role's own partner comes first.
			boolean p1IsPartner = p1 != null && pr1.getPartner() != null && p1.equals(pr1.getPartner());
			boolean p2IsPartner = p2 != null && pr2.getPartner() != null && p2.equals(pr2.getPartner());
			if( p1IsPartner && ! p2IsPartner )
				return -1;
			if( ! p1IsPartner && p2IsPartner )
				return 1;

			return 0;
		}

	}

	private static class PrnSignaturePartnerRoleListComparator extends NullAwareComparator<PrnSignature> {

		public PrnSignaturePartnerRoleListComparator(List<PartnerRole> partnerRoleList) {
			super(new PrnSignaturePartnerRoleListInnerComparator(partnerRoleList));
		}

	}

	private static class PrnSignaturePartnerRoleListInnerComparator implements Comparator<PrnSignature> {

		/**
		 * The position in this list sets the print order.
		 */
		private final List<PartnerRole> partnerRoleList;

		public PrnSignaturePartnerRoleListInnerComparator(List<PartnerRole> partnerRoleList) {
			this.partnerRoleList = partnerRoleList;
		}

		@Override
		public int compare(PrnSignature o1, PrnSignature o2) {

			Partner p1 = o1.getPartner();
			Partner p2 = o2.getPartner();

			p1 = TemplateConverter.getImplementation((BusinessEntityHolder) p1);
			p2 = TemplateConverter.getImplementation((BusinessEntityHolder) p2);

			Integer i1 = getOrderOfPartner(p1);
			Integer i2 = getOrderOfPartner(p2);

			// Both positions are Integers, so two partners not found in the list (both MAX_VALUE)
			// compare equal and keep their order.
			return i1.compareTo(i2);
		}


		// partner of the role sorts before its SJM partner; unknown partners go last
		private Integer getOrderOfPartner(Partner p) {

			// A null partner sorts after every listed one.
			if( p == null )
				return Integer.MAX_VALUE;

			// For example, the partner of role 0 gets 0, its SJM partner gets 1, and the partner
			// of role 1 gets 2; the first matching role wins.
			for( int i = 0 ; i < partnerRoleList.size() ; i++ ) {
				PartnerRole partnerRole = partnerRoleList.get(i);
				if( partnerRole.getPartner() != null && partnerRole.getPartner().equals(p) )
					return i*2;
				if( partnerRole.getSjmPartner() != null && partnerRole.getSjmPartner().equals(p) )
					return i*2+1;
			}
			// Partners in no listed role share the last position.
			return Integer.MAX_VALUE;
		}
	}
}
