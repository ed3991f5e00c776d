/*
 * Converts call modes between raw strings, numeric codes from user info and localized labels
 * through the nested Type enum, with INVALID as the fallback whenever a value is not recognized.
 * The outer CallMode only wraps one Type value passed to its constructor.
 */
package quatezo.android.datamodel;

import android.content.Context;

import quatezo.android.app.commmuni5.R;

public class CallMode
{
    public static enum Type
    {
        VOIP,
        CTI,
        CALLTHROUGH,
        CALLTHROUGH_DTMF,
        CALLBACK,
        CALLBACK_DTMF,
        DIRECTCALL,
        INVALID;

        @Override
        public String toString()
        {
            // Each constant returns its own name, so fromString can turn any result of this method
            // back into the same constant.
            switch (this)
            {
                case VOIP:
                    return "VOIP";
                case CTI:
                    return "CTI";
                case CALLTHROUGH:
                    return "CALLTHROUGH";
                case CALLTHROUGH_DTMF:
                    return "CALLTHROUGH_DTMF";
                case CALLBACK:
                    return "CALLBACK";
                case CALLBACK_DTMF:
                    return "CALLBACK_DTMF";
                case DIRECTCALL:
                    return "DIRECTCALL";
                default:
                    return "INVALID";
            }
        }

        /**
         * Null or unknown input falls through to INVALID, because equalsIgnoreCase returns false
         * for null; "callback" and "CallBack" both give CALLBACK.
         */
        public static Type fromString(String rawInput)
        {
            // case is ignored when matching
            for (Type t : Type.values())
            {
                if (t.toString().equalsIgnoreCase(rawInput))
                    return t;
            }

            return INVALID;
        }

        public static Type fromUserInfo(int callmode)
        {
            // Several codes share one mode: 2, 10, 20, 30 and 40 all give CALLBACK. Any code not
            // listed, such as 0, gives INVALID.
            switch (callmode)
            {
                case 1:
                    return VOIP;

                case 20:
                case 40:
                case 2:
                case 30:
                case 10:
                    return CALLBACK;

                case 3:
                    return CALLTHROUGH;

                case 4:
                    return DIRECTCALL;

                case 5:
                    return CTI;

                case 900:
                    return CALLTHROUGH_DTMF;

                case 901:
                    return CALLBACK_DTMF;

                default:
                    return INVALID;
            }
        }

        public String getLocalizedString(final Context context)
        {
            int r;

            // Only five modes have their own resource; CALLTHROUGH_DTMF, CALLBACK_DTMF and INVALID
            // all reach the default branch and show the no_callmode text.
            switch (this)
            {
                case VOIP:
                    r = R.string.voip;
                    break;
                case CTI:
                    r = R.string.callmode_cti;
                    break;
                case CALLTHROUGH:
                    r = R.string.call_through;
                    break;
                case CALLBACK:
                    r = R.string.callmode_callback;
                    break;
                case DIRECTCALL:
                    r = R.string.direct_call;
                    break;
                default:
                    r = R.string.no_callmode;
                    break;
            }

            return context.getString(r);
        }

        public boolean isVoip()
        {
            return this == Type.VOIP;
        }

        public boolean isCti()
        {
            return this == Type.CTI;
        }

        public boolean isCallthrough()
        {
            return this == Type.CALLTHROUGH;
        }

        public boolean isCallthroughDtmf()
        {
            return this == Type.CALLTHROUGH_DTMF;
        }

        public boolean isCallback()
        {
            return this == Type.CALLBACK;
        }

        public boolean isCallbackDtmf()
        {
            return this == Type.CALLBACK_DTMF;
        }

        public boolean isDirectCall()
        {
            return this == Type.DIRECTCALL;
        }

        public boolean isValid()
        {
            // Every constant except INVALID counts as valid, including the DTMF variants.
            return this != Type.INVALID;
        }
    }

    private Type mType;

    public CallMode(Type type)
    {
        mType = type;
    }

}
