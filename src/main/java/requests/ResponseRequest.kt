package requests

/** A request whose JSON response body is parsed when its task succeeds. */
class ResponseRequest(val body: String)
