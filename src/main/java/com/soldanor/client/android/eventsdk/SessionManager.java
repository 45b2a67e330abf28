package com.soldanor.client.android.eventsdk;

import android.util.Log;

import java.util.UUID;

/**
 * Class to manage sessionId
 */
final class SessionManager {
    private static final boolean logEnabled = Log.isLoggable("SessionManager", Log.DEBUG);

    // timeout interval in milliseconds
    private final long m_timeoutMs;
    private String m_sessionId;
    private long m_lastCloseTime;
    private int m_openCount;


    /**
     * Gets the currently active session identifier.
     *
     * @return the currently active session identifier; null if no session is open
     */
    String getSessionId() {
        if (0 == m_openCount) {
            return null;
        }

        return m_sessionId;
    }


    /**
     * Constructor which specifies a session timeout interval of 10 seconds.
     */
    SessionManager() {
        this(10);
    }


    /**
     * Constructor which specifies the session timeout interval in seconds.
     * <p>
     * For example, setting the timeout interval to 300 will cause sessions to
     * timeout after being closed for 5 minutes.
     *
     * @param timeoutSeconds specifies length of the session timeout interval
     *                       in seconds
     */
    SessionManager(int timeoutSeconds) {
        // Integer multiplication happens before widening to long, so timeoutSeconds above about
        // 2.1 million overflows; for example, 300 gives 300000 ms.
        m_timeoutMs = timeoutSeconds * 1000;
    }


    /**
     * Sets a unique session identifier upon open which represents the new
     * session.
     * <p>
     * Session open operations nest. The session is kept open
     * until a matching number of close operations have been performed. It is
     * the responsibility of the caller to make sure each open call is
     * eventually followed by a close call.
     *
     * @throws IllegalStateException if there are more open calls than max
     *                               integer
     */
    synchronized void open() throws IllegalStateException {
        if (logEnabled) {
            Log.d("SessionManager", "+++open m_sessionId: " + m_sessionId);
        }

        // Checked before incrementing so m_openCount can never wrap to a negative value.
        if (m_openCount < Integer.MAX_VALUE) {
            // A new id is generated only on the outermost open; reopening within the timeout of
            // the last close keeps the previous id. For example, with 10s, an open 8s after close
            // reuses it and one 12s after close does not.
            if (0 == m_openCount && (null == m_sessionId || m_lastCloseTime + m_timeoutMs < System.currentTimeMillis())) {
                // either one of:
                // 1) first time open
                // 2) the timeout has elapsed since the last close
                // generate new session id
                m_sessionId = UUID.randomUUID().toString();
            }
            m_openCount++;
            if (logEnabled) {
                Log.d("SessionManager", "---open m_sessionId: " + m_sessionId);
            }
        } else {
            throw new IllegalStateException("open count exceeds Integer.MAX_VALUE");
        }
    }


    /**
     * Close a previously opened session.
     * <p>
     * Session open operations nest. The session is kept open
     * until a matching number of close operations have been performed. It is
     * the responsibility of the caller to make sure each open call is
     * eventually followed by a close call.
     */
    synchronized void close() {
        if (m_openCount > 0) {
            m_openCount--;
            // The close time is recorded only when the last nested open is closed, and the timeout
            // is measured from it.
            if (0 == m_openCount) {
                m_lastCloseTime = System.currentTimeMillis();
                if (EventAPI.isAutomaticFlushing()) {
                    // The flush runs while this object's monitor is still held, because close() is
                    // synchronized.
                    EventAPI.flush(EventAPI.FlushReason.LAST_SCLOSE);
                }
            }
        } else {
            // Unmatched closes are only logged; the count never goes below zero.
            Log.w("SessionManager", "close called without matching open");
        }
    }

}
