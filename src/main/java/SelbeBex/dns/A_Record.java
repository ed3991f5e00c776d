/*
 * Holds one address record and converts its data section to and from an InetAddress; the same
 * class serves IPv4 records and type 28 (AAAA) records.
 */
package SelbeBex.dns;

import SelbeBex.logging.PalLog;

import java.net.InetAddress;

public class A_Record extends ResourceRecord {

	public InetAddress host;
	
	public A_Record()
	{
	}
	
	public A_Record(byte[] buf, int offs, int len)
	{
		try
		{
			super.decode(buf, offs, len);
		}
		catch(Exception e)
		{
			PalLog.getInstance().err("DNS " + "A_Record decoding exception", e);
		}
	}
	
	public int decode_rdata(byte[] buf, int offs, int len)
	{
		try
		{
			// InetAddress.getByAddress accepts 4 or 16 bytes, so the data length decides between
			// IPv4 and IPv6. A failure is only logged, and len is still returned so decoding moves
			// past the record.
			byte[] octs = new byte[len];
			System.arraycopy(buf, offs, octs, 0, len);
			host = InetAddress.getByAddress(octs);
			PalLog.getInstance().info("DNS A_Record: " + toString());
		}
		catch(Exception e)
		{
			PalLog.getInstance().err("DNS " + "A_Record decoding exception", e);
		}
		return len;
	}
	
	public int encode_rdata(byte[] buf, int offs)
	{
		int len = 0;
		try
		{
			// Returns the number of bytes written, which is 0 if encoding failed.
			byte[] octs = host.getAddress();
			len = octs.length;
			System.arraycopy(octs, 0, buf, offs, len);
		}
		catch(Exception e)
		{
			PalLog.getInstance().err("DNS " + "A_Record encoding exception", e);
		}
		return len;
	}
	
	public String toString()
	{
		String rrtype = "a";
		if(rtype == 28)
		{
			rrtype = "aaaa";
		}
		return name + " " 
				+ rrtype + " " 
				+ ttl + " " 
				+ host.toString(); 
	}
}
