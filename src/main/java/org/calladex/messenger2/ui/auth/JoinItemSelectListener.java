/*
 * Declares an empty interface, so implementing it requires no methods.
 */
package org.calladex.messenger2.ui.auth;

public interface JoinItemSelectListener {
}
