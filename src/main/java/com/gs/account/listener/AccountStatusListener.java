/*
 * Receives account events from a binder peer and replays them on one thread as plain method calls
 * that a subclass overrides. The callback stub runs on a binder thread; each of its methods wraps
 * its arguments in a Message with a fixed code and posts it to the handler. The handler switches
 * on that code, unpacks the arguments and calls the matching empty on* method here. destroy drops
 * any queued messages and releases the handler and callback.
 */
package com.gs.account.listener;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.gs.account.entity.BaseAccount;
import com.gs.account.entity.GsAccount;
import com.gs.account.entity.ScaInfo;
import com.gs.account.entity.SipAccount;
import com.gs.account.entity.VoiceMailInfo;

import java.util.List;

public class AccountStatusListener {

	private static final String TAG = "AccountStatusListener";

	/**
	 * The binder object to give to whatever sends account events; its methods only post messages
	 * and never run subclass code directly.
	 */
	public IAccountStatusListener callback = null;

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that creates this object, which must have one.
	 */
	private Handler handler = null;

	/**
	 * The handler has to exist before the callback, because the callback captures it into target;
	 * in the other order target would be null and the first event would fail on sendToTarget.
	 */
	public AccountStatusListener() {
		createHandler();
		createCallback();
	}

	private void createHandler() {
		if (null == handler) {

			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Logs the message code in hex for every message, including unknown codes.
					Log.d(TAG, "what=0x" + Integer.toHexString(msg.what) + " msg=" + msg);

					// message codes match those posted by the callback below
					switch (msg.what) {
						case 8:
							// Code 8 carries both arguments packed in an Object array, list at
							// index 0 and account at index 1.
							Object[] objs = (Object[]) msg.obj;
							@SuppressWarnings("unchecked")
							List<BaseAccount> baseList = (List<BaseAccount>) objs[0];
							BaseAccount baseAccount = (BaseAccount) objs[1];
							onAccountStatusChanged(baseList, baseAccount);
							break;

						case 1:
							SipAccountObj sipAccount = (SipAccountObj) msg.obj;
							onSipAccountStatusChanged(sipAccount.list, sipAccount.account);
							break;

						case 2:
							GsAccountObj gsAccount = (GsAccountObj) msg.obj;
							onGsAccountStatusChanged(gsAccount.list, gsAccount.account);
							break;

						case 4:
							VoiceMailInfo voiceMailInfo = (VoiceMailInfo) msg.obj;
							onVoiceMailChanged(voiceMailInfo);
							break;

						case 16:
							// The media type travels in arg1, so no holder object is needed.
							onDefaultAccountChanged(msg.arg1, (BaseAccount) msg.obj);
							break;
							
						case 18:
						    ScaInfoObj scaInfo = (ScaInfoObj) msg.obj;
						    onScaStateChanged(scaInfo.state, scaInfo.info);
						    break;
						
						// Unknown codes are ignored.
						default:
							break;
					}
				}
			};
		}
	}

	private void createCallback() {
		if (null == callback) {
			// Captures the handler reference once, so every post goes to the handler that existed
			// when the callback was made.
			final Handler target = handler;

			callback = new IAccountStatusListener.Stub() {

				@Override
				public void onSipAccountStatusChanged(List<SipAccount> list, SipAccount account) throws RemoteException {
					// Runs on a binder thread; Message.obtain reuses a pooled Message, and
					// sendToTarget queues it for the handler's thread.
					android.os.Message.obtain(target, 1, 0, 0, new SipAccountObj(list, account)).sendToTarget();
				}

				@Override
				public void onGsAccountStatusChanged(List<GsAccount> list, GsAccount account) throws RemoteException {
					android.os.Message.obtain(target, 2, 0, 0, new GsAccountObj(list, account)).sendToTarget();
				}

				@Override
				public void onVoiceMailChanged(VoiceMailInfo voiceMailInfo) throws RemoteException {
					if (Log.isLoggable(TAG, Log.VERBOSE)) {
						Log.v(TAG, "onVoiceMailChanged ");
					}
					// The VoiceMailInfo goes straight into obj, since it is a single argument.
					android.os.Message.obtain(target, 4, 0, 0, voiceMailInfo).sendToTarget();

				}

				@Override
				public void onAccountStatusChanged(List<BaseAccount> list, BaseAccount account) throws RemoteException {
					android.os.Message.obtain(target, 8, 0, 0, new Object[]{list, account}).sendToTarget();
				}

				@Override
				public void onDefaultAccountChanged(int mediaType, BaseAccount account) throws RemoteException {
					android.os.Message message = Message.obtain(target, 16, mediaType, 0, account);

					message.sendToTarget();
				}

				@Override
				public void onScaStateChanged(int state, ScaInfo scaInfo) {
					Message message = Message.obtain(target, 18, 0, 0,
							new ScaInfoObj(state, scaInfo));
					message.sendToTarget();
				}
			};
		}
	}

	/**
	 * Clears queued messages so no pending event reaches the on* methods after this call.
	 */
	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		handler = null;
		callback = null;
	}

	/**
	 * Empty by default; override to receive the event on the handler's thread.
	 */
	public void onSipAccountStatusChanged(List<SipAccount> list, SipAccount account) {
	}

	public void onGsAccountStatusChanged(List<GsAccount> list, GsAccount account) {
	}

	public void onVoiceMailChanged(VoiceMailInfo voiceMailInfo) {
	}

	public void onAccountStatusChanged(List<BaseAccount> list, BaseAccount account) {
	}

	public void onDefaultAccountChanged(int mediaType, BaseAccount account) {
	}
	
	public void onScaStateChanged(int state, ScaInfo scaInfo) {
	}

	/**
	 * Holds the two callback arguments together so they fit in one Message obj.
	 */
	private static class SipAccountObj {
		public SipAccountObj(List<SipAccount> list, SipAccount account) {
			this.account = account;
			this.list = list;
		}

		List<SipAccount> list;
		SipAccount account;
	}

	private static class GsAccountObj {
		public GsAccountObj(List<GsAccount> list, GsAccount account) {
			this.account = account;
			this.list = list;
		}

		List<GsAccount> list;
		GsAccount account;
	}
	
	/**
	 * Holds the int state with the info so both fit in one Message obj.
	 */
	private static class ScaInfoObj {
	    public ScaInfoObj(int state, ScaInfo scaInfo) {
            this.state = state;
            this.info = scaInfo;
        }
	    
	    int state;
	    ScaInfo info;
	}
}
