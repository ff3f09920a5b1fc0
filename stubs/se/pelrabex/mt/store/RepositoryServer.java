/*
 * Stand-in for the repository server, a host program that can't be had. It is Apache Derby's
 * Network Server listening on 127.0.0.1 at the port given, with its databases in the data folder
 * given: the server's own database (created with server-schema.sql on the first start, with the
 * administrator named on the command line and a lite repository for drafts) and one database per
 * repository, which the client creates and reads through Derby's network client. Usage:
 *
 *     java -cp modeling-tool-1.0-SNAPSHOT.jar se.pelrabex.mt.store.RepositoryServer PORT DATA_FOLDER ADMIN PASSWORD
 *
 * It runs until the process is stopped.
 */
package se.pelrabex.mt.store;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.UUID;
import org.apache.derby.drda.NetworkServerControl;

public final class RepositoryServer {

    private static final String LITE_REPOSITORY = "Drafts";

    private RepositoryServer() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("Usage: RepositoryServer PORT DATA_FOLDER ADMIN_NAME ADMIN_PASSWORD");
            System.exit(255);
        }
        start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("Repository server listening on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }

    /**
     * Creates the server's database on the first start, ends the sessions of an earlier run, then
     * starts the network server and waits until it answers.
     */
    static void start(int port, File dataFolder, String admin, String password) throws Exception {
        dataFolder.mkdirs();
        System.setProperty("derby.system.home", dataFolder.getAbsolutePath());
        try (Connection c = DriverManager.getConnection("jdbc:derby:" + ServerConnection.DATABASE + ";create=true")) {
            Db db = new Db(c);
            if (!c.getMetaData().getTables(null, null, "MT_SERVER_INFO", null).next()) {
                db.runScript(LocalConnectionFactory.readSchema("server-schema.sql"));
                db.update("INSERT INTO MT_SERVER_INFO (VERSION) VALUES (?)", ServerConnection.VERSION);
                db.insert("INSERT INTO MT_USER (USER_NAME, FIRST_NAME, LAST_NAME, PASSWORD_HASH, ADMIN, ENABLED)"
                        + " VALUES (?,?,?,?,1,1)", admin, admin, "", ServerUserImpl.hash(password.toCharArray()));
                String uuid = UUID.randomUUID().toString();
                try (Connection lite = DriverManager.getConnection("jdbc:derby:" + uuid + ";create=true")) {
                    LocalConnectionFactory.initialize(new Db(lite), LITE_REPOSITORY, null);
                }
                ServerImpl.record(db, uuid, LITE_REPOSITORY, null, admin, null, true);
            }
            db.update("DELETE FROM MT_SESSION");
            db.insert("INSERT INTO MT_LOG (LOGGED, MESSAGE) VALUES (?,?)", new Date(), "Server started");
        }
        NetworkServerControl control = new NetworkServerControl(InetAddress.getByName("127.0.0.1"), port);
        control.start(new PrintWriter(System.out, true));
        for (int i = 0; ; i++) {
            try {
                control.ping();
                break;
            } catch (Exception ex) {
                if (i == 100) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
    }
}
