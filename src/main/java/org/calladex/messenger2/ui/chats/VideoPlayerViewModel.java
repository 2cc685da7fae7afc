/*
 * An empty ViewModel with no state or behaviour of its own.
 */
package org.calladex.messenger2.ui.chats;

import androidx.lifecycle.ViewModel;

public class VideoPlayerViewModel extends ViewModel {
}
