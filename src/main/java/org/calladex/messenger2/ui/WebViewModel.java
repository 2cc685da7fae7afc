/*
 * Empty ViewModel subclass that declares no state or methods.
 */
package org.calladex.messenger2.ui;

import androidx.lifecycle.ViewModel;

public class WebViewModel extends ViewModel {
}
