/*
 * Sends collateral account blockages to an external account reservation service, then writes the
 * returned reservation IDs, states and adjusted dates back onto the deposit and receivable model
 * objects. Private builders turn one of three inputs into a create or update request: a deposit
 * asset, one of its account blockages, or a receivable bank account. A delete is an update request
 * whose blockage end date is yesterday. Public convert methods check the enabled flag, skip items
 * already reserved or terminated, call the service through createAccountReservation or
 * updateAccountReservation, and turn returned business errors into validation exceptions. The
 * batch create methods remember what they created; if a later item fails, they delete those
 * reservations again before rethrowing.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableBankAccount;
import cz.talberia.colman_default.bom.v02.service.BusinessError;
import cz.talberia.colman_default.bom.v02.service.BusinessErrors;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.AccountIdentification;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.AccountReservationService;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.AccountReservationService_Service;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.CreateAccountReservationRequest;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.CreateAccountReservationResponse;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.ENOperationType;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.Fault;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.ObjectFactory;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.ReservationDetails;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.UpdateAccountReservationRequest;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.UpdateAccountReservationResponse;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.UpdateRestraintDetails;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.DepositAccountBlockageComparatorByBlockageStartDate;
import cz.talberia.colmanejb.util.ReceivableBankAccountComparatorByBankAccount;
import cz.talberia.colmanejb.validation.ValidationExceptionNonRollbacking;

import hu.appello.rateapi.ejb.HolidayManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.SystemPropertyEntity;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.EJBHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All settings come from the constructor and are kept for the life of the instance. No method here
 * changes them, so the convert methods share only the model objects passed in, which they change
 * in place.
 */
public class AccountReservationServiceWrapper extends ServiceWrapper<AccountReservationService> {

    /**
     * Business error codes that the delete methods accept as harmless when a response carries
     * exactly one error with one of these codes.
     */
    private static final String BLOCKAGE_DOES_NOT_EXIST_ERROR = "301244";
    private static final String ACCOUNT_CLOSED_ERROR = "301405";
    
    private static final String RESTRICTION_EXPIRED_STARBANK_ERROR = "68494";
    private static final String ACCOUNT_CLOSED_STARBANK_ERROR = "56";
    private static final String INVALID_ID_RESTRICTION_ERROR = "68414";
    private static final String INVALID_ID_RESTRICTION_2_ERROR = "68427";
    private static final String CANCELED_ACCOUNT_ERROR = "68423";
    private static final String NON_EXISTENT_ACCOUNT_ERROR = "68488";
    
    /**
     * Read only by the three delete methods. A response with a single error whose code is in this
     * list counts as success. Two or more errors fail even when every code is listed: errors
     * [BLOCKAGE_DOES_NOT_EXIST_ERROR] pass, but [BLOCKAGE_DOES_NOT_EXIST_ERROR,
     * ACCOUNT_CLOSED_ERROR] throw.
     */
    private static final List<String> IGNORABLE_ERRORS = Arrays.asList(
        BLOCKAGE_DOES_NOT_EXIST_ERROR, 
        ACCOUNT_CLOSED_ERROR, 
        RESTRICTION_EXPIRED_STARBANK_ERROR,
        ACCOUNT_CLOSED_STARBANK_ERROR,
        INVALID_ID_RESTRICTION_ERROR,
        INVALID_ID_RESTRICTION_2_ERROR,
        CANCELED_ACCOUNT_ERROR,
        NON_EXISTENT_ACCOUNT_ERROR
    ); 
    
    /**
     * Compared with the state of a blockage or bank account. A terminated item is skipped by both
     * create and update.
     */
    private static final String ACCOUNT_BLOCKAGE_STATE_ACTIVE = "Active";
    private static final String ACCOUNT_BLOCKAGE_STATE_TERMINATED = "Terminated";
    /**
     * Written only by the receivable delete. Its text equals ACCOUNT_BLOCKAGE_STATE_TERMINATED,
     * which is the constant the receivable create and update compare against.
     */
    private static final String BANK_ACCOUNT_STATE_TERMINATED = "Terminated";
    
    private static final Logger logger = LoggerFactory.getLogger(AccountReservationServiceWrapper.class.getName());

    /**
     * When false, every public convert method returns its asset untouched without calling the
     * service. createAccountReservation and updateAccountReservation themselves do not check this
     * flag.
     */
    private Boolean accountReservationServiceEnabled;
    /**
     * Format string applied with the asset ID as its single argument wherever a blockage or bank
     * account has no description of its own. It is read once in the constructor.
     */
    private String payeeNote;
    /**
     * Used only by the deposit update, to load the asset's blockages by the asset's database ID.
     */
    private CollateralAssetManager collateralAssetManager;
    /**
     * Used only by the two deposit create builders, to move blockage dates off holidays.
     */
    private HolidayManager holidayManager;
    
    /**
     * Creates the service port and looks up the managers once, so the instance must be built where
     * EJBHelper can reach those beans.
     */
    public AccountReservationServiceWrapper() {
        super(AccountReservationService.class, 
                new AccountReservationService_Service().getAccountReservationService());
        // Boolean.valueOf yields true only for the text "true" in any letter case. A missing
        // property falls back to "true", while any other value, including a misspelling, disables
        // the service.
        this.accountReservationServiceEnabled = Boolean.valueOf(ApplicationProperties.getProperty(
                "accountReservationServiceEnabled",
                Boolean.TRUE.toString()));
        this.collateralAssetManager = EJBHelper.getInstance().
            getEjb(CollateralAssetManager.class);
        this.holidayManager = EJBHelper.getInstance().getEjb(HolidayManager.class);
        
        SystemPropertyManager systemPropertyManager = EJBHelper.getInstance().
                getEjb(SystemPropertyManager.class);
        SystemPropertyEntity payeeNoteProperty = systemPropertyManager.
                getSystemProperty("cscollateral/AccountReservationService/payeeNote");
            // Cached here, so a later change to the system property is seen only by a wrapper
            // built afterwards.
            this.payeeNote = payeeNoteProperty.getValue();
    }

    /**
     * Turns each business error into a ValidationResult. The key is the error code appended to the
     * service prefix, and the parameters are the account number, the code and the message. For
     * code 68414 on account "19-123" the key is "cscollateral/AccountReservationService/68414"
     * with parameters ("19-123", "68414", message). Null errors or a null error list give an empty
     * list, never null.
     */
    private static List<ValidationResult> createExceptionMessage(String accountNumber, BusinessErrors errors) {
        ArrayList<ValidationResult> ret = Lists.newArrayList();
        if (errors == null || errors.getError() == null) {
            return ret;
        }
        List<BusinessError> errorList = errors.getError();
        for (BusinessError error : errorList) {
            String errorCode = error.getCode();
            String errorCodeUniv = "cscollateral/AccountReservationService/" + errorCode;
            ret.add(new ValidationResult(errorCodeUniv,
                    new Object[] {accountNumber, error.getCode(), error.getMessage()}));
        }
        return ret;
    }
    
    /**
     * Any business error in the response is thrown as a ValidationException, so callers only ever
     * inspect the result and reference number of error-free responses. A response with no errors
     * but a result other than OK is returned as it is.
     */
    public CreateAccountReservationResponse createAccountReservation(
            CreateAccountReservationRequest createAccountReservationRequest) throws Fault {
        // The header is set before each service call; the update path does the same.
        setMessageHeader();
        CreateAccountReservationResponse createAccountReservationResponse = getService().createAccountReservation(
                createAccountReservationRequest);
        if (createAccountReservationResponse != null && 
                createAccountReservationResponse.getStatus() != null && 
                createAccountReservationResponse.getStatus().getErrors() != null && 
                createAccountReservationResponse.getStatus().getErrors().getError().size() > 0) {
            // The account number is built from the prefix as sent in the request, which
            // convertBankAccountPrefix may already have turned into null. In that case
            // getAccountNumber leaves the prefix out.
            throw new ValidationException(createExceptionMessage(
                    getAccountNumber(createAccountReservationRequest.getAccountIdentification().getAccountPrefix(), 
                            createAccountReservationRequest.getAccountIdentification().getAccountNumber()),
                    createAccountReservationResponse.getStatus().getErrors()));
        }
        return createAccountReservationResponse;
    }
    
    /**
     * Unlike createAccountReservation, this passes returned business errors back untouched. Each
     * caller decides which errors to throw and which to ignore.
     */
    public UpdateAccountReservationResponse updateAccountReservation(
            UpdateAccountReservationRequest updateAccountReservationRequest) throws Fault {
        setMessageHeader();
        UpdateAccountReservationResponse updateAccountReservationResponse = getService()
                .updateAccountReservation(updateAccountReservationRequest);
        return updateAccountReservationResponse;
    }
    
    /**
     * Builds the whole-account reservation: operation INC, amount zero, no currency, keyed by the
     * asset ID. The date fixes are written back onto the asset before being copied into the
     * request, so afterwards the asset holds exactly the dates that were sent.
     */
    private CreateAccountReservationRequest createCreateAccountReservationRequest(DepositAsset asset) {
        Date today = getToday();
        ObjectFactory of = new ObjectFactory();
        CreateAccountReservationRequest request = of.createCreateAccountReservationRequest();
        AccountIdentification accountIdentification = of.createAccountIdentification();
        request.setAccountIdentification(accountIdentification);
        accountIdentification.setAccountPrefix(convertBankAccountPrefix(asset.getBankAccountPrefix()));
        accountIdentification.setAccountNumber(asset.getBankAccount());
        ReservationDetails reservationDetails = of.createReservationDetails();
        request.setReservationDetails(reservationDetails);
        reservationDetails.setCollateralId(asset.getAssetId());
        reservationDetails.setPayeeNote(String.format(payeeNote, asset.getAssetId()));
        reservationDetails.setOperationType(ENOperationType.INC);
        reservationDetails.setTransactionAmount(BigDecimal.ZERO);
        reservationDetails.setTransactionCurrency(null);
        // A missing start date becomes today's midnight, which also lets the holiday check below
        // run on a non-null date.
        if (asset.getWholeAccountBlockageStartDate() == null) {
            asset.setWholeAccountBlockageStartDate(today);
        }
        
        // A holiday start date is replaced by whatever getNextWorkday returns for it. The end date
        // is shifted only when present; a null end date is sent as null.
        if (holidayManager.isHoliday(asset.getWholeAccountBlockageStartDate())) {
            asset.setWholeAccountBlockageStartDate(holidayManager.getNextWorkday(asset.getWholeAccountBlockageStartDate()));
        }
        if (asset.getWholeAccountBlockageEndDate() != null && holidayManager.isHoliday(asset.getWholeAccountBlockageEndDate())) {
            asset.setWholeAccountBlockageEndDate(holidayManager.getNextWorkday(asset.getWholeAccountBlockageEndDate()));
        }
        reservationDetails.setBlockageStartDate(ConverterUtil.toXMLGregorianCalendar(asset.getWholeAccountBlockageStartDate()));
        reservationDetails.setBlockageEndDate(ConverterUtil.toXMLGregorianCalendar(asset.getWholeAccountBlockageEndDate())); 
        
        return request;
    }
    
    /**
     * Builds a reservation for one blockage: operation FHC, with the blockage's claim value in the
     * asset's currency. The blockage's own start and end dates are fixed in place, as the
     * whole-account variant does for the asset.
     */
    private CreateAccountReservationRequest createCreateAccountReservationRequest(DepositAsset asset, AccountBlockage accountBlockage) {
        
        Date today = getToday();
        ObjectFactory of = new ObjectFactory();
        
        CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
        // Reloads the asset by its ID, so account, currency and asset ID come from the stored
        // entity rather than from the passed instance. The reassignment is local; the caller keeps
        // its own object.
        asset = crudManager.find(DepositAsset.class, asset.getId());
        
        CreateAccountReservationRequest request = of.createCreateAccountReservationRequest();
        AccountIdentification accountIdentification = of.createAccountIdentification();
        request.setAccountIdentification(accountIdentification);
        accountIdentification.setAccountPrefix(convertBankAccountPrefix(asset.getBankAccountPrefix()));
        accountIdentification.setAccountNumber(asset.getBankAccount());
        ReservationDetails reservationDetails = of.createReservationDetails();
        request.setReservationDetails(reservationDetails);
        reservationDetails.setCollateralId(asset.getAssetId());
        // A non-empty blockage description replaces the formatted default note.
        reservationDetails.setPayeeNote(StringUtils.isEmpty(accountBlockage.getBlockageDescription()) ?
                String.format(payeeNote, asset.getAssetId()) : accountBlockage.getBlockageDescription());
        reservationDetails.setOperationType(ENOperationType.FHC);
        reservationDetails.setTransactionAmount(accountBlockage.getClaimValue());
        reservationDetails.setTransactionCurrency(asset.getCurrency());
        
        // The start date set here is relied on after this call:
        // convertCreateAccountReservationForAccountBlockage compares it with today without a null
        // check.
        if (accountBlockage.getBlockageStartDate() == null) {
            accountBlockage.setBlockageStartDate(today);
        }
        
        if (holidayManager.isHoliday(accountBlockage.getBlockageStartDate())) {
            accountBlockage.setBlockageStartDate(holidayManager.getNextWorkday(accountBlockage.getBlockageStartDate()));
        }
        
        if (accountBlockage.getBlockageEndDate() != null && holidayManager.isHoliday(accountBlockage.getBlockageEndDate())) {
            accountBlockage.setBlockageEndDate(holidayManager.getNextWorkday(accountBlockage.getBlockageEndDate()));
        }

        reservationDetails.setBlockageStartDate(ConverterUtil.toXMLGregorianCalendar(accountBlockage.getBlockageStartDate() != null ? accountBlockage.getBlockageStartDate(): today));
        reservationDetails.setBlockageEndDate(ConverterUtil.toXMLGregorianCalendar(accountBlockage.getBlockageEndDate()));
        
        return request;
    }
    
    /**
     * Treats null, empty, and all-space-or-zero prefixes as absent, so the service receives no
     * prefix for them.
     */
    private String convertBankAccountPrefix(String bankAccountPrefix) {
        if (bankAccountPrefix == null) {
            return null;
        }
        if (StringUtils.isEmpty(bankAccountPrefix)) {
            return null;
        }
        // The pattern allows only spaces and zeros: "000000" and " 0 " become null, while "000019"
        // and "19" are returned unchanged.
        if (bankAccountPrefix.matches("^[ 0]+$")) {
            return null;
        }
        return bankAccountPrefix;
    }
  
    /**
     * Receivable variant: operation INC, amount zero, no currency, and the bank account's own
     * description or the default note. Unlike both deposit builders, the start date falls back to
     * today only inside the request; it is neither written back nor moved off holidays.
     */
    private CreateAccountReservationRequest createCreateAccountReservationRequest(
            ReceivableAsset asset, 
            ReceivableBankAccount account) {
        
        Date today = getToday();
        ObjectFactory of = new ObjectFactory();
        CreateAccountReservationRequest request = of.createCreateAccountReservationRequest();
        AccountIdentification accountIdentification = of.createAccountIdentification();
        request.setAccountIdentification(accountIdentification);
        accountIdentification.setAccountPrefix(convertBankAccountPrefix(account.getBankAccountPrefix()));
        accountIdentification.setAccountNumber(account.getBankAccount());
        ReservationDetails reservationDetails = of.createReservationDetails();
        request.setReservationDetails(reservationDetails);
        reservationDetails.setCollateralId(asset.getAssetId());
        reservationDetails.setOperationType(ENOperationType.INC);
        reservationDetails.setPayeeNote(StringUtils.isEmpty(account.getBlockageDescription()) ?
                String.format(payeeNote,asset.getAssetId()) : account.getBlockageDescription());
        reservationDetails.setTransactionAmount(BigDecimal.ZERO);
        reservationDetails.setTransactionCurrency(null);
        reservationDetails.setBlockageStartDate(ConverterUtil.toXMLGregorianCalendar(account.getBlockageStartDate() != null ? account.getBlockageStartDate() : today));
        reservationDetails.setBlockageEndDate(ConverterUtil.toXMLGregorianCalendar(account.getBlockageEndDate()));
        return request;
    }
    
    /**
     * Builds the update for a reserved blockage, identified by its reference number. Start and end
     * dates are included only under the conditions below; an omitted date is sent unset.
     */
    private UpdateAccountReservationRequest createUpdateAccountReservationRequest(DepositAsset asset,
            AccountBlockage accountBlockage) {
        Date today = getToday();
        ObjectFactory of = new ObjectFactory();
        UpdateAccountReservationRequest request = of.createUpdateAccountReservationRequest();
        AccountIdentification accountIdentification = of.createAccountIdentification();
        accountIdentification.setAccountPrefix(convertBankAccountPrefix(asset.getBankAccountPrefix()));
        accountIdentification.setAccountNumber(asset.getBankAccount());
        request.setAccountIdentification(accountIdentification);
        UpdateRestraintDetails reservationDetails = of.createUpdateRestraintDetails();
        request.setReservationDetails(reservationDetails);
        reservationDetails.setPayeeNote(StringUtils.isEmpty(accountBlockage.getBlockageDescription()) ?
                String.format(payeeNote, asset.getAssetId()) : accountBlockage.getBlockageDescription());
        
        // The stored ID goes through Long.parseLong and back, so "00123" is sent as "123" and a
        // missing ID as "0". A non-numeric ID throws NumberFormatException before anything is
        // sent.
        reservationDetails.setReservationReferenceNumber(String.valueOf(accountBlockage.getBlockageID() == null ?
                0 : Long.parseLong(accountBlockage.getBlockageID())));
        reservationDetails.setTransactionAmount(accountBlockage.getClaimValue());
        reservationDetails.setTransactionCurrency(asset.getCurrency());
        // The start date is sent only while the blockage state is the literal "CREATED", which is
        // not one of this class's state constants.
        if (accountBlockage.getBlockageStartDate() != null &&
                "CREATED".equals(accountBlockage.getState())) {
            reservationDetails.setBlockageStartDate(ConverterUtil.toXMLGregorianCalendar(accountBlockage.getBlockageStartDate()));
        }
        // An end date is sent only when it is today or later. With today at midnight, an end date
        // of yesterday is left out and one equal to today is kept.
        if (accountBlockage.getBlockageEndDate() != null && !accountBlockage.getBlockageEndDate().before(today)) {
            reservationDetails.setBlockageEndDate(ConverterUtil.toXMLGregorianCalendar(accountBlockage.getBlockageEndDate()));
        }
        return request;
    }
    
    /**
     * The receivable blockage ID is passed through as text without parsing, unlike the deposit
     * variant. A null start date is left out of the request.
     */
    private UpdateAccountReservationRequest createUpdateAccountReservationRequest(ReceivableAsset asset,
            ReceivableBankAccount account) {
        Date today = getToday();
        ObjectFactory of = new ObjectFactory();
        UpdateAccountReservationRequest request = of.createUpdateAccountReservationRequest();
        AccountIdentification accountIdentification = of.createAccountIdentification();
        accountIdentification.setAccountPrefix(convertBankAccountPrefix(account.getBankAccountPrefix()));
        accountIdentification.setAccountNumber(account.getBankAccount());
        request.setAccountIdentification(accountIdentification);
        UpdateRestraintDetails updateRestraintDetails = of.createUpdateRestraintDetails();
        request.setReservationDetails(updateRestraintDetails);
        updateRestraintDetails.setPayeeNote(StringUtils.isEmpty(account.getBlockageDescription()) ?
                String.format(payeeNote, asset.getAssetId()) : account.getBlockageDescription());
        if (account.getBlockageID() != null) {
            updateRestraintDetails.setReservationReferenceNumber(account.getBlockageID());
        } else {
            updateRestraintDetails.setReservationReferenceNumber("0");
        }
        // The amount stays zero, as in the receivable create, but the currency is the asset's
        // instead of null.
        updateRestraintDetails.setTransactionAmount(BigDecimal.ZERO);
        updateRestraintDetails.setTransactionCurrency(asset.getCurrency());
        // Past dates are left out too: a start or end date before today's midnight is not sent, so
        // only dates of today or later reach the service.
        if (account.getBlockageStartDate() != null && !account.getBlockageStartDate().before(today)) {
            updateRestraintDetails.setBlockageStartDate(ConverterUtil.toXMLGregorianCalendar(account.getBlockageStartDate()));
        }
        if (account.getBlockageEndDate() != null && !account.getBlockageEndDate().before(today)) {
            updateRestraintDetails.setBlockageEndDate(ConverterUtil.toXMLGregorianCalendar(account.getBlockageEndDate()));
        }
        return request;
    }


    /**
     * Ends the whole-account reservation by sending only the account, the reference number and an
     * end date of yesterday. No payee note, amount, currency or start date is set. A null
     * whole-account ID is sent as "0", and the ID is parsed as in the deposit update.
     */
    private UpdateAccountReservationRequest createDeleteAccountReservationRequest(DepositAsset asset) {
        
        ObjectFactory of = new ObjectFactory();
        UpdateAccountReservationRequest request = of.createUpdateAccountReservationRequest();
        AccountIdentification accountIdentification = of.createAccountIdentification();
        accountIdentification.setAccountPrefix(convertBankAccountPrefix(asset.getBankAccountPrefix()));
        accountIdentification.setAccountNumber(asset.getBankAccount());
        request.setAccountIdentification(accountIdentification);
        
        UpdateRestraintDetails updateRestraintDetails = of.createUpdateRestraintDetails();
        request.setReservationDetails(updateRestraintDetails);
        
        updateRestraintDetails.setReservationReferenceNumber(String.valueOf(
                asset.getWholeAccountBlockageID() == null ? 
                        0 : Long.parseLong(asset.getWholeAccountBlockageID())));
        
        // Yesterday's midnight, one day before getToday(), so the end date sent is always in the
        // past.
        Date yesterday = getYesterday();
        updateRestraintDetails.setBlockageEndDate(ConverterUtil.toXMLGregorianCalendar(yesterday));
        
        return request;
    }
    
    
    /**
     * Same shape as the whole-account delete, but keyed by the blockage's own ID, which is parsed
     * the same way.
     */
    private UpdateAccountReservationRequest createDeleteAccountReservationRequest(DepositAsset asset, AccountBlockage accountBlockage) {
        
        ObjectFactory of = new ObjectFactory();
        UpdateAccountReservationRequest request = of.createUpdateAccountReservationRequest();
        AccountIdentification accountIdentification = of.createAccountIdentification();
        accountIdentification.setAccountPrefix(convertBankAccountPrefix(asset.getBankAccountPrefix()));
        accountIdentification.setAccountNumber(asset.getBankAccount());
        request.setAccountIdentification(accountIdentification);
        
        UpdateRestraintDetails updateRestraintDetails = of.createUpdateRestraintDetails();
        request.setReservationDetails(updateRestraintDetails);
        
        updateRestraintDetails.setReservationReferenceNumber(String.valueOf(accountBlockage.getBlockageID() == null ? 0 : Long.parseLong(accountBlockage.getBlockageID())));
        
        Date yesterday = getYesterday();
        updateRestraintDetails.setBlockageEndDate(ConverterUtil.toXMLGregorianCalendar(yesterday));
        
        return request;
    }
    
    /**
     * Receivable delete: the bank account's ID is sent exactly as stored, with "0" when it is
     * missing, and the end date is yesterday.
     */
    private UpdateAccountReservationRequest createDeleteAccountReservationRequest(ReceivableAsset asset, ReceivableBankAccount account) {
        ObjectFactory of = new ObjectFactory();
        UpdateAccountReservationRequest request = of.createUpdateAccountReservationRequest();
        AccountIdentification accountIdentification = of.createAccountIdentification();
        accountIdentification.setAccountPrefix(convertBankAccountPrefix(account.getBankAccountPrefix()));
        accountIdentification.setAccountNumber(account.getBankAccount());
        request.setAccountIdentification(accountIdentification);
        UpdateRestraintDetails updateRestraintDetails = of.createUpdateRestraintDetails();
        request.setReservationDetails(updateRestraintDetails);
        if (account.getBlockageID() != null) {
            updateRestraintDetails.setReservationReferenceNumber(account.getBlockageID());
        } else {
            updateRestraintDetails.setReservationReferenceNumber("0");
            
        }
        Date yesterday = getYesterday();
        updateRestraintDetails.setBlockageEndDate(ConverterUtil.toXMLGregorianCalendar(yesterday));
        return request;
    }

    /**
     * Creates a reservation for each blockage of the asset, then the whole-account reservation
     * when that flag is set. Blockages are processed in the order of
     * DepositAccountBlockageComparatorByBlockageStartDate on a copy, so the asset's own collection
     * is not reordered. Any exception, including a ValidationException from a returned business
     * error, first rolls back the blockages reserved during this call and is then rethrown.
     */
    public DepositAsset convertCreateAccountReservation(DepositAsset asset) throws Fault {
        
        Map<AccountBlockage, String> alreadyCreatedAccountBlockages = new HashMap<>();
        try {
            List<AccountBlockage> accountBlockageList = new ArrayList<>(asset.getAccountBlockages());
            Collections.sort(accountBlockageList, new DepositAccountBlockageComparatorByBlockageStartDate());
            for (AccountBlockage accountBlockage : accountBlockageList) {
                String oldState = accountBlockage.getState();
                String oldBlockageID = accountBlockage.getBlockageID();
                asset = convertCreateAccountReservationForAccountBlockage(asset, accountBlockage); 
                // Only blockages that had no ID before and have one now are recorded, together
                // with their earlier state, so blockages reserved by an earlier run are never
                // rolled back.
                if (oldBlockageID == null && accountBlockage.getBlockageID() != null) {
                    alreadyCreatedAccountBlockages.put(accountBlockage, oldState);
                }
            }
            // Runs after all blockages, so a failure here also rolls back every blockage reserved
            // above. The whole-account reservation itself got no ID and needs no rollback.
            if (asset.getBlockWholeAccount() != null && asset.getBlockWholeAccount()) { 
                asset = convertCreateAccountReservationForWholeAccount(asset);
            }
            return asset;
        } catch (Exception e) {
            // roll back the reservations created so far and restore their states
            for (Map.Entry<AccountBlockage, String> entry : alreadyCreatedAccountBlockages.entrySet()) {
                AccountBlockage accountBlockage = entry.getKey();
                String state = entry.getValue();
                // Each delete is tried separately; a failing one is logged and the loop moves on
                // to the next. A successful delete leaves the blockage with its new ID and an end
                // date of yesterday.
                try {
                    asset = convertDeleteAccountReservationForAccountBlockage(asset, accountBlockage);
                } catch (Exception ee) {
                    logger.error("Failed to delete account reservation " + accountBlockage.getBlockageID()
                            + " for asset " + asset.getAssetId(), ee);
                    
                }
                // The state is restored whether or not the delete succeeded.
                accountBlockage.setState(state);
            }
            // Precise rethrow applies: the try block can only throw Fault or unchecked exceptions,
            // so the original exception leaves unchanged after the rollback.
            throw e;
        }
    }
    
    /**
     * Sends one create request, and returns the asset unchanged without sending when the service
     * is disabled, the blockage already has an ID, its state is Terminated, or its claim value is
     * zero or negative. A returned business error is thrown by createAccountReservation. A non-OK
     * result without errors, or an OK result without a reference number, leaves the blockage
     * without an ID.
     */
    public DepositAsset convertCreateAccountReservationForAccountBlockage(DepositAsset asset, AccountBlockage accountBlockage) throws Fault {
        
        if (!(accountReservationServiceEnabled != null && accountReservationServiceEnabled)) {
            return asset;
        }
        
        if (accountBlockage.getBlockageID() != null) {
            logger.warn("Blockage ID already exists: " + accountBlockage.getBlockageID());
            return asset;
        }
        
        if (accountBlockage.getState() != null && 
                accountBlockage.getState().equals(ACCOUNT_BLOCKAGE_STATE_TERMINATED)) {
            logger.warn("Blockage already terminated: " + accountBlockage.getBlockageID());
            return asset;
        }
        
        // The claim value must be non-null here, because compareTo is called on it directly.
        if (accountBlockage.getClaimValue().compareTo(BigDecimal.ZERO) <= 0) {
            logger.debug("Asset base value is 0. No account reservation is sent.");
            return asset;
        }
     
        logger.info("Sending create account reservation for asset " + asset.getAssetId());
        // Today is taken before the request is built. By the comparison below, the builder has
        // filled any missing start date, so a start date is always present there.
        Date today = getToday();
        CreateAccountReservationRequest request = createCreateAccountReservationRequest(
                asset, accountBlockage);
        CreateAccountReservationResponse response = createAccountReservation(request);
        
        // Only an OK result is acted on. Any other result, or a missing status, leaves the
        // blockage unchanged apart from the dates the builder adjusted.
        if (response != null && response.getStatus() != null && 
                response.getStatus().getResult() != null && 
                response.getStatus().getResult() == CSServiceResult.OK) {
            if (response.getReservationReferenceNumber() != null) {
                accountBlockage.setBlockageID(response.getReservationReferenceNumber());
                // Active is set only when today lies in the blockage period, both ends included.
                // With a start equal to today and no end date the state becomes Active; a start of
                // tomorrow stores the ID but leaves the state as it was.
                if (!today.before(accountBlockage.getBlockageStartDate()) &&
                        (accountBlockage.getBlockageEndDate() == null || 
                        !accountBlockage.getBlockageEndDate().before(today))) {
                    accountBlockage.setState(ACCOUNT_BLOCKAGE_STATE_ACTIVE);
                }
            }
        }
           
        return asset;
    }
    
    
    /**
     * Creates the whole-account reservation only once: an asset that already holds a whole-account
     * ID is left alone. On an OK result the returned reference number becomes that ID. The start
     * and end dates fixed by the builder stay on the asset either way.
     */
    public DepositAsset convertCreateAccountReservationForWholeAccount(DepositAsset asset) throws Fault {
        
        if (!(accountReservationServiceEnabled != null && accountReservationServiceEnabled)) {
            return asset;
        }
        
        if (asset.getWholeAccountBlockageID() == null) {
            logger.info("Sending whole create account reservation for asset " + asset.getAssetId());
            
            CreateAccountReservationRequest request = createCreateAccountReservationRequest(asset);
            CreateAccountReservationResponse response = createAccountReservation(request);
            
            if (response != null && response.getStatus() != null && 
                    response.getStatus().getResult() != null && 
                    response.getStatus().getResult() == CSServiceResult.OK) {
                if (response.getReservationReferenceNumber() != null) {
                    asset.setWholeAccountBlockageID(response.getReservationReferenceNumber());
                }
            }
        }
        return asset;
    }
    
    /**
     * Receivable counterpart of the deposit batch create. The given bank accounts, not a
     * collection read from the asset, are sorted with ReceivableBankAccountComparatorByBankAccount
     * and reserved one by one. A failure deletes the reservations created in this call, restores
     * their states and rethrows.
     */
    public ReceivableAsset convertCreateAccountReservation(ReceivableAsset asset, Set<ReceivableBankAccount> bankAccounts) throws Fault {
        
        Map<ReceivableBankAccount, String> alreadyCreatedBankAccountReservations = new HashMap<>();
        try {
            List<ReceivableBankAccount> bankAccountList = new ArrayList<>(bankAccounts);
            Collections.sort(bankAccountList, new ReceivableBankAccountComparatorByBankAccount());
            for (ReceivableBankAccount bankAccount : bankAccountList) {
                String oldState = bankAccount.getState();
                String oldBlockageID = bankAccount.getBlockageID();
                asset = convertCreateAccountReservationForReceivableBankAccount(asset, bankAccount); 
                if (oldBlockageID == null && bankAccount.getBlockageID() != null) {
                    alreadyCreatedBankAccountReservations.put(bankAccount, oldState);
                }
            } 
            
            return asset;
        } catch (Exception e) {
            // roll back the reservations created so far and restore their states
            for (Map.Entry<ReceivableBankAccount, String> entry : alreadyCreatedBankAccountReservations.entrySet()) {
                ReceivableBankAccount bankAccount = entry.getKey();
                String state = entry.getValue();
                try {
                    // The receivable delete sets each account to Terminated when the service
                    // answers with a status; the restore below then sets the recorded state back.
                    asset = convertDeleteAccountReservationForReceivableBankAccount(asset, bankAccount);
                } catch (Exception ee) {
                    logger.error("Failed to delete account reservation " + bankAccount.getBlockageID()
                            + " for asset " + asset.getAssetId(), ee);
                    
                }
                bankAccount.setState(state);
            }
            throw e;
        }
    }
    
    /**
     * Skips only when the service is disabled or the account already has an ID; there is no state
     * or amount check. A successful create stores the reference number without changing the
     * account's state.
     */
    public ReceivableAsset convertCreateAccountReservationForReceivableBankAccount(
            ReceivableAsset asset, 
            ReceivableBankAccount account) throws Fault {
        
        if (!(accountReservationServiceEnabled != null && accountReservationServiceEnabled)) {
            return asset;
        }
        
        if (account.getBlockageID() != null) {
            logger.info("Blockage ID already exists: " + account.getBlockageID());
            return asset;
        }
        
        logger.info("Sending create account reservation for asset " + asset.getAssetId() + " and account " + account.getBankAccountPrefix() + " " + account.getBankAccount());
        CreateAccountReservationRequest request = createCreateAccountReservationRequest(
                asset, account);
        CreateAccountReservationResponse response = createAccountReservation(request);
        
        // An OK result carrying a reference number is the only case that stores an ID.
        if (response != null && response.getStatus() != null && response.getStatus().getResult() != null && 
                response.getStatus().getResult() == CSServiceResult.OK) { 
            if (response.getReservationReferenceNumber() != null) {
                account.setBlockageID(response.getReservationReferenceNumber());
            }
        }
        
        return asset;
    }

    
    /**
     * Works on the blockages that CollateralAssetManager returns for the asset's ID rather than on
     * the asset's in-memory collection. Updates are sent in list order. The first error stops the
     * loop, and updates already sent are not undone.
     */
    public DepositAsset convertUpdateAccountReservation(DepositAsset asset) throws Fault {
        
        if (!(accountReservationServiceEnabled != null && accountReservationServiceEnabled)) {
            return asset;
        }
        
        List<AccountBlockage> accountBlockages = collateralAssetManager
                .getDepositAssetAccountBlockages(asset.getId());
        // A null list means nothing is sent.
        if (accountBlockages != null) {
            for (AccountBlockage accountBlockage : accountBlockages) {
                asset = convertUpdateAccountReservationForAccountBlockage(asset, accountBlockage);
            }
        }
        
        return asset;
    }
    
    /**
     * Sends an update only for a reserved blockage that is not Terminated; a null state counts as
     * not terminated. Any business error is thrown as a ValidationException. An OK result writes
     * nothing back, since the blockage keeps its existing reference number.
     */
    public DepositAsset convertUpdateAccountReservationForAccountBlockage(DepositAsset asset, 
            AccountBlockage accountBlockage) throws Fault {
        
        if (!(accountReservationServiceEnabled != null && accountReservationServiceEnabled)) {
            return asset;
        }
        
        if (accountBlockage.getBlockageID() != null && 
                (accountBlockage.getState() == null || 
                !accountBlockage.getState().equals(ACCOUNT_BLOCKAGE_STATE_TERMINATED))) {
            logger.info("Sending update account reservation for asset " + asset.getAssetId());
            UpdateAccountReservationRequest request = createUpdateAccountReservationRequest(
                    asset, accountBlockage);
            UpdateAccountReservationResponse response = updateAccountReservation(request);
            
            if (response != null && response.getStatus() != null) {
                if (response.getStatus().getErrors() != null && 
                        response.getStatus().getErrors().getError().size() > 0) {
                    // The account number in the message uses the asset's raw prefix, not the
                    // converted one, so a prefix "000000" appears as "000000-" followed by the
                    // number.
                    throw new ValidationException(createExceptionMessage(getAccountNumber(asset.getBankAccountPrefix(), asset.getBankAccount()),
                            response.getStatus().getErrors()));
                }
                if (response.getStatus().getResult() != null &&
                        response.getStatus().getResult() == CSServiceResult.OK) {
                    if (response.getReservationReferenceNumber() != null) {
                        // nothing to do
                    }
                }
            }
        } else {
            // Reached both when the ID is missing and when the blockage is terminated.
            logger.info("Not sending update account reservation for asset " + asset.getAssetId() + " because blockageID is not set");
        }
        
        return asset;
    }
    
    /**
     * Receivable counterpart under the same conditions: an ID must exist and the state must not be
     * Terminated. Business errors are thrown as ValidationException, and nothing is written back
     * on success.
     */
    public ReceivableAsset convertUpdateAccountReservation(
            ReceivableAsset asset,
            ReceivableBankAccount account) throws Fault {
        
        if (!(accountReservationServiceEnabled != null && accountReservationServiceEnabled)) {
            return asset;
        }
        
        if (account.getBlockageID() != null && (account.getState() == null || 
                !account.getState().equals(ACCOUNT_BLOCKAGE_STATE_TERMINATED))) {
            logger.info("Sending update account reservation for asset " + asset.getAssetId() + " and account " + account.getBankAccountPrefix() + " " + account.getBankAccount());
            UpdateAccountReservationRequest request = createUpdateAccountReservationRequest(
                    asset, 
                    account);
            UpdateAccountReservationResponse response = updateAccountReservation(request);
            
            if (response != null && response.getStatus() != null) {
                if (response.getStatus().getErrors() != null && 
                        response.getStatus().getErrors().getError().size() > 0) {
                    throw new ValidationException(createExceptionMessage(getAccountNumber(account.getBankAccountPrefix(), account.getBankAccount()),
                            response.getStatus().getErrors()));
                }
                if (response.getStatus().getResult() != null &&
                        response.getStatus().getResult() == CSServiceResult.OK) {
                    if (response.getReservationReferenceNumber() != null) {
                        // nothing to do
                    }
                }
            }
        } else {
            logger.info("Not sending update account reservation for asset " + asset.getAssetId() + " and account " + account.getBankAccountPrefix() + " " + account.getBankAccount() + " because blockageID is not set");
        }
        
        return asset;
    }
   
    /**
     * Marks the blockage as ending yesterday and, if it has a reservation ID, sends that end date
     * to the service. The new end date stays even when no request is sent; it is put back only
     * when the service returns errors that cannot be ignored. The ID and state are not changed
     * here.
     */
    public DepositAsset convertDeleteAccountReservationForAccountBlockage(DepositAsset asset, AccountBlockage accountBlockage) throws Fault {
        
        if (!(accountReservationServiceEnabled != null && accountReservationServiceEnabled)) {
            return asset;
        }
        
        Date yesterday = getYesterday();
        Date oldBlockageEndDate = accountBlockage.getBlockageEndDate();
        // Set before the request is built. The delete builder does not read it, though; it
        // computes yesterday on its own.
        accountBlockage.setBlockageEndDate(yesterday);
        
        if (accountBlockage.getBlockageID() != null) {
            logger.info("Sending delete account reservation for asset " + asset.getAssetId());
            UpdateAccountReservationRequest request = createDeleteAccountReservationRequest(
                    asset, accountBlockage);
            UpdateAccountReservationResponse response = updateAccountReservation(request);
            
            // a single ignorable error is not treated as a failure
            if (response != null && response.getStatus() != null && 
                    response.getStatus().getErrors() != null && 
                    response.getStatus().getErrors().getError().size() > 0 &&
                    !(response.getStatus().getErrors().getError().size() == 1 &&
                            IGNORABLE_ERRORS.contains(
                                    response.getStatus().getErrors().getError().get(0).getCode()))) {
                accountBlockage.setBlockageEndDate(oldBlockageEndDate);
                // ValidationExceptionNonRollbacking is thrown here rather than
                // ValidationException. When called from the batch-create rollback, it is caught
                // and logged there.
                throw new ValidationExceptionNonRollbacking(createExceptionMessage(getAccountNumber(asset.getBankAccountPrefix(), asset.getBankAccount()), 
                        response.getStatus().getErrors()));
                
            }
        } else {
            logger.info("Not sending delete account reservation for asset " + asset.getAssetId() + " because blockageID is not set");
        }
        
        return asset;
    }
        
    /**
     * Whole-account delete. The asset's whole-account end date is set to yesterday before anything
     * else and is not restored when the service rejects the request. The whole-account ID is kept
     * after a successful call.
     */
    public DepositAsset convertDeleteAccountReservationForWholeAccount(DepositAsset asset) throws Fault {
        
        if (!(accountReservationServiceEnabled != null && accountReservationServiceEnabled)) {
            return asset;
        }
        
        Date yesterday = getYesterday();
        asset.setWholeAccountBlockageEndDate(yesterday);
        
        if (asset.getWholeAccountBlockageID() != null) {
            logger.info("Sending delete account reservation for asset " + asset.getAssetId());
            UpdateAccountReservationRequest request = createDeleteAccountReservationRequest(
                    asset);
            UpdateAccountReservationResponse response = updateAccountReservation(request);
            
            if (response != null && response.getStatus() != null && 
                    response.getStatus().getErrors() != null && 
                    response.getStatus().getErrors().getError().size() > 0) {
                // Same rule as the blockage delete: exactly one error with a listed code is
                // ignored, and anything else is thrown.
                if (!(response.getStatus().getErrors().getError().size() == 1 &&
                            IGNORABLE_ERRORS.contains(
                                    response.getStatus().getErrors().getError().get(0).getCode()))) {
                throw new ValidationExceptionNonRollbacking(createExceptionMessage(getAccountNumber(asset.getBankAccountPrefix(), asset.getBankAccount()), 
                        response.getStatus().getErrors()));
                }
            }
        } else {
            logger.info("Not sending delete account reservation for asset " + asset.getAssetId() + " because wholeAccountBlockageID is not set");
        }
        
        return asset;
    }
    
    /**
     * Deletes one receivable reservation the same way as the blockage delete, restoring the old
     * end date before throwing on errors that cannot be ignored.
     */
    public ReceivableAsset convertDeleteAccountReservationForReceivableBankAccount(ReceivableAsset asset, ReceivableBankAccount account) throws Fault {
        
        if (!(accountReservationServiceEnabled != null && accountReservationServiceEnabled)) {
            return asset;
        }
        
        Date yesterday = getYesterday();
        // The old end date is kept so it can be put back if the service rejects the delete.
        Date oldBlockageEndDate = account.getBlockageEndDate();
        account.setBlockageEndDate(yesterday);
        
        if (account.getBlockageID() != null) {
            logger.info("Sending delete account reservation for asset " + asset.getAssetId() + " and account " + account.getBankAccountPrefix() + " " + account.getBankAccount());
            UpdateAccountReservationRequest request = createDeleteAccountReservationRequest(
                    asset, account);
            UpdateAccountReservationResponse response = updateAccountReservation(request);
            
            if (response != null && response.getStatus() != null) {
                if (response.getStatus().getErrors() != null && 
                        response.getStatus().getErrors().getError().size() > 0) {
                    if (!(response.getStatus().getErrors().getError().size() == 1 &&
                            IGNORABLE_ERRORS.contains(
                                    response.getStatus().getErrors().getError().get(0).getCode()))) {
                        account.setBlockageEndDate(oldBlockageEndDate);
                        throw new ValidationExceptionNonRollbacking(createExceptionMessage(getAccountNumber(account.getBankAccountPrefix(), account.getBankAccount()),
                            response.getStatus().getErrors()));
                    }
                    
                }
                // Terminated is set whenever the service answered with a status and no error that
                // forces a throw. That includes a single ignorable error, and a status with a
                // non-OK result but no errors. Without a status the state is left as it was,
                // though the end date stays yesterday.
                account.setState(BANK_ACCOUNT_STATE_TERMINATED);
            }
        } else {
            logger.info("Not sending delete account reservation for asset " + asset.getAssetId() + " and account " + account.getBankAccountPrefix() + " " + account.getBankAccount() + " because blockageID is not set");
        }        
        
        return asset;
    }
    
    /**
     * Midnight at the start of the current day in the JVM's default time zone. Comparisons against
     * it treat any time later today as not before today.
     */
    private static final Date getToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
    
    /**
     * Midnight of the previous day. Calendar.add rolls across month and year boundaries, so on the
     * first of a month it yields the last day of the previous month.
     */
    private static final Date getYesterday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }
    
    /**
     * Joins prefix and number with a hyphen: "19" and "123" give "19-123", and a null or empty
     * prefix gives just "123". A null number appears as the text "null".
     */
    private static final String getAccountNumber(String prefix, String number) {
        return (StringUtils.isEmpty(prefix) ? "" : prefix + "-") + number;
    }

}
