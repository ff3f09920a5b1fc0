/*
 * Parses shell arguments with Apache Commons CLI, checks them, and then runs one action against a
 * repository inside the extension framework. main builds the option set, copies each -D key=value
 * pair into system properties and a parameter map, and checks which options are required together.
 * On any usage error it prints help and exits; otherwise it passes the parsed CommandLine and the
 * map to run. run starts the framework through Application.run with a callback that opens a local
 * or remote connection, dispatches to a custom export, a script or a registered task, closes the
 * connection and shuts the framework down. The exit status leaves the callback through a
 * one-element array.
 */
package galvovan.cli;

import galvovan.Application;
import galvovan.ApplicationProfileDudemeister;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.actions.Actions;
import se.pelrabex.extensions.actions.CommandLineTask;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 * Command line interface allows Modeling Tool running from the shell.
 */
public class CommandLineInterface {

    /**
     * Entry point: checks the options, prints help and exits with 255 on any usage error, and
     * otherwise exits with the status returned by run() (0 on success, 1 if the run failed).
     */
    public static void main(String args[]) throws Exception {

        // The argument list is logged only after maskPassword has replaced the password value, so
        // the plain password never reaches the log.
        Logger.getLogger(CommandLineInterface.class.getName()).log(Level.INFO, "Running from command line with arguments: " + maskPassword(args));

        // Options that take a value consume the next token. "ssl" takes a text value that is
        // parsed as a boolean later, and "property" may be repeated.
        Options options = new Options();
        options.addOption(new Option("n", "repository", true, "Repository name"));
        options.addOption(new Option("l", "local", false, "Connect to a local repository"));
        options.addOption(new Option("r", "remote", false, "Connect to a remote repository"));
        options.addOption(new Option("u", "username", true, "User name (remote repository)"));
        options.addOption(new Option("p", "password", true, "Password (remote repository)"));
        options.addOption(new Option("h", "host", true, "Server address (remote repository)"));
        options.addOption(new Option("t", "web-port", true, "Server port number for webservice (remote repository)"));
        options.addOption(new Option("ssl", "ssl", true, "SSL enabled for webservice (remote repository)"));
        options.addOption(new Option("w", "workspace", true, "Workspace (remote repository)"));

        options.addOption(new Option("pp", "publish-profile", true, "Export using the given publish profile"));
        options.addOption(new Option("ppf", "publish-profile-file", true, "Export using a custom export profile file"));

        options.addOption(new Option("s", "script", true, "Run script"));
        options.addOption(new Option("e", "export", false, "Run custom export"));
        options.addOption(new Option("ex", "execute", true, "Execute a CLI task"));
        options.addOption(new Option("o", "output", true, "Output directory/file"));
        options.addOption(new Option("D", "property", true, "Sets a java system property"));

        // Set by any failed check. Most checks are else-if chains that report only the first
        // problem, but the export branch can report both a missing output and a missing profile.
        boolean failedMisserably = false;
        CommandLineParser parser = new PosixParser();
        CommandLine cmd = null;

        Map<String, String> parameters = new HashMap<>();

        try {
            // A malformed command line raises ParseException, which is caught below and handled
            // like any other usage error.
            cmd = parser.parse(options, args);

            // Each value is split at its first '=' only, so "-D a=b=c" sets key "a" to "b=c". A
            // value with no '=' is skipped without any message.
            if (cmd.hasOption("property")) {
                String[] params = cmd.getOptionValues("property");
                for (String paramPair : params) {
                    int index = paramPair.indexOf("=");
                    if (index > -1) {
                        String[] kv = paramPair.split("=", 2);
                        System.setProperty(kv[0], kv[1]);
                        parameters.put(kv[0], kv[1]);
                    }
                }
            }


            // The checks run in a fixed order: connection mode first, then an action, then a
            // repository name.
            if (!cmd.hasOption("local") && !cmd.hasOption("remote")) {
                System.out.println("Local or remote repository not specified");
                failedMisserably = true;
            } else if (!cmd.hasOption("export") && !cmd.hasOption("script") && !cmd.hasOption("execute")) {
                System.out.println("No action specified. Run a script (-s), custom export (-e) or execute a task (-ex)");
                failedMisserably = true;
            } else if (!cmd.hasOption("repository")) {
                System.out.println("No repository is specified");
                failedMisserably = true;
            } else {
                // Remote credentials are checked only when -l is absent. The first missing item
                // among host, port, user, password, repository and workspace is the one reported.
                if (!cmd.hasOption("local")) {
                    if (!cmd.hasOption("host")) {
                        System.out.println("No host specified");
                        failedMisserably = true;
                    } else if (!cmd.hasOption("web-port")) {
                        System.out.println("No port specified");
                        failedMisserably = true;
                    } else if (!cmd.hasOption("username")) {
                        System.out.println("No user name specified");
                        failedMisserably = true;
                    } else if (!cmd.hasOption("password")) {
                        System.out.println("No password specified");
                        failedMisserably = true;
                    } else if (!cmd.hasOption("repository")) {
                        System.out.println("No repository specified");
                        failedMisserably = true;
                    } else if (!cmd.hasOption("workspace")) {
                        System.out.println("No workspace specified");
                        failedMisserably = true;
                    }
                }

                // Only the first action present is checked, in the order script, export, execute.
                if (cmd.hasOption("script")) {
                    if (cmd.getOptionValue("script") == null) {
                        System.out.println("No script specified");
                        failedMisserably = true;
                    } 
                    // The script file must exist when the arguments are checked. runScript checks
                    // the file again inside the framework.
                    if (!new File(cmd.getOptionValue("script")).exists()) {
                            System.out.println("Script file not found");
                            failedMisserably = true;
                        }
                } else if (cmd.hasOption("export")) {
                    if (!cmd.hasOption("output")) {
                        System.out.println("No output path specified");
                        failedMisserably = true;
                    }
                    // Either a profile name or a profile file is enough. If both are given, run
                    // uses the name.
                    if (!cmd.hasOption("publish-profile") && !cmd.hasOption("publish-profile-file")) {
                        System.out.println("No profile specified");
                        failedMisserably = true;
                    }
                } else if (cmd.hasOption("execute")) {
                  if (cmd.getOptionValue("execute") == null) {
                      System.out.println("No task id specified for execution");
                      failedMisserably = true;
                  }
                } 
            }
        } catch (ParseException ex) {
            System.out.println("Failed to parse command line: " + ex.getMessage());
            failedMisserably = true;
        }
        if (failedMisserably) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("ModelingToolCli.exe", options);
            System.exit(255);
        } else {            
            CommandLineInterface cli = new CommandLineInterface();
            // System.exit ends the JVM with run's status, even if framework threads are still
            // alive.
            System.exit(cli.run(cmd, parameters));
        }
    }

    // Hides the password value so that it does not end up in the log
    private static List<String> maskPassword(String[] args) {
        // Works on a copy of the arguments, so the caller's array is left unchanged. For example,
        // ["-r","-p","secret"] becomes ["-r","-p","****"], and "--password=secret" becomes
        // "--password=****".
        List<String> masked = new ArrayList<>(Arrays.asList(args));
        for (int i = 0; i < masked.size(); i++) {
            String arg = masked.get(i);
            if (("-p".equals(arg) || "--password".equals(arg)) && i + 1 < masked.size()) {
                masked.set(i + 1, "****");
            } else if (arg != null && arg.startsWith("--password=")) {
                masked.set(i, "--password=****");
            }
        }
        return masked;
    }
    
    /**
     * Returns 0 unless the work inside the runnable throws or the local repository version does
     * not match, in which case it returns 1. The work depends on the framework that
     * Application.run starts.
     */
    public int run(CommandLine cmd, Map<String, String> parameters) throws Exception {

        System.out.println("///////////////////////////////////////////////////");
        System.out.println("// Command line interface");
        System.out.println("///////////////////////////////////////////////////");
        System.out.println(" ");
        
        // An anonymous Runnable can capture only effectively final locals, so the callback writes
        // its result into this array slot instead.
        final int status[] = new int[] {0};

        System.out.println(" ");
        System.out.println("///////////////////////////////////////////////////");
        System.out.println("// Starting extension framework");
        System.out.println("///////////////////////////////////////////////////");
        
        // All repository work happens inside this callback. status[0] is read only after
        // Application.run returns.
        Application.run(false, false, false, new Runnable() {

            @Override
            public void run() {

                try {

                System.out.println(" ");
                System.out.println("///////////////////////////////////////////////////");
                System.out.println("// Running command line ");
                System.out.println("///////////////////////////////////////////////////");

                MTRepositoryConnection conn;
                // When -r is present, a remote connection is made even if -l was also given.
                if (cmd.hasOption("remote")) {
                    //Connect to the remote repository
                    conn = createRemoteConnection(cmd);
                } else {
                    //Connect to the local repository
                    conn = createLocalConnection(cmd);

                    // The version check applies only to local repositories and runs before open.
                    // On a mismatch the callback returns with status 1, and the finally block
                    // still shuts the framework down.
                    if (!conn.isCurrentVersion()) {
                        System.out.println("\nThe repository can not be opened with this version of the application.\n\n");
                        System.out.println("///////////////////////////////////////////////////");
                        System.out.println("// Shutting down");
                        System.out.println("///////////////////////////////////////////////////");
                        status[0] = 1;
                        return;
                    }
                }
                // For remote repositories, the connection returned by createRemoteConnection has
                // already had open called on it.
                conn.open();

                // Actions are dispatched in the order export, script, execute. Only one of them
                // runs.
                if (cmd.hasOption("export")) {
                    //Custom export
                    CustomExportCLI cecli = new CustomExportCLI(parameters);

                    //Set profile
                    if (cmd.hasOption("publish-profile")) {
                        //Set profile per name (repository profile)
                        cecli.setProfileName(cmd.getOptionValue("publish-profile"));
                    } else if (cmd.hasOption("publish-profile-file")) {
                        //Import profile from file
                        File profileFile = new File(cmd.getOptionValue("publish-profile-file"));
                        // setProfileFile throws if the file does not exist. The exception is
                        // caught below and the run ends with status 1.
                        cecli.setProfileFile(profileFile);
                    }

                    //Set up upload profile
                    File output = new File(cmd.getOptionValue("output"));
                    // Creates the output directory and any missing parents. The boolean result is
                    // ignored, so an existing directory is fine.
                    output.mkdirs();
                    // This upload profile copies the finished export into the output directory.
                    UploadProfile uploadProfile = new CustomExportCLI.CliFileUpload(output);

                    System.out.println(" ");
                    System.out.println("///////////////////////////////////////////////////");
                    System.out.println("// Running custom export");
                    System.out.println("///////////////////////////////////////////////////");
                    System.out.println(" ");
                    cecli.export(uploadProfile);
                } else if (cmd.hasOption("script")) {
                    //Run script
                    runScript(new File(cmd.getOptionValue("script")));
                } else if (cmd.hasOption("execute")) {
                  //Execute a CLI task
                  executeTask(cmd);
                }

                System.out.println(" ");
                System.out.println(" ");
                System.out.println("///////////////////////////////////////////////////");
                System.out.println("// Shutting down");
                System.out.println("///////////////////////////////////////////////////");
                System.out.println(" ");
                
                //Close
                conn.close();
                // A remote repository connection also holds the server connection opened in
                // createRemoteConnection, so that connection is closed here as well.
                if ( conn instanceof MTServerRepositoryConnection ) {
                    ((MTServerRepositoryConnection)conn).getServerConnection().close();
                }
                } catch ( Exception ex ) {
                    // Any failure, including a missing repository or workspace or a bad port
                    // number, is logged at INFO level and turned into status 1. The finally block
                    // then shuts the framework down on every path.
                    Logger.getLogger(CommandLineInterface.class.getName()).log(Level.INFO, null, ex);
                    status[0] = 1;
                } finally {
                    //Shut down the extension framework
                    ExtensionFramework.close();
                }
            }
        });

        // Holds 0 unless the callback set it to 1.
        return status[0];
        
    }

    //Local repositories can be supplied in two ways, with the absolute path or with just the repository name
    //In the later option repositories directory will be checked
    private MTRepositoryConnection createLocalConnection(CommandLine cmd) throws IOException {
        // For example, "-n Sales" is relative, so it is resolved under the local repository path
        // from ApplicationProfileDudemeister, while "/data/repos/Sales" is used as given. If no
        // path is configured, an IOException is thrown.
        String repository = cmd.getOptionValue("repository");
        File myRepository = new File(repository);
        if (!myRepository.isAbsolute()) {
            String repositoriesPath = ApplicationProfileDudemeister.instance().getLocalRepositoryPath();
            if (repositoriesPath == null) {
                throw new IOException("2conciliate.properties does not contain the 'repositoriesPath' key");
            }
            File dir = new File(repositoriesPath);
            myRepository = new File(dir, repository);
        }
        // Throws a RuntimeException rather than returning null, so run's catch sets status 1.
        if (!myRepository.canRead()) {
            throw new RuntimeException("Can not read from directory: " + myRepository.getAbsolutePath());
        }
        // The connection factory comes from the framework's service registry, which is why this
        // must run inside the Application.run callback.
        MTConnectionFactory connectionFactory = ExtensionFramework.getService(MTConnectionFactory.class);
        return connectionFactory.connectToLocalRepository(myRepository);
    }
    
    private MTRepositoryConnection createRemoteConnection( CommandLine cmd ) throws Exception {
        String address = cmd.getOptionValue("host");
        // A port that is not a number throws NumberFormatException here, which run reports as
        // status 1.
        int webPort = Integer.parseInt(cmd.getOptionValue("web-port"));
        // SSL defaults to off. Boolean.parseBoolean returns true only for "true" in any letter
        // case, so "-ssl yes" means no SSL.
        boolean ssl = cmd.hasOption("ssl") ? Boolean.parseBoolean(cmd.getOptionValue("ssl")) : false;

        String username = cmd.getOptionValue("username");
        String password = cmd.getOptionValue("password");
        
        String repository = cmd.getOptionValue("repository");
        String workspace = cmd.getOptionValue("workspace");
        
        MTStore store = ExtensionFramework.getStore();
        DataSourceFactory factory = ExtensionFramework.getService(DataSourceFactory.class);
        
        MTConnectionFactory connectionFactory = ExtensionFramework.getService(MTConnectionFactory.class);
        
        Server server = new Server();
        server.setHostname(address);
        server.setHttpPort(webPort);
        server.setSsl(ssl);
        // Opens the server session with the given credentials. The repository and workspace
        // lookups below come after it.
        MTServerConnection serverConnection = connectionFactory.connectToServer(server);
        serverConnection.setUsername(username);
        serverConnection.setPassword(password);
        serverConnection.open();
        
        MTServer mtServer = store.getServer();
        MTRepositoryHeader myRepository = null;
        // Titles must match exactly, with case counted, and the first match wins.
        for ( MTRepositoryHeader header : mtServer.findRepositoryHeaders() ) {
            if ( header.getTitle().equals(repository) ) {
                myRepository = header;
                break;
            }
        }
        if ( myRepository == null ) {
            throw new RuntimeException("No such repository: " + repository);
        }
        MTWorkspaceHeader myWorkspace = null;
        // The workspace is looked up only among the workspaces of the repository chosen above.
        for ( MTWorkspaceHeader header : myRepository.findWorkspaceHeaders() ) {
            if ( header.getTitle().equals(workspace) ) {
                myWorkspace = header;
                break;
            }
        }
        if ( myWorkspace == null ) {
            throw new RuntimeException("No such workspace: " + workspace);
        }
        
        // The workspace ID must be set before open, so that the connection is bound to that
        // workspace.
        MTServerRepositoryConnection repConn = connectionFactory.connectToServerRepository(myRepository.expand());
        repConn.setWorkspaceID(myWorkspace.getID());
        repConn.open();
        
        return repConn;
    }

    private void runScript(File file) throws Exception {
        System.out.println(" ");
        System.out.println("///////////////////////////////////////////////////");
        System.out.println("// Running script");
        System.out.println("///////////////////////////////////////////////////");
        System.out.println(" ");
        // A missing file is logged and skipped without an exception, so the exit status stays 0.
        if ( !file.exists() ) {
            Logger.getLogger(CommandLineInterface.class.getName()).log(Level.SEVERE, "File does not exist: {0}", file);
            return;
        }
        
        Actions actions = ExtensionFramework.getService(Actions.class);
        // If the Actions service is not registered, the problem is logged and the status also
        // stays 0.
        if ( actions == null ) {
            Logger.getLogger(CommandLineInterface.class.getName()).log(Level.SEVERE, "Actions module not loaded, can not run script");
            return;
        }
        
        actions.execute(file);
    }

  private void executeTask(CommandLine cmd) throws Exception {
    System.out.println(" ");
    System.out.println("///////////////////////////////////////////////////");
    System.out.println("// Executing task");
    System.out.println("///////////////////////////////////////////////////");
    System.out.println(" ");
    
    String id = cmd.getOptionValue("execute");
    
    CommandLineTask task = null;
    // Picks the first registered task whose id equals the -ex value. For example, "-ex export-all"
    // selects ExportAllTask.
    for ( CommandLineTask t : ExtensionFramework.getServices(CommandLineTask.class) ) {
      if ( t.getId().equals(id) ) {
        task = t;
        break;
      }
    }
    // An unknown id is logged only and does not change the exit status.
    if ( task == null ) {
      Logger.getLogger(CommandLineInterface.class.getName()).log(Level.SEVERE, "Could not find task with id: {0}", id);
      return;
    }
    
    // The adapter passes on the whole parsed command line, so a task can read any option, such as
    // -o, not only -ex.
    task.run(new CommandLineTask.CommandLine() {

      @Override
      public boolean hasOption(String option) {
        return cmd.hasOption(option);
      }

      @Override
      public String getOptionValue(String option) {
        return cmd.getOptionValue(option);
      }
    });
    
  }
    
}
