/*
 * Declares the two error-kind constants ieSaxError and ieFileError.
 */
package cz.jalmenex;

public enum PdfGenErrorEnum {
    ieSaxError, ieFileError;
}
