/*
 * Shows a web page in a WebView below a small toolbar. The URL is read from the EXTRA_URL fragment
 * argument. The toolbar title copies the hosting activity's title, and the toolbar's back button
 * calls the activity's back handling.
 */
package de.drarilia.kinder.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.elvivio.app.BaseFragment;
import de.drarilia.kinder.R;

public class ShowWebViewFragment extends BaseFragment {

    /**
     * Argument key read in onCreateView; MainActivity puts this key into the intent that opens the
     * acknowledgements page.
     */
    public static final String EXTRA_URL = "string_url";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_show_webview, container, false);
        WebView webview = view.findViewById(R.id.webview);
        webview.loadUrl(getArguments().getString(EXTRA_URL));
        ((TextView) view.findViewById(R.id.toolbar_title)).setText(getActivity().getTitle());
        view.findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // noinspection ConstantConditions
                getActivity().onBackPressed();
            }
        });
        return view;
    }

}
