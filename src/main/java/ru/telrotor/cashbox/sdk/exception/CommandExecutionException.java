package ru.telrotor.cashbox.sdk.exception;

/**
 * Stand-in for the cashbox SDK exception: a device command finished with an error. The message is
 * the device's own text, which callers compare to recognise specific states.
 */
public class CommandExecutionException extends Exception {

    public CommandExecutionException(String message) {
        super(message);
    }
}
