// Stand-in for the company directory (LDAP server) that the PBX's provisioning names (LDAP_HOST,
// LDAP_PORT, LDAP_BASEDN, LDAP_USER, LDAP_PW): UnboundID's own in-memory directory server, on
// the loopback address, loaded with the entries of an LDIF data file (default:
// stubs/ldap-data.ldif). Its base DN and the reader's bind DN and password are the data file's
// first entry's DN and the values below, as the PBX stand-in's data (stubs/pbx-data.json) names them.
//
// Start: LdapServer.start(port, ldifFile) / LdapServer.stop(), or main: <port> [ldif file].
package stubs.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class LdapServer {

    public static final String BASE_DN = "dc=pbx,dc=example";
    public static final String READER_DN = "cn=reader,dc=pbx,dc=example";
    public static final String READER_PASSWORD = "reader-secret";
    /** The port the PBX stand-in's default data names in LDAP_PORT. */
    public static final int DEFAULT_PORT = 10389;

    private static InMemoryDirectoryServer running;

    private LdapServer() {
    }

    /** The default data file in stubs/. */
    public static Path defaultDataFile() {
        return Paths.get("stubs", "ldap-data.ldif");
    }

    /** Starts the directory on the loopback address with the entries of ldif (the one started
     *  before is stopped first). */
    public static synchronized InMemoryDirectoryServer start(int port, Path ldif) throws IOException {
        stop();
        try {
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
            config.addAdditionalBindCredentials(READER_DN, READER_PASSWORD);
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                    InetAddress.getLoopbackAddress(), port, null));
            // the directory's entries carry the attributes the app maps, whatever their schema
            config.setSchema(null);
            // A null schema turns off UnboundID's schema checking, so entries load even where a
            // schema-checking directory would refuse them.
            InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
            // The true argument clears the entries before the import; all changes stay in memory
            // and are lost on stop, unlike a directory that stores them.
            server.importFromLDIF(true, ldif.toFile());
            server.startListening();
            running = server;
            return server;
        } catch (LDAPException e) {
            throw new IOException(e);
        }
    }

    /** Stops the directory started last, if any. */
    public static synchronized void stop() {
        if (running != null) {
            running.shutDown(true);
            running = null;
        }
    }

    /** ldap stand-in: java stubs.ldap.LdapServer port [ldif file]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path file = args.length > 1 ? Paths.get(args[1]) : defaultDataFile();
        start(port, file);
        System.out.println("LDAP stand-in on ldap://127.0.0.1:" + port + "/" + BASE_DN + " with "
                + file.toAbsolutePath());
    }
}
