/*
 * Boots the whole service on a random port and gives tests an HttpClient for REST calls plus Ws, a
 * listener that queues every complete text message. Before each test the im:* Redis keys are
 * deleted. After each test every connection opened through connect is closed, and the test waits
 * until Live holds no clients, so connections never carry over into the next test's counts.
 */
package bee.cloud.service.chat;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;

import com.fasterxml.jackson.databind.JsonNode;

import bee.cloud.service.chat.work.ImCache;
import bee.tool.Tool;

/** 启动整个服务（随机端口，Redis 见 spring.redis.port），提供 WebSocket 与 HTTP 客户端 */
@SpringBootTest(classes = WebSocketConfig.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class ChatTestBase {
	/**
	 * One client builds both the HTTP requests and the WebSocket connections for all tests.
	 */
	static final HttpClient HTTP = HttpClient.newHttpClient();
	private final List<Ws> opened = new ArrayList<>();
	@LocalServerPort
	int port;

	@BeforeEach
	void cleanRedis() {
		ImCache.cache().dels("im:*");
	}

	@AfterEach
	void closeAll() throws Exception {
		for (Ws ws : opened) {
			ws.close();
		}
		waitFor(() -> Live.clients().isEmpty());// 服务器处理完关闭
	}

	/** 连接并读掉欢迎语 */
	Ws connect(String userId, String clientId) throws Exception {
		Ws ws = new Ws();
		// The user id travels in the path and client_id in the query; the handshake must finish
		// within five seconds.
		HTTP.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + port + "/ws/" + userId + "?client_id=" + clientId), ws).get(5, TimeUnit.SECONDS);
		opened.add(ws);
		// The greeting is consumed here, so next() in tests returns the frames that follow it.
		ws.welcome = ws.next();
		return ws;
	}

	/** 等服务器处理完（最多5秒） */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 50 times, 100 ms apart, then asserts the condition once more so that a
		// timeout fails the test.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** 以 user_id 请求头调用 REST，返回 JSON */
	JsonNode call(String method, String path, String userId, String form) throws Exception {
		// The caller is identified by the user_id header, and the form is sent as the body for
		// every method, GET included.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).header("user_id", userId)
				.header("Content-Type", "application/x-www-form-urlencoded").method(method, HttpRequest.BodyPublishers.ofString(form)).build();
		return Tool.Json.readTree(HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body());
	}

	static class Ws implements WebSocket.Listener {
		final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
		final CountDownLatch closed = new CountDownLatch(1);
		/**
		 * Collects the fragments of one message until the last one arrives.
		 */
		private final StringBuilder part = new StringBuilder();
		WebSocket socket;
		String welcome;

		@Override
		public void onOpen(WebSocket webSocket) {
			socket = webSocket;
			// Demand is requested for all messages at once; without it the JDK client stops
			// delivering.
			webSocket.request(Long.MAX_VALUE);
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			part.append(data);
			if (last) {
				texts.add(part.toString());
				part.setLength(0);
			}
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			// Released by a close from either side, such as when the server kicks a duplicate
			// client.
			closed.countDown();
			return null;
		}

		void send(String text) {
			// join waits until the frame is sent, so successive sends keep their order.
			socket.sendText(text, true).join();
		}

		void send(byte[] bytes) {
			socket.sendBinary(ByteBuffer.wrap(bytes), true).join();
		}

		String next() throws InterruptedException {
			String text = texts.poll(5, TimeUnit.SECONDS);
			assertNotNull(text, "没有收到消息");
			return text;
		}

		JsonNode nextJson() throws InterruptedException {
			return Tool.Json.readTree(next());
		}

		void nothing() throws InterruptedException {
			assertNull(texts.poll(500, TimeUnit.MILLISECONDS));
		}

		void close() throws Exception {
			// Sending a close is skipped when output is already closed, but the method still waits
			// for the close to arrive.
			if (!socket.isOutputClosed()) {
				socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS);
			}
			closed.await(5, TimeUnit.SECONDS);
		}
	}
}
