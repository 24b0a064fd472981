package cz.talberia.colmanejb.modeling;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.thoughtworks.xstream.XStream;
import cz.talberia.colman.model.allocation.AllocationResult;
import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.dto.AllocationResultDTO;
import cz.talberia.colman.model.dto.AssetAllocationResultDTO;
import cz.talberia.colman.model.dto.AttachableToModelDTO;
import cz.talberia.colman.model.dto.BaseEntityDTO;
import cz.talberia.colman.model.dto.BasicLoanDTO;
import cz.talberia.colman.model.dto.CollateralAllocationResultDTO;
import cz.talberia.colman.model.dto.CollateralAssetDTO;
import cz.talberia.colman.model.dto.CollateralDTO;
import cz.talberia.colman.model.dto.CollateralSubtypeSettingsDTO;
import cz.talberia.colman.model.dto.LoanAllocationResultDTO;
import cz.talberia.colman.model.dto.ManuallySet;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.ModelingSnapshots;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.sheetgenerator.filter.PartnerFilter;
import cz.talberia.colmanapi.ReflectionUtil;
import cz.talberia.colmanapi.allocation.AllocationResultProvider;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphManager;
import cz.talberia.colmanapi.graph.shared.AllocationGraphElement;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.modeling.ExportSheetEnum;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.modeling.snapshot.graph.SnapshotGraph;
import cz.talberia.colmanapi.modeling.snapshot.graph.SnapshotGraphEdge;
import cz.talberia.colmanapi.modeling.snapshot.graph.SnapshotGraphNode;
import cz.talberia.colmanapi.sheetGenerator.CollateralOverviewSheetGeneratorManager;
import cz.talberia.colmanapi.sheetGenerator.ExportSheetUtil;
import cz.talberia.colmanejb.allocation.graph.ResultProviderFactory;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.listcontentexport.ListExportPropertyValueResolver;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.EJBHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.Graphs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class ModelingManagerBean extends AbstractManager implements ModelingManager {


    private static final Logger logger = LoggerFactory.getLogger(ModelingManager.class);

    @EJB
    private AllocationGraphManager allocationGraphManager;

    @EJB
    private CollateralOverviewSheetGeneratorManager cosGeneratorManager;

    @EJB
    private ResultProviderFactory resultProviderFactory;
    
    @EJB
    private StateMachineManager stateMachineManager;

    @Override
    public void applyHiding(final AllocationGraph graph, final ModelingEntity modelingEntity) {
        // Hidden loans, collaterals and assets are each loaded once, so the loop below only does
        // list lookups. Relations flagged hidden for this modeling entity are the only ones
        // returned.
        List<BasicLoan> hiddenLoans = runJPQLQuery("select r.loan from ModelingLoanRelation r where r.modelingEntity = ? and hidden = true", BasicLoan.class, modelingEntity);
        List<Collateral> hiddenCollaterals = runJPQLQuery("select r.collateral from ModelingCollateralRelation r where r.modelingEntity = ? and hidden = true", Collateral.class, modelingEntity);
        List<CollateralAsset> hiddenAssets = runJPQLQuery("select r.collateralAsset from ModelingAssetRelation r where r.modelingEntity = ? and hidden = true", CollateralAsset.class, modelingEntity);
        // Nodes are removed through the iterator so the graph can be changed while it is walked.
        Iterator<Node> nodeIterator = graph.iterator();
        while (nodeIterator.hasNext()) {
            Node node = nodeIterator.next();
            AttachableToModel data = (AttachableToModel) node.getAttribute("graphElementData");
            if (data instanceof BasicLoan && hiddenLoans.contains(data)) {
                // If the loan will be hidden, we have to mark all connected collaterals as ADDED
                Iterable<Edge> edges = graph.getEachLoanCollateralLink(node);
                for (Edge edge : edges) {
                    Node colNode = edge.getOpposite(node);
                    colNode.setAttribute("state", AllocationGraphElement.State.ADDED);
                }
                nodeIterator.remove();
            } else if (data instanceof Collateral && hiddenCollaterals.contains(data)) {
                nodeIterator.remove();
            } else if (data instanceof CollateralAsset && hiddenAssets.contains(data)) {
                nodeIterator.remove();
            } else {
                // For any other node, hiding comes from the node attribute. A missing attribute
                // counts as not hidden.
                Boolean hiddenElement = (Boolean) node.getAttribute("HIDDEN_ELEMENT");
                if (hiddenElement != null && hiddenElement) {
                    nodeIterator.remove();
                }
            }
        }
    }

    /**
     * Clears the modelled limits of a loan only when no modeling entity outside the 'activated'
     * state still refers to it. The loan is looked up again so the change lands on a managed
     * instance. A loan that no longer exists is skipped.
     */
    private void resetModelledValuesIfNeeded(final Collection<BasicLoan> loans) {
        for (BasicLoan loan : loans) {
            int res = getCrudManager().runJPQLQuery(
                            "from ModelingLoanRelation rel where rel.modelingEntity.state != 'activated' and rel.loan = ?",
                            loan)
                            .size();
            if (res == 0) {
                loan = getEntityManager().find(BasicLoan.class, loan.getId());
                if (loan != null) {
                    loan.setModelledLimit(null);
                    loan.setModelledLimitBccy(null);
                }
            }
        }
    }

    @Override
    public ModelingSnapshots createSnapshotByModelingEntity(final ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        // Once the model is activated and its latest snapshot is already final, that snapshot is
        // returned and no new one is built.
        ModelingSnapshots lastSnapshot = getLastSnapshotByModel(modelingEntity);
        if (lastSnapshot != null && lastSnapshot.getModelingState().equals("FIN") && modelingEntity.getState().equals(ModelingEntity.State.activated.name())) {
            return lastSnapshot;
        }
        ModelingSnapshots snapshot = new ModelingSnapshots();

        AllocationGraph allocationGraph = getModelingGraph(modelingEntity);
        allocationGraph.setModelingEntitiesWhichCreatedTheGraph(Collections.singleton(modelingEntity));
        SnapshotGraph snapshotGraph = convertAllocationToSnapshotGraph(modelingEntity, allocationGraph);

        // The graph is serialized here, before the legal structure is merged in and loans are
        // filtered. The stored graph therefore holds only the modeling graph, while the generated
        // sheet also shows the legal structure.
        setSnapshotGraph(snapshot, snapshotGraph);

        PartnerFilter partnerFilter = new PartnerFilter(Collections.<Partner> singletonList(getPartner(modelingEntity)));

        // Find the USER who ordered the snapshot creation to obtain its language
        UserManager userManager = (UserManager) EJBHelper.getInstance().getEjb(UserManager.class);
        User user = userManager.findUserById(ctx.getUserId());
        final String lang = user.getLanguageCode();
        final Map<Class, ListExportPropertyValueResolver> propertyValueToStringConverter = new ExportSheetUtil().getExportSheetConverters(lang, user.getId());

        AllocationGraph legalStructures = allocationGraphManager.getLegalStructure(Lists.newArrayList(getPartner(modelingEntity)));
        Graphs.mergeIn(allocationGraph, legalStructures);

        // Filtering runs after the merge so that it also applies to the merged legal structure.
        allocationGraphManager.filterLoans(allocationGraph);
        byte[] sheet = cosGeneratorManager.generateSheet(allocationGraph, partnerFilter, null,
                        propertyValueToStringConverter, ExportSheetEnum.BOTH, lang);
        snapshot.setCosContent(sheet);
        snapshot.setModelingEntity(modelingEntity);

        // Only proposed, approved and activated map to a snapshot state. Any other model state
        // leaves the snapshot's modeling state unset.
        ModelingEntity.State modelingState = ModelingEntity.State.valueOf(modelingEntity.getState());
        if (ModelingEntity.State.proposed.equals(modelingState)) {
            snapshot.setModelingState("PROP");
        } else if (ModelingEntity.State.approved.equals(modelingState)) {
            snapshot.setModelingState("APPR");
        } else if (ModelingEntity.State.activated.equals(modelingState)) {
            snapshot.setModelingState("FIN");
        }
        // The snapshot starts in whatever node the state machine's initial transition leads to.
        String initState = stateMachineManager.getStateMachine(snapshot, null).getInitialTransition().getFinalNode().getId();
        snapshot.setState(initState);
        return save(snapshot, ctx);
    }

    private SnapshotGraph convertAllocationToSnapshotGraph(final ModelingEntity modelingEntity,
                        final AllocationGraph allocationGraph) {
        SnapshotGraph snapshotGraph = new SnapshotGraph("blah");
        AllocationResultProvider allocationResultProvider = resultProviderFactory.getResultProvider(modelingEntity);
        Map<Node, Node> nodeMap = new HashMap<>();
        for (Node allocationNode : allocationGraph.getEachNode()) {
            AttachableToModel<?> allocationData = (AttachableToModel<?>) allocationNode.getAttribute("graphElementData");
            AttachableToModelDTO snapshotData = convertData(modelingEntity, allocationData, allocationResultProvider);
            // Nodes whose data cannot be converted to a DTO are left out of the snapshot.
            if (snapshotData != null) {
                // The snapshot node keeps the allocation node's id, so node and edge ids match
                // between the two graphs.
                SnapshotGraphNode snapshotNode = snapshotGraph.addNode(allocationNode.getId());
                snapshotNode.setAttribute("graphElementData", snapshotData);

                // Copy the node attributes of the allocation graph to the snapshot node.
                Object state = allocationNode.getAttribute("state");
                Object section = allocationNode.getAttribute("section");
                Object classes = allocationNode.getAttribute("classes");
                Object type = allocationNode.getAttribute("type");
                Object nodeYIdxAttrName = allocationNode.getAttribute("graph_organizer_y_idx");
                snapshotNode.setAttribute("state", state);
                snapshotNode.setAttribute("section", section);
                snapshotNode.setAttribute("classes", classes);
                snapshotNode.setAttribute("type", type);
                snapshotNode.setAttribute("graph_organizer_y_idx", nodeYIdxAttrName);

                // Records which snapshot node stands for each allocation node, so the edges below
                // can be linked to the new nodes.
                nodeMap.put(allocationNode, snapshotNode);
            }
        }
        for (Edge allocationEdge : allocationGraph.getEachEdge()) {
            Node snapshotNode0 = nodeMap.get(allocationEdge.getNode0());
            Node snapshotNode1 = nodeMap.get(allocationEdge.getNode1());
            // An edge is copied only when both of its ends were copied. Edges touching a skipped
            // node are dropped.
            if (snapshotNode0 != null && snapshotNode1 != null) {
                SnapshotGraphEdge snapshotEdge = snapshotGraph.addEdge(allocationEdge.getId(), snapshotNode0.getIndex(), snapshotNode1.getIndex());
                Object state = allocationEdge.getAttribute("state");
                if (state != null) {
                    snapshotEdge.setAttribute("state", state);
                }
            }
        }
        return snapshotGraph;
    }

    private AttachableToModelDTO convertData(final ModelingEntity modelingEntity, final AttachableToModel<?> source,
                    final AllocationResultProvider allocationResultProvider) {
        AttachableToModelDTO result = null;
        if (source instanceof CollateralAsset) {
            result = convertAsset((CollateralAsset) source, allocationResultProvider);
        } else if (source instanceof Collateral) {
            result = convertCollateral((Collateral) source, allocationResultProvider);
        } else if (source instanceof BasicLoan) {
            result = convertLoan(modelingEntity, (BasicLoan) source, allocationResultProvider);
        }
        // Only a converted element gets the newly-created flag. Unsupported types return null and
        // are not flagged.
        if (null != result) {
            result.setNewlyCreatedInModel(isNewlyCreatedInModel(source, modelingEntity));
        }
        return result;
    }

    private CollateralAssetDTO convertAsset(CollateralAsset asset,
                    final AllocationResultProvider allocationResultProvider) {
        CollateralAssetDTO assetDTO = new CollateralAssetDTO();
        // The asset is loaded again by id, so properties are copied from the persisted entity and
        // not from the graph's instance.
        asset = find(CollateralAsset.class, asset.getId());

        AssetAllocationResult actualResult = allocationResultProvider.getActualResult(asset);
        assetDTO.setActualResult(convertAllocationResult(actualResult));
        assetDTO.setFloating(asset.isFloatingAsset());

        try {
            // The names of fields marked @ManuallySet are passed along with the copy. If copying
            // fails, the error is only logged and a partly filled DTO is still returned.
            BeanUtils.copyProperties(assetDTO, asset, getManuallySetProperties(CollateralAssetDTO.class));
            if (asset.getCollateralTypeSettings() != null) {
                CollateralSubtypeSettingsDTO typeSettingsDTO = new CollateralSubtypeSettingsDTO();
                BeanUtils.copyProperties(typeSettingsDTO, asset.getCollateralTypeSettings(), getManuallySetProperties(CollateralSubtypeSettingsDTO.class));
                assetDTO.setCollateralTypeSettings(typeSettingsDTO);
            }
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error("Error copying asset properties", e);
        }
        return assetDTO;
    }

    private CollateralDTO convertCollateral(Collateral collateral,
                    final AllocationResultProvider allocationResultProvider) {
        CollateralDTO collateralDTO = new CollateralDTO();
        CollateralAllocationResult actualResult = allocationResultProvider.getActualResult(collateral);
        collateralDTO.setActualResult(convertAllocationResult(actualResult));

        try {
            BeanUtils.copyProperties(collateralDTO, collateral, getManuallySetProperties(CollateralDTO.class));
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            logger.error("Error copying collateral properties", e);
        }
        return collateralDTO;
    }

    private BasicLoanDTO convertLoan(final ModelingEntity modelingEntity, BasicLoan loan,
                    final AllocationResultProvider allocationResultProvider) {
        BasicLoanDTO loanDTO = new BasicLoanDTO();
        loan = find(BasicLoan.class, loan.getId());
        // The modelled changes are applied to the managed entity before the allocation result is
        // read and the properties are copied, so both reflect the model.
        applyModelledChanges(loan);
        LoanAllocationResult actualResult = allocationResultProvider.getActualResult(loan);
        loanDTO.setActualResult(convertAllocationResult(actualResult));

        Partner loanMainDebtor = loan.getMainDebtor().getPartner();
        // Ids are compared as primitives, because comparing two Long objects with != would test
        // identity. Debtor details are filled only when the loan's main debtor differs from the
        // model's partner.
        if (getPartner(modelingEntity).getId().longValue() != loanMainDebtor.getId().longValue()) {
            loanDTO.setMainDebtorCluid(loanMainDebtor.getCluid());
            loanDTO.setMainDebtorDescription(loanMainDebtor.getDescription());
        }

        // In this point we have to detach the loan entity, so it won't be saved into the DB
        try {
            BeanUtils.copyProperties(loanDTO, loan, getManuallySetProperties(BasicLoanDTO.class));
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            logger.error("Error copying loan properties", e);
        }
        getEntityManager().detach(loan);
        return loanDTO;
    }

    private <T extends AllocationResultDTO<S>, S extends AllocationResult> T convertAllocationResult(S result) {
        // A null result, or one of an unhandled type, yields null. The cast at the end is
        // unchecked, so the caller's expected DTO type has to match the result's type.
        Object o = null;
        if (result instanceof AssetAllocationResult) {
            o = new AssetAllocationResultDTO();
        } else if (result instanceof CollateralAllocationResult) {
            o = new CollateralAllocationResultDTO();
        } else if (result instanceof LoanAllocationResult) {
            o = new LoanAllocationResultDTO();
        }

        if (o != null) {
            try {
                BeanUtils.copyProperties(o, result);
            } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                logger.error("Error copying properties", e);
            }
        }
        return (T) o;
    }

    private String[] getManuallySetProperties(final Class<? extends BaseEntityDTO> clazz) {
        List<Field> fields = new ArrayList<>();
        // Collects the declared fields of the DTO class and its superclasses, with the walk
        // bounded by BaseEntityDTO's superclass.
        ReflectionUtil.getAllFields(fields, clazz, BaseEntityDTO.class.getSuperclass());
        return fields.stream().filter(field -> field.isAnnotationPresent(ManuallySet.class)).map(Field::getName)
                        .toArray(String[]::new);
    }

    public SnapshotGraph getSnapshotGraph(final ModelingSnapshots snapshot,
                    final boolean removeUnsecuredSubloans) {
        SnapshotGraph snapshotGraph = getSnapshotGraph(snapshot);
        if (removeUnsecuredSubloans) {
            allocationGraphManager.filterLoans(snapshotGraph);
        }
        return snapshotGraph;
    }

    public SnapshotGraph getSnapshotGraph(final ModelingSnapshots snapshot) {
        // Returns null when the snapshot has no stored content. Callers that stream the graph's
        // nodes need content to be present.
        SnapshotGraph graph = null;
        String xml = snapshot.getSnapshotContent();
        if (xml != null) {
            XStream xStream = new XStream();
            graph = (SnapshotGraph) xStream.fromXML(xml);
        }
        return graph;
    }

    public void setSnapshotGraph(final ModelingSnapshots snapshot, final SnapshotGraph graph) {
        // A null graph clears the stored content, so a later read gives back null.
        if (graph != null) {
            XStream xStream = new XStream();
            String xml = xStream.toXML(graph);
            snapshot.setSnapshotContent(xml);
        } else {
            snapshot.setSnapshotContent(null);
        }
    }

    public Set<CollateralAssetDTO> getSnapshotAssets(final ModelingSnapshots snapshot) {
        return getSnapshotData(snapshot, CollateralAssetDTO.class);
    }

    public Set<CollateralDTO> getSnapshotCollaterals(final ModelingSnapshots snapshot) {
        return getSnapshotData(snapshot, CollateralDTO.class);
    }

    public Set<BasicLoanDTO> getSnapshotLoans(final ModelingSnapshots snapshot) {
        return getSnapshotData(snapshot, BasicLoanDTO.class);
    }

    private <T extends AttachableToModelDTO> Set<T> getSnapshotData(final ModelingSnapshots snapshot,
                    final Class<T> clazz) {
        SnapshotGraph graph = getSnapshotGraph(snapshot);
        // The graph is deserialized on every call. Duplicate DTOs collapse in the set according to
        // their equals.
        return StreamSupport.stream(graph.getEachNode().spliterator(), false)
                        .map(node -> node.getAttribute("graphElementData")).filter(clazz::isInstance)
                        .map(clazz::cast).collect(Collectors.toSet());

    }

    public Set<CollateralAssetDTO> getConnectedAssets(final ModelingSnapshots snapshot,
                    final AttachableToModelDTO baseData) {
        return getConnectedSnapshotData(snapshot, baseData, CollateralAssetDTO.class);
    }

    public Set<CollateralDTO> getConnectedCollaterals(final ModelingSnapshots snapshot,
                    final AttachableToModelDTO baseData) {
        return getConnectedSnapshotData(snapshot, baseData, CollateralDTO.class);
    }

    public Set<BasicLoanDTO> getConnectedLoans(final ModelingSnapshots snapshot, final AttachableToModelDTO baseData) {
        return getConnectedSnapshotData(snapshot, baseData, BasicLoanDTO.class);
    }

    private <T extends AttachableToModelDTO> Set<T> getConnectedSnapshotData(final ModelingSnapshots snapshot,
                    final AttachableToModelDTO baseData, final Class<T> clazz) {
        SnapshotGraph graph = getSnapshotGraph(snapshot);
        // The base node is found by equals on its DTO, and the first match is used.
        Node baseNode = StreamSupport.stream(graph.getEachNode().spliterator(), false)
                        .filter(node -> baseData.equals(node.getAttribute("graphElementData"))).findFirst()
                        .orElse(null);
        // Returns null, not an empty set, when the base element is not in the snapshot.
        return (baseNode == null) ? null : StreamSupport.stream(baseNode.getEachEdge().spliterator(), false)
                        .map(edge -> edge.getOpposite(baseNode).getAttribute("graphElementData"))
                        .filter(clazz::isInstance).map(clazz::cast).collect(Collectors.toSet());
    }

    @Override
    public void updateConnectedModelings(final Set<ModelingEntity> modelings, MethodExecutionContext ctx) {
        for (ModelingEntity modelingEntity : modelings) {
            // Models that no longer exist in the database are skipped.
            ModelingEntity persistedModel = find(ModelingEntity.class, modelingEntity.getId());
            if (persistedModel != null) {
                updateConnectedElement(persistedModel, ctx);
            }
        }
    }

    public Set<CollateralAsset> getActiveAssetsOfLoan(BasicLoan loanParam) {
        // The loan is loaded again so that its collateral links come from the persisted entity.
        loanParam = getEntityManager().find(BasicLoan.class, loanParam.getId());
        Set<BasicLoan> loans = Sets.newHashSet(loanParam);
        Set<CollateralAsset> assets = Sets.newHashSet();
        // For a multi-purpose line, the assets of its child loans are included as well.
        if (loanParam instanceof MultiPurposeLine) {
            BasicLoanManager loanManager = (BasicLoanManager) EJBHelper.getInstance().getEjb(BasicLoanManager.class);
            List<BasicLoan> childLoans = loanManager.getMplLoans(loanParam);
            loans.addAll(childLoans);
        }
        for (BasicLoan loan : loans) {
            for (LoanCollateralLink loanCollateralLink : loan.getLoanCollateralLinks()) {
                CollateralAsset asset = loanCollateralLink.getCollateral().getCollateralAsset();
                // The set keeps an asset only once, even when several loans or links point to it.
                assets.add(asset);
            }
        }
        return assets;
    }

}
