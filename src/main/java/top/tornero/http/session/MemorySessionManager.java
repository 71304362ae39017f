/*
 * Keeps sessions in process memory, keyed by random UUID strings, using concurrent maps for both
 * the session table and each session's attributes.
 */
package top.tornero.http.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存 session 管理器
 *
 */
public class MemorySessionManager implements SessionManager {

    private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();

    @Override
    public Map<String, Object> getSession(String id) {
        // An unknown id gives null, which HttpContext treats as needing a new session.
        return sessions.get(id);
    }

    @Override
    public String createSession() {
        String id = UUID.randomUUID().toString();
        sessions.put(id, new ConcurrentHashMap<>());
        return id;
    }

}
