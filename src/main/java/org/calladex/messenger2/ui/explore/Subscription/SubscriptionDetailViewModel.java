/*
 * Declares an empty ViewModel subclass with no state or methods.
 */
package org.calladex.messenger2.ui.explore.Subscription;

import androidx.lifecycle.ViewModel;

public class SubscriptionDetailViewModel extends ViewModel {
}
