package engine

/** The configuration of an engine that a plugin registry is made from. */
class EngineConfig
