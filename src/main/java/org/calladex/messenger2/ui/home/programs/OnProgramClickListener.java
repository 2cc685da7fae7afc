/*
 * Callbacks through which a program row reports taps on its body, community name and chat button.
 */
package org.calladex.messenger2.ui.home.programs;

import org.calladex.messenger2.models.Program;
import org.calladex.messenger2.models.UserProgram;

public interface OnProgramClickListener {
    public void onProgramClicked(Program p, UserProgram u);
    public void onCommunityClick(Program p);
    public void onCTAClicked(Program p);
}
