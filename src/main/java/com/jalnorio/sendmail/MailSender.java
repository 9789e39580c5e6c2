/*
 * Sends one text message over a raw SMTP socket, entirely inside the constructor. The dialogue
 * runs in a fixed order: read the greeting, then HELO, MAIL FROM, RCPT TO, DATA, the message
 * itself and QUIT. command writes a line and then calls reply. reply reads the server's whole
 * reply and throws IOException unless its code is one of those expected, which aborts the rest of
 * the dialogue. The in and out fields are set up before the first reply, and the socket is closed
 * whether or not the dialogue succeeds.
 */
package com.jalnorio.sendmail;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Mails a crash report by plain SMTP. The constructor sends at once and throws when the server
 * does not accept the mail. Server and addresses come from the system properties mail.smtp.host
 * (default localhost), mail.smtp.port (default 25), mail.from and mail.to.
 */
public class MailSender {
	/**
	 * The timeout is in milliseconds and applies both to connecting and to every read.
	 */
	private static final int TIMEOUT = 20000;
	private BufferedReader in;
	private OutputStream out;

	public MailSender(String content) throws IOException {
		String host = System.getProperty("mail.smtp.host", "localhost");
		// A port property that is not a number throws NumberFormatException here, before any
		// socket is opened.
		int port = Integer.parseInt(System.getProperty("mail.smtp.port", "25"));
		String from = System.getProperty("mail.from", "crash@whatykt.example");
		String to = System.getProperty("mail.to", "support@whatykt.example");

		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), TIMEOUT);
			// Without a read timeout a silent server would block readLine forever. With it, the
			// read fails with SocketTimeoutException, which is an IOException.
			socket.setSoTimeout(TIMEOUT);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
			out = socket.getOutputStream();
			// The server speaks first, so its 220 greeting must be read before anything is sent.
			reply(220);
			command("HELO localhost", 250);
			command("MAIL FROM:<" + from + ">", 250);
			// 251 is also a positive reply, meaning the server will forward the mail.
			command("RCPT TO:<" + to + ">", 250, 251);
			command("DATA", 354);
			StringBuilder mail = new StringBuilder();
			mail.append("From: <").append(from).append(">\r\n");
			mail.append("To: <").append(to).append(">\r\n");
			mail.append("Subject: crash report\r\n");
			mail.append("Date: ")
					.append(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
							.format(new Date())).append("\r\n");
			mail.append("MIME-Version: 1.0\r\n");
			mail.append("Content-Type: text/plain; charset=UTF-8\r\n");
			mail.append("Content-Transfer-Encoding: base64\r\n\r\n");
			// With Base64.CRLF the encoded lines end in CRLF. Base64 never produces a '.', so no
			// body line can be taken as the end-of-data marker.
			String body = Base64.encodeToString(content.getBytes("UTF-8"), Base64.CRLF);
			mail.append(body);
			// The body must end with CRLF so that the dot below sits on its own line. An empty
			// content gives an empty body, which gets just this CRLF.
			if (!body.endsWith("\r\n"))
				mail.append("\r\n");
			mail.append(".");
			// command appends CRLF after the dot, completing the CRLF.CRLF terminator, and 250
			// means the server accepted the mail.
			command(mail.toString(), 250);
			command("QUIT", 221);
		} finally {
			// The socket closes on success and on every thrown exception.
			socket.close();
		}
	}

	private void command(String line, int... codes) throws IOException {
		out.write((line + "\r\n").getBytes("UTF-8"));
		out.flush();
		reply(codes);
	}

	/** Reads one reply, with its continuation lines, and checks its code. */
	private void reply(int... codes) throws IOException {
		String line;
		do {
			// A line whose fourth character is '-' continues the reply, as in "250-..." followed
			// by "250 OK". Only the last line is kept.
			line = in.readLine();
			if (line == null)
				throw new IOException("SMTP connection closed");
		} while (line.length() > 3 && line.charAt(3) == '-');
		int code;
		try {
			// Lines shorter than three characters, or lines that don't start with digits, are
			// reported as IOException together with the text.
			code = Integer.parseInt(line.substring(0, 3));
		} catch (Exception e) {
			throw new IOException("SMTP: " + line);
		}
		// For example, reply(250, 251) with "251 forwarding" matches the second code and returns.
		for (int c : codes) {
			if (c == code)
				return;
		}
		throw new IOException("SMTP: " + line);
	}
}
