package SelbeBex.dns;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** DNS SRV query which automatically queries for the A/AAAA records of srv entries. 
 */
public class SRV_Query extends DNSQuery {

    List<SRV_Record> results = null;

    
    public SRV_Query(String domain) {
        // 33 is the SRV type code.
        super(domain, 33);
    }


    /** Overridden to query A or AAAA records also. */
    public void onResponse(DNSMessage response) {

        // Answers are sorted by priority and weight before any address is attached.
        List<SRV_Record> result = new ArrayList<>(response.ancount);
        
        if (response.ancount > 0)
             sort_srvitems(result, response.answers, response.ancount);

        // Addresses in the additional section fill ipv4address or ipv6address so that no lookup is
        // needed for them.
        if (response.arcount > 0)
            this.add_srv_host_addrs(result, response.additional);

        // results must be set before replies can arrive, since onSrvAResponse adds to this list.
        this.results = result;

        /* query A or AAAA records */
        for (SRV_Record record : result) {
            log.deb("SRV host " + record.host);
            if (record.ipv4address == null) {
                // Each missing address starts a separate type 1 (A) or type 28 (AAAA) query whose
                // answer reaches onSrvAResponse; pending counts them.
                SRV_Query.SRV_A_Query query = new SRV_A_Query(record.host, 1);
                synchronized (query) {
                    this.getChannel().submit(query);
                    this.pending++;
                } /* synchronized */
            }

            if (record.ipv6address == null) {
                SRV_Query.SRV_A_Query query = new SRV_A_Query(record.host, 28);
                synchronized (query) {
                    this.getChannel().submit(query);
                    this.pending++;
                } /* synchronized */
            }
        } /* for */

        this.onResponse();
    }


    public void onSrvAResponse(DNSMessage response) {
        try {
            // One SRV_Query receives the replies of all its sub-queries, which may come in at
            // once, so results is changed under the lock.
            synchronized (this) {
                /* we do it in synchronized because we are a single object
                 * for many requests and they can be issued concurrently
                 */
                if (response.ancount > 0)
                    add_srv_host_addrs(results, response.answers);

                this.onResponse();
                this.notifyAll();
            } /* synchronized */
        } catch (Exception e) {
            log.err("onSrvAResponse", e);
        }
    }


    /** Sort (order and randomize) prioritized SRV RR items and do not
     *  allow less prioritized ones to be mixed with more prio.
     *
     * The SRV RRs received in the 'items' list might have the same
     * or different priorities. The more the priority is, the least
     * its value. Items of a higher priority are always placed before
     * the items of a lower priority.
     */
    private int sort_srvitems(List<SRV_Record> dst, List<ResourceRecord> items, int count)
    {
        // One bit per answer index, so only the first 64 answers can be tracked; 1l << nn wraps
        // for nn of 64 or more.
        long mask = 0;

        /* create a mask table of the RRs; a bitmask where each bit means
         * to the 'item' index. We use a single long integer representing
         * the SRV RR items so we can group the items much quicker by-mask.
         */
        for (int nn = 0; (nn < count) && (nn < items.size()); nn++) {
            if ((items.get(nn)) instanceof SRV_Record) {
                mask |= (1l << (long)nn);
            }
        }

        int parsed_items = 0;
        // 65535 is the largest 16-bit priority and serves as "no higher level found".
        int next_prio = 65535; /* highest unallowed value */

        for (int prio = 0; (prio < 65535) && (mask != 0); ) {

            /* for each priority level filter the SRV items into a new 'subset'
             * of items with that priority. We will order them separately.
             */
            long subset = 0;
            next_prio = 65535;
            long b = 1;
            // The cast is made only for answers whose bit is set in the mask, which are all
            // SRV_Records.
            for (int nn = 0; (nn < count) && (mask >= b); nn++, b <<= 1) {
                if ((mask & b) != 0) {
                    SRV_Record r = (SRV_Record) items.get(nn);
                    // Items at or below the current level form the subset; the smallest higher
                    // priority becomes the next level, so levels jump straight to values that
                    // exist.
                    if (r.prio <= prio)
                        subset |= b;
                    else if (next_prio > r.prio)
                        next_prio = r.prio;
                }
            }

            log.deb("SRV sort_srvitems: prio " + prio + ", item mask " + subset + ", next " + next_prio);
            if (subset != 0) {
                /* order these items in the subset and add to output 'dst' list */
                parsed_items += sort_by_weight(dst, items, subset);
                mask &= ~subset;
            }

            /* prepare next mask-subset at next level of priority */
            prio = next_prio;
        }

        /* no more loops -- just order the remaining items in the 'mask'. */
        if (mask != 0) {
            parsed_items += sort_by_weight(dst, items, mask);
        }

        // The count differs when answers are not SRV records or when there are more than 64 of
        // them.
        if (parsed_items != count) {
            log.err("SRV sort_srvitems: " + parsed_items + " != expected count " + count);
        }

        return parsed_items;
    } /* sort_srvitems */



    /** Sort (randomize) SRV RR items that have the same priority.
     *  Each item in the 'items' table that is included in the
     *  'itemmap' items bitmap will be randomized because the
     *  priority of all such records is the same.
     * @param dst the resultset
     * @param items list of read RRs
     * @param itemmap what bits in items are set it are in the subset we order
     * @return number of items added to dst.
     *
     * Items are picked at random, weighted by their weight field.
     */
    private int
    sort_by_weight(List<SRV_Record> dst, List<ResourceRecord> items, long itemmap)
    {
        Random random = null;
        int reccnt = 0;

        while (itemmap != 0) {
            int total_weight = 0;

            int idx = 0;
            // The loop stops once eb passes the highest remaining bit, so the total covers only
            // remaining items.
            for (long eb = 1; itemmap >= eb; eb <<= 1) {
                ResourceRecord rr = items.get(idx++);
                if ((itemmap & eb) == 0)
                    continue;
                SRV_Record r = (SRV_Record) rr;
                
                /* if only one bit is set, faster acquire that remaining item. */
                if (itemmap == eb) {
                    dst.add(r);
                    log.deb("added #" + (dst.size()-1) + ": " + r);
                    return reccnt+1;
                }

                if ((itemmap & eb) != 0)
                    total_weight += r.weight + 1;
            }

            // The Random is made lazily, only when a draw is needed.
            int random_total = (total_weight > 0) ? ((random == null) ? (random = new Random()) : random).nextInt(total_weight) : 0;
            log.deb("SRV sort_by_weight: random: " + random_total + ", total_weight " + total_weight);
            
            idx = 0;
            for (long eb = 1; itemmap >= eb; eb <<= 1, idx++) {
                if ((itemmap & eb) != 0) {
                    SRV_Record r = (SRV_Record) items.get(idx);
                    random_total -= (r.weight + 1);
                    log.deb("SRV sort_by_weight: #" + idx + ", random " + random_total);
                    // The first item to push the running sum below zero is taken, so the chance is
                    // proportional to weight + 1.
                    if (random_total < 0) {
                        dst.add(r);
                        log.deb("added #" + (dst.size()-1) + ": " + r);
                        reccnt++;
                        itemmap &= ~eb;
                        break;
                    }
                }
            }
        } /* while */

        return reccnt;
    } /* sort_by_weight */


    private void add_srv_host_addrs(List<SRV_Record> srvrecs, List<ResourceRecord> arecs)
    {
    
        for (SRV_Record srvr : srvrecs) {
            /* search the A-records for that address.
             * The arecs will be the array which is in the
             * 'additional' array in the reply message.
             */
            for (ResourceRecord ar : arecs) {
                if (ar instanceof A_Record) {
                    /* it is an A record. Is it our record ? */
                    if (ar.name.equals(srvr.host)) {

                        String ipaddr = ((A_Record)ar).host.getHostAddress();
                        log.deb("found " + ipaddr + " for " + srvr.host);
                        // A colon in the text form marks an IPv6 address; IPv4 dotted text has
                        // none.
                        if (ipaddr.indexOf(':') > 0) {
                            /* IPv6 address */
                            srvr.ipv6address = ipaddr;
                        }
                        else {
                            /* IPv4 address */
                            srvr.ipv4address = ipaddr;
                        }                        
                    }
                }
            } /* for */
        } /* for */
    }


    /**
     * Inner class so that each reply goes back to the enclosing SRV_Query.
     */
    class SRV_A_Query extends DNSQuery {

        SRV_A_Query(String domain, int typ) {
            super(domain, typ);
        }

        public void onResponse(DNSMessage response) {
            SRV_Query.this.onSrvAResponse(response);
            this.onResponse();
        }
    }
}
