package payloads

/** A result already known when it is launched. */
class ResultHolder(val value: Any?)
