/*
 * Stand-in for the LockTalk HTTP(S) endpoints the Java code calls itself, served in-process on
 * loopback (host names reach 127.0.0.1 through -Djdk.net.hosts.file=stubs/hosts):
 *   http  :60001  GET /UUID                              16 random bytes
 *   https :443    GET /ApolloUserProfile?uuid=|feedid=   a user's public meta (JSON payload)
 *   https :443    POST /p_register                       '1' + signup block, or '0''U' / '0''S'
 *   https :443    POST /p_search                         JSON array of public profiles
 * The TLS key is made at build time by keytool (pom.xml) and passed as javax.net.ssl.keyStore. The
 * default TLS provider is used on purpose: under Robolectric it is Conscrypt, and SunJSSE's server
 * side cannot initialise while Conscrypt is the first provider.
 * The sockets are opened once per JVM; each Robolectric sandbox that starts an engine puts its own
 * answering code in a JVM-wide slot, so the store of the running test answers.
 */
package com.calsalio.standin;

import com.calsalio.android.object.AROid;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Servers {
	private static final String ANSWERS = "com.calsalio.standin.answers";

	static void start() throws Exception {
		Properties jvm = System.getProperties();
		synchronized (jvm) {
			boolean opened = jvm.get(ANSWERS) != null;
			jvm.put(ANSWERS, (HttpHandler) Servers::answer);
			if (opened)
				return;
		}
		HttpHandler current = exchange -> ((HttpHandler) System.getProperties().get(ANSWERS)).handle(exchange);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 60001), 0);
		http.createContext("/", current);
		http.start();
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls()));
		https.createContext("/", current);
		https.start();
	}

	private static SSLContext tls() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(managers.getKeyManagers(), null, null);
		return context;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		boolean tls = exchange instanceof HttpsExchange;
		Store store = Engine.store;
		byte[] answer = null;
		if (!tls && path.equals("/UUID")) {
			answer = store.newId().getNativeHandle();
		} else if (tls && path.equals("/ApolloUserProfile") && query != null) {
			AROid id = Events.id(query.substring(query.indexOf('=') + 1));
			Store.Account a = id == null ? null : query.startsWith("feedid=") ? store.byFeed(id) : store.account(id);
			if (a != null)
				answer = store.profile(a).toString().getBytes(StandardCharsets.UTF_8);
		} else if (tls && path.equals("/p_register")) {
			answer = store.register(new String(body, StandardCharsets.ISO_8859_1));
		} else if (tls && path.equals("/p_search")) {
			answer = store.search(new String(body, StandardCharsets.ISO_8859_1));
		}
		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (answer != null)
				out.write(answer);
		}
	}
}
