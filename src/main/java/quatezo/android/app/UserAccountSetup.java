/*
 * Shows a list screen for choosing how to set up a VoIP account: one generic SIP entry plus any
 * enabled providers read from a provisioning XML. On each resume, a background task downloads the
 * XML into a private cache file. When that task finishes on the UI thread, the file is parsed into
 * the static provider list, one icon download task is started per provider, and the list is
 * rebuilt. Each icon task rebuilds the list again when it finishes, so rows switch from a name
 * label to a logo as bitmaps arrive. Picking a provider copies its parameters into Profile, after
 * which the screen closes and Home is brought back to open the profile.
 */
package quatezo.android.app;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Scanner;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import quatezo.android.app.commmuni5.R;
import quatezo.android.settings.SipSettings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The Class UserAccountSetup.
 */
public class UserAccountSetup extends ListActivity {

    // VoIP account list
    /**
     * The user accountsetup list.
     */
    private ArrayList<String> userAccountsetupList = new ArrayList<>();

    /**
     * User account setup Array adapter.
     */
    ArrayAdapter<String> userAccountSetupArrayAdapter;

    /**
     * The m module manager.
     */
    public ModuleManager mModuleManager = null;

    /**
     * The Constant LOG_TAG.
     */
    public static final String LOG_TAG = "USER_ACCOUNT_SETUP";

    /**
     * The predefined provider list.
     */
    private static ArrayList<PredefinedProviders> predefinedProviderList = new ArrayList<>();

    /**
     * The download file cache location.
     */
    private static final String PROVIDERS_CACHE_FILE = "providers.xml";

    /**
     * The providers url.
     */
    private static final String PROVIDERS_URL = "https://providers.example/provisioning/providers.xml";

    /**
     * The Class ProviderAccountParameter.
     *
     */
    class ProviderAccountParameter {

        /**
         * The account parameter value.
         */
        public String accountParameterValue;

        /**
         * The is hidden.
         */
        public boolean bHidden = false;

        /**
         * The is overwrite.
         */
        public boolean bOverwrite = false;

        /**
         * The account parameter name.
         */
        public String accountParameterName;

        /**
         * The preferred.
         */
        public String preferred;

        /**
         * The items.
         */
        public ArrayList<String> items = new ArrayList<>();
    }

    /**
     * The Class PredefinedProviders.
     *
     */
    public class PredefinedProviders {

        /**
         * The provider status.
         */
        public boolean providerStatus;

        /**
         * The provider name.
         */
        public String providerName = "";

        /**
         * The icon url.
         */
        public String iconUrl = "";

        /**
         * The icon bitmap.
         */
        public Bitmap iconBitmap = null;

        /**
         * The account parameters.
         */
        public ArrayList<ProviderAccountParameter> accountParameters = new ArrayList<>();
    }

    /**
     * The m download xml task.
     */
    private AsyncTask mDownloadXmlTask;

    /**
     * The m download icon task.
     */
    private AsyncTask mDownloadIconTask;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    /**
     * Called when the activity starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientLog.d(LOG_TAG, "OnCreate");

        // ListActivity requires this layout to contain a ListView with the id android.R.id.list,
        // which getListView returns later.
        setContentView(R.layout.voipaccountsetup);

        // The provider list is static and outlives any one activity. Clearing it here makes a new
        // screen start with only the built-in rows until this session's download and parse fill it
        // again.
        predefinedProviderList.clear();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        ClientLog.d(LOG_TAG, "OnResume");

        // This runs each time the activity returns to the foreground, so every resume starts
        // another XML download.
        setTitle(getString(R.string.title_account_setup));
        // download file
        mDownloadXmlTask = new DownloadXmlTask().execute();

        // The list is drawn at once with the providers currently held (none right after onCreate,
        // so the placeholder row shows). The download task redraws it when its result arrives.
        displayUserAccountSetupPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts a running download. AsyncTask then calls onCancelled instead of
        // onPostExecute, so a cancelled task does not redraw the list. Only the icon task held in
        // the field is cancelled here.
        if (mDownloadIconTask != null) {
            mDownloadIconTask.cancel(true);
        }
        if (mDownloadXmlTask != null) {
            mDownloadXmlTask.cancel(true);
        }
    }

    /**
     * Display the account setup list layout
     */
    private void displayUserAccountSetupPage() {
        ClientLog.d(LOG_TAG, "in displayUserAccountSetupPage");

        ListView listView = getListView();
        listView.setClickable(true);
        // The backing list is rebuilt from scratch on each call, in a fixed order: the generic
        // header, the SIP entry, the predefined header, then either the provider names or a single
        // placeholder.
        userAccountsetupList.clear();

        // Header rows are marked by putting the literal word "delimiter" in front of their text.
        // getView looks for that word to choose the header layout and strips it before display.
        userAccountsetupList.add("delimiter" + getString(R.string.user_account_setup_generic));
        userAccountsetupList.add(getString(R.string.user_account_setup_sipaccount));
        userAccountsetupList.add("delimiter" + getString(R.string.user_account_setup_predefined));

        for (int i = 0; i < predefinedProviderList.size(); i++) {
            userAccountsetupList.add(predefinedProviderList.get(i).providerName);
        }

        // With no enabled providers, whether because none were parsed or parsing has not finished
        // yet, the section would be empty. One placeholder row is added instead, and getView greys
        // it out.
        if (predefinedProviderList.size() == 0) {
            userAccountsetupList.add(getString(R.string.user_account_setup_no_providers));
        }

        // getView chooses between two layouts for each row and inflates a fresh view every time
        // rather than reusing convertView.
        userAccountSetupArrayAdapter = new ArrayAdapter<String>(this, R.layout.voipaccountsetuprowlayout,
                userAccountsetupList) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String currentName = userAccountsetupList.get(position);
                TextView textView;
                View sectionView;
                ImageView icon = null;
                LinearLayout layout = null;

                if (currentName.contains("delimiter")) {
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Header rows use the section-header layout and drop click and long-click
                    // handling so they serve only as labels.
                    sectionView = inflater.inflate(R.layout.contactsectionheader, null);

                    sectionView.setOnClickListener(null);
                    sectionView.setOnLongClickListener(null);
                    sectionView.setLongClickable(false);

                    // Nine is the length of "delimiter", so cutting the first nine characters
                    // leaves just the heading; for example, "delimiterAbc" displays as "Abc".
                    textView = (TextView) sectionView.findViewById(R.id.list_item_section_text);
                    // remove word 'delimiter' from currentName
                    textView.setText(currentName.substring(9, currentName.length()));
                } else {
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Every other row uses the account row layout, which holds a text label and a
                    // logo container.
                    sectionView = inflater.inflate(R.layout.voipaccountsetuprowlayout, null);

                    if (currentName != null) {
                        textView = (TextView) sectionView.findViewById(R.id.voipAccountSetupRowText);
                        icon = (ImageView) sectionView.findViewById(R.id.providerLogo);
                        layout = (LinearLayout) sectionView.findViewById(R.id.voipAccountSetupRowLinearLayout);

                        textView.setText(currentName);

                        // The logo is kept non-focusable so it does not take focus from the row; a
                        // focusable child inside a list row can keep the ListView's item click
                        // from firing.
                        icon.setFocusable(false);
                        icon.setFocusableInTouchMode(false);

                        // The generic SIP entry never shows a logo: its text is left-aligned and
                        // the logo container is hidden.
                        if (currentName.equals(getString(R.string.user_account_setup_sipaccount))) {
                            textView.setGravity(Gravity.LEFT);
                            layout.setVisibility(View.GONE);
                        } else {
                            if (predefinedProviderList.size() != 0) {

                                // The loop looks for a provider whose name equals this row's text
                                // and that already has a bitmap. On a match it hides the text,
                                // shows the logo and breaks out of the loop. Every non-matching
                                // step resets the row to text only, so the row shows its logo only
                                // when a matching bitmap exists. Otherwise it shows its name, for
                                // example before its icon download finishes.
                                for (int i = 0; i < predefinedProviderList.size(); i++) {
                                    if (predefinedProviderList.get(i).providerName.equals(currentName)
                                            && predefinedProviderList.get(i).iconBitmap != null) {
                                        try {
                                            textView.setVisibility(View.GONE);
                                            layout.setVisibility(View.VISIBLE);
                                            icon.setImageBitmap(predefinedProviderList.get(i).iconBitmap);
                                            break;
                                        } catch (Exception e) {
                                            ClientLog.v(LOG_TAG,
                                                    "IOException() : Icon image failed to load  : "
                                                            + predefinedProviderList.get(i).providerName
                                                            + " : " + e.getMessage());
                                            e.printStackTrace();
                                            break;
                                        }
                                    }

                                    textView.setVisibility(View.VISIBLE);
                                    layout.setVisibility(View.GONE);
                                }
                            } else {
                                // This branch is reached only for the placeholder row when no
                                // providers exist; the row is shown left-aligned in grey with no
                                // logo.
                                textView.setGravity(Gravity.LEFT);
                                textView.setTextColor(ContextCompat.getColor(MobileClientApp.getInstance(), R.color.grey));
                                layout.setVisibility(View.GONE);
                                // A clickable row view handles touches itself, so the ListView's
                                // item-click listener below is not reached for the placeholder.
                                sectionView.setClickable(true);
                            }
                        }
                    }
                }
                return sectionView;
            }
        };
        // Setting a new adapter replaces the one from the previous call, so every redraw rebuilds
        // all rows from the current provider list.
        listView.setAdapter(userAccountSetupArrayAdapter);
        listView.setEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The choice is identified by the row's label text, not its position. For a
                // provider row this is its providerName, and it is read even when the label is
                // hidden behind a logo.
                TextView textView = (TextView) view.findViewById(R.id.voipAccountSetupRowText);
                String selectedName = textView.getText().toString();

                // Choosing the generic SIP entry copies no provider values; only the navigation
                // below runs.
                if (selectedName.equals(getString(R.string.user_account_setup_sipaccount))) {

                } else {
                    // Each provider whose name matches the label is applied, in list order.
                    for (int i = 0; i < predefinedProviderList.size(); i++) {
                        if (selectedName.equals(predefinedProviderList.get(i).providerName)) {
                            final PredefinedProviders selectedProvider = predefinedProviderList.get(i);
                            prepareUserAccountWithSelectedProvider(selectedProvider);
                        }
                    }
                }

                // This activity is closed before Profile shows. CLEAR_TOP brings back the main
                // activity, which opens Profile for the action "profile".
                UserAccountSetup.this.finish();

                // The running Home instance serves as both the context and the target class. The
                // extras name the caller and ask for the profile action.
                Intent intent = new Intent(Home.getInstance(), Home.getInstance().getClass()).putExtra("parent", "Login").putExtra("action", "profile");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Home.getInstance().startActivity(intent);
            }
        });
    }

    /**
     * This method, after downloading the latest providers.xml from the provisioning server, parses the xml file and
     * populates data structures.
     */
    public void parseProviderXML() {
        try {
            // Opening and closing the cache once first means a missing file ends the method
            // through the FileNotFoundException handler, before any parsing and before the current
            // list is cleared.
            FileInputStream check = openFileInput(PROVIDERS_CACHE_FILE);
            check.close();
            FileInputStream fis = openFileInput(PROVIDERS_CACHE_FILE);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Disallowing DOCTYPE declarations stops the parser from processing DTDs and
                // entity declarations in the downloaded file. A parser that does not know the
                // feature throws ParserConfigurationException, which is ignored so parsing still
                // runs.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(fis);
            // The old list is cleared only after the whole file has parsed, so a file that fails
            // with a SAXException leaves the previous providers in place.
            predefinedProviderList.clear();

            // getElementsByTagName searches the whole document, so provider elements are found at
            // any depth.
            NodeList providersNodeList = doc.getElementsByTagName("provider");

            if (providersNodeList != null) {
                if (providersNodeList.getLength() > 0) {
                    for (int i = 0; i < providersNodeList.getLength(); i++) {
                        ClientLog.v(LOG_TAG, "#########################################");
                        // A new provider starts disabled (providerStatus false) with an empty name
                        // and icon url. Any field missing from the XML keeps these defaults.
                        PredefinedProviders newProvider = new PredefinedProviders();
                        newProvider.accountParameters.clear();

                        Node myitem = providersNodeList.item(i);
                        Element providers = (Element) providersNodeList.item(i);

                        // Only the provider's direct children are walked. Whitespace text nodes
                        // are named "#text" and match none of the branches, so they are skipped.
                        NodeList child = myitem.getChildNodes();

                        for (int j = 0; j < child.getLength(); j++) {
                            if ((child != null) && (child.getLength() > 0)
                                    && (child.item(j).getNodeName().equals("providerEnabled"))) {
                                String nodeValue = "";
                                if (child.item(j).hasChildNodes()) {
                                    // Only the first child's value is read, which is the element's
                                    // text when it holds plain text; an empty element gives "".
                                    nodeValue = child.item(j).getFirstChild().getNodeValue();
                                }
                                ClientLog.d(LOG_TAG, "###########providerEnabled :" + nodeValue);

                                // Boolean.parseBoolean ignores case and gives true only for
                                // "true". For example, "TRUE" enables the provider, while "yes",
                                // "1" or "" leave it disabled.
                                newProvider.providerStatus = Boolean.parseBoolean(nodeValue);
                                ClientLog.d(LOG_TAG, "###########newProvider.providerStatus :"
                                        + newProvider.providerStatus);
                            } else if ((child != null) && (child.getLength() > 0)
                                    && (child.item(j).getNodeName().equals("providerName"))) {
                                String nodeValue = "";
                                if (child.item(j).hasChildNodes()) {
                                    nodeValue = child.item(j).getFirstChild().getNodeValue();
                                }
                                ClientLog.d(LOG_TAG, "nodeValue :" + nodeValue);
                                newProvider.providerName = nodeValue;
                            } else if ((child != null) && (child.getLength() > 0)
                                    && (child.item(j).getNodeName().equals("iconUrl"))) {
                                String nodeValue = "";
                                if (child.item(j).hasChildNodes()) {
                                    nodeValue = child.item(j).getFirstChild().getNodeValue();
                                }
                                ClientLog.d(LOG_TAG, "nodeValue :" + nodeValue);
                                newProvider.iconUrl = nodeValue;
                            } else if ((child != null)
                                    && (child.getLength() > 0)
                                    && (child.item(j).getNodeName().equals("account"))) {

                                // Parameters are always read from the first account element found
                                // anywhere under this provider.
                                NodeList accountNode = providers.getElementsByTagName("account");
                                Node accounts = accountNode.item(0);
                                Element account = (Element) accountNode.item(0);
                                NodeList accountChild = accounts.getChildNodes();

                                for (int k = 0; k < accountChild.getLength(); k++) {
                                    if (accountChild.item(k).getNodeName().equals("domain")) {
                                        String nodeValue = "";
                                        if ((accountChild != null) && (accountChild.getLength() > 0)
                                                && (accountChild.item(k).hasChildNodes())) {
                                            nodeValue = accountChild.item(k).getFirstChild().getNodeValue();
                                        }
                                        ClientLog.d(LOG_TAG, "domain :" + nodeValue);
                                        Element domain = (Element) accountChild.item(k);
                                        // getAttribute returns "" for a missing attribute, so the
                                        // defaults become overwrite true and hidden false. For
                                        // example, <domain hidden="TRUE">x</domain> gives value x,
                                        // overwrite true, hidden true and preferred "".
                                        String bOverwrite = domain.getAttribute("overwrite");
                                        if (bOverwrite.equals("")) {
                                            bOverwrite = "true";
                                        }
                                        String bHidden = domain.getAttribute("hidden");
                                        if (bHidden.equals("")) {
                                            bHidden = "false";
                                        }
                                        // preferred has no default and stays "" when the attribute
                                        // is absent.
                                        String preferredValue = domain.getAttribute("preferred");

                                        ClientLog.v(LOG_TAG, " bOverwrite : " + bOverwrite);
                                        ClientLog.v(LOG_TAG, " bHidden : " + bHidden);
                                        ClientLog.v(LOG_TAG, " preferredValue : " + preferredValue);

                                        ProviderAccountParameter newParameter = new ProviderAccountParameter();
                                        newParameter.accountParameterName = "domain";
                                        newParameter.accountParameterValue = nodeValue;
                                        newParameter.bOverwrite = Boolean.parseBoolean(bOverwrite);
                                        newParameter.bHidden = Boolean.parseBoolean(bHidden);
                                        newParameter.preferred = preferredValue;

                                        // Parameters are appended in document order; each one
                                        // records its XML element name, so
                                        // prepareUserAccountWithSelectedProvider can map it to a
                                        // Profile key.
                                        newProvider.accountParameters.add(newParameter);
                                    } else if ((accountChild != null) && (accountChild.getLength() > 0)
                                            && (accountChild.item(k).getNodeName().equals("outboundProxy"))) {
                                        String nodeValue = "";
                                        if (accountChild.item(k).hasChildNodes()) {
                                            nodeValue = accountChild.item(k).getFirstChild().getNodeValue();
                                        }
                                        ClientLog.d(LOG_TAG, "outboundProxy :" + nodeValue);
                                        Element outboundProxy = (Element) accountChild.item(k);
                                        // The outbound proxy uses the same defaults as the domain:
                                        // a missing overwrite means true and a missing hidden
                                        // means false.
                                        String bOverwrite = outboundProxy.getAttribute("overwrite");
                                        if (bOverwrite.equals("")) {
                                            bOverwrite = "true";
                                        }
                                        String bHidden = outboundProxy.getAttribute("hidden");
                                        if (bHidden.equals("")) {
                                            bHidden = "false";
                                        }
                                        String preferredValue = outboundProxy.getAttribute("preferred");

                                        ClientLog.v(LOG_TAG, " bOverwrite : " + bOverwrite);
                                        ClientLog.v(LOG_TAG, " bHidden : " + bHidden);
                                        ClientLog.v(LOG_TAG, " preferredValue : " + preferredValue);

                                        ProviderAccountParameter newParameter = new ProviderAccountParameter();
                                        newParameter.accountParameterName = "outboundProxy";
                                        newParameter.accountParameterValue = nodeValue;
                                        newParameter.bOverwrite = Boolean.parseBoolean(bOverwrite);
                                        newParameter.bHidden = Boolean.parseBoolean(bHidden);
                                        newParameter.preferred = preferredValue;

                                        newProvider.accountParameters.add(newParameter);
                                    } else if ((accountChild != null) && (accountChild.getLength() > 0)
                                            && (accountChild.item(k).getNodeName().equals("stunServer"))) {
                                        String nodeValue = "";
                                        if (accountChild.item(k).hasChildNodes()) {
                                            nodeValue = accountChild.item(k).getFirstChild().getNodeValue();
                                        }
                                        ClientLog.d(LOG_TAG, "stunServer :" + nodeValue);
                                        Element stunServer = (Element) accountChild.item(k);
                                        // The STUN server follows the same pattern, with its text
                                        // as the value and the same attribute defaults.
                                        String bOverwrite = stunServer.getAttribute("overwrite");
                                        if (bOverwrite.equals("")) {
                                            bOverwrite = "true";
                                        }
                                        String bHidden = stunServer.getAttribute("hidden");
                                        if (bHidden.equals("")) {
                                            bHidden = "false";
                                        }
                                        String preferredValue = stunServer.getAttribute("preferred");

                                        ClientLog.v(LOG_TAG, " bOverwrite : " + bOverwrite);
                                        ClientLog.v(LOG_TAG, " bHidden : " + bHidden);
                                        ClientLog.v(LOG_TAG, " preferredValue : " + preferredValue);

                                        ProviderAccountParameter newParameter = new ProviderAccountParameter();
                                        newParameter.accountParameterName = "stunServer";
                                        newParameter.accountParameterValue = nodeValue;
                                        newParameter.bOverwrite = Boolean.parseBoolean(bOverwrite);
                                        newParameter.bHidden = Boolean.parseBoolean(bHidden);
                                        newParameter.preferred = preferredValue;

                                        newProvider.accountParameters.add(newParameter);
                                    } else if ((accountChild != null) && (accountChild.getLength() > 0)
                                            && (accountChild.item(k).getNodeName().equals("authName"))) {
                                        String nodeValue = "";
                                        if (accountChild.item(k).hasChildNodes()) {
                                            nodeValue = accountChild.item(k).getFirstChild().getNodeValue();
                                        }
                                        ClientLog.d(LOG_TAG, "authName :" + nodeValue);
                                        Element authName = (Element) accountChild.item(k);
                                        // The authentication name follows the same pattern, with
                                        // its text as the value and the same attribute defaults.
                                        String bOverwrite = authName.getAttribute("overwrite");
                                        if (bOverwrite.equals("")) {
                                            bOverwrite = "true";
                                        }
                                        String bHidden = authName.getAttribute("hidden");
                                        if (bHidden.equals("")) {
                                            bHidden = "false";
                                        }
                                        String preferredValue = authName.getAttribute("preferred");

                                        ClientLog.v(LOG_TAG, " bOverwrite : " + bOverwrite);
                                        ClientLog.v(LOG_TAG, " bHidden : " + bHidden);
                                        ClientLog.v(LOG_TAG, " preferredValue : " + preferredValue);

                                        ProviderAccountParameter newParameter = new ProviderAccountParameter();
                                        newParameter.accountParameterName = "authName";
                                        newParameter.accountParameterValue = nodeValue;
                                        newParameter.bOverwrite = Boolean.parseBoolean(bOverwrite);
                                        newParameter.bHidden = Boolean.parseBoolean(bHidden);
                                        newParameter.preferred = preferredValue;

                                        newProvider.accountParameters.add(newParameter);
                                    } else if ((accountChild != null) && (accountChild.getLength() > 0)
                                            && (accountChild.item(k).getNodeName().equals("sipTransport"))) {

                                        // The transport children are taken from the first
                                        // sipTransport inside the first account, while the
                                        // attributes come from the current child node.
                                        NodeList transportNodeList = account.getElementsByTagName("sipTransport");
                                        Node sipTransport = transportNodeList.item(0);

                                        NodeList transportNodeNames = sipTransport.getChildNodes();

                                        // The parameter is added only when sipTransport has child
                                        // nodes. Whitespace between tags counts as a child, so an
                                        // element written across several lines qualifies even with
                                        // no udp or tcp inside it.
                                        if (transportNodeNames.getLength() > 0) {
                                            // The parameter's value stays ""; the enabled
                                            // transports go into items instead.
                                            String transportNameValue = "";
                                            ClientLog.d(LOG_TAG, "sipTransport :" + transportNameValue);
                                            Element sipTransportName = (Element) accountChild.item(k);
                                            String bOverwrite = sipTransportName.getAttribute("overwrite");
                                            if (bOverwrite.equals("")) {
                                                bOverwrite = "true";
                                            }
                                            String bHidden = sipTransportName.getAttribute("hidden");
                                            if (bHidden.equals("")) {
                                                bHidden = "false";
                                            }
                                            String preferredValue = sipTransportName.getAttribute("preferred");

                                            ClientLog.v(LOG_TAG, " bOverwrite : " + bOverwrite);
                                            ClientLog.v(LOG_TAG, " bHidden : " + bHidden);
                                            ClientLog.v(LOG_TAG, " preferredValue : " + preferredValue);

                                            ProviderAccountParameter newParameter = new ProviderAccountParameter();
                                            newParameter.accountParameterName = "sipTransport";
                                            newParameter.accountParameterValue = transportNameValue;
                                            newParameter.bOverwrite = Boolean.parseBoolean(bOverwrite);
                                            newParameter.bHidden = Boolean.parseBoolean(bHidden);
                                            newParameter.preferred = preferredValue;

                                            // For example, <udp>true</udp><tcp>false</tcp> gives
                                            // items ["udp"], and both set to true gives ["udp",
                                            // "tcp"] in document order. Other child names are
                                            // ignored.
                                            for (int l = 0; l < transportNodeNames.getLength(); l++) {
                                                if ((transportNodeNames != null)
                                                        && (transportNodeNames.getLength() > 0)
                                                        && (transportNodeNames.item(l).getNodeName().equals("udp"))) {
                                                    String nodeValue1 = "";
                                                    if (transportNodeNames.item(l).hasChildNodes()) {
                                                        nodeValue1 = transportNodeNames.item(l).getFirstChild()
                                                                .getNodeValue();
                                                    }
                                                    ClientLog.d(LOG_TAG, "udp :" + nodeValue1);

                                                    if (Boolean.parseBoolean(nodeValue1)) {
                                                        newParameter.items.add("udp");
                                                    }
                                                } else if ((transportNodeNames != null)
                                                        && (transportNodeNames.getLength() > 0)
                                                        && (transportNodeNames.item(l).getNodeName().equals("tcp"))) {
                                                    String nodeValue1 = "";
                                                    if (transportNodeNames.item(l).hasChildNodes()) {
                                                        nodeValue1 = transportNodeNames.item(l).getFirstChild()
                                                                .getNodeValue();
                                                    }
                                                    ClientLog.d(LOG_TAG, "tcp :" + nodeValue1);

                                                    if (Boolean.parseBoolean(nodeValue1)) {
                                                        newParameter.items.add("tcp");
                                                    }
                                                }
                                            }

                                            newProvider.accountParameters.add(newParameter);
                                        }
                                    }
                                }
                            }
                        }
                        // Only enabled providers reach the shared list; a missing providerEnabled,
                        // or any value other than "true", drops the provider.
                        if (newProvider.providerStatus) {
                            predefinedProviderList.add(newProvider);
                        }

                        ClientLog.v(LOG_TAG, "#########################################");
                    }
                }
            }

            for (int i = 0; i < predefinedProviderList.size(); i++) {
                // Each icon task gets the provider's list index as a string, its name and its icon
                // url. The url is read here on the UI thread, so the background task does not
                // index the list. The field keeps only the most recently started task.
                mDownloadIconTask = new DownloadIconTask().execute("" + i, predefinedProviderList.get(i).providerName,
                        predefinedProviderList.get(i).iconUrl);
            }

            ClientLog.v(LOG_TAG, "End of Parsing");
        } catch (FileNotFoundException e) {
            // Each failure is only logged. The caller then redraws the list with whatever
            // providers are still held.
            ClientLog.e(LOG_TAG, "Error in parseProviderXML() " + e.getMessage());
        } catch (IOException e) {
            ClientLog.e(LOG_TAG, "Error in parseProviderXML() " + e.getMessage());
        } catch (ParserConfigurationException e) {
            ClientLog.e(LOG_TAG, "Error in parseProviderXML() " + e.getMessage());
        } catch (SAXException e) {
            ClientLog.e(LOG_TAG, "Error in parseProviderXML() " + e.getMessage());
        }
    }

    /**
     * This method downloads the providers xml from the provisioning server and saves it to a file.
     *
     * @return true if the download succeeded
     */
    public static boolean downloadProviderListXML() {
        // This starts as false and becomes true only after the body has been read and handed to
        // the cache writer.
        boolean downloaded = false;

        try {
            // This is a static method that runs on DownloadXmlTask's background thread.
            URL url = new URL(PROVIDERS_URL);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            // Both timeouts are in milliseconds, so 60000 allows one minute to connect and one
            // minute for each read.
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setInstanceFollowRedirects(true);
            conn.connect();

            String xmlString = null;

            // getInputStream throws IOException when the connection fails or the server answers
            // with an HTTP error status. That is caught below, and the method returns false.
            InputStream in = conn.getInputStream();
            xmlString = convertStreamToString(in);

            // writeProvidersToFile catches its own write errors, so reaching the next line does
            // not prove that the file was written.
            writeProvidersToFile(MobileClientApp.getInstance(), xmlString);
            downloaded = true;

        } catch (MalformedURLException e) {
            e.printStackTrace();
            ClientLog.v(LOG_TAG, "MalformedURLException() : providers XML download failed!!");
        } catch (IOException e) {
            e.printStackTrace();
            ClientLog.v(LOG_TAG, "IOException() : providers XML  download failed!!");
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "Error in downloadProviderListXML() " + e.getMessage());
        }

        ClientLog.i(LOG_TAG, "Download SUCCESSFUL");
        return downloaded;
    }

    /**
     * Download the Icon logo images of all the providers from the server.
     *
     * @param urlToDownload the url to download
     * @param providerName  the provider name
     * @return the boolean
     */
    boolean downloadProviderIcon(String urlToDownload, String providerName) {

        // This runs on an icon task's background thread. It stores the decoded bitmap directly
        // into the shared provider entry whose name matches, and the rows pick it up on the next
        // redraw.
        try {
            URL url = new URL(urlToDownload);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setInstanceFollowRedirects(true);
            conn.connect();

            InputStream in = conn.getInputStream();

            for (int i = 0; i < predefinedProviderList.size(); i++) {
                if (predefinedProviderList.get(i).providerName.equals(providerName)) {
                    // decodeStream returns null for data it cannot decode instead of throwing. The
                    // method can therefore return true while the bitmap stays null, and that row
                    // keeps showing its name.
                    predefinedProviderList.get(i).iconBitmap = BitmapFactory.decodeStream(in);
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            ClientLog.e(LOG_TAG, "downloadProviderLogo: MalformedURLException() : providers XML download failed!!");
            // Any failure returns false and leaves the provider's bitmap as it was.
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            ClientLog.e(LOG_TAG, "downloadProviderLogo: IOException() : providers XML  download failed!!");
            return false;
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "Error in downloadProviderLogo() " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * This method converts any inputsteam into a string.
     *
     * @param is the InputSstream
     * @return String
     */
    public static String convertStreamToString(InputStream is) {
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // stream as one token. An empty stream has no token and gives "".
        @SuppressWarnings("resource")
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Hostname verifier that accepts every host.
     */
    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * Trust every server - don't check for any certificate
     */
    private static void trustAllHosts() {
        // Create a trust manager that does not validate certificate chains
        final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new java.security.cert.X509Certificate[]{};
            }

            public void checkClientTrusted(final X509Certificate[] chain, final String authType)
                    throws CertificateException {
            }

            public void checkServerTrusted(final X509Certificate[] chain, final String authType)
                    throws CertificateException {
            }
        }};

        // Install the all-trusting trust manager
        try {
            final SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method writes the xml downloaded from server to a file.
     *
     * @param mContext the m context
     * @param data     the data
     */
    static synchronized public void writeProvidersToFile(Context mContext, String data) {

        // The method is static synchronized, so calls lock on the class and writes to the shared
        // cache file happen one after another.
        OutputStreamWriter outputStreamWriter1 = null;
        FileOutputStream outputStream1 = null;
        try {
            ClientLog.v(LOG_TAG, "writeProvidersToFile");
            // MODE_PRIVATE opens the app-private file and truncates it. Opening and closing it
            // once first therefore leaves an empty file even if the later write fails.
            outputStream1 = mContext.openFileOutput(PROVIDERS_CACHE_FILE, Context.MODE_PRIVATE);
            outputStream1.close();
            outputStream1 = mContext.openFileOutput(PROVIDERS_CACHE_FILE, Context.MODE_PRIVATE);
            outputStreamWriter1 = new OutputStreamWriter(outputStream1);
            outputStreamWriter1.flush();

            // The writer wraps the same open stream. The whole string is written in the platform
            // default charset and flushed into the file before both are closed.
            outputStreamWriter1 = new OutputStreamWriter(outputStream1);
            outputStreamWriter1.write(data);
            outputStreamWriter1.flush();
            outputStreamWriter1.close();
            outputStream1.close();
        } catch (IOException e) {
            // write failures are ignored; the streams are closed below
        } catch (Exception e) {
            // write failures are ignored; the streams are closed below
        } finally {
            // The finally block closes whatever was opened, so streams left open by an exception
            // are released; errors from closing are ignored.
            try {
                if (outputStreamWriter1 != null) {
                    outputStreamWriter1.flush();
                    outputStreamWriter1.close();
                }
                if (outputStream1 != null) {
                    outputStream1.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Prepare user account with selected provider.
     *
     * @param selectedProvider the selected provider
     */
    private void prepareUserAccountWithSelectedProvider(PredefinedProviders selectedProvider) {
        ClientLog.e(LOG_TAG, "On prepareUserAccountWithSelectedProvider selectedProvider:" + selectedProvider.providerName);

        // The bitmap object is passed as is and may be null if the icon never arrived.
        Profile.providerLogoBitmap = selectedProvider.iconBitmap;
        // An empty icon url or provider name is not written to Profile.
        if (!selectedProvider.iconUrl.equals("")) {
            Profile.saveVoipAccountItem("ICON_URL", selectedProvider.iconUrl);
        }

        if (!selectedProvider.providerName.equals("")) {
            Profile.saveVoipAccountItem("PROVIDER_NAME", selectedProvider.providerName);
        }

        // Each known parameter is saved under the key given by its string resource; a parameter
        // with any other name saves no value here.
        for (int i = 0; i < selectedProvider.accountParameters.size(); i++) {
            ProviderAccountParameter parameter = selectedProvider.accountParameters.get(i);

            if (parameter.accountParameterName.equals("domain")) {
                Profile.saveVoipAccountItem(getString(R.string.voip_domain), parameter.accountParameterValue);
            } else if (parameter.accountParameterName.equals("outboundProxy")) {
                Profile.saveVoipAccountItem(getString(R.string.voip_outgoing_proxy), parameter.accountParameterValue);
            } else if (parameter.accountParameterName.equals("stunServer")) {
                Profile.saveVoipAccountItem(getString(R.string.voip_stun_server), parameter.accountParameterValue);
            } else if (parameter.accountParameterName.equals("authName")) {
                Profile.saveVoipAccountItem(getString(R.string.voip_authentication_name), parameter.accountParameterValue);
            } else if (parameter.accountParameterName.equals("sipTransport")) {

                // The transport list may be empty when every transport in the XML was false or
                // missing.
                SipSettings.setNewTransportProtocolList(parameter.items);

                // preferred is never null because getAttribute gives "" when the attribute is
                // missing. An empty value leaves the SIP transport protocol unchanged.
                if (!parameter.preferred.equals("")) {
                    Profile.setSipTransportProtocol(parameter.preferred);
                }
            }

            // The hidden and overwrite flags are saved for every parameter, keyed by the raw XML
            // name such as "domain" rather than by the resource string.
            Profile.saveVoipAccountItemAttributes(parameter.accountParameterName, parameter.bHidden, parameter.bOverwrite);
        }
    }

    /**
     * Download XML file from server to file.
     */
    private class DownloadXmlTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... urls) {
            // The network and file work stays on the background thread.
            return downloadProviderListXML();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the UI thread, so parsing here starts the icon tasks from the
            // UI thread, which AsyncTask requires for execute.
            try {
                if (result) {
                    parseProviderXML();
                } else {
                    ClientLog.e(LOG_TAG, "Download FAILED!!");
                }

                // The list is redrawn whether or not the download worked, and the catch block
                // redraws it as well, so the screen reflects the provider list in every case.
                displayUserAccountSetupPage();
            } catch (Exception e) {
                displayUserAccountSetupPage();
                ClientLog.e(LOG_TAG, "Error in onPostExecute() DownloadXmlTask");
                ClientLog.e(LOG_TAG, "" + e.getMessage());
            }
        }
    }

    /**
     * Download a provider's icon from the server.
     */
    private class DownloadIconTask extends AsyncTask<String, Void, Boolean> {
        /**
         * This holds the name of the provider this task fetches. It is set when the task starts
         * running and is passed on to downloadProviderIcon.
         */
        private String providerName;

        @Override
        protected Boolean doInBackground(String... input) {
            providerName = input[1];
            // input[0] is the provider's index, input[1] is its name and input[2] its icon url,
            // all taken when the task was started.
            String iconUrl = input[2];

            // An empty icon url means there is nothing to fetch; the task reports false and the
            // row keeps its text label.
            if (!iconUrl.equals("")) {
                boolean downloadStatus = downloadProviderIcon(iconUrl, providerName);
                return downloadStatus;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (!result) {
                    ClientLog.e(LOG_TAG, "Icon Download FAILED!!");
                }

                // Each finished icon task redraws the whole list, so with three providers the list
                // is rebuilt three more times after the parse.
                displayUserAccountSetupPage();
            } catch (Exception e) {
                displayUserAccountSetupPage();
                ClientLog.e(LOG_TAG, "Error in onPostExecute() DownloadIconTask");
                ClientLog.e(LOG_TAG, "" + e.getMessage());
            }
        }
    }

    /**
     * On item selected from ActionBar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);
        try {
            switch (item.getItemId()) {
                // The action bar's up button simply closes this screen.
                case android.R.id.home:
                    finish();
                    break;
            }
        } catch (Exception e) {
            if (e.getMessage() != null)
                ClientLog.e(LOG_TAG, "onOptionsItemSelected Exception : " + e.getMessage());
            else ClientLog.e(LOG_TAG, "onOptionsItemSelected Exception");
        }
        // Returning true marks every menu item as handled here, including items this method does
        // not act on.
        return true;
    }

}
