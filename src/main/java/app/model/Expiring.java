/*
 * Marks an entry that carries an expiry time, read through getExpiry.
 */
package app.model;

public interface Expiring extends core.Entry {

    long getExpiry();
}
