package top.tornero.http.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * session, 按名称保存属性
 *
 */
public class HttpSession {

    private final String id;
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    public HttpSession(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

}
