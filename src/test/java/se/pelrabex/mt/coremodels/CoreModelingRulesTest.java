package se.pelrabex.mt.coremodels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.RepositoryConfigurationDudemeister;

import java.awt.Component;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.launch.Framework;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFrameworkForTests;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.widgets.ChooserFilter;
import se.pelrabex.mt.gui.SwimlanesPanel;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.widgets.WidgetFactoryImpl;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.mt.store.LocalConnectionFactory;
import se.pelrabex.mt.store.StoreForTests;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;

/**
 * The core types and rules read from core-models.xml, asked by the classes of the modeling tool
 * that ask them: the swimlane settings panel, the relation type filter of the widget factory and
 * the placing of a symbol. The first two find the rules through the extension framework, so an
 * embedded framework with the core extension and its rules registered is put in its place.
 */
class CoreModelingRulesTest {

    private static final CoreModelExtension extension = new CoreModelExtension();
    private static final ModelingRules rules = new CoreModelingRules(extension);
    private static Framework framework;

    @BeforeAll
    static void startFramework() throws Exception {
        framework = ExtensionFrameworkForTests.start();
        framework.getBundleContext().registerService(ModelExtension.class, extension, null);
        framework.getBundleContext().registerService(ModelingRules.class, rules, null);
    }

    @AfterAll
    static void stopFramework() throws Exception {
        ExtensionFrameworkForTests.stop(framework);
    }


    /**
     * The add menu of the swimlane settings offers the symbol types a swimlane model takes, less
     * text and web components, and drops a type once it is a swimlane.
     */
    @Test
    void swimlanesAreOfferedTheSymbolTypesSwimlaneModelsTake() throws Exception {
        RepositoryConfigurationDudemeister.init(new DerbyStore());
        SwimlanesPanel panel = new SwimlanesPanel();
        JPopupMenu menu = addMenu(panel);

        assertEquals(names("PROCESS", "ACTIVITY", "PROJECT", "BUSINESS_OBJECT", "ROLE"), entries(menu));
        assertFalse(rules.acceptSymbol(model("SWIMLANE_MODEL"), symbol("CONCEPT")).isOk());

        ((JMenuItem) menu.getComponent(4)).doClick();
        assertEquals(Collections.singleton(symbol("ROLE")), panel.getSwimlaneSettings().keySet());
        assertEquals(names("PROCESS", "ACTIVITY", "PROJECT", "BUSINESS_OBJECT"), entries(menu));
    }

    /**
     * Between a role and an activity only the four RACI relations may be drawn, whether the
     * relation chooser filters or not; nothing at all may join a text.
     */
    @Test
    void forcedRecommendationsAreTheOnlyRelationsOffered() {
        ChooserFilter<EdgeType> raci = filter("PROCESS_MODEL", "ROLE", "ACTIVITY");
        List<String> relations = Arrays.asList("RACI_RESPONSIBLE", "RACI_ACCOUNTABLE", "RACI_CONSULTANT", "RACI_INFORMED");
        assertTrue(raci.isRuleFilter());
        assertEquals(relations, accepted(raci));
        raci.setFilteringOn(!raci.isFilteringOn());
        assertEquals(relations, accepted(raci));

        ChooserFilter<EdgeType> toText = filter("PROCESS_MODEL", "PROCESS", "TEXT");
        assertTrue(toText.isRuleFilter());
        toText.setFilteringOn(!toText.isFilteringOn());
        assertEquals(Collections.emptyList(), accepted(toText));
    }

    /**
     * Between a business object and a process a flow is recommended and filtering is on; with
     * filtering switched off every relation the model type takes is offered, and never one it
     * refuses.
     */
    @Test
    void aRecommendationCanBeSetAsideButNotTheModelTypesRefusal() {
        ChooserFilter<EdgeType> toProcess = filter("PROCESS_MODEL", "BUSINESS_OBJECT", "PROCESS");
        assertFalse(toProcess.isRuleFilter());
        assertTrue(toProcess.isFilteringOn());
        assertEquals(Collections.singletonList("FLOW"), accepted(toProcess));
        toProcess.setFilteringOn(false);
        assertEquals(Arrays.asList("FLOW", "RACI_RESPONSIBLE", "RACI_ACCOUNTABLE", "RACI_CONSULTANT", "RACI_INFORMED"),
                accepted(toProcess));

        ChooserFilter<EdgeType> information = filter("INFORMATION_MODEL", "BUSINESS_OBJECT", "PROCESS");
        information.setFilteringOn(!information.isFilteringOn());
        assertEquals(Collections.singletonList("ASSOCIATION"), accepted(information));
    }

    /** The messages shown when a model type refuses a symbol or relation name both types. */
    @Test
    void aRefusalNamesTheRefusedTypeAndTheModelType() {
        assertEquals("Process symbols can't be placed in models of the type Concept model.",
                rules.acceptSymbol(model("CONCEPT_MODEL"), symbol("PROCESS")).getFailMessage());
        assertEquals("Flow relations can't be drawn in models of the type Information model.",
                rules.acceptRelation(model("INFORMATION_MODEL"), edge("FLOW")).getFailMessage());
    }

    /** Model types of another extension, with the same ids or none, are left to their own rules. */
    @Test
    void theRulesGovernOnlyTheCoreModelTypes() {
        ModelType foreign = (ModelType) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ModelType.class}, (proxy, method, args) -> method.getName().equals("getID") ? "PROCESS_MODEL" : null);
        assertFalse(rules.applyTo(foreign));
        assertFalse(rules.applyTo(null));
        assertTrue(rules.applyTo(model("CONCEPT_MODEL")));
    }

    /**
     * The modeling controller asks before copying; its construction needs the whole shell, so the
     * question is put to the rules as it puts it.
     */
    @Test
    void swimlanesAndFramesAreNotCopied() {
        MTCompleteModel model = stub(MTCompleteModel.class, Collections.singletonMap("getType", model("SWIMLANE_MODEL")));
        MTCompleteVertex lane = stub(MTCompleteVertex.class, Collections.singletonMap("isHolder", true));
        MTCompleteVertex activity = stub(MTCompleteVertex.class, Collections.singletonMap("isHolder", false));

        ModelingRules.Result refused = rules.acceptMakingCopiesOf(model, Arrays.asList(activity, lane),
                Collections.<MTCompleteEdge>emptyList());
        assertFalse(refused.isOk());
        assertTrue(refused.getFailMessage() != null && !refused.getFailMessage().isEmpty());
        assertTrue(rules.acceptMakingCopiesOf(model, Arrays.asList(activity), Collections.<MTCompleteEdge>emptyList()).isOk());
    }

    /** Placing a text symbol centres its label; an activity keeps its label where it is. */
    @Test
    void aPlacedTextSymbolGetsItsLabelCentered(@TempDir Path folder) throws Exception {
        DerbyStore store = StoreForTests.store(extension);
        store.setColorProfilesDirectory(folder.resolve("color profiles").toFile());
        MTLocalRepositoryConnection conn = new LocalConnectionFactory(store).createLocalRepository(
                folder.resolve("Repo").toFile(), RepositoryConfigurationFactory.getStandardConfiguration());
        try {
            store.setDataSourceConnection(conn);
            MTCompleteModel data = store.getCurrentWorkspace().createModel(model("PROCESS_MODEL"), UUID.randomUUID().toString());
            data.save();
            DefaultModelingModel model = new DefaultModelingModel(store, data, List.of(extension), null);
            model.setModelingRules(List.of(rules));
            model.setModelingLookAndFeels(List.of(new CoreModelingLookAndFeel(extension)));
            List<MTCompleteVertex> added = new ArrayList<MTCompleteVertex>();
            model.addModelingModelListener(new ModelingModelAdapter() {
                @Override
                public void modelChanged(ModelingModelEvent evt) {
                    if (evt.getID() == ModelingModelEvent.ADDED) {
                        added.addAll(evt.getSelection().getVertices());
                    }
                }
            });

            model.addSymbol(model.createSymbol(symbol("TEXT").getVariants().get(0), "Note"), new Rectangle(20, 20, 100, 50), null, null);
            model.addSymbol(model.createSymbol(symbol("ACTIVITY").getVariants().get(0), "Order"), new Rectangle(200, 20, 100, 50), null, null);

            assertEquals(2, added.size());
            assertTrue(added.get(0).isCenterLabel());
            assertFalse(added.get(1).isCenterLabel());
        } finally {
            // LocalRepositoryConnection.close() holds the connection while it waits for the
            // queued saves, which need the connection too: the queue is run first.
            Method flush = DerbyStore.class.getDeclaredMethod("flush");
            flush.setAccessible(true);
            flush.invoke(store);
            conn.close();
        }
    }

    private static JPopupMenu addMenu(SwimlanesPanel panel) throws Exception {
        for (Component c : panel.getComponents()) {
            if (c instanceof UIDropDownButton) {
                Field menu = UIDropDownButton.class.getDeclaredField("menu");
                menu.setAccessible(true);
                return (JPopupMenu) menu.get(c);
            }
        }
        throw new AssertionError("no add button");
    }

    private static List<String> entries(JPopupMenu menu) {
        List<String> result = new ArrayList<String>();
        for (Component c : menu.getComponents()) {
            result.add(((JMenuItem) c).getText());
        }
        return result;
    }

    private static List<String> names(String... symbolTypeIDs) {
        return Arrays.stream(symbolTypeIDs).map(id -> symbol(id).getName()).collect(Collectors.toList());
    }

    private static ChooserFilter<EdgeType> filter(String modelTypeID, String from, String to) {
        return new WidgetFactoryImpl().createDefaultEdgeTypeFilter(new ArrayList<EdgeType>(extension.getEdgeTypes()),
                model(modelTypeID), symbol(from), symbol(to));
    }

    private static List<String> accepted(ChooserFilter<EdgeType> filter) {
        return extension.getEdgeTypes().stream().filter(filter::accept).map(EdgeType::getID).collect(Collectors.toList());
    }

    private static ModelType model(String id) {
        return extension.getModelTypes().stream().filter(t -> t.getID().equals(id)).findFirst().get();
    }

    private static SymbolType symbol(String id) {
        return extension.getSymbolTypes().stream().filter(t -> t.getID().equals(id)).findFirst().get();
    }

    private static EdgeType edge(String id) {
        return extension.getEdgeTypes().stream().filter(t -> t.getID().equals(id)).findFirst().get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(CoreModelingRulesTest.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answers.get(method.getName()));
    }
}
