/*
 * Empty ViewModel subclass with no fields or methods of its own.
 */
package org.calladex.messenger2.ui;

import androidx.lifecycle.ViewModel;

public class SplashViewModel extends ViewModel {
}
