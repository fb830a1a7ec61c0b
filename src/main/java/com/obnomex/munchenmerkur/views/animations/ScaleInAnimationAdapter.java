package com.obnomex.munchenmerkur.views.animations;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Wraps a RecyclerView adapter and lets each item grow into place the first time its position is
 * shown. Items, view types, ids and change notifications all come from the wrapped adapter.
 */
public class ScaleInAnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final float FROM_SCALE = 0.5f;
	private static final long DURATION_MS = 300;

	@SuppressWarnings("rawtypes")
	private final RecyclerView.Adapter mAdapter;
	/**
	 * Highest position animated so far. Positions up to it are shown without animation, so
	 * scrolling back or rebinding does not animate again.
	 */
	private int mLastAnimatedPosition = -1;
	/** Grow animation currently started on each item view. */
	private final Map<View, AnimatorSet> mAnimators = new WeakHashMap<>();

	@SuppressWarnings({"rawtypes", "unchecked"})
	public ScaleInAnimationAdapter(RecyclerView.Adapter adapter) {
		mAdapter = adapter;
		super.setHasStableIds(adapter.hasStableIds());
		// Changes announced by the wrapped adapter are passed on as a full refresh of this one.
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount) {
				notifyItemRangeChanged(positionStart, itemCount);
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
				notifyItemRangeChanged(positionStart, itemCount, payload);
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				notifyItemRangeInserted(positionStart, itemCount);
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				notifyItemRangeRemoved(positionStart, itemCount);
			}

			@Override
			public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
				notifyDataSetChanged();
			}
		});
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return mAdapter.onCreateViewHolder(parent, viewType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		mAdapter.onBindViewHolder(holder, position);
		animate(holder.itemView, position);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
		mAdapter.onBindViewHolder(holder, position, payloads);
		animate(holder.itemView, position);
	}

	@Override
	public int getItemCount() {
		return mAdapter.getItemCount();
	}

	@Override
	public int getItemViewType(int position) {
		return mAdapter.getItemViewType(position);
	}

	@Override
	public long getItemId(int position) {
		return mAdapter.getItemId(position);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
		mAdapter.onViewRecycled(holder);
		super.onViewRecycled(holder);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		mAdapter.onViewAttachedToWindow(holder);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		mAdapter.onViewDetachedFromWindow(holder);
	}

	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		mAdapter.onAttachedToRecyclerView(recyclerView);
	}

	@Override
	public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		mAdapter.onDetachedFromRecyclerView(recyclerView);
	}

	private void animate(View view, int position) {
		view.animate().cancel();
		AnimatorSet running = mAnimators.remove(view);
		if (running != null) {
			running.cancel();
		}
		if (position <= mLastAnimatedPosition) {
			// shown before: no animation, and no half-scaled view left over from a recycled one
			view.setScaleX(1f);
			view.setScaleY(1f);
			return;
		}
		mLastAnimatedPosition = position;
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, FROM_SCALE, 1f),
				ObjectAnimator.ofFloat(view, View.SCALE_Y, FROM_SCALE, 1f));
		set.setDuration(DURATION_MS);
		set.setInterpolator(new DecelerateInterpolator());
		mAnimators.put(view, set);
		set.start();
	}
}
