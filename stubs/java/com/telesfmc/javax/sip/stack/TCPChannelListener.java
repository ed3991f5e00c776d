// Stand-in for the TCP channel listener that the SIP stack used by SelbeBex.sipcsta.PalConnection
// adds to the JAIN-SIP reference implementation (relocated here by the build): a TCP message channel
// given one with setListener calls it once when the channel closes.
package com.telesfmc.javax.sip.stack;

public interface TCPChannelListener {
	void channelClosed(MessageChannel channel);
}
