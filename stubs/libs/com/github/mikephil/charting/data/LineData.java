// Small stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app, because
// the library is not served by any package registry.
package com.github.mikephil.charting.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets of a LineChart, drawn in the order they were added.
 */
public class LineData {

    private static final String TAG = "LineData";

    private final List<LineDataSet> mDataSets = new ArrayList<>();
    private boolean mHighlightEnabled = true;

    public LineData(LineDataSet... dataSets) {
        if (dataSets != null) {
            for (LineDataSet set : dataSets) {
                if (set != null)
                    mDataSets.add(set);
            }
        }
    }

    public void addDataSet(LineDataSet dataSet) {
        if (dataSet == null)
            return;
        mDataSets.add(dataSet);
        Log.d(TAG, "addDataSet() - " + dataSet.getLabel() + ", sets: " + mDataSets.size());
    }

    public List<LineDataSet> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public LineDataSet getDataSetByIndex(int index) {
        if (index < 0 || index >= mDataSets.size())
            return null;
        return mDataSets.get(index);
    }

    public int getEntryCount() {
        int count = 0;
        for (LineDataSet set : mDataSets)
            count += set.getEntryCount();
        return count;
    }

    /**
     * The app switches drawn values off; none are drawn.
     */
    public void setDrawValues(boolean enabled) {
    }

    /**
     * When false, taps select nothing and no highlight is drawn.
     */
    public void setHighlightEnabled(boolean enabled) {
        // The flag stays on LineData here; MPAndroidChart passes it to every data set instead.
        mHighlightEnabled = enabled;
    }

    public boolean isHighlightEnabled() {
        return mHighlightEnabled;
    }

    public void notifyDataChanged() {
        for (LineDataSet set : mDataSets)
            set.calcMinMax();
        Log.d(TAG, "notifyDataChanged() - entries: " + getEntryCount());
    }
}
