/*
 * Keeps the app's stored chat peers in step with the XMPP roster and presence subscriptions of one
 * connection. Construction gets the connection's Roster, switches it to manual subscription
 * handling, may register a roster listener, and adds an asynchronous listener for every Presence
 * stanza. request() builds a ChatPeers set from the roster entries, merges it into
 * Data.getChatPeers(), writes it, and then sets each stored peer online or offline. subscribe,
 * subscribed, unsubscribe and unsubscribed send the matching presence type and record the
 * resulting SubscriptionState. Incoming subscription presences drive the same states and can
 * trigger automatic replies. Each state change ends in updateChatSession, which asks
 * Data.getChats() to refresh that peer's subscription messages.
 */
package quatezo.android.im;

import java.util.Collection;
import java.util.Iterator;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.ChatPeers;
import quatezo.android.datamodel.ChatPeers.SubscriptionState;
import quatezo.android.datamodel.Data;

import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;
import org.jivesoftware.smack.roster.RosterListener;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Manages the XMPP roster and presence subscriptions
 */
class RosterEngine {
	private static final String LOG_TAG = "RosterEngine";
	private XMPPConnection mConnection;
	/**
	 * Roster of mConnection, shared by request, the subscription methods and both listeners; set
	 * once in setupEngine.
	 */
	private Roster mRoster;
	
	/**
	 * Registers LocalRosterListener, so roster additions, deletions and presence changes are
	 * handled as well as raw presence stanzas.
	 */
	RosterEngine(XMPPConnection connection) {
		setupEngine(connection,new LocalRosterListener());
	}
	
	/**
	 * Passes no roster listener, so this instance handles only the presence stanza listener and
	 * explicit method calls.
	 */
	RosterEngine(XMPPConnection connection, boolean sendInitRoster) {
		setupEngine(connection,null);
	}
	
	private void setupEngine(XMPPConnection connection, LocalRosterListener rosterListener) {
		ClientLog.i(LOG_TAG,"new RosterEngine for connection");
		mConnection = connection;
		mRoster = Roster.getInstanceFor(connection);
		// In manual mode the roster does not answer incoming subscribe requests by itself;
		// MyPresenceListener and the methods below decide the replies and the stored state.
		mRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);
		if (mRoster.isRosterVersioningSupported())
			ClientLog.i(LOG_TAG,"roster versioning supported");
		//add rosterListener
		if (rosterListener != null)
			mRoster.addRosterListener(rosterListener);
		//and presence receiver
		mConnection.addAsyncStanzaListener(new MyPresenceListener(), new StanzaFilter() {
			@Override
			public boolean accept(Stanza stanza) {
				return stanza instanceof Presence;				
			}
		});
	}
	
	
	/**
	 * Works on the entries the Roster already holds, skipping the user's own JID. Entries in at
	 * least one group are added without an explicit state. Ungrouped entries get a state from
	 * their subscription type. After the merge and write, presence is applied to every stored
	 * peer.
	 */
	public void request() {
		ClientLog.i(LOG_TAG,"request roster");
		ClientLog.i(LOG_TAG,"got roster from server: count=" +   mRoster.getEntryCount()
				+ " group_count=" + mRoster.getGroupCount()
				+ " unfiled_count" + mRoster.getUnfiledEntryCount());
		ChatPeers chatPeers = new ChatPeers();
		Collection<RosterEntry> entries = mRoster.getEntries();
		for (RosterEntry rosterEntry : entries) {
			String jabberId = rosterEntry.getJid().toString();
			if (jabberId.equals(UserInfo.getJabberId()))
				continue;
			// Grouped entries go through add(), so their subscription state comes from whatever
			// ChatPeers assigns or keeps on merge.
			if (rosterEntry.getGroups().size() > 0) {
				chatPeers.add(jabberId);				
				Iterator<RosterGroup> itg = rosterEntry.getGroups().iterator();
				String groups = "";
				while (itg.hasNext())
					groups = groups + itg.next().getName() + " ";
				ClientLog.i(LOG_TAG,"request: added user " + jabberId
						+ " groups: " + groups);
				
			}
			else {
				// The default stays for any type that no case upgrades. For example, type to with
				// a pending request becomes SUBSCRIBE_SENT, type to without one stays
				// UNSUBSCRIBED, and type from falls to default and stays UNSUBSCRIBED.
				ChatPeers.SubscriptionState substate = ChatPeers.SubscriptionState.UNSUBSCRIBED;
				//there is no group entry use subscription status
				switch (rosterEntry.getType()) {
					case both:
						substate = ChatPeers.SubscriptionState.SUBSCRIBED;
						break;
					case none:
						if (rosterEntry.isSubscriptionPending())
							substate = ChatPeers.SubscriptionState.SUBSCRIBE_SENT;						
						break;
					case to:
						if (rosterEntry.isSubscriptionPending())
							substate = ChatPeers.SubscriptionState.SUBSCRIBE_SENT;													
						break;
					// A remove entry has its subscription cancelled. Failures are only logged, and
					// the entry is still recorded as UNSUBSCRIBED below.
					case remove:
						try {
							rosterEntry.cancelSubscription();
						} catch (NotConnectedException e) {
							ClientLog.e(LOG_TAG,"request: not connected while cancel subscription for " + jabberId + " " + e.getMessage());
						} catch (InterruptedException e) {
							ClientLog.e(LOG_TAG,"request: interrupted while cancel subscription for " + jabberId + " " + e.getMessage());
						}
						break;
					default:
						break;
				}
				chatPeers.addSubscription(jabberId,substate);
				ClientLog.i(LOG_TAG,"request: added user " + jabberId 
						+ " type=" + rosterEntry.getType()
						+ " subscription="
						+ substate + " "
						+ rosterEntry.canSeeHisPresence() + "/"
						+ rosterEntry.canSeeMyPresence() + "/"
						+ rosterEntry.isSubscriptionPending());
			}
		}
		
		//merge these roster entries which will save current subscription 
		//status if roster entry is unavailable
		Data.getChatPeers().merge(chatPeers);
		//write harddisk to save found chatpeers and subscription states
		Data.getChatPeers().write();
		// Loops over the merged stored list rather than only the roster entries, so peers kept
		// from earlier sessions also get their online flag set from the roster's presence.
		for (String id : Data.getChatPeers().getAsList()) {
			try {
				Presence p = mRoster.getPresence(JidCreate.bareFrom(id));
				processPresenceStanza(p);
			} catch (XmppStringprepException e) {
				ClientLog.e(LOG_TAG,"exception on jid conversion: " + e.getMessage());
			}
		}
	}

	
	 /**
	  * Reads the stored state before sending, because it decides the new state afterwards. It
	  * returns false, leaving the state untouched, if the JID is invalid or sending fails. For
	  * example, stored null becomes SUBSCRIBE_SENT, while stored SUBSCRIBE_RECEIVED or SUBSCRIBED
	  * becomes SUBSCRIBED.
	  */
	 boolean subscribe(String jabberId) {
		ClientLog.i(LOG_TAG,"subscribe " + jabberId);
		ChatPeers.SubscriptionState subscriptionState = Data.getChatPeers().getSubscriptionState(jabberId);

		Presence element = new Presence(Presence.Type.subscribe);
		try {
			element.setTo(JidCreate.from(jabberId));
		} catch (XmppStringprepException e) {
			ClientLog.e(LOG_TAG,"subscribe: cannot create jabberId from " + jabberId);
			return false;
		}
		try {
			mConnection.sendStanza(element);
			
		} 
		catch (NotConnectedException e) {
			ClientLog.e(LOG_TAG,"subscribe: not connected " + e.getMessage());
			return false;
		} catch (InterruptedException e) {
			ClientLog.e(LOG_TAG,"subscribe: interrupted " + e.getMessage());
			return false;
		}
		// A stored state such as SUBSCRIBE_RECEIVED means the peer already asked. Sending
		// subscribe then completes the exchange.
		if (subscriptionState == null || subscriptionState == SubscriptionState.UNSUBSCRIBED
				|| subscriptionState == SubscriptionState.SUBSCRIBE_SENT) {
			Data.getChatPeers().addSubscription(jabberId,SubscriptionState.SUBSCRIBE_SENT);			
		}
		else {
			//subscription was received remember as already subscribed
			Data.getChatPeers().addSubscription(jabberId,SubscriptionState.SUBSCRIBED);			
		}
		// Runs only after a successful send and state update, so the chat view reflects the
		// recorded state.
		updateChatSession(jabberId);
		return true;
	}

	/**
	 * Grants the peer our presence and records SUBSCRIBED on success, whatever the earlier state.
	 * MyPresenceListener also calls this when a subscribed presence arrives for us.
	 */
	boolean subscribed(String jabberId) {
		ClientLog.i(LOG_TAG,"subscribed " + jabberId);
		Data.getChatPeers().getSubscriptionState(jabberId);
		Presence element = new Presence(Presence.Type.subscribed);
		try {
			element.setTo(JidCreate.from(jabberId));
		} catch (XmppStringprepException e) {
			ClientLog.e(LOG_TAG,"subscribed: cannot create jabberId from " + jabberId);
			return false;
		}
		try {
			mConnection.sendStanza(element);
		} 
		catch (NotConnectedException e) {
			ClientLog.e(LOG_TAG,"subscribed: not connected " + e.getMessage());
			return false;
		} catch (InterruptedException e) {
			ClientLog.e(LOG_TAG,"subscribed: interrupted " + e.getMessage());
			return false;
		}
		
		Data.getChatPeers().addSubscription(jabberId, SubscriptionState.SUBSCRIBED);			
		updateChatSession(jabberId);
		return true;
	}

	/**
	 * Uses one of two paths. If a roster entry exists, it is removed through the roster. Otherwise
	 * an unsubscribe presence is sent. Both paths record UNSUBSCRIBED. An invalid JID, a failed
	 * removal or a failed send returns false without changing the state.
	 */
	boolean unsubscribe(String jabberId) {
		ClientLog.i(LOG_TAG,"unsubscribe " + jabberId);
		BareJid bareJabberId;
		try {
			bareJabberId = JidCreate.bareFrom(jabberId);
		} catch (XmppStringprepException e) {
			ClientLog.e(LOG_TAG,"unsubscribe exception for jabberId=" +  jabberId + ": " + e.getMessage());
			return false;
		}
		//
		//remove remote entry if possible
		//
		
		RosterEntry re = mRoster.getEntry(bareJabberId);
		// Removing the roster item on the server ends the subscriptions with that peer, so this
		// path sends no separate unsubscribe presence.
		if (re != null) { //entry exists send removeEntry to server
			try {
				mRoster.removeEntry(re);
			} catch (Exception e) {
				ClientLog.e(LOG_TAG,"unsubscribe removeEntry exception for jabberId=" +  jabberId + ": " + e.getMessage());
				return false;
			}
			Data.getChatPeers().addSubscription(jabberId, ChatPeers.SubscriptionState.UNSUBSCRIBED);
			updateChatSession(jabberId);
			return true;
		}
		Presence element = new Presence(Presence.Type.unsubscribe);
		try {
			element.setTo(JidCreate.from(jabberId));
		} catch (XmppStringprepException e) {
			ClientLog.e(LOG_TAG,"unsubscribe: cannot create jabberId from " +  jabberId);
			return false;
		}
		try {
			mConnection.sendStanza(element);
			// The state changes only if sendStanza returned without exception, because it sits
			// inside the try.
			Data.getChatPeers().addSubscription(jabberId, SubscriptionState.UNSUBSCRIBED);
		} 
		catch (NotConnectedException e) {
			ClientLog.e(LOG_TAG,"unsubscribe: not connected " + e.getMessage());
			return false;
		} catch (InterruptedException e) {
			ClientLog.e(LOG_TAG,"unsubscribe: interrupted " + e.getMessage());
			return false;
		}
		updateChatSession(jabberId);
		return true;
	}

	/**
	 * Refuses or revokes the peer's subscription to our presence. UNSUBSCRIBED is recorded only
	 * after a successful send.
	 */
	boolean unsubscribed(String jabberId) {
		ClientLog.i(LOG_TAG,"unsubscribed " + jabberId);
		Presence element = new Presence(Presence.Type.unsubscribed);
		try {
			element.setTo(JidCreate.from(jabberId));
		} catch (XmppStringprepException e) {
			ClientLog.e(LOG_TAG,"unsubscribed: cannot create jabberId from " +  jabberId);
			return false;
		}
		try {
			mConnection.sendStanza(element);		
			Data.getChatPeers().addSubscription(jabberId, SubscriptionState.UNSUBSCRIBED);
		} 
		catch (NotConnectedException e) {
			ClientLog.e(LOG_TAG,"unsubscribe: not connected " + e.getMessage());
			return false;
		} catch (InterruptedException e) {
			ClientLog.e(LOG_TAG,"unsubscribe: interrupted " + e.getMessage());
			return false;
		}
		updateChatSession(jabberId);
		return true;
	}
	
	/**
	 * Roster callbacks, installed only by the single-argument constructor.
	 */
	private class LocalRosterListener implements RosterListener {

		@Override
		public void entriesAdded(Collection<Jid> addresses) {
			ClientLog.i(LOG_TAG,"rosterListener entriesAdded: " + addresses.size());
			// Only asks the chat engine to query rooms and leaves ChatPeers untouched; this is
			// skipped when no chat engine is available yet.
			if (MobileClientApp.getChatEngine() != null)
				MobileClientApp.getChatEngine().queryRooms();
		}

		@Override
		public void entriesUpdated(Collection<Jid> adresses) {
			ClientLog.i(LOG_TAG,"rosterListener entriesUpdated");
			 for (Jid str : adresses)
				 ClientLog.i(LOG_TAG,"entriesUpdated for " + str.toString());
		}

		@Override
		public void entriesDeleted(Collection<Jid> adresses) {
			ClientLog.i(LOG_TAG,"rosterListener entriesDeleted");
			 for (Jid jabberId : adresses) {
				 // The resource part is dropped so the key matches the bare ids stored in
				 // ChatPeers.
				 String jabberIdStr = jabberId.asBareJid().toString();
				 ClientLog.i(LOG_TAG,"entry deleted for " + jabberIdStr);
				 Data.getChatPeers().addSubscription(jabberIdStr, SubscriptionState.UNSUBSCRIBED);			
				 updateChatSession(jabberIdStr);
			 }
		}

		/**
		 * Roster presence changes only update the online flag; subscription changes arrive through
		 * MyPresenceListener.
		 */
		@Override
		public void presenceChanged(Presence presence) {
			ClientLog.d(LOG_TAG,"rosterListener presenceChanged");
			processPresenceStanza(presence);
		}		
	}
	
	/**
	 * Handles subscription presences in both directions, updates and writes ChatPeers, and may
	 * reply with subscribed, unsubscribed or unsubscribe.
	 */
	private class MyPresenceListener implements StanzaListener {
		@Override
		public void processStanza(Stanza packet) {
			ClientLog.i(LOG_TAG,"MyPresenceListener processStanza: " + packet.toString());
			if (!(packet instanceof Presence))
				ClientLog.e(LOG_TAG,"stanzaListener called with none presence: " + packet.toString());
			else {
				Presence presence = (Presence)packet;

				ClientLog.i(LOG_TAG,"received presence TO " + presence.getTo() + " FROM " + presence.getFrom());
				//find the id of the peer in the subscription exchange:
				//if the presence is addressed to my jabberId the peer is the sender,
				//otherwise the presence was sent by me and the peer is in the TO field
				boolean isToJabberId = XmppUtility.isToJabberId(presence,UserInfo.getJabberId());
				// Both addresses are reduced to bare form, and a missing field becomes an empty
				// string.
				String jabberId = presence.getFrom() != null ? presence.getFrom().asEntityBareJidIfPossible().toString() :"";
				String jabberIdTo = presence.getTo() != null ? presence.getTo().asEntityBareJidIfPossible().toString() : "";
				String peerJabberId = isToJabberId ? jabberId : jabberIdTo;
				
				RosterEntry re;
				try {
					re = mRoster.getEntry(JidCreate.bareFrom(peerJabberId));
				} catch (XmppStringprepException e) {
					ClientLog.e(LOG_TAG,"processStanza: invalid jabberId=" + peerJabberId + " " + e.getMessage());
					return;
				}
				// A missing entry is only logged and processing goes on with re null. The branches
				// below test re before using it.
				if (re == null) {
					ClientLog.e(LOG_TAG,"processStanza: no roster entry for " + peerJabberId);
				}
				else {
					ClientLog.i(LOG_TAG,"processStanza: jabberId=" + peerJabberId
							+ " type=" + re.getType()
							+ " subscription="
							+ Data.getChatPeers().getSubscriptionState(peerJabberId) + " "
							+ re.canSeeHisPresence() + "/"
							+ re.canSeeMyPresence() + "/"
							+ re.isSubscriptionPending());
				}
				
				
				// Stays true only for the four subscription types. Other types, such as available
				// or unavailable, change nothing and cause no write.
				boolean modified = true;
				SubscriptionState state;
				switch (presence.getType()) {
					case subscribe:
						ClientLog.e(LOG_TAG,"ZELO: got subscripe presence from "  + presence.getFrom()); 
						SubscriptionState oldState = Data.getChatPeers().getSubscriptionState(peerJabberId);
						//In rare cases peer sends too fast subscribe and subscribed messages directly one 
						//after another. Then the other end is faster in processing it before I change
						//my state from subscribe_sent to subscribed. If instead I receive a subscribe while
						//I am already in state subscribe_sent, I save this already as received subscribed status
						//because I would directly respond this by sending a new subscribed command
						//avoiding to send ourselve into a subscribed single ping-pong
						if (isToJabberId && oldState == SubscriptionState.SUBSCRIBE_SENT) {
							state = SubscriptionState.SUBSCRIBED;
						}
						else
							state = isToJabberId ? SubscriptionState.SUBSCRIBE_RECEIVED :
								SubscriptionState.SUBSCRIBE_SENT;
						Data.getChatPeers().addSubscription(peerJabberId, state);
						break;
					case subscribed:
						ClientLog.e(LOG_TAG,"ZELO: got subscriped presence from "  + presence.getFrom()); 
						//the other end has accepted my subscription now automatically 
						//subscribe to peer
						if (isToJabberId)
							subscribed(peerJabberId);
						Data.getChatPeers().addSubscription(peerJabberId, SubscriptionState.SUBSCRIBED);			
						break;
					case unsubscribe:
						ClientLog.e(LOG_TAG,"ZELO: got unsubscribe presence from "  + presence.getFrom());
						// An incoming unsubscribe is acknowledged with unsubscribed. If our own
						// subscription to the peer is active or pending, it is also ended through
						// unsubscribe and by removing the entry. Removal failures here are only
						// logged.
						if (isToJabberId) {
							unsubscribed(peerJabberId);
							//it could happen that other peer request unsubscription and I did not still unsubscribe this requesting peer
							//unsubscribe peer too
							if (re != null && (re.canSeeHisPresence() || re.isSubscriptionPending())) {
								ClientLog.e(LOG_TAG,"processStanza: unsubscribe my subscription too for jabberId=" + peerJabberId);		
								unsubscribe(peerJabberId);
								try {
									mRoster.removeEntry(re);
								} catch (Exception e) {
									ClientLog.e(LOG_TAG,"processStanza remove entry exception " + e.getMessage());
								}
							}
						}
						Data.getChatPeers().addSubscription(peerJabberId, SubscriptionState.UNSUBSCRIBED);			
						break;
					case unsubscribed:
						ClientLog.e(LOG_TAG,"ZELO: got unsubscribed presence from "  + presence.getFrom());
						//revoke my own pending subscription request
						if (re != null && re.isSubscriptionPending()) {
							ClientLog.e(LOG_TAG,"processStanza: revoke subscription request for jabberId=" + peerJabberId);		
							unsubscribe(peerJabberId);
							try {
								mRoster.removeEntry(re);
							} catch (Exception e) {
								ClientLog.e(LOG_TAG,"processStanza remove entry exception " + e.getMessage());
							}
						}
						Data.getChatPeers().addSubscription(peerJabberId, SubscriptionState.UNSUBSCRIBED);			
						break;
					default:
						modified = false;
						break;
				}
				// The write happens before the chat update, so the stored file already holds the
				// new state when the chat view refreshes.
				if (modified) {
					Data.getChatPeers().write();
					updateChatSession(peerJabberId);					
				}
			}			
		}
	}

	/**
	 * Sets only the online flag. It uses the roster's presence for the bare JID rather than this
	 * stanza's type, so one resource going unavailable leaves the peer online while another
	 * resource is still available.
	 */
	private void processPresenceStanza(Presence presence) {
		ClientLog.i(LOG_TAG,"processpresence: id=" + presence.getStanzaId() 
			 + " from=" + presence.getFrom() 
			 + " to=" + presence.getTo()
			 + " type=" + presence.getType());			
	  
		// Applies to roster-derived presences from request() and to presenceChanged alike.
		if (XmppUtility.isToJabberIdOrEmpty(presence, UserInfo.getJabberId()) == false) {
			ClientLog.i(LOG_TAG,"ignoring presence not directed to me");
			return;
		}
		if (presence.getFrom() == null) {
			ClientLog.e(LOG_TAG,"processPresenceStanza: no from tag");
			return;
	  	}

		// This yields null for JIDs without a local part, such as a bare server domain, and those
		// presences are dropped.
		EntityBareJid fromJid = presence.getFrom().asEntityBareJidIfPossible();
		if (fromJid == null) {
			ClientLog.e(LOG_TAG,"processPresenceStanza: cannot get jid. from=" + presence.getFrom().toString());
			return;
		}

		 
		Presence rosterPresence = mRoster.getPresence(fromJid);
		ClientLog.d(LOG_TAG,"rosterPresence for " + presence.getFrom().toString() + " status=" + rosterPresence.isAvailable());
		String jabberId = fromJid.toString();
		if (rosterPresence.isAvailable()) {
			Data.getChatPeers().setOnline(jabberId);
		}
		else {
			Data.getChatPeers().setOffline(jabberId);
		}
	}

	/**
	 * The common final step of every subscription change, handing the peer id to Data.getChats().
	 */
	private void updateChatSession(String jabberId) {
		ClientLog.i(LOG_TAG,"updateChatSession: jabberId=" + jabberId);
		Data.getChats().updateSubscriptionMessages(jabberId);
	}
	
}
