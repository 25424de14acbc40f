/*
 * Shows scripture text in an EditText and adds its own selection, highlight and popup UI on top of
 * it. onTouchEvent turns each press into character offsets. The click and long-click listeners
 * then send those offsets to word selection, highlight editing, footnote messages or subclass
 * hooks. Floating bars built on QuickActionBar, the message window and ItemsListWindow sit in
 * PopupWindows above or below a text line. Two HandleViews drag the ends of the selection through
 * SelectionModifierCursorController. Highlights live in a TreeSet keyed by id_, and onDraw moves
 * every visible popup and reapplies the selection and verse spans on each draw pass.
 */
package com.welberia.ebible.scripture.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welberia.ebible.App;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.R;
import com.welberia.ebible.TypeInfo;
import com.welberia.ebible.scripture.data.HighlightColors;
import com.welberia.ebible.scripture.data.JournalItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;

public class ScriptureEditTextBase extends EditText {

	public static final int COPY_ID = 0;
	public static final int HIGHLIGHT_ID = 0;

	/**
	 * Handle drawables are loaded once in the constructor. HandleView.setOrientation hands them to
	 * the left and right handles, so both handles share these Drawable objects.
	 */
	private Drawable mSelectHandleLeft = null;
	private Drawable mSelectHandleRight = null;
	/**
	 * Scratch array for getLocationInWindow, shared by the handles, the action bars and the list
	 * window. It is overwritten on every use, so its contents are only valid right after the call
	 * that fills it.
	 */
	private final int[] mTempCoords = new int[2];
	/**
	 * Created lazily and shared by getViewVisibleRect and HandleView.isPositionVisible.
	 * getViewVisibleRect returns this same object, so a caller that edits the result (for example
	 * by subtracting the player height) changes the shared rect until the next call overwrites it.
	 */
	private Rect mTempRect = null;
	/**
	 * Fixed at TOP|LEFT. With these values getVerticalOffset returns 0 and
	 * viewportToContentVerticalOffset reduces to padding minus scroll.
	 */
	private int mGravity = Gravity.TOP | Gravity.LEFT;

	/**
	 * mLastClickedOffset is set on ACTION_UP or ACTION_CANCEL and read by the click path.
	 * mFirstClickedOffset is set on ACTION_DOWN and read by the long-click path, because a long
	 * press fires before the finger lifts. Both stay -1 until a touch lands, and getOffset also
	 * returns -1 when there is no layout yet.
	 */
	private int mLastClickedOffset = -1;
	private int mFirstClickedOffset = -1;

	/**
	 * Parallel arrays set by setTextInactiveRegions. isControllerInsideActiveRegion treats each
	 * pair as a half-open range: the start is inclusive and the end is exclusive.
	 */
	int[] mInactiveStarts;
	int[] mInactiveEnds;

	/**
	 * Created lazily by getSelectionControllers. The constructor calls that method, so the
	 * controller and the bars it creates exist before any listener is attached.
	 */
	private CursorController mSelectionModifierCursorController;

	/**
	 * Assigned inside the SelectionModifierCursorController constructor, not here. It only exists
	 * once getSelectionControllers has run.
	 */
	private ShadowHighlightsActionBar mShadowHighlightsBar;

	/**
	 * X positions of the last touch down and up. The click listener compares them to ignore
	 * horizontal swipes of 80 px or more.
	 */
	private float startX;
	private float endX;
	
	/**
	 * Start and end of the highlighted verse. getTextSelection applies them with
	 * mHighlightedVerseSpan, and removeVerseHighlight sets them to (0, 0), which gives an empty
	 * span range.
	 */
	private int[] mVerseLimits = new int[2];
	BackgroundColorSpan mHighlightedVerseSpan;

	/**
	 * Sorted and de-duplicated by HighlightsComparator, so it uses id_ and not Highlight.equals.
	 * The field is null until the first addHighlight and again after removeAllHighlights.
	 */
	TreeSet<Highlight> mHighlights = null;
	/**
	 * Shadow highlights are matched by verse number in CreateActionBar and
	 * ShadowHighlightsActionBar. The ToDraw list is only filled by addShadowHighlightsToDraw and
	 * emptied by removeAllHighlights.
	 */
	ArrayList<Highlight> mShadowHighlights = null;
	ArrayList<Highlight> mShadowHighlightsToDraw = null;

	private MessageWindow mMessageWindow;

	private EditActionBar mEditActionBar;

	private ColorsActionBar mColorsActionBar;

	/**
	 * Gap left above a line when scrollViewIfNeeded scrolls it toward the top. ItemsListWindow
	 * also subtracts it when it limits the list height.
	 */
	private int mTopPadding;

	/**
	 * Height of one action bar, read from resources. scrollViewIfNeeded uses it to tell whether a
	 * bar drawn above a line would fall off the top of the visible area.
	 */
	private int mHeight;

	/**
	 * Built on the first showNoteListWindow and reused after that. Later calls only pass in new
	 * data through showWindow.
	 */
	private ItemsListWindow mItemsList;

	/**
	 * The order of steps matters here. The dimensions are read before the bars are built, and
	 * getSelectionControllers runs last. Its controller constructor creates the shadow bar and a
	 * new ColorsActionBar that replaces the one made just above.
	 */
	public ScriptureEditTextBase(Context context, AttributeSet attrs) {
		super(context, attrs);

		mSelectHandleLeft = context.getResources().getDrawable(R.drawable.text_select_handle_left);
		mSelectHandleRight = context.getResources().getDrawable(
				R.drawable.text_select_handle_right);

		mMessageWindow = null;
		mHighlightedVerseSpan = null;
		mItemsList = null;

		// Selection is drawn with spans, so the default highlight is transparent
		setHighlightColor(0);

		Resources res = this.getResources();
		mHeight = (int) res.getDimension(R.dimen.actionbar_height);
		mTopPadding = (int) res.getDimension(R.dimen.actionbar_top_padding_after_scrolling);
		mEditActionBar = new EditActionBar(R.layout.action_bar_edit);
		mColorsActionBar = new ColorsActionBar();
		getSelectionControllers();

		// The long press selects the word under the ACTION_DOWN offset. It closes every open popup
		// and any current selection first, so only the new selection remains. Returning true
		// consumes the press, so the click listener does not also fire.
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// checkReadingPlan is a subclass hook. When it returns true, the long press is
				// absorbed without selecting anything.
				if (!checkReadingPlan(mFirstClickedOffset)) {
					if(isNoteListWindowShowing())
					{
						hideNoteListWindow();
					}
					if (isEditActionBarShowing()) {
						hideEditActionBar();
					}
					if (isColorsActionBarShowing()) {
						hideColorsActionBar();
					}
					if (isShadowHighlightsActionBarShowing()) {
						hideShadowHighlightsActionBar();
					}
					if (isMessageWindowShowing()) {
						hideMessageWindow();
					}
					if (isSelectionStarted()) {
						hideControllers();
					}

					int chaeacterOffset = mFirstClickedOffset;
					// getWordLimitsAt packs the start into the high 32 bits and the end into the
					// low 32 bits. When it returns -1, both extract calls give -1: -1L >>> 32 cast
					// to int is -1, and the low word 0xFFFFFFFF cast to int is also -1. That case
					// is caught by the check below. For "in the beginning" pressed at offset 8,
					// the result unpacks to 7 and 16.
					long wordLimits = getWordLimitsAt(chaeacterOffset);
					int selectionStart = extractRangeStartFromLong(wordLimits);
					int selectionEnd = extractRangeEndFromLong(wordLimits);

					if (selectionStart != -1 && selectionEnd != -1) {
						onLongClicked(selectionStart, selectionEnd);
					}
				}
				return true;
			}
		});

		// A tap is handled in priority order. An open note list only closes. An active selection
		// passes the tap to onCharacterClicked. An open edit or colors bar only closes. Only when
		// none of these are open does the tap reach footnotes, highlights or the character hook.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int chaeacterOffset = getClickedCharacterOffset();
				if (checkReadingPlan(chaeacterOffset)) {
					return;
				}
				if(isNoteListWindowShowing())
				{
					hideNoteListWindow();
				}
				else if (isSelectionStarted()) {
					onCharacterClicked(chaeacterOffset);
				} else if (isEditActionBarShowing()) {
					hideEditActionBar();
				} else if (isColorsActionBarShowing()) {
					hideColorsActionBar();
				} else {
					// The shadow bar closes without using up the tap, but an open message window
					// does use it up. So the first tap after a footnote popup only dismisses that
					// popup.
					if (isShadowHighlightsActionBarShowing()) {
						hideShadowHighlightsActionBar();
					}
					if (isMessageWindowShowing()) {
						hideMessageWindow();
					} else {
						// Ignore horizontal swipes
						if (Math.abs(startX - endX) >= 80) {
							return;
						} else if (onIsFootNoteOrCrossRefClicked(chaeacterOffset)) {
							return;
						}

						// A tap inside a stored highlight opens the edit bar for it and calls the
						// subclass hook. Any other tap goes to onCharacterClicked.
						Highlight h = findClickedHighlight(chaeacterOffset);
						if (h != null) {
							showEditActionBar(h);
							onHighlightClicked(h);
						} else {
							onCharacterClicked(chaeacterOffset);
						}
					}
				}
			}
		});
	}

	public void setOnShadowActionBarListener(
			OnShadowBarListener listener) {
		// mShadowHighlightsBar is non-null here because the constructor already created the
		// controller.
		mShadowHighlightsBar.setOnClickListener(listener);
	}

	/**
	 * The controller keeps the outside listener and registers itself as the create bar's listener.
	 * Highlight and shadow taps are therefore handled internally before anything is forwarded.
	 */
	public void setOnCreateActionBarListener(
			OnCreateActionBarListener listener) {
		SelectionModifierCursorController controller = (SelectionModifierCursorController) getSelectionControllers();
		if (controller != null) {
			controller.setOnCreateActioBarListener(listener);
		}
	}

	public void setOnEditActionBarListener(OnEditActionBarListener listener) {
		if (mEditActionBar != null) {
			mEditActionBar.setOnEditActionBarListener(listener);
		}
	}

	/**
	 * Empty hook. NoteListAdapter calls it with the default id of a tapped JournalItem so a
	 * subclass can open the note.
	 */
	protected void showCreateNoteView(String noteDefaultId) {

		
	}

	/**
	 * Closes every other popup first. The window is built only once, and if it is already showing
	 * this call changes nothing. The raw ArrayList casts connect the generic T to the window's
	 * ArrayList<JournalItem> parameters. After showing, the scroller moves the line so the list
	 * fits.
	 */
	protected <T extends TypeInfo> void showNoteListWindow(ArrayList<T> list, int line) {
		hideAllControllers();
		if (mItemsList == null) {
			mItemsList = new ItemsListWindow<T>((ArrayList) list, line);
		}
		if (!mItemsList.isShowing()) {
			mItemsList.showWindow((ArrayList) list, line);
			scrollViewIfNeededForLine(mItemsList.getListItemHeight(), mItemsList.getWindowPadding(),
					line);
			invalidate();
		}
	}

	protected void hideNoteListWindow() {
		if (mItemsList != null && mItemsList.isShowing()) {
			mItemsList.hideWindow();
		}
	}

	protected boolean isNoteListWindowShowing() {
		return mItemsList != null ? mItemsList.isShowing() : false;
	}
	
	/**
	 * Default 0. Subclasses can return the height of an overlay at the bottom. Several methods
	 * subtract it from the visible space below a line.
	 */
	protected int getPlayerHeight() {
		return 0;
	}
	/**
	 * Returns true when there is more room between the top of the visible area and the line top
	 * than between the line top and the bottom, after taking off the player height. For example,
	 * visible 100..900, line at window y 700 and player 0 give 600 above against 200 below, so the
	 * result is true.
	 */
	private boolean determineTheBiggest(int offset) {
		int[] coords = new int[2];
		getLocationInWindow(coords);
		int lineNumber = getLayout().getLineForOffset(offset);
		Rect clip = getViewVisibleRect();
		int audio_player_height = getPlayerHeight();
		int lineTop = getLayout().getLineTop(lineNumber);
		int windowBottom = coords[1] + lineTop ;

		int topDistance = windowBottom - clip.top;
		int bottomDistance = clip.bottom - windowBottom - audio_player_height;
 
		if (topDistance > bottomDistance) {
			return true;
		} else {
			return false;
		}
	}

	public void showMessageWindow(Spanned message, int offset) {
		if (mMessageWindow == null) {
			mMessageWindow = new MessageWindow(false);
		}
		// With more room above the line, the window is placed above it (underline=false).
		// Otherwise it is placed below the line.
		if (determineTheBiggest(offset)) {
			mMessageWindow.setWindowLocation(false);
		} else {
			mMessageWindow.setWindowLocation(true);
		}
		mMessageWindow.setFootNoteText(message);
		mMessageWindow.showMessageWindow(offset);
	}

	public boolean isMessageWindowShowing() {
		return mMessageWindow != null ? mMessageWindow.isShowing() : false;
	}

	/**
	 * The window is thrown away after hiding, so the next showMessageWindow builds a new one with
	 * fresh placement.
	 */
	public void hideMessageWindow() {
		if (mMessageWindow != null && mMessageWindow.isShowing()) {
			mMessageWindow.hideMessageWindow();
			mMessageWindow = null;
		}
	}

	public void showEditActionBar(Highlight h) {
		if (mEditActionBar != null) {
			mEditActionBar.showActionBar(h);
			// Scrolls afterwards so that a bar drawn above the first line of the highlight is not
			// left above the visible area.
			scrollViewIfNeeded(h.highlightStart_);
		}
	}

	public boolean isEditActionBarShowing() {
		return mEditActionBar != null ? mEditActionBar.isShowing() : false;
	}

	public void hideEditActionBar() {
		if (mEditActionBar != null && mEditActionBar.isShowing()) {
			mEditActionBar.hideActionBar();
		}
	}

	public boolean isColorsActionBarShowing() {
		return mColorsActionBar != null ? mColorsActionBar.isShowing() : false;
	}

	public boolean isShadowHighlightsActionBarShowing() {
		return mShadowHighlightsBar != null ? mShadowHighlightsBar.isShowing() : false;
	}

	public void hideColorsActionBar() {
		if (mColorsActionBar != null && mColorsActionBar.isShowing()) {
			mColorsActionBar.hideActionBar();
		}
	}

	public void hideShadowHighlightsActionBar() {
		if (mShadowHighlightsBar != null && mShadowHighlightsBar.isShowing()) {
			mShadowHighlightsBar.hideActionBar();
		}
	}

	/**
	 * Works out where a bar of height mHeight would sit above the line of offset, in window
	 * coordinates. If that spot is above the visible top, the outer ScrollView scrolls so the line
	 * sits mTopPadding below its top. The view must be inside a RelativeLayout whose parent is a
	 * ScrollView, or the casts throw.
	 */
	private void scrollViewIfNeeded(int offset) {
		Rect bounds = new Rect();
		int line = getLineForOffset(offset);
		getLineBounds(line, bounds);

		int[] coords = new int[2];
		getLocationInWindow(coords);
		int bottomLine = getLayout().getLineTop(line);
		int barBottom = (coords[1] + bottomLine + getExtendedPaddingTop());
		int barTop = barBottom - mHeight;
		Rect r = getViewVisibleRect();
		if (r.top > barTop) {
			int location = bounds.top - mTopPadding;
			RelativeLayout parent = (RelativeLayout) getParent();
			ScrollView scriptureScroller = (ScrollView) parent.getParent();
			scriptureScroller.smoothScrollTo(0, location);
		}
	}

	/**
	 * Reserves height above and below the line, with the bottom limit reduced by the player
	 * height. If the top overflows, it scrolls to an absolute position that leaves height plus
	 * padding above the line. Otherwise, if the bottom overflows, it scrolls down by the overflow.
	 * For example, windowBottom 1000 against a visible bottom of 900 scrolls by 100.
	 */
	private void scrollViewIfNeededForLine(int height, int padding, int line) {
		Rect bounds = new Rect();
		getLineBounds(line, bounds);

		int[] coords = new int[2];
		getLocationInWindow(coords);
		int topLine = getLayout().getLineTop(line);
		int bootomLine = getLayout().getLineBottom(line);
		int extendedTopLine = (coords[1] + topLine + getExtendedPaddingTop());
		int extendedBottomLine = (coords[1] + bootomLine + getExtendedPaddingTop());
		int windowTop = extendedTopLine - height;
		int windowBottom = extendedBottomLine + height;

		Rect r = getViewVisibleRect();
		r.bottom -= getPlayerHeight();
		RelativeLayout parent = (RelativeLayout) getParent();
		ScrollView scriptureScroller = (ScrollView) parent.getParent();
		if (r.top > windowTop) {
			int location = bounds.top - height - padding;
			scriptureScroller.smoothScrollTo(0, location);
		} else if (windowBottom > r.bottom) {
			int amount = (windowBottom - r.bottom);
			scriptureScroller.smoothScrollBy(0, amount);
		}
	}
	/**
	 * Starts from the view's content box without padding. The parent chain then clips it and
	 * translates it upward, which is why callers compare it against getLocationInWindow positions.
	 * It returns the shared mTempRect, or null when the view has no parent or nothing of it is
	 * visible.
	 */
	public Rect getViewVisibleRect() {

		final int paddingTop = getExtendedPaddingTop();
		final int paddingBottom = getExtendedPaddingBottom();
		final int paddingLeft = getCompoundPaddingLeft();
		final int paddingRight = getCompoundPaddingRight();

		int offsetX = 0;
		int offsetY = 0;

		int width = getWidth();
		int height = getHeight();

		if (mTempRect == null)
			mTempRect = new Rect();
		Rect clip = mTempRect;
		clip.left = offsetX + paddingLeft;
		clip.top = offsetY + paddingTop;
		clip.right = offsetX + width - paddingRight;
		clip.bottom = offsetY + height - paddingBottom;

		final ViewParent parent = getParent();
		if (parent == null || !parent.getChildVisibleRect(this, clip, null)) {
			clip = null;
		}
		return clip;
	}

	/**
	 * Gives the offset that bottom or center vertical gravity adds when the text is shorter than
	 * the box. For example, box 500 and text 300 with center gravity give (200 >> 1) = 100. With
	 * mGravity at TOP it is always 0.
	 */
	private int getVerticalOffset(boolean forceNormal) {
		int voffset = 0;
		final int gravity = mGravity & Gravity.VERTICAL_GRAVITY_MASK;

		Layout l = getLayout();

		if (gravity != Gravity.TOP) {
			int boxht = getMeasuredHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
			int textht = l.getHeight();

			if (textht < boxht) {
				if (gravity == Gravity.BOTTOM)
					voffset = boxht - textht;
				else
					// (gravity == Gravity.CENTER_VERTICAL)
					voffset = (boxht - textht) >> 1;
			}
		}
		return voffset;
	}

	private int viewportToContentHorizontalOffset() {
		return getCompoundPaddingLeft() - getScrollX();
	}

	/**
	 * Viewport-to-content vertical shift: the top padding minus the scroll, plus any gravity
	 * offset.
	 */
	private int viewportToContentVerticalOffset() {
		int offset = getExtendedPaddingTop() - getScrollY();
		if ((mGravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.TOP) {
			offset += getVerticalOffset(false);
		}
		return offset;
	}

	/**
	 * Shifts a rect by the padding-minus-scroll offsets. HandleView.positionAtCursor uses it to
	 * turn layout positions into view positions.
	 */
	private void convertFromViewportToContentCoordinates(Rect r) {
		final int horizontalOffset = viewportToContentHorizontalOffset();
		r.left += horizontalOffset;
		r.right += horizontalOffset;

		final int verticalOffset = viewportToContentVerticalOffset();
		r.top += verticalOffset;
		r.bottom += verticalOffset;
	}

	/**
	 * Maps a touch to an offset but resists jumping to a neighboring line. The y value is clamped
	 * into the text area and the line is found. A move to the next or previous line is ignored
	 * until the finger is at least 1/8 of the previous line's height past its edge. For example, a
	 * 40 px line gives a threshold of 5, so a finger 3 px below the line bottom stays on the old
	 * line. Returns -1 with no layout.
	 */
	int getHysteresisOffset(int x, int y, int previousOffset) {
		Layout layout = getLayout();
		if (layout == null)
			return -1;

		int max = Math.max(0, y - getTotalPaddingTop());
		int clampedY = Math.min(getHeight() - getTotalPaddingBottom() - 1, max) + getScrollY();
		int line = getLayout().getLineForVertical(clampedY);

		int previousLine = layout.getLineForOffset(previousOffset);
		int previousLineTop = layout.getLineTop(previousLine);
		int previousLineBottom = layout.getLineBottom(previousLine);
		int hysteresisThreshold = (previousLineBottom - previousLineTop) / 8;

		// Make sure that moving from a line to the physically next one does not
		// make the selection
		// "fall one extra line behind" the finger
		if (line == previousLine + 1) {
			if (clampedY - previousLineBottom < hysteresisThreshold) {
				line = previousLine;
			}
		} else if (line == previousLine - 1) {
			if (previousLineTop - clampedY < hysteresisThreshold) {
				line = previousLine;
			}
		}

		return getOffsetForHorizontal(line, x);
	}

	/**
	 * Creates the controller once and adds it as a touch-mode listener, so leaving touch mode
	 * hides the selection. onAttachedToWindow registers it again in case the observer changes on
	 * attach.
	 */
	protected CursorController getSelectionControllers() {
		if (mSelectionModifierCursorController == null) {
			mSelectionModifierCursorController = new SelectionModifierCursorController();

			final ViewTreeObserver observer = getViewTreeObserver();
			if (observer != null) {
				observer.addOnTouchModeChangeListener(mSelectionModifierCursorController);
			}
		}

		return mSelectionModifierCursorController;
	}

	public void showControllers(int verseNumber, int selectionStart, int selectionEnd) {
			// The verse number must be set before show, because CreateActionBar.showActionBar
			// reads it to decide whether the shadow item is visible.
			getSelectionControllers().setVerseNumber(verseNumber);
		getSelectionControllers().show(selectionStart, selectionEnd);
		scrollViewIfNeeded(selectionStart);
	}

	public void hideControllers() {
		if (mSelectionModifierCursorController != null) {
			mSelectionModifierCursorController.hide();
		}
	}

	public void hideAllControllers() {
		hideControllers();
		hideEditActionBar();
		hideColorsActionBar();
		hideShadowHighlightsActionBar();
		hideMessageWindow();
		hideNoteListWindow();
	}

	/**
	 * Calling this creates the controller if it does not exist yet.
	 */
	protected boolean isSelectionStarted() {
		return getSelectionControllers().isShowing();
	}

	protected void setTextInactiveRegions(int[] starts, int[] ends) {
		mInactiveStarts = starts;
		mInactiveEnds = ends;
	}

	/**
	 * Only offsetStart is tested: the selection counts as inactive when its start falls in any
	 * [start, end) pair. For example, with an inactive range [0, 20), a start of 5 gives false and
	 * a start of 20 gives true. The arrays must have been set by setTextInactiveRegions first.
	 */
	private boolean isControllerInsideActiveRegion(int offsetStart, int offsetEnd) {
		int size;
		if (this.mInactiveStarts.length > this.mInactiveEnds.length)
			size = this.mInactiveStarts.length;
		else
			size = this.mInactiveEnds.length;

		for (int i = 0; i < size; i++) {
			if (this.mInactiveStarts[i] <= offsetStart && offsetStart < this.mInactiveEnds[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Grows the current selection to whole words. The start moves to the beginning of the word at
	 * the selection start, and the end moves to the end of the word at the selection end. Each
	 * side falls back to the raw selection offset when getWordLimitsAt finds no word there.
	 */
	private void getPhraseLimites(int[] location) {
		long startWordLimits = getWordLimitsAt(getSelectionStart());
		long endWordLimits = getWordLimitsAt(getSelectionEnd());

		location[0] = extractRangeStartFromLong(startWordLimits);
		location[1] = extractRangeEndFromLong(endWordLimits);

		if (location[0] == -1) {
			location[0] = getSelectionStart();
		}

		if (location[1] == -1) {
			location[1] = getSelectionEnd();
		}
	}

	/**
	 * Scans backward and forward from offset over letters, digits and apostrophes to find the word
	 * around it. The result is -1 when there is no word, when the span is longer than 48
	 * characters, or when it has no letter, as with "123". An offset past the end is clamped to
	 * the text length.
	 */
	private long getWordLimitsAt(final int offset) {
		final int len = getText().length();
		int start, end;
		end = Math.min(offset, len);

		if (end < 0)
			return -1;

		for (start = end; start > 0; start--) {
			char c = getText().charAt(start - 1);
			int type = Character.getType(c);

			if (!(c == '\'' || type == Character.UPPERCASE_LETTER
					|| type == Character.LOWERCASE_LETTER || type == Character.TITLECASE_LETTER
					|| type == Character.MODIFIER_LETTER || type == Character.DECIMAL_DIGIT_NUMBER))
				break;
		}
		for (; end < len; end++) {
			char c = getText().charAt(end);
			int type = Character.getType(c);

			if (!(c == '\'' || type == Character.UPPERCASE_LETTER
					|| type == Character.LOWERCASE_LETTER || type == Character.TITLECASE_LETTER
					|| type == Character.MODIFIER_LETTER || type == Character.DECIMAL_DIGIT_NUMBER))
				break;
		}

		if (start == end) {
			return -1;
		}

		if (end - start > 48) {
			// Rule based selection produced too big of a selection, resort to
			// range selection.
			return -1;
		}

		boolean hasLetter = false;
		for (int i = start; i < end; i++) {
			if (Character.isLetter(getText().charAt(i))) {
				hasLetter = true;
				break;
			}
		}

		if (!hasLetter) {
			// Reject phrases that contain no letters
			return -1;
		}

		return packRangeInLong(start, end);
	}

	/**
	 * Puts start in the high 32 bits and end in the low 32 bits. end must not be negative, because
	 * the int is sign-extended to long before the OR and would fill the high bits. For example,
	 * pack(7, 16) equals 7 * 2^32 + 16.
	 */
	private static long packRangeInLong(int start, int end) {
		return (((long) start) << 32) | end;
	}

	private static int extractRangeStartFromLong(long range) {
		return (int) (range >>> 32);
	}

	private static int extractRangeEndFromLong(long range) {
		return (int) (range & 0x00000000FFFFFFFFL);
	}

	/**
	 * Clamps x into the text area minus the padding, then adds the horizontal scroll before asking
	 * the layout for the nearest offset on that line.
	 */
	private int getOffsetForHorizontal(int line, int x) {
		int max = Math.max(0, x - getTotalPaddingLeft());
		int clampedX = Math.min(getWidth() - getTotalPaddingRight()-1, max) + getScrollX();

		return getLayout().getOffsetForHorizontal(line, clampedX);
	}

	/**
	 * Same vertical clamping as getHysteresisOffset, but without any line hysteresis. Used for
	 * plain taps.
	 */
	public int getOffset(int x, int y) {
		if (getLayout() == null)
			return -1;

		int max = Math.max(0, y - getTotalPaddingTop());
		int clampedY = Math.min(getHeight() - getTotalPaddingBottom() - 1, max) + getScrollY();

		int line = getLayout().getLineForVertical(clampedY);
		return getOffsetForHorizontal(line, x);
	}

	protected int getClickedCharacterOffset() {
		return mLastClickedOffset;
	}

	public int getLineForOffset(int offset) {
		Layout l = getLayout();
		return l == null ? -1 : l.getLineForOffset(offset);
	}

	/**
	 * Subclass hook. Returning true means the tap hit a footnote or cross-reference and was
	 * handled, which ends the click handling.
	 */
	public boolean onIsFootNoteOrCrossRefClicked(int offset) {
		return false;
	}

	/**
	 * Subclass hook checked before both the click and the long-click handling. Returning true
	 * absorbs the touch.
	 */
	public boolean checkReadingPlan(int offset) {
		return false;
	}
	
	public void onCharacterClicked(int offset) {

	}

	public void onLongClicked(int selectionStart, int selectionEnd) {

	}



	/**
	 * The highlight is added only when a layout exists. Before layout, the call is skipped.
	 */
	protected void addShadowHighlightsToDraw(Highlight highlight) {
		if (mShadowHighlightsToDraw == null) {
			mShadowHighlightsToDraw = new ArrayList<ScriptureEditTextBase.Highlight>();
		}
		Layout layout = getLayout();
		if (layout != null) {
			Path path = new Path();
			layout.getSelectionPath(highlight.highlightStart_, highlight.highlightEnd_, path);
			mShadowHighlightsToDraw.add(highlight);
		}
	}

	protected void addShadowHighlight(Highlight highlight) {
		if (mShadowHighlights == null) {
			mShadowHighlights = new ArrayList<ScriptureEditTextBase.Highlight>();
		}
		mShadowHighlights.add(highlight);
	}

	/**
	 * contains and add both go through HighlightsComparator, so a highlight whose id_ is already
	 * present is skipped even when its other fields differ. Without a layout the highlight is not
	 * stored.
	 */
	@SuppressLint("UseSparseArrays")
	protected void addHighlight(Highlight highlight) {
		if (mHighlights == null) {
			mHighlights = new TreeSet<Highlight>(new HighlightsComparator());
		}

		if (!mHighlights.contains(highlight)) {
			Layout layout = getLayout();
			if (layout != null) {
				Path path = new Path();
				layout.getSelectionPath(highlight.highlightStart_, highlight.highlightEnd_, path);
				mHighlights.add(highlight);
				this.invalidate();
			}
		}
	}

	/**
	 * Removal matches by id_ through the comparator, not by highlightId_. The view is redrawn even
	 * when the set is null.
	 */
	protected void removeHighlight(Highlight highlight) {
		if (mHighlights != null) {
			mHighlights.remove(highlight);
		}
		invalidate();
	}

	/**
	 * All three collections are cleared and then set to null, so the next add of any kind creates
	 * a fresh collection.
	 */
	protected void removeAllHighlights() {
		if (mHighlights != null) {
			mHighlights.clear();
		}
		mHighlights = null;

		if (mShadowHighlights != null) {
			mShadowHighlights.clear();
		}
		if (mShadowHighlightsToDraw != null) {
			mShadowHighlightsToDraw.clear();
		}

		mShadowHighlights = null;
		mShadowHighlightsToDraw = null;

		invalidate();
	}

	/**
	 * The span and its color are created on the first call only. The new limits take effect on the
	 * next draw, when getTextSelection attaches the span to the text copy.
	 */
	private void updateHighlightedVerse(int verseStart, int verseEnd) {
		mVerseLimits[0] = verseStart;
		mVerseLimits[1] = verseEnd;

		if (mHighlightedVerseSpan == null) {
			mHighlightedVerseSpan = new BackgroundColorSpan(HighlightColors.getInstance()
					.color("highlighted_verse"));
		}

		invalidate();
	}

	public void highlightVerse(int verseStart, int verseEnd) {
		updateHighlightedVerse(verseStart, verseEnd);
	}

	public void removeVerseHighlight() {
		updateHighlightedVerse(0, 0);
	}

	protected void onHighlightClicked(Highlight highlight) {

	}

	/**
	 * Both ends of a highlight count as inside it. The set iterates in ascending id_, and any
	 * match with id_ above -1 replaces the previous one, so the match with the largest id_ wins.
	 * For example, highlights id 3 [0,10] and id 7 [5,20] tapped at 8 give id 7.
	 */
	private Highlight findClickedHighlight(int offset) {
		if (mHighlights != null) {
			Highlight foundHighlight = null;
			long id = -1;
			for (Highlight h : mHighlights) {
				if (h.highlightStart_ <= offset && offset <= h.highlightEnd_) {
					if (id < h.id_) {
						foundHighlight = h;
					}
				}
			}
			return foundHighlight;
		} else {
			return null;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mFirstClickedOffset = getOffset((int) x, (int) y);
			startX = x;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			endX = x;
			mLastClickedOffset = getOffset((int) x, (int) y);
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		// do not create the context menu
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		final ViewTreeObserver observer = getViewTreeObserver();
		// Removing before adding keeps the controller from being registered twice, since
		// getSelectionControllers may already have added it to this observer.
		observer.removeOnTouchModeChangeListener(mSelectionModifierCursorController);
		observer.addOnTouchModeChangeListener(mSelectionModifierCursorController);
	}

	@Override
	protected void onDetachedFromWindow() {

		// Unregisters first, then dismisses every popup window, so no bar, handle or list stays on
		// screen after the view leaves its window.
		getViewTreeObserver().removeOnTouchModeChangeListener(mSelectionModifierCursorController);
		super.onDetachedFromWindow();

		hideControllers();
		hideEditActionBar();
		hideColorsActionBar();
		hideShadowHighlightsActionBar();
		hideMessageWindow();
		hideNoteListWindow();

	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}

	/**
	 * Orders highlights by id_ ascending. Two highlights with equal id_ count as the same element
	 * in mHighlights.
	 */
	class HighlightsComparator implements Comparator<Highlight> {

		@Override
		public int compare(Highlight lhs, Highlight rhs) {
			return lhs.id_ == rhs.id_ ? 0 : lhs.id_ < rhs.id_ ? -1 : 1;
		}
	}

	/**
	 * A stored highlight: character range, color, category type, translation and the verse numbers
	 * it covers. equals compares only highlightId_, which must be non-null on the receiver. The
	 * TreeSet ignores equals and uses id_.
	 */
	protected class Highlight {
		/**
		 * Categories sent by ColorsActionBar. CAT_HIGHLIGHT comes with a color name, and
		 * CAT_UNDERLINE comes with null.
		 */
		public static final int CAT_HIGHLIGHT = 0;
		public static final int CAT_UNDERLINE = 1;

		long id_;
		int highlightStart_;
		int highlightEnd_;
		int highlightColor_;
		String highlightId_;
		int type;
		String translation;
		int startVerseNumber;
		int endVerseNumber;

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof Highlight))
				return false;

			Highlight obj = (Highlight) o;
			if (highlightId_.compareTo(obj.highlightId_) != 0) {
				return false;
			}

			return true;
		}
	}

	/**
	 * Footnote and cross-reference popup. It tracks visibility in its own flag, because it counts
	 * as showing even while its popup is dismissed for lack of room.
	 */
	private class MessageWindow extends QuickActionBar {
		private boolean mVisible = false;

		public MessageWindow(boolean isUnderLine) {
			super(R.layout.footnote_crossrefs_layout, isUnderLine);
		}

		@Override
		public boolean isShowing() {
			return mVisible;
		}

		/**
		 * Limits the text height to the larger of the space above and below the line, in both
		 * cases measured with the extended top padding and the player height taken off. For
		 * example, 500 px above and 200 below give a max height of 500.
		 */
		public void showMessageWindow(int offset) {
			mVisible = true;

			TextView txtFootnote = (TextView) this.findViewById(R.id.txtMessage);

			int[] coords = new int[2];
			ScriptureEditTextBase.this.getLocationInWindow(coords);
			int lineNumber = getLayout().getLineForOffset(offset);
			Rect clip = getViewVisibleRect();
			TextView hostView = ScriptureEditTextBase.this;
			hostView.getLocationInWindow(coords);
			int lineTop = getLayout().getLineTop(lineNumber);
			int windowBottom = coords[1] + lineTop + getExtendedPaddingTop();
			int topDistance = windowBottom - clip.top - getExtendedPaddingTop();
			int height = getPlayerHeight();
			int bottomDistance = clip.bottom - windowBottom
					- getExtendedPaddingTop() - height;
			if (topDistance > bottomDistance) {
				txtFootnote.setMaxHeight(topDistance);
			} else {
				txtFootnote.setMaxHeight(bottomDistance);
			}
			super.showAtOffset(offset);
		}

		private void hideMessageWindow() {
			mVisible = false;

			this.hide();
		}

		public void setFootNoteText(Spanned message) {
			TextView txtFootnote = (TextView) findViewById(R.id.txtMessage);
			txtFootnote.setText(message);
			// LinkMovementMethod makes the link spans in the message respond to taps.
			txtFootnote.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Bar for a highlight that already exists. It also acts as the colors bar's listener, so a
	 * color chosen from it updates mHighlight instead of creating a new highlight.
	 */
	private class EditActionBar extends QuickActionBar implements OnColorsActionBarListener {
		private OnEditActionBarListener mListener = null;
		private boolean mVisible = false;
		Highlight mHighlight = null;

		public EditActionBar(int resource_id) {
			super(resource_id, false);
		}

		@Override
		public boolean isShowing() {
			return mVisible;
		}

		public void showActionBar(Highlight h) {
			mVisible = true;
			mHighlight = h;
			super.showAtOffset(h.highlightStart_);
		}

		private void hideActionBar() {
			mVisible = false;
			this.hide();
		}

		public void onItemClicked(int viewId) {
			if (mListener != null) {
				switch (viewId) {
				// Explain, note and compare look up the highlight again from the last tap offset,
				// not from mHighlight. The offsets passed on come from that lookup.
				case R.id.txtEditExplain:
					int chaeacterOffset = getClickedCharacterOffset();
					Highlight h = findClickedHighlight(chaeacterOffset);
					mListener.onExplainHighlight(h.highlightStart_, h.highlightEnd_);
					break;
				case R.id.txtEditColors:
					// Swaps the edit bar for the colors bar at the same highlight and sets this
					// bar as its listener, so the choice arrives in onHighlight below.
					mEditActionBar.hideActionBar();
					mColorsActionBar.setOnColorsActionBarListener(this);
					mColorsActionBar.showAtOffset(mHighlight.highlightStart_);
					break;
				case R.id.txtEditNote:
					int chaeacterOffset1 = getClickedCharacterOffset();
					Highlight h1 = findClickedHighlight(chaeacterOffset1);
					mListener.onCreateNote(h1.highlightStart_, h1.highlightEnd_);
					break;
				case R.id.txtEditCompare:
					int chaeacterOffset2 = getClickedCharacterOffset();
					Highlight h2 = findClickedHighlight(chaeacterOffset2);
					mListener.onCompare(h2.highlightStart_, h2.highlightEnd_);
					break;
				case R.id.txtRemoveHighlight:
					mListener.onRemoveHighlight(mHighlight);
					break;
				}
				// The base onItemClicked does nothing. Items are handled only when a listener has
				// been set.
				super.onItemClicked(viewId);
			}
		}

		public void setOnEditActionBarListener(OnEditActionBarListener listener) {
			mListener = listener;
		}

		@Override
		public void onHighlight(int highlightType, String color) {
			mListener.onUpdateHighlight(mHighlight, highlightType, color);
			hideColorsActionBar();
		}
	}

	/**
	 * Base for the floating bars. It inflates a layout that must contain highlight_action_bar and
	 * highlight_action_bar_items, sends each item's click to onItemClicked with the item's view
	 * id, and shows itself in a PopupWindow placed above or below a stored line.
	 */
	private class QuickActionBar extends RelativeLayout {
		protected int height = 0;
		protected PopupWindow mContainer;
		protected int line;
		private boolean isUnderLine = false;

		public QuickActionBar(int layout_id, boolean isUnderLine) {
			super(ScriptureEditTextBase.this.getContext());

			this.isUnderLine = isUnderLine;
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(layout_id, this, true);
			RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.highlight_action_bar);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);

			topLayout.setLayoutParams(params);
			// The bar's height is only known after layout, and getActionBarTop subtracts it for
			// bars placed above a line. So every global layout records the height and moves the
			// popup.
			topLayout.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.highlight_action_bar);
							height = topLayout.getHeight();
							updatePosition();
						}
					});

			LinearLayout itemsLayout = (LinearLayout) findViewById(R.id.highlight_action_bar_items);
			for (int in = 0; in < itemsLayout.getChildCount(); in++) {
				View item = itemsLayout.getChildAt(in);
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View item) {
						onItemClicked(item.getId());
					}
				});
			}
			mContainer = new PopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			mContainer.setClippingEnabled(false);
		}

		/**
		 * true places the bar below the line (top at the line bottom). false places it above
		 * (bottom at the line top).
		 */
		public void setWindowLocation(boolean underLine) {
			this.isUnderLine = underLine;

		}

		public void onItemClicked(int viewId) {
		}

		/**
		 * Shows the bar only when it fits entirely inside the visible rect. Otherwise it dismisses
		 * the popup. The x position is the host's left edge in the window.
		 */
		private void show() {
			if (!isPositionVisible()) {
				hide();
			} else {
				mContainer.setContentView(this);
				final int[] coords = new int[2];
				ScriptureEditTextBase.this.getLocationInWindow(coords);
				int barTop = getActionBarTop();

				mContainer.showAtLocation(ScriptureEditTextBase.this, 0, coords[0],
						barTop /* window */);
			}
		}

		/**
		 * Stores the line of offset. updatePosition() without arguments reuses it on later draws.
		 */
		public void showAtOffset(int offset) {
			line = getLayout().getLineForOffset(offset);
			show();
		}

		/**
		 * Moves an open popup, keeping its current height (-1), or shows it when it is closed. The
		 * bar is hidden as soon as it would leave the visible area.
		 */
		public void updatePosition(int offset) {
			line = getLayout().getLineForOffset(offset);
			if (!isPositionVisible()) {
				hide();
			} else {
				final int[] coords = new int[2];
				ScriptureEditTextBase.this.getLocationInWindow(coords);
				if (mContainer.isShowing()) {
					int barTop = getActionBarTop();

					// a height of -1 keeps the current popup height
					mContainer.update(coords[0] + 0, barTop, ScriptureEditTextBase.this.getWidth(),
							-1);
				} else {
					show();
				}
			}
		}

		public void updatePosition() {
			if (!isPositionVisible()) {
				hide();
			} else {
				final int[] coords = new int[2];
				ScriptureEditTextBase.this.getLocationInWindow(coords);
				if (mContainer.isShowing()) {
					int barTop = getActionBarTop();
					mContainer.update(coords[0] + 0, barTop, ScriptureEditTextBase.this.getWidth(),
							-1);
				} else {
					show();
				}
			}
		}

		public void hide() {
			mContainer.dismiss();
		}

		public boolean isShowing() {
			return mContainer.isShowing();
		}

		/**
		 * In window coordinates, a bar below the line starts at the line bottom, and a bar above
		 * it starts height px above the line top. For example, host y 200, line top 300, top
		 * padding 10 and height 60 give 450 for a bar above the line.
		 */
		private int getActionBarTop() {
			TextView hostView = ScriptureEditTextBase.this;
			final int[] coords = mTempCoords;
			hostView.getLocationInWindow(coords);

			int windowTop;

			if (isUnderLine) {
				int barTop = getLayout().getLineBottom(line);
				windowTop = coords[1] + barTop + getExtendedPaddingTop();
			} else {
				int barTop = getLayout().getLineTop(line);
				windowTop = coords[1] + barTop - height + getExtendedPaddingTop();
			}
			return windowTop;
		}

		/**
		 * The matching bottom edge: the line bottom plus height below the line, or the line top
		 * itself for a bar above the line.
		 */
		private int getActionBarBottom() {
			TextView hostView = ScriptureEditTextBase.this;
			final int[] coords = mTempCoords;
			hostView.getLocationInWindow(coords);

			int windowBottom;
			if (isUnderLine) {
				int barTop = getLayout().getLineBottom(line);
				windowBottom = coords[1] + barTop + height + getExtendedPaddingTop();
			} else {
				int barTop = getLayout().getLineTop(line);
				windowBottom = coords[1] + barTop + getExtendedPaddingTop();
			}
			return windowBottom;
		}

		/**
		 * The whole bar must lie between the visible top and bottom. Partly covered bars are
		 * hidden, not clipped.
		 */
		protected boolean isPositionVisible() {

			Rect clip = getViewVisibleRect();

			int windowTop = getActionBarTop();
			int windowBottom = getActionBarBottom();

			return windowTop >= clip.top && windowBottom <= clip.bottom;
		}
	}

	/**
	 * One selection handle drawn in its own PopupWindow. mPositionX and mPositionY are relative to
	 * the host's top-left corner, and the hotspot marks the point of the drawable that rests on
	 * the text.
	 */
	private class HandleView extends View {
		private Drawable mDrawable;
		private PopupWindow mContainer;
		private boolean mPositionOnTop = false; // always false

		private int mPositionX;
		private int mPositionY;
		private CursorController mController;
		private boolean mIsDragging;
		private float mTouchToWindowOffsetX;
		private float mTouchToWindowOffsetY;
		private int mLastParentX;
		private int mLastParentY;
		private float mTouchOffsetY;
		private float mHotspotX;
		private float mHotspotY;

		private int mHeight;

		public static final int LEFT = 0;
		public static final int RIGHT = 2;

		public HandleView(CursorController controller, int pos) {
			super(ScriptureEditTextBase.this.getContext());
			mController = controller;
			mContainer = new PopupWindow(ScriptureEditTextBase.this.getContext(), null,
					android.R.attr.textSelectHandleWindowStyle);
			mContainer.setClippingEnabled(false);

			setOrientation(pos);
		}

		/**
		 * The hotspot is placed near the inner edge of the drawable: three quarters across for
		 * LEFT, one quarter across for RIGHT, using integer division. For example, a width of 22
		 * gives (22/4)*3 = 15 and 22/4 = 5. mTouchOffsetY at -30% of the height moves the tracked
		 * point upward while dragging.
		 */
		public void setOrientation(int pos) {
			switch (pos) {
			case LEFT:
				mDrawable = mSelectHandleLeft;
				int handleWidthL = mDrawable.getIntrinsicWidth();
				mHotspotX = (handleWidthL / 4) * 3;
				break;

			case RIGHT:
				mDrawable = mSelectHandleRight;
				int handleWidthR = mDrawable.getIntrinsicWidth();
				mHotspotX = handleWidthR / 4;
				break;
			}
			int handleHeight = mDrawable.getIntrinsicHeight();
			mTouchOffsetY = -handleHeight * 0.3f;
			mHotspotY = 0;
			mHeight = handleHeight;
			invalidate();
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
		}

		/**
		 * Shows the popup at the host's window position plus the handle offset, or hides it when
		 * the hotspot is not visible.
		 */
		public void show() {
			if (!isPositionVisible()) {
				hide();
				return;
			}
			mContainer.setContentView(this);
			final int[] coords = mTempCoords;
			ScriptureEditTextBase.this.getLocationInWindow(coords);
			int x = coords[0] + mPositionX;
			int y = coords[1] + mPositionY;
			mContainer.showAtLocation(ScriptureEditTextBase.this, 0, x, y);
		}

		public void hide() {
			mIsDragging = false;
			mContainer.dismiss();
		}

		/**
		 * Always true while dragging, so a handle under the finger is not dismissed mid-drag.
		 * Otherwise it rebuilds the host's visible rect, as getViewVisibleRect does, and checks
		 * that the hotspot point is inside it.
		 */
		private boolean isPositionVisible() {
			if (mIsDragging) {
				return true;
			}

			final int extendedPaddingTop = getExtendedPaddingTop();
			final int extendedPaddingBottom = getExtendedPaddingBottom();
			final int paddingLeft = getCompoundPaddingLeft();
			final int paddingRight = getCompoundPaddingRight();

			int offsetX = 0;
			int offsetY = 0;

			TextView hostView = ScriptureEditTextBase.this;
			int width = hostView.getWidth();
			int height = hostView.getHeight();

			if (mTempRect == null)
				mTempRect = new Rect();
			Rect clip = mTempRect;
			clip.left = offsetX + paddingLeft;
			clip.top = offsetY + extendedPaddingTop;
			clip.right = offsetX + width - paddingRight;
			clip.bottom = offsetY + height - extendedPaddingBottom;

			final ViewParent parent = hostView.getParent();
			if (parent == null || !parent.getChildVisibleRect(hostView, clip, null)) {
				return false;
			}

			final int[] coords = mTempCoords;
			hostView.getLocationInWindow(coords);
			final int posX = coords[0] + mPositionX + (int) mHotspotX;
			final int posY = coords[1] + mPositionY + (int) mHotspotY;

			return posX >= clip.left && posX <= clip.right && posY >= clip.top
					&& posY <= clip.bottom;
		}

		/**
		 * Stores the position minus the host scroll, then moves or shows the popup, or hides it
		 * when out of view. While dragging, if the host has moved in the window (for example, the
		 * outer scroller moved), the touch offsets shift by the same amount so the handle stays
		 * under the finger.
		 */
		private void moveTo(int x, int y) {
			mPositionX = x - ScriptureEditTextBase.this.getScrollX();
			mPositionY = y - ScriptureEditTextBase.this.getScrollY();
			if (isPositionVisible()) {
				int[] coords = null;
				if (mContainer.isShowing()) {
					coords = mTempCoords;
					ScriptureEditTextBase.this.getLocationInWindow(coords);
					int x1 = coords[0] + mPositionX;
					int y1 = coords[1] + mPositionY;

					mContainer.update(x1, y1, -1, -1);
				} else {
					show();
				}

				if (mIsDragging) {
					if (coords == null) {
						coords = mTempCoords;
						ScriptureEditTextBase.this.getLocationInWindow(coords);
					}
					if (coords[0] != mLastParentX || coords[1] != mLastParentY) {
						mTouchToWindowOffsetX += coords[0] - mLastParentX;
						mTouchToWindowOffsetY += coords[1] - mLastParentY;
						mLastParentX = coords[0];
						mLastParentY = coords[1];
					}
				}
			} else {
				hide();
			}
		}

		@Override
		public void onDraw(Canvas c) {
			// The drawable is drawn at its intrinsic size at the origin. onMeasure gives the view
			// exactly that size.
			mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());

			if (mPositionOnTop) {
				c.save();
				c.rotate(180, ScriptureEditTextBase.this.getWidth() / 2,
						ScriptureEditTextBase.this.getHeight() / 2);
				mDrawable.draw(c);
				c.restore();
			} else
				mDrawable.draw(c);
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// DOWN records the offset between the raw finger position and the handle and starts
			// the drag. MOVE turns the finger position back into a hotspot position and sends it
			// to the controller. UP and CANCEL end the drag and let the controller snap both
			// handles into place. The event is always consumed.
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				final float rawX = ev.getRawX();
				final float rawY = ev.getRawY();
				mTouchToWindowOffsetX = rawX - mPositionX;
				mTouchToWindowOffsetY = rawY - mPositionY;
				final int[] coords = mTempCoords;
				ScriptureEditTextBase.this.getLocationInWindow(coords);
				mLastParentX = coords[0];
				mLastParentY = coords[1];
				mIsDragging = true;
				break;

			case MotionEvent.ACTION_MOVE:
				final float rawX1 = ev.getRawX();
				final float rawY1 = ev.getRawY();
				// For example, raw X 300, a down offset of 100 and hotspot 15 give x 215 for the
				// controller. The y value also adds mTouchOffsetY, so the tracked point is
				// slightly above the finger.
				final float newPosX = rawX1 - mTouchToWindowOffsetX + mHotspotX;
				final float newPosY = rawY1 - mTouchToWindowOffsetY + mHotspotY + mTouchOffsetY;
				mController.updatePosition(this, Math.round(newPosX), Math.round(newPosY));
				break;

			case MotionEvent.ACTION_UP:
				// Fall through
			case MotionEvent.ACTION_CANCEL:
				mIsDragging = false;
				mController.updatePosition();
				break;
			}

			return true;
		}

		public boolean isDragging() {
			return mIsDragging;
		}

		/**
		 * The left edge is the x of offset minus the hotspot. The top is the line bottom when
		 * bottom is true, or one handle height above the line top otherwise. Scroll is added, the
		 * result is converted to view coordinates, and moveTo then removes the scroll again.
		 */
		void positionAtCursor(final int offset, boolean bottom) {
			final int width = mDrawable.getIntrinsicWidth();
			final int height = mDrawable.getIntrinsicHeight();

			int left;
			int line = ScriptureEditTextBase.this.getLayout().getLineForOffset(offset);
			final int lineTop = ScriptureEditTextBase.this.getLayout().getLineTop(line);
			final int lineBottom = ScriptureEditTextBase.this.getLayout().getLineBottom(line);

			Rect bounds = sCursorControllerTempRect;
			left = (int) (ScriptureEditTextBase.this.getLayout().getPrimaryHorizontal(offset) - mHotspotX);
			bounds.left = left + getScrollX();
			int y = bottom ? lineBottom : lineTop - mHeight;
			bounds.top = y + getScrollY();
			bounds.right = bounds.left + width;
			bounds.bottom = bounds.top + height;

			ScriptureEditTextBase.this.convertFromViewportToContentCoordinates(bounds);

			moveTo(bounds.left, bounds.top);
		}
	}

	/**
	 * Static scratch rect used by positionAtCursor. Every handle of every instance writes into it.
	 */
	private static Rect sCursorControllerTempRect = new Rect();

	/**
	 * Bar listing one button per translation whose shadow highlight covers the currently selected
	 * verse. A button tap hands that highlight to the outside listener.
	 */
	private class ShadowHighlightsActionBar extends QuickActionBar {
		private OnShadowBarListener mListener;
		private boolean mVisible = false;

		public ShadowHighlightsActionBar(int layoutId) {
			super(layoutId, false);
		}

		@Override
		public boolean isShowing() {
			return mVisible;
		}

		public void showActionBar(int offset) {
			mVisible = true;
			// find the Highlights
			generateView();

			super.showAtOffset(offset);
		}

		private void hideActionBar() {
			mVisible = false;
			this.hide();
		}

		public void setOnClickListener(OnShadowBarListener listener) {
			mListener = listener;
		}

		@SuppressLint("InflateParams")
		private void generateView() {
			LinearLayout itemsLayout = (LinearLayout) this
					.findViewById(R.id.highlight_action_bar_items);
			itemsLayout.removeAllViews();

			ArrayList<Highlight> verseShadowHighlight = new ArrayList<Highlight>();
			ArrayList<String> translations = new ArrayList<String>();

			int verseNumber = getSelectionControllers().getVerseNumber();
			for (Highlight highlight : mShadowHighlights) {
				if (highlight.startVerseNumber <= verseNumber
						&& verseNumber <= highlight.endVerseNumber) {
					if (!translations.contains(highlight.translation)) {
						translations.add(highlight.translation);
						verseShadowHighlight.add(highlight);
					}
				}
			}

			int itemHeight = (int) CustomApplication.getAppContext().getResources()
					.getDimension(R.dimen.button_height);

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			for (int in = 0; in < verseShadowHighlight.size(); in++) {
				{
					View viewItem = inflater.inflate(R.layout.action_bar_item, null, false);
					if (in == 0) {
						viewItem.setBackgroundResource(R.drawable.action_bar_button_left);

					} else {
						if (in == verseShadowHighlight.size() - 1) {
							viewItem.setBackgroundResource(R.drawable.action_bar_button_right);

						} else {

							viewItem.setBackgroundResource(R.drawable.action_bar_button_middle);

						}
					}

					if (verseShadowHighlight.size() == 1) {
						viewItem.setBackgroundResource(R.drawable.action_bar_button_round);

					}
					((TextView) viewItem).setText(verseShadowHighlight.get(in).translation);
					itemsLayout.addView(viewItem);
					viewItem.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, itemHeight));
					viewItem.setTag(verseShadowHighlight.get(in));
					viewItem.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View item) {
							onItemClicked(item);
						}
					});
				}
			}
		}

		/**
		 * The tag holds the Highlight set in generateView. The bar closes after the listener is
		 * called, and nothing happens without a listener.
		 */
		public void onItemClicked(View view) {
			if (mListener != null) {
				mListener.onTranslationSelected((Highlight) view.getTag());
				hideShadowHighlightsActionBar();
			}
		}
	}

	/**
	 * Bar shown for a fresh selection. It offers explain, highlight, note, compare, copy and, when
	 * it applies, shadow highlights.
	 */
	private class CreateActionBar extends QuickActionBar {
		OnCreateActionBarListener mListener = null;
		private boolean mVisible = false;

		public CreateActionBar(int layoutId) {
			super(layoutId, false);
		}

		@Override
		public boolean isShowing() {
			return mVisible;
		}

		public void showActionBar(int offset) {
			mVisible = true;
			// The shadow item starts hidden and is shown only when some shadow highlight covers
			// the controller's verse number.
			View v = this.findViewById(R.id.shadowHighlight);
			v.setVisibility(View.GONE);

			if (mShadowHighlights != null) {
				if (containShadowHighlight()) {
					v.setVisibility(View.VISIBLE);
				}
			}

			super.showAtOffset(offset);
		}

		private boolean containShadowHighlight() {
			int verseNumber = getSelectionControllers().getVerseNumber();
			for (Highlight highlight : mShadowHighlights) {
				if (highlight.startVerseNumber <= verseNumber
						&& verseNumber <= highlight.endVerseNumber) {
					return true;
				}
			}
			return false;
		}

		private void hideActionBar() {
			mVisible = false;
			this.hide();
		}

		public void setOnCreateActionBarListener(OnCreateActionBarListener listener) {
			mListener = listener;
		}

		/**
		 * The selection is read at tap time. Highlight uses the word-grown limits from
		 * getPhraseLimites, and the other actions pass the raw selection.
		 */
		public void onItemClicked(int viewId) {
			if (mListener != null) {
				int start = getSelectionStart();
				int end = getSelectionEnd();
				switch (viewId) {

				case R.id.txtExplain:
					mListener.onExplainHighlight(start, end);
					break;
				case R.id.txtHighlight:
					int[] location = new int[2];
					getPhraseLimites(location);
					mListener.onCreateHighlight(location[0], location[1], null);
					break;
				case R.id.txtNote:
					mListener.onAddNote(start, end);
					break;
				case R.id.shadowHighlight:
					mListener.onShadowHighlights(start,end);
					break;
				case R.id.txtCompare:
					mListener.onCompare(start, end);
					break;
				case R.id.txtCopy:
					mListener.onCopySelection(start, end);
					break;
				}
				super.onItemClicked(viewId);
			}
		}
	}

	/**
	 * Maps each color item to CAT_HIGHLIGHT with a color name, and the underline item to
	 * CAT_UNDERLINE with null. The listener is the controller for a new selection, or
	 * EditActionBar for an existing highlight.
	 */
	private class ColorsActionBar extends QuickActionBar {
		private OnColorsActionBarListener mListener = null;
		private boolean mVisible = false;

		public ColorsActionBar() {
			super(R.layout.action_bar_colors, false);
		}

		@Override
		public boolean isShowing() {
			return mVisible;
		}

		public void showAtOffset(int offset) {
			mVisible = true;
			super.showAtOffset(offset);
		}

		private void hideActionBar() {
			mVisible = false;
			this.hide();
		}

		public void onItemClicked(int viewId) {
			if (mListener != null) {
				switch (viewId) {

				case R.id.txtUnderline:
					mListener.onHighlight(Highlight.CAT_UNDERLINE, null);
					break;
				case R.id.imgYellow:
					mListener.onHighlight(Highlight.CAT_HIGHLIGHT, "yellow");
					break;
				case R.id.imgRed:
					mListener.onHighlight(Highlight.CAT_HIGHLIGHT, "red");
					break;
				case R.id.imgGreen:
					mListener.onHighlight(Highlight.CAT_HIGHLIGHT, "green");
					break;
				case R.id.imgBlue:
					mListener.onHighlight(Highlight.CAT_HIGHLIGHT, "blue");
					break;
				case R.id.imgPurple:
					mListener.onHighlight(Highlight.CAT_HIGHLIGHT,
							"purple");
					break;
				case R.id.imgPink:
					mListener.onHighlight(Highlight.CAT_HIGHLIGHT, "pink");
					break;
				}
				super.onItemClicked(viewId);
			}
		}

		public void setOnColorsActionBarListener(OnColorsActionBarListener listener) {
			mListener = listener;
		}
	}

	/**
	 * Owns both handles and the create bar, and replaces the outer colors bar and shadow bar. As
	 * the create and colors listener it handles highlight color choice internally and forwards the
	 * other actions to the outside listener, closing the selection around them.
	 */
	private class SelectionModifierCursorController implements CursorController,
			OnCreateActionBarListener, OnColorsActionBarListener {
		private int verseNumber;
		private BackgroundColorSpan mBackgroundColorSpan;

		private HandleView mStartHandle, mEndHandle;
		private boolean mIsShowing;
		private CreateActionBar mCreateActionBar;

		OnCreateActionBarListener mListener = null;

		SelectionModifierCursorController() {
			mBackgroundColorSpan = null;
			mStartHandle = new HandleView(this, HandleView.LEFT);
			mEndHandle = new HandleView(this, HandleView.RIGHT);

			// Span color for the selection itself. getTextSelection applies it together with the
			// verse span.
			mBackgroundColorSpan = new BackgroundColorSpan(HighlightColors.getInstance()
					.color("selection"));

			mCreateActionBar = new CreateActionBar(R.layout.action_bar_create);
			mColorsActionBar = new ColorsActionBar();
			mShadowHighlightsBar = new ShadowHighlightsActionBar(R.layout.shadow_action_bar);
		}

		public void setVerseNumber(int verseNumber) {
			this.verseNumber = verseNumber;
		}

		public int getVerseNumber() {
			return this.verseNumber;
		}
		/**
		 * Keeps the outside listener and puts itself between it and the create bar. The outside
		 * listener must be set before the create bar's actions are used, because the handlers
		 * below call it without a null check.
		 */
		public void setOnCreateActioBarListener(OnCreateActionBarListener listener) {
			mListener = listener;
			mCreateActionBar.setOnCreateActionBarListener(this);
		}

		/**
		 * Copies the current text and attaches the verse span and the selection span to it. The
		 * same span objects are reused, so each copy moves them to the current ranges.
		 */
		private CharSequence getTextSelection(int selectionStart, int selectionEnd,
				Spannable span) {
			SpannableStringBuilder s = new SpannableStringBuilder(span);

			s.setSpan(mHighlightedVerseSpan, mVerseLimits[0], mVerseLimits[1], 0);
			s.setSpan(mBackgroundColorSpan, selectionStart, selectionEnd, 0);

			return s;
		}

		/**
		 * Sets the selection first, because updatePosition and the create bar both read it. Then
		 * it places and shows both handles and opens the create bar at the selection start.
		 */
		public void show(int selectionStart, int selectionEnd) {
			mIsShowing = true;
			Selection.setSelection(getText(), selectionStart, selectionEnd);
			updatePosition();
			mStartHandle.show();
			mEndHandle.show();
			mCreateActionBar.showActionBar(selectionStart);
			invalidate();
		}

		/**
		 * Collapses the selection to (0, 0), so the next draw's updateSelection puts the selection
		 * span on an empty range. It then closes the handles and all three bars.
		 */
		public void hide() {
			Selection.setSelection(getText(), 0, 0);

			mStartHandle.hide();
			mEndHandle.hide();
			mCreateActionBar.hideActionBar();
			mColorsActionBar.hideActionBar();
			mShadowHighlightsBar.hideActionBar();
			mIsShowing = false;
			invalidate();
		}

		public boolean isShowing() {
			return mIsShowing;
		}

		/**
		 * Replaces the text with the span copy and sets the selection again, since setText resets
		 * it. onDraw calls this on every pass.
		 */
		public void updateSelection(int selectionStart, int selectionEnd) {
			CharSequence text = getTextSelection(selectionStart, selectionEnd, getText());
			setText(text);
			setSelection(selectionStart, selectionEnd);
		}

		/**
		 * The start handle can never pass the end, and the end handle can never pass the start.
		 * Equal offsets are pushed one character apart, so the selection never becomes empty. For
		 * example, with selection 10..20, dragging the start to 20 gives 19..20, and dragging it
		 * past 20 is ignored. An unchanged offset returns early.
		 */
		public void updatePosition(HandleView handle, int x, int y) {
			int selectionStart = getSelectionStart();
			int selectionEnd = getSelectionEnd();
			final int previousOffset = handle == mStartHandle ? selectionStart : selectionEnd;
			int offset = getHysteresisOffset(x, y, previousOffset);

			if (handle == mStartHandle) {
				if (selectionStart == offset || offset > selectionEnd) {
					return;
				}
				if (offset == selectionEnd) {
					offset--;
				}
				selectionStart = offset;
			} else {
				if (selectionEnd == offset || offset < selectionStart) {
					return;
				}
				if (offset == selectionStart) {
					offset++;
				}
				selectionEnd = offset;
			}

			updateSelection(selectionStart, selectionEnd);
			updatePosition();
		}

		/**
		 * Hides everything when either end is negative. Both handles are placed below their lines.
		 * Each open bar follows the selection start unless the start handle is being dragged or
		 * the start lies in an inactive region, in which case that bar is dismissed.
		 */
		public void updatePosition() {
			if (isShowing()) {
				int selectionStart = getSelectionStart();
				int selectionEnd = getSelectionEnd();

				if (selectionStart < 0 || selectionEnd < 0) {
					hide();
					return;
				}

				mStartHandle.positionAtCursor(selectionStart, true);
 
				mEndHandle.positionAtCursor(selectionEnd, true);

				if (!mStartHandle.isDragging()
						&& isControllerInsideActiveRegion(selectionStart, selectionEnd)
						&& mCreateActionBar.isShowing()) {
					mCreateActionBar.updatePosition(selectionStart);
				} else {
					mCreateActionBar.hide();
				}

				if (!mStartHandle.isDragging()
						&& isControllerInsideActiveRegion(selectionStart, selectionEnd)
						&& mColorsActionBar.isShowing()) {
					mColorsActionBar.updatePosition(selectionStart);
				} else {
					mColorsActionBar.hide();
				}

				if (!mStartHandle.isDragging()
						&& isControllerInsideActiveRegion(selectionStart, selectionEnd)
						&& mShadowHighlightsBar.isShowing()) {
					mShadowHighlightsBar.updatePosition(selectionStart);
				} else {
					mShadowHighlightsBar.hide();
				}
			}
		}

		@Override
		public void onTouchModeChanged(boolean isInTouchMode) {
			// Leaving touch mode, for example through keyboard navigation, clears the selection.
			if (!isInTouchMode) {
				hide();
			}
		}

		@Override
		public void onCreateHighlight(int startOffset, int endOffset, String color) {
			mColorsActionBar.showAtOffset(startOffset);
			mColorsActionBar.setOnColorsActionBarListener(this);

			mCreateActionBar.hideActionBar();

		}

		@Override
		public void onCopySelection(int startOffset, int endOffset) {
			// Copy, note and explain close the selection before telling the outside listener.
			hide();
			mListener.onCopySelection(startOffset, endOffset);
		}

		@Override
		public void onAddNote(int startOffset, int endOffset) {
			hide();
			mListener.onAddNote(startOffset, endOffset);
		}

		@Override
		public void onExplainHighlight(int start, int end) {
			hide();
			mListener.onExplainHighlight(start, end);
		}

		@Override
		public void onHighlight(int highlightType, String color) {

			mColorsActionBar.hide();
			int[] location = new int[2];
			getPhraseLimites(location);

			if (highlightType == Highlight.CAT_HIGHLIGHT) {
				mListener.onCreateHighlight(location[0], location[1], color);
			} else if (highlightType == Highlight.CAT_UNDERLINE) {
				mListener.onUnderlineSelection(location[0], location[1]);
			}
			hide();
		}

		@Override
		public void onUnderlineSelection(int startOffset, int endOffset) {
			int[] location = new int[2];
			getPhraseLimites(location);

			mListener.onUnderlineSelection(location[0], location[1]);
			hide();
		}

		@Override
		public void onShadowHighlights(int startOffset, int endOffset) {
			mCreateActionBar.hideActionBar();

			mShadowHighlightsBar.showActionBar(startOffset);
		}

		@Override
		public void onCompare(int startOffset, int endOffset) {
			// Unlike copy and note, the listener is called while the selection is still set, and
			// the selection is cleared afterwards.
			mListener.onCompare(startOffset, endOffset);
			hide();
		}

	}

	/**
	 * Popup list of TypeInfo items such as notes or questions, tied to one text line. Its height
	 * is the total height of its rows, capped by the room left in the visible area, and its width
	 * is the host width minus padding on both sides.
	 */
	private class ItemsListWindow<T extends TypeInfo> extends RelativeLayout {
		private int mWindowHeight = 0;
		private ListView mNoteList = null;
		private ArrayList<T> mItems = null;
		private int mListItemHeight = 0;
		private boolean mIsAboveLine = false;
		private boolean isShowing = false;
		private int mNoteListViewPadding = 0;
		private PopupWindow mContainer;
		private int mLine;

		public ItemsListWindow(ArrayList<JournalItem> list, int line) {
			super(ScriptureEditTextBase.this.getContext());
			this.setBackgroundColor(Color.parseColor(CustomApplication.getAppContext().getString(
					R.color.gray_1)));
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.note_list_view, this, true);

			mLine = line;
			mItems = (ArrayList<T>) (ArrayList) list;

			mNoteListViewPadding = (int) getResources().getDimension(R.dimen.note_listview_padding);
			mNoteList = (ListView) findViewById(R.id.noteListViewId);

			mNoteList.setAdapter(new NoteListAdapter());

			determineWindowLocation(line);

			mContainer = new PopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			mContainer.setClippingEnabled(false);
		}

		/**
		 * When the first item is a QuestionItem, one extra row is added for asking a new question.
		 * An empty list gets no extra row.
		 */
		public int getExtraLinesCount() {
			if (mItems.size() > 0) {
				T item = mItems.get(0);
				if (item instanceof QuestionsView.QuestionItem) {
					return 1;
				}
			}
			return 0;
		}

		public int getListItemHeight() {
			return mListItemHeight;
		}

		public int getWindowPadding() {
			return mNoteListViewPadding;
		}

		/**
		 * Sets mIsAboveLine when the gap from the line top to the visible bottom is larger than
		 * the gap from the visible top to the line bottom. When it is set, getWindowTop anchors
		 * the window at the line top and the list grows downward. Otherwise the window's bottom is
		 * anchored below the line and the list grows upward. The measured list height is then
		 * capped; for example, 600 px of rows with 400 px of room give 400.
		 */
		private void determineWindowLocation(int line) {

			
			mIsAboveLine = false;
			int maxPossibleHeight;
			TextView hostView = ScriptureEditTextBase.this;
			Rect clip = getViewVisibleRect();
			clip.bottom -= getPlayerHeight();
			int[] coords = new int[2];
			hostView.getLocationInWindow(coords);
			int lineTop = coords[1] + getLayout().getLineTop(line) + getExtendedPaddingTop();
			int lineBottom = coords[1] + getLayout().getLineBottom(line) + getExtendedPaddingTop();

			if (Math.abs(clip.bottom - lineTop) > Math.abs(clip.top - lineBottom)) {
				mIsAboveLine = true;
			}

			if (mIsAboveLine) {
				if (lineTop - mListItemHeight > clip.top) {
					maxPossibleHeight = clip.bottom - (lineTop - mListItemHeight);
				} else {
					maxPossibleHeight = (clip.bottom - clip.top) - mListItemHeight
							- mNoteListViewPadding;
				}
			} else {
				if ((lineBottom + mListItemHeight) < clip.bottom) {
					maxPossibleHeight = lineBottom + mListItemHeight - clip.top - mTopPadding;
				} else {
					maxPossibleHeight = (clip.bottom - clip.top) - mListItemHeight
							- mNoteListViewPadding;
				}
			}

			int height = setListViewHeightBasedOnItems();

			if (height > maxPossibleHeight) {
				height = maxPossibleHeight;
			}

			mWindowHeight = height;
		}

		public boolean isShowing() {
			return isShowing;
		}

		/**
		 * Swaps in the new data, refreshes the adapter and recomputes placement and height before
		 * showing.
		 */
		public void showWindow(ArrayList<JournalItem> list, int line) {
			this.mItems = (ArrayList<T>) (ArrayList) list;
			mLine = line;
			((NoteListAdapter) mNoteList.getAdapter()).notifyDataSetChanged();
			determineWindowLocation(line);
			show();
		}

		/**
		 * The flag is set even when the window does not fit and the popup stays dismissed. onDraw
		 * keeps calling updatePosition while the flag is set, which shows the popup once it fits.
		 */
		private void show() {
			isShowing = true;
			if (!isPositionVisible()) {
				hide();
			} else {
				mContainer.setContentView(this);
				int[] coords = new int[2];
				ScriptureEditTextBase.this.getLocationInWindow(coords);
				int windowTop = getWindowTop();
				mContainer.showAtLocation(ScriptureEditTextBase.this, 0, coords[0]
						+ mNoteListViewPadding, windowTop);
			}
		}

		/**
		 * Only this clears the flag. The private hide dismisses the popup but keeps it marked as
		 * showing.
		 */
		public void hideWindow() {
			isShowing = false;
			hide();
		}

		public void updatePosition() {

			if (!isPositionVisible()) {
				hide();
			} else {
				int[] coords = new int[2];
				ScriptureEditTextBase.this.getLocationInWindow(coords);
				if (mContainer.isShowing()) {

					int barTop = getWindowTop();

					// For example, a host 1080 px wide with 20 px padding gives a popup 1040 px
					// wide, shifted 20 px right, with the height capped in
					// determineWindowLocation.
					mContainer.update(coords[0] + mNoteListViewPadding, barTop,
							ScriptureEditTextBase.this.getWidth() - 2 * mNoteListViewPadding,
							mWindowHeight);
				} else {
					show();
				}
			}
		}

		private void hide() {
			mContainer.dismiss();
		}

		/**
		 * Window top in window coordinates: one row height above the line top when anchored at the
		 * top, or the window height above the line bottom plus one row otherwise.
		 */
		private int getWindowTop() {
			TextView hostView = ScriptureEditTextBase.this;
			final int[] coords = mTempCoords;
			hostView.getLocationInWindow(coords);
			int windowTop;

			if (mIsAboveLine) {
				int barTop = getLayout().getLineTop(mLine);
				windowTop = coords[1] + barTop - mListItemHeight + getExtendedPaddingTop();
			} else {
				int barTop = getLayout().getLineBottom(mLine);
				windowTop = coords[1] + barTop + mListItemHeight + getExtendedPaddingTop()
						- mWindowHeight;
			}
			return windowTop;

		}

		private int getWindowBottom() {
			TextView hostView = ScriptureEditTextBase.this;
			final int[] coords = mTempCoords;
			hostView.getLocationInWindow(coords);
			int windowBottom;
			if (mIsAboveLine) {
				int barTop = getLayout().getLineTop(mLine);

				windowBottom = coords[1] + barTop + getExtendedPaddingTop() - mListItemHeight
						+ mWindowHeight;

			} else {
				int barTop = getLayout().getLineBottom(mLine);
				windowBottom = coords[1] + barTop + getExtendedPaddingTop() + mListItemHeight;
			}

			return windowBottom;

		}

		/**
		 * The whole list window must lie inside the visible rect, or it is dismissed.
		 */
		private boolean isPositionVisible() {
			Rect clip = getViewVisibleRect();
			int windowTop = getWindowTop();
			int windowBottom = getWindowBottom();

			return windowTop >= clip.top && windowBottom <= clip.bottom;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Sets the list height again after each measure, so the list always covers all its
			// rows.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			setListViewHeightBasedOnItems();
		}

		/**
		 * Sets the list height to the total height of its items and dividers
		 * and returns it.
		 */
		public int setListViewHeightBasedOnItems() {
			// Measures every row with unspecified size and adds one divider between each pair of
			// rows. For example, three rows of 100 px and a 2 px divider give 300 + 2*2 = 304. The
			// list's layout params are set to that total, and the total is returned.
			ListAdapter listAdapter = mNoteList.getAdapter();

			int totalItemsHeight = 0;
			if (listAdapter != null) {
				int numberOfItems = listAdapter.getCount();

				// Get total height of all items.
				for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
					View item = listAdapter.getView(itemPos, null, mNoteList);
					item.measure(0, 0);
					totalItemsHeight += item.getMeasuredHeight();
				}

				// Get total height of all item dividers.
				int totalDividersHeight = mNoteList.getDividerHeight() * (numberOfItems - 1);
				ViewGroup.LayoutParams params = mNoteList.getLayoutParams();
				params.height = totalItemsHeight + totalDividersHeight;
				mNoteList.setLayoutParams(params);
				mNoteList.requestLayout();
				return params.height;
			} else {
				return totalItemsHeight;
			}
		}

		class NoteListAdapter extends BaseAdapter {
			/**
			 * Reports the real items plus the optional ask row. Positions at or past mItems.size()
			 * render that ask row.
			 */
			public int getCount() {
				return mItems.size() + getExtraLinesCount();
			}

			public Object getItem(int arg0) {
				return null;
			}

			public long getItemId(int arg0) {
				return 0;
			}

			@SuppressLint("InflateParams")
			public View getView(final int position, View currentView, ViewGroup arg2) {
				View view;

				if (currentView == null) {
					LayoutInflater inflater = (LayoutInflater) CustomApplication.getAppContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.note_item, null);
				} else {
					view = currentView;
				}
				if (position < mItems.size()) {
					TypeInfo data = mItems.get(position);
					String sText = data.getText().trim();

					TextView txt = (TextView) view.findViewById(R.id.noteTextId);
					txt.setText(sText);
					txt.setTextColor(Color.WHITE);

					// The text line is hidden when it is empty after trimming, so the row shrinks
					// to just the title.
					if (sText.length() == 0) {
						txt.setVisibility(View.GONE);

					} else {
						txt.setVisibility(View.VISIBLE);
					}

					TextView txt1 = (TextView) view.findViewById(R.id.noteTitleId);
					sText = data.getTitle();
					txt1.setText(sText);
					txt1.setTextColor(Color.WHITE);
				} else {
					TextView txt = (TextView) view.findViewById(R.id.noteTextId);
					txt.setText("");
					txt.setVisibility(View.GONE);
					TextView txt1 = (TextView) view.findViewById(R.id.noteTitleId);
					txt1.setText("Have a question? Ask here.");
					txt1.setTextColor(Color.rgb(135, 206, 250));
				}

				// The position is stored as a tag so the shared click listener knows which row was
				// tapped.
				view.setTag(position);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A JournalItem opens through showCreateNoteView. A QuestionItem opens its
						// question page on App.getServer() in the browser, and the ask row opens
						// the new-question page there. FLAG_ACTIVITY_NEW_TASK is needed because
						// the activity is started from the application context. The window closes
						// after any tap.
						int pos = (Integer) v.getTag();
						if (pos < mItems.size()) {
							T item = mItems.get(pos);
							if (item instanceof JournalItem) {
								showCreateNoteView(mItems.get(pos).getDefaultId());
							} else if (item instanceof QuestionsView.QuestionItem) {
								String url = "https://" + App.getServer() + "/questions/" + item.getDefaultId();
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								CustomApplication.getAppContext().startActivity(browserIntent);
							}

						} else {
							String url = "https://" + App.getServer() + "/questions/new";
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							CustomApplication.getAppContext().startActivity(browserIntent);
						}
						hideWindow();

					}
				});
				return view;
			}
		}
	}

	/**
	 * Returns true so that every draw pass goes ahead.
	 */
	@Override
	public boolean onPreDraw() {
		return true;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		getSelectionControllers().updatePosition();
		int selStart = getSelectionStart();
		int selEnd = getSelectionEnd();
		getSelectionControllers().updateSelection(selStart, selEnd);

		if (mMessageWindow != null && mMessageWindow.isShowing()) {
			mMessageWindow.updatePosition();
		}

		if (mEditActionBar.isShowing()) {
			mEditActionBar.updatePosition();
		}
		if (mColorsActionBar.isShowing()) {
			mColorsActionBar.updatePosition();
		}
		if (mShadowHighlightsBar.isShowing()) {
			mShadowHighlightsBar.updatePosition();
		}
		if (mItemsList != null && mItemsList.isShowing()) {
			mItemsList.updatePosition();
		}

	}

	/**
	 * Contract between the view, the handles and the selection controller. The touch-mode callback
	 * lets a change of input mode close the selection.
	 */
	private static interface CursorController extends ViewTreeObserver.OnTouchModeChangeListener {
		public void show(int selectionStart, int selectionEnd);

		public void hide();

		public void updatePosition();

		public void updateSelection(int start, int end);

		public void updatePosition(HandleView handle, int x, int y);

		public boolean isShowing();

		public void setVerseNumber(int verseNumber);

		public int getVerseNumber();

	}

	/**
	 * Implemented outside this class. The controller forwards copy, note, explain, compare and
	 * both highlight forms, the last two with word-grown offsets.
	 */
	public interface OnCreateActionBarListener {
		void onCopySelection(int startOffset, int endOffset);

		void onAddNote(int startOffset, int endOffset);

		void onExplainHighlight(int startOffset, int endOffset);

		void onUnderlineSelection(int startOffset, int endOffset);

		void onCreateHighlight(int startOffset, int endOffset, String color);

		void onShadowHighlights(int startOffset, int endOffset);

		void onCompare(int startOffset, int endOffset);
	}

	/**
	 * Receives a category from ColorsActionBar: CAT_HIGHLIGHT with a color name, or CAT_UNDERLINE
	 * with null.
	 */
	private static interface OnColorsActionBarListener {

		public void onHighlight(int highlightType, String color);
	}

	/**
	 * Actions from the bar shown for an existing highlight. onUpdateHighlight carries the category
	 * and color name chosen in the colors bar.
	 */
	public interface OnEditActionBarListener {

		public void onExplainHighlight(int start, int end);

		public void onUpdateHighlight(Highlight highlight, int cat, String subcat);

		public void onRemoveHighlight(Highlight h);

		public void onCompare(int startOffset, int endOffset);

		public void onCreateNote(int start, int end);
	}

	/**
	 * Called with the shadow highlight whose translation button was tapped.
	 */
	public interface OnShadowBarListener {

		public void onTranslationSelected(Highlight h);
	}

}
