package com.fenveria.lovequiz.Helper;

import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Requests the next page as the list nears its end. After each request, no further load fires
 * until onScrollSpeed or reset clears the loading flag.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener
{
    private int visibleItemCount;
    private static int baseThreshold = 16;
    private static int basePageSize = 10;
    private int threshold;
    // The scaled threshold, taken up by the next reset: one listing keeps one page size.
    private int nextThreshold = baseThreshold;
    private int totalItemCount;
    private int firstVisibleItem;
    /**
     * Starts true, so no load fires before the first onScrollSpeed or reset.
     */
    private boolean loading = true; // True if we are still waiting for the last set of data to load
    private int currentPage = 1; // Sets the starting page index
    private int pageSize;
    private int itemOffset = 0;
    private RecyclerView.LayoutManager layoutManager;
    private float scaleFactor = 1;
    private boolean scalingEnabled = false;
    private boolean dataChanged = false;
    private static String TAG = "EndlessScrollListener";
    private ArrayList<Float> speedHistory = new ArrayList<>();

    /**
     * Moving average of the last five speeds. The oldest is dropped once five are stored. With
     * fewer than two samples it returns 100, which stays under the 300 ramp-up mark. Example: 200
     * and 400 give 300. Any exception gives 0.
     */
    private float averageSpeed(float value)
    {
        try
        {
            if (speedHistory.size() > 4)
            {
                speedHistory.remove(0);
            }

            speedHistory.add(value);

            if (speedHistory.size() < 2)
            {
                return 100;
            }

            float sum = 0;

            for (int i = 0; i < speedHistory.size(); i++)
            {
                sum += speedHistory.get(i);
            }

            return sum / speedHistory.size();
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
        }

        return 0;
    }

    protected EndlessScrollListener(RecyclerView.LayoutManager layoutManager)
    {
        this.layoutManager = layoutManager;
        this.pageSize = basePageSize;
        this.threshold = baseThreshold;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy)
    {
        super.onScrolled(view, dx, dy);

        this.visibleItemCount = view.getChildCount();
        this.totalItemCount = layoutManager.getItemCount();

        // After addScrollOffset(0), no page loads until reset.
        if (this.dataChanged)
        {
            return;
        }

        if (layoutManager instanceof LinearLayoutManager)
        {
            this.firstVisibleItem = ((LinearLayoutManager) this.layoutManager).findFirstVisibleItemPosition();
        }

        // GridLayoutManager extends LinearLayoutManager, so for grids both branches run with the
        // same result.
        if (layoutManager instanceof GridLayoutManager)
        {
            this.firstVisibleItem = ((GridLayoutManager) this.layoutManager).findFirstVisibleItemPosition();
        }

        // Uses pageSize, not threshold. Example: 50 total, 8 visible, first visible 32, pageSize
        // 10 gives 42 <= 42, so page 2 is requested.
        if (!loading && this.totalItemCount - this.visibleItemCount <= this.firstVisibleItem + this.pageSize)
        {
            // The page is incremented before the callback, so the first load asks for page 2.
            this.currentPage++;
            onLoadMore(this.currentPage);
            loading = true;
        }
    }

    /**
     * Raises the offset of list items
     *
     * @param value the offset
     */
    public void addScrollOffset(int value)
    {
        // itemOffset is not read elsewhere in this class. Only a value of 0 suspends loading.
        itemOffset += value;

        if (value == 0)
        {
            dataChanged = true;
        }
    }

    /**
     * Call this method whenever performing new searches
     */
    public void reset()
    {
        this.currentPage = 1;
        this.loading = false;
        this.threshold = this.nextThreshold;

        this.firstVisibleItem = 0;
        this.visibleItemCount = 0;
        this.totalItemCount = 0;
        this.scaleFactor = 1;
        // basePageSize is static, so this affects every instance.
        basePageSize = 10;
        this.itemOffset = 0;
        this.dataChanged = false;
    }

    /**
     * Updates the scale factor of loaded items depending on the speed
     *
     * @param speed The scroll speed
     */
    private void updateScale(float speed)
    {
        // The factor rises 0.5 per fast average, up to 6, and falls 0.15 per slow one, down to 1.
        // It always updates, but is applied only when scaling is enabled. Example: factor 2 gives
        // pageSize 20, and threshold 32 capped to 26 (in force from the next reset).
        if (averageSpeed(speed) >= 300)
        {
            this.scaleFactor += .5f;

            if (this.scaleFactor > 6)
            {
                this.scaleFactor = 6;
            }
        }
        else
        {
            this.scaleFactor -= .15f;

            if (this.scaleFactor < 1)
            {
                this.scaleFactor = 1;
            }
        }

        if (this.scalingEnabled)
        {
            this.pageSize = Math.round(basePageSize * this.scaleFactor);

            if (this.pageSize > 60)
            {
                this.pageSize = 60;
            }

            this.nextThreshold = Math.round(baseThreshold * this.scaleFactor);

            if (this.nextThreshold > 26)
            {
                this.nextThreshold = 26;
            }
        }
    }

    /**
     * Enables or disables the dynamic fetching size capacity. The more scrolled in one time the more items get loaded
     *
     * @param value True to enable dynamic fetching, otherwise false
     */
    public void setScalingEnabled(boolean value)
    {
        this.scalingEnabled = value;
    }

    /**
     * Updates the scaling from the scroll speed and allows the next load
     *
     * @param speed The scroll speed
     */
    public void onScrollSpeed(float speed)
    {
        // Scaling happens before loading is re-enabled, so the next request already uses the new
        // pageSize.
        updateScale(speed);
        this.loading = false;
    }

    public int getThreshold()
    {
        return this.threshold;
    }

    /**
     * Is called when the list is in idle state
     */
    public void onScrollIdle(int lastVisibleItemPosition)
    {

    }

    /**
     * Is called when new items have to be loaded.
     *
     * @param page The index of the page to load
     */
    public abstract void onLoadMore(int page);
}
