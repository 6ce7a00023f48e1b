package codes;

/**
 * A value identified by a string code, the form in which it is stored and exchanged.
 */
public interface Coded {

    String getCode();
}
