package top.tornero.boot;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 测试基类: 在空闲的回环端口上启动应用, 发送请求, 测试后关闭
 *
 */
abstract class TorneRoTestBase {

    static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    ConfigurableApplicationContext context;
    int port;

    ConfigurableApplicationContext start(Class<?>[] sources, String... args) throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        context = new SpringApplicationBuilder(sources).run(Stream.concat(Stream.of(args),
                Stream.of("--tornero.port=" + port)).toArray(String[]::new));
        return context;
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

}
