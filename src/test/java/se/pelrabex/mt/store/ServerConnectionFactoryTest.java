/*
 * Drives server repositories end to end through a LocalConnectionFactory whose server connection
 * factory shares the same DerbyStore, so each log-on or repository opened becomes the store's
 * current server, user, repository and workspace. Each test gets a fresh server in the temp folder
 * and a fresh store and factory from startServer, logs on through logOn, and reads results back
 * through the store. stopServer closes whatever connection the store last held and then stops the
 * server. The fourth test builds a second store and factory with program, so two log-ons share one
 * repository while each store keeps its own current state.
 */
package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTDirectory;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.DisabledUserException;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.coremodels.CoreModelExtension;
import se.pelrabex.mt.server.ServiceConnectException;

/**
 * Server repositories through the connection factory as the program joins it (the local factory
 * handing server connections on to the server one), against the repository server's stand-in
 * started in its own process on a free port: log-on, folders and repositories, a model kept
 * across close and reopen; refused log-ons, roles, locks and a server that stops; two users'
 * programs on one repository, each seeing the other's workflow states, reviewers and locks.
 */
class ServerConnectionFactoryTest {

    @TempDir
    Path folder;

    private RepositoryServerForTests server;
    private DerbyStore store;
    private LocalConnectionFactory factory;
    private final CoreModelExtension core = new CoreModelExtension();

    @BeforeEach
    void startServer() throws Exception {
        // Started again for every test, so users, repositories and locks made in one test never
        // reach another.
        server = RepositoryServerForTests.start(folder);
        store = new DerbyStore();
        // The factory wraps the store made just above, so the tests can check the factory's work
        // through that store.
        factory = program(store);
    }

    /**
     * @return the connection factory of a program with the store, as the mt-data-sources module
     *         joins them
     */
    private LocalConnectionFactory program(DerbyStore s) {
        // The color profiles folder sits under the per-test temp folder, so nothing outside it is
        // written.
        s.setColorProfilesDirectory(folder.resolve("color profiles").toFile());
        s.setServiceSource(new DerbyStore.ServiceSource() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> List<T> getServices(Class<T> serviceClass) {
                // Only a ModelExtension request gets an answer, the core extension, so the store
                // knows just the core model types and gets an empty list for any other service
                // class.
                return serviceClass == ModelExtension.class ? (List<T>) List.of(core) : Collections.emptyList();
            }
        });
        LocalConnectionFactory f = new LocalConnectionFactory(s);
        // The server factory is built on the same store as the local factory, which is why a
        // server log-on shows up as store.isRemote() and store.getServer().
        f.setServerConnectionFactory(new ServerConnectionFactory(s));
        return f;
    }

    @AfterEach
    void stopServer() throws Exception {
        // The connection is null when nothing was opened. Otherwise it is the last one opened on
        // the main store, closed before the server goes away.
        if (store.getConnection() != null) {
            store.getConnection().close();
        }
        server.stop();
    }

    /**
     * Logs on through the main program's factory.
     */
    private MTServerConnection logOn(String user, String password) throws Exception {
        return logOn(factory, user, password);
    }

    private MTServerConnection logOn(LocalConnectionFactory f, String user, String password) throws Exception {
        // Username and password are set before open, because open performs the log-on; a refused
        // log-on throws from open, as the second test shows.
        MTServerConnection conn = f.connectToServer(server.settings);
        conn.setUsername(user);
        conn.setPassword(password);
        conn.open();
        return conn;
    }

    @Test
    void repositoryInAFolderKeepsItsModelAcrossCloseAndReopen() throws Exception {
        MTServerConnection conn = logOn("admin", "secret");
        assertTrue(store.isRemote());
        MTServer mtServer = store.getServer();
        // A null parent makes the directory top-level, so it is the first one findDirectories
        // returns.
        MTDirectory dir = mtServer.createDirectory("Sales", null);
        dir.save();
        MTRepository created = mtServer.createRepository("Orders", dir.getID(), null);
        created.save();
        assertEquals(dir.getID(), mtServer.findDirectories().get(0).getID());

        // Opening the repository makes it the store's current repository and workspace, which the
        // next assertions and createModel rely on.
        MTServerRepositoryConnection repo = factory.connectToServerRepository(created);
        repo.open();
        assertEquals(repo.getRepositoryID(), store.getCurrentRepository().getID());
        String uuid = UUID.randomUUID().toString();
        MTCompleteModel model = store.getCurrentWorkspace().createModel(core.getModelTypes().get(0), uuid);
        model.setTitle("Order handling");
        model.save();
        repo.close();
        // Closing the repository connection leaves the server log-on in place as the store's
        // connection.
        assertEquals(conn, store.getConnection());

        MTRepository listed = mtServer.findRepositories().stream().filter(r -> r.getTitle().equals("Orders"))
                .findFirst().get();
        assertEquals(dir.getID(), (long) listed.getDirectoryId());
        MTServerRepositoryConnection again = factory.connectToServerRepository(listed);
        // The model count is read before open, so it comes from the listed repository itself.
        assertEquals(1, again.getModelCount());
        again.open();
        assertEquals("Order handling", store.getCurrentWorkspace().findModel(uuid).getTitle());
        again.close();

        again.renameTo("Invoices");
        // The server as started already holds a repository titled Drafts, which both expected
        // lists assume alongside the renamed one.
        assertEquals(List.of("Drafts", "Invoices"), mtServer.findRepositories().stream()
                .map(MTRepository::getTitle).collect(Collectors.toList()));
        assertTrue(again.delete());
        assertEquals(List.of("Drafts"), mtServer.findRepositories().stream()
                .map(MTRepository::getTitle).collect(Collectors.toList()));
        // The delete is also written to the server log, read here through the server object.
        assertTrue(mtServer.getServerLog().contains("Deleted the repository Invoices"));
    }

    @Test
    void logOnRulesRolesLocksAndALostServer() throws Exception {
        // A wrong password is refused with the message Unauthorized, and an unknown user name is
        // refused as well.
        ServiceConnectException wrong = assertThrows(ServiceConnectException.class, () -> logOn("admin", "wrong"));
        assertEquals("Unauthorized", wrong.getMessage());
        assertThrows(ServiceConnectException.class, () -> logOn("nobody", "secret"));
        // Failed log-ons leave the store local.
        assertFalse(store.isRemote());

        MTServerConnection admin = logOn("admin", "secret");
        MTServer mtServer = store.getServer();
        MTUser bob = mtServer.createUser("bob");
        bob.setPassword("pw".toCharArray());
        bob.save();
        // Without a directory id the repository is made at the top level.
        MTRepository repo = mtServer.createRepository("Orders", null);
        MTRole exporters = repo.createRole("Exporters");
        exporters.setPrivileges(EnumSet.of(RepositoryPrivilege.EXPORT_DATA));
        exporters.save();
        // Bob gets EXPORT_DATA only through this role and is also added to the Sellers group, both
        // in Orders.
        exporters.addUser(bob);
        repo.createGroup("Sellers").addUser(bob);
        // Closed so that the next log-on as bob takes over the store.
        admin.close();

        MTServerConnection asBob = logOn("bob", "pw");
        MTUser me = store.getCurrentUser();
        assertTrue(me.hasPrivilegesInAnyRepository(RepositoryPrivilege.EXPORT_DATA));
        assertFalse(me.hasPrivilegesInAnyRepository(RepositoryPrivilege.MANAGE_USERS));
        // Privileges are checked against the current repository, so they read false until Orders
        // is open, while the any-repository check already sees the role.
        assertFalse(me.hasPrivileges(RepositoryPrivilege.EXPORT_DATA), "no repository is open");
        MTServerRepositoryConnection orders = factory.connectToServerRepository(store.getServer()
                .findRepositories().stream().filter(r -> r.getTitle().equals("Orders")).findFirst().get());
        orders.open();
        assertTrue(me.hasPrivileges(RepositoryPrivilege.EXPORT_DATA));
        assertEquals("Sellers", store.getCurrentRepository().findGroups().get(0).getTitle());
        // Group membership is also readable per repository id, without going through the current
        // repository.
        assertEquals("Sellers", me.getGroups(orders.getRepositoryID()).get(0).getTitle());
        orders.close();
        MessageService messages = asBob.getMessageService();
        assertNotNull(messages.getUser("bob"));
        // Bob's message service finds bob by name but gives null for admin.
        assertEquals(null, messages.getUser("admin"));
        asBob.close();

        // Admin logs on again to disable bob and to set the repository's LOCKED column straight in
        // the database.
        admin = logOn("admin", "secret");
        MTUser disabled = store.getServer().findUsers().stream().filter(u -> u.getUserName().equals("bob"))
                .findFirst().get();
        disabled.setEnabled(false);
        disabled.save();
        ((ServerConnection) admin).db().update("UPDATE MT_REPOSITORY SET LOCKED = 1 WHERE ID = ?",
                orders.getRepositoryID());
        // The connection is made after the direct update, so isLocked reflects it and open refuses
        // with an IOException.
        MTServerRepositoryConnection locked = factory.connectToServerRepository(store.getServer()
                .findRepositories().stream().filter(r -> r.getTitle().equals("Orders")).findFirst().get());
        assertTrue(locked.isLocked());
        assertThrows(IOException.class, locked::open);
        // A disabled user gets its own exception, apart from the ServiceConnectException of a
        // wrong password.
        assertThrows(DisabledUserException.class, () -> logOn("bob", "pw"));

        assertFalse(admin.getMessageService().isConnectionLost());
        // Stopping the server under an open connection is what makes the message service report
        // the connection as lost.
        server.stop();
        assertTrue(admin.getMessageService().isConnectionLost());
    }

    @Test
    void passwordsAreKeptSaltedAndAnOldUnsaltedHashStillLogsOn() throws Exception {
        MTServerConnection admin = logOn("admin", "secret");
        // Both users get the same password, so equal hashes in the database would mean no per-user
        // salt.
        for (String name : List.of("bob", "carol")) {
            MTUser user = store.getServer().createUser(name);
            user.setPassword("pw".toCharArray());
            user.save();
        }
        Db db = ((ServerConnection) admin).db();
        String sql = "SELECT PASSWORD_HASH FROM MT_USER WHERE USER_NAME = ?";
        assertFalse(db.string(sql, "bob").equals(db.string(sql, "carol")), "the same password, hashed apart");
        // The SHA-256 hash in hex of "secret", as a server's data from before salted hashes keeps it.
        db.update("UPDATE MT_USER SET PASSWORD_HASH = ? WHERE USER_NAME = ?",
                "2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b", "admin");
        // Closed after the direct update; the three log-ons below must all succeed, admin's
        // against the old unsalted hash.
        admin.close();

        logOn("bob", "pw").close();
        logOn("carol", "pw").close();
        logOn("admin", "secret").close();
    }

    @Test
    void anotherUserSeesWorkflowStatesReviewersLocksAndDefaultPermissions() throws Exception {
        // Admin's connection stays open and becomes the store's, which stopServer closes.
        logOn("admin", "secret");
        MTUser bob = store.getServer().createUser("bob");
        bob.setPassword("pw".toCharArray());
        bob.save();
        store.getServer().createRepository("Orders", null);
        // Bob's program: a store of its own, logged on as bob, with the repository open.
        DerbyStore bobs = new DerbyStore();
        // Bob's program: a second store and factory against the same server.
        LocalConnectionFactory bobsFactory = program(bobs);
        logOn(bobsFactory, "bob", "pw");
        MTServerRepositoryConnection bobsOrders = bobsFactory.connectToServerRepository(bobs.getServer()
                .findRepositories().stream().filter(r -> r.getTitle().equals("Orders")).findFirst().get());
        bobsOrders.open();
        MTServerRepositoryConnection orders = factory.connectToServerRepository(store.getServer()
                .findRepositories().stream().filter(r -> r.getTitle().equals("Orders")).findFirst().get());
        orders.open();

        // The administrator makes bob the reviewer and sends the model for review.
        String uuid = UUID.randomUUID().toString();
        MTCompleteModel model = store.getCurrentWorkspace().createModel(core.getModelTypes().get(0), uuid);
        assertEquals(WorkflowState.EDITABLE, model.getWorkflowState());
        // The reviewer is taken from the repository's users, so it is the same user bob's program
        // sees as its current user.
        model.setReviewer(store.getCurrentRepository().findUsers().stream()
                .filter(u -> u.getUserName().equals("bob")).findFirst().get());
        model.setMaintainers(Set.of(store.getCurrentUser()));
        model.setWorkflowState(WorkflowState.UNDER_APPROVAL);
        model.save();

        // Bob finds it waiting for his review and approves it as the workflow popup does.
        MTCompleteModel seen = bobs.getCurrentWorkspace().findModel(uuid).load();
        assertEquals(WorkflowState.UNDER_APPROVAL, seen.getWorkflowState());
        assertEquals(bobs.getCurrentUser(), seen.getReviewer());
        assertTrue(seen.getMaintainers().contains(store.getCurrentUser()));
        // Locks the current revision with the text Approved, then sets the workflow state, in that
        // order as the test does.
        seen.lockRevision().performOperation("Approved");
        seen.setWorkflowState(WorkflowState.APPROVED);

        MTCompleteModel approved = store.getCurrentWorkspace().findModel(uuid).load();
        assertEquals(WorkflowState.APPROVED, approved.getWorkflowState());
        // Bob's locked revision keeps the model from being edited in admin's store as well.
        assertFalse(approved.getEditState().isEditable(), "locked by bob's approval");
        // A new revision unlocks it, and bob's store sees it as editable again.
        approved.createRevision().performOperation("Next round");
        assertTrue(bobs.getCurrentWorkspace().findModel(uuid).load().getEditState().isEditable());

        // Bob's permission settings for new objects hold for the model he makes, which he owns.
        MTPermissions defaults = bobs.getCurrentUser().getDefaultPermissions(bobsOrders.getRepositoryID());
        defaults.setAllWrite(false);
        bobs.getCurrentUser().setDefaultPermissions(defaults, bobsOrders.getRepositoryID());
        MTCompleteModel bobsModel = bobs.getCurrentWorkspace().createModel(core.getModelTypes().get(0),
                UUID.randomUUID().toString());
        assertFalse(bobsModel.getPermissions().isAllWrite());
        // With all-write off the owner can still write the model.
        assertTrue(bobsModel.canUserWrite(bobs.getCurrentUser()));
        bobsOrders.close();
        // Closed here, because stopServer only closes the main store's connection.
        bobs.getConnection().close();
    }

    @Test
    void aNewRevisionOfAnApprovedModelPutsItBackInMaintenance() throws Exception {
        logOn("admin", "secret");
        MTServerRepositoryConnection orders = factory.connectToServerRepository(
                store.getServer().createRepository("Orders", null));
        orders.open();
        String uuid = UUID.randomUUID().toString();
        MTCompleteModel model = store.getCurrentWorkspace().createModel(core.getModelTypes().get(0), uuid);
        // The model is approved on a locked revision, as in the previous test, but by the same
        // user who made it.
        model.lockRevision().performOperation("Approved");
        model.setWorkflowState(WorkflowState.APPROVED);

        // Open for maintenance, as the workflow popup does with a locked revision.
        model.createRevision().performOperation("Next round");
        // After createRevision the workflow state reads EDITABLE again, without load.
        assertEquals(WorkflowState.EDITABLE, store.getCurrentWorkspace().findModel(uuid).getWorkflowState());
    }
}
