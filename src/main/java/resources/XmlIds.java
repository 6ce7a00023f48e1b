package resources;

/**
 * Resource ids read from the generated R.
 */
public abstract class XmlIds {
    public static int settings = R.xml.settings;
}
