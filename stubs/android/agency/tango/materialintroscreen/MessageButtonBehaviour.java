// Stand-in for material-intro-screen (agency.tango.materialintroscreen): the extra button that a
// slide shows, its label and what a click on it does.
package agency.tango.materialintroscreen;

import android.view.View;

public class MessageButtonBehaviour {
    final View.OnClickListener clickListener;
    final String message;

    public MessageButtonBehaviour(View.OnClickListener clickListener, String message) {
        this.clickListener = clickListener;
        this.message = message;
    }
}
