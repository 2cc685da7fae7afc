/*
 * An empty ViewModel: it declares no fields and no behaviour.
 */
package org.calladex.messenger2.ui.home;

import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {

    public HomeViewModel() {

    }

}
