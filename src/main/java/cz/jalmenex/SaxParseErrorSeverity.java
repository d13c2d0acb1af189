/*
 * Severity of a recorded parse problem, one constant for each SAX error callback.
 */
package cz.jalmenex;

public enum  SaxParseErrorSeverity {
    error, fatalError, warning;
}
