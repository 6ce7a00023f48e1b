package devices;

/**
 * Credentials a reader or payment service is bound with. Each reader accepts its own kind (TTK
 * connection settings, SOFTPOS credentials) and refuses the others.
 */
public interface Authorization {
}
