// Stand-in for the TextFieldBoxes library, which no registry here serves: the frame around a text
// field, with only the member that this app calls.
package studio.carbonylgroup.textfieldboxes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

public class TextFieldBoxes extends FrameLayout {

    public TextFieldBoxes(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the text as the error of the field that this box holds and, when asked, focuses it.
     */
    public void setError(String errorText, boolean giveFocus) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setError(errorText);
                if (giveFocus)
                    child.requestFocus();
            }
        }
    }
}
