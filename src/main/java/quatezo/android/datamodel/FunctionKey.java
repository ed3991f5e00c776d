/*
 * Mutable holder for the settings of one function key, with a plain getter and setter for each
 * field and no checks on the values.
 */
package quatezo.android.datamodel;

/**
 * A programmable function key: its slot (keyNum), the action it runs, the number it acts on and
 * its label. id is the row id in the local store.
 */
public class FunctionKey
{
    private int mId;
    private int mKeyNum;
    /**
     * The text fields start non-null, so the getters return a String before any setter runs;
     * passing null to a setter still stores null.
     */
    private String mAction = "";
    private String mNum = "";
    private String mLabel = "";

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getKeyNum() {
        return mKeyNum;
    }

    public void setKeyNum(int keyNum) {
        mKeyNum = keyNum;
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public String getNum() {
        return mNum;
    }

    public void setNum(String num) {
        mNum = num;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }
}
