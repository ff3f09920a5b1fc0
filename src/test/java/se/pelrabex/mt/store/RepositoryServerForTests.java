/*
 * Starts a `RepositoryServer` in a separate JVM for one test and stops it again. `start` finds a
 * free port, launches the child with the running JVM's java binary and class path, sends the
 * child's combined output to `server.log`, and polls until a socket connects. The returned object
 * keeps the `Process` and a `Server` entry that points at localhost and that port. `stop` ends the
 * process.
 */
package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import se.pelrabex.extensions.store.connection.Server;

/**
 * The repository server's stand-in started for a test as a child JVM on a free port, with its data
 * and log in a folder of the test and the administrator {@code admin} / {@code secret}; the
 * Servers list entry that reaches it.
 */
public final class RepositoryServerForTests {

    public final Process process;
    /**
     * Holds only the host name and HTTP port; the tests pass it to `connectToServer`.
     */
    public final Server settings = new Server();

    private RepositoryServerForTests(Process process, int port) {
        this.process = process;
        settings.setHostname("localhost");
        settings.setHttpPort(port);
    }

    public static RepositoryServerForTests start(Path folder) throws Exception {
        int port;
        // Binding port 0 makes the operating system choose a free port; the socket is closed again
        // before the child starts, so the child can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The port, the data folder `folder/server` and the administrator's name and password go
        // to the child as program arguments.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), RepositoryServer.class.getName(), Integer.toString(port),
                folder.resolve("server").toString(), "admin", "secret")
                .redirectErrorStream(true).redirectOutput(folder.resolve("server.log").toFile()).start();
        // Polls every 100 ms and fails after 300 tries (about 30 s), or at once if the child has
        // exited; `server.log` then holds its output.
        for (int i = 0; !listening(port); i++) {
            assertTrue(i < 300 && server.isAlive(), "The stand-in did not start");
            Thread.sleep(100);
        }
        return new RepositoryServerForTests(server, port);
    }

    /**
     * A connect that succeeds counts as listening, and the probe socket is closed straight away.
     * Any `IOException`, such as a refused connection, means not yet.
     */
    private static boolean listening(int port) {
        try (Socket s = new Socket("localhost", port)) {
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public void stop() throws InterruptedException {
        process.destroy();
        // Blocks until the child has exited, so the process is gone when `stop` returns; on a
        // process that has already ended this returns at once.
        process.waitFor();
    }
}
