/*
 * Stand-in: a small replacement of the event ticket server, for runs on this machine. It answers
 * POST /ticketpagehandler.ashx over HTTPS with the actions ticket_add, ticket_info, ticket_invalidate
 * and ticket_status, keeping the tickets of each event in memory. App.serverHostName (the settings'
 * serverHostName) points the app at it. Its certificate, for localhost, is made by the JDK's keytool
 * on the first start; sslContext trusts it, for the host to hand to the app's connections.
 */
package com.wellario.ticketserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketServer implements HttpHandler {
	public static final String PATH = "/ticketpagehandler.ashx";
	private static final char[] STORE_PASSWORD = "stand-in".toCharArray();
	private static SSLContext sslContext;
	private final HttpsServer server;
	/** The tickets of each event, by access code. */
	private final Map<String, Map<String, Ticket>> events = new HashMap<String, Map<String, Ticket>>();

	private static class Ticket {
		String state = "new";
		String accessCode;
		String confirmationCode = "";
	}

	private TicketServer(int port) throws IOException {
		server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		server.createContext(PATH, this);
		server.start();
	}

	public static TicketServer start(int port) throws IOException {
		return new TicketServer(port);
	}

	/** Serves the stand-in's key and trusts its certificate. */
	public static synchronized SSLContext sslContext() throws IOException {
		if (sslContext == null) {
			File store = File.createTempFile("ticketserver", ".p12");
			store.delete();
			store.deleteOnExit();
			try {
				Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
						"-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
						"-validity", "30", "-storetype", "PKCS12", "-keystore", store.getPath(),
						"-storepass", new String(STORE_PASSWORD)).inheritIO().start();
				if (keytool.waitFor() != 0) throw new IOException("keytool failed");
				KeyStore keys = KeyStore.getInstance("PKCS12");
				InputStream in = new FileInputStream(store);
				keys.load(in, STORE_PASSWORD);
				in.close();
				KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagers.init(keys, STORE_PASSWORD);
				TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagers.init(keys);
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			} catch (InterruptedException | GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		return sslContext;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		int status = 200;
		if ("POST".equals(exchange.getRequestMethod())) {
			answer = answer(readForm(exchange.getRequestBody())).getBytes("UTF-8");
		} else {
			status = 405;
			answer = "POST only".getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count; (count = in.read(buffer)) != -1;) {
			body.write(buffer, 0, count);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	synchronized String answer(Map<String, String> form) {
		String action = form.get("action");
		try {
			Map<String, Ticket> tickets = events.get(form.get("eventId"));
			if (tickets == null) {
				tickets = new HashMap<String, Ticket>();
				events.put(form.get("eventId"), tickets);
			}
			String accessCode = form.get("accesscode");
			Ticket ticket = accessCode == null ? null : tickets.get(accessCode);
			if ("ticket_add".equals(action)) {
				if (accessCode == null || accessCode.length() == 0) return error(action, "No access code");
				if (ticket != null) return error(action, "Ticket already exists");
				ticket = new Ticket();
				ticket.accessCode = accessCode;
				tickets.put(accessCode, ticket);
			} else if ("ticket_info".equals(action)) {
				if (ticket == null) return error(action, "Unknown ticket");
			} else if ("ticket_invalidate".equals(action)) {
				if (ticket == null) return error(action, "Unknown ticket");
				if (!"new".equals(ticket.state)) return error(action, "Ticket already checked in");
				ticket.state = "redeemed";
				ticket.confirmationCode = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
			} else if ("ticket_status".equals(action)) {
				for (Ticket each : tickets.values()) {
					if (each.confirmationCode.length() > 0 && each.confirmationCode.equals(form.get("confirmationcode"))) {
						ticket = each;
					}
				}
				if (ticket == null) return error(action, "Unknown confirmation code");
			} else {
				return error(action, "Unknown action");
			}
			return new JSONObject().put("type", action).put("resp", "success").put("state", ticket.state)
					.put("accesscode", ticket.accessCode).put("confirmationcode", ticket.confirmationCode).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String error(String action, String message) throws JSONException {
		return new JSONObject().put("type", action == null ? "" : action).put("resp", "error").put("error", message).toString();
	}
}
