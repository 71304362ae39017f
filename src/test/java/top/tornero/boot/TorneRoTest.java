/*
 * Runs the framework end to end. Each test boots a Spring context from a small configuration class
 * on a free loopback port, waits until the starter reports it is running, then talks to it over
 * real HTTP or WebSocket through one shared JDK client. App acts at once as controller, exception
 * handler, listener and middleware, interceptor, CORS and Netty configurer. The other nested
 * classes combine it through imports into each scenario, including ones whose startup must fail.
 * EVENTS is static so callbacks on server threads can be checked by the test, and the @AfterEach
 * hook closes whatever context a test left open.
 */
package top.tornero.boot;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.NestedExceptionUtils;

import com.sun.net.httpserver.HttpServer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpResponseStatus;
import top.tornero.boot.anno.TorneRoSocket;
import top.tornero.boot.anno.TurboController;
import top.tornero.boot.anno.TurboExceptionHandler;
import top.tornero.boot.config.TorneRoConfiguration;
import top.tornero.boot.container.ListenerContainer;
import top.tornero.boot.container.MiddlewareContainer;
import top.tornero.boot.container.NettyHandlerContainer;
import top.tornero.boot.router.SpringLambdaRouterManager;
import top.tornero.boot.starter.TorneRoStarter;
import top.tornero.commons.anno.RequestPath;
import top.tornero.commons.exception.TorneRoSocketException;
import top.tornero.commons.exception.TurboGatewayException;
import top.tornero.core.listener.TorneRoListener;
import top.tornero.example.ExampleApplication;
import top.tornero.example.ExampleController;
import top.tornero.gateway.Gateway;
import top.tornero.http.context.HttpContext;
import top.tornero.http.middleware.interceptor.InterceptorManager;
import top.tornero.http.middleware.router.LambdaRouterGroup;
import top.tornero.http.processor.CorsProcessor;
import top.tornero.websocket.WebSocketHandler;
import top.tornero.websocket.WebSocketSession;

class TorneRoTest {

    /**
     * Pinned to HTTP/1.1 so plain-http requests go out without the HTTP/2 upgrade attempt the JDK
     * client makes by default; the same client also opens the WebSocket connections.
     */
    static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * Thread-safe because server threads append while the test thread reads; it outlives each
     * test, so a test that checks it must clear it first.
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    /**
     * Set by start for the current test and closed again by close after it.
     */
    ConfigurableApplicationContext context;
    int port;

    // 共用的测试应用, 同时是控制器、异常处理器和监听器
    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    @TurboController
    @TurboExceptionHandler
    @RequestPath("/fx")
    public static class App extends TorneRoConfiguration implements TorneRoListener {

        @Override
        protected void registerMiddleware(MiddlewareContainer container) {
            // Registration order is run order: each middleware adds its header before calling
            // doNext, so a response through both carries X-Order "1" then "2".
            container.register(ctx -> order(ctx, "1")).register(ctx -> order(ctx, "2"));
        }

        /**
         * Returns whatever the rest of the chain returns, so the route's value reaches the
         * response unchanged.
         */
        static Object order(HttpContext ctx, String name) throws Exception {
            ctx.getResponse().headers().add("X-Order", name);
            return ctx.doNext();
        }

        @Override
        protected boolean openInterceptorManager() {
            // Turned on so the interceptor registered below takes effect; the 403 check in the
            // middleware test depends on it.
            return true;
        }

        @Override
        protected void registerInterceptor(InterceptorManager manager) {
            // Returning false ends the request with the 403 already set and an empty body;
            // returning true lets it reach the secure route.
            manager.addInterceptor("/fx/secure", ctx -> {
                if (ctx.getRequest().headers().contains("X-Token")) {
                    return true;
                }
                ctx.getResponse().setStatus(HttpResponseStatus.FORBIDDEN);
                return false;
            });
        }

        @Override
        public void cors(CorsProcessor.Config config) {
            config.allowedOrigins = List.of("http://good");
        }

        @Override
        protected void registerListener(ListenerContainer container) {
            // Registers App itself, so its two start callbacks write "before" and "after" into
            // EVENTS.
            container.addListener(this);
        }

        @Override
        public void beforeServerStart() {
            EVENTS.add("before");
        }

        @Override
        public void afterServerStart() {
            EVENTS.add("after");
        }

        @Override
        protected void registerNettyHandler(NettyHandlerContainer container) {
            // Each supplier call builds a new handler. The inbound one records "request" and must
            // forward the message, or the request would never reach the framework.
            container.addHandlerBeforeTorneRo(() -> new ChannelInboundHandlerAdapter() {
                @Override
                public void channelRead(ChannelHandlerContext ctx, Object msg) {
                    EVENTS.add("request");
                    ctx.fireChannelRead(msg);
                }
            }).addHandlerAfterTorneRo(() -> new ChannelOutboundHandlerAdapter() {
                @Override
                public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                    // Only the response head is an HttpResponse, so other written messages pass
                    // untouched; ctx.write must still be called or nothing is sent.
                    if (msg instanceof io.netty.handler.codec.http.HttpResponse response) {
                        response.headers().set("X-Back", "yes");
                    }
                    ctx.write(msg, promise);
                }
            });
        }

        @RequestPath("/secure")
        public String secure(HttpContext ctx) {
            return "secret";
        }

        @RequestPath("/open")
        public String open(HttpContext ctx) {
            return "open";
        }

        @RequestPath("/throw")
        public String fail(HttpContext ctx) {
            // "?arg" counts even without a value and gives an IllegalArgumentException with
            // message "bad"; otherwise an IllegalStateException with no message is thrown.
            throw ctx.getQueryParams().containsKey("arg") ? new IllegalArgumentException("bad") : new IllegalStateException();
        }

        @RequestPath("/count")
        public Object count(HttpContext ctx) {
            // merge stores 1 when the key is absent and otherwise stores the old value plus one,
            // returning the new count: first request 1, same cookie again 2.
            return ctx.getSession().merge("count", 1, (a, b) -> (Integer) a + 1);
        }

        /**
         * Chosen by parameter type: for IllegalArgumentException it is closer than runtime below,
         * so the test expects "argument bad".
         */
        public String illegalArgument(IllegalArgumentException e) {
            return "argument " + e.getMessage();
        }

        @Cacheable("c")
        public String runtime(RuntimeException e) {
            return "runtime";
        }

    }

    /**
     * Imports ExampleController, yet with the lambda router manager bean present the test expects
     * /hello to give 404 while the lambda groups answer.
     */
    @EnableAutoConfiguration
    @Import(ExampleController.class)
    static class LambdaApp {

        @Bean
        SpringLambdaRouterManager routerManager(ApplicationContext context) {
            return new SpringLambdaRouterManager(context);
        }

        @Bean
        LambdaRouterGroup users() {
            // Double-brace anonymous subclass: the instance initializer registers routes while the
            // group is built, and "" maps the group root /users.
            return new LambdaRouterGroup("/users") {{
                get("", ctx -> "all users");
            }};
        }

        @Bean
        LambdaRouterGroup orders() {
            return new LambdaRouterGroup("/orders") {{
                // No exception handler exists in this app, so the test expects this throw to come
                // back as 500.
                post("/fail", ctx -> {
                    throw new IllegalStateException();
                });
            }};
        }

    }

    /**
     * The pattern covers /ws/chat, the path the test connects to; importing App keeps the HTTP
     * routes up next to the socket.
     */
    @TorneRoSocket(path = "/ws/.*")
    @Import(App.class)
    static class Echo implements WebSocketHandler {

        @Override
        @Cacheable("c")
        public void onMessage(WebSocketSession session, String message) {
            // Sends one reply per text message, prefixed with "echo ".
            session.sendText("echo " + message);
        }

    }

    /**
     * Same echo behaviour with useForkJoin set; the WebSocket test expects identical replies.
     */
    @TorneRoSocket(useForkJoin = true)
    static class ForkJoinEcho extends Echo {
    }

    // 缓存代理包装的处理器与控制器
    @EnableCaching
    @Import(Echo.class)
    static class Proxied {
    }

    /**
     * Two socket handlers in one context; startup is expected to fail with TorneRoSocketException.
     */
    @Import({Echo.class, ForkJoinEcho.class})
    static class TwoSockets {
    }

    /**
     * Annotated as a socket but not a WebSocketHandler, so startup is expected to fail with
     * TorneRoSocketException.
     */
    @TorneRoSocket
    @Import(App.class)
    static class NotHandler {
    }

    @Import(App.class)
    static class Proxy {

        @Bean
        Gateway gateway(@Value("${upstream}") String upstream, @Value("${closed}") String closed) {
            // Both URLs come from command-line properties: /up forwards to the live test server,
            // /down to a port nobody listens on.
            return new Gateway().addNode("/up", upstream).addNode("/down", closed);
        }

    }

    @Import(Proxy.class)
    static class TwoGateways {

        /**
         * A second Gateway next to the one from Proxy; startup is expected to fail with
         * TurboGatewayException.
         */
        @Bean
        Gateway second() {
            return new Gateway();
        }

    }

    static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port; the socket closes on return, so the port is free
        // for the server to bind.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    void start(Class<?> source, String... args) throws Exception {
        port = freePort();
        // Appends --tornero.port after the caller's arguments so the server binds the chosen port.
        context = new SpringApplicationBuilder(source)
                .run(Stream.concat(Stream.of(args), Stream.of("--tornero.port=" + port)).toArray(String[]::new));
        // Polls every 10 ms until the starter reports running, so no request goes out before the
        // server listens.
        while (!context.getBean(TorneRoStarter.class).isRunning()) {
            Thread.sleep(10);
        }
    }

    Throwable startFailure(Class<?> source, String... args) {
        // Startup errors arrive wrapped; the most specific cause is the root, so tests can assert
        // the framework's own exception type.
        return NestedExceptionUtils.getMostSpecificCause(assertThrows(Exception.class, () -> start(source, args)));
    }

    HttpResponse<String> get(String path, String... headers) throws Exception {
        return send("GET", path, "", headers);
    }

    HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body));
        // headers() takes name/value pairs and rejects an empty array, so it is called only when
        // some are given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @AfterEach
    void close() {
        // Null when no start ever assigned a context in this test.
        if (context != null) {
            context.close();
        }
    }

    @Test
    void servesAnnotatedRoutesAndFreesThePortOnClose() throws Exception {
        // With a 64-byte limit, the 100-byte body below must be rejected with 413.
        start(ExampleApplication.class, "--tornero.max-content-length=64");
        assertEquals("hello ann", get("/hello?name=ann").body());
        // The controller returns the posted user one year older: age 3 comes back as 4.
        var post = send("POST", "/hello/user", "{\"name\":\"ann\",\"age\":3}");
        assertEquals("{\"name\":\"ann\",\"age\":4}", post.body());
        // Empty body: the user is bound from the query instead, so age 5 comes back as 6.
        assertEquals("{\"name\":\"bo\",\"age\":6}", send("POST", "/hello/user?name=bo&age=5", "").body());
        assertEquals(404, get("/hello/none").statusCode());
        assertEquals(413, send("POST", "/hello/user", "x".repeat(100)).statusCode());
        context.close();
        // Binding the same port again must succeed after close; if the server still held it, this
        // constructor would throw.
        new ServerSocket(port, 0, InetAddress.getLoopbackAddress()).close();
    }

    @Test
    void lambdaGroupsAreServedInsteadOfAnnotatedRoutes() throws Exception {
        start(LambdaApp.class);
        assertEquals("all users", get("/users").body());
        assertEquals(500, send("POST", "/orders/fail", "").statusCode());
        assertEquals(404, get("/hello").statusCode());
    }

    @Test
    void middlewaresRunInOrderAndInterceptorsGuardTheirPaths() throws Exception {
        start(App.class);
        var open = get("/fx/open");
        assertEquals("open", open.body());
        assertEquals(List.of("1", "2"), open.headers().allValues("X-Order"));
        var refused = get("/fx/secure");
        assertEquals(403, refused.statusCode());
        // Empty body shows the interceptor stopped the request before the route produced output.
        assertEquals("", refused.body());
        assertEquals("secret", get("/fx/secure", "X-Token", "t").body());
    }

    @Test
    void corsHeadersGoToAllowedOriginsAndPreflightsStopEarly() throws Exception {
        start(App.class);
        String allow = "access-control-allow-origin";
        assertEquals("http://good", get("/fx/open", "Origin", "http://good").headers().firstValue(allow).get());
        // Preflight to the guarded path without a token: the allow-origin header must be present
        // and X-Order absent, so it is answered before the middlewares run.
        var preflight = send("OPTIONS", "/fx/secure", "", "Origin", "http://good", "Access-Control-Request-Method", "GET");
        assertEquals("http://good", preflight.headers().firstValue(allow).get());
        assertTrue(preflight.headers().allValues("X-Order").isEmpty());
        assertTrue(get("/fx/open", "Origin", "http://bad").headers().firstValue(allow).isEmpty());
    }

    @Test
    void sessionsAreFoundByTheirCookie() throws Exception {
        start(App.class);
        var first = get("/fx/count");
        assertEquals("1", first.body());
        // Keeps only the name=value part before the first ';' to send back as the Cookie header.
        String cookie = first.headers().firstValue("Set-Cookie").get().split(";")[0];
        assertEquals("2", get("/fx/count", "Cookie", cookie).body());
        // An unknown session id yields a fresh session, so the count starts again at 1.
        assertEquals("1", get("/fx/count", "Cookie", "TORNERO_SESSION=unknown").body());
    }

    @Test
    void exceptionsGoToTheClosestHandler() throws Exception {
        start(App.class);
        assertEquals("argument bad", get("/fx/throw?arg").body());
        assertEquals("runtime", get("/fx/throw").body());
    }

    @Test
    void listenersAndNettyHandlersAreCalled() throws Exception {
        // Cleared because the static list still holds entries from earlier tests.
        EVENTS.clear();
        start(App.class);
        assertEquals("yes", get("/fx/open").headers().firstValue("X-Back").get());
        // Exact equality: both start callbacks at startup, then exactly one "request" for the
        // single GET.
        assertEquals(List.of("before", "after", "request"), EVENTS);
    }

    @Test
    void webSocketHandlerEchoesOnItsPath() throws Exception {
        // Each setup starts and closes its own context, so every iteration gets a fresh port and
        // server.
        for (Class<?> echo : List.of(Echo.class, ForkJoinEcho.class, Proxied.class)) {
            start(echo);
            var replies = new LinkedBlockingQueue<String>();
            WebSocket socket = CLIENT.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/ws/chat"),
                    new WebSocket.Listener() {
                        @Override
                        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                            replies.add(data.toString());
                            // Asks for the next message; without it the client would stop
                            // delivering after the first reply.
                            webSocket.request(1);
                            return null;
                        }
                    }).join();
            socket.sendText("a", true).join();
            socket.sendText("b", true).join();
            // Compared as sets so the two replies may arrive in either order.
            assertEquals(Set.of("echo a", "echo b"), Set.of(replies.poll(5, TimeUnit.SECONDS), replies.poll(5, TimeUnit.SECONDS)));
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
            // Plain HTTP must still be served on the same port as the WebSocket.
            assertEquals("open", get("/fx/open").body());
            // Closed here so the next iteration can start cleanly.
            context.close();
        }
        assertInstanceOf(TorneRoSocketException.class, startFailure(TwoSockets.class));
        assertInstanceOf(TorneRoSocketException.class, startFailure(NotHandler.class));
    }

    @Test
    void gatewayForwardsMatchingPaths() throws Exception {
        HttpServer upstream = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Echoes method, URI and body with status 201 and its own content type, so each can be
        // checked after forwarding; length 0 means the body is sent chunked.
        upstream.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/echo");
            exchange.sendResponseHeaders(201, 0);
            exchange.getResponseBody().write((exchange.getRequestMethod() + " " + exchange.getRequestURI() + " ").getBytes());
            exchange.getRequestBody().transferTo(exchange.getResponseBody());
            exchange.close();
        });
        upstream.start();
        // closed gets a port freePort has just released, so nothing listens there and the test
        // expects 502 for /down.
        String[] args = {"--upstream=http://127.0.0.1:" + upstream.getAddress().getPort(), "--closed=http://127.0.0.1:" + freePort()};
        try {
            start(Proxy.class, args);
            var forwarded = get("/up/a?x=1");
            // The forwarded request keeps the /up prefix and the query string unchanged.
            assertEquals("GET /up/a?x=1 ", forwarded.body());
            assertEquals(201, forwarded.statusCode());
            assertEquals("text/echo", forwarded.headers().firstValue("content-type").get());
            assertEquals("POST /up/b hi", send("POST", "/up/b", "hi").body());
            assertEquals(502, get("/down").statusCode());
        } finally {
            // Stops the upstream even when an assertion fails.
            upstream.stop(0);
        }
        // Reuses args because TwoGateways imports Proxy, whose gateway needs both properties.
        assertInstanceOf(TurboGatewayException.class, startFailure(TwoGateways.class, args));
    }

}
