/*
 * Empty view model that PermalinkFragment obtains for itself.
 */
package org.calladex.messenger2.ui;

import androidx.lifecycle.ViewModel;

public class PermalinkViewModel extends ViewModel {
}
