/*
 * Starts, once per JVM, the servers the application talks to during tests. The synchronized start
 * guarded by started means every test base can call it safely. The database, FTP, HTTP and SMTP
 * servers then run until the JVM ends, while startStub processes are tracked in STUBS and
 * destroyed by a shutdown hook. Mail sent by the program lands in the shared smtp Mailbox, and
 * tests read it through the Mailbox methods.
 */
package com.ralvetro.qacoverage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.helper.SimpleMessageListenerAdapter;
import org.subethamail.smtp.server.SMTPServer;
import com.sun.net.httpserver.HttpServer;

/**
 * The outside servers the program needs in tests, started once per JVM: a fresh test database,
 * an FTP server (port 21) with plain HTTP over the same folder (port 8021), an SMTP server
 * (port 3025), and on demand the stand-ins of stubs/. They listen on {@link #HOST}
 * (system property qac.test.host, 127.0.0.1 by default), so that runs on other loopback
 * addresses don't meet.
 */
public final class TestServers {

	public static final String HOST = System.getProperty("qac.test.host", "127.0.0.1");
	public static final String DATABASE = "qacoverage_test" + ("127.0.0.1".equals(HOST) ? "" : "_" + HOST.replace('.', '_'));

	/**
	 * Resolved against the working directory at class load, so a run from the module folder uses
	 * its target/ftp-root. The HTTP server relies on this path being absolute for its prefix
	 * check.
	 */
	public static final Path FTP_ROOT = Path.of("target", "ftp-root").toAbsolutePath();
	public static final Mailbox smtp = new Mailbox();
	/**
	 * Read and written only inside the synchronized start method.
	 */
	private static boolean started;
	/**
	 * Changed only inside the synchronized startStub; the shutdown hook reads it when the JVM
	 * exits.
	 */
	private static final List<Process> STUBS = new ArrayList<>();

	private TestServers() {
	}

	/**
	 * Starts the database, FTP, HTTP and SMTP servers once.
	 */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowPublicKeyRetrieval=true", "root", "");
				Statement statement = connection.createStatement()) {
			for (String database : new String[] { DATABASE, DATABASE + "_onpremise" }) {
				statement.execute("DROP DATABASE IF EXISTS " + database);
				statement.execute("CREATE DATABASE " + database);
			}
		}
		Files.createDirectories(FTP_ROOT);
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(21);
		listener.setServerAddress(HOST);
		DataConnectionConfigurationFactory dataConnection = new DataConnectionConfigurationFactory();
		// Passive data connections are announced on HOST too, so file transfers stay on the same
		// loopback address as the control connection.
		dataConnection.setPassiveAddress(HOST);
		listener.setDataConnectionConfiguration(dataConnection.createDataConnectionConfiguration());
		serverFactory.addListener("default", listener.createListener());
		// The only FTP account, rooted at FTP_ROOT with write permission, so the program needs
		// these credentials to reach the server.
		BaseUser user = new BaseUser();
		user.setName("qacoverage");
		user.setPassword("qacoverage-ftp");
		user.setHomeDirectory(FTP_ROOT.toString());
		user.setAuthorities(List.of(new WritePermission()));
		serverFactory.getUserManager().save(user);
		// Like common FTP servers, a listing of a missing folder answers 550 (the program then
		// falls back to its bundled avatar list).
		serverFactory.setFtplets(Map.of("missingFolder", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
				// Answers 550 and returns SKIP, so the server's own NLST handling never runs for a
				// folder that does not exist. Every other command goes through unchanged.
				if ("NLST".equals(request.getCommand()) && request.hasArgument()
						&& !session.getFileSystemView().getFile(request.getArgument()).doesExist()) {
					session.write(new DefaultFtpReply(550, "No such directory"));
					return FtpletResult.SKIP;
				}
				return super.beforeCommand(session, request);
			}
		}));
		FtpServer ftpServer = serverFactory.createServer();
		ftpServer.start();

		// A backlog of 0 leaves the queue length to the system default.
		HttpServer http = HttpServer.create(new InetSocketAddress(HOST, 8021), 0);
		http.createContext("/", exchange -> {
			// A worked example: a request for /a/b.png drops the leading slash and resolves to
			// FTP_ROOT/a/b.png. normalize turns /../x into a path outside the root, which the next
			// check refuses.
			File file = FTP_ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize().toFile();
			if (!file.toPath().startsWith(FTP_ROOT) || !file.isFile()) {
				// Both paths outside FTP_ROOT and folders answer 404. Passing -1 as the length
				// sends no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				// The length is sent before the copy, so the exact byte count is declared up
				// front.
				exchange.sendResponseHeaders(200, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
			}
			// Closing the exchange after either branch ends that response.
			exchange.close();
		});
		http.start();

		// The adapter hands every accepted mail to the shared smtp Mailbox.
		SMTPServer smtpServer = new SMTPServer(new SimpleMessageListenerAdapter(smtp));
		smtpServer.setBindAddress(InetAddress.getByName(HOST));
		smtpServer.setPort(3025);
		smtpServer.start();
		// The hook stops only the stub processes; the servers started above run until the JVM
		// exits.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> STUBS.forEach(Process::destroy)));
		// Set last, so a failure partway leaves it false and a later call runs every step again.
		started = true;
	}

	/**
	 * Starts stubs/&lt;name&gt;.py on its port unless something already answers there.
	 */
	public static synchronized void startStub(String name, int port) throws IOException, InterruptedException {
		// An open port, for example from an earlier call or another run, is taken as the stub
		// already running, and no second process is started.
		if (isListening(port)) {
			return;
		}
		// The path is relative to the working directory and points at a stubs folder next to it.
		// python3 must be on the PATH.
		File stub = new File("../stubs/" + name + ".py");
		STUBS.add(new ProcessBuilder("python3", stub.getPath(), "--host", HOST, "--port", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(new File("target/stub-" + name + ".log")).start());
		// Polls at most 100 times at 100 ms, about 10 seconds in all. It returns without error
		// even if the port never opens.
		for (int i = 0; i < 100 && !isListening(port); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean isListening(int port) {
		// A successful connect alone counts as listening; the socket is closed at once and nothing
		// is sent.
		try (Socket socket = new Socket(HOST, port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The mails the SMTP server received, one per recipient, read in a session of their own (the
	 * program uses the JVM's default mail session).
	 */
	public static final class Mailbox implements SimpleMessageListener {

		/**
		 * CopyOnWriteArrayList because the SMTP server delivers on its own threads while test
		 * threads read.
		 */
		private final List<MimeMessage> received = new CopyOnWriteArrayList<>();

		@Override
		public boolean accept(String from, String recipient) {
			// Every sender and recipient is accepted, so every mail the program sends is kept.
			return true;
		}

		@Override
		public void deliver(String from, String recipient, InputStream data) throws IOException {
			try {
				// The stream is read fully when the message is built. A mail to two recipients
				// arrives twice and is stored twice, each copy marked with its own recipient.
				MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), data);
				message.setHeader("X-Recipient", recipient);
				received.add(message);
			} catch (MessagingException e) {
				throw new IOException(e);
			}
		}

		public MimeMessage[] getReceivedMessages() {
			// Returns a snapshot array; mails that arrive later do not appear in it.
			return received.toArray(new MimeMessage[0]);
		}

		/**
		 * The mails whose recipient ends with the given address or domain.
		 */
		public MimeMessage[] getReceivedMessagesForDomain(String domain) {
			return received.stream().filter(message -> {
				try {
					return message.getHeader("X-Recipient")[0].toLowerCase().endsWith(domain.toLowerCase());
				} catch (MessagingException e) {
					return false;
				}
			}).toArray(MimeMessage[]::new);
		}

		/**
		 * Waits until at least count mails have arrived in all, or the timeout (ms) has passed.
		 */
		public boolean waitForIncomingEmail(long timeout, int count) throws InterruptedException {
			// Counts all mails received since start, not only new ones. For example, with 2
			// already held and count 3, it waits for one more, checking every 100 ms, and then
			// reports whether enough arrived.
			long end = System.currentTimeMillis() + timeout;
			while (received.size() < count && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			return received.size() >= count;
		}
	}
}
