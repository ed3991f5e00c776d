/*
 * Serializable record for one row of the feature list. A row is either a feature, described by a
 * string-to-string parameter map, or a section header that carries its header text. Each row also
 * holds a position. A separate static string map is shared by all instances; it is filled and
 * reset through the public putFeatureCodeParameter and clearFeatureCodeParameters methods.
 */
package quatezo.android.features;

import java.io.Serializable;
import java.util.LinkedHashMap;

// Class defines Feature Structure
public class FeatureInfo implements Serializable
{
    /**
     * LinkedHashMap keeps parameters in insertion order. getParametersAll hands out this live map,
     * so changes made by callers alter the record itself.
     */
    private LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();

    /**
     * Static, so this map is not part of any instance's serialized form. It lives for the whole
     * process until clearFeatureCodeParameters empties it.
     */
    private static LinkedHashMap<String, String> featureCodeByName = new LinkedHashMap<String, String>();

    private boolean isSectionHeader = false;

    private String sectionHeaderText = "";

    /**
     * Defaults to 0 until setFeaturePosition is called.
     */
    private int featurePosition = 0;

    LinkedHashMap<String, String> getParametersAll()
    {
        return parameters;
    }

    void putParameter(String param, String value)
    {
        parameters.put(param, value);
    }

    String getParameter(String param)
    {
        return parameters.get(param);
    }

    void removeParameter(String param)
    {
        parameters.remove(param);
    }

    static LinkedHashMap<String, String> getFeatureCodeParametersAll()
    {
        return featureCodeByName;
    }

    public static void putFeatureCodeParameter(String param, String value)
    {
        featureCodeByName.put(param, value);
    }

    static String getFeatureCodeParameterValue(String param)
    {
        return featureCodeByName.get(param);
    }

    public static void clearFeatureCodeParameters()
    {
        featureCodeByName.clear();
    }

    static int getFeatureCodeParametersSize()
    {
        return featureCodeByName.size();
    }

    static boolean containsKeyInfeatureCode(String param)
    {
        return featureCodeByName.containsKey(param);
    }

    void setSectionHeader(boolean isSectionHeader)
    {
        this.isSectionHeader = isSectionHeader;
    }

    boolean isSectionHeader()
    {
        return isSectionHeader;
    }

    void setSectionHeaderText(String sectionHeaderText)
    {
        this.sectionHeaderText = sectionHeaderText;
    }

    String getSectionHeaderText()
    {
        return sectionHeaderText;
    }

    void setFeaturePosition(int featurePosition)
    {
        this.featurePosition = featurePosition;
    }

    int getFeaturePosition()
    {
        return featurePosition;
    }
}
