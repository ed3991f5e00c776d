/*
 * Holds the user's function keys as a synchronized list of FunctionKey objects. The parsing
 * constructor builds a fixed table of 32 blank keys and fills in those the server response names
 * by keyNum. Later, add and delete edit the list, and add replaces any key that has the same
 * keyNum.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import quatezo.android.app.ClientLog;
import quatezo.android.service.ResponseDataList;

public class FunctionKeys {
    private static final String LOG_TAG = FunctionKeys.class.getSimpleName();

    private final List<FunctionKey> mFunctionKeysList;

    public FunctionKeys() {
        mFunctionKeysList = Collections.synchronizedList(new ArrayList<>());
    }

    public FunctionKeys(ResponseDataList functionKeysData) {
        ArrayList<FunctionKey> localFunctionKeysList = new ArrayList<>();
        FunctionKey functionKey;

        // Preloading button list with 32 records
        for (int i = 0; i < 32; i++) {
            // Slot i gets keyNum i and id i+1, so the list index equals keyNum: slot 5 has keyNum
            // 5 and id 6. Empty strings mark unused keys.
            functionKey = new FunctionKey();

            functionKey.setId(i + 1);
            functionKey.setKeyNum(i);
            functionKey.setAction("");
            functionKey.setLabel("");
            functionKey.setNum("");

            localFunctionKeysList.add(functionKey);
        }

        for (int i = 0; i < functionKeysData.length(); i++) {
            // Only keyNum values below 32 are applied, because the table has 32 slots. A row for
            // keyNum 40 is ignored, and a later row with the same keyNum overwrites an earlier
            // one.
            if (functionKeysData.getIntValueAtIndex(i, "keyNum") < 32) {
                localFunctionKeysList.get(functionKeysData.getIntValueAtIndex(i, "keyNum"))
                        .setNum(functionKeysData.getValueAtIndex(i, "num"));
                localFunctionKeysList.get(functionKeysData.getIntValueAtIndex(i, "keyNum"))
                        .setLabel(functionKeysData.getValueAtIndex(i, "label"));
                localFunctionKeysList.get(functionKeysData.getIntValueAtIndex(i, "keyNum"))
                        .setAction(functionKeysData.getValueAtIndex(i, "action"));
            }
        }

        mFunctionKeysList = Collections.synchronizedList(localFunctionKeysList);
        ClientLog.v(LOG_TAG, "Function keys constructor: size=" + mFunctionKeysList.size());
    }

    public List<FunctionKey> getFunctionKeyList() {
        // Returns the internal list itself, so changes made through it act on this object.
        return mFunctionKeysList;
    }

    /**
     * Matches on keyNum, not on the id set in the constructor, and returns null when no key has
     * that number.
     */
    public FunctionKey getFunctionKeyById(int id) {
        for (FunctionKey keyOfList : mFunctionKeysList) {
            if (keyOfList.getKeyNum() == id)
                return keyOfList;
        }
        return null;
    }

    public void add(FunctionKey functionKey) {
        // Removes any key with the same keyNum and then appends the new one, so the replacement
        // moves to the end of the list.
        FunctionKey item = getFunctionKeyById(functionKey.getKeyNum());

        if (item != null) {
            ClientLog.d(LOG_TAG, "add meeting already in list: id=" + functionKey.getKeyNum());
            synchronized (mFunctionKeysList) {
                mFunctionKeysList.remove(item);
            }
        }

        synchronized (mFunctionKeysList) {
            mFunctionKeysList.add(functionKey);
        }
    }

    public void delete(FunctionKey functionKey) {
        synchronized (mFunctionKeysList) {
            mFunctionKeysList.remove(functionKey);
        }
    }

    public int size() {
        return mFunctionKeysList.size();
    }

    public ListIterator<FunctionKey> getIterator() {
        return mFunctionKeysList.listIterator();
    }
}
