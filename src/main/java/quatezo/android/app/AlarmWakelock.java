/*
 * Keeps a partial wake lock held except during timed gaps: release(ms) drops the lock and
 * schedules an elapsed-realtime wakeup alarm whose broadcast receiver takes it again, while
 * release() cancels the alarm and drops the lock outright. All state is static and shared by the
 * constructor, both release methods and the receiver, and those paths synchronize on the wake lock
 * object, so the constructor must run before either release method. Each acquire also starts a
 * watchdog thread that releases the lock after MAX_LOCK_TIME if nothing else has.
 */
package quatezo.android.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import quatezo.android.util.AndroidSystem;

public class AlarmWakelock {
    private static final String LOG_TAG = "WL"; 
    private static final long MAX_LOCK_TIME = 60000; // max. 60 seconds
    private static final long TIME_FRAME = 3000; // allow 3 seconds late delivery of the wake-lock alarm
    
    
    /**
     * Shared by every instance; each constructor call overwrites context, wl and pi.
     */
    private static Context context = null;
    private static PowerManager.WakeLock wl = null;
    private static PendingIntent pi = null;
    /**
     * locked tells whether this class currently holds wl; timerActive tells whether the wakeup
     * alarm is scheduled.
     */
    private static boolean locked = false;
    private static boolean timerActive = false;
    private static Thread handleTimeout = null;
    /**
     * Elapsed-realtime target of the pending alarm, or Long.MAX_VALUE when none; the receiver
     * compares against it, so with Long.MAX_VALUE any delivery counts as early.
     */
    private static long nextWakeup = Long.MAX_VALUE;
    
    /**
     * Both callers hold the wl monitor when calling this.
     */
    private static void lock()
	{
    	wl.acquire();
    	locked = true;
    	// The watchdog sleeps MAX_LOCK_TIME, then releases under the wl monitor only if still
    	// locked; unlock() interrupts it, which lands in the InterruptedException branch and ends
    	// the thread without a release.
    	handleTimeout = new Thread() 
    	{
    		public void run() 
    		{
    			try 
    			{
    				sleep(MAX_LOCK_TIME);
    				synchronized (wl)
    				{
    					if (locked)
    			    	{
    						locked = false;
    						ClientLog.w(LOG_TAG, "wakelock released in timeout handling");
    						wl.release();
    					}    					
    				}
    			} 
    			catch (InterruptedException e) 
    			{
    				ClientLog.i(LOG_TAG, "wakelock timeout canceled");
    			}
    			catch (NullPointerException e) 
    			{
    				// the wakelock may already be gone; nothing left to release
    			}    			  		
    		}
    	};
    	handleTimeout.start();
    	
	}    
    /**
     * Expects a matching lock(): it interrupts that call's watchdog and releases wl once.
     */
    public static void unlock()
	{
    	locked = false;
    	handleTimeout.interrupt();
    	handleTimeout = null;
        wl.release();
	}    
    public AlarmWakelock(Context context)
    {
    	AlarmWakelock.context = context;
    	// Request code 0 and the same explicit intent give the same PendingIntent on each
    	// construction, so cancel(pi) matches an alarm set earlier.
    	pi = PendingIntent.getBroadcast(context, 0, new Intent(context, IntentReceiver.class), AndroidSystem.addImmutableFlag(0));
        wl = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG + ":");
    	ClientLog.d(LOG_TAG, "wakelock created");
    }
    /** Release the AlarmWakeLock and the WakeLock
     * 
     */
    public void release()       
    {
        synchronized (wl)
        {
        	ClientLog.i(LOG_TAG, (locked ? "going to release wakelock, " : "wakelock already released, ")
        			+  (timerActive ? "timer canceled" : "timer not running"));
        	if (timerActive)
        	{
                ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
        		timerActive = false;
        	}
        	nextWakeup = Long.MAX_VALUE;
        	if (locked) unlock();
        }
    }
    /** Releases the WakeLock for a given number of milliseconds;
     *  The alarm receiver will acquire the WakeLock after expiry 
     *  unless the method release() is called earlier. 
     *  
     *  @param milliseconds time in milliseconds to release the WakeLock after calling this method, can be 0 to get immediate lock
     */
    public void release(int milliseconds)       
    {
        synchronized (wl)
        {
        	// A positive delay schedules the wakeup and drops the lock; zero or negative means the
        	// deadline has already passed, so any alarm is cancelled and the lock is taken at
        	// once.
        	if (milliseconds > 0)
        	{
                AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // Example: elapsed time 1,000,000 ms and milliseconds 5000 give nextWakeup
                // 1,005,000; on API 19 and later the alarm may fire anywhere within the following
                // TIME_FRAME, up to 1,008,000.
                nextWakeup = SystemClock.elapsedRealtime() + milliseconds;
                if (Build.VERSION.SDK_INT <= 18) // setWindow available since Api Level 19
                {
                	am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextWakeup, pi);
                }
                else 
                {
                    am.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextWakeup, TIME_FRAME, pi);
                }
				timerActive = true;
	        	if (locked)
	        	{
	        		ClientLog.i(LOG_TAG, "going to release wakelock for " + milliseconds + "ms");
	        		unlock();
	        	}
	        	else
	        	{
	        		ClientLog.i(LOG_TAG, "wakelock already released, new wakeup in " + milliseconds + "ms");
	        	}
        	}
        	else
        	{
            	if (timerActive)
            	{
            		((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            		timerActive = false;
            		ClientLog.i(LOG_TAG, "time " + milliseconds + "ms already expired, active timer canceled");
            	}
            	else
            	{
            		ClientLog.i(LOG_TAG, "time " + milliseconds + "ms already expired");            		
            	}
            	if (locked == false)
            	{
            		lock();
            		ClientLog.i(LOG_TAG, "wakelock was released, now acquired");
            	}
        	}
        }
    }
    public static class IntentReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	try
        	{
	            synchronized (wl)
	            {
	            	// The lock is taken again only when it is not already held and the time is not
	            	// before nextWakeup; an early broadcast is logged and leaves the lock
	            	// released, with timerActive still true.
	            	if (locked == false)
	            	{
	            		long now = SystemClock.elapsedRealtime();
	            		long delay = now - nextWakeup;
	            		
	            		if (delay >= 0) // just in case
	            		{
	            			lock();
	            			timerActive = false;
	            			ClientLog.i(LOG_TAG, "wakelock acquired after " + delay + "ms");
	            		}
	            		else
	            		{
	            			delay = -delay;
		            		ClientLog.w(LOG_TAG, "AlarmWakelock broadcast " + delay + "ms too early");
	            		}
	            	}
	            	else
	            	{
	            		ClientLog.w(LOG_TAG, "AlarmWakelock: already locked");	            		
	            	}
	            }
        	}
        	catch (NullPointerException e) 
        	{
            		// the broadcast may arrive when no wakelock has been created
        	}
        }
    }       
}
