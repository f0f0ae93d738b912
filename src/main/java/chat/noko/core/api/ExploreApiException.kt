package chat.noko.core.api

/** [status] is the HTTP code; [code] is the API's error code. */
class ExploreApiException(message: String, val status: Int, val code: String? = null) :
    RuntimeException(message)
