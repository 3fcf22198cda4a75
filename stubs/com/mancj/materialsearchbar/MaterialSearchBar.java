// Small replacement for the MaterialSearchBar library, which no registry here serves: a one-line
// search field whose query, confirmed with the keyboard's search or enter key, reaches
// OnSearchActionListener.onSearchConfirmed.
package com.mancj.materialsearchbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class MaterialSearchBar extends EditText {

    public interface OnSearchActionListener {
        void onSearchStateChanged(boolean enabled);

        void onSearchConfirmed(CharSequence text);

        void onButtonClicked(int buttonCode);
    }

    public MaterialSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        setHint("Search");
    }

    /**
     * Only onSearchConfirmed is ever called here; the library also reports search state changes
     * and button clicks.
     */
    public void setOnSearchActionListener(final OnSearchActionListener listener) {
        setOnEditorActionListener((view, actionId, event) -> {
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                listener.onSearchConfirmed(getText());
            }
            return true;
        });
    }
}
