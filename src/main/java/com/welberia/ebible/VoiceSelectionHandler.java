/*
 * Handles taps on a list of spoken-query suggestions, treating each row as a TextView whose text
 * is the recognised phrase. In search mode the phrase fills the activity's search box with the
 * cursor at its end and the soft keyboard toggled; in scripture mode it is parsed as a reference
 * using the user's Bible type and displayed. Either way the suggestion dialog is then cancelled
 * and its reference cleared.
 */
package com.welberia.ebible;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

public class VoiceSelectionHandler implements AdapterView.OnItemClickListener{

    public static final int QUERY_SCRIPTURE = 0;
    public static final int QUERY_SEARCH = 1;
    private App activity;
    private int mode;
    
    
    public VoiceSelectionHandler(App activity, int mode){
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        
        final TextView textView = (TextView) view;
        
        if (mode == QUERY_SEARCH) {
            activity.toggleSideBar(2, 0);
            activity.searchBox.setText(textView.getText().toString());
            activity.searchBox.setSelection(textView.getText().toString().length());
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, 0);
        }
        
        if (mode == QUERY_SCRIPTURE) {
            ScriptureLocation location = CustomApplication.getBible().parse(CustomApplication.getUser_2().bibleType, textView.getText().toString());
            activity.setVoiceNavigated(true);
            activity.bibleNavigation.displayScripture(location);
        }
        
        activity.suggestionDialog.cancel();
        activity.suggestionDialog = null;
    }
}
