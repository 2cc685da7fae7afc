package org.calladex.messenger2.newUI.modals;

/**
 * A town entry of the home screen; the code only passes it around (click listeners, Home_Main).
 */
public class Town {
}
