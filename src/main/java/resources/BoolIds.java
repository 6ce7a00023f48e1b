package resources;

/**
 * Bool resource ids, read from the generated R.
 */
public abstract class BoolIds {
    public static int stage_server = R.bool.stage_server;
}
