package factories

/** A factory that picks what it builds by index. */
class IndexedFactory(val kind: Int)
