/*
 * Base for outgoing DNS queries: it gives each query a random 16-bit id with recursion desired,
 * can hold the single question it asks, and counts outstanding responses. Whatever receives a
 * reply calls onResponse(DNSMessage); subclasses override it to read the answer and then call
 * onResponse() so the pending counter still drops.
 */
package SelbeBex.dns;

import java.security.SecureRandom;
import java.util.ArrayList;

/** 
 * Basic DNS Query implementation based on RFC 1035
 * 
 */
public class DNSQuery extends DNSMessage
{
	static int cnt;
	private static final SecureRandom idsource = new SecureRandom();
	
	static public int nextid()
	{
		// Uniform over 0-65535, the full range of the 16-bit header id.
		return idsource.nextInt(0x10000);
	}

	private DNSChannel	channel = null;
	public int			pending = 0;	// counter for multiple responses

	// Generic DNS query construction
	public DNSQuery()
	{
		this.id = nextid();
		this.opcode = DNSMessage.ns_o_query;
		this.rd = true;
	}
	
	// Standard DNS query construction
	public DNSQuery(final String name, final int querytype)
	{
		this.id = nextid();
		this.opcode = DNSMessage.ns_o_query;
		this.rd = true;
		this.queries = new ArrayList<Question>();
		this.queries.add(new Question(name, querytype));
		this.qdcount = this.queries.size();
		this.pending = 1;
	}
	
	public DNSQuery(byte[] msg, int rl)
	{
		super(msg, rl);
	}

	public DNSChannel getChannel()
	{
		return this.channel;
	}

	public void setChannel(DNSChannel dnschannel)
	{
		this.channel = dnschannel;
	}

	public void onResponse(DNSMessage response)
	{
		// call query-specific response handler
		onResponse();
	}
	
	public void onResponse()
	{
		// some DNS queries can have multiple responses
		// and this counter can be used to track if all responses were received.
		if (this.pending > 0)
			this.pending--;
		
		this.log.deb("onResponse("+this+"): "+this.pending+" responses pending");
	}
}
