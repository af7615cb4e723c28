/*
 * Stand-in for the support library's view pager: shows the adapter's fragment for the current
 * page inside itself (as the fragment container) and moves one page on a horizontal swipe.
 */
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.app.r;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {

	/** Page change listener. */
	public interface f {
		/** The page became the current one. */
		void a(int position);

		/** A drag moved the pages: position is the page on the left, offset the part scrolled. */
		void a(int position, float positionOffset, int positionOffsetPixels);

		/** Scroll state: 0 idle, 1 dragging. */
		void b(int state);
	}

	private static final int STATE_IDLE = 0;
	private static final int STATE_DRAGGING = 1;
	/** A swipe faster than this (dp per second) turns the page whatever its length. */
	private static final int FLING_VELOCITY_DP = 400;

	private r adapter;
	private int current;
	private f listener;
	private f indicatorListener;

	private final int touchSlop;
	private final float flingVelocity;
	private float downX;
	private float downY;
	private long downTime;
	private boolean dragging;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			int last = Math.max(adapter.b() - 1, 0);
			int previous = current;
			current = Math.min(current, last);
			showPage(current != previous);
		}
	};

	public ViewPager(Context context) {
		this(context, null);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		flingVelocity = FLING_VELOCITY_DP * getResources().getDisplayMetrics().density;
		if (getId() == NO_ID) {
			setId(generateViewId());
		}
	}

	public void setAdapter(r adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		current = 0;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
			showPage(false);
		}
	}

	public r getAdapter() {
		return adapter;
	}

	public int getCurrentItem() {
		return current;
	}

	/** Shows the page, kept within the adapter's pages. */
	public void setCurrentItem(int item) {
		if (adapter == null) {
			return;
		}
		item = Math.max(0, Math.min(item, adapter.b() - 1));
		if (item != current) {
			current = item;
			showPage(true);
		}
	}

	public void setOnPageChangeListener(f listener) {
		this.listener = listener;
	}

	/** A second listener, for a page indicator, beside the one set by setOnPageChangeListener. */
	public void setIndicatorListener(f listener) {
		this.indicatorListener = listener;
	}

	private void showPage(boolean changed) {
		if (adapter.b() > 0) {
			// Replaces the shown fragment on every change and keeps no neighbouring pages. The
			// library's pager keeps offscreen pages beside the current one and slides between
			// them.
			adapter.showPage(getId(), current);
		}
		if (changed && listener != null) {
			listener.a(current);
		}
		if (indicatorListener != null) {
			indicatorListener.a(current);
		}
	}

	private void scrollState(int state) {
		if (listener != null) {
			listener.b(state);
		}
		if (indicatorListener != null) {
			indicatorListener.b(state);
		}
	}

	/** Reports a drag by dx pixels from the current page. */
	private void scrolled(float dx) {
		int width = Math.max(getWidth(), 1);
		float shift = Math.max(-current, Math.min(adapter.b() - 1 - current, -dx / width));
		int position = current + (int) Math.floor(shift);
		float offset = shift - (float) Math.floor(shift);
		if (listener != null) {
			listener.a(position, offset, (int) (offset * width));
		}
		if (indicatorListener != null) {
			indicatorListener.a(position, offset, (int) (offset * width));
		}
	}

	/** Follows a touch gesture; true while it is a horizontal drag of the pages. */
	private boolean track(MotionEvent event) {
		if (adapter == null) {
			return false;
		}
		float dx = event.getX() - downX;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			downTime = event.getEventTime();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
				dragging = true;
				scrollState(STATE_DRAGGING);
			}
			if (dragging) {
				scrolled(dx);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				float velocity = dx * 1000f / Math.max(event.getEventTime() - downTime, 1);
				boolean turn = Math.abs(dx) > getWidth() / 2 || Math.abs(velocity) > flingVelocity;
				dragging = false;
				scrollState(STATE_IDLE);
				if (turn) {
					// Turns the page at once with no settling. The library's pager also reports
					// scroll state 2 (settling) between dragging and idle.
					setCurrentItem(dx < 0 ? current + 1 : current - 1);
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				scrollState(STATE_IDLE);
			}
			break;
		default:
			break;
		}
		return dragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return track(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		track(event);
		// Always claims the event, while the library's pager returns false when it has no adapter
		// or no pages.
		return true;
	}
}
