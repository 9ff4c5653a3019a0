/*
 * Reuses the base preview but relabels the start button and hides the level icons and their
 * header, so starting always passes the arguments on unchanged.
 */
package de.drarilia.kinder.preview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.drarilia.kinder.R;

/**
 * Pixi-variante des Preview-fragments.
 */
public class PixiPreviewFragment extends BaseGamePreviewFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        ((TextView) rootView.findViewById(R.id.button_startGame)).setText(R.string.start_pixi);

        // INVISIBLE keeps the space these views take up in the layout, unlike GONE.
        rootView.findViewById(R.id.container_buttons).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.header_buttons).setVisibility(View.INVISIBLE);

        return rootView;
    }
}
