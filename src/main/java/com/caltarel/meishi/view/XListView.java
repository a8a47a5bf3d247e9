/*
 * Adds pull-to-refresh and load-more to a ListView. Touch moves at the top grow a header built in
 * code; letting go past pullDistance sets refreshing and calls onRefresh, and the header stays
 * open until stopRefresh closes it. A footer row calls onLoadMore when it is tapped or when
 * scrolling stops with it in view, and stopLoadMore clears loadingMore so the next idle scroll can
 * ask again. Neither fires without a listener, and setLoadMoreState decides what the footer shows.
 */
package com.caltarel.meishi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list that refreshes when it is pulled down at its top and let go, and whose footer loads more
 * when it is tapped or scrolled into view.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public interface IXListViewListenerExtend {
		void onUpdateRefreshTime();
	}

	/**
	 * Header height, in dp, at which letting go starts a refresh; the constructor turns it into
	 * pixels.
	 */
	private static final int PULL_DISTANCE_DP = 60;

	private IXListViewListener listener;
	private IXListViewListenerExtend listenerExtend;
	private final LinearLayout header;
	private final TextView headerText;
	private final TextView headerTime;
	private final TextView footerText;
	private final int pullDistance;
	private boolean pullRefreshEnabled = true;
	private boolean pullLoadEnabled;
	private boolean refreshing;
	private boolean loadingMore;
	/**
	 * -1 means no gesture is being tracked, so onTouchEvent takes the next raw Y as its start.
	 */
	private float lastY = -1;
	/**
	 * Header height in pixels, with 0 meaning collapsed; every state check reads this rather than
	 * the view.
	 */
	private int headerHeight;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// For example, at density 2 the threshold is 120 px, and the footer text gets 30 px of
		// padding above and below.
		pullDistance = (int) (PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density);
		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setGravity(Gravity.CENTER);
		headerText = new TextView(context);
		headerTime = new TextView(context);
		header.addView(headerText);
		header.addView(headerTime);
		// Runs only after both header texts exist, because setHeaderHeight also sets the label.
		setHeaderHeight(0);
		addHeaderView(header, null, false);

		LinearLayout footer = new LinearLayout(context);
		footer.setGravity(Gravity.CENTER);
		footerText = new TextView(context);
		footerText.setPadding(0, pullDistance / 4, 0, pullDistance / 4);
		footerText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footer.addView(footerText);
		addFooterView(footer, null, false);
		// With both flags false the footer starts hidden, and load-more stays off until
		// setPullLoadEnable or setLoadMoreState turns it on.
		setLoadMoreState(false, false);
		setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setIXListViewListenerExtend(IXListViewListenerExtend listenerExtend) {
		this.listenerExtend = listenerExtend;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnabled = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		setLoadMoreState(enable, false);
	}

	/** canLoad shows "查看更多"; otherwise noMore says that nothing is left, or the footer hides. */
	public void setLoadMoreState(boolean canLoad, boolean noMore) {
		pullLoadEnabled = canLoad;
		if (canLoad) {
			footerText.setText("查看更多");
		} else if (noMore) {
			footerText.setText("没有更多了");
		}
		// When neither flag is set the footer text keeps its old value; only the visibility
		// changes, to GONE.
		footerText.setVisibility(canLoad || noMore ? VISIBLE : GONE);
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	/**
	 * A released pull leaves the header open, so the owner calls this once its onRefresh work
	 * ends.
	 */
	public void stopRefresh() {
		refreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		// Until this runs, onScrollStateChanged asks for no further pages.
		loadingMore = false;
	}

	private void startLoadMore() {
		// Does nothing while load-more is off or no listener is set, so loadingMore stays false in
		// those cases.
		if (pullLoadEnabled && listener != null) {
			loadingMore = true;
			listener.onLoadMore();
		}
	}

	private void setHeaderHeight(int height) {
		headerHeight = height;
		// A list row of height 0 would be measured at its full height, so a hidden header keeps 1 px.
		header.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, Math.max(height, 1)));
		header.setVisibility(height > 0 ? VISIBLE : INVISIBLE);
		// While refreshing, the label keeps its refreshing text instead of the pull hints.
		if (!refreshing) {
			// For example, with a 120 px threshold a 119 px header shows the pull hint and a 120
			// px header shows the release hint.
			headerText.setText(height >= pullDistance ? "松开刷新" : "下拉刷新");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A row can take the press itself, so the list may see a gesture first on a move.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves down.
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// A pull starts only at the top with a downward move; once the header is open, upward
			// moves shrink it again.
			if (pullRefreshEnabled && !refreshing && getFirstVisiblePosition() == 0
					&& (headerHeight > 0 || deltaY > 0)) {
				// Called once per pull, when the header opens from 0.
				if (headerHeight == 0 && listenerExtend != null) {
					listenerExtend.onUpdateRefreshTime();
				}
				// The header grows by half the finger's travel and never goes below 0: a 100 px
				// move down adds 50 px, so a 120 px threshold needs 240 px of travel.
				setHeaderHeight(Math.max(0, headerHeight + (int) (deltaY / 2)));
				// Consuming the move keeps the list from scrolling under the pull.
				return true;
			}
			break;
		default:
			// Up, cancel and every other action end the gesture.
			lastY = -1;
			if (headerHeight > 0 && !refreshing) {
				// Without a listener, a long pull collapses just like a short one.
				if (headerHeight >= pullDistance && listener != null) {
					refreshing = true;
					headerText.setText("正在刷新...");
					listener.onRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, so the last position is the footer row. A
		// scroll that stops with the footer in view asks for more, at most once until
		// stopLoadMore.
		if (scrollState == SCROLL_STATE_IDLE && !loadingMore && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
