/*
 * Unchecked exception with no fields or constructors of its own.
 */
package app.download;

public class CoreException extends RuntimeException {

}
