/*
 * Builds the printable signature blocks of a document from its stored signature records. The
 * static convertSignatures entry point walks a list of (role class, role type) keys, picks for
 * each key the document's undeleted signature records whose partner role has a matching class,
 * sorts them and hands each to a converter instance bound to that role type. Each instance reloads
 * the signing partner through PartnerManager and fills one Signature as a person, a detailed
 * representative or an organisation with its representatives. The three nested comparators set the
 * print order: by an explicit partner role list, by aval sequence for role type "AV", or by
 * partner role otherwise.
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
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.LegalOrgRegistryRecord;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.signature.ObjectFactory;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.signature.OrganisationRepesentative;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.signature.PersonSignature;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.signature.RepresentativeSignature;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.signature.Signature;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.signature.Signatures;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.BoeAvalComparatorBySeqOfAval;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.NullAwareComparator;
import cz.talberia.colmanejb.util.PartnerRoleComparatorByCluid;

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
 * Registered as the converter from one PrnSignature to a Set of Signature; through
 * convert(PrnSignature) that set always holds exactly one element.
 */
@ModelConverter(sourceClass = PrnSignature.class, destinationClass = Set.class)
public class ColmanSignatureToSignatureConverter extends AbstractConverter implements InterfaceConverter<PrnSignature, Set<Signature>> {
    /** A new object factory */
    private static ObjectFactory objectFactory = new ObjectFactory();

    /**
     * Used only to create the legal registry record of organisation signatures.
     */
    private cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.ObjectFactory partnerObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.ObjectFactory();

    /**
     * Looked up through EJBHelper when each instance is created; every partner is reloaded through
     * it before its fields are read.
     */
    private PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);

    /**
     * Supplies the system date against which identity card validity is checked.
     */
    private CSBatchManager batchManager = EJBHelper.getInstance().getEjb(CSBatchManager.class);

    private final TemplateConverter templateConverter;

    /**
     * Copied into every Signature this instance produces; the value "CO" also forces the detailed
     * representative form for persons.
     */
    private final String roleType;

    /**
     * Its owner's client category decides between the detailed and the plain person form.
     */
    private final InternalDocument document;

    private final ColmanPartnerRoleToPartnerConverter partnerRoleConverter;

    public ColmanSignatureToSignatureConverter(final TemplateConverter templateConverter, final String roleType, InternalDocument document) {
        this.templateConverter = templateConverter;
        this.roleType = roleType;
        this.document = document;

        this.partnerRoleConverter = new ColmanPartnerRoleToPartnerConverter(templateConverter);
    }

    /**
     * Passes no partner role list, so the ordering falls back to the choice by role type.
     */
    public static Signatures convertSignatures(final TemplateConverter templateConverter, InternalDocument document,
            PrintingTemplateDefinition printingTemplateDefinition,
            List<Pair<Class<? extends PartnerRole>, String>> signatureKeys) {
        return convertSignatures(templateConverter, document, printingTemplateDefinition, signatureKeys, null);
    }

    /**
     * Clears the flag that convertSignatures sets on the document.
     */
    public static void resetSignatures(InternalDocument document) {
        document.setHasSignatures(false);
    }

    /**
     * @param signatureKeys
     *            - the second value sets roleType value
     */
    public static Signatures convertSignatures(final TemplateConverter templateConverter, InternalDocument document,
            PrintingTemplateDefinition printingTemplateDefinition,
            List<Pair<Class<? extends PartnerRole>, String>> signatureKeys, List<PartnerRole> partnerRolesList) {

        Signatures signatures = objectFactory.createSignatures();

        // Set as soon as conversion starts, even when no record matches any key.
        document.setHasSignatures(true);

        signatures.setBankRepresentatives(document.getBankRepresentatives());
        // The segment is the owner's client category mapped through the "CBCOL_ClientCategory"
        // code list, so the document must have an owner here.
        signatures.setSegment(TemplateConverter.getCdmMappedValue("CBCOL_ClientCategory",
                document.getOwnerInDms().getClientCategory()));

        // Keys are handled in list order and their blocks are appended one after another; a record
        // whose role matches more than one key is emitted once per matching key.
        for (Pair<Class<? extends PartnerRole>, String> entry : signatureKeys) {
            String partnerRoleType = entry.getSecond();
            // A fresh converter per key, because the role type is fixed in the instance and
            // written into each signature.
            ColmanSignatureToSignatureConverter signatureConverter = new ColmanSignatureToSignatureConverter(templateConverter,
                    partnerRoleType, document);
            List<PrnSignature> colmanSignatures = new ArrayList<>(document.getPrnSignatureSections());

            Comparator<PrnSignature> signatureComparator;

            // An explicit role list wins over the role type; for example, with a list given, even
            // "AV" signatures are ordered by that list, not by aval sequence.
            if (partnerRolesList != null) {
                signatureComparator = new PrnSignaturePartnerRoleListComparator(partnerRolesList);
            } else if (partnerRoleType.equals("AV")) {
                signatureComparator = new PrnSignatureAvalComparator();
            } else {
                signatureComparator = new PrnSignatureComparator();
            }

            List<PrnSignature> currentSignatures = new ArrayList<>();

            for (PrnSignature colmanSignature : colmanSignatures) {
                // A null deleted flag counts as not deleted. Hibernate.getClass resolves a proxied
                // partner role to its real class, so the assignability check against the key's
                // role class sees the entity type and not the proxy type.
                if ((colmanSignature.getDeleted() == null || !colmanSignature.getDeleted())
                        && entry.getFirst().isAssignableFrom(Hibernate.getClass(colmanSignature.getPartnerRole()))) {
                    currentSignatures.add(colmanSignature);
                }
            }

            // Collections.sort is stable, so records the comparator ranks equal keep the order of
            // the document's signature sections.
            Collections.sort(currentSignatures, signatureComparator);
            for (PrnSignature colmanSignature : currentSignatures) {
                signatures.getSignature().addAll(signatureConverter.convert(colmanSignature));
            }
        }

        return signatures;
    }

    @Override
    public Set<Signature> convert(final PrnSignature colmanSignature) {
        // A new set per call; the one-argument form exists for callers that want a single record's
        // result on its own.
        Set<Signature> signatureSet = new HashSet<Signature>();

        convert(colmanSignature, signatureSet);

        return signatureSet;
    }

    @Override
    public void convert(final PrnSignature colmanSignature, Set<Signature> signatureSet) {
        Partner partner = colmanSignature.getPartner();

        Signature signature = objectFactory.createSignature();
        // The signature is added before it is filled and is filled in place, so the set holds the
        // completed instance.
        signatureSet.add(signature);
        this.convert(colmanSignature, partner, signature);
    }

    private void convert(final PrnSignature colmanSignature, Partner partner, Signature signature) {

        // The partner is reloaded first so that the instanceof checks and the field reads below
        // work on the full partner.
        partner = this.partnerManager.findPartner(partner);

        signature.setRoleType(this.roleType);
        // Organisations of party type "PE" that have a linked person are printed as that person.
        // Any other organisation gets the organisation block; a partner that is neither kind
        // leaves the signature with only its role type.
        if (partner instanceof Person) {
            convertPersonSignature(colmanSignature, (Person) partner, signature);
        } else if (partner instanceof Organization && partner.getPartyType() != null && partner.getPartyType().equals("PE")
                && ((Organization) partner).getPerson() != null) {
            convertPersonSignature(colmanSignature, ((Organization) partner).getPerson(), signature);
        } else if (partner instanceof Organization) {
            convertOrganisationSignature(colmanSignature, (Organization) partner, signature);
        }

    }

    private void convertPersonSignature(final PrnSignature colmanSignature, final Person person, final Signature signature) {
        // Reads as ("CO" role) or (document present and not corporate). For example, role "AV" on
        // a document whose owner category is "corporate" falls to the plain form, while role "CO"
        // always gets the detailed one.
        if (this.roleType != null && this.roleType.equals("CO") || this.document != null
                && !this.isCorporate(this.document)) {
            RepresentativeSignature detailedPersonSignature = objectFactory.createRepresentativeSignature();
            signature.setDetailedPerson(detailedPersonSignature);
            // RepresentativeSignature is passed where a PersonSignature is expected, so the shared
            // method fills both the common fields and the detailed ones.
            convertRepresentativeSignature(colmanSignature, person, signature.getDetailedPerson());
        } else {
            PersonSignature personSignature = objectFactory.createPersonSignature();
            signature.setPerson(personSignature);
            convertRepresentativeSignature(colmanSignature, person, signature.getPerson());
        }
    }


    /**
     * False when there is no owner or no category; the comparison ignores case, so "Corporate"
     * also counts.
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

    private void convertRepresentativeSignature(final PrnSignature prnSignature, final Person colmanPerson, PersonSignature personSignature) {

        // Reloaded again, since company representatives arrive here straight from the
        // representative record without going through convert.
        Person loadedPerson = (Person) this.partnerManager.findPartner(colmanPerson);

        // True only for an explicit TRUE flag; company representatives are passed a null record,
        // so their consent is always false.
        personSignature.setSpouseConsent(prnSignature != null && prnSignature.getSpouseConsent() != null && prnSignature.getSpouseConsent());
        personSignature.setAdditionalDegree(loadedPerson.getAdditionalDegree());
        personSignature.setDegree(loadedPerson.getDegree());
        personSignature.setForename(loadedPerson.getForename());
        personSignature.setSurname(loadedPerson.getSurname());
        personSignature.setGender(TemplateConverter.getCdmMappedValue("CBCOL_Gender", loadedPerson.getGender()));

        // Only the detailed form gets personal id, identity card and permanent address.
        if (personSignature instanceof RepresentativeSignature) {
            RepresentativeSignature representativeSignature = (RepresentativeSignature) personSignature;

            representativeSignature.setBirthNumberOrDate(loadedPerson.getPersonalId());

            Date today = this.batchManager.getSystemDate();
            // First pass: the first primary card that has no end date or ends after the system
            // date; a card ending exactly today is already expired.
            for (IdCard idCard : loadedPerson.getIdCards()) {
                if (idCard.getPrimary() != null && idCard.getPrimary()
                        && (idCard.getValidUntil() == null || idCard.getValidUntil().after(today))) {
                    representativeSignature.setIdNumberAndType(idCard.getCardNumber() + " " + idCard.getCardType());
                    break;
                }
            }
            // Second pass, only when no primary card qualified: the first valid card of any kind.
            // If none is valid the field stays unset. The text is number, a space, then type.
            if (representativeSignature.getIdNumberAndType() == null) {
                for (IdCard idCard : loadedPerson.getIdCards()) {
                    if (idCard.getValidUntil() == null || idCard.getValidUntil().after(today)) {
                        representativeSignature.setIdNumberAndType(idCard.getCardNumber() + " " + idCard.getCardType());
                        break;
                    }
                }
            }

            // The first postal address of type "perm" wins, and the method returns right after it,
            // so later permanent addresses are ignored.
            for (Contact contact : loadedPerson.getContacts()) {
                if (contact instanceof PostalAddress) {
                    PostalAddress postalAddress = (PostalAddress) contact;
                    if (postalAddress.getAddressType() != null && postalAddress.getAddressType().equals("perm")) {
                        String address = postalAddress.getContactContent();
                        // Only the part after the first colon is kept; content without a colon is
                        // printed unchanged and skips the postcode formatting.
                        String[] addressSplit = address.split(":", 2);
                        if (addressSplit.length > 1) {
                            address = addressSplit[1].trim();
                            // A trailing space plus five digits is reformatted using the old
                            // length L. The comma goes at L-6, where the space is, and the space
                            // goes at L-1 of the lengthened text. For example "Town 12345" (L=10)
                            // becomes "Town, 12345" and then "Town, 123 45".
                            if (address.matches(".*\\ \\d{5}$")) {
                                address = new StringBuilder(address).insert(address.length() - 6, ",").insert(address.length() - 1, " ")
                                        .toString();
                            }
                        }
                        representativeSignature.setPermanentAddress(address);
                        return;
                    }
                }
            }

        }

        // Also reached for plain person signatures and when no permanent address exists, which
        // leaves the address unset.
        return;
    }

    private void convertOrganisationSignature(final PrnSignature colmanSignature, final Organization partner, Signature signature) {
        signature.setOrganisation(objectFactory.createOrganisationSignature());

        signature.getOrganisation().setLcdNote(colmanSignature.getNote());
        signature.getOrganisation().setName(partner.getUnifiedName());
        signature.getOrganisation().setLegalForm(
                TemplateConverter.getCdmMappedValue("CBCOL_CompanyLegalForm", partner.getLegalForm()));
        signature.getOrganisation().setRegistrationDate(ConverterUtil.toXMLGregorianCalendar(partner.getRegistrationDate()));
        signature.getOrganisation().setRegistrationNumber(partner.getRegistrationNumber());
        // The address is built by the partner role converter from the organisation's "perm"
        // address.
        signature.getOrganisation().setPermanentAddress(this.partnerRoleConverter.convertAddress("perm", partner));

        if (partner.getRegistry() != null) {
            LegalOrgRegistryRecord legalOrgRegistryRecord = this.partnerObjectFactory.createLegalOrgRegistryRecord();
            this.partnerRoleConverter.convertLegalOrgRegistryRecord(partner, partner.getRegistry(), legalOrgRegistryRecord);
            signature.getOrganisation().setLegalOrgRegistryRecord(legalOrgRegistryRecord);
        } else {
            // A missing registry does not stop printing; it only adds a warning keyed by the
            // partner's cluid.
            templateConverter.addWarning("cscollateral/legalOrgRegistryRecordMissingWarning", partner.getCluid());
        }

        // Representatives without a count, or more representatives than the count, abort the whole
        // conversion. For example, count 2 with 3 representatives fails, and count 2 with 2
        // passes.
        if ((colmanSignature.getRepresentativesCount() == null && colmanSignature.getCompanyRepresentatives().size() > 0)
                || (colmanSignature.getRepresentativesCount() != null && colmanSignature.getCompanyRepresentatives().size() > colmanSignature
                .getRepresentativesCount().intValue())) {
            throw new ValidationException("cscollateral/moreCompanyRepresentativesThanRepresentativesCount", false, new Object[0]);
        }
        // With no count (and so, after the check above, no representatives) the organisation gets
        // no representative entries at all.
        if (colmanSignature.getRepresentativesCount() != null) {
            int i = 0;
            for (CompanyRepresentative companyRepresentative : colmanSignature.getCompanyRepresentatives()) {
                OrganisationRepesentative organisationRepesentative = objectFactory.createOrganisationRepesentative();
                organisationRepesentative.setCompanyRepresentativeType(companyRepresentative.getCompanyRepresentativeType());
                RepresentativeSignature detailedPersonSignature = objectFactory.createRepresentativeSignature();

                // The representative's partner is resolved to its real implementation so that the
                // Person check works on a proxied partner.
                Partner companyRepresentativePartner = TemplateConverter.getImplementation(companyRepresentative.getPartner());

                if (companyRepresentativePartner instanceof Person) {
                    this.convertRepresentativeSignature(null, (Person) companyRepresentativePartner, detailedPersonSignature);
                    organisationRepesentative.setPerson(detailedPersonSignature);
                    signature.getOrganisation().getRepresentative().add(organisationRepesentative);
                    // Counts filled entries; since any non-person throws, it ends equal to the
                    // number of representatives.
                    i++;
                } else {
                    throw new ValidationException("cscollateral/companyRepresentativeMustBePerson", false, new Object[0]);
                }
            }
            // Pads with empty entries up to the count, so the printout has blank representative
            // blocks to fill by hand. For example, count 3 with one representative gives one
            // filled entry and two empty ones.
            for (; i < colmanSignature.getRepresentativesCount().intValue(); i++) {
                OrganisationRepesentative organisationRepesentative = objectFactory.createOrganisationRepesentative();
                signature.getOrganisation().getRepresentative().add(organisationRepesentative);
            }
        }

    }

    /**
     * Default ordering: NullAwareComparator wraps the inner comparator, which does the actual
     * comparison.
     */
    private static class PrnSignatureComparator extends NullAwareComparator<PrnSignature> {
        public PrnSignatureComparator() {
            super(new PrnSignatureInnerComparator());
        }
    }

    private static class PrnSignatureInnerComparator implements Comparator<PrnSignature> {

        /**
         * Primary key of the default order, applied to the unproxied partner roles.
         */
        private PartnerRoleComparatorByCluid partnerRoleComparator = new PartnerRoleComparatorByCluid();

        @Override
        public int compare(final PrnSignature o1, final PrnSignature o2) {

            PartnerRole pr1 = o1.getPartnerRole();
            PartnerRole pr2 = o2.getPartnerRole();

            /**
             * Set the real implementation of the objects
             */
            pr1 = TemplateConverter.getImplementation(pr1);
            pr2 = TemplateConverter.getImplementation(pr2);

            int c = this.partnerRoleComparator.compare(pr1, pr2);

            if (c != 0) {
                return c;
            }

            Partner p1 = o1.getPartner();
            Partner p2 = o2.getPartner();

            p1 = TemplateConverter.getImplementation(p1);
            p2 = TemplateConverter.getImplementation(p2);

            // Tie-break within the same role: a record signed by the role's own partner sorts
            // before one signed by another partner of that role. If both or neither are, they stay
            // equal.
            boolean p1IsPartner = (p1 != null) && (pr1.getPartner() != null) && p1.equals(pr1.getPartner());
            boolean p2IsPartner = (p2 != null) && (pr2.getPartner() != null) && p2.equals(pr2.getPartner());

            if (p1IsPartner && !p2IsPartner) {
                return -1;
            }
            if (!p1IsPartner && p2IsPartner) {
                return 1;
            }

            return 0;
        }
    }

    /**
     * Ordering used for role type "AV" when no explicit role list is given.
     */
    private static class PrnSignatureAvalComparator extends NullAwareComparator<PrnSignature> {
        public PrnSignatureAvalComparator() {
            super(new PrnSignatureAvalInnerComparator());
        }
    }

    private static class PrnSignatureAvalInnerComparator implements Comparator<PrnSignature> {

        /**
         * Compares avals by their aval sequence, with the null-aware wrapper taking the roles
         * cleared below.
         */
        private Comparator<BoeAval> boeAvalComparator = new NullAwareComparator<BoeAval>(new BoeAvalComparatorBySeqOfAval());

        @Override
        public int compare(final PrnSignature o1, final PrnSignature o2) {

            PartnerRole pr1 = o1.getPartnerRole();
            PartnerRole pr2 = o2.getPartnerRole();

            /**
             * Set the real implementation of the objects
             */
            pr1 = TemplateConverter.getImplementation(pr1);
            pr2 = TemplateConverter.getImplementation(pr2);

            // Roles that are not BoeAval are passed on as null, leaving their placement to the
            // null-aware aval comparator.
            if (!(pr1 instanceof BoeAval)) {
                pr1 = null;
            }
            if (!(pr2 instanceof BoeAval)) {
                pr2 = null;
            }

            int c = this.boeAvalComparator.compare((BoeAval) pr1, (BoeAval) pr2);

            if (c != 0) {
                return c;
            }

            Partner p1 = o1.getPartner();
            Partner p2 = o2.getPartner();

            p1 = TemplateConverter.getImplementation(p1);
            p2 = TemplateConverter.getImplementation(p2);

            // Same tie-break as the default order: the role's own partner first.
            boolean p1IsPartner = (p1 != null) && (pr1.getPartner() != null) && p1.equals(pr1.getPartner());
            boolean p2IsPartner = (p2 != null) && (pr2.getPartner() != null) && p2.equals(pr2.getPartner());

            if (p1IsPartner && !p2IsPartner) {
                return -1;
            }
            if (!p1IsPartner && p2IsPartner) {
                return 1;
            }

            return 0;
        }
    }

    /**
     * Ordering used whenever convertSignatures is given an explicit partner role list.
     */
    private static class PrnSignaturePartnerRoleListComparator extends NullAwareComparator<PrnSignature> {
        public PrnSignaturePartnerRoleListComparator(List<PartnerRole> partnerRoleList) {
            super(new PrnSignaturePartnerRoleListInnerComparator(partnerRoleList));
        }
    }

    private static class PrnSignaturePartnerRoleListInnerComparator implements Comparator<PrnSignature> {

        /**
         * Its order defines the print order; it is used as given and never changed here.
         */
        private final List<PartnerRole> partnerRoleList;

        public PrnSignaturePartnerRoleListInnerComparator(List<PartnerRole> partnerRoleList) {
            this.partnerRoleList = partnerRoleList;
        }

        @Override
        public int compare(final PrnSignature o1, final PrnSignature o2) {
            // Only the signing partners are compared; partner roles play no part in this order.
            Partner p1 = o1.getPartner();
            Partner p2 = o2.getPartner();

            p1 = TemplateConverter.getImplementation(p1);
            p2 = TemplateConverter.getImplementation(p2);

            Integer i1 = getOrderOfPartner(p1);
            Integer i2 = getOrderOfPartner(p2);

            // Partners found nowhere in the list share Integer.MAX_VALUE, so they compare equal,
            // sort after all listed ones and keep their original order.
            return i1.compareTo(i2);
        }

        /**
         * finds partner or SJM partner in partnerRoleList and returns its order derived from the index in the partnerRole list (if no
         * PartnerRole containing partner or SJM partner can be found, returns Integer.MAX_VALUE)
         * 
         * @param p
         * @return 2 * index for a partner, 2 * index + 1 for an SJM partner, or Integer.MAX_VALUE if p is not in partnerRoleList
         */
        private Integer getOrderOfPartner(Partner p) {
            if (p == null) {
                return Integer.MAX_VALUE;
            }
            // Scans from the start, so a partner appearing in several roles takes its first
            // position. For example, with roles [(partner X, SJM Y), (partner Z)], X gets 0, Y
            // gets 1 and Z gets 2.
            for (int i = 0; i < this.partnerRoleList.size(); i++) {
                PartnerRole pr = this.partnerRoleList.get(i);
                if (pr.getPartner() != null && pr.getPartner().equals(p)) {
                    return 2 * i;
                }
                if (pr.getSjmPartner() != null && pr.getSjmPartner().equals(p)) {
                    // SJM partner is ordered right after the partner on the same index
                    return 2 * i + 1;
                }
            }
            return Integer.MAX_VALUE;
        }
    }
}
