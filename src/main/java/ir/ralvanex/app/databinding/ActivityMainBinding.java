/*
 * Wraps the views of the main screen layout in one object, so callers reach the web view, progress
 * indicator, offline panel and its two buttons through typed fields. Both inflate overloads build
 * the view tree and pass it to bind. bind looks up each child by id and either builds the binding
 * or throws an exception naming the first view it could not find.
 */
package ir.ralvanex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import ir.ralvanex.app.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Returned by getRoot. bind casts the view it is given to FrameLayout, so the layout's top
     * element must be a FrameLayout or a ClassCastException follows.
     */
    private final FrameLayout rootView;

    public final MaterialButton btnChangeServer;
    public final MaterialButton btnRetry;
    public final LinearLayout offlinePanel;
    public final LinearProgressIndicator progress;
    public final WebView webView;

    private ActivityMainBinding(
            FrameLayout rootView,
            MaterialButton btnChangeServer,
            MaterialButton btnRetry,
            LinearLayout offlinePanel,
            LinearProgressIndicator progress,
            WebView webView) {
        this.rootView = rootView;
        this.btnChangeServer = btnChangeServer;
        this.btnRetry = btnRetry;
        this.offlinePanel = offlinePanel;
        this.progress = progress;
        this.webView = webView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Same as the three-argument form with no parent. The inflater therefore has no container
        // against which to resolve the root's layout params.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attach set to false and adding the view by hand keeps root as the
        // inflated layout. With attach set to true the inflater would return the parent instead,
        // which bind cannot use. parent must be non-null whenever attachToParent is true.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // id is set before every lookup. When a lookup returns null and the break leaves the
        // block, id still names that view for the exception message. Checks run in field order, so
        // if several views are missing, btnChangeServer is reported first.
        int id;
        missingId: {
            id = R.id.btnChangeServer;
            MaterialButton btnChangeServer = ViewBindings.findChildViewById(rootView, id);
            if (btnChangeServer == null) {
                break missingId;
            }

            id = R.id.btnRetry;
            MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
            if (btnRetry == null) {
                break missingId;
            }

            id = R.id.offlinePanel;
            LinearLayout offlinePanel = ViewBindings.findChildViewById(rootView, id);
            if (offlinePanel == null) {
                break missingId;
            }

            id = R.id.progress;
            LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            return new ActivityMainBinding((FrameLayout) rootView, btnChangeServer, btnRetry,
                    offlinePanel, progress, webView);
        }
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
