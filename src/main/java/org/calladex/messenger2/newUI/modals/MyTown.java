package org.calladex.messenger2.newUI.modals;

/**
 * A town the user belongs to; TownFragment only keeps a list of them.
 */
public class MyTown {
}
