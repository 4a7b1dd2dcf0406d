/*
 * Runs the networking plugin's requests against a local HttpServer. Its paths are an echo of
 * method, X-Game header and body, a 307 redirect to it, a 100000-byte file, and a reply held until
 * the test lets it go. The Lua listener keeps each ended event as a string of isError, status,
 * response and the x-reply header, and keeps the latest other event in progress. awaitEnded waits
 * for the nth such string.
 */
package plugin;

import br.com.draderex.love.GameTestCase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * plugin.tpnnetworking against an HTTP server on 127.0.0.1.
 */
public class NetworkingTest extends GameTestCase {
	private HttpServer server;
	private String url;
	/**
	 * Opened only in stopServer, so every /slow handler blocks until the test ends.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * One permit per /slow request that reaches the server, so a test knows a request is in flight
	 * before ending it.
	 */
	private final Semaphore arrived = new Semaphore(0);

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		// An empty body passes 0, which HttpServer takes as a chunked reply of unknown length;
		// close then ends it with no bytes.
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, read back into url. The cached pool keeps a
		// blocked /slow handler from stalling other paths.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/echo", exchange -> {
			exchange.getResponseHeaders().add("X-Reply", "Yes");
			reply(exchange, 201, (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " "
					+ new String(exchange.getRequestBody().readAllBytes())).getBytes());
		});
		server.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().add("Location", "/echo");
			reply(exchange, 307, new byte[0]);
		});
		server.createContext("/file", exchange -> {
			byte[] data = new byte[100000];
			Arrays.fill(data, (byte) 'x');
			reply(exchange, 200, data);
		});
		server.createContext("/slow", exchange -> {
			arrived.release();
			try {
				release.await();
			} catch (InterruptedException ignored) {
			}
			reply(exchange, 200, "late".getBytes());
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		lua("net = require('plugin.tpnnetworking') ended = {} function listener(e) if e.phase == 'ended' then"
				+ " ended[#ended + 1] = table.concat({tostring(e.isError), e.status, tostring(e.response), tostring(e.responseHeaders['x-reply'])}, ' ')"
				+ " else progress = e end end");
	}

	@After
	public void stopServer() {
		// Released before stopping so blocked /slow handlers return instead of holding their
		// threads.
		release.countDown();
		server.stop(0);
	}

	private String awaitEnded(int count) {
		await("#ended >= " + count);
		// Lua tables count from 1, so ended[count] is the count-th ended event.
		return (String) lua("return ended[" + count + "]");
	}

	@Test
	public void requestsSendHeadersAndBodiesAndFollowRedirects() {
		lua("net.request('" + url + "/echo', 'GET', listener, {headers = {['X-Game'] = 'love'}, body = 'ignored'})");
		// The GET's body is not sent, so the echo ends with an empty body, giving the double
		// space.
		assertEquals("false 201 GET love  Yes", awaitEnded(1));
		lua("net.request('" + url + "/moved', 'POST', listener, {headers = {['X-Game'] = 'love'}, body = 'score=10'})");
		// A 307 keeps the POST and its body, so the redirected request echoes score=10.
		assertEquals("false 201 POST love score=10 Yes", awaitEnded(2));
		lua("net.request('" + url + "/echo', 'PUT', listener)");
		// With no headers set, getFirst answers null for X-Game.
		assertEquals("false 201 PUT null  Yes", awaitEnded(3));
	}

	@Test
	public void downloadsGoToTheFileWithProgress() {
		File file = new File(activity.getCacheDir(), "download.bin");
		lua("net.request('" + url + "/file', 'GET', listener, {progress = 'download', response = {filename = '" + file + "'}})");
		// The response is nil because the body went to the file, and /file sets no X-Reply.
		assertEquals("false 200 nil nil", awaitEnded(1));
		assertEquals(100000, file.length());
		assertEquals("100000 100000", lua("return progress.bytesTransferred .. ' ' .. progress.bytesEstimated"));
		// A response table with no filename makes the request raise.
		assertEquals(false, lua("return pcall(net.request, '" + url + "/file', 'GET', listener, {response = {}})"));
	}

	@Test
	public void aClosedPortEndsInError() throws IOException {
		int port;
		// A port just bound and released is expected to have nothing listening, so the connect is
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		lua("net.request('http://127.0.0.1:" + port + "/', 'GET', listener)");
		// A failed request ends with status -1 and the exception as its response.
		assertTrue(awaitEnded(1).startsWith("true -1 java.net.ConnectException"));
	}

	/** A call cancelled while it reads ends with its socket closed. */
	private static final String CANCELLED = "true -1 java\\..*(Canceled|Socket closed) nil";

	@Test
	public void cancelAndTheActivityStopEndRunningRequests() {
		lua("id = net.request('" + url + "/slow', 'GET', listener)");
		arrived.acquireUninterruptibly();
		lua("net.cancel(id)");
		// The cancel runs while the handler is blocked, so the call ends mid-read.
		assertTrue(awaitEnded(1).matches(CANCELLED));
		lua("net.request('" + url + "/slow', 'GET', listener)");
		arrived.acquireUninterruptibly();
		// Pausing and stopping the activity ends the second in-flight request the same way.
		controller.pause().stop();
		assertTrue(awaitEnded(2).matches(CANCELLED));
	}
}
