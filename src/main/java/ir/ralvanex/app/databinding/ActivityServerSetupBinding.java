/*
 * Gives the server setup screen typed access to its continue button, its text input layout and the
 * edit field inside that layout. The inflate overloads create the view tree and pass it to bind.
 * bind resolves each view by id in turn and builds the binding only when all three are found.
 */
package ir.ralvanex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ir.ralvanex.app.R;

public final class ActivityServerSetupBinding implements ViewBinding {
    /**
     * bind casts its argument to ScrollView, so this layout's top element must be a ScrollView or
     * a ClassCastException follows.
     */
    private final ScrollView rootView;

    public final MaterialButton btnContinue;
    public final TextInputLayout inputServerLayout;
    public final TextInputEditText inputServerUrl;

    private ActivityServerSetupBinding(
            ScrollView rootView,
            MaterialButton btnContinue,
            TextInputLayout inputServerLayout,
            TextInputEditText inputServerUrl) {
        this.rootView = rootView;
        this.btnContinue = btnContinue;
        this.inputServerLayout = inputServerLayout;
        this.inputServerUrl = inputServerUrl;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ActivityServerSetupBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityServerSetupBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // attach is false here, so bind receives the inflated layout rather than the parent. The
        // parent gets the view afterwards and must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_server_setup, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityServerSetupBinding bind(View rootView) {
        // Updated before every lookup, so a null result followed by the break leaves id pointing
        // at the missing view. getResourceName then turns that id into a readable resource name
        // for the message.
        int id;
        missingId: {
            id = R.id.btnContinue;
            MaterialButton btnContinue = ViewBindings.findChildViewById(rootView, id);
            if (btnContinue == null) {
                break missingId;
            }

            id = R.id.inputServerLayout;
            TextInputLayout inputServerLayout = ViewBindings.findChildViewById(rootView, id);
            if (inputServerLayout == null) {
                break missingId;
            }

            id = R.id.inputServerUrl;
            TextInputEditText inputServerUrl = ViewBindings.findChildViewById(rootView, id);
            if (inputServerUrl == null) {
                break missingId;
            }

            return new ActivityServerSetupBinding((ScrollView) rootView, btnContinue,
                    inputServerLayout, inputServerUrl);
        }
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
