package com.zenvovel.wifi.analyzer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * A small ten-star rating bar that only shows a channel's rating (0 to 10).
 */
public class MyRatingBar extends RatingBar {
    public MyRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.ratingBarStyleSmall);
        setIsIndicator(true);
        setNumStars(10);
        setStepSize(0.1f);
    }
}
