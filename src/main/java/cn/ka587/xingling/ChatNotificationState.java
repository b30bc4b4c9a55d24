/*
 * Process-wide flags recording whether the app is in the foreground and which persona chat is
 * open; isActiveChat is true only when both hold, comparing trimmed ids with null treated as
 * empty.
 */
package cn.ka587.xingling;

final class ChatNotificationState {
    /**
     * Volatile so a write from one thread is seen by readers on other threads.
     */
    private static volatile String activePersonaId = "";
    private static volatile boolean foreground;

    private ChatNotificationState() {
    }

    static void setForeground(boolean value) {
        foreground = value;
    }

    static void setActivePersona(String personaId) {
        activePersonaId = personaId == null ? "" : personaId.trim();
    }

    static boolean isActiveChat(String personaId) {
        return foreground
                && activePersonaId.equals(personaId == null ? "" : personaId.trim());
    }
}
