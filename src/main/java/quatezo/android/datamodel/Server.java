package quatezo.android.datamodel;

/**
 * Simple Class to store given Server URLs, IP Address and hostname
 */
public class Server {
    /**
     * Plain holder with no validation; any field may be null.
     */
    public String soapServerUri;
    public String restServerUri;
    public String IPAddress;
    public String hostname;
}
