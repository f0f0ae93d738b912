package chat.noko.core.auth

/**
 * A typed auth failure carrying the HTTP status and, if the server sent one,
 * its error code.
 *
 * [isUnauthorized] is true for 401 and 403 responses.
 */
class AuthException(
    message: String,
    val httpStatus: Int,
    val errorCode: String? = null,
) : Exception(message) {
    /**
     * Both 401 and 403 count, so callers treat a forbidden refresh the same as an expired session.
     */
    val isUnauthorized: Boolean get() = httpStatus == 401 || httpStatus == 403
}
