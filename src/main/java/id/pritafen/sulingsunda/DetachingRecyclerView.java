/*
 * A RecyclerView that drops its adapter whenever it leaves the window, so a detached list no
 * longer holds its adapter or the adapter's views.
 */
package id.pritafen.sulingsunda;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Unbind the adapter when the view detaches.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true removes and recycles the current item views instead of keeping them for the
		// next adapter.
		swapAdapter(null, true);
	}
}
