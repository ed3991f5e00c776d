/*
 * Call-source ints and one static check, isNeedDialPlan, which takes a call source, a line type
 * and a DTMF flag. Both the check and the public constructor throw RuntimeException("Stub!").
 */
package com.base.module.phone.service;

public class DialPlanUtil {
    public static int CALLHISTORY_INCOMEING_CALL = 0;
    public static int CALLHISTORY_OUTGOING_CALL = 0;
    public static int PHONEBOOK_CALL = 0;
    public static int DIALINGVIEW_CALL = 0;
    public static int MPK_OR_CLICKTODIAL_CALL = 0;

    public DialPlanUtil() {
        throw new RuntimeException("Stub!");
    }

    public static boolean isNeedDialPlan(int callSource, int lineType, boolean isDTMF) {
        throw new RuntimeException("Stub!");
    }
}
