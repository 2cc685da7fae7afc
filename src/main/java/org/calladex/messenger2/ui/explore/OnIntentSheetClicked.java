/*
 * Receives the app chooser's outcome: a chosen package name or a cancel.
 */
package org.calladex.messenger2.ui.explore;

public interface OnIntentSheetClicked {

  void onIntentSheetCancel();

  void onIntentSheetClick(String packageName);
}
