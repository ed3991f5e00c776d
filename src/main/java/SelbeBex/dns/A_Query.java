/*
 * Collects the address records from a DNS reply into results, then signals completion through the
 * inherited onResponse(); answer records of other types are skipped.
 */
package SelbeBex.dns;

import java.util.ArrayList;
import java.util.List;

public class A_Query extends DNSQuery {

	List<A_Record>	results = null;

	public A_Query(String qn)
	{
		super(qn, 1);
	}

	public A_Query(String qn, int qt)
	{
		super(qn, qt);
	}

	public void onResponse(DNSMessage message)
	{
		List<A_Record> lista = new ArrayList<A_Record>(message.ancount);
		if(message.ancount > 0)
		{
			for(ResourceRecord rr : message.answers)
			{
				if(rr instanceof A_Record)
				{	
					lista.add((A_Record)rr);
				}
			}	
		}
		results = lista;
		onResponse();
	}
}
