/*
 * Lua function that builds an "ssloptions" table describing TLS settings for the REST server. It
 * holds a verifyServer flag and, when the client credentials can be read, a base64 PKCS12 keystore
 * with the client key and certificate chain. The first argument supplies the server and
 * identification tables, the third the keystore entry name and password. ConnectParams collects
 * the settings and yields the certificate and key objects.
 */
package SelbeBex.TelesC5;

import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.logging.HttpLog;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

public class SSLOptionsFunction extends ThreeArgFunction
{
    private static final String CRLF = "\r\n";

    private HttpLog     log = HttpLog.getInstance();

    // arguments: t1 = table with server and identification, t2 = transaction,
    // t3 = arguments
    @Override
    public LuaValue call(LuaValue t1, LuaValue t2, LuaValue t3)
    {
        LuaTable t = t1.checktable();

        Transaction        tr = (Transaction)t2.checktable();
        LuaXmlTable        arg = (LuaXmlTable)t3.checktable();
        LuaXmlTable        r = new LuaXmlTable();

        r.setName("ssloptions");

        ConnectParams    param = new ConnectParams();
        LuaTable        server;

        // server and identification are read outside the try, so a missing one ends the call with
        // an exception instead of a log entry.
        server = LuaXmlTable.getChild(t, "server").checktable();

        LuaValue        v;
        LuaValue        restServerUrl, restServerCert;

        restServerUrl = LuaXmlTable.getChild(server, "restServerUrl");
        restServerCert = LuaXmlTable.getChild(server, "restServerCert");
        if (restServerCert != null)
        {
            // The first character selects the mode. "M"/"m" forces verification, "F"/"f"/"0"
            // disables it, and an empty string counts as "0". Any other character leaves the
            // decision to verifyServerIfFQDN on restServerUrl. Without restServerCert,
            // verifyServer keeps the value ConnectParams starts with.
            char m = '0';
            String mode = restServerCert.tojstring();

            if (mode.length() > 0)
                m = mode.charAt(0);

            if ("Mm".indexOf(m) >= 0)
                param.verifyServer = true;
            else if ("Ff0".indexOf(m) >= 0)
                param.verifyServer = false;
            else if (restServerUrl != null)
            {
                param.verifyServerIfFQDN(restServerUrl.tojstring());
            }
        }

        r.appendChild(r.newElement("verifyServer", "" + param.verifyServer));

        LuaTable    identification;

        identification =
            LuaXmlTable.getChild(t, "identification").checktable();

        v = LuaXmlTable.getChild(identification, "ClientCertificates");
        if (v != null)
            param.clientCertificates = v.tojstring();

        v = LuaXmlTable.getChild(identification, "ClientPrivateKey");
        if (v != null)
            param.clientCertKey = v.tojstring();

        try
        {
            // Any failure from here on, such as missing certificates or key or a keystore error,
            // is logged, and the table is returned without clientPKCS12.
            Certificate[] chain = param.getClientCertificates();
            String        certname = "ClientCert", password;

            if ((v = arg.getChild("name")) != null)
                certname = v.tojstring();

            // the password defaults to the certificate name
            password = certname;
            if ((v = arg.getChild("password")) != null)
                password = v.tojstring();

            KeyStore        store = KeyStore.getInstance("PKCS12");

            // load(null, null) initialises an empty in-memory keystore, which is needed before
            // entries can be set.
            store.load(null, null);
            KeyStore.PrivateKeyEntry    kse;

            kse = new KeyStore.PrivateKeyEntry(param.getClientCertKey(),
                chain);
            store.setEntry(certname, kse,
                new KeyStore.PasswordProtection(password.toCharArray()));
            ByteArrayOutputStream    ba = new ByteArrayOutputStream();
            String                ser;

            // The store is written with the same password that protects the entry.
            store.store(ba, password.toCharArray());
            ser = Base64.encodeBytes(ba.toByteArray(), 8);
            r.appendChild(r.newElement("clientPKCS12", ser));
        }
        catch (Exception e)
        {
            log.err("ssloptions", e);
        }

        return r;
    }
}
