/*
 * Empty view model for post creation that holds no state.
 */
package org.calladex.messenger2.ui.explore;

import androidx.lifecycle.ViewModel;

public class CreatePostViewModel extends ViewModel {

  public CreatePostViewModel() {}
}
