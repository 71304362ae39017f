package top.tornero.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import top.tornero.boot.router.SpringLambdaRouterManager;
import top.tornero.example.ExampleController;
import top.tornero.http.middleware.router.LambdaRouterGroup;

/**
 * 各项功能在测试应用上的表现
 *
 */
class FrameworkTest extends TorneRoTestBase {

    @Configuration
    @EnableAutoConfiguration
    static class LambdaApp {

        @Bean
        SpringLambdaRouterManager routerManager(ApplicationContext context) {
            return new SpringLambdaRouterManager(context);
        }

        @Bean
        LambdaRouterGroup users() {
            return new LambdaRouterGroup("/users") {{
                get("", ctx -> "all users");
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
    void lambdaGroupsAreServedInsteadOfAnnotatedRoutes() throws Exception {
        start(new Class<?>[]{LambdaApp.class, ExampleController.class});
        assertEquals("all users", send("GET", "/users", null).body());
        assertEquals("added ann", send("POST", "/users/add", "ann").body());
        assertEquals(404, send("GET", "/orders/fail", null).statusCode());
        assertEquals(404, send("GET", "/hello", null).statusCode());
    }

}
