package params;

/** One name and value of a form or query. */
public interface NameValue {
    String getName();

    String getValue();
}
