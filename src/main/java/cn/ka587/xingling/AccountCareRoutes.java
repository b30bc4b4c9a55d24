/*
 * Tells whether an endpoint is one of three account routes, accepting a route exactly or followed
 * by a query string.
 */
package cn.ka587.xingling;

final class AccountCareRoutes {
    private AccountCareRoutes() {}

    static boolean usesAccountGateway(String endpoint) {
        return matches(endpoint, "/api/native/checkin")
                || matches(endpoint, "/checkin/personas")
                || matches(endpoint, "/api/native/profile/birthday");
    }

    /**
     * A null endpoint never matches. "/api/native/checkin?day=1" matches, but
     * "/api/native/checkins" does not, because the next character must be '?'.
     */
    private static boolean matches(String endpoint, String route) {
        return endpoint != null && (endpoint.equals(route)
                || endpoint.length() > route.length()
                && endpoint.startsWith(route)
                && endpoint.charAt(route.length()) == '?');
    }
}
