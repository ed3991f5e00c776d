/*
 * Collects an HTTP response body and turns it into response buffers queued from the Transaction's
 * response template. With chunk_size zero, bytes only accumulate until flush. With a positive
 * size, each write that brings the buffer to at least that size tries one of two things: partial
 * decoding of a top-level JSON array, or, when a data file name is given, writing the base64
 * string under a named key into that file. flush tries to decode one JSON value from what remains
 * and queues either the parsed result or the raw text. Header lines saved by writeHeader go into
 * each queued buffer.
 */
package SelbeBex.TelesC5;

import SelbeBex.common.LuaJsonTable;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.logging.HttpLog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import org.luaj.vm2.LuaTable;

public class RestHttpResponseStream extends ByteArrayOutputStream {

	private static final String CLASSNAME = "RestHttpResponseStream";
	private static final String LUALIB = "teles_c5";
	private static final String FLUSH_FUNC = CLASSNAME + "::flush(): ";
	private static final byte UTF8_JSON_OBJECT_START = '{';
	private static final byte UTF8_JSON_ARRAY_START = '[';

	private Transaction trans;
	private int chunk_size = 0;
	private LuaTable assoc;
	private String method;
	private String data_filename;
	private String data_tag;
	private int data_filesize = 0;
	private String headers = null;

	public RestHttpResponseStream(LuaTable assoc, Transaction trans, String method, String data_filename, String data_tag) {
		this.assoc = assoc;
		this.trans = trans;
		this.method = method;
		this.data_filename = data_filename;
		this.data_tag = data_tag;
		// The threshold is the shortest text that can hold the quoted key and its colon; for
		// example, tag "data" gives 7, the length of "data": with quotes.
		chunk_size = data_tag.length() + 3;
	}

	public RestHttpResponseStream(LuaTable assoc, Transaction trans, String method) {
		this.assoc = assoc;
		this.trans = trans;
		this.method = method;
		// Zero disables incremental processing, so everything waits for flush.
		chunk_size = 0;
	}

	public RestHttpResponseStream(LuaTable assoc, Transaction trans, String method, int approx_chunk_size) {
		this.assoc = assoc;
		this.trans = trans;
		this.method = method;
		chunk_size = approx_chunk_size;
	}

	/**
	 * save response header lines for inclusion in the final reply buffer
	 * @param field - field name or NULL if not HTTP/1.1
	 * @param value - field value or HTTP response start-line
	 */
	public void writeHeader (String field, String value) {
		// For example, field "Content-Type" and value "a" append "Content-Type: a\r\n"; with a
		// null field, the value such as a status line is stored as given.
		if (field != null) {
			value = field + ": " + value;
		}
		HttpLog.getInstance().info("writeHeader: " + value);
		if (headers == null) {
			headers = value + "\r\n";
		} else {
			headers += value + "\r\n";
		}
	}

	@Override
	public void write(byte[] b) {
		// Calling the superclass's three-argument write appends the bytes without re-entering the
		// overridden write below, so each write is processed once.
		super.write(b, 0, b.length);
		if (chunk_size > 0) { // collect HTTP response chunks before decoding
			// The check is against the total buffered size, so once the threshold is reached,
			// every later write tries again.
			if (size() < chunk_size) return;
			if (data_filename != null) {
				try_extract_datafile();
			} else {
				try_partial_decode();
			}
		}
	}

	@Override
	public void write(byte[] b, int off, int len) {
		super.write(b, off, len);
		if (chunk_size > 0) { // collect HTTP response chunks before decoding
			if (size() < chunk_size) return;
			if (data_filename != null) {
				try_extract_datafile();
			} else {
				try_partial_decode();
			}
		}
	}

	@Override
	public void flush() {
		HttpLog log = HttpLog.getInstance();
		int decoded = -1;
		log.info(FLUSH_FUNC + "received " + count + " bytes:", this);
		if (count > 0) {
			LuaXmlTable xt = null;
			try {
				xt = new LuaXmlTable();  
				// On an exception, decoded stays -1 and the raw-text path below is used.
				decoded = LuaJsonTable.decodeJsonValue(xt, "result", buf, 0, count);
			} catch (Exception e) {
				log.err(FLUSH_FUNC, e);
			}
			if (decoded > 0 && trans.getResponseTemplate() != null) {
				log.info(FLUSH_FUNC + "decoded " + decoded + " of " + count + " bytes");
				RestResponseBuffer tb = (RestResponseBuffer)trans.getResponseTemplate();
				RestResponseBuffer rb2 = new RestResponseBuffer(tb, xt, true);
				rb2.setHeader(headers);
				rb2.setContent(null);
				rb2.enqueue();
				// Any bytes left after the decoded value move to the front; for example, count 50
				// with 40 decoded keeps 10 bytes and sets count to 10. The early return means this
				// remainder is not sent as raw text.
				int rem = count - decoded;
				if (rem > 0) {
					log.deb(FLUSH_FUNC + "remaining " + rem);
					System.arraycopy(buf, decoded, buf, 0, rem);
					count = rem;
				} else {
					reset();
				}
				return;
			}
			log.err(FLUSH_FUNC + "decoded " + decoded + " of " + count + " bytes");
		}

		// Reached when nothing is buffered or decoding fails; the whole buffer is queued as UTF-8
		// text and then discarded.
		int rsplen = size();
		String rsp = "";
		if (rsplen > 0) {
			try {
				rsp = toString("UTF-8");
			} catch (Exception e) {
				rsp = "";
				log.err(FLUSH_FUNC + "UTF-8 decoding exception: " + e.toString());
			}
		}

		log.warn(FLUSH_FUNC + "undecoded response length " + rsplen);

		// closed by other side OR no more data OR unable to decode
		if (rsp != null && trans.getResponseTemplate() != null) {
			RestResponseBuffer tb = (RestResponseBuffer)trans.getResponseTemplate();
			RestResponseBuffer rb2 = new RestResponseBuffer(tb);
			rb2.setHeader(headers);
			rb2.setContent(rsp);
			rb2.enqueue();
		}
		reset();
	}

	private void try_partial_decode() {
		// Works only when the buffer starts with '['. The backward scan finds the last '{' at
		// index 1 or later and decodes only up to it, leaving a possibly incomplete last object in
		// the buffer.
		if (buf[0] != UTF8_JSON_ARRAY_START) return;
		int decoded = -1;
		int looked = count;
		while (looked > 1) {
			if (buf[--looked] == UTF8_JSON_OBJECT_START) break;
		}
		LuaXmlTable xt = new LuaXmlTable();
		decoded = LuaJsonTable.decodeJsonArray(xt, "result", buf, 0, looked, true);
		if (decoded > 1 && trans.getResponseTemplate() != null) {
			RestResponseBuffer tb = (RestResponseBuffer)trans.getResponseTemplate();
			RestResponseBuffer rb2 = new RestResponseBuffer(tb, xt, false);
			rb2.setHeader(headers);
			rb2.setContent(null);
			rb2.enqueue();
			// The unconsumed tail moves to index 1, keeping the '[' at index 0. For example, with
			// count 14 and 9 bytes reported as decoded, bytes 9 to 13 move to index 1 and count
			// becomes 6.
			int rem = count - decoded;
			System.arraycopy(buf, decoded, buf, 1, rem);
			count = rem + 1;
		}
	}

	private void try_extract_datafile() {
		int start = 0;
		int stop = count;
		int qpos1 = -1, qpos2 = -1, spos = -1;
		HttpLog log = HttpLog.getInstance();

		// find the opening quote of the value following "data_tag":
		for (int i=0 ; i<stop ; i++) {
			byte b = buf[i];
			if (b == (byte)':') {
				spos = i;
			} else if (b == (byte)'"') {
				if (spos > qpos1 && spos < i && is_searched_tag(buf, qpos2+1, qpos1)) {
					start = i + 1;
					break;
				}
				qpos2 = qpos1;
				qpos1 = i;
			}
		}

		if (start > 0) {
			for (int i=start ; i<stop ; i++) {
				if (buf[i] == (byte)'"') {
					stop = i;
					break;
				}
			}
			// Without a closing quote, it waits until a full 480-character block is buffered; 480
			// is a multiple of the base64 group size of 4, so blocks split on group boundaries.
			if ((stop == count) && (start + 480 > stop)) {
				log.deb("try_extract_datafile: too few bytes " + (stop - start) + ", expect 480");
				return;
			}
		} else {
			log.deb("try_extract_datafile: no data tag");
			return;
		}

		FileOutputStream fos = null;
		try {
			// The first write truncates the file; later writes append.
			boolean append = data_filesize > 0;
			fos = new FileOutputStream(data_filename, append);
		} catch (Exception e) {
			log.err("opening file " + data_filename, e);
		}
		if (fos == null) {
			log.err("try_extract_datafile: cannot open file \"" + data_filename + "\"");
			return;
		}

		log.deb("try_extract_datafile: decode start " + start + ", stop " + stop + " to " + data_filename);
		byte[] bytes;
		try {
			// Full 480-character blocks are passed to Base64.decode. A short tail is held back
			// while the closing quote is still missing, or decoded as the final block once the
			// quote is seen.
			for (int i = start ; i < stop ; ) {
				if (i+480 <= stop) {
					bytes = Base64.decode(buf, i, 480, 0);
					i += 480;
				} else if (stop == count) {
					log.deb("try_extract_datafile: keeping " + (stop - i) + " bytes");
					stop = i;
					break;
				} else {
					bytes = Base64.decode(buf, i, stop - i, 0);
					i = stop;
				}
				if (bytes != null && bytes.length > 0) {
					log.deb("try_extract_datafile: writing " + bytes.length + " bytes to \"" + data_filename + "\"");
					fos.write(bytes);
					data_filesize += bytes.length;
				}
			}
			fos.close();
		} catch (Exception e) {
			log.err("try_extract_datafile: decoding", e);
		}
			
		// Decoded characters are cut out, keeping the prefix up to the opening quote so the tag is
		// found again. For example, with start 9, count 1000 and stop 969, the 31 kept bytes move
		// to index 9 and count becomes 40. Once the closing quote is seen, the value shrinks to an
		// empty string. Nothing is compacted until some bytes have been written.
		if (data_filesize > 0) {
			if (stop < count) {
				int rem = count - stop;
				System.arraycopy(buf, stop, buf, start, rem);
				count = start + rem;
			} else {
				count = start;
			}
		}
	}

	private boolean is_searched_tag(byte[] buf, int start, int end) {
		boolean is_tag = false;
		HttpLog log = HttpLog.getInstance();

		try {
			// Compares the UTF-8 text of the bytes from start up to but not including end exactly,
			// with no trimming.
			String tagname = new String(buf, start, end-start, "UTF-8");
			log.deb("is_searched_tag: found \"" + tagname + "\", searching for \"" + data_tag + "\"");
			is_tag = tagname.equals(data_tag);
		} catch (Exception e) {
			log.err("is_searched_tag", e);
		}

		return is_tag;
	}

	@Override
	public String toString() {
		// Returns the buffered bytes as UTF-8 text, falling back to the class name if both
		// attempts fail.
		String s = CLASSNAME;
		try {
			s = toString("UTF-8");
		} catch (Exception e1) {
			HttpLog log = HttpLog.getInstance();
			log.err(CLASSNAME + "::toString()", e1);
			try {
				s = super.toString("UTF-8");
			} catch (Exception e2) {
				log.err("ByteArrayOutputStream::toString()", e2);
			}
		}
		return s;
	}

	public void propogateRuntimeError(String msg) {
		HttpLog.getInstance().info("propogateRuntimeError(" + msg + ")");
		HttpErrorBuffer eb = new HttpErrorBuffer(trans, method);
		// Splits at the first blank line: the header keeps the first CRLF, and leading CRLFs are
		// stripped from the body. For example, "HTTP/1.1 500 X\r\n\r\nerr" gives header "HTTP/1.1
		// 500 X\r\n" and body "err". A separator at position 0 counts as none, and the whole
		// message becomes the header.
		int sol = msg.indexOf("\r\n\r\n");
		String hdr = null;
		String rest = null;
		if (sol > 0) {
			hdr = msg.substring(0, sol+2);
			rest = msg.substring(sol+2);
			while (rest.startsWith("\r\n")) {
				rest = rest.substring(2);
			}
			eb.setHeader(hdr);
			eb.setContent(rest);
		} else {
			eb.setHeader(msg);
		}
		eb.enqueue();
	}
}
