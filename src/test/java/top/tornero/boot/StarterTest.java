package top.tornero.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import top.tornero.example.ExampleApplication;

class StarterTest extends TorneRoTestBase {

    @Test
    void servesAnnotatedRoutesAndFreesThePortOnClose() throws Exception {
        start(new Class<?>[]{ExampleApplication.class}, "--tornero.max-content-length=64");
        assertEquals("hello ann", send("GET", "/hello?name=ann", null).body());
        var post = send("POST", "/hello/user", "{\"name\":\"ann\",\"age\":3}");
        assertEquals("{\"name\":\"ann\",\"age\":4}", post.body());
        assertEquals("application/json", post.headers().firstValue("content-type").orElse(""));
        assertEquals(404, send("GET", "/hello/none", null).statusCode());
        assertEquals(404, send("POST", "/hello", null).statusCode());
        assertEquals(413, send("POST", "/hello/user", "x".repeat(100)).statusCode());
        context.close();
        new ServerSocket(port, 0, InetAddress.getLoopbackAddress()).close();
    }

}
