/*
 * Keeps the codec preferences in three name-keyed maps, one each for WIFI audio, MOBILE audio and
 * VIDEO, and hands them out as lists sorted by priority for display and comparison. Server codec
 * strings enter through getFromServerList, which turns each server label into an internal label
 * and numbers the codecs by position. add then files each codec under the map chosen by its
 * network type. addAllMissing fills in known codecs that are absent as disabled entries numbered
 * after the highest existing priority. The available-codec lists set from outside prune any name
 * they do not contain, and static helpers translate internal labels to and from the names in
 * sPalCodecsMap.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quatezo.android.app.ClientLog;

public class Codecs
{
    static final String                   LOG_TAG                   = Codecs.class.getSimpleName();

    /**
     * Internal labels; these are the names given to new Codec objects here and the strings
     * compared with map keys in removeUnavailable*Codecs and addAllMissing, so a codec's name must
     * equal one of them exactly to be pruned, counted or translated.
     */
    private static final String           CODEC_OPUS                = "Opus";
    private static final String           CODEC_SILK_WB             = "SILK WB";
    private static final String           CODEC_G722                = "G.722";
    private static final String           CODEC_G711A               = "G.711A";
    private static final String           CODEC_G711U               = "G.711U";
    private static final String           CODEC_GSM                 = "GSM";
    private static final String           CODEC_ILBC                = "iLBC";
    private static final String           CODEC_SILK_NB             = "SILK NB";
    private static final String           CODEC_G729                = "G.729";

    private static final String			  CODEC_VP8				    = "VP8";
    public static final String			  CODEC_H264				= "H.264";
    private static final String 		  CODEC_H263				= "H.263";

    /**
     * Comma-separated defaults in server label form; every token is one
     * getCodecLabelFromServerCodecLabel accepts case-insensitively, e.g. "G711U" becomes "G.711U".
     */
    public static final String ServerCodecsWifiDefault       = "G722,OPUS,G711U,G711A";
    public static final String ServerCodecsMobileDefault     = "G711U,G711A,G722,OPUS,iLBC,GSM,G729";
    public static final String ServerCodecsVideoDefault      = "VP8,H264,H263";


    /**
     * Maps each internal label to its PAL name; filled once in the static block and only read
     * afterwards, by exact key in getPalNameFromCodecName and by prefix in
     * getCodecNameFromPalName.
     */
    private static final HashMap<String, String> sPalCodecsMap;

    static
    {
        sPalCodecsMap = new HashMap<String, String>();
        sPalCodecsMap.put(CODEC_G722, "G722");
        sPalCodecsMap.put(CODEC_G711A, "PCMA");
        sPalCodecsMap.put(CODEC_G711U, "PCMU");
        sPalCodecsMap.put(CODEC_GSM, "GSM");
        sPalCodecsMap.put(CODEC_ILBC, "iLBC");
        sPalCodecsMap.put(CODEC_SILK_WB, "SILK/16000");
        sPalCodecsMap.put(CODEC_SILK_NB, "SILK/8000");
        sPalCodecsMap.put(CODEC_OPUS, "opus/48000");
        sPalCodecsMap.put(CODEC_G729, "G729");
        sPalCodecsMap.put(CODEC_H263, "H263");
        sPalCodecsMap.put(CODEC_H264, "H264");
        sPalCodecsMap.put(CODEC_VP8, "VP8");
    }

    /**
     * One map per network type; get, add, remove and removeAll reach them through
     * getHashMapForNetworkType, so a type outside the three never touches these maps.
     */
    private HashMap<String, Codec>       mMobileCodecs             = new HashMap<String, Codec>();
    private HashMap<String, Codec>       mWifiCodecs               = new HashMap<String, Codec>();
    private HashMap<String, Codec>       mVideoCodecs              = new HashMap<String, Codec>();
    /**
     * Allowed names in internal-label form; an empty list means no restriction at all.
     */
    private List<String>                 mAvailableAudioCodecs     = new ArrayList<String>();
    private List<String>                 mAvailableVideoCodecs     = new ArrayList<String>();


    public Codecs()
    {
    }


    /**
     * Compares both sides in the order getAsList produces, pairwise by position with Codec.isSame;
     * a size difference or any mismatching pair gives false, so the same codecs listed in a
     * different order count as different.
     */
    public boolean isSame(Codecs codecs)
    {
        List<Codec> thisCodecs = getAsList();
        List<Codec> aCodecs = codecs.getAsList();

        if (thisCodecs.size() != aCodecs.size()) return false;
        int cnt = 0;
        for (Codec codec : thisCodecs)
        {
            if (!aCodecs.get(cnt).isSame(codec))
            {
                return false;
            }
            cnt++;
        }
        return true;
    }


    /**
     * Exact lookup by internal label in the map for codecType; returns null when the name is
     * absent.
     */
    public Codec get(String codecName, Codec.NetworkType codecType)
    {
        HashMap<String, Codec> codecMap = getHashMapForNetworkType(codecType);
        return codecMap.get(codecName);
    }


    /**
     * The network type picks the map and the name is the key, so a codec with the same name and
     * type replaces the earlier one. Nothing here checks the available lists; pruning happens only
     * in removeUnavailable*Codecs.
     */
    public void add(Codec codec)
    {
        Codec.NetworkType networktype = codec.getNetworkType();
        HashMap<String, Codec> codecMap = getHashMapForNetworkType(networktype);
        codecMap.put(codec.getName(), codec);
        ClientLog.d(LOG_TAG, "add codec " + codec.getDisplayName() + " " + codec.getPriority() + " " + networktype.toString());
    }


    public void add(List<Codec> newCodecs)
    {
        for (Codec codec : newCodecs)
        {
            add(codec);
        }
    }


    /**
     * add all codecs that exist but are missing
     */
    public void addAllMissing()
    {
        // Runs once per type, so each type's new entries continue from that type's own highest
        // priority.
        addAllMissing(Codec.NetworkType.WIFI);
        addAllMissing(Codec.NetworkType.MOBILE);
        addAllMissing(Codec.NetworkType.VIDEO);
    }


    /**
     * add all codecs that exist but are missing
     * @param networktype
     */
    public void addAllMissing(Codec.NetworkType networktype)
    {
        List<String> allcodecs;
        int maxPrio = 0;
        // VIDEO uses the video label list; WIFI, MOBILE and any other type share the audio list.
        // Both helpers build a fresh list, so the removals below change no shared state.
        if (networktype == Codec.NetworkType.VIDEO) allcodecs = allVideoCodecs();
        else allcodecs = allAudioCodecs();

        // maxPrio ends as the highest priority among existing codecs whose name is a known label;
        // other names are neither counted nor removed. With an empty map it stays 0, so missing
        // codecs get 1, 2, 3 and so on.
        List<Codec> existingCodecs = getAsList(networktype);
        for (Codec codec : existingCodecs)
        {
            if (allcodecs.contains(codec.getName()))
            {
                if (codec.getPriority() > maxPrio) maxPrio = codec.getPriority();
                allcodecs.remove(codec.getName());
            }
        }

        // now allcodecs contains only the missing codecs, add them with priority
        for (String codecName : allcodecs)
        {
            // priority is just the order here
            Codec codec = new Codec(codecName, networktype);
            // Missing codecs are added disabled and numbered upward in label-list order. Example:
            // WIFI holding G.722 at 1 and Opus at 2 leaves G.711A, G.711U, GSM, SILK WB, SILK NB,
            // iLBC and G.729, which get priorities 3 through 9.
            codec.disable();
            codec.setPriority(++maxPrio);
            add(codec);
        }
    }


    /**
     * Removes by name only from the map of the codec's own network type; an entry of the same name
     * under another type stays.
     */
    public void remove(Codec codec)
    {
        Codec.NetworkType networktype = codec.getNetworkType();
        HashMap<String, Codec> codecMap = getHashMapForNetworkType(networktype);
        codecMap.remove(codec.getName());
        ClientLog.d(LOG_TAG, "remove codec " + codec.getDisplayName() + " " + codec.getPriority() + " " + networktype.toString());
    }


    /**
     * Empties only the map for networktype; the available lists are left as they are.
     */
    public void removeAll(Codec.NetworkType networktype)
    {
        ClientLog.d(LOG_TAG, "remveAll " + networktype.toString());
        getHashMapForNetworkType(networktype).clear();
    }


    /**
     * Stores the given list itself rather than a copy and prunes at once; codecs added later are
     * checked only when removeUnavailableAudioCodecs runs again.
     */
    public void setAvailableAudioCodecs(List<String> availableAudioCodecs)
    {
        ClientLog.d(LOG_TAG,  "setAvailableAudioCodecs " + availableAudioCodecs);
        mAvailableAudioCodecs = availableAudioCodecs;
        removeUnavailableAudioCodecs();
    }


    public List<String> getAvailableAudioCodecs()
    {
        return mAvailableAudioCodecs;
    }


    /**
     * Same rule as for audio: the list is stored as given and the video map is pruned at once.
     */
    public void setAvailableVideoCodecs(List<String> availableVideoCodecs)
    {
        mAvailableVideoCodecs = availableVideoCodecs;
        removeUnavailableVideoCodecs();
    }


    public List<String> getAvailableVideoCodecs()
    {
        return mAvailableVideoCodecs;
    }


    /**
     * remove all audio codecs that are not available
     */
    public void removeUnavailableAudioCodecs()
    {
        if(mAvailableAudioCodecs.size() == 0) return; //if no list is provided, than assume that all codecs are available

        // Entries must be internal labels such as "G.722"; a server-style entry like "G722"
        // matches nothing, so G.722 would be removed from both audio maps.
        List<String> allAudioCodecs = allAudioCodecs();
        for(String audioCodec : allAudioCodecs)
        {
            if(!mAvailableAudioCodecs.contains(audioCodec))
            {
                mMobileCodecs.remove(audioCodec);
                mWifiCodecs.remove(audioCodec);
            }
        }
    }


    /**
     * remove all video codecs that are not available
     */
    public void removeUnavailableVideoCodecs()
    {
        if(mAvailableVideoCodecs.size() == 0) return; //if no list is provided, than assume that all codecs are available

        // Only the video map is pruned here; the audio maps are untouched.
        List<String> allVideoCodecs = allVideoCodecs();
        for(String videoCodec : allVideoCodecs)
        {
            if(!mAvailableVideoCodecs.contains(videoCodec))
            {
                mVideoCodecs.remove(videoCodec);
            }
        }
    }


    /**
     * Merges all three maps and sorts with PriorityComparator; codecs of one network type come out
     * in ascending priority.
     */
    public List<Codec> getAsList()
    {
        List<Codec> codecList = new ArrayList<>();
        codecList.addAll(mMobileCodecs.values());
        codecList.addAll(mWifiCodecs.values());
        codecList.addAll(mVideoCodecs.values());
        Collections.sort(codecList, new PriorityComparator());

        return codecList;
    }


    /**
     * A fresh list of one type's codecs in ascending priority, e.g. priorities 3, 1, 2 come back
     * as 1, 2, 3. Changing the list leaves the map alone, but the Codec objects are shared.
     */
    public List<Codec> getAsList(Codec.NetworkType networktype)
    {
        List<Codec> codecList = new ArrayList<>(getHashMapForNetworkType(networktype).values());
        Collections.sort(codecList, new PriorityComparator());

        return codecList;
    }


    /**
     * Names in the same ascending-priority order that getAsList(networktype) returns.
     */
    public List<String> getAsNameList(Codec.NetworkType networktype)
    {
        List<String> nameList = new ArrayList<>();
        List<Codec> codecs = getAsList(networktype);
        for (Codec codec : codecs)
        {
            nameList.add(codec.getName());
        }

        return nameList;
    }


    /**
     * Joins the display names of enabled codecs of one type in priority order with ", " between
     * them, and returns an empty string when none is enabled. Example: enabled priorities 1 and 3
     * around a disabled 2 give only the names of 1 and 3.
     */
    public String getEnabledAsString(Codec.NetworkType networktype)
    {
        StringBuilder b = new StringBuilder(64);
        for(Codec codec : getAsList(networktype))
        {
            if (codec.isEnabled())
            {
                if (!b.toString().isEmpty())
                {
                    b.append(", ");
                }
                b.append(codec.getDisplayName());
            }
        }
        return b.toString();
    }


    /**
     * Builds a new list on each call so callers may remove from it; this order is the order in
     * which addAllMissing numbers missing audio codecs.
     */
    private List<String> allAudioCodecs()
    {
        List<String> list = new ArrayList<>();
        list.add(CODEC_G722);
        list.add(CODEC_G711A);
        list.add(CODEC_G711U);
        list.add(CODEC_GSM);
        list.add(CODEC_SILK_WB);
        list.add(CODEC_SILK_NB);
        list.add(CODEC_ILBC);
        list.add(CODEC_OPUS);
        list.add(CODEC_G729);
        return list;
    }


    /**
     * Video labels, built anew on each call, in the order addAllMissing numbers them.
     */
    private List<String> allVideoCodecs()
    {
        List<String> list = new ArrayList<>();
        list.add(CODEC_H263);
        list.add(CODEC_H264);
        list.add(CODEC_VP8);
        return list;
    }


    /**
     * Total over all three maps; a name present under two network types counts twice.
     */
    public int size()
    {
        return (mMobileCodecs.size() + mWifiCodecs.size() + mVideoCodecs.size());
    }


    /**
     * Any type other than WIFI, MOBILE or VIDEO logs an error and gets a throwaway empty map, so
     * lookups find nothing and additions are lost.
     */
    private HashMap<String, Codec> getHashMapForNetworkType(Codec.NetworkType networkType)
    {
        HashMap<String, Codec> codecMap;
        switch (networkType)
        {
            case WIFI:
                codecMap = mWifiCodecs;
                break;
            case MOBILE:
                codecMap = mMobileCodecs;
                break;
            case VIDEO:
                codecMap = mVideoCodecs;
                break;
            default:
                ClientLog.e(LOG_TAG, "getHashMapForNetworkType: unknown type");
                codecMap = new HashMap<>();
        }
        return codecMap;
    }


    /**
     * Matches server labels case-insensitively, e.g. "opus" or "OPUS" becomes "Opus" and "SILK-WB"
     * becomes "SILK WB". An unrecognised label gives the empty string, which getFromServerList
     * treats as unsupported.
     */
    private static String getCodecLabelFromServerCodecLabel(String serverCodec)
    {
        String codecName = "";
        if (serverCodec.equalsIgnoreCase("G722"))
        {
            codecName = CODEC_G722;
        }
        else if (serverCodec.equalsIgnoreCase("G711A"))
        {
            codecName = CODEC_G711A;
        }
        else if (serverCodec.equalsIgnoreCase("G711U"))
        {
            codecName = CODEC_G711U;
        }
        else if (serverCodec.equalsIgnoreCase("GSM"))
        {
            codecName = CODEC_GSM;
        }
        else if (serverCodec.equalsIgnoreCase("iLBC"))
        {
            codecName = CODEC_ILBC;
        }
        else if (serverCodec.equalsIgnoreCase("SILK-WB"))
        {
            codecName = CODEC_SILK_WB;
        }
        else if (serverCodec.equalsIgnoreCase("SILK-NB"))
        {
            codecName = CODEC_SILK_NB;
        }
        else if (serverCodec.equalsIgnoreCase("Opus"))
        {
            codecName = CODEC_OPUS;
        }
        else if (serverCodec.equalsIgnoreCase("G729"))
        {
            codecName = CODEC_G729;
        }
        else if (serverCodec.equalsIgnoreCase("H263"))
        {
            codecName = CODEC_H263;
        }
        else if (serverCodec.equalsIgnoreCase("H264"))
        {
            codecName = CODEC_H264;
        }
        else if (serverCodec.equalsIgnoreCase("VP8"))
        {
            codecName = CODEC_VP8;
        }
        return codecName.trim();
    }


    /**
     * Priority is the 1-based index in serverCodecs, counted before unsupported entries are
     * dropped, so gaps can appear: {"G722", "XYZ", "OPUS"} yields G.722 at 1 and Opus at 3. Every
     * returned codec is enabled and tagged with networktype, and nothing is added to any Codecs
     * instance.
     */
    public static List<Codec> getFromServerList(String[] serverCodecs, Codec.NetworkType networktype)
    {
        List<Codec> list = new ArrayList<Codec>();
        for (int i = 0; i < serverCodecs.length; i++)
        {
            String codecName = getCodecLabelFromServerCodecLabel(serverCodecs[i]);

            // don't add codecs that are not supported
            if (!codecName.isEmpty())
            {
                Codec codec = new Codec(codecName, networktype);
                codec.setPriority(i + 1);
                codec.enable();
                list.add(codec);
            }
        }
        return list;
    }


    /**
     * Exact, case-sensitive lookup by internal label; a label missing from sPalCodecsMap logs an
     * error and yields "unknown".
     */
    static String getPalNameFromCodecName(String codecName)
    {
        String palName = sPalCodecsMap.get(codecName);
        if (palName == null)
        {
            ClientLog.e(LOG_TAG, "getPalNameFromCodecName for unknown codec " + codecName);
            palName = "unknown";
        }
        return palName;
    }


    /**
     * Returns the key of the first entry whose PAL name is a case-insensitive prefix of palName,
     * so "OPUS/48000/2" matches "opus/48000" and gives "Opus". When nothing matches it logs an
     * error and returns "unknown".
     */
    public static String getCodecNameFromPalName(String palName)
    {
        for (Map.Entry<String, String> entry : sPalCodecsMap.entrySet())
        {
            if (palName.toLowerCase().startsWith(entry.getValue().toLowerCase()))
            {
                return entry.getKey();
            }
        }
        ClientLog.e(LOG_TAG, "getCodecNameFromPalName for unknown codec " + palName);
        return "unknown";
    }


    /**
     * Orders codecs of the same network type by ascending priority through subtraction; for two
     * codecs whose network types differ it returns -1.
     */
    private static class PriorityComparator implements Comparator<Codec>
    {
        @Override
        public int compare(Codec codec1, Codec codec2)
        {
            if (codec1.getNetworkType() != codec2.getNetworkType())
            {
                return -1;
            }
            else
            {
                return (codec1.getPriority() - codec2.getPriority());
            }
        }
    }
}
