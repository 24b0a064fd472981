package cz.talberia.esbstub;

import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.Component;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.Components;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.Content;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.GetComponentRequest;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.GetComponentResponse;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.GetRecordRequest;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.GetRecordResponse;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.MinimalRecordComponent;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.Record;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RecordComponent;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RecordDossier;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RecordOverview;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RecordService;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.Records;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RegisterRecordRequest;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RegisterRecordResponse;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RegistrationRecord;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RegistrationRecordDossier;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.SearchRecordsRequest;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.SearchRecordsResponse;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): the records (file) service. Records are "record" entries keyed
 * by duid, the dossiers they are filed in "recordDossier" entries under the same duid, and each
 * component's content a "recordComponent" entry keyed by component id. Register files a new record,
 * get and search read the stored ones.
 */
@WebService(endpointInterface = "cz.talberia.colman_sesp0001.services.recordservice.v02_02.RecordService",
        targetNamespace = "http://talberia.cz/colman_sesp0001/services/recordservice/v02_02",
        serviceName = "RecordService", portName = "RecordServicePort")
public class RecordServiceStandIn extends EsbService implements RecordService {

    private final AtomicLong nextId = new AtomicLong(1);

    public RecordServiceStandIn() {
        EsbRecords.kind("record", Record.class);
        EsbRecords.kind("recordDossier", RecordDossier.class);
        EsbRecords.kind("recordComponent", Component.class);
    }

    @Override
    public RegisterRecordResponse registerRecord(RegisterRecordRequest request) {
        RegisterRecordResponse response = new RegisterRecordResponse();
        RegistrationRecord registration = request.getRecord();
        if (registration == null || blank(registration.getRecordType()) || registration.getComponents() == null
                || registration.getComponents().getComponent().isEmpty()) {
            response.setStatus(EsbStatus.error(Status.class, "INVALID_RECORD", "a record needs a type and a component"));
            return response;
        }
        String duid = blank(registration.getDuid()) ? "DUID-" + nextId.getAndIncrement() : registration.getDuid();
        if (records().one("record", duid, Record.class) != null) {
            response.setStatus(EsbStatus.error(Status.class, "DUPLICATE_RECORD", "record " + duid + " is already registered"));
            return response;
        }
        Record record = new Record();
        record.setDuid(duid);
        record.setRecordType(registration.getRecordType());
        record.setRecordForm(registration.getRecordForm());
        record.setRecordState("REGISTERED");
        record.setRegistrationDate(DocumentServiceStandIn.now());
        record.setComponents(new Components());
        for (RecordComponent rc : registration.getComponents().getComponent()) {
            String componentId = duid + "-C" + nextId.getAndIncrement();
            MinimalRecordComponent minimal = new MinimalRecordComponent();
            minimal.setComponentId(componentId);
            minimal.setUpdateDate(record.getRegistrationDate());
            record.getComponents().getComponent().add(minimal);
            Component component = new Component();
            component.setContent(EsbCopy.copy(rc.getContent(), Content.class));
            records().add("recordComponent", componentId, component);
        }
        records().add("record", duid, record);
        if (registration.getDossiers() != null) {
            for (RegistrationRecordDossier d : registration.getDossiers().getDossier()) {
                records().add("recordDossier", duid, EsbCopy.copy(d, RecordDossier.class));
            }
        }
        response.setStatus(EsbStatus.ok(Status.class));
        return response;
    }

    @Override
    public GetRecordResponse getRecord(GetRecordRequest request) {
        String duid = request.getRecord() == null ? null : request.getRecord().getDuid();
        GetRecordResponse response = new GetRecordResponse();
        Record record = records().one("record", String.valueOf(duid), Record.class);
        response.setRecord(record);
        response.setStatus(record == null ? EsbStatus.notFound(Status.class, "Record", duid) : EsbStatus.ok(Status.class));
        return response;
    }

    @Override
    public GetComponentResponse getComponent(GetComponentRequest request) {
        String componentId = request.getComponent() == null ? null : request.getComponent().getComponentId();
        GetComponentResponse response = new GetComponentResponse();
        Component component = records().one("recordComponent", String.valueOf(componentId), Component.class);
        if (component == null) {
            response.setStatus(EsbStatus.notFound(Status.class, "RecordComponent", componentId));
            return response;
        }
        for (List<Record> list : records().byId("record", Record.class).values()) {
            Record stored = list.get(0);
            if (stored.getComponents() != null) {
                for (MinimalRecordComponent c : stored.getComponents().getComponent()) {
                    if (componentId.equals(c.getComponentId())) {
                        Record answer = EsbCopy.copy(stored, Record.class);
                        answer.setComponent(component);
                        response.setRecord(answer);
                    }
                }
            }
        }
        response.setStatus(response.getRecord() == null ? EsbStatus.notFound(Status.class, "Record of component", componentId)
                : EsbStatus.ok(Status.class));
        return response;
    }

    @Override
    public SearchRecordsResponse searchRecords(SearchRecordsRequest request) {
        SearchRecordsResponse response = new SearchRecordsResponse();
        response.setRecords(new Records());
        List<RecordDossier> wanted = request.getDossierSearchCriteria() == null ? null : request.getDossierSearchCriteria().getDossiers();
        for (Map.Entry<String, List<RecordDossier>> filed : records().byId("recordDossier", RecordDossier.class).entrySet()) {
            if (wanted != null && !wanted.isEmpty() && !filedIn(filed.getValue(), wanted)) {
                continue;
            }
            Record record = records().one("record", filed.getKey(), Record.class);
            if (record != null) {
                RecordOverview overview = EsbCopy.copy(record, RecordOverview.class);
                overview.setCreationDate(record.getRegistrationDate());
                overview.setUrls(record.getUrls().isEmpty() ? null : record.getUrls().get(0));
                response.getRecords().getRecord().add(overview);
            }
        }
        response.setStatus(EsbStatus.ok(Status.class));
        return response;
    }

    private static boolean filedIn(List<RecordDossier> filed, List<RecordDossier> wanted) {
        for (RecordDossier w : wanted) {
            for (RecordDossier f : filed) {
                if (Objects.equals(w.getCdmEntity(), f.getCdmEntity()) && Objects.equals(w.getReference(), f.getReference())) {
                    return true;
                }
            }
        }
        return false;
    }
}
