/*
 * Resolves host names to addresses and looks up SRV and NAPTR records through a DNSChannel. The
 * resolve methods submit and wait while holding the query's lock, which the channel's receiver
 * thread also needs before it can deliver a reply and notify, so a reply cannot be signalled
 * before the caller waits.
 */
package SelbeBex.dns;

import SelbeBex.logging.PalLog;

import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;

public class DNSClient {

	private static DNSClient client_instance = null;

	private DNSChannel	channel;
	private PalLog		log = PalLog.getInstance();	

	/**
	 * Creates the shared instance on first call; the public constructor still allows separate
	 * clients, each with its own channel.
	 */
	public static DNSClient getInstance()
	{
		DNSClient instance = client_instance;
		if (instance == null) 
		{
			instance = new DNSClient();
			client_instance = instance;
		}
		return instance;
	}
	
	public DNSClient()
	{
		channel = new DNSChannel();
	}
	
	public void addServer(String name)
	{
		channel.addServer(name, 53);
	}
	
	public void addServer(String name, int port)
	{
		channel.addServer(name, port);
	}
	
	static public boolean is_ipv4_address(String name)
	{
		int len = name.length();
		int dots = 0, digits = 0;
		PalLog log = PalLog.getInstance();
		for(int i = 0; i < len; i++)
		{
			char ch = name.charAt(i);
			if(Character.isDigit(ch))
			{
				digits++;
			}
			else if(ch == '.')
			{
				dots++;
			}
			else
			{
				log.deb("is_ipv4_address(" + name + "): offending char " + ch);
				return false;
			}
		}
		log.deb("is_ipv4_address(" + name + "): dots " + dots + " digits " + digits);
		return (dots == 3 && digits >= 4); // not tight enough
	}
	
	static public boolean is_ipv6_address(String name)
	{
		int len = name.length();
		int colons = 0, doubles = 0, digits = 0;
		PalLog log = PalLog.getInstance();
		if(name.indexOf(':') >= 0)
		{
			if(name.indexOf(':', name.indexOf(':')) < 0)
			{
				log.deb("is_ipv6_address(" + name + "): no 2nd colon");
				return false;
			}
		}
		else
		{
			log.deb("is_ipv6_address(" + name + "): no colon");
			return false;
		}
		// Counts hex digits and colons, and counts a colon directly after another as one "::".
		// "fe80::1" gives digits 5, colons 2 and doubles 1 and is accepted; a form without "::"
		// needs at least seven colons.
		for(int i = 0; i < len; i++)
		{
			char ch = name.charAt(i);
			if(Character.isDigit(ch) || ch >= 'A' && ch <= 'F' || ch >= 'a' && ch <= 'f')
			{
				digits++;
			}
			else if(ch == ':')
			{
				colons++;
				if(i > 0 && name.charAt(i - 1) == ':')
				{
					doubles++;
				}
			}
			else
			{
				log.deb("is_ipv6_address(" + name + "): offending char " + ch);
				return false;
			}
		}
		log.deb("is_ipv6_address(" + name + "): cdouble " + doubles + " colons " + colons + " digits " + digits);
		return (doubles == 1 && digits >= 1) || (doubles == 0 && colons >= 7 && digits >= 7); // not tight enough
	}
	
	public InetAddress[] getAllByName(String hostname)
	{
		// Short-cuts ...
		if(hostname.equals("localhost"))
		{
			// Loopback and literal addresses are converted directly, without any DNS traffic.
			InetAddress result[] = new InetAddress[2];
			try
			{
				result[0] = InetAddress.getByName("127.0.0.1");
				result[1] = InetAddress.getByName("::1");
			}
			catch(Exception e)
			{
				log.err("localhost", e);
			}
			return result;
		}
		else if(is_ipv4_address(hostname) || is_ipv6_address(hostname))
		{
			InetAddress result[] = new InetAddress[1];
			try
			{
				result[0] = InetAddress.getByName(hostname);
			}
			catch(Exception e)
			{
				log.err("localhost", e);
			}
			return result;
		}
		
		InetAddress[] jresult = null;
		List<InetAddress> addrs = new LinkedList<InetAddress>();
		// Type 1 asks for IPv4 and type 28 for IPv6 addresses; both are sent before any waiting,
		// so the two lookups overlap.
		A_Query iquery = new A_Query(hostname, 1);
		A_Query oquery = new A_Query(hostname, 28);
		
		log.deb("DNS " + "getAllByName(" + hostname + ") ...");
		synchronized(iquery)
		{
			try
			{
				channel.submit(iquery);
				channel.submit(oquery);
			}
			catch(Exception e)
			{
				log.err("DNS "  + "getAllByName(" + hostname + ")", e);
			}		
		}
		// Try normal resolution using any name servers defined by the host.
		try
		{
			// The platform lookup runs while the DNS replies may be arriving; its failure is only
			// logged at debug level.
			jresult = InetAddress.getAllByName(hostname);
		}
		catch(Exception e)
		{
			log.deb("InetAddress.getAllByName(" + hostname + "): " + e.toString());
		}
		
		synchronized(iquery)
		{
			try
			{
				awaitReplies(iquery);
				if(iquery.results != null)
				{
					for(A_Record a : iquery.results)
					{
						addrs.add(a.host);
					}
				}
			}
			catch(Exception e)
			{
				log.err("DNS "  + "getAllByName(" + hostname + ")", e);
			}		
		}
		
		synchronized(oquery)
		{
			try
			{
				awaitReplies(oquery);
				if(oquery.results != null)
				{
					for(A_Record a : oquery.results)
					{
						addrs.add(a.host);
					}
				}
			}
			catch(Exception e)
			{
				log.err("DNS "  + "getAllByName(" + hostname + ")", e);
			}		
		}
		
		// Add results of standard (Java) name resolution.
		if(jresult != null)
		{
			for(InetAddress a : jresult)
			{
				addrs.add(a);
			}
		}
		
		// DNS answers come first, followed by the platform results; the list is not deduplicated,
		// so an address may appear more than once.
		return addrs.toArray(new InetAddress[addrs.size()]);
	}
	
	/** Waits, holding the query's lock, until no reply is pending or 3.5 s have passed. */
	private static void awaitReplies(DNSQuery query) throws InterruptedException
	{
		// wait needs the query's monitor held. The time left is recomputed after each wake-up, so
		// a wake-up at 1200 ms with a reply still pending waits again for 2300 ms.
		long end = System.currentTimeMillis() + 3500L;
		for(long left = 3500L; query.pending > 0 && left > 0; left = end - System.currentTimeMillis())
		{
			query.wait(left);
		}
	}
	
	public SRV_Record[] resolveSRV(String sname)
	{
		SRV_Record[] jresult = new SRV_Record[0];
		SRV_Query query = new SRV_Query(sname);
		
		log.deb("DNS " + "resolveSRV(" + sname + ") ...");
		synchronized(query)
		{
			try
			{
				channel.submit(query);
				awaitReplies(query);
				if(query.results != null)
				{
					// With no results, the empty array itself is returned; otherwise toArray
					// allocates an array sized to the list.
					jresult = query.results.toArray(jresult);
				}
			}
			catch(Exception e)
			{
				log.err("DNS "  + "resolveSRV(" + sname + ")", e);
			}		
		}
				
		return jresult;
	}
	
	public NAPTR_Record[] resolveNAPTR(String nname)
	{
		NAPTR_Record[] jresult = new NAPTR_Record[0];
		NAPTR_Query query = new NAPTR_Query(nname);
		
		log.deb("DNS " + "resolveNAPTR(" + nname + ") ...");
		synchronized(query)
		{
			try
			{
				channel.submit(query);
				awaitReplies(query);
				if(query.results != null)
				{
					jresult = query.results.toArray(jresult);
				}
			}
			catch(Exception e)
			{
				log.err("DNS "  + "resolveNAPTR(" + nname + ")", e);
			}		
		}
				
		return jresult;
	}
}
