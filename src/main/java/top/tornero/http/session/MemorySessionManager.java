package top.tornero.http.session;

/**
 * 内存 session 管理器
 *
 */
public class MemorySessionManager implements SessionManager {

}
