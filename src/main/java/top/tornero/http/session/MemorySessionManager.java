package top.tornero.http.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存 session 管理器
 *
 */
public class MemorySessionManager implements SessionManager {

    private final Map<String, HttpSession> sessions = new ConcurrentHashMap<>();

    @Override
    public HttpSession getSession(String id) {
        return sessions.get(id);
    }

    @Override
    public HttpSession createSession() {
        HttpSession session = new HttpSession(UUID.randomUUID().toString());
        sessions.put(session.getId(), session);
        return session;
    }

}
