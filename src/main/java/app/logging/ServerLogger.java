package app.logging;

public class ServerLogger extends FileLogger {
    /**
     * The one shared instance; it writes to server.log in the log directory.
     */
    public static final ServerLogger instance = new ServerLogger();

    private ServerLogger() {
        super("server.log");
    }
}
