/*
 * Checks the list store of a local repository against the core types. Symbols, statuses and models
 * are built through the store, then lists are created from the repository, given scripts and
 * saved. They are found again through the repository's queries and executed. A list listener
 * records add, change and remove notices in order, and execute runs a list's script either for all
 * symbols or for a symbol ID passed in.
 */
package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.event.ListChangeEvent;
import se.pelrabex.extensions.store.event.MTListListener;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.coremodels.CoreModelExtension;
import se.pelrabex.tpp2.interpreter.generation.DataType;

/**
 * Lists of a local repository: stored with their titles, told to the list listeners, and run with
 * the results their scripts describe, for a static list and for a relation list run for a symbol;
 * a new list is graphical until it is stored as a script.
 */
class DerbyListStoreTest {

    @TempDir
    Path folder;

    /**
     * Provides the symbol, model and edge types that the helpers and scripts look up by ID.
     */
    private final CoreModelExtension types = new CoreModelExtension();
    private DerbyStore store;
    private MTLocalRepositoryConnection conn;

    /**
     * Each test gets a new repository in its own temporary folder, with the list store installed
     * before the connection is made current.
     */
    @BeforeEach
    void setUp() throws Exception {
        store = StoreForTests.store(types);
        store.setColorProfilesDirectory(folder.resolve("color profiles").toFile());
        // Without this the store has no list store, and the repository's list methods would have
        // nothing to work with.
        store.setListStore(new DerbyListStore(store));
        LocalConnectionFactory factory = new LocalConnectionFactory(store);
        conn = factory.createLocalRepository(folder.resolve("Repo").toFile(),
                se.pelrabex.config.repository.RepositoryConfigurationFactory.getStandardConfiguration());
        store.setDataSourceConnection(conn);
    }

    @AfterEach
    void tearDown() {
        conn.close();
    }

    /**
     * Saves a symbol with its title in the store's current language. The status is set only when
     * one is given, so null leaves the symbol without one.
     */
    private MTCompleteSymbol symbol(String type, String title, MTStatusHeader status) throws Exception {
        SymbolType symbolType = types.getSymbolTypes().stream().filter(t -> t.getID().equals(type)).findFirst().get();
        MTCompleteSymbol s = store.getCurrentWorkspace().createSymbol(symbolType.getVariants().get(0),
                UUID.randomUUID().toString());
        s.setTitle(store.getCurrentLanguage(), title);
        if (status != null) {
            s.setStatus(status);
        }
        s.save();
        return s;
    }

    private MTStatusHeader status(String title) {
        // Inserts the status row directly, then finds its header by title; with duplicate titles
        // the first match would be returned.
        store.db().insert("INSERT INTO MT_STATUS (UUID, TITLE) VALUES (?, ?)", UUID.randomUUID().toString(), title);
        return store.getCurrentRepository().findStatusHeaders().stream().filter(s -> s.getTitle().equals(title))
                .findFirst().get();
    }

    /**
     * Keeps the order the results come in, so assertions on these lists also check result order.
     */
    private static List<String> titles(Iterable<? extends MTSymbolHeader> symbols) {
        List<String> result = new ArrayList<String>();
        for (MTSymbolHeader s : symbols) {
            result.add(s.getTitle());
        }
        return result;
    }

    /**
     * Of five symbols, only processes with the Approved status match the script: Order to cash and
     * Record to report. Hire (Draft), Procure (no status) and the approved Invoice (not a process)
     * are left out.
     */
    @Test
    void aListOfProcessesWithAStatusIsStoredAndRunsToThoseProcesses() throws Exception {
        MTStatusHeader approved = status("Approved");
        MTStatusHeader draft = status("Draft");
        symbol("PROCESS", "Order to cash", approved);
        symbol("PROCESS", "Hire to retire", draft);
        symbol("PROCESS", "Procure to pay", null);
        symbol("BUSINESS_OBJECT", "Invoice", approved);
        symbol("PROCESS", "Record to report", approved);

        MTRepository repo = store.getCurrentRepository();
        List<String> events = new ArrayList<String>();
        // Each notice is recorded with the list's title at the time of the notice, so the change
        // shows the new title.
        store.addListListener(new MTListListener() {
            @Override
            public void listAdded(MTList list, MTRepository repository) {
                events.add("added " + list.getTitle());
            }

            @Override
            public void listRemoved(MTList list, MTRepository repository) {
                events.add("removed " + list.getTitle());
            }

            @Override
            public void listChanged(MTList list, ListChangeEvent evt) {
                events.add("changed " + list.getTitle());
            }
        });
        // true creates a static list, which is why findStaticLists finds it and findRelativeLists
        // stays empty.
        MTList list = repo.createList(true, UUID.randomUUID().toString());
        list.setTitle("Approved processes");
        // The status filter embeds the Approved status's UUID, so the script depends on the status
        // made in this test.
        list.setScript("list { actionobject is static; show all matching (f);"
                + " filter f { sequence selecting any s@PROCESS with(status:" + approved.getUUID() + ") } }");
        list.setColumns(List.of("title", "status"));
        list.save();

        List<MTList> lists = repo.findStaticLists();
        assertEquals(1, lists.size());
        assertTrue(repo.findRelativeLists().isEmpty());
        MTList stored = lists.get(0);
        assertEquals("Approved processes", stored.getTitle());
        assertEquals("STATIC", stored.getActionObject());
        assertEquals(MTListHeader.ResultType.SYMBOL, stored.getResultType());
        assertEquals(List.of("title", "status"), stored.getColumns());
        assertTrue(stored.isCompilable());
        // Symbol results and a Long count agree: two processes match.
        assertEquals(List.of("Order to cash", "Record to report"), titles(stored.execute(MTSymbolHeader.class)));
        assertEquals(2, stored.execute(Long.class).getSize());

        // Rename, save and remove produce exactly one notice each, in that order.
        stored.setTitle("Approved");
        stored.save();
        stored.remove();
        assertTrue(repo.findLists().isEmpty());
        assertEquals(List.of("added Approved processes", "changed Approved", "removed Approved"), events);
    }

    /**
     * Checks that a new list counts as graphically made, keeps that flag when saved with a script,
     * and loses it only once it is cleared and saved again.
     */
    @Test
    void aNewListIsEditedGraphicallyUntilItIsSavedAsAScript() {
        MTRepository repo = store.getCurrentRepository();
        MTList list = repo.createList(true, UUID.randomUUID().toString());
        assertTrue(list.isUIGenerated());
        list.setScript("list { actionobject is static; show all matching (f); filter f { sequence selecting any process } }");
        list.save();
        MTList stored = repo.findLists().get(0);
        assertTrue(stored.isUIGenerated());
        // Clearing the flag takes a save to reach the repository, which the reread list then
        // shows.
        stored.setUIGenerated(false);
        stored.save();
        assertFalse(repo.findLists().get(0).isUIGenerated());
    }

    /**
     * Two flows, Order to Invoice and Hire to Contract, let the same relation list give a
     * different process for each business object.
     */
    @Test
    void aRelationListRunsForTheSymbolItIsOpenedOn() throws Exception {
        MTCompleteSymbol order = symbol("PROCESS", "Order to cash", null);
        MTCompleteSymbol hire = symbol("PROCESS", "Hire to retire", null);
        MTCompleteSymbol invoice = symbol("BUSINESS_OBJECT", "Invoice", null);
        MTCompleteSymbol contract = symbol("BUSINESS_OBJECT", "Contract", null);
        ModelType processModel = types.getModelTypes().stream().filter(t -> t.getID().equals("PROCESS_MODEL"))
                .findFirst().get();
        EdgeType flow = types.getEdgeTypes().stream().filter(t -> t.getID().equals("FLOW")).findFirst().get();
        MTWorkspace ws = store.getCurrentWorkspace();
        MTCompleteModel model = ws.createModel(processModel, UUID.randomUUID().toString());
        MTCompleteVertex o = model.addSymbol(order, new Point(0, 0));
        MTCompleteVertex h = model.addSymbol(hire, new Point(200, 0));
        MTCompleteVertex i = model.addSymbol(invoice, new Point(0, 200));
        MTCompleteVertex c = model.addSymbol(contract, new Point(200, 200));
        model.addEdge(flow, null, o, i, Collections.<Point>emptyList());
        model.addEdge(flow, null, h, c, Collections.<Point>emptyList());
        model.save();

        MTRepository repo = store.getCurrentRepository();
        // false creates a relation list, run for a symbol of the script's action object type.
        MTList list = repo.createList(false, UUID.randomUUID().toString());
        list.setTitle("Processes");
        list.setScript("list { actionobject is business_object; show all matching (f);"
                + " filter f { sequence selecting process: [ [flow, actionobject] ] } } ");
        list.save();

        // Lists are found by the data type string built from the prefix "s@" and the invoice's
        // type ID, as the script's action object type.
        List<MTList> found = repo.findListsFor(DataType.fromString("s@", invoice.getTypeID()).toString());
        assertEquals(1, found.size());
        // The symbol is passed to execute as its database ID in text; each run returns only the
        // process linked to it by flow.
        assertEquals(List.of("Order to cash"),
                titles(found.get(0).execute(MTSymbolHeader.class, Long.toString(invoice.getID()))));
        assertEquals(List.of("Hire to retire"),
                titles(found.get(0).execute(MTSymbolHeader.class, Long.toString(contract.getID()))));
    }
}
