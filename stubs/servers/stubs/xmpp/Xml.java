// Stand-in support for the chat (XMPP) server the app's chat code talks to: a small XML element
// tree and a reader of the XMPP stream (stream header, then one complete element per stanza).
package stubs.xmpp;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Xml {

    private Xml() {
    }

    /** One element: name with its prefix as read, attributes as read (xmlns included), children and text. */
    static final class El {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<El> children = new ArrayList<>();
        final StringBuilder text = new StringBuilder();
        El parent;

        El(String name) {
            this.name = name;
        }

        static El of(String name, String ns) {
            El e = new El(name);
            if (ns != null) {
                e.attrs.put("xmlns", ns);
            }
            return e;
        }

        /** The local name (without a prefix). */
        String local() {
            int i = name.indexOf(':');
            return i < 0 ? name : name.substring(i + 1);
        }

        /** The namespace: the xmlns (or prefix declaration) here or on an ancestor. */
        String ns() {
            // A prefixed name with no matching xmlns: declaration gives null here. XML Namespaces
            // instead makes an undeclared prefix an error, and also binds the xml prefix without
            // any declaration.
            int i = name.indexOf(':');
            String key = i < 0 ? "xmlns" : "xmlns:" + name.substring(0, i);
            for (El e = this; e != null; e = e.parent) {
                String v = e.attrs.get(key);
                if (v != null) {
                    return v;
                }
            }
            return i < 0 ? "jabber:client" : null;
        }

        String attr(String n) {
            return attrs.get(n);
        }

        El a(String n, Object v) {
            if (v != null) {
                attrs.put(n, String.valueOf(v));
            }
            return this;
        }

        El add(El child) {
            if (child != null) {
                child.parent = this;
                children.add(child);
            }
            return this;
        }

        El text(String t) {
            if (t != null) {
                text.append(t);
            }
            return this;
        }

        String text() {
            return text.toString();
        }

        /** The first child of this local name (and namespace, if ns is not null). */
        El child(String local, String ns) {
            for (El c : children) {
                if (c.local().equals(local) && (ns == null || ns.equals(c.ns()))) {
                    return c;
                }
            }
            return null;
        }

        List<El> all(String local) {
            List<El> l = new ArrayList<>();
            for (El c : children) {
                if (c.local().equals(local)) {
                    l.add(c);
                }
            }
            return l;
        }

        String childText(String local) {
            El c = child(local, null);
            return c == null ? null : c.text();
        }

        /** A deep copy without the parent. */
        El copy() {
            El e = new El(name);
            e.attrs.putAll(attrs);
            e.text.append(text);
            for (El c : children) {
                e.add(c.copy());
            }
            return e;
        }

        String toXml() {
            StringBuilder sb = new StringBuilder();
            write(sb);
            return sb.toString();
        }

        private void write(StringBuilder sb) {
            sb.append('<').append(name);
            for (Map.Entry<String, String> a : attrs.entrySet()) {
                sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
            }
            if (children.isEmpty() && text.length() == 0) {
                sb.append("/>");
                return;
            }
            sb.append('>').append(esc(text.toString()));
            for (El c : children) {
                c.write(sb);
            }
            sb.append("</").append(name).append('>');
        }

        @Override
        public String toString() {
            return toXml();
        }
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    static String unesc(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0) {
                sb.append(c);
                i++;
                continue;
            }
            String ent = s.substring(i + 1, semi);
            switch (ent) {
                case "lt": sb.append('<'); break;
                case "gt": sb.append('>'); break;
                case "amp": sb.append('&'); break;
                case "quot": sb.append('"'); break;
                case "apos": sb.append('\''); break;
                default:
                    if (ent.startsWith("#x")) {
                        sb.appendCodePoint(Integer.parseInt(ent.substring(2), 16));
                    } else if (ent.startsWith("#")) {
                        sb.appendCodePoint(Integer.parseInt(ent.substring(1)));
                    } else {
                        // An undefined entity reference such as &nbsp; is kept as written. XML 1.0
                        // instead treats a reference to an undeclared entity as a well-formedness
                        // error.
                        sb.append('&').append(ent).append(';');
                    }
            }
            i = semi + 1;
        }
        return sb.toString();
    }

    /** Reads an XMPP stream: the stream header (returned open, without children), then whole top-level elements. */
    static final class StreamReader {
        static final El CLOSED = new El("</stream>");

        private final Reader in;
        private final char[] buf = new char[8192];
        private int pos;
        private int len;
        private El stream;

        StreamReader(Reader in) {
            this.in = in;
        }

        private int read() throws IOException {
            if (pos == len) {
                len = in.read(buf, 0, buf.length);
                pos = 0;
                if (len <= 0) {
                    len = 0;
                    return -1;
                }
            }
            return buf[pos++];
        }

        private int must() throws IOException {
            int c = read();
            if (c < 0) {
                throw new IOException("end of stream");
            }
            return c;
        }

        /** The next stream header, top-level element, or CLOSED at the end. */
        El next() throws IOException {
            while (true) {
                int c = read();
                if (c < 0) {
                    return CLOSED;
                }
                if (c != '<') {
                    continue; // white space between stanzas
                }
                c = must();
                if (c == '?' || c == '!') {
                    skipDecl(c);
                    continue;
                }
                if (c == '/') {
                    readUntil('>');
                    return CLOSED; // </stream:stream>
                }
                String tag = (char) c + readUntil('>');
                boolean empty = tag.endsWith("/");
                El e = parseTag(empty ? tag.substring(0, tag.length() - 1) : tag);
                if (e.local().equals("stream") && "http://etherx.jabber.org/streams".equals(e.ns())) {
                    stream = e;
                    return e;
                }
                e.parent = stream;
                if (!empty) {
                    content(e);
                }
                return e;
            }
        }

        private void skipDecl(int c) throws IOException {
            String end = c == '?' ? "?>" : ">";
            StringBuilder sb = new StringBuilder();
            while (true) {
                sb.append((char) must());
                if (sb.length() == 2 && sb.toString().equals("--")) {
                    end = "-->";
                }
                if (sb.length() >= end.length() + (end.equals("-->") ? 2 : 0) && sb.toString().endsWith(end)) {
                    return;
                }
            }
        }

        private String readUntil(char end) throws IOException {
            StringBuilder sb = new StringBuilder();
            char quote = 0;
            while (true) {
                char c = (char) must();
                if (quote != 0) {
                    if (c == quote) {
                        quote = 0;
                    }
                } else if (c == '"' || c == '\'') {
                    quote = c;
                } else if (c == end) {
                    return sb.toString();
                }
                sb.append(c);
            }
        }

        private El parseTag(String tag) {
            tag = tag.trim();
            int i = 0;
            while (i < tag.length() && !Character.isWhitespace(tag.charAt(i))) {
                i++;
            }
            El e = new El(tag.substring(0, i));
            while (i < tag.length()) {
                while (i < tag.length() && Character.isWhitespace(tag.charAt(i))) {
                    i++;
                }
                int eq = tag.indexOf('=', i);
                if (eq < 0) {
                    break;
                }
                String name = tag.substring(i, eq).trim();
                int q = eq + 1;
                while (Character.isWhitespace(tag.charAt(q))) {
                    q++;
                }
                char quote = tag.charAt(q);
                int endq = tag.indexOf(quote, q + 1);
                // Attribute values are only unescaped. Tabs and line breaks inside them are kept,
                // although XML 1.0 attribute-value normalization turns each of them into a space.
                e.attrs.put(name, unesc(tag.substring(q + 1, endq)));
                i = endq + 1;
            }
            return e;
        }

        private void content(El e) throws IOException {
            StringBuilder text = new StringBuilder();
            while (true) {
                int c = must();
                if (c != '<') {
                    text.append((char) c);
                    continue;
                }
                c = must();
                if (c == '/') {
                    readUntil('>');
                    e.text.append(unesc(text.toString()));
                    return;
                }
                if (c == '!') {
                    String rest = readCData();
                    if (rest != null) {
                        e.text.append(unesc(text.toString())).append(rest);
                        text.setLength(0);
                    }
                    continue;
                }
                if (c == '?') {
                    skipDecl(c);
                    continue;
                }
                String tag = (char) c + readUntil('>');
                boolean empty = tag.endsWith("/");
                El child = parseTag(empty ? tag.substring(0, tag.length() - 1) : tag);
                e.add(child);
                if (!empty) {
                    content(child);
                }
            }
        }

        /** After "<!": a CDATA section's text, or null for a comment (skipped). */
        private String readCData() throws IOException {
            StringBuilder sb = new StringBuilder();
            while (true) {
                sb.append((char) must());
                String s = sb.toString();
                if (s.startsWith("[CDATA[") && s.endsWith("]]>")) {
                    return s.substring(7, s.length() - 3);
                }
                if (s.startsWith("--") && s.length() > 4 && s.endsWith("-->")) {
                    return null;
                }
            }
        }
    }
}
