package top.tornero.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import io.netty.handler.codec.http.HttpResponseStatus;
import top.tornero.boot.anno.TurboController;
import top.tornero.boot.anno.TurboExceptionHandler;
import top.tornero.boot.config.TorneRoConfiguration;
import top.tornero.boot.container.MiddlewareContainer;

import top.tornero.boot.router.SpringLambdaRouterManager;
import top.tornero.commons.anno.RequestPath;
import top.tornero.example.ExampleController;
import top.tornero.http.context.HttpContext;
import top.tornero.http.middleware.interceptor.Interceptor;
import top.tornero.http.middleware.interceptor.InterceptorManager;
import top.tornero.http.processor.CorsProcessor;
import top.tornero.http.session.MemorySessionManager;
import top.tornero.http.session.SessionManager;
import top.tornero.http.middleware.router.LambdaRouterGroup;

/**
 * 各项功能在测试应用上的表现
 *
 */
class FrameworkTest extends TorneRoTestBase {

    @Configuration
    @EnableAutoConfiguration
    @Import({Routes.class, Handlers.class})
    static class App extends TorneRoConfiguration {

        @Override
        protected void registerMiddleware(MiddlewareContainer container) {
            container.register(ctx -> {
                ctx.getResponse().headers().add("X-Order", "1");
                return ctx.doNext();
            }).register(ctx -> {
                ctx.getResponse().headers().add("X-Order", "2");
                return ctx.doNext();
            });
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

    }

    @TurboExceptionHandler
    public static class Handlers {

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

    @Test
    void middlewaresRunInOrderAndInterceptorsGuardTheirPaths() throws Exception {
        start(new Class<?>[]{App.class});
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
        start(new Class<?>[]{App.class});
        String allow = "access-control-allow-origin";
        assertEquals("http://good", send("GET", "/fx/open", null, "Origin", "http://good").headers().firstValue(allow).get());
        var preflight = send("OPTIONS", "/fx/secure", null, "Origin", "http://good", "Access-Control-Request-Method", "GET");
        assertEquals(200, preflight.statusCode());
        assertEquals("http://good", preflight.headers().firstValue(allow).get());
        assertTrue(preflight.headers().allValues("X-Order").isEmpty());
        assertTrue(send("GET", "/fx/open", null, "Origin", "http://bad").headers().firstValue(allow).isEmpty());
    }

    @Test
    void exceptionsGoToTheClosestHandler() throws Exception {
        start(new Class<?>[]{App.class});
        assertEquals("argument bad", send("GET", "/fx/throw?arg", null).body());
        assertEquals("runtime", send("GET", "/fx/throw", null).body());
    }

    @Test
    void lambdaGroupsAreServedInsteadOfAnnotatedRoutes() throws Exception {
        start(new Class<?>[]{LambdaApp.class, ExampleController.class});
        assertEquals("all users", send("GET", "/users", null).body());
        assertEquals("added ann", send("POST", "/users/add", "ann").body());
        assertEquals(404, send("GET", "/orders/fail", null).statusCode());
        assertEquals(500, send("DELETE", "/orders/fail", null).statusCode());
        assertEquals(404, send("GET", "/hello", null).statusCode());
        String id = send("GET", "/users/me", null).body();
        assertNotNull(context.getBean(SessionManager.class).getSession(id));
    }

    @Test
    void sessionsAreFoundByTheirCookie() throws Exception {
        start(new Class<?>[]{App.class});
        var first = send("GET", "/fx/count", null);
        assertEquals("1", first.body());
        String cookie = first.headers().firstValue("Set-Cookie").get().split(";")[0];
        assertEquals("2", send("GET", "/fx/count", null, "Cookie", cookie).body());
        assertEquals("1", send("GET", "/fx/count", null, "Cookie", "TORNERO_SESSION=unknown").body());
    }

}
