/*
 * Adds row taps to a RecyclerView. Each intercepted touch event is matched to the row under it and
 * fed to a gesture detector. When the detector recognizes a single tap, the listener gets the row
 * view and its adapter position.
 */
package com.fensaro.freewifi;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a tap on a row of the list with the row's view and position. The touch is not
 * intercepted, so the row's own click handling still runs.
 */
public class WifiListOnClickListener implements RecyclerView.OnItemTouchListener {
    private final onItemClickListener listener;
    private final GestureDetector gestureDetector;

    public interface onItemClickListener {
        void onItemClick(View view, int position);
    }

    public WifiListOnClickListener(Context context, onItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector report the lifting touch of a single tap,
                // which is when the click is delivered.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null && gestureDetector.onTouchEvent(e)) {
            // The position can be RecyclerView.NO_POSITION when the row has no adapter position
            // yet, for example during a layout change.
            listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
        }
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
