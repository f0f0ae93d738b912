package chat.noko.core.api

/** API error carrying the HTTP status and the server's error code, when known. */
class ApiException(
    message: String,
    val httpStatus: Int = 0,
    val errorCode: String? = null,
) : Exception(message)
