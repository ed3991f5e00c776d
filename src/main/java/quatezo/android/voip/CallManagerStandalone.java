/*
 * Runs calls directly on VoipEngine without Android's Telecom framework, and reports itself as not
 * GSM-aware. Outgoing calls turn an optional meeting id into a Conference before placing the call,
 * incoming calls open the in-call screen, and speaker changes go straight to the engine. Every
 * override calls the base CallManager first.
 */
package quatezo.android.voip;

import android.content.Context;

import quatezo.android.app.ClientLog;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Meeting;

class CallManagerStandalone extends CallManager {
	private static final String LOG_TAG = CallManagerStandalone.class.getSimpleName();


	CallManagerStandalone(Context context) {
		super(context);
	}

	@Override
	boolean isGsmAware() {
		return false;
	}

	@Override
	void newOutgoingCall(String number, boolean isVideo, String id) {
		super.newOutgoingCall(number, isVideo, id);
		if(VoipEngine.getInstance() == null) {
			ClientLog.e(LOG_TAG, "newOutgoingCall without voip engine");
			return;
		}
		Conference conference = null;
		// An empty id, or one with no matching meeting, leaves conference null and places an
		// ordinary call.
		if(!id.isEmpty()) {
			Meeting meeting = Data.getMeetings().getMeetingById(id);
			if(meeting != null)
				conference = new Conference(meeting);
		}
		VoipEngine.getInstance().__placeCall(number, "", true, isVideo, conference);
	}

	@Override
	void newIncomingCall(String cid, String fullname, String number) {
		super.newIncomingCall(cid, fullname, number);
		// With no engine the base handling has still run, but no in-call screen is opened.
		if(VoipEngine.getInstance() == null) {
			ClientLog.e(LOG_TAG, "newIncomingCall without voip engine");
			return;
		}
		VoipEngine.getInstance().creatIncallScreen(fullname);

	}

	@Override
	void setSpeaker(String cid, boolean on) {
		super.setSpeaker(cid, on);
		VoipEngine.getInstance().setSpeakerOn(cid, on);
	}

}
