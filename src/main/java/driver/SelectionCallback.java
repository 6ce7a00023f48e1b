package driver;

/**
 * Passed to MultiPosDriver.start to ask for a protocol search whatever the configured mode is.
 * The selector reports through the driver state, so the callback carries no methods of its own.
 */
interface SelectionCallback {
}
