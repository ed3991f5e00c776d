package com.gs.phone.api.audio;

import com.gs.common.client.ApiClient;
import com.gs.common.client.IApi;
import com.gs.common.core.ApiUninitializedException;

/**
 * Static facade over the ICallToneApi registered with ApiClient under the name API. Every method
 * follows the same steps: fetch the ApiClient singleton, look up the implementation by name, cast
 * it and forward the call. No state is kept here, so each call looks the implementation up again.
 */
public class CallToneApi
{
    /**
     * Interface defined for ICallToneApi
     */
    public interface ICallToneApi extends IApi
    {
        /**
         * Query whether there is a tone play currently
         */
        public boolean isAnyToneInPlay();

        /**
         * Query whether there is RingTone play currently
         */
        public boolean isRingToneInPlay();

        /**
         * Query whether there is DialTone play currently
         */
        public boolean isDialToneInPlay();

        /**
         * Query whether there is DtmfTone play currently
         */
        public boolean isDtmfToneInPlay();

        /**
         * Stop all tones
         */
        public void stopAllTone();

        /**
         * Stop RingTone.
         */
        public void stopRingtone();

        /**
         * Start DTMF tone
         * @param digit
         */
        public void startDtmfTone(int digit);

        /**
         * Stop DTMF tone
         * @param digit
         */
        public void stopDtmfTone(int digit);
        
        /**
         * Start Call Waiting tone
         */
        public void startCallWaitingTone();
        
        /**
         * Stop Call Waiting tone
         */
        public void stopCallWaitingTone();
        
        /**
         * Start Ringback tone
         */
        public void startRingbackTone();
        
        /**
         * Stop Ringback tone
         */
        public void stopRingbackTone();

        /**
         * Start Busy tone
         */
        public void startBusyTone();

        /**
         * Stop Busy tone
         */
        public void stopBusyTone();

        /**
         * Start Dial tone
         */
        public void startDialTone();

        /**
         * Stop Dial tone
         */
        public void stopDialTone();

        /**
         * Start confirm tone
         */
        public void startConfirmTone();

        /**
         * Stop confirm tone
         */
        public void stopConfirmTone();

        /**
         * Start reorder tone
         */
        public void startReorderTone();

        /**
         * Stop reorder tone
         */
        public void stopReorderTone();

        /**
         * Start ringtone.
         * @param ringToneId
         */
        public void startRingtone(int ringToneId);
        
        /**
         * Play system ringtone.
         */
        public void playSystemRingtone();

        /**
         * Play DND tone
         */
        public void playDndTone();

        /**
         *Start VM Dial Tone
         */
        public void startVMDialTone();

        /**
         *Stop VM Dial Tone
         */
        public void stopVMDialTone();

        /**
         * Start Auto Answer Tone
         */
        public void startAutoAnswerTone();

        /**
         * Stop Auto Answer Tone
         */
        public void stopAutoAnswerTone();
        
        /**
         * Get current tone type
         */
        public int getCurToneType();

        /**
         * Control whether play ringback tone
         */
        public void controlRingbackToneToRemote(boolean playRingback); 
    }

    /**
     * The name of this API
     */
    public final static String API = "CallToneApi"; //$NON-NLS-1$

    /**
     * Query whether there is a tone play currently
     *
     * @return true if there is a tone play
     */
    public static boolean isAnyToneInPlay()
    {
        // Every method checks the singleton first; a null client means the client has not been
        // initialized, and the call ends in ApiUninitializedException instead of touching any
        // tone.
        ApiClient client = ApiClient.getInstance();
        if (client != null)
        {
            // The lookup result is cast and used without a null check, so if no API is registered
            // under this name, the next line throws NullPointerException rather than
            // ApiUninitializedException. Whatever is registered under API must implement
            // ICallToneApi, or the cast throws ClassCastException.
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            // The answer comes from the registered implementation; this class adds no caching, so
            // two calls may disagree if a tone starts or stops in between.
            return toneApi.isAnyToneInPlay();
        }
        else
        {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }

    /**
     * Query whether there is RingTone play currently
     *
     * @return true if there is RingTone play currently
     */
    public static boolean isRingToneInPlay()
    {
        ApiClient client = ApiClient.getInstance();
        if (client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            return toneApi.isRingToneInPlay();
        }
        else
        {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }

    /**
     * Query whether there is DialTone play currently
     *
     * @return true if there is DialTone play currently
     */
    public static boolean isDialToneInPlay()
    {
        ApiClient client = ApiClient.getInstance();
        if (client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            return toneApi.isDialToneInPlay();
        }
        else
        {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }

    /**
     * Query whether there is DtmfTone play currently
     *
     * @return true if there is DtmfTone play currently
     */
    public static boolean isDtmfToneInPlay()
    {
        ApiClient client = ApiClient.getInstance();
        if (client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            return toneApi.isDtmfToneInPlay();
        }
        else
        {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }
    
    /**
     * Stop all tone
     */
    public static void stopAllTone()
    {
        // Callers that only need to silence one tone should use the specific stop method; this one
        // forwards a request that, per the interface contract, stops every tone.
        ApiClient client = ApiClient.getInstance();
        if (client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            toneApi.stopAllTone();
        }
        else
        {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }

    /**
     * Stop RingTone.
     */
    public static void stopRingtone()
    {
        ApiClient client = ApiClient.getInstance();
        if (client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            toneApi.stopRingtone();
        }
        else
        {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }

    /**
     * Start DTMF tone
     * @param digit
     */
    public static void startDtmfTone(int digit)
    {
        // The digit is passed through unchanged, with no range check here; any limits on the
        // accepted digit values belong to the implementation.
        ApiClient client = ApiClient.getInstance();
        if (client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            toneApi.startDtmfTone(digit);
        }
        else
        {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }
    
    /**
     * Stop DTMF tone
     * @param digit
     */
    public static void stopDtmfTone(int digit)
    {
        // The same digit value used to start the tone is expected here, since the implementation
        // receives the digit to stop.
        ApiClient client = ApiClient.getInstance();
        if (client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            toneApi.stopDtmfTone(digit);
        }
        else
        {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }
    
    /**
     * Start Call Waiting tone
     */
    public static void startCallWaitingTone()
    {
        ApiClient client = ApiClient.getInstance();
        if (client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            toneApi.startCallWaitingTone();
        }
        else
        {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }
    
    /**
     * Stop Call Waiting tone
     */
    public static void stopCallWaitingTone()
    {
        ApiClient client = ApiClient.getInstance();
        if (client != null) {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            toneApi.stopCallWaitingTone();
        }
        else {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }
    
    /**
     * Start Ringback tone
     */
    public static void startRingbackTone()
    {
        ApiClient client = ApiClient.getInstance();
        if (client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            toneApi.startRingbackTone();
        }
        else
        {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }
    
    /**
     * Stop Ringback tone
     */
    public static void stopRingbackTone()
    {
        ApiClient client = ApiClient.getInstance();
        if (client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            toneApi.stopRingbackTone();
        }
        else
        {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }

    /**
     * Start Busy tone
     */
    public static void startBusyTone()
    {
        ApiClient client = ApiClient.getInstance();
        if (client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            toneApi.startBusyTone();
        }
        else
        {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }

    /**
     * Stop Busy tone
     */
    public static void stopBusyTone()
    {
        ApiClient client = ApiClient.getInstance();
        if (client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            toneApi.stopBusyTone();
        }
        else
        {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }

    /**
     * Start Dial tone
     */
    public static void startDialTone()
    {
        ApiClient client = ApiClient.getInstance();
        if (client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            toneApi.startDialTone();
        }
        else
        {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }

    /**
     * Stop Dial tone
     */
    public static void stopDialTone()
    {
        ApiClient client = ApiClient.getInstance();
        if (client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            toneApi.stopDialTone();
        }
        else
        {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }

    /**
     * Start confirm tone
     */
    public static void startConfirmTone()
    {
        ApiClient client = ApiClient.getInstance();
        if (client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            toneApi.startConfirmTone();
        }
        else
        {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }

    /**
     * Stop confirm tone
     */
    public static void stopConfirmTone()
    {
        ApiClient client = ApiClient.getInstance();
        if (client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            toneApi.stopConfirmTone();
        }
        else
        {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }

    /**
     * Start reorder tone
     */
    public static void startReorderTone()
    {
        ApiClient client = ApiClient.getInstance();
        if (client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            toneApi.startReorderTone();
        }
        else
        {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }

    /**
     * Stop reorder tone
     */
    public static void stopReorderTone()
    {
        ApiClient client = ApiClient.getInstance();
        if(client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            toneApi.stopReorderTone();
        }
        else
        {
            //Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }
    
    /**
     * Start RingTone.
     * @param toneType
     */
    public static void startRingtone(int toneType)
    {
        // This wrapper calls its argument toneType, while the interface calls it ringToneId; both
        // are the same int passed straight through to startRingtone.
        ApiClient client = ApiClient.getInstance();
        if (client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            toneApi.startRingtone(toneType);
        }
        else
        {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }

    /**
     * Play system ringtone.
     *
     */
    public static void playSystemRingtone()
    {
        ApiClient client = ApiClient.getInstance();
        if (client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            toneApi.playSystemRingtone();
        }
        else
        {
            // Client is not initialized yet
            throw new ApiUninitializedException();
        }
    }

    /**
     * Play DND tone
     */
    public static void playDndTone()
    {
        ApiClient client = ApiClient.getInstance();
        if(client != null)
        {
            ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
            toneApi.playDndTone();
        }
        else
        {
            // Client not initialized yet
            throw new ApiUninitializedException();
        }
    }

    /**
     * Starts Voice Mail Dial Tone
     *
     */
    public static void startVMDialTone(){
    	// Same guard as the other wrappers: a null client throws ApiUninitializedException before
    	// any lookup is made.
    	ApiClient client = ApiClient.getInstance();
    	if(client != null)
    	{
    		// As elsewhere, a missing registration shows up as NullPointerException on the next
    		// line, not as an uninitialized error.
    		ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
    		toneApi.startVMDialTone();
    	}
    	else
    	{
    		throw new ApiUninitializedException();
    	}
    }
    
    /**
     * Stops Voicemail Dial Tone
     */
    public static void stopVMDialTone(){
    	ApiClient client = ApiClient.getInstance();
    	if (client != null){
    		ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
    		toneApi.stopVMDialTone();
    	}
    	else{
    	       throw new ApiUninitializedException();
    	}
    }
    
    /**
     * Starts Auto Answer Tone 
     */
    public static void startAutoAnswerTone()
    {
    	ApiClient client = ApiClient.getInstance();
    	if (client != null){
    		ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
    		toneApi.startAutoAnswerTone();
    	}
    	else{
    		throw new ApiUninitializedException();
    	}
    }
    
    /**
     * Stops Auto Answer Tone 
     */
    public static void stopAutoAnswerTone()
    {
    	ApiClient client = ApiClient.getInstance();
    	if (client != null){
    		ICallToneApi toneApi = (ICallToneApi) client.getApi(API);
    		toneApi.stopAutoAnswerTone();
    	}
    	else{
    		throw new ApiUninitializedException();
    	}
    }
    
    /**
     * Obtain current tone type
     * @return Current tone id 
     */
    public static int getCurToneType(){
    	// The int returned is whatever the implementation reports; its values are not defined in
    	// this class.
    	ApiClient client = ApiClient.getInstance();
    	
    	if(client != null){
    		ICallToneApi toneApi = (ICallToneApi)client.getApi(API);
    		return toneApi.getCurToneType(); 
    	}
    	else{
    		throw new ApiUninitializedException(); 
    	}
    	
    }

    /**
     * Control whether play ringback tone
     * @param play the flag of whether play ringback tone  
     */
    public static void controlRingbackToneToRemote(boolean play){
        // The flag is forwarded as is: true asks the implementation to play ringback toward the
        // remote side, false asks it not to.
        ApiClient client = ApiClient.getInstance();        
        if(client != null){
        	// The lookup and cast follow the same rules as the other wrappers, so adding a method
        	// means copying this guard, lookup and forward sequence.
        	ICallToneApi toneApi = (ICallToneApi)client.getApi(API);
        	toneApi.controlRingbackToneToRemote(play);
        }   
        else{
            throw new ApiUninitializedException();     
        }
    }
}
