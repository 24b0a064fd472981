/*
 * Builds and sends StartProcessRequest messages to the LoanAndCollateral web service for
 * collaterals that have been terminated. One public entry point sends a REQ_RELEASE_DOC request.
 * It carries application links, a note, collateral details paired with their loans, and an
 * insurance for each asset that qualifies. The other entry point sends a REQ_NOTE_FINALIZATION
 * request whose note lists, for each collateral, the strings it is paired with. Both paths reload
 * entities through the shared batch manager before reading them, set the message header just
 * before the call, and check the response status only when the thread's context is a
 * CSMethodExecutionContext in EOD mode.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralGen;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.CSEmployee;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.ApplicationLink;
import cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.ApplicationLinks;
import cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.CSClient;
import cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.Collaterals;
import cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.ENLCDRequestType;
import cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.ENLanguage;
import cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.Fault;
import cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.Insurances;
import cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.LoanAndCollateral;
import cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.LoanAndCollateral_Service;
import cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.Note;
import cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.ObjectFactory;
import cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.StartProcessRequest;
import cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.StartProcessResponse;
import cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.User;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.util.CodeBaseUtils;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.PropertyURLUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.EJBHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service wrapper for LoanAndCollateralService
 *
 */
public class LoanAndCollateralServiceWrapper extends ServiceWrapper<LoanAndCollateral> {

    private static final Logger logger = LoggerFactory.getLogger(LoanAndCollateralServiceWrapper.class.getName());

    private static final String WINDOW_NAME = "Colman";
    private static final String LINK_LABEL_WITH_AGREEMENT_NR = "Collateral details - agreement number: ";
    private static final String COLLATERAL_DATA_TEXT = "@{collateralData}";
    /**
     * Template for the note text: the placeholder is replaced by one bracketed line per
     * collateral, each ending in a newline, so the closing words follow the last line directly;
     * with no collaterals the placeholder becomes empty.
     */
    private static final String NOTE_TEXT = "Uvedená zajištění\n" + COLLATERAL_DATA_TEXT + "byla ukončena v systému COLMAN.";

    /**
     * Obtained once when the wrapper is constructed and used to reload every collateral, asset,
     * partner and insurance before its fields are read.
     */
    private final CSBatchManager batchManager = EJBHelper.getInstance().getEjb(CSBatchManager.class);
    private final ObjectFactory objectFactory = new ObjectFactory();

    public LoanAndCollateralServiceWrapper() {
        super(LoanAndCollateral.class, new LoanAndCollateral_Service().getLoanAndCollateral());
    }

    /**
     * The map must not be empty, because its first key is read for logging and for the
     * collateral-level flags. Insertion order of the map sets the order of links and collaterals
     * in the request. A Fault or runtime error from the service call propagates to the caller.
     */
    public void startProcessRequest(LinkedHashMap<Collateral, BasicLoan> terminatedCollaterals, Partner mainDebtor, boolean isAutomaticTermination) throws Fault {
        logger.info("Sending REQ_RELEASE_DOC LoanAndCollateral / startProcessRequest: " + terminatedCollaterals.keySet().iterator().next());

        StartProcessRequest request = createStartProcessRequest(terminatedCollaterals, mainDebtor, isAutomaticTermination);
        // Header is set after the request is built and immediately before the service call.
        setMessageHeader();
        StartProcessResponse response = getService().startProcess(request);
        // A null response is ignored, and outside EOD mode a returned error status is not checked
        // either.
        if (response != null) {
            MethodExecutionContext ctx = MethodExecutionContextTreadLocal.get();
            if (ctx != null && ctx instanceof CSMethodExecutionContext) {
                if (((CSMethodExecutionContext) ctx).isEodMode()) {
                    // Handle status from the response
                    errorHandling(response.getStatus(), "startProcessResponse");
                }
            }
        }
    }

    /**
     * Same flow as the release variant, but the request carries only links, client, users and a
     * note; the first key's collateral decides the main debtor.
     */
    public void startProcessRequest(LinkedHashMap<Collateral, Set<String>> terminatedCollaterals) throws Fault {
        logger.info("Sending StartProcessRequest: " + terminatedCollaterals.keySet().iterator().next());

        StartProcessRequest request = createStartProcessRequest(terminatedCollaterals);
        setMessageHeader();
        StartProcessResponse response = getService().startProcess(request);
        if (response != null) {
            MethodExecutionContext ctx = MethodExecutionContextTreadLocal.get();
            if (ctx != null && ctx instanceof CSMethodExecutionContext) {
                if (((CSMethodExecutionContext) ctx).isEodMode()) {
                    // Handle status from the response
                    errorHandling(response.getStatus(), "StartProcessResponse");
                }
            }
        }
    }

    /**
     * Assembles the release request: the main debtor is reloaded by id, the primary employee of
     * that debtor fills both initiator and requester, and insurances are added from the assets of
     * all keys.
     */
    private StartProcessRequest createStartProcessRequest(LinkedHashMap<Collateral, BasicLoan> terminatedCollaterals, Partner mainDebtor, boolean isAutomaticTermination) {
        StartProcessRequest result = objectFactory.createStartProcessRequest();
        result.setRequestType(ENLCDRequestType.REQ_RELEASE_DOC);
        result.getLanguage().add(ENLanguage.CZ);
        result.setUrgent(false);

        // main debtor
        if (mainDebtor != null) {
            mainDebtor = batchManager.find(Partner.class, mainDebtor.getId());
        } else {
            // The debtor stays null here, so the client gets an empty cluid and the employee
            // lookup receives null.
            logger.error("Main debtor not found for collateral: " + terminatedCollaterals.keySet().iterator().next());
        }

        // operator
        CSEmployee employee = EJBHelper.getInstance().getEjb(PartnerManager.class).findPrimaryCSEmployee(mainDebtor);

        // fill the request
        result.setApplicationLinks(createApplicationLinks(terminatedCollaterals.keySet()));
        result.setClient(createCSClient(mainDebtor));
        result.setInitiator(createInitiator(employee));
        result.setRequester(createRequester(employee));
        result.setNote(createNote(terminatedCollaterals.keySet()));
        result.setCollaterals(createCollaterals(terminatedCollaterals, isAutomaticTermination));

        // Several collaterals can share one asset, so an asset may appear more than once in this
        // list; the insurance id check below keeps such repeats from being sent twice.
        List<CollateralAsset> collectCollateralAssets = terminatedCollaterals.keySet().stream()
                .map(CollateralGen::getCollateralAsset)
                .collect(Collectors.toList());

        for (CollateralAsset asset : collectCollateralAssets) {
            asset = batchManager.find(CollateralAsset.class, asset.getId());
            if (!CollectionUtils.isEmpty(asset.getInsurances())) {
                // Only insurances whose state is exactly "CREATED" count as active.
                List<Insurance> activeInsurances = asset.getInsurances().stream()
                        .filter(value -> "CREATED".equals(value.getState()))
                        .collect(Collectors.toList());

                // If several assets qualify, each qualifying insurance is added once to the
                // Insurances. Two or more active insurances on one asset send none for it.
                if (activeInsurances.size() == 1 && !insuranceConnectedToActiveColllaterals(activeInsurances)) {
                    // The first qualifying insurance creates the Insurances container; later ones
                    // are appended only if no sent entry has the same id string. Example: assets A
                    // and B each with single active insurance id 7 yields one entry "7".
                    if (result.getInsurances() == null) {
                        result.setInsurances(createInsurances(activeInsurances.get(0)));
                    } else if (result.getInsurances().getInsurance().stream()
                            .noneMatch(sent -> String.valueOf(activeInsurances.get(0).getId()).equals(sent.getInsuranceId()))) {
                        result.getInsurances().getInsurance().add(createInsurance(activeInsurances.get(0)));
                    }
                }
            }
        }

        return result;
    }

    /*
     * Returns true if any asset of the insurances that is not "released" has a collateral
     * not flagged with "MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW". The insurance is sent
     * only when this returns false.
     */
    private boolean insuranceConnectedToActiveColllaterals(List<Insurance> activeInsurances) {
        // An empty list returns false, so the insurance is sent. The loops stop at the first
        // matching collateral.
        for (Insurance insurance : activeInsurances) {
            for (CollateralAsset asset : insurance.getAssets()) {

                // Each asset is reloaded and unproxied so that its state and collateral collection
                // are read from the current entity.
                asset = EntityUtil.unproxy(batchManager.find(CollateralAsset.class, asset.getId()));
                if (!"released".equals(asset.getState())) {

                    for (Collateral collateral : asset.getCollaterals()) {
                        collateral = EntityUtil.unproxy(batchManager.find(Collateral.class, collateral.getId()));
                        // A collateral with null processing flags counts as not marked, so it also
                        // makes the method return true.
                        if (collateral.getProcessingFlags() == null || !collateral.getProcessingFlags().contains("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds the note-finalization request; unlike the release variant it sets no collaterals or
     * insurances, and the main debtor is resolved from the first collateral through
     * CollateralManager.
     */
    private StartProcessRequest createStartProcessRequest(LinkedHashMap<Collateral, Set<String>> terminatedCollaterals) {
        StartProcessRequest result = objectFactory.createStartProcessRequest();
        result.setRequestType(ENLCDRequestType.REQ_NOTE_FINALIZATION);
        result.getLanguage().add(ENLanguage.CZ);
        result.setUrgent(false);

        // main debtor
        Collateral collateral = batchManager.find(Collateral.class, terminatedCollaterals.keySet().iterator().next().getId());
        Partner mainDebtor = EJBHelper.getInstance().getEjb(CollateralManager.class).getMainDebtor(collateral);
        if (mainDebtor == null) {
            logger.error("Main debtor not found for collateral: " + collateral);
        }
        // operator
        CSEmployee employee = EJBHelper.getInstance().getEjb(PartnerManager.class).findPrimaryCSEmployee(mainDebtor);

        // fill the request
        result.setApplicationLinks(createApplicationLinks(terminatedCollaterals.keySet()));
        result.setClient(createCSClient(mainDebtor));
        result.setInitiator(createInitiator(employee));
        result.setRequester(createRequester(employee));
        // Uses the map overload, so each collateral line also carries its joined strings.
        result.setNote(createNote(terminatedCollaterals));

        return result;
    }

    /**
     * One link per collateral in the set's iteration order; a null element yields an empty
     * ApplicationLink rather than being skipped.
     */
    private ApplicationLinks createApplicationLinks(Set<Collateral> terminatedCollaterals) {
        ApplicationLinks result = objectFactory.createApplicationLinks();
        for (Collateral collateral : terminatedCollaterals) {
            result.getApplicationLink().add(createApplicationLink(collateral));
        }

        return result;
    }

    /**
     * Create an application link to the collateral detail
     */
    private ApplicationLink createApplicationLink(Collateral item) {
        if (item == null) {
            return new ApplicationLink();
        }
        Collateral collateral = batchManager.find(Collateral.class, item.getId());
        ApplicationLink result = objectFactory.createApplicationLink();

        // A missing agreement number gives the label "Collateral details - agreement number: N/A".
        result.setLinkLabel(LINK_LABEL_WITH_AGREEMENT_NR + (collateral.getAgreementNumber() == null ? "N/A" : collateral.getAgreementNumber()));
        result.setLinkWindowName(WINDOW_NAME);
        // The URL identifies the collateral by its business entity descriptor and numeric id;
        // capacity 2 matches the two parameters put.
        Map<String, String> urlParams = new HashMap<String, String>(2);
        urlParams.put("entityDescriptor", collateral.getBusinessEntityDescriptorId());
        urlParams.put("entityId", String.valueOf(collateral.getId()));
        result.setLinkURL(PropertyURLUtil.generateEtityUrlWithParameters(urlParams));

        return result;
    }

    private CSClient createCSClient(Partner mainDebtor) {
        CSClient result = objectFactory.createCSClient();
        // Without a main debtor an empty cluid is sent instead of omitting the client.
        result.setCluid(mainDebtor != null ? mainDebtor.getCluid() : "");
        return result;
    }

    private User createInitiator(CSEmployee employee) {
        User result = objectFactory.createUser();
        // Initiator and requester are built identically from the same employee; an empty username
        // is sent when none was found.
        result.setUsername(employee != null ? employee.getUsername() : "");
        return result;
    }

    private User createRequester(CSEmployee employee) {
        User result = objectFactory.createUser();
        result.setUsername(employee != null ? employee.getUsername() : "");
        return result;
    }

    /**
     * Each non-null collateral adds "[collateralID,agreementNumber]" and a newline. Null elements
     * are skipped, and a null set returns a Note with no text set.
     */
    private Note createNote(Set<Collateral> terminatedCollaterals) {
        Note result = objectFactory.createNote();

        if (terminatedCollaterals == null) {
            return result;
        }
        String text = "";
        for (Collateral collateral : terminatedCollaterals) {
            if (collateral == null) {
                continue;
            }
            text += String.format("[%s,%s]\n", collateral.getCollateralID(), collateral.getAgreementNumber());
        }
        result.setNote(NOTE_TEXT.replace(COLLATERAL_DATA_TEXT, text));

        return result;
    }

    /**
     * For each entry the strings are joined with commas and null strings are skipped. The result
     * is bracketed when the set has more than one element, counting nulls. Example: {"a","b"}
     * gives "[ID,AN,[a,b]]", {"a"} gives "[ID,AN,a]", and a null set gives "[ID,AN,]".
     */
    private Note createNote(LinkedHashMap<Collateral, Set<String>> terminatedCollaterals) {
        Note result = objectFactory.createNote();

        if (terminatedCollaterals == null) {
            return result;
        }

        String text = "";
        for (Map.Entry<Collateral, Set<String>> entry : terminatedCollaterals.entrySet()) {
            String duids = "";
            if (entry.getValue() != null) {
                for (String duid : entry.getValue()) {
                    if (duid == null) {
                        continue;
                    }
                    if (!duids.isEmpty()) {
                        duids += ",";
                    }
                    duids += duid;
                }

                if (entry.getValue().size() > 1) {
                    duids = "[" + duids + "]";
                }
            }

            Collateral collateral = entry.getKey();
            // Entries with a null collateral are skipped after their strings are joined, so they
            // add no line.
            if (entry.getKey() == null) {
                continue;
            }

            text += String.format("[%s,%s,%s]\n", collateral.getCollateralID(), collateral.getAgreementNumber(), duids);
        }
        result.setNote(NOTE_TEXT.replace(COLLATERAL_DATA_TEXT, text));

        return result;
    }

    private Collaterals createCollaterals(LinkedHashMap<Collateral, BasicLoan> terminatedCollaterals, boolean isAutomaticTermination) {
        Collaterals result = objectFactory.createCollaterals();

        // The first collateral alone decides the automated-termination flag context, the
        // collection account and the digital flag for the whole block.
        Collateral collateral = terminatedCollaterals.keySet().iterator().next();
        result.setAutomatedTermination(isAutomaticTermination);
        // The collection account is sent only when electronic pledge erasure is TRUE; a null flag
        // is copied to digital as it is.
        if (Boolean.TRUE.equals(collateral.getElectronicPledgeErasure())) {
            result.setCollectionAccount(collateral.getCollectionBankAccount());
        }
        result.setDigital(collateral.getElectronicPledgeErasure());

        for (Map.Entry<Collateral, BasicLoan> entry : terminatedCollaterals.entrySet()) {
            result.getCollateral().add(createCollateral(entry.getKey(), entry.getValue()));
        }

        return result;
    }

    /**
     * Maps one terminated collateral with its loan to the service type. The base value is
     * converted to double or left null, the collateral code is translated through the
     * "CBCOL_CollateralCode" code base for "cz", and the loan number is null when no loan is
     * paired.
     */
    private cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.Collateral createCollateral(Collateral terminatedCollateral, BasicLoan loan) {
        cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.Collateral result = objectFactory.createCollateral();

        result.setAgreementNumber(terminatedCollateral.getAgreementNumber());
        result.setBaseValue(terminatedCollateral.getCollateralAsset().getBaseValue() != null ? terminatedCollateral.getCollateralAsset().getBaseValue().doubleValue() : null);
        result.setCollateralCode(CodeBaseUtils.getUniv("CBCOL_CollateralCode", terminatedCollateral.getCollateralAsset().getCollateralTypeSettings().getCollateralCode(), "cz"));
        result.setCollateralForm(terminatedCollateral.getCollateralAsset().getCollateralTypeSettings().getCollateralForm());
        result.setCollateralId(terminatedCollateral.getCollateralID());
        result.setCurrency(terminatedCollateral.getCurrency());
        result.setLoanNumber(loan != null ? loan.getLoanNumber() : null);
        result.setDeeplink(EntityUtil.getLink((BusinessEntityHolder) terminatedCollateral));

        return result;
    }

    private Insurances createInsurances(Insurance insurance) {
        Insurances result = objectFactory.createInsurances();

        result.getInsurance().add(createInsurance(insurance));

        return result;
    }

    /**
     * Maps an insurance to the service type. Insurer and payer are given by their partners'
     * cluids, and the entity id as a string becomes the insurance id used for duplicate checks
     * when building the request.
     */
    private cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.Insurance createInsurance(Insurance insurance) {
        cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.Insurance result = objectFactory.createInsurance();

        result.setInsuranceCompany(insurance.getInsuranceCompany().getPartner().getCluid());
        result.setInsuranceId(String.valueOf(insurance.getId()));
        result.setInsuranceNumber(insurance.getInsuranceContractNumber());
        result.setInsurancePayer(insurance.getPolicyHolder().getPartner().getCluid());
        result.setInsurancePledgeAgreementNumber(insurance.getPledgeAgreementNumber());
        result.setInsuranceValidTo(ConverterUtil.toXMLGregorianCalendar(insurance.getDateOfValidTo()));
        result.setDeeplink(EntityUtil.getLink((BusinessEntityHolder) insurance));
        return result;
    }
}
