/*
 * Builds and stores the human-readable description texts of collateral-domain entities:
 * collaterals, loans, assets and asset items, insurances, property certificates, partner roles,
 * cadastre share owners, contacts and receivable accounts. Most calculate methods either assemble
 * text here or delegate to a type-specific description manager, cap the result at 2000 characters,
 * and then ask the partner-role manager to refresh partner-role descriptions tied to that entity.
 * getDescription only reads texts that were already stored, choosing a field per entity type. The
 * debtor-summary methods collect main-debtor and co-borrower names from CollateralManager, remove
 * duplicates and store a separate 4000-character summary.
 */
package cz.talberia.colmanejb.description;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.PortfolioGurantee;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colman.model.collateralsandassets.other.OtherAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerOrganization;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerPerson;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreRealEstateShareOwner;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnitSharedItemsImp;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableBankAccount;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Contact;
import cz.talberia.colman.model.partner.Email;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.PhoneNumber;
import cz.talberia.colman.model.partner.PostalAddress;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.description.AssetDescriptionManager;
import cz.talberia.colmanapi.description.AssetItemDescriptionManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.description.DescriptionManagerHelper;
import cz.talberia.colmanapi.description.InsuranceDescriptionManager;
import cz.talberia.colmanapi.description.PartnerRoleDescriptionManager;
import cz.talberia.colmanapi.description.RealEstateDescriptionManager;
import cz.talberia.colmanapi.description.RealEstateShareDescriptionManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.asset.CollateralAssetBatchHelper;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;

/**
 * Stateless bean that changes the passed entities in place; most calculate methods return nothing
 * and leave the result in a description field. No shown field holds per-call state; the debtor
 * summaries pass their duplicate-check set as a method argument.
 */
@Stateless
public class DescriptionManagerBean extends AbstractManager implements DescriptionManager {

    /**
     * Gives Czech display names for code-list values, keyed by code-list name such as
     * CBCOL_LogicalProduct or CBCOL_PhoneType.
     */
    @EJB
    private DescriptionManagerHelper descriptionManagerHelper;
    @EJB
    private AssetDescriptionManager assetDescription;
    @EJB
    private AssetItemDescriptionManager assetItemDescription;
    @EJB
    private RealEstateDescriptionManager realEstateDescription;
    @EJB
    private RealEstateShareDescriptionManager realEstateShareDescription;
    @EJB
    private InsuranceDescriptionManager insuranceDescription;
    @EJB
    private PartnerRoleDescriptionManager partnerRoleDescription;
    /**
     * Supplies the sets of main-debtor and borrower descriptions that the debtor-summary methods
     * join.
     */
    @EJB
    private CollateralManager collateralManagerBean;

    /**
     * Joins parts of descriptions; the debtor summaries also append it after each entry and then
     * cut the final one off.
     */
    private static final String SEPARATOR = ", ";
    private static final String CBCOL_POSTALADDRESSTYPE = "CBCOL_PostalAddressType";
    private static final String CBCOL_COUNTRY = "CBCOL_Country";
    private static final String COUNTRY_CZ = "CZ";
    /**
     * Limit applied by truncate to most stored descriptions; the debtor summaries use a separate
     * limit of 4000.
     */
    public static final int MAX_STRING_LENGTH_VARCHAR2 = 2000;

    /**
     * Keeps at most the first 2000 characters; StringUtils.left returns null for null, so a
     * missing description stays null. A 2500-character text is cut to its first 2000 characters.
     */
    private String truncate(String text) {
        return StringUtils.left(text, MAX_STRING_LENGTH_VARCHAR2);
    }

    @Override
    public void calculateDescriptionWithoutAssetCalc(Collateral collateral) {
        calculateDescription(collateral, false);
    }

    @Override
    public void calculateDescription(Collateral collateral) {
        calculateDescription(collateral, true);
    }

    /**
     * The Id and agreement-number part is appended first, then the lazy asset is loaded, then the
     * asset text is appended. With withAssetCalc false the asset's stored description is reused as
     * it is, without recalculation.
     */
    private void calculateDescription(Collateral collateral, boolean withAssetCalc) {
        StringBuffer sb = new StringBuffer("Id: ");
        sb.append(DescriptionManagerHelperBean.getValue(collateral.getCollateralID())).append(DescriptionManagerHelperBean.getValue(" (", collateral.getAgreementNumber(), ") ")).append(SEPARATOR);

        // Must run before the null check below, so that an asset not yet loaded is fetched instead
        // of being read through an uninitialized proxy.
        fetchCollateral(collateral);

        if (collateral.getCollateralAsset() != null) {
            if (withAssetCalc) {
                // Recalculates the asset description before it is read on the next line, so the
                // collateral text holds the current asset text.
                calculateDescription(collateral.getCollateralAsset());
            }
            sb.append(DescriptionManagerHelperBean.getValue(collateral.getCollateralAsset().getDescription()));
        }
        collateral.setDescription(truncate(sb.toString()));
        // Partner-role descriptions are refreshed only after the collateral's own description has
        // been set.
        partnerRoleDescription.calculatePartnerRolesConnectedEntiyDesc(collateral);
    }

    @Override
    public void calculateDescription(BasicLoan loan) {
        // Virtual loans get a fixed text prefix; other loans start with the product display name.
        StringBuffer sb = new StringBuffer(loan.isVirtual() ? "Modelovaný produkt " : "");
        sb.append(descriptionManagerHelper.getDisplayNameCZ("CBCOL_LogicalProduct", loan.getLogicalProductCode())).append(" ").
                append(DescriptionManagerHelperBean.getValue(loan.getLoanNumber())).append(DescriptionManagerHelperBean.getValue("(", loan.getLoanAgreementNumber(), ")"));
        loan.setDescription(truncate(sb.toString()));
        partnerRoleDescription.calculatePartnerRolesConnectedEntiyDesc(loan);
    }

    @Override
    public void calculateDescription(CollateralAsset asset) {

        // The description language comes from the user who runs the call, found through the
        // thread-local execution context and looked up again on each call.
        UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
        User user = userManager.findUserById(MethodExecutionContextTreadLocal.get().getUserId());
        String language = user.getLanguageCode();

        String description = assetDescription.calculateDescription(asset, language);
        asset.setDescription(truncate(description));

        partnerRoleDescription.calculatePartnerRolesConnectedEntiyDesc(asset);
    }

    /**
     * A null item is ignored. The item is replaced by the result of getImplementation before the
     * instanceof checks, so the checks run on that returned object. Types other than the four
     * listed get no new description.
     */
    @Override
    public void calculateDescription(CollateralAssetItem assetItem) {
        if (assetItem != null) {

            assetItem = CollateralAssetBatchHelper.getImplementation(assetItem);

            if (assetItem instanceof RealEstateAssetItem) {
                assetItemDescription.calculateDescription((RealEstateAssetItem) assetItem);
                partnerRoleDescription.calculatePartnerRolesConnectedEntiyDesc(assetItem);
            } else if (assetItem instanceof MovableAssetItem) {
                assetItemDescription.calculateDescription((MovableAssetItem) assetItem);
                partnerRoleDescription.calculatePartnerRolesConnectedEntiyDesc(assetItem);
            } else if (assetItem instanceof OtherAssetItem) {
                assetItemDescription.calculateDescription((OtherAssetItem) assetItem);
                partnerRoleDescription.calculatePartnerRolesConnectedEntiyDesc(assetItem);
            } else if (assetItem instanceof SecurityAssetItem) {
                assetItemDescription.calculateDescription((SecurityAssetItem) assetItem);
                partnerRoleDescription.calculatePartnerRolesConnectedEntiyDesc(assetItem);
            }
            // Runs for any item type, including unmatched ones, so an existing description longer
            // than 2000 characters is also cut.
            if (assetItem != null) {
                assetItem.setDescription(truncate(assetItem.getDescription()));
            }
        }
    }

    /**
     * Only real-estate items get a temporary description. For a functional unit the certificate
     * text is passed as prefix; otherwise pcPrefix stays empty and only ", " is passed.
     */
    public void calculateTempDescription(CollateralAssetItem assetItem) {

        assetItem = CollateralAssetBatchHelper.getImplementation(assetItem);

        if (assetItem instanceof RealEstateAssetItem) {
            String pcPrefix = "";
            if (assetItem.getAsset() instanceof FunctionalUnit) {
                pcPrefix = assetDescription.getPropertyCertificates(((FunctionalUnit) assetItem.getAsset()).getPropertyCertificates());
            }
            assetItemDescription.calculateTempDescription((RealEstateAssetItem) assetItem, pcPrefix + SEPARATOR);
            assetItem.setDescription(truncate(assetItem.getDescription()));
        }
    }

    /**
     * Reads stored texts without calculating anything. Branches are checked in order, so an entity
     * matching several types takes the first matching branch. Unlisted types fall back to the id
     * as text, and to an empty string when the id is null.
     */
    @Override
    public String getDescription(AuditedEntity auditedEntity) {

        if (auditedEntity instanceof RealEstatePledger) {
            RealEstatePledger pledger = (RealEstatePledger) auditedEntity;
            String descr = pledger.getPledgerDescription();
            // Uses the pledger's own description and falls back to the partner description when
            // that is null.
            if (descr == null) {
                descr = pledger.getPartnerDescription();
            }
            return descr;
        } else if (auditedEntity instanceof PartnerRole) {
            String partnerDescription = ((PartnerRole) auditedEntity).getPartnerDescription();
            return partnerDescription;
        } else if (auditedEntity instanceof BasicLoan) {
            return ((BasicLoan) auditedEntity).getDescription();
        } else if (auditedEntity instanceof CollateralAsset) {
            return ((CollateralAsset) auditedEntity).getDescription();
        } else if (auditedEntity instanceof CollateralAssetItem) {
            return ((CollateralAssetItem) auditedEntity).getDescription();
        } else if (auditedEntity instanceof PropertyCertificate) {
            return ((PropertyCertificate) auditedEntity).getOwnershipCertDescription();
        } else if (auditedEntity instanceof Document) {
            return ((Document) auditedEntity).getDocumentName();
        } else if (auditedEntity instanceof Partner) {
            return ((Partner) auditedEntity).getDescription();
        } else if (auditedEntity instanceof Insurance) {
            return ((Insurance) auditedEntity).getDescription();
        } else if (auditedEntity instanceof Evaluation) {
            Evaluation evaluation = (Evaluation) auditedEntity;
            // Joins type and finish date with a dash; a null date yields only the type followed by
            // "-".
            return evaluation.getEvaluationType() + "-" + getDateDescription(evaluation.getEvaluationFinishedDate());
        } else if (auditedEntity instanceof TaskNotification) {
            return ((TaskNotification) auditedEntity).getDescription();
        } else if (auditedEntity instanceof FunctionalUnitSharedItemsImp) {
            FunctionalUnitSharedItemsImp impact = (FunctionalUnitSharedItemsImp) auditedEntity;
            return impact.getFunctionalUnit().getDescription() + "-" + impact.getImpactFrom().getDescription();
        } else if (auditedEntity instanceof ThirdPartyPledge) {
            ThirdPartyPledge thirdPartyPledge = (ThirdPartyPledge) auditedEntity;
            // Starts with the valid-to date and " - " when a date is set, then adds the other
            // pledge holder, or the third-party pledger's partner description when there is no
            // holder. With a date but neither party the text ends in " - ".
            String tppDesc = "";
            if (thirdPartyPledge.getValidTo() != null) {
                tppDesc = getDateDescription(thirdPartyPledge.getValidTo()) + " - ";
            }
            if (thirdPartyPledge.getOtherPledgeHolder() != null) {
                tppDesc += thirdPartyPledge.getOtherPledgeHolder();
            } else if (thirdPartyPledge.getThirdPartyPledger() != null) {
                tppDesc += thirdPartyPledge.getThirdPartyPledger().getPartnerDescription();
            }
            return tppDesc;
        } else if (auditedEntity instanceof PortfolioGurantee) {
            return ((PortfolioGurantee) auditedEntity).getName();
        } else if (auditedEntity instanceof ReceivableBankAccount) {
            return ((ReceivableBankAccount) auditedEntity).getDescription();
        } else if (auditedEntity instanceof AccountBlockage) {
            AccountBlockage accountBlockage = (AccountBlockage) auditedEntity;
            String blockageID = accountBlockage.getBlockageID();
            String blockageDescription = accountBlockage.getBlockageDescription();
            // The separator is placed only when both parts are present: ID "B1" and description
            // "frozen" give "B1, frozen"; only the description gives "frozen"; neither gives "".
            StringBuilder sb = new StringBuilder();
            if (blockageID != null) {
                sb.append(blockageID);
            }
            if (blockageDescription != null) {
                if (sb.length() > 0) {
                    sb.append(SEPARATOR);
                }
                sb.append(blockageDescription);
            }
            return sb.toString();
        } else {
            if (auditedEntity.getId() != null) {
                return auditedEntity.getId().toString();
            }
        }

        return "";
    }

    /**
     * A null date gives an empty string. A new SimpleDateFormat is built on each call because that
     * class is not thread-safe and must not be shared across calls.
     */
    private String getDateDescription(Date date) {
        if (date == null) {
            return "";
        }
        DateResolution dateResolution = DateResolution.SEC;

        return new SimpleDateFormat(dateResolution.getDateFormat()).format(date);
    }

    @Override
    public void calculateDescription(Insurance insurance) {
        // Delegates, then caps the result, then refreshes the partner roles linked to the
        // insurance.
        insuranceDescription.calculateDescription(insurance);
        insurance.setDescription(truncate(insurance.getDescription()));

        partnerRoleDescription.calculatePartnerRolesConnectedEntiyDesc(insurance);
    }

    @Override
    public void calculateDescription(PropertyCertificate propertyCertificate) {
        // Joins certificate number, Czech display name of the cadastre territory and certificate
        // origin date; unlike most other descriptions this one is not passed through truncate.
        StringBuffer sb = new StringBuffer("");
        sb.append(DescriptionManagerHelperBean.getValue("LV ", propertyCertificate.getOwnershipCertificateNumber(), ", katastr ")).
                append(descriptionManagerHelper.getDisplayNameCZ("CBCOL_CadastreTerritory", propertyCertificate.getCadastreTerritory())).
                append(", datum stažení " + DescriptionManagerHelperBean.getValue(propertyCertificate.getOwnershipCertOriginDate()));

        propertyCertificate.setOwnershipCertDescription(sb.toString());
    }

    @Override
    public void calculateDescription(PartnerRole partnerRole) {
        // The delegate fills the partner description, which is then capped at 2000 characters.
        partnerRoleDescription.calculateDescription(partnerRole, false);
        partnerRole.setPartnerDescription(truncate(partnerRole.getPartnerDescription()));
    }

    @Override
    public void calculateDescription(RealEstate realEstate) {
        realEstateDescription.calculateDescription(realEstate);
        realEstate.setDescription(truncate(realEstate.getDescription()));
    }

    @Override
    public void calculateDescription(RealEstateShare realEstateShare) {
        // Stored as the delegate leaves it; no truncation happens here.
        realEstateShareDescription.calculateDescription(realEstateShare);
    }

    @Override
    public void calculateDescription(CadastreRealEstateShareOwner owner) {
        // Persons become surname, forename and personal ID; organizations become name and
        // registration number, separated by spaces. Other owner types get an empty description.
        owner = CollateralAssetBatchHelper.getImplementation(owner);
        StringBuffer sb = new StringBuffer("");
        if (owner instanceof CadastreREShareOwnerPerson) {
            CadastreREShareOwnerPerson ownerPerson = (CadastreREShareOwnerPerson) owner;
            sb.append(DescriptionManagerHelperBean.getValue(ownerPerson.getSurname())).append(" ").append(DescriptionManagerHelperBean.getValue(ownerPerson.getForename())).append(" ").append(DescriptionManagerHelperBean.getValue(ownerPerson.getPersonalId()));
        } else if (owner instanceof CadastreREShareOwnerOrganization) {
            CadastreREShareOwnerOrganization ownerOrganization = (CadastreREShareOwnerOrganization) owner;
            sb.append(DescriptionManagerHelperBean.getValue(ownerOrganization.getName())).append(" ").append(DescriptionManagerHelperBean.getValue(ownerOrganization.getRegistrationNumber()));
        }
        owner.setDescription(truncate(sb.toString()));
    }

    @Override
    public void calculateConcatDescription(Partner partner) {
        // Recomputes the content text of each contact; a partner with no contacts is left
        // unchanged.
        if (CollectionUtils.isNotEmpty(partner.getContacts())) {
            for (Contact contact : partner.getContacts()) {
                calculateContactDescription(contact);
            }
        }
    }

    /**
     * Content is written only when the contact's main value, or for postal addresses the address
     * type, is non-null; otherwise the existing content is kept.
     */
    public void calculateContactDescription(Contact contact) {
        if (contact instanceof Email) {
            Email email = (Email) contact;
            if (email.getEmail() != null) {
                contact.setContactContent(descriptionManagerHelper.getDisplayNameCZ("CBCOL_EmailType", email.getEmailType()) + ": " + email.getEmail());
            }
        } else if (contact instanceof PhoneNumber) {
            PhoneNumber phoneNumber = (PhoneNumber) contact;
            if (phoneNumber.getPhoneNumber() != null) {
                contact.setContactContent(descriptionManagerHelper.getDisplayNameCZ("CBCOL_PhoneType", phoneNumber.getPhoneType()) + ": " + phoneNumber.getPhoneNumber());
            }
        } else if (contact instanceof PostalAddress) {
            PostalAddress postalAddress = (PostalAddress) contact;

            if (postalAddress.getAddressType() != null) {
                StringBuffer sb = new StringBuffer();
                sb.append(descriptionManagerHelper.getDisplayNameCZ(CBCOL_POSTALADDRESSTYPE, postalAddress.getAddressType()));
                sb.append(":");
                // With a street, the order is street, registry and building numbers, city, zip. A
                // slash goes between the two numbers only when both are non-empty; with only a
                // building number a space goes before it instead.
                if (!StringUtils.isEmpty(postalAddress.getStreet())) {
                    sb.append(DescriptionManagerHelperBean.getValue(" ", postalAddress.getStreet()));
                    sb.append(DescriptionManagerHelperBean.getValue(" ", postalAddress.getRegistryBuildingNumber()));
                    if (!StringUtils.isEmpty(postalAddress.getRegistryBuildingNumber()) && !StringUtils.isEmpty(postalAddress.getBuildingNumber())) {
                        sb.append("/");
                    } else if (!StringUtils.isEmpty(postalAddress.getBuildingNumber())) {
                        sb.append(" ");
                    }
                    sb.append(DescriptionManagerHelperBean.getValue(postalAddress.getBuildingNumber()));
                    sb.append(DescriptionManagerHelperBean.getValue(" ", postalAddress.getCity()));
                    sb.append(DescriptionManagerHelperBean.getValue(" ", postalAddress.getZipCode()));
                } else {
                    // Without a street the city comes first, followed by the numbers and the zip,
                    // using the same slash and space rule.
                    sb.append(DescriptionManagerHelperBean.getValue(" ", postalAddress.getCity()));
                    sb.append(DescriptionManagerHelperBean.getValue(" ", postalAddress.getRegistryBuildingNumber()));
                    if (!StringUtils.isEmpty(postalAddress.getRegistryBuildingNumber()) && !StringUtils.isEmpty(postalAddress.getBuildingNumber())) {
                        sb.append("/");
                    } else if (!StringUtils.isEmpty(postalAddress.getBuildingNumber())) {
                        sb.append(" ");
                    }
                    sb.append(DescriptionManagerHelperBean.getValue(postalAddress.getBuildingNumber()));
                    sb.append(DescriptionManagerHelperBean.getValue(" ", postalAddress.getZipCode()));
                }

                // The country display name is added only for a non-empty country other than CZ.
                if (!StringUtils.isEmpty(postalAddress.getCountry()) && !postalAddress.getCountry().equals(COUNTRY_CZ)) {
                    sb.append(DescriptionManagerHelperBean.getValue(" ", descriptionManagerHelper.getDisplayNameCZ(CBCOL_COUNTRY, postalAddress.getCountry())));
                }
                contact.setContactContent(sb.toString());
            }
        }
    }

    @Override
    public void calculateDescription(ReceivableBankAccount receivableBankAccount) {
        // The account computes its own text; this method only caps and stores it.
        receivableBankAccount.setDescription(truncate(receivableBankAccount.calculateDescription()));
    }

    @Override
    public void calculateDescription(ThirdPartyPledge thirdPartyPledge) {
        // Only partner roles linked to the pledge are refreshed; the pledge itself gets no
        // description here.
        partnerRoleDescription.calculatePartnerRolesConnectedEntiyDesc(thirdPartyPledge);
    }

    @Override
    public void calculateDescription(InternalDocument internalDocument) {
        partnerRoleDescription.calculatePartnerRolesConnectedEntiyDesc(internalDocument);
    }

    /**
     * Loads the asset only for a persisted collateral (non-null id) whose asset is not
     * initialized. It queries the collateral by id with a join on collateralAsset and copies the
     * loaded asset onto the passed instance. The same instance is returned in every case.
     */
    public Collateral fetchCollateral(Collateral collateral) {
        if (collateral.getId() != null && !Hibernate.isInitialized(collateral.getCollateralAsset())) {
            Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
            Map<String, Object> params = new HashMap<>();
            params.put("entityId", collateral.getId());
            List<Join> joins = Lists.newArrayList(new Join("collateralAsset"));
            List<Collateral> entities = getCrudManager().findByExpression(Collateral.class, filter, null, params, joins, null, null, false);

            // If the query finds nothing, the uninitialized asset reference stays in place.
            if (CollectionUtils.isNotEmpty(entities)) {
                collateral.setCollateralAsset(entities.get(0).getCollateralAsset());
            }
            return collateral;
        }
        return collateral;
    }

    /*
     * Vypocet vsech nazvu dluzniku (hlavnich) ktere se drzi s danym zajisteni ...
     */
    @Override
    public void calculateLoanPartnersDescription(Collateral collateral) {
        // A new set per call, so duplicates are removed only within this one collateral.
        Set<String> partnerDescriptions = Sets.newHashSet();
        collateral.setDescWithMainDebtor(getLoanPartnersDescription(collateral, partnerDescriptions));
    }

    /**
     * Main debtors are appended first, then co-borrowers. The shared set skips any description
     * already added in this or an earlier call with the same set. The text is cut to 4000
     * characters and its trailing separator is removed: "A, B, " becomes "A, B". Returns null when
     * nothing was appended.
     */
    private String getLoanPartnersDescription(Collateral collateral, Set<String> partnerDescriptions) {
        String result = null;
        StringBuilder sb = new StringBuilder("");

        // Dluznik
        Set<String> maindebtorPartnerDescription = collateralManagerBean.findAllMaindebtorPartnerDescriptionForCollateral(collateral);
        for (String partnerDescription : maindebtorPartnerDescription) {
            appendWithCheck(sb, partnerDescription, partnerDescriptions);
        }

        // Spolecni dluznici
        Set<String> borrowerPartnerDescription = collateralManagerBean.findAllBorrowerPartnerDescriptionForCollateral(collateral);
        for (String partnerDescription : borrowerPartnerDescription) {
            // Empty co-borrower descriptions are skipped; main-debtor descriptions are passed on
            // without this check.
            if (hu.appello.webdp.util.StringUtils.isNotEmpty(partnerDescription)) {
                appendWithCheck(sb, partnerDescription, partnerDescriptions);
            }
        }

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(sb.toString())) {
            result = org.apache.commons.lang3.StringUtils.left(sb.toString(), 4000);
            // When the 4000-character cut ends inside a name, no trailing separator is left to
            // remove, and the text stays as cut.
            if (result.endsWith(SEPARATOR)) {
                result = result.substring(0, result.length() - SEPARATOR.length());
            }
        }

        return result;
    }

    private boolean checkPartnerDesc(PartnerRole role) {
        return role != null && role.getPartner() != null && role.getPartner().getDescription() != null;
    }

    /*
     * Pomocna metoda pro vyskladani popisu
     */
    private void appendWithCheck(StringBuilder sb, String description, Set<String> partnerDescriptions) {
        if (!partnerDescriptions.contains(description)) {
            sb.append(description).append(SEPARATOR);
            partnerDescriptions.add(description);
        }
    }

    /**
     * The asset is fetched first so its collaterals can be read. One set is shared by all
     * collaterals, so a debtor under two collaterals is listed once. The per-collateral texts are
     * joined, cut to 4000 characters and trimmed again. When there are no collaterals or no names,
     * descWithMainDebtor is left unchanged.
     */
    @Override
    public void calculateLoanPartnersDescription(CollateralAsset asset) {
        // fetch required properties
        asset = assetDescription.fetchAsset(asset);
        if (CollectionUtils.isNotEmpty(asset.getCollaterals())) {
            StringBuilder sb = new StringBuilder("");
            Set<String> partnerDescriptions = Sets.newHashSet();

            for (Collateral collateral : asset.getCollaterals()) {
                // Returns null when every partner of this collateral was already seen, and such
                // collaterals add nothing.
                String desc = getLoanPartnersDescription(collateral, partnerDescriptions);
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(desc)) {
                    sb.append(desc).append(SEPARATOR);
                }
            }
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(sb.toString())) {
                String result = org.apache.commons.lang3.StringUtils.left(sb.toString(), 4000);
                if (result.endsWith(SEPARATOR)) {
                    result = result.substring(0, result.length() - SEPARATOR.length());
                }
                asset.setDescWithMainDebtor(result);
            }
        }
    }

    /**
     * Returns the capped real-estate text without storing it on the item.
     */
    public String calculateRealEstateDescription(RealEstateAssetItem assetItem) {
        return truncate(assetItemDescription.calculateRealEstateDescription(assetItem));
    }

}
