package top.tornero.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpResponseStatus;
import top.tornero.boot.anno.TurboController;
import top.tornero.boot.anno.TurboExceptionHandler;
import top.tornero.boot.config.TorneRoConfiguration;
import top.tornero.boot.container.ListenerContainer;
import top.tornero.boot.container.MiddlewareContainer;
import top.tornero.boot.container.NettyHandlerContainer;
import top.tornero.boot.router.SpringLambdaRouterManager;
import top.tornero.commons.anno.RequestPath;
import top.tornero.example.ExampleApplication;
import top.tornero.core.listener.TorneRoListener;
import top.tornero.example.ExampleController;
import top.tornero.http.context.HttpContext;
import top.tornero.http.middleware.interceptor.Interceptor;
import top.tornero.http.middleware.interceptor.InterceptorManager;
import top.tornero.http.middleware.router.LambdaRouterGroup;
import top.tornero.http.processor.CorsProcessor;
import top.tornero.http.session.MemorySessionManager;
import top.tornero.http.session.SessionManager;

/**
 * 在空闲的回环端口上启动测试应用, 通过 HTTP 检查各项功能
 *
 */
class TorneRoTest {

    static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    ConfigurableApplicationContext context;
    int port;

    /**
     * 共用的测试应用, 同时是异常处理器
     */
    @Configuration
    @EnableAutoConfiguration
    @TurboExceptionHandler
    @Import(Routes.class)
    public static class App extends TorneRoConfiguration {

        @Override
        protected void registerMiddleware(MiddlewareContainer container) {
            container.register(ctx -> order(ctx, "1")).register(ctx -> order(ctx, "2"));
        }

        @Override
        public void cors(CorsProcessor.Config config) {
            config.setAllowedOrigins(List.of("http://good"));
        }

        @Override
        protected boolean openInterceptorManager() {
            return true;
        }

        @Override
        protected void registerInterceptor(InterceptorManager manager) {
            manager.addInterceptor("/fx/secure.*", new Interceptor() {
                @Override
                public boolean preHandle(HttpContext ctx) {
                    if (ctx.getRequest().headers().contains("X-Token")) {
                        return true;
                    }
                    ctx.getResponse().setStatus(HttpResponseStatus.FORBIDDEN);
                    return false;
                }

                @Override
                public Object postHandle(HttpContext ctx, Object result) {
                    return result + " checked";
                }
            });
        }

        @Override
        protected void registerListener(ListenerContainer container) {
            container.addListener(new TorneRoListener() {
                @Override
                public void beforeServerStart() {
                    EVENTS.add("before");
                }

                @Override
                public void afterServerStart() {
                    EVENTS.add("after");
                }
            });
        }

        @Override
        protected void registerNettyHandler(NettyHandlerContainer container) {
            container.addHandlerBeforeTorneRo(() -> new ChannelInboundHandlerAdapter() {
                @Override
                public void channelRead(ChannelHandlerContext ctx, Object msg) {
                    EVENTS.add("request");
                    ctx.fireChannelRead(msg);
                }
            }).addHandlerAfterTorneRo(() -> new ChannelOutboundHandlerAdapter() {
                @Override
                public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                    if (msg instanceof io.netty.handler.codec.http.HttpResponse response) {
                        response.headers().set("X-Back", "yes");
                    }
                    ctx.write(msg, promise);
                }
            });
        }

        static Object order(HttpContext ctx, String name) throws Exception {
            ctx.getResponse().headers().add("X-Order", name);
            return ctx.doNext();
        }

        public String illegalArgument(IllegalArgumentException e) {
            return "argument " + e.getMessage();
        }

        public String runtime(RuntimeException e) {
            return "runtime";
        }

    }

    @TurboController
    @RequestPath("/fx")
    public static class Routes {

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
            throw ctx.getQueryParams().containsKey("arg") ? new IllegalArgumentException("bad") : new IllegalStateException();
        }

        @RequestPath("/count")
        public Integer count(HttpContext ctx) {
            Integer count = (Integer) ctx.getSession().getAttribute("count");
            count = count == null ? 1 : count + 1;
            ctx.getSession().setAttribute("count", count);
            return count;
        }

    }

    @Configuration
    @EnableAutoConfiguration
    @Import(ExampleController.class)
    static class LambdaApp {

        @Bean
        SpringLambdaRouterManager routerManager(ApplicationContext context) {
            return new SpringLambdaRouterManager(context);
        }

        @Bean
        MemorySessionManager ownSessionManager() {
            return new MemorySessionManager();
        }

        @Bean
        LambdaRouterGroup users() {
            return new LambdaRouterGroup("/users") {{
                get("", ctx -> "all users");
                get("/me", ctx -> ctx.getSession().getId());
                post("/add", ctx -> "added " + ctx.getRequest().content().toString(StandardCharsets.UTF_8));
            }};
        }

        @Bean
        LambdaRouterGroup orders() {
            return new LambdaRouterGroup("/orders") {{
                delete("/fail", ctx -> {
                    throw new IllegalStateException();
                });
            }};
        }

    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    void start(Class<?> source, String... args) throws Exception {
        port = freePort();
        context = new SpringApplicationBuilder(source)
                .run(Stream.concat(Stream.of(args), Stream.of("--tornero.port=" + port)).toArray(String[]::new));
    }

    HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @AfterEach
    void close() {
        if (context != null) {
            context.close();
        }
    }

    @Test
    void servesAnnotatedRoutesAndFreesThePortOnClose() throws Exception {
        start(ExampleApplication.class, "--tornero.max-content-length=64");
        assertEquals("hello ann", send("GET", "/hello?name=ann", null).body());
        var post = send("POST", "/hello/user", "{\"name\":\"ann\",\"age\":3}");
        assertEquals("{\"name\":\"ann\",\"age\":4}", post.body());
        assertEquals("application/json", post.headers().firstValue("content-type").get());
        assertEquals(404, send("GET", "/hello/none", null).statusCode());
        assertEquals(404, send("POST", "/hello", null).statusCode());
        assertEquals(413, send("POST", "/hello/user", "x".repeat(100)).statusCode());
        context.close();
        new ServerSocket(port, 0, InetAddress.getLoopbackAddress()).close();
    }

    @Test
    void lambdaGroupsAreServedInsteadOfAnnotatedRoutes() throws Exception {
        start(LambdaApp.class);
        assertEquals("all users", send("GET", "/users", null).body());
        assertEquals("added ann", send("POST", "/users/add", "ann").body());
        assertEquals(404, send("GET", "/orders/fail", null).statusCode());
        assertEquals(500, send("DELETE", "/orders/fail", null).statusCode());
        assertEquals(404, send("GET", "/hello", null).statusCode());
        String id = send("GET", "/users/me", null).body();
        assertNotNull(context.getBean(SessionManager.class).getSession(id));
    }

    @Test
    void middlewaresRunInOrderAndInterceptorsGuardTheirPaths() throws Exception {
        start(App.class);
        var open = send("GET", "/fx/open", null);
        assertEquals("open", open.body());
        assertEquals(List.of("1", "2"), open.headers().allValues("X-Order"));
        var refused = send("GET", "/fx/secure", null);
        assertEquals(403, refused.statusCode());
        assertEquals("", refused.body());
        assertEquals(List.of("1", "2"), refused.headers().allValues("X-Order"));
        assertEquals("secret checked", send("GET", "/fx/secure", null, "X-Token", "t").body());
    }

    @Test
    void corsHeadersGoToAllowedOriginsAndPreflightsStopEarly() throws Exception {
        start(App.class);
        String allow = "access-control-allow-origin";
        assertEquals("http://good", send("GET", "/fx/open", null, "Origin", "http://good").headers().firstValue(allow).get());
        var preflight = send("OPTIONS", "/fx/secure", null, "Origin", "http://good", "Access-Control-Request-Method", "GET");
        assertEquals(200, preflight.statusCode());
        assertEquals("http://good", preflight.headers().firstValue(allow).get());
        assertTrue(preflight.headers().allValues("X-Order").isEmpty());
        assertTrue(send("GET", "/fx/open", null, "Origin", "http://bad").headers().firstValue(allow).isEmpty());
    }

    @Test
    void sessionsAreFoundByTheirCookie() throws Exception {
        start(App.class);
        var first = send("GET", "/fx/count", null);
        assertEquals("1", first.body());
        String cookie = first.headers().firstValue("Set-Cookie").get().split(";")[0];
        assertEquals("2", send("GET", "/fx/count", null, "Cookie", cookie).body());
        assertEquals("1", send("GET", "/fx/count", null, "Cookie", "TORNERO_SESSION=unknown").body());
    }

    @Test
    void listenersAndNettyHandlersAreCalled() throws Exception {
        EVENTS.clear();
        start(App.class);
        assertEquals("yes", send("GET", "/fx/open", null).headers().firstValue("X-Back").get());
        assertEquals(List.of("before", "after", "request"), EVENTS);
    }

    @Test
    void exceptionsGoToTheClosestHandler() throws Exception {
        start(App.class);
        assertEquals("argument bad", send("GET", "/fx/throw?arg", null).body());
        assertEquals("runtime", send("GET", "/fx/throw", null).body());
    }

}
