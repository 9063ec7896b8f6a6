package telemetry

/** The telemetry manager; ManifestRepository does the work. */
typealias TelemetryService = app.manifest.ManifestRepository
