/*
 * Orders the NAPTR answers of a DNS response by their order field, lowest first, stores them in
 * results and then runs the default response handling. Answer positions are tracked as bits of a
 * long mask. Each pass takes every remaining record whose order is at most the current threshold,
 * appends them in response position, and raises the threshold to the smallest order still left.
 */
package SelbeBex.dns;

import java.util.ArrayList;
import java.util.List;

/**
 * DNS NAPTR Query implementation based on RFC 2915
 *
 */

public class NAPTR_Query extends DNSQuery {
    List<NAPTR_Record> results = null;

    public NAPTR_Query(final String name) {
        super(name, ns_t_naptr);
    }

    @Override
    public void onResponse(DNSMessage response) {
        // call query-specific response processing
        ArrayList<NAPTR_Record> nlist = new ArrayList<NAPTR_Record>(response.ancount);
        if (response.ancount > 0) {
            sort_naptritems(nlist, response.answers, response.ancount);
        }
        // results is set before the default handling runs, so that handling can read it.
        this.results = nlist;
        // call default response processing
        onResponse();
    }

    private int sort_naptritems(List<NAPTR_Record> nlist, List<ResourceRecord> rrlist, int cnt) {
        int prio = 0;
        int rcnt = 0;
        // Bit n of items stands for answer n when that answer is a NAPTR record.
        long items = 0;
        long ibit = 1;
        // Note: cnt <= 64
        for (int n=0; n<cnt && n < rrlist.size(); n++) {
            ResourceRecord rr = rrlist.get(n);
            if (rr instanceof NAPTR_Record)
               items = items | ibit;
            ibit <<= 1;
        }
        // Example: orders 20, 10, 20 take nothing at threshold 0, answer 1 at 10, then answers 0
        // and 2 at 20.
        while(prio < 65535 && items != 0) {
            int newprio = 65535;
            ibit = 1;
            int nout = 0;
            long subm = 0;
            for(int n=0; n<cnt && items >= ibit; n++) {
                if ((items & ibit) != 0) {
                    NAPTR_Record nr = (NAPTR_Record) rrlist.get(n);
                    if (nr.order <= prio) {
                        subm = subm | ibit;
                        nout++;
                    }
                    else if (newprio > nr.order)
                        newprio = nr.order;
                }
                ibit <<= 1;
            }
            log.deb("NAPTR sort_naptritems: prio "+prio+", item mask "+subm+", next "+newprio);
            if (nout > 0) {
                rcnt += copy_naptritems(nlist, rrlist, subm);
                items = items & (0xffffffffffffffffL ^ subm);
            }
            prio = newprio;
        }
        // Records left once the threshold reaches 65535 are appended in response position.
        if (items != 0)
            rcnt += copy_naptritems(nlist, rrlist, items);
        if (rcnt != cnt)
            log.err("NAPTR sort_naptritems: "+rcnt+" != expected count "+cnt);
        return rcnt;
    }
    
    private int copy_naptritems(List<NAPTR_Record> nlist, List<ResourceRecord> rrlist, long msk) {
        int rc = 0;
        int ndx = 0;
        // Clearing each copied bit lets the loop end after the highest set bit.
        for(long mask=1; msk >= mask; ) {
            if ((msk & mask) != 0) {
                NAPTR_Record nr = (NAPTR_Record) rrlist.get(ndx);
                nlist.add(nr);
                log.deb("added #"+(nlist.size()-1)+": "+nr);
                rc++;
                msk = msk & (0xffffffffffffffffL ^ mask); // remove the item from the input mask
            }
            ndx++;
            mask <<= 1;
        }
        return rc;
    }
}
