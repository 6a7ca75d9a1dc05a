/*
 * Keeps a flat list of arbitrary item objects for a RecyclerView, maps each item's exact class to
 * a registered view type, and leaves view creation and binding to subclasses. The protected
 * mutating methods are synchronized: they change the list first and then post notify calls to the
 * UI thread through the activity. A loading item, a header and a footer are special entries. They
 * are toggled in or out after bulk adds and are skipped during per-item comparison. After bulk
 * updates, a one-shot global layout listener scrolls to a requested position. ItemCallback
 * supplies the equality used for duplicates and diffs, and it hears whether a diff changed
 * anything.
 */
package com.fenveria.lovequiz.Recycler;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;

/**
 * Acts as its own animator-finished listener, which clears the animating flag, and as its own
 * global layout listener, which performs the pending scroll.
 */
public abstract class BaseRecyclerAdapter
        extends RecyclerView.Adapter<BaseViewHolder>
        implements RecyclerView.ItemAnimator.ItemAnimatorFinishedListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Lets a subclass give a per-item span count in grid layouts; gridSpanSizeLookup turns
     * negative answers into 1.
     */
    public interface ItemSpanSizeLookup {
        int getSpanSize(GridLayoutManager layoutManager, Object item, int position);
    }

    /**
     * Supplies identity and content equality to containsItem, updateItemsWithDiff and
     * ItemDiffCallback (for items that are not StableIdItem); onChangesApplied receives whether
     * setItems or updateItemsWithDiff produced any change.
     */
    public interface ItemCallback {
        boolean areItemsTheSame(Object oldItem, Object newItem);
        boolean areContentsTheSame(Object oldItem, Object newItem);
        void onChangesApplied(boolean changed);
    }

    /**
     * Gates only the change summary built at the end of updateItemsWithDiff.
     */
    private static boolean DEBUG = false;
    /**
     * Obtained by casting the constructor context; every post helper uses its runOnUiThread to
     * reach the UI thread.
     */
    private Activity activity;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Backing list; an index here is the adapter position directly, with no offset for headers.
     */
    private ArrayList<Object> items = new ArrayList<>();
    /**
     * Registry searched in order by getItemViewType and by id in getItemTypeForPosition and
     * hasItemOfType.
     */
    private RecyclerItemList itemTypes = new RecyclerItemList();
    /**
     * When set, each applyPendingChanges call removes this item if it is in the list and inserts
     * it at its anchor otherwise.
     */
    private PendingItem headerItem = null;
    /**
     * Handled by applyPendingChanges like the header, except that a present footer is kept when
     * its recorded position is the last index.
     */
    private PendingItem footerItem = null;
    private ItemCallback callback;
    private ItemSpanSizeLookup spanSizeLookup;
    private RecyclerView.RecycledViewPool recycledViewPool;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private SimpleItemAnimator itemAnimator;
    /**
     * Receives DiffUtil updates dispatched by setItems and forwards each to the matching notify
     * call; setItems then asks consumeChanges whether anything arrived.
     */
    private AdapterChangeTracker adapterObserver = new AdapterChangeTracker() {
        @Override
        public void onItemsUpdated(int position, int count, Object payload) {
            BaseRecyclerAdapter.this.notifyItemRangeChanged(position, count, payload);
        }

        @Override
        public void onItemsMoved(int fromPosition, int toPosition) {
            BaseRecyclerAdapter.this.notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onItemsInserted(int position, int count) {
            BaseRecyclerAdapter.this.notifyItemRangeInserted(position, count);
        }

        @Override
        public void onItemsRemoved(int position, int count) {
            BaseRecyclerAdapter.this.notifyItemRangeRemoved(position, count);
        }
    };
    /**
     * Appended to the incoming list by setItems and toggled by updateLoadingItem; any item of its
     * class counts as a placeholder in isPlaceholderItem.
     */
    private Object loadingItem = null;
    /**
     * Starts true and is cleared the first time attachGlobalLayoutListener runs with a recycler,
     * so the layout listener is added at most once per adapter.
     */
    private boolean awaitingLayout = true;
    /**
     * While true, addItem deduplicates, appendItems applies its list, and replaceAll leaves the
     * list untouched.
     */
    private boolean loadingMore = false;
    private boolean animating = false;
    /**
     * LinearSnapHelper used for the snap distance in scrollToPendingPosition.
     */
    private SnapHelper scrollHelper = new LinearSnapHelper();
    /**
     * Set by requestScrollTo and consumed by scrollToPendingPosition on the next global layout.
     */
    private boolean hasPendingScroll = false;
    private int pendingScrollPosition = 0;
    private ViewTreeObserver viewTreeObserver;
    /**
     * When true, setItems jumps to position 0 before dispatching diff updates.
     */
    private boolean scrollToTop = false;

    /**
     * ctx must be an Activity, or the cast throws ClassCastException.
     */
    protected BaseRecyclerAdapter(Context ctx) {
        context = ctx;
        activity = (Activity) ctx;
        inflater = LayoutInflater.from(context);
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Scans registered types in order and returns the first whose class equals the item's class
     * exactly. It returns -1 for an out-of-range position, a null item or an unregistered class.
     * Example: with Question registered as type 1 and items [Question, Answer], position 0 gives 1
     * and position 1 gives -1.
     */
    public int getItemViewType(int position) {
        try {
            Object item = getItemAt(items, position);
            if (item != null) {
                for (int i = 0; i < itemTypes.getCount(); i++) {
                    ItemType itemType = itemTypes.getItem(i);
                    if (itemType != null && itemType.matchesClass(item.getClass())) {
                        return itemType.getViewType();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void onViewRecycled(BaseViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * The position argument is ignored, and the holder's own getAdapterPosition() value drives
     * lookup and binding. Values above the list size skip binding. A value equal to the size passes
     * the check, and bindItemView then gets a null item type.
     */
    public void onBindViewHolder(BaseViewHolder holder, final int position) {
        int i = holder.getAdapterPosition();
        int size = items.size();
        if (i > size) return;
        ItemType itemType = getItemTypeForPosition(holder.getAdapterPosition());
        bindItemView(holder, holder.getAdapterPosition(), itemType);
    }

    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder view = inflateItemView(inflater, parent, viewType);
        if (view == null) return new EmptyViewHolder(context);
        return view;
    }

    public boolean onFailedToRecycleView(BaseViewHolder holder) {
        return super.onFailedToRecycleView(holder);
    }

    /**
     * May return null; onCreateViewHolder then supplies an EmptyViewHolder.
     */
    public abstract BaseViewHolder inflateItemView(LayoutInflater inflater, ViewGroup parent, int viewType);
    public abstract void bindItemView(BaseViewHolder holder, int position, ItemType itemType);

    /**
     * Returns 0 unless overridden. It is the insert position for START-anchored pending items.
     */
    public int getHeaderCount() {
        return 0;
    }

    /**
     * Clears the animating flag that addItemIfAbsent, updateItemsWithDiff and isBusy set to true.
     */
    public void onAnimationsFinished() {
        animating = false;
    }

    /**
     * Caches the recycler's pool, layout manager, animator and tree observer. The animator must be
     * a SimpleItemAnimator or the cast throws.
     */
    public void onAttachedToRecyclerView(RecyclerView recycler) {
        recyclerView = recycler;
        recycledViewPool = recyclerView.getRecycledViewPool();
        layoutManager = recyclerView.getLayoutManager();
        itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        viewTreeObserver = recyclerView.getViewTreeObserver();

        // Attaching makes the recycler snap flings; it happens only when requestScrollTo ran
        // before the recycler was attached.
        if (hasPendingScroll)
            scrollHelper.attachToRecyclerView(recyclerView);

        try {
            // The enhanced grid manager gets this adapter's span lookup and item-count source, and
            // the recycler is marked fixed-size. A failure here is logged and attachment
            // continues.
            if (layoutManager instanceof EnhancedGridLayoutManager) {
                ((EnhancedGridLayoutManager)layoutManager).setSpanSizeLookup(gridSpanSizeLookup);
                ((EnhancedGridLayoutManager)layoutManager).setItemCountSource(this);
                recyclerView.setHasFixedSize(true);
            }

            if(layoutManager instanceof EnhancedLinearLayoutManager)
                ((EnhancedLinearLayoutManager)layoutManager).setItemCountSource(this);
        } catch (Exception ex) {
            Log.e("BaseRecyclerAdapter", ex.getMessage(), ex);
        }

        super.onAttachedToRecyclerView(recycler);
    }

    /**
     * Posts a full notifyDataSetChanged to the UI thread rather than a ranged insert, so every
     * visible row rebinds.
     */
    protected void postRangeInserted(final int posStart, final int itemCount) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                BaseRecyclerAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Delegates to spanSizeLookup with the item at the position, which is null when out of range.
     * No lookup, a negative answer or an exception all give 1. Example: an answer of -1 becomes 1,
     * and an answer of 2 stays 2.
     */
    private final GridLayoutManager.SpanSizeLookup gridSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        public int getSpanSize(int position) {
            try {
                if (spanSizeLookup != null) {
                    int spans = spanSizeLookup.getSpanSize(
                            (GridLayoutManager) layoutManager,
                            getItem(position),
                            position
                    );
                    return spans > -1 ? spans : 1;
                }
            } catch (Exception e) {
                Log.e("BaseRecyclerAdapter", e.getMessage(), e);
            }

            return 1;
        }
    };

    /**
     * Acts only when the target position already has a laid-out view. In smooth mode it scrolls
     * horizontally by the x snap distance; otherwise it calls smoothScrollToPosition.
     */
    private void scrollToPendingPosition(boolean smooth) {
        if (layoutManager == null || recyclerView == null || !hasPendingScroll)
            return;

        try {
            View targetView = layoutManager.findViewByPosition(pendingScrollPosition);

            if (targetView != null) {
                int[] offsets = scrollHelper.calculateDistanceToFinalSnap(layoutManager, targetView);

                if (offsets != null && offsets.length > 0) {
                    if (smooth)
                        recyclerView.smoothScrollBy(offsets[0], 0);
                    else
                        recyclerView.smoothScrollToPosition(pendingScrollPosition);
                }
            }
        } catch (Exception e) {
            Log.e("BaseRecyclerAdapter", e.getMessage(), e);
        }
    }

    @Override
    public void onGlobalLayout() {
        if (viewTreeObserver != null && viewTreeObserver.isAlive())
            viewTreeObserver.removeOnGlobalLayoutListener(this);
        scrollToPendingPosition(true);
    }

    /**
     * Types are appended, and getItemViewType returns the first match, so an earlier registration
     * for the same class wins.
     */
    protected void registerItemType(ItemType itemType) {
        itemTypes.addItem(itemType);
    }

    protected void setItemCallback(ItemCallback itemCallback) {
        callback = itemCallback;
    }

    protected Object getLoadingItem() {
        return loadingItem;
    }

    /**
     * Returns list.size() when uniqueOnly is true and 0 otherwise, not the number added;
     * "addedCount" counts appended items. With uniqueOnly, callback must be set because
     * containsItem calls it. Nothing changes while busy.
     */
    protected synchronized int addItemsFiltered(ArrayList<Object> list, boolean uniqueOnly) {
        if (isBusy())
            return 0;

        int addedCount = 0;
        int numItems = 0;

        if (!uniqueOnly) {
            items.addAll(list);
            addedCount = list.size();
            numItems = 0;
        } else {
            numItems = list.size();
            for (Object obj : list) {
                if (!containsItem(obj)) {
                    items.add(obj);
                    addedCount++;
                }
            }
        }

        // Index of the first appended item. Example: 5 existing items plus a list of 3 with 1
        // duplicate gives size 7, addedCount 2 and start 5.
        int start = items.size() - addedCount;
        postRangeChanged(start, addedCount);
        // Toggles the loading item: it is removed if present and appended otherwise.
        updateLoadingItem(list.size(), false);
        applyPendingChanges();

        return numItems;
    }

    /**
     * Only records the target; the scroll happens on the next global layout once
     * attachGlobalLayoutListener has registered the listener.
     */
    protected void requestScrollTo(int index) {
        hasPendingScroll = true;
        pendingScrollPosition = index;
    }

    /**
     * Each call flips the header's presence, and the footer's presence when it is absent.
     * Exceptions are logged and leave the list as far as it got.
     */
    private void applyPendingChanges() {
        if (footerItem == null && headerItem == null)
            return;

        try {
            if (headerItem != null) {
                int headerItemIndex = indexOfItem(headerItem.getItem());

                if (headerItemIndex > -1) {
                    items.remove(headerItemIndex);
                    postItemRemoved(headerItemIndex);
                } else {
                    // With a START anchor and the default header count of 0, the header goes to
                    // index 0; with END it is appended.
                    int insertPosition = getAnchorPosition(headerItem.getAnchor());
                    items.add(insertPosition, headerItem.getItem());
                    postItemInserted(insertPosition);
                }
            }

            if (footerItem != null) {
                int footerItemIndex = indexOfItem(footerItem.getItem());

                if (footerItemIndex > -1) {
                    // A present footer is removed only when its stored position is not the last
                    // index, and removal uses its current index.
                    if (footerItem.getPosition() != size() - 1) {
                        items.remove(footerItemIndex);
                        postItemRemoved(footerItemIndex);
                        footerItem.setPosition(footerItemIndex);
                    }
                } else {
                    int insertPosition = getAnchorPosition(footerItem.getAnchor());
                    items.add(insertPosition, footerItem.getItem());
                    footerItem.setPosition(insertPosition);
                    postItemInserted(insertPosition);
                }
            }
        } catch (Exception e) {
            Log.e("BaseRecyclerAdapter", e.getMessage(), e);
        }
    }

    /**
     * END maps to size(), which appends; START maps to getHeaderCount().
     */
    private int getAnchorPosition(PendingItem.Anchor anchor) {
        return anchor == PendingItem.Anchor.END ? size() : getHeaderCount();
    }

    /**
     * Posts no notification when the list is already empty.
     */
    protected synchronized void clearItems() {
        if (isBusy())
            return;

        if (items.size() > 0) {
            items.clear();
            postDataSetChanged();
        }
    }

    /**
     * Includes subclasses through isAssignableFrom, unlike the exact class match in
     * getItemViewType. The result is a new list in list order.
     */
    protected <T> ArrayList<T> getItemsOfClass(Class<T> clazz) {
        ArrayList<T> list = new ArrayList<>();

        try {
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (item != null) {
                    Class itemClass = item.getClass();
                    if (itemClass != null && clazz.isAssignableFrom(itemClass))
                        list.add((T)item);
                }
            }
        } catch (Exception e) {
            Log.e("BaseRecyclerAdapter", e.getMessage(), e);
        }

        return list;
    }

    /**
     * Requires callback to be non-null. Null entries in the list are skipped, and a match needs
     * both same identity and same contents.
     */
    private boolean containsItem(Object item) {
        for (int i = 0; i < items.size(); i++) {
            Object anItem = items.get(i);
            if (anItem != null)
                if (callback.areItemsTheSame(anItem, item) && callback.areContentsTheSame(anItem, item))
                    return true;
        }

        return false;
    }

    /**
     * Looks up holders for positions from findFirstVisibleItemPosition() through
     * findLastVisibleItemPosition(). The result is empty when either value is negative.
     */
    protected ArrayList<BaseViewHolder> getVisibleHolders() {
        ArrayList<BaseViewHolder> holders = new ArrayList<>();

        if (recyclerView == null || layoutManager == null)
            return holders;

        int startPosition = -1;
        int endPosition = -1;

        // GridLayoutManager is a LinearLayoutManager, so the second check repeats the same
        // queries. Other managers leave both values at -1 and yield an empty list.
        if (layoutManager instanceof LinearLayoutManager) {
            startPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            endPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        if (layoutManager instanceof GridLayoutManager) {
            startPosition = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
            endPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        if (startPosition > -1 && endPosition > -1) {
            for (int i = startPosition; i <= endPosition; i++) {
                BaseViewHolder holder = (BaseViewHolder)recyclerView.findViewHolderForLayoutPosition(i);
                if (holder != null) holders.add(holder);
            }
        }

        return holders;
    }

    /**
     * End is exclusive and lookup is by adapter position. Example: range 2 to 5 checks 2, 3 and 4,
     * and skips positions with no bound holder.
     */
    protected ArrayList<BaseViewHolder> getHoldersInRange(int startPosition, int endPosition) {
        ArrayList<BaseViewHolder> holders = new ArrayList<>();

        if (recyclerView == null || layoutManager == null)
            return holders;

        for (int i = startPosition; i < endPosition; i++) {
            BaseViewHolder holder = (BaseViewHolder)recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null) holders.add(holder);
        }

        return holders;
    }

    protected void setFooterItem(PendingItem item) {
        footerItem = item;
    }

    protected void setScrollToTop(boolean scroll) {
        scrollToTop = scroll;
    }

    protected void setLoadingItem(Object item) {
        loadingItem = item;
    }

    protected void postDataSetChanged() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                BaseRecyclerAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Bounds-checked; returns null for out-of-range positions as well as for stored nulls.
     */
    protected Object getItem(int position) {
        try {
            if (position >= 0 && position < items.size())
                return items.get(position);
        } catch (IndexOutOfBoundsException e) {
            Log.e("BaseRecyclerAdapter", e.getMessage(), e);
        }

        return null;
    }

    /**
     * On an empty list, position must be 0 or add throws. Otherwise the entry is replaced in
     * place. The first branch posts an insert and the second posts a change.
     */
    protected synchronized void setItemAt(Object item, int position) {
        // There is no busy check here. In the second branch, a position at or beyond size makes
        // set throw IndexOutOfBoundsException.
        if (items.size() == 0) {
            items.add(position, item);
            postItemInserted(position);
        } else {
            items.set(position, item);
            final int pos = position;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    BaseRecyclerAdapter.this.notifyItemChanged(pos);
                }
            });
        }
    }

    protected void setSpanSizeLookup(ItemSpanSizeLookup lookup) {
        spanSizeLookup = lookup;
    }

    /**
     * The flag is stored even before an animator exists; setSupportsChangeAnimations is only
     * called once one has been captured from the recycler.
     */
    protected void setLoadingMore(boolean flag, boolean changeAnimations) {
        loadingMore = flag;
        if (itemAnimator == null) return;
        itemAnimator.setSupportsChangeAnimations(changeAnimations);
    }

    /**
     * Returns the size of the given list, not the number added. Items the callback reports as
     * present are skipped, and "addedCount" counts the appended ones.
     */
    protected synchronized int addItems(ArrayList<Object> list) {
        if (isBusy())
            return 0;

        int addedCount = 0;
        int size = list.size();

        for (Object obj : list) {
            if (containsItem(obj))
                continue;

            items.add(obj);
            addedCount++;
        }

        int start = items.size() - addedCount;
        postRangeChanged(start, addedCount);
        updateLoadingItem(list.size(), false);
        applyPendingChanges();

        return size;
    }

    /**
     * No busy or bounds check; an invalid index throws before any notification is posted.
     */
    protected synchronized void removeItem(int index) {
        items.remove(index);
        postItemRemoved(index);
    }

    /**
     * Maps -1 from getItemViewType to null, which bindItemView then receives.
     */
    private ItemType getItemTypeForPosition(int position) {
        int viewType = getItemViewType(position);

        if (viewType == -1)
            return null;

        return itemTypes.findById(viewType);
    }

    /**
     * Appends the loading item to the caller's own list before diffing. Requires callback and,
     * when scrollToTop is set, an attached recycler.
     */
    protected synchronized void setItems(final ArrayList<Object> list) {
        if (isBusy())
            return;

        if (loadingItem != null)
            list.add(loadingItem);

        // The diff is computed before the clear because ItemDiffCallback holds a reference to
        // items, not a copy; clearing first would make the old list empty. Moves are detected.
        final DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ItemDiffCallback(items, list, callback), true);
        items.clear();
        items.addAll(list);

        // Off the main thread, dispatch is posted to the UI thread; on it, dispatch runs inline so
        // the notifications follow the list swap immediately.
        if (!MainThreadChecker.isMainThread()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (scrollToTop)
                        recyclerView.scrollToPosition(0);
                    diff.dispatchUpdatesTo(adapterObserver);
                    boolean changed = adapterObserver.consumeChanges();
                    callback.onChangesApplied(changed);
                    attachGlobalLayoutListener(changed);
                }
            });
        } else {
            if (scrollToTop)
                recyclerView.scrollToPosition(0);
            diff.dispatchUpdatesTo(adapterObserver);
            boolean changed = adapterObserver.consumeChanges();
            callback.onChangesApplied(changed);
            attachGlobalLayoutListener(changed);
        }
    }

    protected synchronized void replaceAll(ArrayList<Object> list) {
        if (isBusy())
            return;

        // While loading more, the list is left as is and only the loading and pending items are
        // toggled.
        if (!loadingMore) {
            if (items.size() > 0) {
                int size = items.size();
                items.clear();
                // The removal is posted before the full refresh posted by postRangeInserted, and
                // the view pool is emptied so old views are not reused.
                postRangeRemoved(0, size);
                clearRecycledViews();
            }

            items.addAll(list);
            postRangeInserted(0, list.size());
        }

        updateLoadingItem(list.size(), false);
        applyPendingChanges();
        attachGlobalLayoutListener(true);
    }

    /**
     * Deduplicates through addItemIfAbsent only while loading more with a callback set; otherwise
     * it appends unconditionally.
     */
    protected synchronized void addItem(Object item) {
        if (loadingMore && callback != null) {
            addItemIfAbsent(item);
            return;
        }

        items.add(item);
        postItemInserted(items.size() - 1);
    }

    protected synchronized void addItemMaybeUnique(Object item, boolean unique) {
        // Appends without a duplicate check when unique is true, when not loading more, or when no
        // callback is set; only the remaining case checks for duplicates.
        if (unique || !loadingMore || callback == null) {
            items.add(item);
            postItemInserted(items.size() - 1);
            return;
        }

        addItemIfAbsent(item);
    }

    protected synchronized void appendItems(ArrayList<Object> list) {
        if (isBusy())
            return;

        // The list is applied only while loading more with a callback. updateItemsWithDiff then
        // replaces the whole list with it, and otherwise only the loading and pending items are
        // toggled.
        if (loadingMore && callback != null)
            updateItemsWithDiff(list);

        updateLoadingItem(list.size(), false);
        applyPendingChanges();
        attachGlobalLayoutListener(true);
    }

    /**
     * With a recycler attached, its isComputingLayout() result alone decides. With neither a
     * recycler nor an animator, the result is false.
     */
    private synchronized boolean isBusy() {
        boolean recyclerBusy = false;

        if (recyclerView != null)
            return recyclerView.isComputingLayout();

        if (itemAnimator != null) {
            animating = true;
            recyclerBusy = itemAnimator.isRunning(this) && !animating;
        }

        return recyclerBusy;
    }

    /**
     * Acts only on the first call with an attached recycler. It re-fetches the observer when the
     * cached one is no longer alive, because adding a listener to a dead ViewTreeObserver throws.
     */
    private synchronized void attachGlobalLayoutListener(boolean changed) {
        if (recyclerView != null && awaitingLayout) {
            awaitingLayout = false;
            if (viewTreeObserver == null || !viewTreeObserver.isAlive())
                viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(this);
        }
    }

    /**
     * True when the type registered under viewType has exactly this class.
     */
    protected boolean hasItemOfType(int viewType, Class clazz) {
        try {
            ItemType type = itemTypes.findById(viewType);
            if (type != null)
                return type.matchesClass(clazz);
        } catch (Exception e) {
            Log.e("BaseRecyclerAdapter", e.getMessage(), e);
        }

        return false;
    }

    /**
     * Removes only the first entry whose class equals clazz exactly, then stops. Example: [A, B,
     * A] becomes [B, A].
     */
    protected synchronized void removeItemsOfClass(Class clazz) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);

            if (item != null) {
                Class itemClazz = item.getClass();
                if (itemClazz.equals(clazz)) {
                    items.remove(i);
                    postItemRemoved(i);
                    return;
                }
            }
        }
    }

    /**
     * Compares with obj.equals, so obj must be non-null whenever the list holds a non-null entry;
     * the resulting NullPointerException is not caught here.
     */
    private int indexOfItem(Object obj) {
        try {
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);

                if (item != null)
                    if (obj.equals(item))
                        return i;
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e("BaseRecyclerAdapter", e.getMessage(), e);
        }

        return -1;
    }

    private Object getItemAt(ArrayList<Object> list, int index) {
        try {
            if (index >= 0 && index < list.size())
                return list.get(index);
        } catch (IndexOutOfBoundsException e) {
            Log.e("BaseRecyclerAdapter", e.getMessage(), e);
        }

        return null;
    }

    /**
     * Toggles the loading item. Example: with the loading item at index 4 of 5, it is removed and
     * position 4 is notified; when absent, it is appended and size()-1 is notified. With
     * thenAppend, it is appended again without notification.
     */
    private void updateLoadingItem(int count, boolean thenAppend) {
        Object obj = loadingItem;
        if (obj == null)
            return;

        try {
            int loadingPosition = indexOfItem(obj);

            if (thenAppend) {
                items.add(obj);
                return;
            }

            if (loadingPosition > -1) {
                items.remove(loadingPosition);
                postItemRemoved(loadingPosition);
            } else {
                items.add(obj);
                postItemInserted(size() - 1);
            }
        } catch (Exception e) {
            Log.e("BaseRecyclerAdapter", e.getMessage(), e);
        }
    }

    private boolean isValidIndex(ArrayList<?> list, int index) {
        return list != null && index > -1 && index < list.size();
    }

    /**
     * Any exception, such as from a null callback, is swallowed and leaves the list unchanged.
     */
    private synchronized void addItemIfAbsent(Object item) {
        try {
            animating = true;
            if (!containsItem(item)) {
                items.add(item);
                postItemInserted(items.size() - 1);
            }
        } catch (Exception e) {
        }
    }

    public int size() {
        return items.size();
    }

    protected void postItemRemoved(final int pos) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                BaseRecyclerAdapter.this.notifyItemRemoved(pos);
            }
        });
    }

    /**
     * Posts notifyItemRangeInserted, so callers use it for newly appended ranges.
     */
    protected void postRangeChanged(final int posStart, final int itemCount) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                BaseRecyclerAdapter.this.notifyItemRangeInserted(posStart, itemCount);
            }
        });
    }

    protected void postItemInserted(final int pos) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                BaseRecyclerAdapter.this.notifyItemInserted(pos);
            }
        });
    }

    protected void postRangeRemoved(final int posStart, final int itemCount) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                BaseRecyclerAdapter.this.notifyItemRangeRemoved(posStart, itemCount);
            }
        });
    }

    // Compares the current items with the new list position by position and posts per-item notifications
    private synchronized void updateItemsWithDiff(ArrayList<Object> newItems) {
        try {
            animating = true;

            // An empty new list returns early, leaving items unchanged and skipping
            // onChangesApplied.
            if (newItems.isEmpty())
                return;

            int oldSize = items.size();
            int newSize = newItems.size();
            ArrayList<Integer> changed = new ArrayList<>();
            ArrayList<Integer> removed = new ArrayList<>();
            ArrayList<Integer> inserted = new ArrayList<>();

            // Shrinking: the common prefix is compared, and the trailing non-null, non-placeholder
            // old positions are recorded as removed. Example: old size 5 and new size 3 compare 0
            // to 2 and remove 3 and 4.
            if (oldSize > newSize) {
                for (int i = 0; i < newSize; i++) {
                    Object oldItem = items.get(i);
                    Object newItem = newItems.get(i);

                    if (isPlaceholderItem(oldItem) && isPlaceholderItem(newItem))
                        continue;

                    if (!callback.areItemsTheSame(oldItem, newItem) || !callback.areContentsTheSame(oldItem, newItem))
                        changed.add(i);
                }

                for (int i = newSize; i < items.size(); i++) {
                    Object item = items.get(i);
                    if (item != null && !isPlaceholderItem(item))
                        removed.add(i);
                }
            }

            // Growing: the common prefix is compared, and the new tail's non-null, non-placeholder
            // positions are recorded as inserted.
            if (newSize > oldSize) {
                for (int i = 0; i < oldSize; i++) {
                    Object oldItem = items.get(i);
                    Object newItem = newItems.get(i);

                    if (isPlaceholderItem(oldItem) && isPlaceholderItem(newItem))
                        continue;

                    if (!callback.areItemsTheSame(oldItem, newItem) || !callback.areContentsTheSame(oldItem, newItem))
                        changed.add(i);
                }

                for (int i = items.size(); i < newSize; i++) {
                    Object item = newItems.get(i);
                    if (item != null && !isPlaceholderItem(item))
                        inserted.add(i);
                }
            }

            if (oldSize == newSize) {
                for (int i = 0; i < oldSize; i++) {
                    Object oldItem = items.get(i);
                    Object newItem = newItems.get(i);

                    if (isPlaceholderItem(oldItem) && isPlaceholderItem(newItem))
                        continue;

                    if (!callback.areItemsTheSame(oldItem, newItem) || !callback.areContentsTheSame(oldItem, newItem))
                        changed.add(i);
                }
            }

            // The whole list is replaced by newItems whatever positions were recorded, so items
            // always ends equal to the new list.
            items.clear();

            if (!newItems.isEmpty())
                items.addAll(newItems);

            final boolean appliedChanges = changed.size() > 0 || removed.size() > 0 || inserted.size() > 0;

            // Empties the view pool whenever anything differs, so views bound to old data are not
            // reused.
            if (appliedChanges)
                clearRecycledViews();

            if (changed.size() > 0) {
                for (int i = 0; i < changed.size(); i++) {
                    final int pos = changed.get(i);
                    if (isValidIndex(items, pos))
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                BaseRecyclerAdapter.this.notifyItemChanged(pos);
                            }
                        });
                }
            }

            if (removed.size() > 0) {
                // Removals are posted from the highest index down, so each one leaves the lower
                // pending indices valid.
                for (int i = removed.size() - 1; i >= 0; i--) {
                    final int pos = removed.get(i);
                    if (pos < oldSize)
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                BaseRecyclerAdapter.this.notifyItemRemoved(pos);
                            }
                        });
                }
            }

            if (inserted.size() > 0) {
                for (int i = 0; i < inserted.size(); i++) {
                    final int pos = inserted.get(i);
                    if (isValidIndex(items, pos))
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                BaseRecyclerAdapter.this.notifyItemInserted(pos);
                            }
                        });
                }
            }

            // Posted after every notification runnable, so it runs after them whether the call is
            // queued or runs inline on the UI thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    callback.onChangesApplied(appliedChanges);
                }
            });

            if (DEBUG && appliedChanges)
                String.format("Changed: %d | Removed: %d | Inserted: %d", changed.size(), removed.size(), inserted.size());

        } catch (Exception e) {
            Log.e("BaseRecyclerAdapter", e.getMessage(), e);
        }
    }

    private void clearRecycledViews() {
        if (recyclerView != null && recycledViewPool != null)
            recycledViewPool.clear();
    }

    // Loading, header and footer items are excluded from per-item change detection
    private boolean isPlaceholderItem(Object item) {
        // A null entry never counts as a placeholder. The loading item is matched by class, and
        // the header and footer by equals.
        if (item == null)
            return false;

        if (loadingItem != null)
            if (item.getClass().equals(loadingItem.getClass()))
                return true;

        if (headerItem != null)
            if (item.equals(headerItem.getItem()))
                return true;

        if (footerItem != null)
            if (item.equals(footerItem.getItem()))
                return true;

        return false;
    }

    /**
     * Holder with a bare View, returned when inflateItemView gives null.
     */
    protected class EmptyViewHolder extends BaseViewHolder {
        public EmptyViewHolder(Context ctx) {
            super(new View(ctx));
        }
    }

    /**
     * Compares the calling thread's Looper with the main Looper; setItems uses it to choose
     * between dispatching inline and posting.
     */
    private static class MainThreadChecker {
        private static boolean isMainThread() {
            return Looper.myLooper() == Looper.getMainLooper();
        }
    }
}
