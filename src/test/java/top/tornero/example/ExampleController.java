/*
 * Serves two routes under /hello: a greeting from the name query parameter, and a POST returning
 * the user one year older.
 */
package top.tornero.example;

import java.util.List;

import top.tornero.boot.anno.TurboController;
import top.tornero.commons.anno.RequestPath;
import top.tornero.http.context.HttpContext;

/**
 * 示例控制器
 *
 */
@TurboController
@RequestPath("/hello")
public class ExampleController {

    @RequestPath
    public String hello(HttpContext ctx) {
        // Uses the first name value only; without one it greets "world".
        return "hello " + ctx.getQueryParams().getOrDefault("name", List.of("world")).get(0);
    }

    @RequestPath(value = "/user", method = "POST")
    public User user(User user) {
        return new User(user.name(), user.age() + 1);
    }

    public record User(String name, int age) {
    }

}
