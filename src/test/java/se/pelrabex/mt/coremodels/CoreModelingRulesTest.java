package se.pelrabex.mt.coremodels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;

/**
 * The core types and rules read from core-models.xml, asked the way the modeling tool asks them.
 * SwimlanesPanel and WidgetFactoryImpl's DefaultEdgeTypeFilter fetch the rules through the
 * running extension framework, so their questions are put here to the rules directly, in the
 * callers' own order.
 */
class CoreModelingRulesTest {

    private final CoreModelExtension extension = new CoreModelExtension();
    private final ModelingRules rules = new CoreModelingRules(extension);

    private ModelType model(String id) {
        return extension.getModelTypes().stream().filter(t -> t.getID().equals(id)).findFirst().get();
    }

    private SymbolType symbol(String id) {
        return extension.getSymbolTypes().stream().filter(t -> t.getID().equals(id)).findFirst().get();
    }

    private EdgeType edge(String id) {
        return extension.getEdgeTypes().stream().filter(t -> t.getID().equals(id)).findFirst().get();
    }

    /** SwimlanesPanel.getViableTypes: the symbol types a swimlane can be made of. */
    @Test
    void swimlanesAreOfferedTheSymbolTypesSwimlaneModelsTake() {
        List<ModelingRules> modelingRules = Collections.singletonList(rules);
        ModelType swimlaneModelType = model("SWIMLANE_MODEL");
        List<String> viable = new ArrayList<String>();
        for (SymbolType type : extension.getSymbolTypes()) {
            if (type.getID().equals("TEXT") || type.getID().equals("WEB_COMPONENT")) {
                continue;
            }
            boolean ok = true;
            for (ModelingRules r : modelingRules) {
                if (r.applyTo(swimlaneModelType) && !r.acceptSymbol(swimlaneModelType, type).isOk()) {
                    ok = false;
                }
            }
            if (ok) {
                viable.add(type.getID());
            }
        }
        assertEquals(Arrays.asList("PROCESS", "ACTIVITY", "PROJECT", "BUSINESS_OBJECT", "ROLE"), viable);
    }

    /** DefaultEdgeTypeFilter: a role joins an activity by the four RACI relations only. */
    @Test
    void aRoleJoinsAnActivityOnlyByRaciRelations() {
        List<EdgeType> recommended = model("PROCESS_MODEL").definedBy()
                .getEdgeRecommendations(symbol("ROLE"), symbol("ACTIVITY"));
        assertEquals(Arrays.asList("RACI_RESPONSIBLE", "RACI_ACCOUNTABLE", "RACI_CONSULTANT", "RACI_INFORMED"),
                recommended.stream().map(EdgeType::getID).collect(Collectors.toList()));
        assertTrue(extension.isEdgeRecommendationsForced(symbol("ROLE"), symbol("ACTIVITY")));
        // read the other way round, nothing is recommended and nothing is forced
        assertTrue(extension.getEdgeRecommendations(symbol("ACTIVITY"), symbol("ROLE")).isEmpty());
        assertFalse(extension.isEdgeRecommendationsForced(symbol("ACTIVITY"), symbol("ROLE")));
    }

    @Test
    void flowIsRecommendedButNotForcedBetweenProcesses() {
        assertEquals(Collections.singletonList(edge("FLOW")),
                extension.getEdgeRecommendations(symbol("BUSINESS_OBJECT"), symbol("PROCESS")));
        assertFalse(extension.isEdgeRecommendationsForced(symbol("BUSINESS_OBJECT"), symbol("PROCESS")));
    }

    @Test
    void nothingMayJoinATextSymbol() {
        assertTrue(extension.getEdgeRecommendations(symbol("PROCESS"), symbol("TEXT")).isEmpty());
        assertTrue(extension.isEdgeRecommendationsForced(symbol("PROCESS"), symbol("TEXT")));
        assertTrue(extension.isEdgeRecommendationsForced(symbol("WEB_COMPONENT"), symbol("ROLE")));
    }

    @Test
    void aModelTypeRefusesTheSymbolsAndRelationsItDoesNotList() {
        ModelingRules.Result symbol = rules.acceptSymbol(model("CONCEPT_MODEL"), symbol("PROCESS"));
        assertFalse(symbol.isOk());
        assertEquals("Process symbols can't be placed in models of the type Concept model.", symbol.getFailMessage());
        ModelingRules.Result relation = rules.acceptRelation(model("INFORMATION_MODEL"), edge("FLOW"));
        assertFalse(relation.isOk());
        assertEquals("Flow relations can't be drawn in models of the type Information model.", relation.getFailMessage());
        assertTrue(rules.acceptRelation(model("SWIMLANE_MODEL"), edge("RACI_INFORMED")).isOk());
        assertNull(rules.acceptSymbol(model("PRODUCT_MODEL"), symbol("PRODUCT")).getFailMessage());
    }

    @Test
    void theRulesGovernOnlyTheCoreModelTypes() {
        ModelType foreign = (ModelType) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ModelType.class}, (proxy, method, args) -> method.getName().equals("getID") ? "PROCESS_MODEL" : null);
        assertFalse(rules.applyTo(foreign));
        assertFalse(rules.applyTo(null));
        assertTrue(rules.applyTo(model("CONCEPT_MODEL")));
        assertTrue(rules.acceptSymbol(foreign, symbol("CONCEPT")).isOk());
    }

    @Test
    void swimlanesAndFramesAreNotCopied() {
        MTCompleteModel model = stub(MTCompleteModel.class, Collections.singletonMap("getType", model("SWIMLANE_MODEL")));
        MTCompleteVertex lane = stub(MTCompleteVertex.class, Collections.singletonMap("isHolder", true));
        MTCompleteVertex activity = stub(MTCompleteVertex.class, Collections.singletonMap("isHolder", false));

        ModelingRules.Result refused = rules.acceptMakingCopiesOf(model, Arrays.asList(activity, lane),
                Collections.<MTCompleteEdge>emptyList());
        assertFalse(refused.isOk());
        assertNotNull(refused.getFailMessage());
        assertTrue(rules.acceptMakingCopiesOf(model, Arrays.asList(activity), Collections.<MTCompleteEdge>emptyList()).isOk());
    }

    /** AddSymbolEdit: the place action of the look and feel of highest priority runs. */
    @Test
    void aPlacedTextSymbolGetsItsLabelCentered() {
        Map<String, Object> answers = new HashMap<String, Object>();
        answers.put("getType", symbol("TEXT"));
        List<Object> centered = new ArrayList<Object>();
        MTCompleteVertex text = (MTCompleteVertex) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MTCompleteVertex.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setCenterLabel")) {
                        centered.add(args[0]);
                    }
                    return answers.get(method.getName());
                });
        List<ModelingLookAndFeel> lafs = Collections.<ModelingLookAndFeel>singletonList(new CoreModelingLookAndFeel(extension));

        ModelingLookAndFeel.findPrio(lafs, model("PROCESS_MODEL"), laf -> laf.getPlaceAction(text)).orElse(() -> {
        }).run();

        assertEquals(Collections.singletonList(true), centered);
        answers.put("getType", symbol("ACTIVITY"));
        assertFalse(ModelingLookAndFeel.findPrio(lafs, model("PROCESS_MODEL"), laf -> laf.getPlaceAction(text)).isPresent());
    }

    /** The ids and names the files rely on: DefaultBreakdownsModel, PublishExcel, the palette. */
    @Test
    void theDefinitionHoldsTheTypesTheFilesName() {
        assertEquals("f81e0670-082e-11e0-81e0-0800200c9a66", extension.getUUID().toString());
        for (String id : new String[] {"PROCESS_MODEL", "SWIMLANE_MODEL", "PRODUCT_MODEL", "INFORMATION_MODEL", "CONCEPT_MODEL"}) {
            assertNotNull(model(id).getName());
        }
        for (SymbolType type : extension.getSymbolTypes()) {
            assertNotNull(type.getName());
            SymbolVariant first = type.getVariants().get(0);
            assertNotNull(first.getName());
            assertTrue(first.getDefaultSize().width > 0 && first.getDefaultSize().height > 0);
        }
        for (EdgeType type : extension.getEdgeTypes()) {
            assertNotNull(type.getName() + type.getForwardName() + type.getReverseName());
        }
        assertEquals("TEXT", symbol("TEXT").getVariants().get(0).getID());
        assertEquals("is responsible for", edge("RACI_RESPONSIBLE").getForwardName());
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(CoreModelingRulesTest.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answers.get(method.getName()));
    }
}
