package config;

/**
 * Build-wide constants of the app.
 */
public class AppConfig {

    /**
     * Value of the environment variable that the Shtrih-M driver (fr_drv_ng) reads on start.
     */
    public static final String shtrihEnvValue = "1";
}
