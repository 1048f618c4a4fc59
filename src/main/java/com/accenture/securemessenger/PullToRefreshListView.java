/*
 * Runs a three-state pull gesture on a list whose first row is an inflated header. A touch that
 * starts while position 0 is on screen records its Y. Each move compares the drag distance with
 * the header's height to switch between the pull and release states. Lifting in the release state
 * enters REFRESHING and calls the listener. While REFRESHING the gesture is ignored until the
 * owner calls onRefreshComplete. Every change goes through setState, which keeps the arrow,
 * spinner and text in step.
 */
package com.accenture.securemessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView with one header row. Pulling the top of the list down past the header and letting go
 * shows "refreshing" and calls the OnRefreshListener; onRefreshComplete goes back to the pull state.
 */
public class PullToRefreshListView extends ListView {

	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	private OnRefreshListener onRefreshListener;
	private View header;
	private ImageView arrow;
	private ProgressBar spinner;
	private TextView text;
	private int state = PULL_TO_REFRESH;
	/**
	 * -1 means no pull is being tracked; a value from 0 up is the Y where a touch began with the
	 * header row at position 0 visible.
	 */
	private float downY = -1;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		arrow = (ImageView) header.findViewById(R.id.image);
		spinner = (ProgressBar) header.findViewById(R.id.spinner);
		text = (TextView) header.findViewById(R.id.text);
		// Not selectable, so a tap on the header never reaches onListItemClick.
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setRefreshing() {
		setState(REFRESHING);
	}

	public void onRefreshComplete() {
		setState(PULL_TO_REFRESH);
	}

	private void setState(int newState) {
		state = newState;
		arrow.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		spinner.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		if (state == REFRESHING) {
			text.setText(R.string.ptr_refreshing);
		} else if (state == RELEASE_TO_REFRESH) {
			text.setText(R.string.ptr_release_to_refresh);
		} else {
			text.setText(R.string.ptr_pull_to_refresh);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (state != REFRESHING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (downY >= 0) {
					// Example: with a header height of 60, a down at y=100 and a move to y=170
					// gives 70 > 60, so RELEASE_TO_REFRESH; moving back to y=150 gives 50 and
					// returns to PULL_TO_REFRESH.
					setState(event.getY() - downY > header.getHeight() ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				}
				break;
			case MotionEvent.ACTION_UP:
				// Reset on every lift, so each pull must start again at the top.
				downY = -1;
				if (state == RELEASE_TO_REFRESH) {
					setRefreshing();
					if (onRefreshListener != null) {
						onRefreshListener.onRefresh();
					}
				}
				break;
			}
		}
		// The event always reaches ListView as well, so the list keeps scrolling during a pull and
		// while refreshing.
		return super.onTouchEvent(event);
	}
}
