/*
 * Uploads a card terminal as a JSON POST to protected/card_terminals with the Device-Token and
 * bearer key; the base buildBody serializes the terminal.
 */
package app.request;

import com.melrinia.cashdesk.mobile.models.CardTerminal;

import okhttp3.Response;

public class TerminalSaveTask extends ApiRequest {
    private CardTerminal terminal;

    public TerminalSaveTask(CardTerminal terminal) {
        super(false, true);

        this.terminal = terminal;
    }

    /**
     * Sends the terminal in the background; a failure is only logged.
     */
    public void start() {
        executeQuietly();
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getPath() {
        return "protected/card_terminals";
    }

    @Override
    protected Void parseResponse(Response response) {
        // A null result, so executeAndPost would post nothing to EventBus.
        return null;
    }

    @Override
    protected CardTerminal getBody() {
        return terminal;
    }
}
