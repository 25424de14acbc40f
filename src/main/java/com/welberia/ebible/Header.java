/*
 * Custom title bar that inflates its layout into itself and offers a title, a left button, a right
 * button and a search icon. Clicks on the three controls go to one HeaderListener set through
 * setHeaderListener; while no listener is set they do nothing. Callers restyle the buttons through
 * the setters and show or hide any of the three controls with setVisibility(int, int), passing
 * LEFT_BUTTON, RIGHT_BUTTON or SEARCH_BUTTON.
 */
package com.welberia.ebible;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Header extends RelativeLayout {
    private Button mLeftButton = null;
    private Button mRightButton = null;
    private TextView mTitleText = null;
    private ImageView mSearchIcon = null;

    /**
     * These selector values are only for setVisibility(int, int); they are not view ids.
     */
    public static final int LEFT_BUTTON = 0;
    public static final int RIGHT_BUTTON = 1;
    public static final int SEARCH_BUTTON = 2;

    public static interface HeaderListener {
        public void onLeftButtonClicked();
        public void onRightButtonClicked();
        public void onSearchButtonClicked();
    }

    /**
     * May be null or replaced at any time; each click handler reads the current value when it
     * fires.
     */
    private HeaderListener mListener = null;
    public void setHeaderListener(HeaderListener listener) {
        mListener = listener;
    }

    public Header(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true adds the layout's children directly to this
        // RelativeLayout, so the findViewById lookups below can only succeed after this call.
        inflater.inflate(R.layout.header, this, true);
        mLeftButton = (Button) findViewById(R.id.header_left_btn);
        mRightButton = (Button) findViewById(R.id.header_right_btn);
        mTitleText = (TextView) findViewById(R.id.header_title);
        mSearchIcon = (ImageView) findViewById(R.id.explainSearchIcon);
        // Every click handler checks for a listener first, so a click that arrives before
        // setHeaderListener is silently dropped.
        mSearchIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSearchButtonClicked();
                }
            }
        });

        mLeftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onLeftButtonClicked();
                }
            }
        });

        mRightButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRightButtonClicked();
                }
            }
        });

        // Setting any click listener makes the header clickable, so a tap on its background is
        // consumed here and does not reach views drawn beneath it.
        this.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {}
        });
    }

    public void setHeaderTitle(String title) {
        mTitleText.setText(title);
    }

    public void setLeftButtonBackgroundRes(int resId) {
        mLeftButton.setBackgroundResource(resId);
    }

    public void setRightButtonBackgroundRes(int resId) {
        mRightButton.setBackgroundResource(resId);
    }

    public void setLeftButtonText(String text) {
        mLeftButton.setText(text);
    }

    public void setRightButtonText(String text) {
        mRightButton.setText(text);
    }

    /**
     * An overload of View.setVisibility(int) told apart by its two arguments; visibility takes
     * View.VISIBLE, INVISIBLE or GONE, a btnType outside the three constants changes nothing, and
     * the header itself is never hidden.
     */
    public void setVisibility(int btnType, int visibility) {
        if (btnType == LEFT_BUTTON) {
            mLeftButton.setVisibility(visibility);
        }
        else if (btnType == RIGHT_BUTTON) {
            mRightButton.setVisibility(visibility);
        }
        else if (btnType == SEARCH_BUTTON) {
            mSearchIcon.setVisibility(visibility);
        }
    }
}
