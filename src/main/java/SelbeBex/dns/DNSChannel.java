/*
 * Sends DNS queries over one UDP socket and receives the replies on its own thread, handing each
 * one to the waiting query. submit encodes a query, records it, starts the receiver on first use
 * and sends to the first server in the list. run drops datagrams from sources not in the server
 * list, decodes the rest, and delivers each by message id under the query's lock, followed by
 * notifyAll to wake the waiter. The server list is shared by callers and the receiver and is
 * guarded by its own monitor.
 */
package SelbeBex.dns;

import SelbeBex.logging.PalLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.List;

public class DNSChannel extends Thread {

	private static final String ipv4_fallback_server = "8.8.4.4";
	private static final String ipv6_fallback_server = "2001:4860:4860::8844";
	
	private boolean			running = false;
	private boolean			done = false;
	private PalLog			log = PalLog.getInstance();
	private DatagramSocket	socket;
	private List<SocketAddress>	servers = new LinkedList<SocketAddress>();
	/**
	 * Pending queries are indexed by the low 4 bits of their id, so id 0x1234 lands in slot 4; a
	 * later query with the same low bits replaces the earlier one.
	 */
	private DNSQuery[]		queries = new DNSQuery[16];
	
	public DNSChannel()
	{
		try
		{
			socket = new DatagramSocket();
		}
		catch(Exception e)
		{
			log.err("DNS " + "socket init", e);
		}
	}
	
	private void saveQuery(DNSQuery query)
	{
		queries[query.id & 0xf] = query;
	}
	
	private boolean isKnownServer(SocketAddress source)
	{
		synchronized(servers)
		{
			return servers.contains(source);
		}
	}
	
	private DNSQuery getQuery(int id)
	{
		DNSQuery query = queries[id & 0xf];
		// The full id is compared so that a reply for a query that was replaced in its slot is not
		// delivered to the newer one.
		if(query.id != id)
		{
			return null;
		}
		else
		{
			return query;
		}
	}
	
	public void run()
	{
		byte[] buf = new byte[4000];
		
		while(!done)
		{
			running = true;
			DatagramPacket udp = new DatagramPacket(buf, 0, buf.length);
			try
			{
				socket.receive(udp);
			}
			catch(SocketException e)
			{
				log.info("DNS " + "socket.receive failed");
				done = true;
			}
			catch(Exception e)
			{
				log.err("DNS " + "socket.receive", e);
				done = true;
			}
			
			try
			{
				SocketAddress source = udp.getSocketAddress();
				if(!isKnownServer(source))
				{
					log.info("DNS " + "response from unexpected source " + source + " ignored");
					continue;
				}
				DNSMessage reply = new DNSMessage(udp.getData(), udp.getLength());
				log.info("DNS " + "response received: " + reply.toString());
				// Find matching query.
				DNSQuery query = getQuery(reply.id);
				if(query != null)
				{
					synchronized(query)
					{
						query.onResponse(reply);
						query.notifyAll();
					}
				}
			}
			catch(Exception e)
			{
				log.err("DNS " + "decode", e);
			}
		}
		running = false;
		log.info("DNS " + "thread exiting.");
	}
	
	public void addServer(String name, int port)
	{
		InetSocketAddress server = new InetSocketAddress(name, port);
		synchronized(servers)
		{
			// New servers go to the front, so submit sends to the most recently added one.
			servers.add(0, server);
		}
		log.info("DNS " + "server " + server.toString() + " added");
	}
	
	public void submit(DNSQuery query)
	{
		byte[] buf = new byte[4000];
		int offs = query.encode(buf, buf.length);
		
		try
		{
			DatagramPacket udp = new DatagramPacket(buf, 0, offs);
			query.setChannel(this);
			synchronized(servers)
			{
				// Use Google public DNS as fallback if nothing else is defined.
				if(servers.size() < 1)
				{
					servers.add(new InetSocketAddress(ipv4_fallback_server, 53));
					servers.add(new InetSocketAddress(ipv6_fallback_server, 53));
				}
				udp.setSocketAddress(servers.get(0));
			}
			saveQuery(query);
			// A Thread object can be started only once, so after the receiver has finished, a new
			// Thread wrapping this Runnable is started instead.
			if(!running)
			{
				running = true;
				done = false;
				if(getState() == Thread.State.NEW)
				{
					start();
				}
				else
				{
					new Thread(this).start();
				}
			}
			log.info("DNS " +"submit " + query.toString() + " to " + udp.getSocketAddress().toString());
			socket.send(udp);			
		}
		catch(Exception e)
		{
			log.err("DNS " +"socket.send", e);
			if(query != null)
			{
				synchronized(query)
				{
					query.onResponse(); // with failure
					query.notifyAll();
				}
			}
		}
	}
}
