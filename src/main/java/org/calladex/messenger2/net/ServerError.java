/*
 * Checked exception carrying a server or connectivity failure message.
 */
package org.calladex.messenger2.net;

public class ServerError extends Exception {
    public ServerError() {
        super();
    }

    public ServerError(String e) {
        super(e);
    }
}
