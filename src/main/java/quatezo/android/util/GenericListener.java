package quatezo.android.util;

/**
 * A callback base class; every method is a no-op, so subclasses override only the overload they
 * use.
 */
public class GenericListener {

        /**
         * A listener just for a single File Download Handler
         * @param key
         * @param isPreview
         * @param success
         */
        public void fileDownloadComplete(String key, boolean isPreview, boolean success){
        }

        /**
         * Callback function that is used to transfer information between two function via callback/listener at a later time
         */
        public void invoke(Object o){}

    /**
     * Callback function that is used to transfer information between two function via callback/listener at a later time
     */
    public void invoke(){}

        /**
         * Callback function that is used to transfer information between two function via callback/listener at a later time
         */
        public void invoke(String value){}

    /**
     * Callback function that is used to transfer information between two function via callback/listener at a later time
     */
    public void invoke(int value){}

    /**
     * Callback function that is used to transfer information between two function via callback/listener at a later time
     */
    public boolean invoke(boolean value){return false;}
}
