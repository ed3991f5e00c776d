// Build step (run by pom.xml, generate-sources): makes the SIP stack that SelbeBex.sipcsta uses out of
// the served JAIN-SIP reference implementation (javax.sip:jain-sip-ri:1.3.0-91, its -sources jar).
// It relocates gov.nist.javax.sip -> com.telesfmc.javax.sip (package names and the string constants
// naming them; javax.sip, gov.nist.core and the SDP packages keep their names), adds
// setListener(TCPChannelListener) to TCPMessageChannel and NioTcpMessageChannel (the listener is told
// once when the channel closes; stubs/java/com/telesfmc/javax/sip/stack/TCPChannelListener.java), mends
// NIOHandler so that it keeps the outgoing TCP connection it made, and compiles the result into the
// classes directory.
// Usage: java RelocateSip.java <sources.jar> <work dir> <classes dir> <class path> <TCPChannelListener.java>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.tools.*;

public class RelocateSip {
	static final String CLOSE_WRAPPER =
		"$1 void close(boolean removeSocket, boolean stopKeepAliveTask) {\n"
		+ "        closeChannel(removeSocket, stopKeepAliveTask);\n"
		+ "        TCPChannelListener listener = tcpChannelListener;\n"
		+ "        if (removeSocket && listener != null) {\n"
		+ "            tcpChannelListener = null;\n"
		+ "            listener.channelClosed(this);\n"
		+ "        }\n"
		+ "    }\n\n"
		+ "    private volatile TCPChannelListener tcpChannelListener;\n\n"
		+ "    public void setListener(TCPChannelListener listener) {\n"
		+ "        tcpChannelListener = listener;\n"
		+ "    }\n\n"
		+ "    private void closeChannel(boolean removeSocket, boolean stopKeepAliveTask) {";

	public static void main(String[] a) throws Exception {
		Path src = Paths.get(a[1]), classes = Paths.get(a[2]);
		if (Files.exists(src.resolve(".done")) && Files.exists(classes.resolve("com/telesfmc/javax/sip/SipStackImpl.class"))
				&& Files.exists(classes.resolve("javax/sip/SipStack.class"))) {
			return;
		}
		List<File> files = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(a[0]))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
				String name = e.getName();
				if (e.isDirectory() || !name.endsWith(".java") || name.startsWith("gov/nist/javax/sip/stack/sctp/")
						|| !(name.startsWith("gov/nist/") || name.startsWith("javax/sip/") || name.startsWith("javax/sdp/"))) {
					continue;
				}
				String text = new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1)
					.replaceAll("\\bgov\\.nist\\.javax\\.sip\\b", "com.telesfmc.javax.sip")
					.replace("\"gov.nist\"", "\"com.telesfmc\"")
					.replace("import javax.xml.bind.DatatypeConverter;", "");
				if (name.endsWith("/stack/TCPMessageChannel.java") || name.endsWith("/stack/NioTcpMessageChannel.java")) {
					String patched = text.replaceFirst(
						"(public|protected) void close\\(boolean removeSocket, boolean stopKeepAliveTask\\) \\{", CLOSE_WRAPPER);
					if (patched.equals(text)) {
						throw new IllegalStateException("close(boolean, boolean) not found in " + name);
					}
					text = patched;
				}
				if (name.endsWith("/stack/NIOHandler.java")) {
					// The served source never marks a new outgoing connection as made, so it drops it from its
					// cache at once: each message then opens a new connection and closes the one before.
					String patched = text.replaceFirst("(putSocket\\(key, clientSock\\);)(\\s*break;)", "$1 connected = true;$2");
					if (patched.equals(text)) {
						throw new IllegalStateException("putSocket(key, clientSock) not found in " + name);
					}
					text = patched;
				}
				Path out = src.resolve(name.replaceFirst("^gov/nist/javax/sip/", "com/telesfmc/javax/sip/"));
				Files.createDirectories(out.getParent());
				Files.write(out, text.getBytes(StandardCharsets.ISO_8859_1));
				if (!name.startsWith("gov/nist/javax/sdp/") && !name.startsWith("javax/sdp/")) {
					files.add(out.toFile());
				}
			}
		}
		files.add(new File(a[4]));
		Files.createDirectories(classes);
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.ISO_8859_1)) {
			List<String> options = Arrays.asList("--release", "11", "-nowarn", "-g", "-proc:none", "-encoding", "ISO-8859-1",
				"-sourcepath", src.toString(), "-classpath", a[3], "-d", classes.toString());
			if (!javac.getTask(null, fm, null, options, null, fm.getJavaFileObjectsFromFiles(files)).call()) {
				throw new IllegalStateException("compiling the relocated SIP stack failed");
			}
		}
		Files.write(src.resolve(".done"), new byte[0]);
	}
}
