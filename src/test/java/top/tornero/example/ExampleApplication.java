/*
 * Spring Boot entry point for the example package; tests start it to serve ExampleController's
 * /hello routes.
 */
package top.tornero.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用
 *
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

}
