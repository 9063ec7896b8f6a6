/*
 * Holds a category as a single string value.
 */
package app.model

class ErrorCategory(val value: String)
