/*
 * Wraps the native PAL command interface in request methods for the Android client. Each public
 * method builds an XML-like parameter string and sends it through the shared PalApi under the
 * current user id, with a fresh transaction id. A GenericPalResult subclass receives the answer,
 * parses it into ResponseData or ResponseDataList, usually drops intermediate answers whose
 * progress field is non-empty, and hands the final one to a PalServiceListener. Attach must run
 * first, because every later command is addressed with the same static user id. Some results chain
 * further commands (contact groups after the address book, UMS after call logs, push and CTI
 * device queries after device queries), and fields keep push, monitor and video state between
 * calls.
 */
package quatezo.android.service;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;
import SelbeBex.common.PalApiJava;

import android.os.Build;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.AttachHelper;
import quatezo.android.app.Base64;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.CallLogAcd;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Codec;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.ConferenceParticipant;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.ContactGroup;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Favorite;
import quatezo.android.datamodel.FunctionKey;
import quatezo.android.datamodel.GSMCalls;
import quatezo.android.datamodel.Meeting;
import quatezo.android.datamodel.Participant;
import quatezo.android.datamodel.RichPresenceState;
import quatezo.android.datamodel.UmsMessage;
import quatezo.android.voip.RssiStatistics;

/**
 * All instances share the static PalApi, user id and transaction counter, so constructing a second
 * PalService replaces the API that earlier instances also send through.
 */
public class PalService
{
    private static final String LOG_TAG = "PalService";

    /**
     * Shared by every instance and reassigned by every constructor; every request in this class
     * goes through it.
     */
    private static PalApi sPal;
    /**
     * Whether a VOIP push token is registered with the server as far as this object knows;
     * palUpdatePushTokens compares the new call mode against it to choose between storing,
     * deleting or sending nothing for VOIP.
     */
    private boolean isPushVoIP =  false;
    /**
     * Last IM registration state written by palUpdatePushTokens.
     */
    private boolean isPushIM =  false;
    /**
     * Set by palDeletePushTokensOnQuit, after which palUpdatePushTokens returns at once; no method
     * in this class clears it again.
     */
    private boolean isQuiting =  false;
    /**
     * Incremented before every setDeviceVideo request, so the first request sends nativeHandle
     * 4712, the next 4713, and so on.
     */
    private int nativeHandle = 4711;
    /**
     * Wall-clock milliseconds at which the last call-log query was sent, not answered; zero until
     * the first query.
     */
    private long lastCallLogUpdate = 0;
    /**
     * Wall-clock milliseconds at which the last ACD call-log query was sent; zero until the first
     * one.
     */
    private long lastAcdCallLogUpdate = 0;


    /**
     * Static user id sent with attach, detach and every command; starts at 1 and is shared by all
     * instances, so all requests address the same session.
     */
    private static int mPalUserId = 1;
    /**
     * Transaction id of the running presence monitor, or -1 when none was started or the last stop
     * answered success; palStopPresenceMonitor names the monitor by this value.
     */
    private static long mPresenceMonitorTransactionId = -1;
    /**
     * Static counter read by getNewTransactionId; the first id handed out is 1000.
     */
    private static int mTransactionId = 1000;
    /**
     * True while the server reports the GSM call monitor as active (after a successful start or a
     * MonitorActive event); false after a failed start, a MonitorLost event or a successful stop.
     */
    private boolean gsmMonitorIsActive = false;
    /**
     * True from the moment a monitorCalls request is sent until it fails or is stopped; it keeps a
     * second monitor request from being sent while one is pending or running.
     */
    private boolean gsmMonitorIsRunning = false;

    /**
     * Conference participant actions, each mapped to exactly one command name in
     * palConferenceParticipantRequest.
     */
    public enum ParticipantRequest { MUTE, UNMUTE, RAISE_HAND, UNRAISE_HAND, PIN, UNPIN, ADMIT, DROP }

    Handler handler = new Handler();

    /**
     * Creates a new PalApiJava, stores it in the static field and registers it with
     * MobileClientApp, so the most recently constructed instance decides which API the whole app
     * uses.
     */
    public PalService()
    {
        sPal = new PalApiJava();
        MobileClientApp.setPalApi(sPal);
        ClientLog.e(LOG_TAG, "new PalService instance "+this);
    }


    /**
     * Builds the attach parameter document from user, server, device and provisioning data, then
     * sends attachUser. The answer arrives through palAttachCallback, not palResultCallback.
     */
    public void palAttach (PalServiceListener listener)
    {
        ClientLog.i(LOG_TAG, "palAttach called: mPalUserId="+mPalUserId);

        // The Lua script is appended after the closing parameters element, outside it, at the very
        // end of the attach string.
        String luaScript = Utility.getLuaScript();

        String username = UserInfo.getUsername();
        ClientLog.i(LOG_TAG, "palAttach "+username);
        // Splits the login at the first '@': for a@b the username element gets a and domain gets
        // b, while a login without '@', such as 1234, is sent whole with an empty domain. The full
        // login still goes into provname and sipUri in both cases.
        int i = username.indexOf("@");
        String sipUri = "";
        String domain = "";
        if (i<0)
        {
            sipUri = username;
            domain = "";
        }
        else
        {
            sipUri = username.substring(0, i);
            domain = username.substring(i+1);
        }

        String attachParamsHttpHeader = "";
        // On API level 18 and below an extra httpConnectionHeader element with the value close is
        // added to the server section; newer systems send none.
        if (Build.VERSION.SDK_INT <= 18) {
            attachParamsHttpHeader = "<httpConnectionHeader>close</httpConnectionHeader>";
        }
        String deviceProfileString = "";
        // The first device check wins, so a device matching both checks reports the first profile
        // and never TABLET; devices matching neither send no device element.
        if (AppUtility.isGrandstream()) {
            deviceProfileString = "<device>GRANDSTREAM</device>";
        } else if (AppUtility.isTablet()) {
            deviceProfileString = "<device>TABLET</device>";
        }

        String attachParamsCertcheck = "";
        // When certificate checking is required, both the REST server certificate and the SIP
        // proxy certificate are marked mandatory in the server section.
        if (ServerInfo.getCertCheck()) {
            ClientLog.i(LOG_TAG, "attach: cert check mandatory");
            attachParamsCertcheck = "<restServerCert>mandatory</restServerCert><sipProxyCert>mandatory</sipProxyCert>";
        }

        File logConfig = ClientLog.getLogConfigurationFile();
        String attachParamsLogConf = "";
        // The log configuration path is only sent when the file exists as a regular file; a null
        // file or a directory leaves the element out.
        if (logConfig != null && logConfig.isFile()) {
            attachParamsLogConf = "\t<logConfigPath>"+logConfig.getAbsolutePath()+"</logConfigPath>\n";
        }

        // Two fixed certificate blocks are sent inside ClientCertificates. SOAP and REST both
        // point at the server IP address on port 443 with their own URIs. The provisioning file
        // saved after the last successful attach is appended after the hocis section, so the
        // library starts with the previous provisioning data.
        String attachParams =   "<parameters>"+
                "\t<identification>"+
                "\t\t<username>" + sipUri + "</username>"+
                "\t\t<password>" + UserInfo.getEncodedPassword() + "</password>"+
                "\t\t<provname>" + username + "</provname>"+
                "\t\t<sipUri>"+username+"</sipUri>"+
                "\t\t<domain>"+domain+"</domain>"+
                "\t\t<useragent>"+getUserAgent()+"</useragent>"+
                "     <application>" + MobileClientApp.getInstance().getString(R.string.oem_application_id) +"</application>"+
                "\t\t<devicehash>"+AppUtility.getDeviceHash()+"</devicehash>"+deviceProfileString+
                "<ClientCertificates>-----BEGIN CERTIFICATE-----\n" +
                "MIIFSTCCAzGgAwIBAgICEAIwDQYJKoZIhvcNAQELBQAwgYAxCzAJBgNVBAYTAkRF\n" +
                "MQ8wDQYDVQQIDAZCZXJsaW4xKjAoBgNVBAoMIVRFTEVTIEFHIEluZm9ybWF0aW9u\n" +
                "c3RlY2hub2xvZ2llbjEQMA4GA1UECwwHQ2xpZW50czEiMCAGA1UEAwwZVEVMRVMg\n" +
                "Q2xpZW50cyBTb2Z0d2FyZSBDQTAeFw0xOTAyMTQxMjAxMTJaFw00OTAzMjgxMjAx\n" +
                "MTJaMIGFMQswCQYDVQQGEwJERTEPMA0GA1UECAwGQmVybGluMQ8wDQYDVQQHDAZC\n" +
                "ZXJsaW4xKjAoBgNVBAoMIVRFTEVTIEFHIEluZm9ybWF0aW9uc3RlY2hub2xvZ2ll\n" +
                "bjEQMA4GA1UECwwHQ2xpZW50czEWMBQGA1UEAwwNTW9iaWxlQ29udHJvbDCCASIw\n" +
                "DQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAL5OJR8jBgfpjcNpc4c/A298gIPC\n" +
                "0mEL7mc9PTNnlgN3STR6Jh6LqAkjG6+NF/MUNFrm84zfznaQablgs2XNMBuTG4Xq\n" +
                "4cpnZAsdOCJZICUEVoDxkZMGN87wHj+2A+7wmflx6aVy6G8AD+L8bRIy6xEti3Ds\n" +
                "diOONfyJKxzL7FodypziDYP0AyrnpLXWoUs/A4uSYvkoKQxNSIeMY96rG4hRY1w5\n" +
                "t8+c3XGXfR9qK4hHmokf4quuD1VGIk/V6FZdRQgZHoAfw7ow98ZqvoLEtVp4hSQ8\n" +
                "zStFP09qYDYj1IuSvslr8V3vZt1L5nqdgu+uOePY/0K3UsC74ToYmkm1xT0CAwEA\n" +
                "AaOBxTCBwjAJBgNVHRMEAjAAMBEGCWCGSAGG+EIBAQQEAwIFoDAzBglghkgBhvhC\n" +
                "AQ0EJhYkT3BlblNTTCBHZW5lcmF0ZWQgQ2xpZW50IENlcnRpZmljYXRlMB0GA1Ud\n" +
                "DgQWBBQ44uoIk9HOqDA6DQLzNS1SNqykxjAfBgNVHSMEGDAWgBRKqFfd8yuirxA2\n" +
                "3Hq/wU3hzXm1JDAOBgNVHQ8BAf8EBAMCBeAwHQYDVR0lBBYwFAYIKwYBBQUHAwIG\n" +
                "CCsGAQUFBwMEMA0GCSqGSIb3DQEBCwUAA4ICAQALMlZ9wxTcGEkLl0VS/3QpvU9l\n" +
                "mnyGlgGPsrt1CKPW+C2bUN9uqrNSceNk+/dIqDMv5kvq0U5XX5dMAlGwZGzWV2u7\n" +
                "jhTJMd662KNjE76+wkWSa9G/bW62mXfzlkmiO9i4AHKHFM4qM/lnZmbpvEu4/r0T\n" +
                "VPaV05fFIZwJck1431x/Tv8Cx3x2K0GnnaxOKK9J8sMJ6pzL9U8xh9D2ohw+F5rd\n" +
                "8Z3iiZA+Q+UlcdOiiuMYAluPoKNrQFKgytkMhZtrp1B31OL3u5cPioEY1ypTZRXW\n" +
                "QoDUcLexa7kHW7SmaRZBKosRCY9/UlnxyPYWo6TwbUzPw4+WHgx2PPgLRyVl6cca\n" +
                "0AMo1KEzAeOrWQdADL6yi6EVlctNmoE/i9f2F9JCrepkZuPdbdv69Bp3uVtaPocB\n" +
                "zWghr+qDmlCj2SsnbIduz6qITsoF+DF/J8RZrIKWF6h8wZo7J0L39UhCG73y1wno\n" +
                "pSNB0e4Tdus4ja/0+EhSwFcP0AEgLNKe16ZJnwaJhh5xkYFG4ZoDx42tsBrw1GMO\n" +
                "7i7NpvIcd33leXr/8lapaygSD8955k0TELzBgSE0eHVcvnANfNL5tXUAJRSZTx2H\n" +
                "5FS119cnqNH8YpEC9Ztu7GIXikBS//xdaMobO7uWDF2gJYudHY/bPC4ViiSYqbO5\n" +
                "lbWUSKnliF8y87zjhA==\n" +
                "-----END CERTIFICATE-----\n" +
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIF8TCCA9mgAwIBAgICEAAwDQYJKoZIhvcNAQELBQAwgY0xCzAJBgNVBAYTAkRF\n" +
                "MQ8wDQYDVQQIDAZCZXJsaW4xDzANBgNVBAcMBkJlcmxpbjEqMCgGA1UECgwhVEVM\n" +
                "RVMgQUcgSW5mb3JtYXRpb25zdGVjaG5vbG9naWVuMRAwDgYDVQQLDAdDbGllbnRz\n" +
                "MR4wHAYDVQQDDBVURUxFUyBDbGllbnRzIFJvb3QgQ0EwHhcNMTkwMjE0MTA1OTU2\n" +
                "WhcNMzkwMjA5MTA1OTU2WjCBgDELMAkGA1UEBhMCREUxDzANBgNVBAgMBkJlcmxp\n" +
                "bjEqMCgGA1UECgwhVEVMRVMgQUcgSW5mb3JtYXRpb25zdGVjaG5vbG9naWVuMRAw\n" +
                "DgYDVQQLDAdDbGllbnRzMSIwIAYDVQQDDBlURUxFUyBDbGllbnRzIFNvZnR3YXJl\n" +
                "IENBMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAxQGutG9xi0/yL2kr\n" +
                "wAUTe2Ry+2QADQSLvHtMqOVwSgkwMyYzUpmTTX41rgba1W4eHn/8p70lQJM8UCnS\n" +
                "eM3PS5YSfqivWQBHxrap/sj4IoRjtNSRoSq7S4jSffjpoqF8Bio5sbeaDHOIYPgP\n" +
                "vjUGRmIROpecytdsrhpT1eFhYNMEpQbZr6lGTa9CJB45Z4vaQyxpQkD2WFAPawbT\n" +
                "Ps5I/fu7gElL7Tcjy2+syn8ZtZ9C4aDgcpv9C032G3pkRxtEp5mP6CS0IqZ81OVI\n" +
                "q4urNQwYDxfsAMguqnc3qdBErKndflpeG8QmoMxDI1gd4tWQZg7tMrQ93YwbuBRK\n" +
                "SoronY3dveN2e17JVT6ypDeyk3nx2RXxCu3vOjZt+EkUkb0a72RVeaGsXA7HoG7r\n" +
                "83axgOniZYJjW8ELTQZpjb6I9Yi+uA4sk1VDgF1rAqVopNQ85uLNfeIukVW1l1lf\n" +
                "3a/RQl28vVIfjgxa+Qr60pNybowvL3QbZ+hefo8HeAI5chIKylzcvMsejvCe453I\n" +
                "f1zj/M5OVjyMzRImZteCy66cgSI0JzJ762LPjSU2NBHSvNh+/96vJ54NokiionY8\n" +
                "wgRvfayeObCoe1Pd3tq8fB2XTkte574oIg0x6AOBkjfSiXVNXvCJGETDY8CkrjDT\n" +
                "pBBUirSKwKsTHBPVDT9EmSqfqj8CAwEAAaNmMGQwHQYDVR0OBBYEFEqoV93zK6Kv\n" +
                "EDbcer/BTeHNebUkMB8GA1UdIwQYMBaAFGxtq7whzZy3DKTc/5rk85vjePcmMBIG\n" +
                "A1UdEwEB/wQIMAYBAf8CAQAwDgYDVR0PAQH/BAQDAgGGMA0GCSqGSIb3DQEBCwUA\n" +
                "A4ICAQBaUJRkdn5j9OBHxeu++kdGuDk1lXjM+r4bzaHRpAp75/k+H+drmw6eHgcG\n" +
                "FlruXtL+D7/9RLWSN2Cok8Bkce+JoEni2h0exByFljILrGOuDSJvS1V1T6pn4Gu2\n" +
                "GgKqFiBFoQ3FldHUVG03z27addSp2QgTFu5qFbSfHAm7IfKSziT18WDrFqXD8uSI\n" +
                "LZrlSEsyEzm6DFT+qKMtJ3Te9Bf416L0LTsPzPOOI9IIdlgH10Lu/52jg+j+oA5+\n" +
                "ziLo2wYRW3bZLP3XrWYvXupfX9T+P4097qzQCDiyKBbuMt7oSxA7JehEC9pDp2aC\n" +
                "Ce09Ytm6lR0DEkufxmt/u0dJzJ6LE091vQgzmTbAwOkqOsK4vP+T70mihk9eL1x6\n" +
                "A3mVyFZ1rYYCucpxhArU1Mcr1K8uRENm2UZsSCdX6G9vAv4sycPdejElS9tUcurr\n" +
                "rsuF9jtQREQ5ukR4CPeSPkdygTNNp/CBYGo+udy/21tAb5sQdSCv2kBLGFdNLpTt\n" +
                "/b9QV6aAb4N+qtZITIwHkY5UNRgzEve7fEdKJsbhq598RniPTEBlBkdLocAK6ojd\n" +
                "x1MQg4vQALcOzI1dRF5rwcyG7l6r6iYfQ4dUhYeMMZhzFbaQZTkqAQjYgWkDFW2s\n" +
                "a17ydMfZRGpnr+RT6jH0IVrD1GTUhz9S+4P/QZQeJXtEu9Za0A==\n" +
                "-----END CERTIFICATE-----\n" +
                "</ClientCertificates>"+
                "\t</identification>"+
                "\r\n" +
                "\t<server>"+
                "\t\t<servertype>exampleco-c5</servertype>"+
                "\t\t<soapServer>" + ServerInfo.getServerIPAddress() + "</soapServer>"+
                "\t\t<soapServerPort>443</soapServerPort>"+
                "\t\t<soapServerUrl>" + ServerInfo.getServerSOAPUri() + "</soapServerUrl>"+
                "\t\t<restServer>" + ServerInfo.getServerIPAddress() + "</restServer>"+
                "\t\t<restServerPort>443</restServerPort>"+
                "\t\t<restServerUrl>" + ServerInfo.getServerRestUri() + "</restServerUrl>"+
                "\t\t<restProvisioningPath>settings/softclient/QuateZo</restProvisioningPath>" + attachParamsHttpHeader + attachParamsCertcheck +
                "\t</server>"+
                "\r\n" +
                "\t<hocis>"+
                "\t\t<rssi_switch_level>40</rssi_switch_level>"+ RssiStatistics.get() +
                "\t</hocis>" + attachParamsLogConf +
                AttachHelper.readProvisioningFile()+
                "</parameters>" +
                "<luaScript>"+luaScript+"</luaScript>";


        // The handler tells intermediate answers from final ones by the progress field, and only
        // the final answer carries the feature list.
        GenericPalResult palResult;
        palResult = new GenericPalResult(listener)
        {
            @Override
            public void palAttachCallback(int userId, int statusCode, String statusDetail)
            {
                ClientLog.i(LOG_TAG, "palAttachResponse");
                ResponseData response = new ResponseData(statusDetail);
                // Intermediate answers are normally dropped. A ReadyForEarlyUse event is forwarded
                // only when a saved provisioning file exists; its content is inserted before the
                // closing information tag, so the listener sees cached provisioning before the
                // attach completes. That early notification carries no feature list.
                if (response.progress.length() > 0) {   	// still in progress
                    if (response.event.equalsIgnoreCase("ReadyForEarlyUse")) {
                        String provisioning = AttachHelper.readProvisioningFile();
                        if (!provisioning.isEmpty()) {
                            statusDetail = statusDetail.replace("</information>", provisioning+"</information>");
                            response = new ResponseData(statusDetail);
                            mListener.onAttachResponse(response, null);
                        }
                    }
                    return;
                }

                // Final answer: the feature list is read from the features element and passed
                // along with the response, whether the attach succeeded or failed.
                ResponseDataList data = getFeatureData(statusDetail, "features");
                mListener.onAttachResponse(response, data);

                if (!response.isSuccess())
                {
                    ClientLog.e(LOG_TAG, "palAttachCallback: error");
                    mPalUserId = mPalUserId++;
                }
                else {
                    // A successful answer is saved whole as the provisioning file. The next
                    // palAttach appends it to its parameters, and the next ReadyForEarlyUse event
                    // splices it into that answer.
                    AttachHelper.writeProvisioningFile(statusDetail);
                }
            }
        };

        // The attach uses the static user id, and every later command must use the same id to
        // reach this session.
        sPal.attachUser(mPalUserId, attachParams, palResult);
    }


    /**
     * Detaches the current static user id with an empty parameter string.
     */
    public void palDetach (final PalServiceListener listener)
    {
        ClientLog.i(LOG_TAG, "palDetach called: mPalUserId="+mPalUserId);

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                ClientLog.i(LOG_TAG, "palDetachResponse");
                mListener.onDetachResponse();
            }
        };

        sPal.detachUser(mPalUserId, "");
        mPalUserId = mPalUserId;
    }

    /**
     * Asks the server to reattach the existing session with a reAttach transaction instead of a
     * full attach. The outcome goes through the same onAttachResponse that palAttach uses, so the
     * listener handles both alike.
     */
    public void palReattach(PalServiceListener listener)
    {
        ClientLog.i(LOG_TAG, "palReattach");

        GenericPalResult palResult;
        palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);
                ClientLog.i(LOG_TAG, "palReattach response");

                // No progress filter here: every answer, intermediate or final, is parsed and
                // forwarded together with its features list.
                ResponseData response = new ResponseData(answer);
                ResponseDataList data = getFeatureData(answer, "features");

                // A failed answer is only logged with its result value; it is still forwarded
                // below like a successful one.
                if (!response.isSuccess()) {
                    ClientLog.w(LOG_TAG, "palReattach error "+response.getValue("result"));
                }

                mListener.onAttachResponse(response, data);
            }
        };

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("reAttach", ""), palResult);
    }


    /**
     * All address book overloads end in palGetAddressBook(Long, String, listener). This one goes
     * through the book-id overload with an empty id, which means timestamp 0 and no id: a full
     * request.
     */
    public void palGetAddressBook (PalServiceListener listener)
    {
        palGetAddressBook("", listener);
    }


    /**
     * Same full request as palGetAddressBook(listener), reached through the timestamp overload
     * with 0 and an empty book id.
     */
    public void palGetAddressBookComplete (PalServiceListener listener)
    {
        palGetAddressBook(0L, listener);
    }


    /**
     * Delta request for the default book: only entries modified after sinceTimestamp are asked
     * for, and the answer is reported as incomplete.
     */
    public void palGetAddressBook (final Long sinceTimestamp, PalServiceListener listener)
    {
        palGetAddressBook(sinceTimestamp, "", listener);
    }


    /**
     * Requests the entry or book with the given id from time 0; the answer is reported as
     * incomplete unless the id is empty.
     */
    public void palGetAddressBook (final String bookId, final PalServiceListener listener)
    {
        palGetAddressBook(0L, bookId, listener);
    }


    /**
     * Sends getAddressBookEntries. When no book id was given and the server supports contact
     * groups, a contact-group query is chained after the final answer, using the caller's
     * listener.
     */
    public void palGetAddressBook (final Long sinceTimestamp, final String bookId, final PalServiceListener _listener)
    {
        // Evaluated once when the request is built, so a later change of ServerInfo does not
        // affect whether this request chains the group query.
        final boolean getFavorites = (bookId.length()==0 && ServerInfo.hasContactGroups());
        GenericPalResult restResult = new GenericPalResult(_listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid,
                    String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palGetAddressBook");
                ResponseDataList data = new ResponseDataList(answer);
                // Intermediate answers are ignored; only the final list reaches the listener.
                if (data.progress.length() > 0)
                {
                    return;
                }
                // The list counts as complete only for timestamp 0 with no book id. For a delta or
                // single-book answer the listener is told false, so it can merge instead of
                // replacing the stored book.
                boolean completeList = (sinceTimestamp == 0L && bookId.length()==0);

                mListener.onGetAddressBookResponse(data, completeList);
                // Runs after the listener has handled the address book, so the group answer always
                // follows the book data.
                if (getFavorites) {
                    palQueryContactGroups(_listener);
                }
            }
        };

        String contentParams = "";
        // With a book id the request selects that id.
        if (bookId.length()>0) {
            contentParams = "<id>"+bookId+"</id>";
        }
        // A positive timestamp replaces any id parameter instead of adding to it, and asks for
        // entries from one unit later: 5000 is sent as lastModified 5001, so the entry stamped
        // 5000 is not returned again.
        if (sinceTimestamp > 0L) {
            contentParams = "<lastModified>"+(sinceTimestamp+1)+"</lastModified>";
        }

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("getAddressBookEntries", contentParams), restResult);
    }


    /** PUSH SEGMENT
     */
    public void palGetPushTokens(String deviceId, PalServiceListener listener) {
        // Reads the push tokens the server holds for deviceId. The answer list is taken from the
        // pushTokens element, and only the final answer is forwarded.
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid,
                    String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palGetPushTokensForDevice");
                ResponseDataList data = new ResponseDataList(answer, "pushTokens");
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onGetPushTokens(data);
            }
        };

        String contentParams = "<deviceId>"+deviceId+"</deviceId>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("getPushTokensForDevice", contentParams), palResult);
    }


    /**
     * Brings the server's push registrations in line with the current call mode: the VOIP token is
     * registered only while the call mode is VOIP, and the IM token is stored on every call.
     */
    public void palUpdatePushTokens(String pushToken) {
        // After palDeletePushTokensOnQuit nothing more is registered, so a token just deleted is
        // not stored again.
        if (isQuiting) {
            ClientLog.i(LOG_TAG, "palUpdatePushTokens: isQuiting");
            return;
        }

        String deviceId = UserInfo.getPushDeviceId();

        // Nothing is sent without a push server, a device id and a token.
        if (!ServerInfo.hasPushServer() || deviceId.isEmpty() || pushToken.isEmpty()) { // doing nothing
            ClientLog.d(LOG_TAG, "palUpdatePushToken: nothing to do. deviceId="+deviceId);
            return;
        }

        // Only the VOIP call mode counts as VoIP; any other mode means no VOIP push registration.
        boolean newIsVoIP = Data.getDevices().getCallModeCurrent() == CallMode.Type.VOIP;
        boolean newIsIM = true;

        ClientLog.i(LOG_TAG, "update push tokens: VoIP/IM="+newIsVoIP+"/"+newIsIM+" (was "+isPushVoIP+"/"+isPushIM+")");

        ClientLog.i(LOG_TAG, "update push tokens: no change");
        // Only transitions act on VOIP. Leaving VOIP mode deletes the VOIP token; entering it
        // stores the token in place of the saved one; staying in the same mode sends nothing.
        // Example: VOIP before and GSM now sends deletePushToken with app VOIP.
        if (!newIsVoIP && isPushVoIP) {
            palDeletePushToken(pushToken, "VOIP");
        }
        if (newIsVoIP && !isPushVoIP) {
            updatePushToken("VOIP", newIsVoIP, deviceId, pushToken, UserInfo.getPushToken());
        }
        // The IM token is stored on every call, because newIsIM is always true; the token saved in
        // UserInfo is passed as the one to replace.
        updatePushToken("IM", newIsIM, deviceId, pushToken, UserInfo.getPushTokenIM());

        // State is updated right after sending, before any answer, so a failed VOIP store is not
        // retried by the next call unless the call mode changes again.
        isPushVoIP = newIsVoIP;
        isPushIM = newIsIM;
    }


    /**
     * Sends storePushTokenForDevice for one app and does nothing when newValue is false. The
     * answer goes to a new PalServiceListener rather than to a caller's listener, with device id,
     * token and app for identification.
     */
    private void updatePushToken(final String app, boolean newValue, final String deviceId, final String token, String oldToken) {
        if (!newValue) {
            return;
        }

        GenericPalResult palResult = new GenericPalResult(new PalServiceListener())
        {
            @Override
            public void palResultCallback(int userid, long restransid,
                    String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palStorePushTokensForDevice");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onStorePushToken(data, deviceId, token, app);
            }
        };

        String scope = "";
        // IM scope always covers voice mail, fax and calls, and adds chat only when IM, IM
        // notifications and the server's IM feature are all enabled; with IM notifications off it
        // is <vm/><fax/><call/>. VOIP scope is <call/> alone, and any other app name sends an
        // empty scope.
        if (app.equals("IM")) {
            boolean hasPresence = (UserInfo.isIMEnabled() && UserInfo.isIMNotificationsEnabled() && ServerInfo.isServerFeatureAvailable("IM"));
            if (hasPresence) {
                scope = "<chat/>";
            }
            scope += "<vm/><fax/><call/>";
        }
        else if (app.equals("VOIP")) {
            scope = "<call/>";
        }

        String contentParams = "<deviceId>"+deviceId+"</deviceId>";
        contentParams += "<token>"+token+"</token>";
        // The bundle value is fixed, whatever the running package name; that name is only logged
        // beside it.
        contentParams += "<bundle>quatezo.android.app.commmuni5</bundle>";
        ClientLog.i(LOG_TAG, "applicationId=quatezo.android.app.commmuni5 package="+MobileClientApp.getInstance().getPackageName());
        // A previous token goes into replace only when it is non-null and non-empty; otherwise the
        // element is left out.
        if (oldToken != null && !oldToken.isEmpty()) {
            contentParams += "<replace>"+oldToken+"</replace>";
        }
        contentParams += "<app>"+app+"</app>";
        contentParams += "<os>ANDROID</os>";
        contentParams += "<scope>"+scope+"</scope>";  // <chat/><vm/><fax/><call/>
        // At most the first five characters of the token are logged; Math.min keeps substring in
        // range for shorter tokens, e.g. a three-character token is logged whole.
        ClientLog.i(LOG_TAG, "palUpdatePushToken: deviceId="+deviceId+" scope="+scope+" token="+token.substring(0, Math.min(token.length(), 5))+"...");

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("storePushTokenForDevice", contentParams), palResult);
    }


    /**
     * Marks the service as quitting before deleting, so any later palUpdatePushTokens sends
     * nothing. It then deletes the IM token and the VOIP token saved in UserInfo, each skipped
     * when empty.
     */
    public void palDeletePushTokensOnQuit() {
        ClientLog.i(LOG_TAG, "palDeletePushTokensOnQuit");
        isQuiting = true;
        palDeletePushToken(UserInfo.getPushTokenIM(), "IM");
        palDeletePushToken(UserInfo.getPushToken(), "VOIP");
    }


    /**
     * Sends deletePushToken for the current push device id. A null app leaves the app element out.
     * Nothing is sent when there is no push server or the token is empty.
     */
    public void palDeletePushToken(final String token, final String _app) {
        if (!ServerInfo.hasPushServer() || token.isEmpty()) {
            ClientLog.d(LOG_TAG, "palDeletePushToken: nothing to delete");
            return;
        }

        ClientLog.i(LOG_TAG, "palDeletePushToken: deviceId="+" token="+token.substring(0, Math.min(token.length(), 5))+"..."+" app="+_app);

        GenericPalResult palResult = new GenericPalResult(new PalServiceListener())
        {
            @Override
            public void palResultCallback(int userid, long restransid,
                    String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palDeletePushToken response");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                // The final answer is reported with the app name, so the listener knows which
                // registration was removed.
                mListener.onDeletePushToken(data, _app);
            }
        };

        String deviceId = UserInfo.getPushDeviceId();

        String contentParams = "<deviceId>"+deviceId+"</deviceId>";
        contentParams += "<token>"+token+"</token>";
        if (_app != null) {
            contentParams += "<app>"+_app+"</app>";
        }

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("deletePushToken", contentParams), palResult);
    }


    /** UMS SEGMENT
     */
    public void palDeleteUmsMessage (final UmsMessage umsMessage, PalServiceListener listener)
    {
        ClientLog.d(LOG_TAG, "palDeleteUmsMessage");

        // The message object is captured and handed back with the final answer, so the listener
        // can act on the right item.
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palDeleteUmsMessage callback");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onDeleteUmsMessage(data, umsMessage);
            }
        };

        String contentParams = "<id>"+umsMessage.getMessageId()+"</id>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("deleteUmsMessage", contentParams), palResult);
    }


    /**
     * Requests UMS messages of type VOICE_MAIL only; palQueryUms sends the same command without a
     * type filter.
     */
    public void palGetVoiceMails(PalServiceListener listener)
    {
        ClientLog.d(LOG_TAG, "palGetVoiceMails");

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palGetVoiceMails callback");
                ResponseDataList data = new ResponseDataList(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onGetVoiceMailsResponse(data);
            }
        };

        String contentParams = "<messageType>VOICE_MAIL</messageType>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("getUmsMessages", contentParams), palResult);
    }


    /**
     * Uses a new plain PalServiceListener, so the answer is handled by that listener's own methods
     * rather than a caller's.
     */
    public void palQueryContactGroups()
    {
        palQueryContactGroups(new PalServiceListener());
    }


    public void palQueryContactGroups(PalServiceListener listener)
    {
        ClientLog.d(LOG_TAG, "palQueryContactGroups");

        // Only the final group list is forwarded, parsed with contact as item name.
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palQueryContactGroups palResultCallback");
                ResponseDataList data = new ResponseDataList(answer, "", "contact");
                if (data.progress.length() > 0) // not a final answer yet
                {
                    return;
                }
                mListener.onQueryContactGroupsResponse(data);
            }
        };

        String contentParams = "";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("queryContactGroups", contentParams), palResult);
    }


    /**
     * Sends queryDevicesForUser without parameters. palQueryDevices sends the same command with
     * deep and forCsta options and reports through a different listener method.
     */
    public void palQueryPushDevice(PalServiceListener listener)
    {
        ClientLog.d(LOG_TAG, "palQueryPushDevice");

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palQueryPushDevice palResultCallback");
                ResponseDataList data = new ResponseDataList(answer, "devices", "device");
                if (data.progress.length() > 0) // not a final answer yet
                {
                    return;
                }
                mListener.onQueryPushDeviceResponse(data);
            }
        };

        String contentParams = "";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("queryDevicesForUser", contentParams), palResult);
    }


    public void palGetFeatures(PalServiceListener listener)
    {
        ClientLog.d(LOG_TAG, "palGetFeatures");

        // The answer list is built by getFeatureData without a list tag, so the same array
        // registrations as for attach features apply.
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palGetFeatures palResultCallback");
                ResponseDataList data = getFeatureData(answer, null);
                ClientLog.e(LOG_TAG, "DEBUG getFeatures size="+data.length());

                if (data.progress.length() > 0) {
                    return;
                }
                mListener.onGetFeaturesResponse(data);
            }
        };

        String contentParams = "";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("getFeaturesForUser", contentParams), palResult);
    }


    /**
     * Parses a feature answer, from resultListTag when given or with default parsing when it is
     * null. It then registers dndDevIds and whiteList through addArray with devId and number as
     * item names. palAttach and palReattach pass features; palGetFeatures passes null.
     */
    private ResponseDataList getFeatureData(String answer, String resultListTag)
    {
        ResponseDataList data;
        if (resultListTag!=null) {
            data = new ResponseDataList(answer, resultListTag);
        }
        else {
            data = new ResponseDataList(answer);
        }
        data.addArray("dndDevIds", "devId");
        data.addArray("whiteList", "number");

        return data;
    }


    public void palGetFeatureCodes(PalServiceListener listener)
    {
        ClientLog.d(LOG_TAG, "palGetFeatureCodes");

        // Feature codes use default list parsing, and only the final answer is forwarded.
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palGetFeatureCodes palResultCallback");
                ResponseDataList data = new ResponseDataList(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onGetFeatureCodesResponse(data);
            }
        };

        String contentParams = "";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("getFeatureCodes", contentParams), palResult);
    }


    public void palGetAnnoucements(PalServiceListener listener)
    {
        ClientLog.d(LOG_TAG, "palGetAnnoucements");

        // Only the final announcements answer reaches the listener.
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palGetAnnoucements palResultCallback");
                ResponseDataList data = new ResponseDataList(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onGetAnnoucementsResponse(data);
            }
        };

        String contentParams = "";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("getAnnouncements", contentParams), palResult);
    }





    /**
     * Queries the user's devices and, after the final answer, chains the push-device and CTI
     * queries with the same caller listener.
     */
    public void palQueryDevices(PalServiceListener _listener)
    {
        ClientLog.d(LOG_TAG, "palQueryDevices");

        // Kept so the chained queries get the caller's listener; mListener inside the callback
        // refers to the same object.
        final PalServiceListener mainListener = _listener;
        GenericPalResult palResult = new GenericPalResult(_listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palQueryDevices palResultCallback");
                ResponseDataList data = new ResponseDataList(answer, "devices", "device");
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onQueryDevicesResponse(data);

                // Push devices are queried only when a push server exists and no desk phone is
                // available.
                if (ServerInfo.hasPushServer() && !MobileClientApp.getDeskphone().isAvailable()) {
                    palQueryPushDevice(mainListener);
                }

                // The CTI query runs only when the application reports it is ready for CTI mode.
                if (ModuleManager.getModuleManager().getAppInterface().isReadyForCTIMode())
                {
                    palQueryCTIDevice(mainListener);
                }
            }
        };

        String contentParams;
        // deep is always true; forCsta is added only when the server has no DND devices.
        contentParams = "<deep>true</deep>";
        if (!ServerInfo.hasDndDevices()) {
            contentParams += "<forCsta>true</forCsta>";
        }

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("queryDevicesForUser", contentParams), palResult);
    }


    /**
     * Sends queryCTI. The final answer is only logged by the base callback, and no listener method
     * is called.
     */
    public void palQueryCTIDevice(PalServiceListener listener)
    {
        ClientLog.d(LOG_TAG, "palQueryCTIDevice");

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palQueryCTIDevice palResultCallback");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
            }
        };

        String contentParams = "";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("queryCTI", contentParams), palResult);
    }


    /**
     * Sends enableCTI for the given device id; like palQueryCTIDevice it logs the answer and
     * notifies no listener.
     */
    public void palSetCTIDevice(String deviceName, PalServiceListener listener)
    {
        ClientLog.d(LOG_TAG, "palSetCTIDevice: deviceId="+deviceName);

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palSetCTIDevice palResultCallback");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
            }
        };

        String contentParams = "<devId>" + deviceName + "</devId>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("enableCTI", contentParams), palResult);
    }


    /**
     * Queries current GSM calls and merges a successful answer into the shared GSMCalls data
     * before notifying the listener. There is no progress filter, so every answer reaches the
     * listener, successful or not.
     */
    public void palQueryGSMCall(PalServiceListener listener)
    {
        ClientLog.d(LOG_TAG, "palQueryGSMCall");

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palQueryGSMCall palResultCallback");
                ClientLog.i(LOG_TAG, "palQueryGSMCall answer " + answer);
                ResponseDataList data = new ResponseDataList(answer);
                if (data.isSuccess()) {
                    Data.getGSMCalls().merge(data);
                }
                mListener.onQueryGSMCallResponse(data);
            }
        };

        String contentParams = "";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("queryGSMCall", contentParams), palResult);
    }


    /**
     * Transfers the GSM call identified by dialogId, optionally to a second dialog and/or a
     * destination number; a null argument leaves its element out. The outcome is written into the
     * matching GSMCalls entry.
     */
    public void palTransferGSMCall(String dialogId, String secondDialogId, String number, PalServiceListener listener)
    {
        ClientLog.d(LOG_TAG, "palTransferGSMCall: dialogId="+dialogId + " secondDialogId="+secondDialogId + " destinationUri="+number);

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palTransferGSMCall palResultCallback");
                ResponseData response = new ResponseData(answer);
                // Only a final answer changes call state; intermediate answers with an event are
                // logged, others are logged as unknown.
                if (response.isFinal()) {
                    String dialogId = response.getValue("dialogId");
                    GSMCalls.Call call;
                    // Prefers the dialog id from the answer; without one, the call marked as
                    // pending transfer is used. A call found either way gets SUCCESS or FAILED
                    // from the answer's success flag.
                    if (!dialogId.isEmpty()) {
                        call = Data.getGSMCalls().getCallById(dialogId);
                    }
                    else {  // fallback
                        call = Data.getGSMCalls().getCallPendingTransfer();
                    }
                    if (call != null) {
                        call.setStatus(response.isSuccess() ? GSMCalls.Call.Status.SUCCESS : GSMCalls.Call.Status.FAILED);
                    }
                    else {
                        ClientLog.e(LOG_TAG, "palTransferGSMCall: no call for dialogId "+dialogId);
                    }
                    // The listener learns the outcome even when no matching call was found.
                    mListener.onTransferGSMCallResponse(response.isSuccess());
                }
                else {
                    String event = response.getEvent();
                    if (!event.isEmpty()) {
                        ClientLog.i(LOG_TAG, "palTransferGSMCall event "+event);
                    }
                    else {
                        ClientLog.e(LOG_TAG, "palTransferGSMCall unknown answer");
                    }
                }
            }
        };

        String contentParams ="<dialogId>" + dialogId + "</dialogId>";
        if (secondDialogId != null) {
            contentParams += "<secondDialog>" + secondDialogId + "</secondDialog>";
        }
        if (number != null) {
            contentParams += "<destinationUri>" + number + "</destinationUri>";
        }
        // A fixed responseTimeout of 10 is always sent, whatever arguments were given.
        contentParams += "<responseTimeout>10</responseTimeout>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("transferGSMCall", contentParams), palResult);
    }


    /**
     * Keeps GSM call data current. It does nothing while the monitor is active, starts the monitor
     * when transfer and call monitoring are supported and no monitor request is running, and
     * otherwise runs a one-off query. Example: running true but active false after MonitorLost
     * leads to a manual query.
     */
    public void palMakeSureGSMMonitorIsActiveOrQueryGSMCalls()
    {
        if (gsmMonitorIsActive)
        {
            ClientLog.d(LOG_TAG, "palMakeSureGSMMonitorIsActiveOrQueryGSMCalls: monitor active");
            return;
        }

        if (ServerInfo.getTransferGSMCall() && ServerInfo.hasGSMCallMonitor() && !gsmMonitorIsRunning) {
            ClientLog.d(LOG_TAG, "palMakeSureGSMMonitorIsActiveOrQueryGSMCalls: start monitor");
            palMonitorGSMCalls(new PalServiceListener());
            return;
        }

        ClientLog.d(LOG_TAG, "palMakeSureGSMMonitorIsActiveOrQueryGSMCalls: manual query");
        palQueryGSMCall(new PalServiceListener());
    }


    /**
     * Starts a long-running monitorCalls transaction on the REST stack. Its final answer reports
     * whether the monitor started; later non-final answers carry monitor state changes and
     * per-call events that keep GSMCalls current.
     */
    public void palMonitorGSMCalls(PalServiceListener listener)
    {
        ClientLog.d(LOG_TAG, "palMonitorGSMCalls");

        if (gsmMonitorIsRunning)
        {
            ClientLog.w(LOG_TAG, "monitor already running");
            return;
        }

        // Set before sending, so a second call while the request is pending returns early.
        gsmMonitorIsRunning = true;

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palMonitorGSMCalls palResultCallback");
                ResponseData response = new ResponseData(answer);

                if (response.isFinal())
                {
                    // A successful start is followed by a full query, so GSMCalls holds the calls
                    // already present; later events keep it updated.
                    if (response.isSuccess())
                    {
                        gsmMonitorIsRunning = true;
                        gsmMonitorIsActive = true;
                        palQueryGSMCall(new PalServiceListener());
                    }
                    else
                    {
                        // Failure clears both flags, so
                        // palMakeSureGSMMonitorIsActiveOrQueryGSMCalls may start a new monitor on
                        // its next call.
                        gsmMonitorIsActive = false;
                        gsmMonitorIsRunning = false;
                    }
                    mListener.onMonitorGSMCallsResponse(response.isSuccess());
                }
                else
                {
                    String event = response.getEvent();
                    // MonitorActive marks the monitor active again and re-queries all calls to
                    // rebuild the list.
                    if (event.equalsIgnoreCase("MonitorActive"))
                    {
                        // State of the monitor changed to active
                        ClientLog.i(LOG_TAG, "re-query GSM calls after monitor restart");
                        gsmMonitorIsActive = true;
                        palQueryGSMCall(new PalServiceListener());
                    }
                    else if (event.equalsIgnoreCase("MonitorLost"))
                    {
                        ClientLog.i(LOG_TAG, "monitor GSM calls lost");
                        gsmMonitorIsActive = false;
                    }
                    else
                    {
                        String dialogId = response.getValue("dialogId");
                        String number = response.getValue("number");
                        boolean isMobile = response.getBoolValueOrDefault("mobile", false);

                        // A call event counts only with a dialog id and the mobile flag set;
                        // mobile defaults to false when absent, so events without it are logged
                        // and ignored.
                        if (!dialogId.isEmpty() && isMobile)
                        {
                            GSMCalls.Call call = Data.getGSMCalls().getCallById(dialogId);
                            // Established adds an unknown dialog or updates the number of a known
                            // one; ConnectionCleared removes a known dialog; any other event is
                            // logged only.
                            if (event.equalsIgnoreCase("Established")) {
                                if (call == null) {
                                    Data.getGSMCalls().add(new GSMCalls.Call(dialogId, number));
                                }
                                else {
                                    call.setNumber(number);
                                }
                            }
                            else if (event.equalsIgnoreCase("ConnectionCleared")) {
                                if (call == null) {
                                    ClientLog.w(LOG_TAG, "ConnectionCleared event for unknown callId "+dialogId);
                                }
                                else {
                                    Data.getGSMCalls().delete(call);
                                }
                            }
                            else {
                                ClientLog.w(LOG_TAG, "no handling for event "+event);
                            }
                        }
                        else {
                            ClientLog.e(LOG_TAG, "no dialogId or no mobile call on monitorGSMCalls event "+event);
                        }
                    }
                }
            }
        };

        String contentParams = "<stack>REST</stack>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("monitorCalls", contentParams), palResult);
    }


    /**
     * Stops the GSM monitor only while a monitor request is running. A successful stop clears both
     * flags and empties GSMCalls; a failed stop leaves everything as it was and is still reported.
     */
    public void palStopMonitorGSMCalls(PalServiceListener listener)
    {
        ClientLog.d(LOG_TAG, "palStopMonitorGSMCalls");
        if (!gsmMonitorIsRunning) {
            ClientLog.i(LOG_TAG, "palStopMonitorGSMCalls: no monitor running");
            return;
        }

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palStopMonitorGSMCalls palResultCallback");
                ResponseData data = new ResponseData(answer);
                if (data.isSuccess())
                {
                    gsmMonitorIsActive = false;
                    gsmMonitorIsRunning = false;
                    Data.getGSMCalls().clear();
                }
                mListener.onStopMonitorGSMCallsResponse(data.isSuccess());
            }
        };

        String contentParams = "<stack>REST</stack>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("stopMonitor", contentParams), palResult);
    }


    public void palQueryCallQueues(PalServiceListener listener)
    {
        ClientLog.d(LOG_TAG, "palQueryCallQueues");

        // The final call-queue list is forwarded; intermediate answers are dropped.
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palQueryCallQueues palResultCallback");
                ResponseDataList data = new ResponseDataList(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onQueryCallQueues(data);
            }
        };

        String contentParams = "";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("queryCallQueue", contentParams), palResult);
    }


    /**
     * Updates the favorites group, addressed by an empty contactGroupName, in one request with all
     * inserts first and then all deletes. The answer goes to a new PalServiceListener rather than
     * a caller's.
     */
    public void palModifyContactGroup(ArrayList<Favorite> insert, ArrayList<Favorite> delete)
    {
        GenericPalResult palResult = new GenericPalResult(new PalServiceListener())
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palModifyContactGroup result");
                ResponseData response = new ResponseData(answer);
                if (response.progress.length() > 0)
                {
                    return;
                }
                mListener.onModifyContactGroup(response);
            }
        };

        ClientLog.i(LOG_TAG, "palModifyFavoritesGroup");

        String contentParams ="<contactGroupName></contactGroupName>";

        for(Favorite fav: insert)
        {
            String favoriteNumberType = fav.getFavNumber();
            // A favorite without a number type is stored as BUSINESS: an empty getFavNumber()
            // sends favoriteNumberType BUSINESS.
            if (favoriteNumberType.length() == 0) { // defaults to BUSINESS
                favoriteNumberType = "BUSINESS";
            }
            contentParams += "<insert>";
            contentParams +=    "<contactId>"+fav.bookId+"</contactId>";
            contentParams +=    "<favoriteNumberType>"+favoriteNumberType+"</favoriteNumberType>";
            contentParams += "</insert>";
        }
        for(Favorite fav: delete) {
            contentParams += "<delete>";
            contentParams +=    "<contactId>"+fav.bookId+"</contactId>";
            contentParams += "</delete>";
        }


        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("modifyContactGroup", contentParams), palResult);
    }


    /**
     * Same modifyContactGroup command for a named group: every inserted contact gets number type
     * BUSINESS, and deletes follow the inserts in the request.
     */
    public void palModifyContactGroup(ContactGroup contactGroup, ArrayList<Contact> insert, ArrayList<Contact> delete)
    {
        GenericPalResult palResult = new GenericPalResult(new PalServiceListener())
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palModifyContactGroup result");
                ResponseData response = new ResponseData(answer);
                if (response.progress.length() > 0)
                {
                    return;
                }
                mListener.onModifyContactGroup(response);
            }
        };

        ClientLog.i(LOG_TAG, "palModifyFavoritesGroup");

        String contentParams;

        contentParams ="<contactGroupName>"+contactGroup.getServerName()+"</contactGroupName>";
        for(Contact contact: insert)
        {
            contentParams += "<insert><contactId>"+contact.bookId+"</contactId><favoriteNumberType>BUSINESS</favoriteNumberType></insert>";
        }
        for(Contact contact: delete)
        {
            contentParams += "<delete><contactId>"+contact.bookId+"</contactId></delete>";
        }

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("modifyContactGroup", contentParams), palResult);
    }


    /**
     * Adds one contact to a group through _palModifyContactGroup with remove set to false.
     */
    public void palContactAddToGroup (Contact contact, ContactGroup contactGroup)
    {
        _palModifyContactGroup(contact, contactGroup, false);
    }


    /**
     * Removes one contact from a group through _palModifyContactGroup with remove set to true.
     */
    public void palContactRemoveFromGroup (Contact contact, ContactGroup contactGroup)
    {
        _palModifyContactGroup(contact, contactGroup, true);
    }


    /**
     * Builds a single insert or delete entry for the group; with a null contact only the group
     * name is sent. Both entry kinds carry favoriteNumberType BUSINESS.
     */
    private void _palModifyContactGroup (Contact contact, ContactGroup contactGroup, boolean remove)
    {
        ClientLog.i(LOG_TAG, "palModifyContactGroup: remove="+remove);
        if (contact != null) {
            ClientLog.i(LOG_TAG, "palModifyContactGroup: contact="+contact.getFullName()+" group="+contactGroup.getServerName()+" remove="+remove);
        }

        GenericPalResult palResult = new GenericPalResult(new PalServiceListener())
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palModifyContactGroup result");
                ResponseData response = new ResponseData(answer);
                if (response.progress.length() > 0)
                {
                    return;
                }
                mListener.onModifyContactGroup(response);
            }
        };

        String modeString = "insert";
        if (remove) {
            modeString = "delete";
        }

        String contentParams = "<contactGroupName>"+contactGroup.getServerName()+"</contactGroupName>";
        if (contact != null) {
            contentParams += "<"+modeString+"><contactId>"+contact.bookId+"</contactId>";
            contentParams += "<favoriteNumberType>BUSINESS</favoriteNumberType>";
            contentParams += "</"+modeString+">";
        }

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("modifyContactGroup", contentParams), palResult);
    }


    /**
     * Deletes a named contact group. The favorites group is refused locally and nothing is sent.
     * The answer goes through onModifyContactGroup, the same method used for modifications.
     */
    public void palDeleteContactGroup(ContactGroup contactGroup)
    {
        GenericPalResult palResult = new GenericPalResult(new PalServiceListener())
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palDeleteContactGroup result");
                ResponseData response = new ResponseData(answer);
                if (response.progress.length() > 0)
                {
                    return;
                }
                mListener.onModifyContactGroup(response);
            }
        };

        ClientLog.i(LOG_TAG, "palDeleteContactGroup");

        if (contactGroup.isFavoritesGroup()) {
            ClientLog.e(LOG_TAG, "palDeleteContactGroup: favorites group cannot be deleted");
            return;
        }

        String contentParams = "<contactGroupName>"+contactGroup.getServerName()+"</contactGroupName>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("deleteContactGroup", contentParams), palResult);
    }


    /**
     * Requests all UMS messages without a type filter; palQueryCallLogsAndUms chains it after the
     * call logs.
     */
    public void palQueryUms(PalServiceListener listener)
    {
        ClientLog.i(LOG_TAG, "palQueryUms");

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palQueryUms");
                ResponseDataList data = new ResponseDataList(answer);
                if (data.progress.length() > 0) // not a final answer yet
                {
                    return;
                }
                mListener.onQueryUms(data);
            }
        };

        String contentParams ="";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("getUmsMessages", contentParams), palResult);
    }


    /**
     * Reads a UMS message, passing targetFile's absolute path as outputFile; only the final answer
     * is forwarded.
     */
    public void palDownloadUmsContent(String umsId, File targetFile, PalServiceListener listener)
    {
        ClientLog.i(LOG_TAG, "palDownloadUmsContent");

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palDownloadUmsContent");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0) // not a final answer yet
                {
                    return;
                }
                mListener.onDownloadUmsContent(data);
            }
        };

        String contentParams = "<id>"+umsId+"</id>";
        contentParams += "<outputFile>"+targetFile.getAbsolutePath()+"</outputFile>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("readUmsMessage", contentParams), palResult);
    }


    /**
     * Call logs only, never followed by a UMS query.
     */
    public void palQueryCallLogs(final long sinceTimestamp, PalServiceListener listener)
    {
        _palQueryCallLogsAndUms(sinceTimestamp, false, listener);
    }


    /**
     * Call logs, followed by UMS when the server offers VOICE_MAIL, FAX_MAIL or VOICE_RECORDING.
     */
    public void palQueryCallLogsAndUms(final long sinceTimestamp, PalServiceListener listener)
    {
        _palQueryCallLogsAndUms(sinceTimestamp, (ServerInfo.isServerFeatureAvailable("VOICE_MAIL") || ServerInfo.isServerFeatureAvailable("FAX_MAIL") || ServerInfo.isServerFeatureAvailable("VOICE_RECORDING")), listener);
    }


    /**
     * Stamps lastCallLogUpdate when the request leaves, then sends getCallLogByUserId from
     * sinceTimestamp.
     */
    private void _palQueryCallLogsAndUms(final long sinceTimestamp, final boolean queryUms, final PalServiceListener listener)
    {
        lastCallLogUpdate = System.currentTimeMillis();

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palQueryCallLogs");
                ResponseDataList data = new ResponseDataList(answer);
                if (data.progress.length() > 0) // not a final answer yet
                {
                    return;
                }
                mListener.onQueryCallLogsResponse(data, sinceTimestamp);
                // UMS is requested only after the final call-log answer, so the two lists reach
                // the listener in that order, and the UMS query uses the caller's listener
                // captured here.
                if (queryUms) {
                    palQueryUms(listener);  // read UMS items once the call logs are received
                }
            }
        };

        ClientLog.i(LOG_TAG, "palQueryCallLogs: timestamp="+sinceTimestamp);
        String startTimeParameter = "<startTime>"+sinceTimestamp+"</startTime>";
        String contentParams = startTimeParameter;
        // When the call queues are in master mode the request adds acd false; otherwise only
        // startTime is sent.
        if (Data.getCallQueues().isMaster())
        {
            contentParams = startTimeParameter+ "<acd>false</acd>";
        }

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("getCallLogByUserId", contentParams), palResult);
    }


    public long getLastCallLogUpdate() {
        return lastCallLogUpdate;
    }
    public long getLastAcdCallLogUpdate() {
        return lastAcdCallLogUpdate;
    }


    /**
     * Deletes a server call log. Entries with the id LOCAL exist only on the device, so nothing is
     * sent for them and the listener is not called.
     */
    public void palDeleteCallLog (final CallLog callLog)
    {
        ClientLog.i(LOG_TAG, "palDeleteCallLog: callLogId="+callLog.callLogId);

        // local entries are not known to the server
        if (callLog.callLogId.equals("LOCAL")) {
            return;
        }

        GenericPalResult palResult = new GenericPalResult(new PalServiceListener())
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palDeleteCallLog callback");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onDeleteCallLog(data, callLog);
            }
        };

        String contentParams = "<id>"+callLog.callLogId+"</id>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("deleteServerCallLog", contentParams), palResult);
    }


    /**
     * Marks server call logs as read in one request without reporting the result. LOCAL entries
     * are skipped, so a list holding only local entries still sends an empty callLogIds element;
     * an empty list sends nothing.
     */
    public void palMarkCallLogsAsSeen (List<CallLog> seenList)
    {
        if (seenList.isEmpty()) {
            ClientLog.e(LOG_TAG, "palMarkCallLogsAsSeen: empty list");
            return;
        }

        ClientLog.i(LOG_TAG, "palMarkCallLogsAsSeen: #entries="+seenList.size());

        String contentParams = "<callLogIds>";
        for (CallLog log: seenList) {
            // ignore local call log items
            if (log.callLogId.equals("LOCAL")) {
                continue;
            }
            contentParams += "<id>"+log.callLogId+"</id>";
        }
        contentParams += "</callLogIds>";

        // A GenericPalResult without a listener only logs the answers.
        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("markAsReadCallLog", contentParams), new GenericPalResult());
    }


    /**
     * Marks ACD call logs as seen. Only CallLogAcd items are included, each identified by call id,
     * queue id and start time in milliseconds; other entries are skipped.
     */
    public void palMarkCallLogsAcdAsSeen (List<CallLog> seenList)
    {
        if (seenList.isEmpty()) {
            ClientLog.e(LOG_TAG, "palMarkCallLogsAcdAsSeen: empty list");
            return;
        }

        ClientLog.i(LOG_TAG, "palMarkCallLogsAcdAsSeen: #entries="+seenList.size());

        String contentParams = "<acdCallLogIds>";
        for (CallLog log: seenList) {
            if (!(log instanceof CallLogAcd)) {
                continue;
            }
            contentParams += "<acdCallLogEntry>";
            contentParams += "<callId>"+log.callLogId+"</callId>";
            CallLogAcd logAcd = (CallLogAcd) log;
            contentParams += "<queueId>"+logAcd.queueId+"</queueId>";
            contentParams += "<startedAtMillis>"+logAcd.callStart+"</startedAtMillis>";
            contentParams += "</acdCallLogEntry>";
        }

        contentParams += "</acdCallLogIds><stack>REST</stack>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("markAcdCallLogAsSeen", contentParams), new GenericPalResult());
    }


    /**
     * Marks one UMS message as read; answers are only logged.
     */
    public void palMarkUmsAsSeen (UmsMessage umsMessage)
    {
        ClientLog.i(LOG_TAG, "palMarkUmsAsSeen: messageId="+umsMessage.getMessageId());

        String contentParams = "<id>"+umsMessage.getMessageId()+"</id>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("markAsReadUmsMessage", contentParams), new GenericPalResult());
    }

    /**
     * Reads up to 1000 ACD call-log entries. sinceTimestamp is not part of the request; it is only
     * passed back with the final answer. lastAcdCallLogUpdate records the send time.
     */
    public void palQueryCallLogsAcd(final long sinceTimestamp, final PalServiceListener listener)
    {
        lastAcdCallLogUpdate = System.currentTimeMillis();
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palQueryCallLogsAcd");
                ResponseDataList data = new ResponseDataList(answer, "acdCallLog");
                if (data.progress.length() > 0) // not a final answer yet
                {
                    return;
                }
                mListener.onQueryCallLogsAcdResponse(data, sinceTimestamp);
            }
        };

        ClientLog.i(LOG_TAG, "palQueryCallLogsAcd: timestamp="+sinceTimestamp);
        String contentParams = "<limit>1000</limit>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("readAcdCallLog", contentParams), palResult);
    }


    /**
     * Own picture: the marker id makes palReadUserPicture leave contactId out, so only the user id
     * is sent.
     */
    public void palReadOwnUserPicture (PalServiceListener listener) {
        palReadUserPicture("_BOOKID_OWN_DUMMY", listener);
    }


    /**
     * Reads the picture of a contact, or of the user for an empty id or the marker id. The book id
     * is stored in the result's arg0 and handed back with the final answer, so the listener can
     * tell which picture arrived.
     */
    public void palReadUserPicture (final String bookId, PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palReadUserPicture");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }

                mListener.onReadUserPictureResponse(getArg0(), data);
            }
        };

        String userId = UserInfo.getUsername();
        String contentParams = "<userId>" + userId + "</userId>";
        if (bookId.length() > 0 && !bookId.equals("_BOOKID_OWN_DUMMY")) {
            contentParams = contentParams + "<contactId>" + bookId + "</contactId>";
        }

        palResult.setArg0(bookId);
        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("readUserPicture", contentParams), palResult);
    }


    /**
     * Sends checkNetworkChange; the answer is only logged and no listener method is called.
     */
    public void palCheckNetworkChange(PalServiceListener listener)
    {
        ClientLog.d(LOG_TAG, "palCheckNetworkChange");

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palCheckNetworkChange callback");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
            }
        };

        String contentParams = "";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("checkNetworkChange", contentParams), palResult);
    }


    /**
     * Single meeting: the id restricts the query.
     */
    public void palQueryMeeting(String meetingId, PalServiceListener listener) {
        _palQueryMeetings(meetingId, listener);
    }


    /**
     * All meetings: the empty id sends no meetingId element.
     */
    public void palQueryMeetings(PalServiceListener listener) {
        _palQueryMeetings("", listener);
    }


    /**
     * Queries meetings. The id is handed back with the final answer, so the listener can tell a
     * single-meeting answer from the full list.
     */
    private void _palQueryMeetings(final String meetingId, final PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palQueryMeetings");
                ResponseDataList data = new ResponseDataList(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onQueryMeetingsResponse(data, meetingId);
            }
        };

        String contentParams = "";
        if (!meetingId.isEmpty()) {
            contentParams += "<meetingId>"+meetingId+" </meetingId > ";
        }

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("queryMeetings", contentParams), palResult);
    }


    /**
     * Queries participants of a meeting; an empty id sends no meetingId element, and the id comes
     * back with the final answer.
     */
    public void palQueryMeetingParticipants(final String meetingId, final PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palQueryMeetingParticipants");
                ResponseDataList data = new ResponseDataList(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onQueryMeetingParticipantsResponse(data, meetingId);
            }
        };

        String contentParams = "";
        if (!meetingId.isEmpty()) {
            contentParams += "<meetingId>" + meetingId + "</meetingId>";
        }

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("queryMeetingParticipants", contentParams), palResult);
    }


    /**
     * Removes a participant, named by user id, from a meeting over the REST stack.
     */
    public void removeParticipantToMeeting(Meeting meeting, Participant participant, final PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "removeParticipantToMeeting");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onRemoveParticipantToMeetingResponse(data);
            }
        };

        String contentParams = "<meetingId>"+meeting.getMeetingId()+"</meetingId>";
        contentParams += "<userId>"+participant.getUserId()+"</userId>";
        contentParams += "<stack>REST</stack>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("removeMeetingParticipant", contentParams), palResult);
    }


    /**
     * Adds a participant with its member role over the REST stack.
     */
    public void addParticipantToMeeting(Meeting meeting, Participant participant, final PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "addParticipantToMeeting");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onAddParticipantToMeetingResponse(data);
            }
        };

        String contentParams = "<meetingId>"+meeting.getMeetingId()+"</meetingId>";
        contentParams += "<userId>"+participant.getUserId()+"</userId>";
        contentParams += "<memberRole>"+participant.getMemberRole()+"</memberRole>";
        contentParams += "<stack>REST</stack>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("addMeetingParticipant", contentParams), palResult);
    }


    /**
     * Changes a participant's role by removing and re-adding. The add request, carrying the new
     * role, is sent from inside the remove's callback, so it always follows the remove answer.
     * Only the add's final answer reaches the listener.
     */
    public void modifyParticipantInMeeting(final Meeting meeting, final Participant participant, final PalServiceListener listener)
    {
        // removes the participant and adds it again with the new role
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "removeParticipantToMeeting");
                GenericPalResult palResult2 = new GenericPalResult(listener)
                {
                    @Override
                    public void palResultCallback(int userid, long restransid, String answer)
                    {
                        super.palResultCallback(userid, restransid, answer);

                        ClientLog.i(LOG_TAG, "addParticipantToMeeting");
                        ResponseData data = new ResponseData(answer);
                        if (data.progress.length() > 0)
                        {
                            return;
                        }
                        mListener.onAddParticipantToMeetingResponse(data);
                    }
                };

                String contentParams = "<meetingId>"+meeting.getMeetingId()+"</meetingId>";
                contentParams += "<userId>"+participant.getUserId()+"</userId>";
                contentParams += "<memberRole>"+participant.getMemberRole()+"</memberRole>";
                contentParams += "<stack>REST</stack>";

                sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("addMeetingParticipant", contentParams), palResult2);
            }
        };

        String contentParams = "<meetingId>"+meeting.getMeetingId()+"</meetingId>";
        contentParams += "<userId>"+participant.getUserId()+"</userId>";
        contentParams += "<stack>REST</stack>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("removeMeetingParticipant", contentParams), palResult);
    }


    /**
     * Schedules a new TEAM meeting from the meeting's plan type, name, times, video mode and both
     * passphrases.
     */
    public void addMeeting(Meeting meeting, final PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "addMeeting");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onAddMeetingResponse(data);
            }
        };

        String contentParams = "<meetingType>TEAM</meetingType>";
        contentParams += "<planType>"+meeting.getPlanTypeString()+"</planType>";
        contentParams += "<name>"+meeting.getName()+"</name>";
        contentParams += "<start>"+meeting.getStartTime()+"</start>";
        contentParams += "<end>"+meeting.getEndTime()+"</end>";
        contentParams += "<videoMode>"+meeting.getVideoMode()+"</videoMode>";
        contentParams += "<userPassphrase>"+meeting.getUserPassphrase()+"</userPassphrase>";
        contentParams += "<adminPassphrase>"+meeting.getAdminPassphrase()+"</adminPassphrase>";

        Collection<Participant> participants = meeting.getParticipants();
        // The participants element is sent only when the meeting has participants, and the current
        // user is left out of it; a meeting holding only the user sends an empty participants
        // element.
        if (participants.size()>0)
        {
            contentParams += "<participants>";
            for(Participant participant: participants)
            {
                if (!participant.getUserId().equals(UserInfo.getUserId())) {
                    contentParams += "<participant>";
                    contentParams += "<userId>"+participant.getUserId()+"</userId>";
                    contentParams += "<memberRole>"+participant.getMemberRole().toString()+"</memberRole>";
                    contentParams += "</participant>";
                }
            }
            contentParams += "</participants>";
        }

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("scheduleMeeting", contentParams), palResult);
    }


    /**
     * Modifies an existing meeting by id and also sends its unique name; participants are not part
     * of this request. The answer goes through onAddMeetingResponse.
     */
    public void updateMeeting(Meeting meeting, final PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "updateMeeting");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onAddMeetingResponse(data);
            }
        };

        String contentParams = "<meetingId>"+meeting.getMeetingId()+"</meetingId>";
        contentParams += "<meetingType>TEAM</meetingType>";
        contentParams += "<planType>"+meeting.getPlanTypeString()+"</planType>";
        contentParams += "<name>"+meeting.getName()+"</name>";
        contentParams += "<start>"+meeting.getStartTime()+"</start>";
        contentParams += "<end>"+meeting.getEndTime()+"</end>";
        contentParams += "<videoMode>"+meeting.getVideoMode()+"</videoMode>";

        contentParams += "<uniqueName>"+meeting.getUniqueName()+"</uniqueName>";

        contentParams += "<userPassphrase>"+meeting.getUserPassphrase()+"</userPassphrase>";
        contentParams += "<adminPassphrase>"+meeting.getAdminPassphrase()+"</adminPassphrase>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("modifyMeeting", contentParams), palResult);
    }


    /**
     * Resets the meeting's user PIN and user token through modifyMeeting; the answer goes through
     * onAddMeetingResponse.
     */
    public void refreshUserPINToken(Meeting meeting, final PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "refreshUserPINToken");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onAddMeetingResponse(data);
            }
        };

        String contentParams = "<meetingId>"+meeting.getMeetingId()+"</meetingId>";
        contentParams += "<resetUserPin>true</resetUserPin>";
        contentParams += "<resetUserToken>true</resetUserToken>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("modifyMeeting", contentParams), palResult);
    }


    /**
     * Same as refreshUserPINToken but for the admin PIN and token.
     */
    public void refreshAdminPINToken(Meeting meeting, final PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "refreshAdminPINToken");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onAddMeetingResponse(data);
            }
        };

        String contentParams = "<meetingId>"+meeting.getMeetingId()+"</meetingId>";
        contentParams += "<resetAdminPin>true</resetAdminPin>";
        contentParams += "<resetAdminToken>true</resetAdminToken>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("modifyMeeting", contentParams), palResult);
    }


    /**
     * Deletes a meeting; the meeting object comes back with the final answer.
     */
    public void deleteMeeting(final Meeting meeting, final PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "deleteMeeting");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onDeleteMeetingResponse(data, meeting);
            }
        };

        String contentParams = "<meetingId>"+meeting.getMeetingId()+"</meetingId>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("deleteMeeting", contentParams), palResult);
    }


    /**
     * Reads the client data value stored on the server under one key.
     */
    public void queryClientData(String key, final PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "queryClientData");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onQueryClientDataResponse(data);
            }
        };

        String contentParams = "<parameters>";
        contentParams += "<kvkeys><key>"+key+"</key>";
        contentParams += "</kvkeys>";
        contentParams += "</parameters>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("queryClientData", contentParams), palResult);
    }


    /**
     * Stores one key and value as client data on the server.
     */
    public void storeClientData(final String key, final String value, final PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "storeClientData");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onStoreClientDataResponse(data);
            }
        };

        String contentParams = "<parameters>";
        contentParams += "<kvpairs>";
        contentParams += "<kvpair><key>"+key+"</key>";
        contentParams += "<value>"+value+"</value></kvpair>";
        contentParams += "</kvpairs>";
        contentParams += "</parameters>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("storeClientData", contentParams), palResult);
    }


    /**
     * Queries a conference by session key.
     */
    public void palQueryConference(final String sessionKey, final PalServiceListener listener)
    {
        ClientLog.i(LOG_TAG, "palQueryConference: sessionKey="+sessionKey);

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palQueryConference");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onQueryConference(data);
            }
        };

        String contentParams = "<sessionKey>"+sessionKey+"</sessionKey>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("queryConference", contentParams), palResult);
    }


    /**
     * Queries conference participants; the conference object comes back with the final answer.
     */
    public void palQueryConferenceParticipants(final Conference conference, final PalServiceListener listener)
    {
        ClientLog.i(LOG_TAG, "palQueryConferenceParticipants: sessionKey="+conference.getSessionKey());

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palQueryConferenceParticipants");
                ResponseDataList data = new ResponseDataList(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
                mListener.onQueryConferenceParticipants(data, conference);
            }
        };

        String contentParams = "<sessionKey>"+conference.getSessionKey()+"</sessionKey>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("queryConferenceParticipants", contentParams), palResult);
    }


    /**
     * Sends one participant action to a conference. The final answer is only logged; the listener
     * is not called.
     */
    public void palConferenceParticipantRequest(final Conference conference, final ConferenceParticipant confParticipant, final ParticipantRequest request, final PalServiceListener listener)
    {
        ClientLog.i(LOG_TAG, "palConferenceParticipantRequest: participantId="+confParticipant.getParticipantId() + " reques="+request);

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palConferenceParticipantRequest");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }
            }
        };

        // Each enum value maps to one command name. The default branch logs and sends nothing,
        // e.g. for a value added to ParticipantRequest without a case here.
        String command;
        switch (request) {
            case MUTE:
                command = "muteConferenceParticipant";
                break;

            case UNMUTE:
                command = "unmuteConferenceParticipant";
                break;

            case RAISE_HAND:
                command = "requestConferenceAttention";
                break;

            case UNRAISE_HAND:
                command = "withdrawRequestForAttention";
                break;

            case PIN:
                command = "pinConferenceParticipant";
                break;

            case UNPIN:
                command = "unpinConferenceParticipant";
                break;

            case ADMIT:
                command = "admitConferenceParticipant";
                break;

            case DROP:
                command = "dropConferenceParticipant";
                break;

            default:
                ClientLog.e(LOG_TAG, "palConferenceParticipantRequest unknown request "+request);
                return;
        }

        String contentParams = "<sessionKey>"+conference.getSessionKey()+"</sessionKey>";
        contentParams += "<participantId>"+confParticipant.getParticipantId()+"</participantId>";
        contentParams += "<stack>REST</stack>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction(command, contentParams), palResult);
    }


    /**
     * Queries the conference session; for the ad-hoc meeting id the request carries adhoc true.
     */
    public void palQueryConferenceSession(final String meetingId, final PalServiceListener listener)
    {
        ClientLog.i(LOG_TAG, "queryConferenceSession: meetingId="+meetingId);

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "queryConferenceSession");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0) // not a final answer yet
                {
                    return;
                }
                mListener.onQueryConferenceSessionResponse(data);
            }
        };

        String contentParams = "";
        if (meetingId.equals(UserInfo.getAdhocMeetingId())) {  // instant conference
            contentParams += "<adhoc>true</adhoc>";
        }
        else {
            ClientLog.e(LOG_TAG, "TODO queryConferenceSession for meetingId");
        }


        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("queryConferenceSession", contentParams), palResult);
    }


    /**
     * Starts monitoring a conference with the meeting token, meeting id and session key. Every
     * answer, including non-final event answers, goes to the listener with the conference.
     */
    public void palMonitorConference(final Conference conference, final PalServiceListener listener)
    {
        ClientLog.i(LOG_TAG, "palMonitorConference "+conference.getMeeting().getName());

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palMonitorConference");
                ResponseData data = new ResponseData(answer);
                mListener.onMonitorConferenceResponse(data, conference);
            }
        };

        String contentParams = "<meetingToken>"+conference.getMeeting().getToken()+"</meetingToken>";
        contentParams += "<meetingId>"+conference.getMeeting().getMeetingId()+"</meetingId>";
        contentParams += "<sessionKey>"+conference.getSessionKey()+"</sessionKey>";
        contentParams += "<stack>REST</stack>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("monitorConference", contentParams), palResult);
    }


    /**
     * Stops the conference monitor named by the meeting token; the answer is only logged.
     */
    public void palStopMonitorConference(final Conference conference, final PalServiceListener listener)
    {
        ClientLog.i(LOG_TAG, "palStopMonitorConference "+conference.getMeeting().getName());

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palStopMonitorConference ");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0) // not a final answer yet
                {
                    return;
                }
            }
        };

        String contentParams = "<meetingToken>"+conference.getMeeting().getToken()+"</meetingToken>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("stopConferenceMonitor", contentParams), palResult);
    }


    /**
     * Moves an existing call into the conference session; the answer is only logged.
     */
    public void palMigrateToConference(final String callId, final String sessionKey, final PalServiceListener listener)
    {
        ClientLog.i(LOG_TAG, "palMigrateToConference callId="+callId+" sessionKey="+sessionKey);

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palMigrateToConference");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0) // not a final answer yet
                {
                    return;
                }
            }
        };

        String contentParams = "<callID>" + callId + "</callID>";
        contentParams += "<sessionKey>"+sessionKey+"</sessionKey>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("migrateToConferenceCall", contentParams), palResult);
    }


    /**
     * Invites a user id and/or a number to the conference; null or empty values leave their
     * element out. Every answer is forwarded without progress filtering.
     */
    public void inviteToConferenceCall(final Conference conference, String userId, String number, final PalServiceListener listener)
    {
        ClientLog.i(LOG_TAG, "inviteToConferenceCall "+conference.getMeeting().getUserUrl());

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "inviteToConferenceCall");
                ResponseData data = new ResponseData(answer);
                mListener.onInviteToConferenceCall(data, conference);
            }
        };

        String contentParams = "<sessionKey>" + conference.getSessionKey() + "</sessionKey>";
        if (userId != null && !userId.isEmpty()) {
            contentParams += "<userId>"+userId+"</userId>";
        }
        if (number != null && !number.isEmpty()) {
            contentParams += "<destinationUri>"+number+"</destinationUri>";
        }
        contentParams += "<stack>REST</stack>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("inviteToConferenceCall", contentParams), palResult);
    }


    /**
     * Uploads the picture bytes as Base64 text inside pictureData; only the final answer is
     * forwarded.
     */
    public void palUploadUserPicture (byte[] data, PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palUploadUserPicture");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }

                mListener.onUploadUserPictureResponse(data);
            }
        };

        String contentParams = "<pictureData>"+ Base64.encodeBytes(data)+"</pictureData>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("uploadUserPicture", contentParams), palResult);
    }



    /**
     * Queries group presence and keeps listening on the same transaction. The first answer, and
     * any answer with an empty result, go to the listener. A later answer with a non-empty result
     * only calls Data.userPresenceChanged with an empty name.
     */
    public void palQueryGroupPresence(PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener) {
            // Counts answers handed to the listener. It belongs to this result object, so every
            // query starts at 0.
            private int count = 0;
            @Override
            public void palResultCallback(int userid, long restransid, String answer) {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palQueryGroupPresenceResponse");
                ResponseDataList data = new ResponseDataList(answer);

                if (!data.result.isEmpty() && count > 0) {
                    Data.userPresenceChanged("");
                }
                else {
                    mListener.onQueryGroupPresenceResponse(data);
                    count ++;
                }
            }
        };

        String contentParams = "";
        // Without the server's RICH_PRESENCE feature the request sends richPresenceActive false;
        // the other presence queries follow the same rule.
        if (!ServerInfo.isServerFeatureAvailable("RICH_PRESENCE")) {
            contentParams += "<richPresenceActive>false</richPresenceActive>";
        }

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("queryGroupPresence", contentParams), palResult);
    }


    /**
     * Queries the presence of specific users; empty names are skipped, so an empty list sends an
     * empty users element.
     */
    public void palQueryUsersPresence(List<String> userList, PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener) {
            @Override
            public void palResultCallback(int userid, long restransid, String answer) {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palQueryUsersPresenceResponse");
                ResponseDataList data = new ResponseDataList(answer);

                if (data.progress.length() > 0)
                {
                    return;
                }

                mListener.onQueryUsersPresenceResponse(data);
            }
        };

        String contentParams = "<users>";
        for (String username: userList) {
            if (username.length() > 0) {
                contentParams += "<id>"+username+"</id>";
            }
        }
        contentParams += "</users>";

        if (!ServerInfo.isServerFeatureAvailable("RICH_PRESENCE")) {
            contentParams += "<richPresenceActive>false</richPresenceActive>";
        }

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("queryUsersPresence", contentParams), palResult);
    }


    /**
     * Queries the user's own presence; only the final answer is forwarded.
     */
    public void palQueryOwnPresence(PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener) {
            @Override
            public void palResultCallback(int userid, long restransid, String answer) {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palQueryOwnPresenceResponse");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }

                mListener.onQueryOwnPresenceResponse(data);
            }
        };

        String contentParams = "";
        if (!ServerInfo.isServerFeatureAvailable("RICH_PRESENCE")) {
            contentParams += "<richPresenceActive>false</richPresenceActive>";
        }

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("queryUserPresence", contentParams), palResult);
    }


    /**
     * Publishes the presence state and note from UserInfo. The state must match a known
     * RichPresenceState; otherwise nothing is sent and the listener is not called.
     */
    public void palSetOwnPresence(PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener) {
            @Override
            public void palResultCallback(int userid, long restransid, String answer) {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palQueryOwnPresenceResponse");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }

                mListener.onSetOwnPresenceResponse(data);
            }
        };

        String contentParams = "<activity>" + UserInfo.getPresenceState() +"</activity>";
        contentParams += "<note>"+UserInfo.getPresenceNote()+"</note>";


        RichPresenceState state = Data.getRichPresenceState(UserInfo.getPresenceState());
        if (state == null) {
            ClientLog.e(LOG_TAG, "palSetOwnPresence without valid presence state: "+UserInfo.getPresenceState());
            return;
        }

        // When the server shows a forward target for rich presence, the state's target is sent if
        // its forwarding is active, and inactive otherwise.
        if (ServerInfo.getShowRichPresenceCFU()) {
            if (state.cfuIsActive) {
                contentParams += "<cfuTarget>" + state.cfuTarget + "</cfuTarget>";
            }
            else {
                contentParams += "<cfuTarget>inactive</cfuTarget>";
            }
        }

        // validUntil is sent only when the server supports presence duration and the state
        // computes a positive end time.
        if (ServerInfo.hasPresenceDuration() && state.calculateValidUntil() > 0L) {
            contentParams += "<validUntil>"+state.calculateValidUntil()+"</validUntil>";
            ClientLog.i(LOG_TAG, "palSetOwnPresence validUntil="+state.calculateValidUntil());
        }

        contentParams += "<stack>REST</stack>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("setUserPresence", contentParams), palResult);
    }


    /**
     * Sets one forwarding target for both the meeting-in-a-call and the presenting state, and
     * mirrors it in UserInfo before the request is sent.
     */
    public void palSetTeamsPresenceForwarding(String targetNumber, PalServiceListener listener)
    {
        ClientLog.i(LOG_TAG, "palSetTeamsPresenceForwarding target="+targetNumber);
        GenericPalResult palResult = new GenericPalResult(listener) {
            @Override
            public void palResultCallback(int userid, long restransid, String answer) {
                super.palResultCallback(userid, restransid, answer);
                ClientLog.i(LOG_TAG, "palSetTeamsPresenceForwarding");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }

                mListener.onSetTeamsPresenceForwardingResponse(data);
            }
        };

        // null is sent as inactive, the same value the local check below treats as switched off.
        if (targetNumber == null) {     // cannot send NULL to server
            targetNumber = "inactive";
        }

        // A real target marks forwarding active and stores the target. An empty value or inactive
        // only marks it inactive and keeps the previous target in UserInfo: passing inactive sets
        // active false and sends inactive.
        if (!targetNumber.isEmpty() && !targetNumber.equalsIgnoreCase("inactive")) {
            UserInfo.setTeamsPresenceCFUTargetActive(true);
            UserInfo.setTeamsPresenceCFUTarget(targetNumber);
        }
        else {
            UserInfo.setTeamsPresenceCFUTargetActive(false);
        }

        String contentParams = "<meetingInACallTarget>" + targetNumber +"</meetingInACallTarget>";
        contentParams += "<meetingPresentingTarget>" + targetNumber +"</meetingPresentingTarget>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("enableRichPresence", contentParams), palResult);
    }


    /**
     * Reads the rich presence forwarding settings; only the final answer is forwarded.
     */
    public void palQueryTeamsPresenceForwarding(PalServiceListener listener)
    {
        ClientLog.i(LOG_TAG, "palQueryTeamsPresenceForwarding");
        GenericPalResult palResult = new GenericPalResult(listener) {
            @Override
            public void palResultCallback(int userid, long restransid, String answer) {
                super.palResultCallback(userid, restransid, answer);
                ClientLog.i(LOG_TAG, "palQueryTeamsPresenceForwarding");
                ResponseData data = new ResponseData(answer);
                if (data.progress.length() > 0)
                {
                    return;
                }

                mListener.onQueryTeamsPresenceForwardingResponse(data);
            }
        };

        String contentParams = "";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("queryRichPresence", contentParams), palResult);
    }


    /**
     * Reads the rich presence definitions from the activityList element. Every answer is forwarded
     * without progress filtering.
     */
    public void palQueryRichPresenceActivityList(PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener) {
            @Override
            public void palResultCallback(int userid, long restransid, String answer) {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palQueryRichPresenceActivityListResponse");
                ResponseDataList data = new ResponseDataList(answer, "activityList");

                mListener.onQueryRichPresenceActivityListResponse(data);
            }
        };

        String contentParams = "<stack>REST</stack>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("queryRichPresenceDefinitions", contentParams), palResult);
    }


    /**
     * Requests makeCall with callMode callBack between originatingNumber and terminatingNumber on
     * the SOAP stack. The listener receives the error value of each answer.
     */
    public void palMakeCallback(String terminatingNumber, String originatingNumber, PalServiceListener listener)
    {
        ClientLog.d(LOG_TAG, "palMakeCallback: terminatingNumber="+terminatingNumber +" originatingNumber="+originatingNumber);

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palMakeCallbackResponse");
                ResponseData data = new ResponseData(answer);
                mListener.onMakeCallbackResponse(data.getError());
            }
        };

        String contentParams = "<destinationUri>" + terminatingNumber + "</destinationUri>";
        contentParams		+= "<originatingUri>" + originatingNumber + "</originatingUri>";
        contentParams		+= "<callMode>callBack</callMode>";
        contentParams		+= "<restrictCallerID>false</restrictCallerID>";
        contentParams		+= "<autoOriginate>prompt</autoOriginate>";
        contentParams		+= "<stack>SOAP</stack>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("makeCall", contentParams), palResult);
    }


    /**
     * Same makeCall request with callMode callThrough; callThroughNumber goes into destinationUri.
     */
    public void palMakeCallthrough(String callThroughNumber, String originatingNumber, PalServiceListener listener)
    {
        ClientLog.d(LOG_TAG, "palMakeCallthrough: terminatingNumber="+callThroughNumber +" originatingNumber="+originatingNumber);
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palMakeCallthoughResponse");
                ResponseData data = new ResponseData(answer);
                mListener.onMakeCallthroughResponse(data.getError());
            }
        };

        String contentParams = "<destinationUri>" + callThroughNumber + "</destinationUri>";
        contentParams		+= "<originatingUri>" + originatingNumber + "</originatingUri>";
        contentParams		+= "<callMode>callThrough</callMode>";
        contentParams		+= "<restrictCallerID>false</restrictCallerID>";
        contentParams		+= "<autoOriginate>prompt</autoOriginate>";
        contentParams		+= "<stack>SOAP</stack>";

        ClientLog.e(LOG_TAG, contentParams);
        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("makeCall", contentParams), palResult);
    }


    /**
     * Sends cancelCall on the SOAP stack; the listener receives each answer's error value.
     */
    public void palCancelCall(PalServiceListener listener)
    {
        ClientLog.d(LOG_TAG, "palCancelCall");
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palCancelCallResponse");
                ResponseData data = new ResponseData(answer);
                mListener.onMakeCancelCallResponse(data.getError());
            }
        };

        String contentParams = "<stack>SOAP</stack>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("cancelCall", contentParams), palResult);
    }


    /**
     * Starts a presence monitor for the groups buddy on the VoIP stack; Presence events go to the
     * listener, and other answers are logged.
     */
    public void palStartPresenceMonitor(PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palStartPresenceMonitor response");
                ResponseData data = new ResponseData(answer);
                if (data.event.equalsIgnoreCase("Presence")) {
                    mListener.onPresenceMonitorEvent(data);
                }
                else {
                    ClientLog.e(LOG_TAG, "unknown presence monitor answer: event="+data.event);
                }
            }
        };

        // With a domain the buddy URI is sip:groups@ followed by the domain; with an empty domain
        // it is sip:groups.
        String contentParams = "<buddyUri>"+(ServerInfo.getDomainName().length() > 0 ? "sip:groups@"+ServerInfo.getDomainName() : "sip:groups")+"</buddyUri>";
        contentParams		+= "<stack>VoIP</stack>";

        // The transaction id is kept so palStopPresenceMonitor can name this monitor. It is stored
        // before sending, so it is set even if the start fails.
        mPresenceMonitorTransactionId = getNewTransactionId();
        sPal.invokeCommand(mPalUserId, mPresenceMonitorTransactionId, PalCmd.transaction("monitorPresence", contentParams), palResult);
    }


    /**
     * Stops the monitor started by palStartPresenceMonitor, naming it by the stored transaction
     * id; without a stored id nothing is sent.
     */
    public void palStopPresenceMonitor(PalServiceListener listener)
    {
        if (mPresenceMonitorTransactionId == -1) {
            ClientLog.e(LOG_TAG, "palStopPresenceMonitor: no monitor started");
            return;
        }

        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palStopPresenceMonitor response");
                // The stored id is cleared only when the whole answer string equals success,
                // ignoring case; otherwise it stays, and a later stop sends it again.
                if (answer.equalsIgnoreCase("success")) {
                    mPresenceMonitorTransactionId = -1;
                }
            }
        };

        String contentParams = "<transactionID>"+mPresenceMonitorTransactionId+"</transactionID>";
        contentParams		+= "<stack>VoIP</stack>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("stopPresenceMonitor", contentParams), palResult);
    }


    /**
     * Reads audio device settings, parsing the answer with codecs.enabledCodec as second argument;
     * every answer goes to the listener.
     */
    public void palGetDeviceAudio(PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palGetDeviceAudio response");
                ResponseData data = new ResponseData(answer, "codecs.enabledCodec");
                mListener.onGetDeviceAudioResponse(data);
            }
        };

        String contentParams = "<stack>VoIP</stack>";
        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("getDeviceAudio", contentParams), palResult);
    }


    /**
     * Video counterpart of palGetDeviceAudio, parsed the same way; the raw answer is also logged.
     */
    public void palGetDeviceVideo(PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palGetDeviceVideo response "+answer);
                ResponseData data = new ResponseData(answer, "codecs.enabledCodec");
                mListener.onGetDeviceVideoResponse(data);
            }
        };

        String contentParams = "<stack>VoIP</stack>";
        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("getDeviceVideo", contentParams), palResult);
    }


    /**
     * Sets whether the disconnect tone is muted, sent as TRUE or FALSE; the answer is only logged.
     */
    public void palSetDeviceAudio (boolean muteDisconnectTone)
    {
        ClientLog.i(LOG_TAG, "palSetDeviceAudio: muteDisconnectTone="+muteDisconnectTone);

        String contentParams = "<muteDisconnectTone>"+(muteDisconnectTone ? "TRUE" : "FALSE")+"</muteDisconnectTone>";
        contentParams		+= "<stack>VoIP</stack>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("setDeviceAudio", contentParams), new GenericPalResult());
    }


    /**
     * Applies video settings: enable and disable lists from the current codec data, the input
     * device and window section when a device is given, and the encoding size and frame rate.
     */
    public void palSetDeviceVideo (String videoInputDevice, int width, int height, int fps, PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palSetDeviceVideo response "+answer);
            }
        };

        String videoWindowsSection = "";

        String enableCodecs = "";
        String disableCodecs = "";
        // Every video codec is listed once; in the request all enabled codecs come first, then all
        // disabled ones.
        for (Codec codec: Data.getCodecs().getAsList(Codec.NetworkType.VIDEO)) {
            if (codec.isEnabled()) {
                enableCodecs += "<enableCodec>"+codec.getPalName()+"</enableCodec>";
            }
            else {
                disableCodecs += "<disableCodec>"+codec.getPalName()+"</disableCodec>";
            }
        }

        nativeHandle ++;

        // Without an input device, no input or window element is sent, only codecs and encoding
        // values.
        if (videoInputDevice != null) {
            videoWindowsSection += "<inputVideoDevice>"+ videoInputDevice +"</inputVideoDevice>";
            videoWindowsSection += "<videoWindows>";
            videoWindowsSection += "  <videoWindow>";
            videoWindowsSection += "    <id>0</id>";
            videoWindowsSection += "    <nativeHandle>"+ nativeHandle +"</nativeHandle>";
            videoWindowsSection += "  </videoWindow>";
            videoWindowsSection += "</videoWindows>";
        }

        String contentParams = videoWindowsSection;
        contentParams += "<codecs>";
        contentParams += enableCodecs;
        contentParams += disableCodecs;
        contentParams += "</codecs>";
        // Only all three zero selects 640x480 at 15 frames; a partial set such as 0, 480, 15 is
        // sent as given.
        if (width == 0 && height == 0 && fps == 0) {
            width = 640;
            height = 480;
            fps = 15;
        }
        contentParams += "<encodingWidth>"+width+"</encodingWidth>";
        contentParams += "<encodingHeight>"+height+"</encodingHeight>";
        contentParams += "<encodingFrames>"+fps+"</encodingFrames>";
        contentParams += "<stack>VoIP</stack>";

        ClientLog.d(LOG_TAG, "setDeviceVideo: "+contentParams);
        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("setDeviceVideo", contentParams), palResult);
    }


    /**
     * Starts sending video on a call. Encoding values are added only when all three are positive;
     * 1280, 720, 0 sends just the call id and stack.
     */
    public void palStartVideo (String callId, int width, int height, int fps)
    {
        String contentParams = "<callID>"+callId+"</callID>";
        if (width > 0 && height > 0 && fps > 0) {
            contentParams += "<encodingWidth>"+width+"</encodingWidth>";
            contentParams += "<encodingHeight>"+height+"</encodingHeight>";
            contentParams += "<encodingFrames>"+fps+"</encodingFrames>";
        }
        contentParams += "<stack>VOIP</stack>";

        GenericPalResult palResult = new GenericPalResult()
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palStartVideo response "+answer);
            }
        };

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("transmitCallVideo", contentParams), palResult);
    }


    /**
     * Pauses outgoing video on a call with pauseCallVideo; the answer is only logged.
     */
    public void palStopVideo (String callId)
    {
        GenericPalResult palResult = new GenericPalResult()
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palStopVideo response "+answer);
            }
        };

        String contentParams = "<callID>"+callId+"</callID>";
        contentParams += "<stack>VOIP</stack>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("pauseCallVideo", contentParams), palResult);
    }


    /**
     * Sends degree as inputOrientation for the call's video input; the answer is only logged.
     */
    public void palRotateVideo (String callId, int degree)
    {
        GenericPalResult palResult = new GenericPalResult()
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palRotateVideo response "+answer);
            }
        };

        String contentParams = "<callID>"+callId+"</callID>";
        contentParams += "<inputOrientation>"+degree+"</inputOrientation>";
        contentParams += "<stack>VOIP</stack>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("rotateCallVideoInput", contentParams), palResult);
    }


    /**
     * Normalizes a dialled number. On failure the listener receives the original input, so it
     * always gets a number back.
     */
    public void palNormalizeNumber(final String origNumber, PalServiceListener listener) {
        ClientLog.d(LOG_TAG, "palNormalizeNumber: deviceId="+origNumber);
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid,
                    String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palNormalizeNumber palResultCallback");
                ResponseData data = new ResponseData(answer);

                if (!data.isSuccess()) {
                    mListener.onNormalizeNumber(origNumber);
                }
                else {
                    mListener.onNormalizeNumber(data.getValue("normalized.normalizedNumber"));
                }
            }
        };

        String contentParams = "<userinput>"+origNumber+"</userinput>";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("normalizeDiallingNumber", contentParams), palResult);
    }


    /**
     * Reads the function keys; every answer is forwarded without progress filtering.
     */
    public void palQueryFunctionKeys(PalServiceListener listener)
    {
        ClientLog.d(LOG_TAG, "palQueryFunctionKeys:");
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid,
                    String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "palNormalizeNumber palResultCallback");
                ResponseDataList data = new ResponseDataList(answer);
                mListener.onQueryFunctionKeys(data);
            }
        };

        String contentParams = "";

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("queryFunctionKeys", contentParams), palResult);
    }


    /**
     * One modifyFunctionKeys request with inserts, then replacements, then deletes; deletes send
     * only the key number.
     */
    public void palModifyFunctionKeys (ArrayList<FunctionKey> insert, ArrayList<FunctionKey> update, ArrayList<FunctionKey> delete, PalServiceListener listener)
    {
        GenericPalResult palResult = new GenericPalResult(listener)
        {
            @Override
            public void palResultCallback(int userid, long restransid, String answer)
            {
                super.palResultCallback(userid, restransid, answer);

                ClientLog.i(LOG_TAG, "modifyFunctionKeys result");
                ResponseData response = new ResponseData(answer);
                if (response.progress.length() > 0)
                {
                    return;
                }

                mListener.onModifyFunctionKeys(response);
            }
        };

        ClientLog.i(LOG_TAG, "modifyFunctionKeys");

        String contentParams ="";

        for(FunctionKey key: insert) {
            contentParams += "<insertFunctionKey>"
                    +"  <keyNum>"+ key.getKeyNum()+"</keyNum>"
                    +"  <action>"+key.getAction()+"</action>"
                    +"  <num>"+key.getNum()+"</num>"
                    +"  <label>"+key.getLabel()+"</label>"
                    +"</insertFunctionKey>";
        }

        for(FunctionKey key: update) {
            contentParams += "<replaceFunctionKey>"
                    +"  <keyNum>"+ key.getKeyNum()+"</keyNum>"
                    +"  <action>"+key.getAction()+"</action>"
                    +"  <num>"+key.getNum()+"</num>"
                    +"  <label>"+key.getLabel()+"</label>"
                    +"</replaceFunctionKey>";
        }

        for(FunctionKey key: delete) {
            contentParams += "<deleteFunctionKey><keyNum>"+ key.getKeyNum()+"</keyNum></deleteFunctionKey>";
        }

        sPal.invokeCommand(mPalUserId, getNewTransactionId(), PalCmd.transaction("modifyFunctionKeys", contentParams), palResult);
    }


    /**
     * Builds the user agent sent at attach. It starts with a product prefix chosen by device type
     * (the desk phone is checked before the tablet), adds the client version, and then the Android
     * release, device name and app name in parentheses.
     */
    private static String getUserAgent()
    {
        String agentString;
        if (AppUtility.isDeskphone()) {
            agentString = "EXAMPLECO-FMCC.UCCommunicator/";
        }
        else if (AppUtility.isTablet()) {
            agentString = "EXAMPLECO-FMCC.UCTablet/";
        }
        else {
            agentString = "EXAMPLECO-FMCC.UC1000/";
        }

        // Keeps only ASCII letters, digits and whitespace, so an app name Comm-App! becomes
        // CommApp.
        String appName = MobileClientApp.getInstance().getString(R.string.app_name).replaceAll("[^a-zA-Z0-9\\s]", "");

        agentString += MobileClientApp.getMobileClientVersionNumber()
        + " (Android " + Build.VERSION.RELEASE
        + "/" + MobileClientApp.getDeviceName()
        + "/" + appName + ")";

        ClientLog.i(LOG_TAG, "userAgent="+agentString);
        return agentString;
    }


    /**
     * Returns the static user id used by every request.
     */
    public int getUserId()
    {
        return mPalUserId;
    }


    /**
     * Returns the current counter and then increments it, giving 1000, 1001 and so on; the counter
     * is static, so ids are shared across instances.
     */
    public int getNewTransactionId()
    {
        return mTransactionId++;
    }



    /**
     * Base callback passed to every PalApi call. Both callbacks only log by default, and request
     * methods override one of them in anonymous subclasses. mListener is null after the
     * no-argument constructor, so subclasses created that way must not call it.
     */
    private class GenericPalResult implements PalResult
    {
        public PalServiceListener mListener = null;
        /**
         * Holds one value a request wants back in its callback; palReadUserPicture stores the book
         * id here.
         */
        private String mArg0;

        GenericPalResult()
        {
            mListener = null;
        }

        GenericPalResult(PalServiceListener listener)
        {
            mListener = listener;
        }

        /**
         * Only palAttach overrides this; other requests never receive attach callbacks.
         */
        @Override
        public void palAttachCallback(int userId, int statusCode, String statusDetail)
        {
            ClientLog.d(LOG_TAG, "palAttachCallback was not overwritten");
        }


        @Override
        public void palResultCallback(int userid, long restransid, String answer)
        {
            ClientLog.d(LOG_TAG, "palResultCallback result=" + answer);
        }


        public void setArg0(String arg0)
        {
            this.mArg0 = arg0;
        }


        public String getArg0()
        {
            return mArg0;
        }
    }



}
