package core;

/**
 * An entry; app.model.Expiring adds an expiry to it.
 */
public interface Entry {
}
