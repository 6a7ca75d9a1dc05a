/*
 * Turns chat messages into rows of a RecyclerView, with date rows and a typing row between them.
 * loadThread and addMessages reverse a batch, wrap each message by sender and attachment, add date
 * headers, and move the single trailing separator. addIncomingMessage, addOutgoingMessage and the
 * typing methods change the front of the list. Every notify call is posted through
 * activity.runOnUiThread, and onAttachedToRecyclerView must run before loadThread, which scrolls
 * the stored view. Binding fills text and time, loads avatars and attachments from the shared
 * BitmapCache or by download, and wires taps that open a profile or attachment screen, revealing a
 * blurred received image first.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.CustomViews.CircularImageView;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.MessageAttachmentActivity;
import com.fenveria.lovequiz.ProfileOthersActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.api.MediaUrls;
import com.fenveria.lovequiz.transition.Transitions;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.model.MessageThread;
import com.fenveria.lovequiz.model.MessageThread.ThreadMessage;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.model.WebSocketMessage;
import com.fenveria.lovequiz.util.DelayedProgress;
import com.fenveria.lovequiz.viewholders.ContentImageMessageViewHolder;
import com.fenveria.lovequiz.viewholders.ImageAndContentMessageViewHolder;
import com.fenveria.lovequiz.viewholders.ImageMessageViewHolder;
import com.fenveria.lovequiz.viewholders.ImageOnlyMessageViewHolder;
import com.fenveria.lovequiz.viewholders.MessageDateViewHolder;
import com.fenveria.lovequiz.viewholders.MessageItemHolder;
import com.fenveria.lovequiz.viewholders.MessageViewHolder;
import com.fenveria.lovequiz.viewholders.OtherImageMessageViewHolder;
import com.fenveria.lovequiz.viewholders.SelfImageMessageViewHolder;
import com.fenveria.lovequiz.viewholders.TextMessageViewHolder;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import okhttp3.Response;

/**
 * Adapter over one mixed list: message wrappers, date rows and a single typing row.
 * getItemViewType picks the layout from each entry's wrapper class and from the entry after it.
 * New messages go in at index 0, and loaded batches are appended at the end.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private ApiClient apiClient;
    private AuthHelper sessionManager;
    private Preferences settings;
    /**
     * Shared bitmap cache. Keys have the form prefix@pathId. On a hit the binders read through
     * load; on a miss they download the bitmap and then call saveToDisk with the same key.
     */
    private BitmapCache imageCache;
    /**
     * Set in onAttachedToRecyclerView and used only to scroll to position 0. It stays null until
     * the adapter is attached.
     */
    private RecyclerView recyclerView;
    /**
     * The one typing row of this adapter, reused for every typing event. TypingItem keeps identity
     * equality, so contains and equals on items find exactly this instance.
     */
    private TypingItem typingItem;
    private Activity activity;
    private Context context;
    private Transitions.ActivityTransition profileTransition;
    private Transitions.ActivityTransition attachmentTransition;
    private LayoutInflater inflater;
    /**
     * Holds wrapper objects, DateHeader and DateSeparator rows and the TypingItem, never a raw
     * ThreadMessage. Its order is the display order, and getItemViewType reads it by index.
     */
    private ArrayList<Object> items;
    /**
     * Scratch calendars shared by needsDateHeader and the label constructors. Their values only
     * mean something inside a single call.
     */
    private GregorianCalendar sectionCalendar;
    private GregorianCalendar itemCalendar;
    private GregorianCalendar tempCalendar;
    /**
     * Set once in the constructor, so "today" for labels and for the header check stays the day
     * the adapter was created.
     */
    private GregorianCalendar todayCalendar;
    private GregorianCalendar nextItemCalendar;
    private GregorianCalendar afterNextCalendar;
    /**
     * Day of the current date section in needsDateHeader. It is null until a batch sets it through
     * getLatestDate, and Calendar.setTime throws on null.
     */
    private Date sectionDate;
    /**
     * Thread-level switch copied from MessageThread.shouldBlurImages. When it is false, received
     * images load unblurred whatever their attachment flag says.
     */
    private boolean blurImages;
    /**
     * Thread id sent with the seen reports from loadAndMarkImage. Only loadThread sets it.
     */
    private String threadId;

    public MessageAdapter(Context context)
    {
        apiClient = ApiClient.getInstance();
        sessionManager = AuthHelper.getInstance();
        settings = Preferences.getInstance();
        imageCache = BitmapCache.getInstance();
        items = new ArrayList<>();
        sectionCalendar = new GregorianCalendar();
        itemCalendar = new GregorianCalendar();
        tempCalendar = new GregorianCalendar();
        todayCalendar = new GregorianCalendar();
        nextItemCalendar = new GregorianCalendar();
        afterNextCalendar = new GregorianCalendar();
        sectionDate = null;
        blurImages = true;
        this.context = context;
        // The context is cast to Activity, so constructing the adapter with any other Context
        // throws ClassCastException. The activity is then used for UI-thread posts, inflation and
        // starting screens.
        activity = (Activity) this.context;
        inflater = LayoutInflater.from(activity);
        // Created without a message. showTypingIndicator sets one before the row is first
        // inserted.
        typingItem = new TypingItem(null);
        // Each transition is created once and reused. Click handlers start it only while
        // isStarted() is false.
        profileTransition = Transitions.newTransition(activity, ProfileOthersActivity.class);
        attachmentTransition = Transitions.newTransition(activity, MessageAttachmentActivity.class);
        sessionManager.getUserId();
        // Fixes the reference day for the Heute and Gestern labels and for the today test in
        // needsDateHeader.
        todayCalendar.setTime(new Date());
    }

    private boolean isOwnMessage(ThreadMessage message)
    {
        // A message counts as own when its sender id equals the signed-in user's id from
        // AuthHelper. getSender() is dereferenced, so a message without a sender throws here.
        return sessionManager.getUserId() == message.getSender().getUserId();
    }

    private boolean hasAttachments(ThreadMessage message)
    {
        return message.hasAttachments();
    }

    // Converts a size given in dp into pixels (y = height, x = width)
    private Point toPixelSize(int height, int width)
    {
        // applyDimension scales by the display density, and the cast truncates. On a density of
        // 2.0 the 190 by 250 dp box used by the image binders becomes 380 by 500 pixels.
        Point size = new Point();
        size.y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
                context.getResources().getDisplayMetrics());
        size.x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width,
                context.getResources().getDisplayMetrics());
        return size;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    // View types: 1/2 other text, 3/4 own text, 5/7 other image, 6/8 own image, 9 date, 10 typing.
    // The avatar variant is used when the following item is not of the same kind.
    @Override
    public int getItemViewType(int position)
    {
        // Only the entry itself and the one after it decide the type. Appending rows after a
        // message can therefore change that message's type, which is why loadThread and
        // addMessages rebind start - 1.
        Object item = items.get(position);
        if (item instanceof MessageAdapter.TypingItem) return 10;
        if (item instanceof MessageAdapter.DateHeader) return 9;
        if (item instanceof MessageAdapter.DateSeparator) return 9;
        // Example: entries [TextMessage, TextMessage, DateHeader] give types 2, 1, 9. The second
        // message is followed by a header, so it takes the avatar layout.
        if (item instanceof MessageAdapter.TextMessage)
        {
            int next = position + 1;
            if (next < items.size() && items.get(next) instanceof MessageAdapter.TextMessage) return 2;
            return 1;
        }
        if (item instanceof MessageAdapter.SelfTextMessage)
        {
            int next = position + 1;
            if (next < items.size() && items.get(next) instanceof MessageAdapter.SelfTextMessage) return 4;
            return 3;
        }
        // Image numbering runs the other way from text: a same-kind follower gives 5 or 6, and the
        // avatar layout is 7 or 8.
        if (item instanceof MessageAdapter.ImageMessage)
        {
            int next = position + 1;
            if (next < items.size() && items.get(next) instanceof MessageAdapter.ImageMessage) return 5;
            return 7;
        }
        if (item instanceof MessageAdapter.SelfImageMessage)
        {
            int next = position + 1;
            if (next < items.size() && items.get(next) instanceof MessageAdapter.SelfImageMessage) return 6;
            return 8;
        }
        // 0 means an entry class not listed above. Both onCreateViewHolder and onBindViewHolder
        // throw for it.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Binder for each case: 1 bindAvatarMessage, 2 bindPlainMessage, 3 bindSelfAvatarMessage,
        // 4 bindSelfPlainMessage, 5 bindImageMessage, 6 bindSelfImageMessage, 7
        // bindImageAvatarMessage, 8 bindSelfImageAvatarMessage, 9 bindDateHeader for both header
        // kinds, 10 bindTypingIndicator.
        RecyclerView.ViewHolder viewHolder = null;
        // Each number must create the holder class that onBindViewHolder casts to for the
        // same number. Change both switches together, or binding throws ClassCastException.
        switch (viewType)
        {
            case 1:
            {
                // Inflating with the parent and attachToRoot false applies the parent's layout
                // params and leaves adding the view to the RecyclerView.
                View itemView = inflater.inflate(R.layout.message_item_avatar, parent, false);
                viewHolder = new OtherImageMessageViewHolder(itemView);
                return viewHolder;
            }
            case 2:
            {
                View itemView = inflater.inflate(R.layout.message_item_plain, parent, false);
                viewHolder = new MessageViewHolder(itemView);
                return viewHolder;
            }
            case 3:
            {
                View itemView = inflater.inflate(R.layout.message_item_self_avatar, parent, false);
                viewHolder = new SelfImageMessageViewHolder(itemView);
                return viewHolder;
            }
            case 4:
            {
                View itemView = inflater.inflate(R.layout.message_item_self_plain, parent, false);
                viewHolder = new TextMessageViewHolder(itemView);
                return viewHolder;
            }
            case 5:
            {
                View itemView = inflater.inflate(R.layout.message_item_image, parent, false);
                viewHolder = new ImageMessageViewHolder(itemView);
                return viewHolder;
            }
            case 6:
            {
                View itemView = inflater.inflate(R.layout.message_item_self_image, parent, false);
                viewHolder = new ImageOnlyMessageViewHolder(itemView);
                return viewHolder;
            }
            case 7:
            {
                View itemView = inflater.inflate(R.layout.message_item_image_avatar, parent, false);
                viewHolder = new ImageAndContentMessageViewHolder(itemView);
                return viewHolder;
            }
            case 8:
            {
                View itemView = inflater.inflate(R.layout.message_item_self_image_avatar, parent, false);
                viewHolder = new ContentImageMessageViewHolder(itemView);
                return viewHolder;
            }
            case 9:
            {
                View itemView = inflater.inflate(R.layout.message_item_date, parent, false);
                viewHolder = new MessageDateViewHolder(itemView);
                return viewHolder;
            }
            case 10:
            {
                View itemView = inflater.inflate(R.layout.message_item_typing, parent, false);
                viewHolder = new MessageItemHolder(itemView);
                return viewHolder;
            }
            default:
            {
                throw new IllegalStateException();
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        // The cases reuse the numbers returned by getItemViewType. Each casts to the holder class
        // created for that number.
        switch (viewHolder.getItemViewType())
        {
            // A type outside 0 to 10 matches no case, so such a row is left unbound.
            case 0:
                throw new IllegalStateException();
            case 1:
                bindAvatarMessage((OtherImageMessageViewHolder) viewHolder, position);
                break;
            case 2:
                bindPlainMessage((MessageViewHolder) viewHolder, position);
                break;
            case 3:
                bindSelfAvatarMessage((SelfImageMessageViewHolder) viewHolder, position);
                break;
            case 4:
                bindSelfPlainMessage((TextMessageViewHolder) viewHolder, position);
                break;
            case 5:
                bindImageMessage((ImageMessageViewHolder) viewHolder, position);
                break;
            case 6:
                bindSelfImageMessage((ImageOnlyMessageViewHolder) viewHolder, position);
                break;
            case 7:
                bindImageAvatarMessage((ImageAndContentMessageViewHolder) viewHolder, position);
                break;
            case 8:
                bindSelfImageAvatarMessage((ContentImageMessageViewHolder) viewHolder, position);
                break;
            case 9:
                bindDateHeader((MessageDateViewHolder) viewHolder, position);
                break;
            case 10:
                bindTypingIndicator((MessageItemHolder) viewHolder, position);
                break;
        }
    }

    // Decides whether a date header follows the message at the given position; moves the current
    // section date on when the day changes
    private boolean needsDateHeader(ArrayList<ThreadMessage> list, int position)
    {
        // For index i it compares the message before it, list[i-1], with the current one, list[i].
        // At i = 0 there is no previous message, so the result is false and the first message
        // never gets a header.
        int previous = position - 1;
        int next = previous + 2;
        if (previous > -1 && previous < list.size())
        {
            ThreadMessage item = list.get(previous);
            ThreadMessage nextItem = list.get(previous + 1);
            // afterNextCalendar is refreshed only when list[i+1] exists. At the last index it
            // keeps the date from an earlier call, or the construction time if there was none.
            if (next < list.size())
            {
                ThreadMessage afterNext = list.get(next);
                afterNextCalendar.setTime(afterNext.getDate());
            }
            if (item != null && nextItem != null)
            {
                boolean same = false;
                boolean today = false;
                nextItemCalendar.setTime(nextItem.getDate());
                // Needs sectionDate to be set. Both batch methods call getLatestDate before their
                // loop for this reason.
                sectionCalendar.setTime(sectionDate);
                itemCalendar.setTime(item.getDate());
                // same holds when the section day equals the previous message's day, compared by
                // year and day of year.
                if (sectionCalendar.get(Calendar.YEAR) == itemCalendar.get(Calendar.YEAR) &&
                        sectionCalendar.get(Calendar.DAY_OF_YEAR) == itemCalendar.get(Calendar.DAY_OF_YEAR))
                {
                    same = true;
                }
                // today holds when the current message is from today and its day of year differs
                // from that of the message after it. This last test compares day of year only,
                // without the year.
                if (nextItemCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR) &&
                        nextItemCalendar.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR) &&
                        nextItemCalendar.get(Calendar.DAY_OF_YEAR) != afterNextCalendar.get(Calendar.DAY_OF_YEAR))
                {
                    today = true;
                }
                // A today match returns true without moving the section. Otherwise a change of day
                // does move it: with the section on day 120 and the previous message on day 119,
                // the result is true and the section becomes day 119, so later messages whose
                // predecessor is on day 119 give false.
                if (today) return true;
                else if (!same)
                {
                    sectionDate = item.getDate();
                    return true;
                }
            }
        }
        return false;
    }

    private void downloadBitmap(String url, final BitmapCallback callback)
    {
        // Callers make no assumption about the thread ApiClient delivers on. Each one posts its
        // view update through runOnUiThread.
        apiClient.getWithHandler(url, new ApiClient.ResponseHandler()
        {
            public void onResponse(Response response)
            {
                try
                {
                    InputStream stream = response.body().byteStream();
                    // decodeStream returns null for data it cannot decode, and that null still
                    // reaches the callback.
                    callback.onLoaded(BitmapFactory.decodeStream(stream));
                    stream.close();
                }
                catch (Exception e)
                {
                    // Any exception, including one thrown inside the callback, is only printed.
                    // Nothing is retried.
                    e.printStackTrace();
                }
                finally
                {
                    // Closing the response in finally releases the body on success and on failure.
                    response.close();
                }
            }

            public void onError(Exception e)
            {
                // A failed request never invokes the callback, so a caller's progress loader is
                // not hidden along this path.
                e.printStackTrace();
            }
        });
    }

    private Date getLatestDate(ArrayList<ThreadMessage> list)
    {
        // Starts at the epoch and keeps the largest time seen. Messages at 10:00, 12:00 and 11:00
        // give 12:00. The result is a new Date object, not one held by a message, and callers pass
        // only non-empty lists.
        Date latestDate = new Date(0);
        Date lastDate = new Date(0);
        for (int i = 0; i < list.size(); i++)
        {
            ThreadMessage message = list.get(i);
            Date newDate = message.getDate();
            if (newDate.getTime() > lastDate.getTime())
            {
                latestDate.setTime(newDate.getTime());
                lastDate.setTime(newDate.getTime());
            }
        }
        return latestDate;
    }

    private String formatTime(Date date)
    {
        // 24-hour time, for example 14:05. A new formatter is built on each call, using the
        // default locale.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }

    // Loads the unblurred image into the view and reports it as seen to the server
    private void loadAndMarkImage(String pathId, String threadId, final ImageView imageView)
    {
        // Always the MEDIUM size under the message@ key. The binders use that same key for
        // unblurred images, so a revealed image comes from the cache when its row is bound again.
        String url = MediaUrls.buildMessageMediaUrl(pathId, MediaUrls.ImageSize.MEDIUM);
        final String cacheKey = String.format(Locale.getDefault(), "message@%s", pathId);
        // On a cache hit the image is read from disk. On a miss it is downloaded and saved under
        // the key before it is shown.
        if (!imageCache.containsFile(cacheKey)) downloadBitmap(url, new BitmapCallback()
        {
            public void onLoaded(final Bitmap bitmap)
            {
                imageCache.saveToDisk(cacheKey, bitmap);
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
        else imageCache.load(cacheKey, new BitmapCache.BitmapCallback()
        {
            public void onLoaded(final Bitmap bitmap)
            {
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
        // The seen report is sent on every call, right after the load starts and whether or not
        // the load succeeds. Its success, error and timeout results are all ignored.
        ApiParams paramsWithSlug = new ApiParams();
        paramsWithSlug.addParam("THREAD_ID", threadId);
        paramsWithSlug.addParam("PATH_ID", pathId);
        apiClient.sendAsync(ApiEndpoint.MESSAGES_MARK_IMAGE_SEEN, paramsWithSlug, new ApiClient.ApiCallback()
        {
            public void onSuccess(ApiResponse response) {}

            public void onError(Exception e) {}

            public void onTimeout(Exception e) {}
        });
    }

    // Moves the date separator to the end of the list, after the last text message
    private void refreshDateHeaders()
    {
        // Removes the separator entry. Each call leaves at most one separator, and only this
        // method adds them, so there is at most one to find.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i) instanceof DateSeparator) items.remove(i);
        }
        // items must not be empty. Both callers run this right after adding a message, so a last
        // entry exists.
        Object lastItem = items.get(items.size() - 1);
        // Only a text row at the end gets a separator. If the list now ends in an image or a
        // DateHeader, the old separator is gone and nothing replaces it.
        if (lastItem instanceof SelfTextMessage)
        {
            ThreadMessage item = ((MessageAdapter.SelfTextMessage) lastItem).getMessage();
            // Trace: [m1, sep] plus m2 becomes [m1, sep, m2], then [m1, m2] after the removal,
            // then [m1, m2, sep] with a label taken from m2's day.
            items.add(items.size(), new DateSeparator(item));
        }
        if (lastItem instanceof TextMessage)
        {
            ThreadMessage item = ((MessageAdapter.TextMessage) lastItem).getMessage();
            items.add(items.size(), new DateSeparator(item));
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        // loadThread scrolls this view, so attachment must come first. addMessages uses it only
        // when scrollToTop is true.
        this.recyclerView = recyclerView;
    }

    public void loadThread(final MessageThread messageThread)
    {
        final ArrayList<ThreadMessage> list = messageThread.getMessages();
        // threadId and blurImages are read before the empty check. An empty thread still updates
        // them for later binds and reveals.
        threadId = messageThread.getThreadId();
        blurImages = messageThread.shouldBlurImages();
        if (list.size() == 0) return;
        // Reverses the list returned by getMessages in place, and the messages are then wrapped in
        // that reversed order.
        Collections.reverse(list);
        // The section starts at the newest date in the batch, and needsDateHeader moves it as days
        // change.
        sectionDate = getLatestDate(list);
        // Example: 5 old rows ending in a separator, then 3 text messages with no header. The
        // separator is dropped, the messages take indices 4 to 6 and a new separator takes 7.
        // start - 1 = 4 is rebound and indices 5 to 7 are reported inserted, 8 rows in total.
        final int start = items.size();
        for (int i = 0; i < list.size(); i++)
        {
            ThreadMessage message = list.get(i);
            // isOwnMessage picks own or received and hasAttachments picks image or text. The
            // resulting class is all that getItemViewType looks at.
            if (isOwnMessage(message))
            {
                if (hasAttachments(message))
                    items.add(new SelfImageMessage(message));
                else
                    items.add(new SelfTextMessage(message));
            }
            else
            {
                if (hasAttachments(message))
                    items.add(new ImageMessage(message));
                else
                    items.add(new TextMessage(message));
            }
            // The header is added after its message. By the next-entry rule in getItemViewType,
            // that message then takes its avatar variant.
            if (needsDateHeader(list, i)) items.add(new DateHeader(message));
            // Runs after each message, so the separator keeps moving and ends up only after the
            // final entry, and only if that entry is text.
            refreshDateHeaders();
        }
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The batch, with its headers and the moved separator, follows the old entries. The
                // old last row may have been that separator, so it is bound again.
                if (start > 0) notifyItemChanged(start - 1);
                notifyItemRangeInserted(start, items.size() - start);
                // Jumps to index 0, where live messages and the typing row are inserted.
                recyclerView.scrollToPosition(0);
            }
        });
    }

    public void addMessages(final ArrayList<ThreadMessage> list, final boolean scrollToTop)
    {
        // An empty batch returns before anything changes, sectionDate included.
        if (list.size() == 0) return;
        Collections.reverse(list);
        // Each batch resets the section to its own newest date. Headers are therefore decided
        // within the batch and never across the boundary with rows already shown.
        sectionDate = getLatestDate(list);
        final int start = items.size();
        for (int i = 0; i < list.size(); i++)
        {
            ThreadMessage message = list.get(i);
            if (isOwnMessage(message))
            {
                if (hasAttachments(message))
                    items.add(new SelfImageMessage(message));
                else
                    items.add(new SelfTextMessage(message));
            }
            else
            {
                if (hasAttachments(message))
                    items.add(new ImageMessage(message));
                else
                    items.add(new TextMessage(message));
            }
            // Same header rule as loadThread: the header goes right after the message that
            // triggered it.
            if (needsDateHeader(list, i)) items.add(new DateHeader(message));
            refreshDateHeaders();
        }
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The row before the batch may have a new neighbor. For example, an old last
                // ImageMessage with nothing after it had type 7, and once followed by a new
                // ImageMessage it becomes type 5.
                if (start > 0) notifyItemChanged(start - 1);
                notifyItemRangeInserted(start, items.size() - start);
                // Without scrollToTop the current scroll position is kept.
                if (scrollToTop) recyclerView.scrollToPosition(0);
            }
        });
    }

    public void addIncomingMessage(WebSocketMessage webSocketMessage)
    {
        // fromResponse converts the socket payload, and then the same wrapper rules as the batch
        // methods apply. An own message that arrives on the socket therefore becomes a self row.
        ThreadMessage message = ThreadMessage.fromResponse(webSocketMessage);
        // Live messages go in at index 0, ahead of the typing row if it is shown. No date header
        // or separator is created for them. They arrive on the socket's thread, so the list is
        // changed on the UI thread, which reads it.
        final Object item;
        if (isOwnMessage(message))
        {
            if (hasAttachments(message))
                item = new SelfImageMessage(message);
            else
                item = new SelfTextMessage(message);
        }
        else
        {
            if (hasAttachments(message))
                item = new ImageMessage(message);
            else
                item = new TextMessage(message);
        }
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                items.add(0, item);
                notifyItemInserted(0);
            }
        });
    }

    public void addOutgoingMessage(ThreadMessage message)
    {
        // Always wrapped as SelfTextMessage, whatever the message holds. Unlike
        // addIncomingMessage, this changes the list on the calling thread and posts only the
        // notification.
        items.add(0, new SelfTextMessage(message));
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                notifyItemInserted(0);
            }
        });
    }

    public void showTypingIndicator(WebSocketMessage message)
    {
        // contains matches by identity here, so the row is inserted only when it is absent. While
        // it is shown, later calls leave its stored message unchanged, and with it the avatar.
        if (!items.contains(typingItem))
        {
            typingItem.setMessage(message);
            // Index 0 puts the typing row ahead of all messages. A live message added afterwards
            // goes in ahead of it.
            items.add(0, typingItem);
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    notifyItemInserted(0);
                }
            });
        }
    }

    public void removeTypingIndicator()
    {
        // index stays -1 when the row is not in the list, and then nothing is removed or notified.
        int index = -1;
        for (int i = 0; i < items.size(); i++)
        {
            Object currentItem = items.get(i);
            if (currentItem.equals(typingItem))
            {
                index = i;
                // Removing by object takes out the same entry found at i. The index is copied into
                // a final variable for the posted notification.
                items.remove(typingItem);
                break;
            }
        }
        if (index > -1)
        {
            final int position = index;
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    notifyItemRemoved(position);
                }
            });
        }
    }

    // Timestamp in seconds of the last message in the list, or -1
    public int getLastMessageTime()
    {
        // Walks backward from the end and returns the first message wrapper it meets. Date rows
        // and the typing row are passed over.
        for (int i = items.size() - 1; i > 0; i--)
        {
            Object item = items.get(i);
            // Seconds by integer division: a getTime() of 1234567 ms gives 1234. Images count
            // too, or the older page would bring those already shown again.
            if (item instanceof SelfImageMessage)
                return (int) (((SelfImageMessage) item).getMessage().getDate().getTime() / 1000);
            if (item instanceof ImageMessage)
                return (int) (((ImageMessage) item).getMessage().getDate().getTime() / 1000);
            if (item instanceof SelfTextMessage)
                return (int) (((SelfTextMessage) item).getMessage().getDate().getTime() /
                        1000);
            if (item instanceof TextMessage)
                return (int) (((TextMessage) item).getMessage().getDate().getTime() /
                        1000);
        }
        return -1;
    }

    private void bindPlainMessage(MessageViewHolder holder, int position)
    {
        // The binders read the entry at the holder's adapter position, not the position argument.
        // The instanceof guard leaves the row untouched if the entry there is not a received text.
        Object item = items.get(holder.getAdapterPosition());
        if (item != null && item instanceof TextMessage)
        {
            ThreadMessage message = ((TextMessage) item).getMessage();
            holder.setContent(message.getBody());
            // Only the time of day is shown here. The day comes from the date rows.
            holder.setDate(formatTime(message.getDate()));
        }
    }

    private void bindSelfPlainMessage(TextMessageViewHolder holder, int position)
    {
        // Own text without avatar (type 4) follows the same pattern as bindPlainMessage: body plus
        // HH:mm time.
        Object item = items.get(holder.getAdapterPosition());
        if (item != null && item instanceof SelfTextMessage)
        {
            ThreadMessage message = ((SelfTextMessage) items.get(holder.getAdapterPosition())).getMessage();
            holder.setContent(message.getBody());
            holder.setDate(formatTime(message.getDate()));
        }
    }

    private void bindDateHeader(MessageDateViewHolder holder, int position)
    {
        // Type 9 serves both header kinds, so the label comes from whichever class the entry turns
        // out to be.
        Object item = items.get(holder.getAdapterPosition());
        if (item instanceof DateHeader)
            holder.setDate(((MessageAdapter.DateHeader) items.get(position)).getLabel());
        if (item instanceof DateSeparator)
            holder.setDate(((MessageAdapter.DateSeparator) items.get(position)).getLabel());
    }

    private void bindTypingIndicator(final MessageItemHolder holder, int position)
    {
        Object item = items.get(holder.getAdapterPosition());
        if (item != null && item instanceof TypingItem)
        {
            // The user comes from the socket message stored by showTypingIndicator.
            WebSocketMessage.SocketUser user = ((TypingItem) item).getMessage().getUser();
            // A user with a path id gets a photo under the avatar@ key. Message avatars use the
            // same key, so a photo cached through one is reused by the other.
            if (user != null && user.getPathId() != null)
            {
                String imageUrl = MediaUrls.buildSizedUrl(user.getPathId(), 6);
                final String cacheKey = String.format(Locale.getDefault(), "avatar@%s", user.getPathId());
                if (!imageCache.containsFile(cacheKey)) downloadBitmap(imageUrl, new BitmapCallback()
                {
                    public void onLoaded(final Bitmap bitmap)
                    {
                        imageCache.saveToDisk(cacheKey, bitmap);
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                holder.setAvatarBitmap(bitmap);
                            }
                        });
                    }
                });
                else imageCache.load(cacheKey, new BitmapCache.BitmapCallback()
                {
                    public void onLoaded(final Bitmap bitmap)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                holder.setAvatarBitmap(bitmap);
                            }
                        });
                    }
                });
            }
            else if (user != null)
                switch (user.getGender())
                {
                    // Without a path id, gender 1 shows the male placeholder and 2 the female one.
                    // Any other value leaves the avatar as it was.
                    case 1:
                        holder.setAvatarDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_male));
                        break;
                    case 2:
                        holder.setAvatarDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_female));
                        break;
                }
        }
    }

    private void bindSelfAvatarMessage(final SelfImageMessageViewHolder holder, int position)
    {
        Object item = items.get(holder.getAdapterPosition());
        if (item != null && item instanceof SelfTextMessage)
        {
            // Own text with avatar (type 3): text and time are set first, then the sender's
            // avatar.
            ThreadMessage message = ((SelfTextMessage) item).getMessage();
            final ThreadMessage.MessageSender sender = message.getSender();
            holder.setContent(message.getBody());
            holder.setDate(formatTime(message.getDate()));
            // A sender with a path id gets a photo, otherwise a placeholder chosen from the gender
            // enum. A null sender leaves the avatar unset.
            if (sender != null && sender.hasPathId())
            {
                String imageUrl = MediaUrls.buildSizedUrl(sender.getPathId(), 6);
                final String cacheKey = String.format(Locale.getDefault(), "avatar@%s", sender.getPathId());
                if (!imageCache.containsFile(cacheKey)) downloadBitmap(imageUrl, new BitmapCallback()
                {
                    public void onLoaded(final Bitmap bitmap)
                    {
                        imageCache.saveToDisk(cacheKey, bitmap);
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                holder.setSelfImageBitmap(bitmap);
                            }
                        });
                    }
                });
                else imageCache.load(cacheKey, new BitmapCache.BitmapCallback()
                {
                    public void onLoaded(final Bitmap bitmap)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                holder.setSelfImageBitmap(bitmap);
                            }
                        });
                    }
                });
            }
            else if (sender != null)
                switch (sender.getGender())
                {
                    case MALE:
                        holder.setSelfImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_male));
                        break;
                    case FEMALE:
                        holder.setSelfImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_female));
                        break;
                    // Genders other than MALE and FEMALE set no image.
                    default:
                        break;
                }
        }
    }

    private void bindSelfImageMessage(final ImageOnlyMessageViewHolder holder, int position)
    {
        Object item = items.get(holder.getAdapterPosition());
        if (item != null && item instanceof SelfImageMessage)
        {
            // One DelayedProgress per bind. It is shown before loading and hidden from the load
            // callback, outside the posted runnable.
            final DelayedProgress progress = new DelayedProgress(context, holder.getLoader());
            final ThreadMessage message = ((SelfImageMessage) item).getMessage();
            // Own images never take the blur path: no blur flag is checked here.
            if (message.hasAttachments())
            {
                progress.show();
                // Only the first attachment is displayed and sized.
                final ThreadMessage.MessageAttachment attachment = message.getAttachments().get(0);
                // The holder gets the 190 by 250 dp box in pixels together with the attachment's
                // aspect ratio.
                holder.resizeImage(toPixelSize(190, 250), attachment.getAspectRatio());
                String url = MediaUrls.buildMessageMediaUrl(attachment.getPathId(), MediaUrls.ImageSize.MEDIUM);
                final String cacheKey = String.format(Locale.getDefault(), "message@%s", attachment.getPathId());
                if (!imageCache.containsFile(cacheKey)) downloadBitmap(url, new BitmapCallback()
                {
                    public void onLoaded(final Bitmap bitmap)
                    {
                        imageCache.saveToDisk(cacheKey, bitmap);
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                holder.setImageBitmap(bitmap);
                            }
                        });
                        progress.hide();
                    }
                });
                else imageCache.load(cacheKey, new BitmapCache.BitmapCallback()
                {
                    public void onLoaded(final Bitmap bitmap)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                holder.setImageBitmap(bitmap);
                            }
                        });
                        progress.hide();
                    }
                });
                holder.setImageClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // With use_transitions on, which is the default, the tapped image is the
                        // shared element named messageAttachment. With it off, the attachment
                        // screen starts without a transition. Both branches pass the whole message
                        // as the data extra.
                        if (settings.getBoolean("use_transitions", true))
                        {
                            // The reused transition starts only while isStarted() is false, so a
                            // quick second tap does nothing.
                            if (!attachmentTransition.isStarted())
                            {
                                Transitions.PropertyList properties = new Transitions.PropertyList();
                                properties.add(new Transitions.TransitionProperty(holder.getImage(),
                                        "messageAttachment", Transitions.TransitionKey.SIMPLE_BOUNDS));
                                attachmentTransition.setProperties(properties);
                                Intent intent = attachmentTransition.getIntent();
                                intent.putExtra("data", message);
                                attachmentTransition.start();
                            }
                        }
                        else
                        {
                            Intent intent = new Intent(activity, MessageAttachmentActivity.class);
                            intent.putExtra("data", message);
                            activity.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    private void bindSelfImageAvatarMessage(final ContentImageMessageViewHolder holder, int position)
    {
        Object item = items.get(holder.getAdapterPosition());
        if (item != null && item instanceof SelfImageMessage)
        {
            // Two images on one holder: the sender avatar goes to the image setters and the
            // attachment to the content image setters.
            final DelayedProgress progress = new DelayedProgress(context, holder.getLoader());
            final ThreadMessage message = ((SelfImageMessage) item).getMessage();
            final ThreadMessage.MessageSender sender = message.getSender();
            if (sender != null && sender.hasPathId())
            {
                String imageUrl = MediaUrls.buildSizedUrl(sender.getPathId(), 6);
                final String cacheKey = String.format(Locale.getDefault(), "avatar@%s", sender.getPathId());
                if (!imageCache.containsFile(cacheKey)) downloadBitmap(imageUrl, new BitmapCallback()
                {
                    public void onLoaded(final Bitmap bitmap)
                    {
                        imageCache.saveToDisk(cacheKey, bitmap);
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                holder.setImageBitmap(bitmap);
                            }
                        });
                    }
                });
                else imageCache.load(cacheKey, new BitmapCache.BitmapCallback()
                {
                    public void onLoaded(final Bitmap bitmap)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                holder.setImageBitmap(bitmap);
                            }
                        });
                    }
                });
            }
            else if (sender != null)
                switch (sender.getGender())
                {
                    case MALE:
                        holder.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_male));
                        break;
                    case FEMALE:
                        holder.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_female));
                        break;
                    default:
                        break;
                }
            // Attachment handling matches bindSelfImageMessage, applied to the content image: no
            // blur, first attachment only, same tap behaviour.
            if (message.hasAttachments())
            {
                progress.show();
                final ThreadMessage.MessageAttachment attachment = message.getAttachments().get(0);
                holder.resizeContentImage(toPixelSize(190, 250), attachment.getAspectRatio());
                String imageUrl = MediaUrls.buildMessageMediaUrl(attachment.getPathId(), MediaUrls.ImageSize.MEDIUM);
                final String cacheKey = String.format(Locale.getDefault(), "message@%s", attachment.getPathId());
                if (!imageCache.containsFile(cacheKey)) downloadBitmap(imageUrl, new BitmapCallback()
                {
                    public void onLoaded(final Bitmap bitmap)
                    {
                        imageCache.saveToDisk(cacheKey, bitmap);
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                holder.setContentImageBitmap(bitmap);
                            }
                        });
                        progress.hide();
                    }
                });
                else imageCache.load(cacheKey, new BitmapCache.BitmapCallback()
                {
                    public void onLoaded(final Bitmap bitmap)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                holder.setContentImageBitmap(bitmap);
                            }
                        });
                        progress.hide();
                    }
                });
                holder.setContentClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        if (settings.getBoolean("use_transitions", true))
                        {
                            if (!attachmentTransition.isStarted())
                            {
                                Transitions.PropertyList properties = new Transitions.PropertyList();
                                properties.add(new Transitions.TransitionProperty(holder.getContentImage(),
                                        "messageAttachment", Transitions.TransitionKey.SIMPLE_BOUNDS));
                                attachmentTransition.setProperties(properties);
                                Intent intent = attachmentTransition.getIntent();
                                intent.putExtra("data", message);
                                attachmentTransition.start();
                            }
                        }
                        else
                        {
                            Intent intent = new Intent(activity, MessageAttachmentActivity.class);
                            intent.putExtra("data", message);
                            activity.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    private void bindImageMessage(final ImageMessageViewHolder holder, int position)
    {
        Object item = items.get(holder.getAdapterPosition());
        // shouldBlur stays false unless the thread allows blurring and the attachment is flagged.
        boolean shouldBlur = false;
        if (item != null && item instanceof ImageMessage)
        {
            final DelayedProgress progress = new DelayedProgress(context, holder.getLoader());
            final ThreadMessage message = ((ImageMessage) item).getMessage();
            // get(0) runs before hasAttachments is checked. ImageMessage is created only for
            // messages with attachments, which keeps this from failing on wrapped rows.
            final ThreadMessage.MessageAttachment attachment = message.getAttachments().get(0);
            if (message.hasAttachments())
            {
                progress.show();
                if (blurImages && attachment.shouldBlur()) shouldBlur = true;
                holder.resizeImage(toPixelSize(190, 250), attachment.getAspectRatio());
                // Blur selects both the BLURRED size and the blurred@ key. For a path id p, a
                // blurred row reads blurred@p and a revealed one reads message@p, so the two
                // versions are cached apart.
                String imageUrl = MediaUrls.buildMessageMediaUrl(attachment.getPathId(), shouldBlur ?
                        MediaUrls.ImageSize.BLURRED : MediaUrls.ImageSize.MEDIUM);
                // The download button is visible only while the image is blurred.
                holder.setDownloadVisible(shouldBlur);
                final String cacheKey = String.format(Locale.getDefault(),
                        shouldBlur ? "blurred@%s" : "message@%s", attachment.getPathId());
                if (!imageCache.containsFile(cacheKey)) downloadBitmap(imageUrl, new BitmapCallback()
                {
                    public void onLoaded(final Bitmap bitmap)
                    {
                        imageCache.saveToDisk(cacheKey, bitmap);
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                holder.setImageBitmap(bitmap);
                            }
                        });
                        progress.hide();
                    }
                });
                else imageCache.load(cacheKey, new BitmapCache.BitmapCallback()
                {
                    public void onLoaded(final Bitmap bitmap)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                holder.setImageBitmap(bitmap);
                            }
                        });
                        progress.hide();
                    }
                });
                // The bind-time blur state is captured here. It stays fixed until the row is bound
                // again, even after attachment.setShouldBlur(false).
                final boolean blurredCopy = shouldBlur;
                holder.setImageClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // The first tap on a blurred image reveals it
                        if (blurredCopy)
                        {
                            // Loads the MEDIUM image into the same view, sends the seen report,
                            // clears the attachment's flag and hides the button. blurredCopy does
                            // not change, so every further tap before a rebind repeats all of
                            // this, the report included.
                            loadAndMarkImage(attachment.getPathId(), threadId, holder.getImage());
                            attachment.setShouldBlur(false);
                            holder.setDownloadVisible(false);
                        }
                        // Checked after the reveal, so once the flag reads false the revealing tap
                        // also goes on to open the viewer.
                        if (!attachment.shouldBlur())
                        {
                            if (settings.getBoolean("use_transitions", true))
                            {
                                if (!attachmentTransition.isStarted())
                                {
                                    Transitions.PropertyList properties = new Transitions.PropertyList();
                                    properties.add(new Transitions.TransitionProperty(holder.getImage(),
                                            "messageAttachment", Transitions.TransitionKey.SIMPLE_BOUNDS));
                                    attachmentTransition.setProperties(properties);
                                    Intent intent = attachmentTransition.getIntent();
                                    intent.putExtra("data", message);
                                    attachmentTransition.start();
                                }
                            }
                            else
                            {
                                Intent intent = new Intent(activity, MessageAttachmentActivity.class);
                                intent.putExtra("data", message);
                                activity.startActivity(intent);
                            }
                        }
                    }
                });
            }
        }
    }

    private void bindImageAvatarMessage(final ImageAndContentMessageViewHolder holder, int position)
    {
        Object item = items.get(holder.getAdapterPosition());
        boolean shouldBlur = false;
        if (item != null && item instanceof ImageMessage)
        {
            // Received image with avatar (type 7). The avatar is handled as in bindAvatarMessage,
            // and the attachment as in bindImageMessage but on the content image.
            final DelayedProgress progress = new DelayedProgress(context, holder.getLoader());
            final ThreadMessage message = ((ImageMessage) item).getMessage();
            final ThreadMessage.MessageSender sender = message.getSender();
            if (sender != null && sender.hasPathId())
            {
                String imageUrl = MediaUrls.buildSizedUrl(sender.getPathId(), 6);
                final String cacheKey = String.format(Locale.getDefault(), "avatar@%s", sender.getPathId());
                if (!imageCache.containsFile(cacheKey)) downloadBitmap(imageUrl, new BitmapCallback()
                {
                    public void onLoaded(final Bitmap bitmap)
                    {
                        imageCache.saveToDisk(cacheKey, bitmap);
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                holder.setImageBitmap(bitmap);
                            }
                        });
                    }
                });
                else imageCache.load(cacheKey, new BitmapCache.BitmapCallback()
                {
                    public void onLoaded(final Bitmap bitmap)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                holder.setImageBitmap(bitmap);
                            }
                        });
                    }
                });
            }
            else if (sender != null)
                switch (sender.getGender())
                {
                    case MALE:
                        holder.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_male));
                        break;
                    case FEMALE:
                        holder.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_female));
                        break;
                    default:
                        break;
                }
            if (message.hasAttachments())
            {
                progress.show();
                final ThreadMessage.MessageAttachment attachment = message.getAttachments().get(0);
                // Blur is decided as in bindImageMessage, but here only after the hasAttachments
                // check.
                if (blurImages && attachment.shouldBlur()) shouldBlur = true;
                holder.resizeContentImage(toPixelSize(190, 250), attachment.getAspectRatio());
                String url = MediaUrls.buildMessageMediaUrl(attachment.getPathId(), shouldBlur ?
                        MediaUrls.ImageSize.BLURRED : MediaUrls.ImageSize.MEDIUM);
                holder.setDownloadVisible(shouldBlur);
                final String cacheKey = String.format(Locale.getDefault(),
                        shouldBlur ? "blurred@%s" : "message@%s", attachment.getPathId());
                if (!imageCache.containsFile(cacheKey)) downloadBitmap(url, new BitmapCallback()
                {
                    public void onLoaded(final Bitmap bitmap)
                    {
                        imageCache.saveToDisk(cacheKey, bitmap);
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                holder.setContentImageBitmap(bitmap);
                            }
                        });
                        progress.hide();
                    }
                });
                else imageCache.load(cacheKey, new BitmapCache.BitmapCallback()
                {
                    public void onLoaded(final Bitmap bitmap)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                holder.setContentImageBitmap(bitmap);
                            }
                        });
                        progress.hide();
                    }
                });
                final boolean blurredCopy = shouldBlur;
                holder.setContentClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // The first tap on a blurred image reveals it
                        if (blurredCopy)
                        {
                            loadAndMarkImage(attachment.getPathId(), threadId, holder.getContentImage());
                            attachment.setShouldBlur(false);
                            holder.setDownloadVisible(false);
                        }
                        if (!attachment.shouldBlur())
                        {
                            // Every tap that opens the viewer here also reloads the image and
                            // sends another seen report. A revealing tap therefore calls
                            // loadAndMarkImage twice.
                            loadAndMarkImage(attachment.getPathId(), threadId, holder.getContentImage());
                            if (settings.getBoolean("use_transitions", true))
                            {
                                if (!attachmentTransition.isStarted())
                                {
                                    Transitions.PropertyList properties = new Transitions.PropertyList();
                                    properties.add(new Transitions.TransitionProperty(holder.getContentImage(),
                                            "messageAttachment", Transitions.TransitionKey.SIMPLE_BOUNDS));
                                    attachmentTransition.setProperties(properties);
                                    Intent intent = attachmentTransition.getIntent();
                                    intent.putExtra("data", message);
                                    attachmentTransition.start();
                                }
                            }
                            else
                            {
                                Intent intent = new Intent(activity, MessageAttachmentActivity.class);
                                intent.putExtra("data", message);
                                activity.startActivity(intent);
                            }
                        }
                    }
                });
            }
        }
    }

    private void bindAvatarMessage(final OtherImageMessageViewHolder holder, int position)
    {
        Object item = items.get(holder.getAdapterPosition());
        if (item != null && item instanceof TextMessage)
        {
            // Received text with avatar (type 1): text and time are set, then the sender avatar.
            ThreadMessage message = ((TextMessage) items.get(holder.getAdapterPosition())).getMessage();
            final ThreadMessage.MessageSender sender = message.getSender();
            holder.setContent(message.getBody());
            holder.setDate(formatTime(message.getDate()));
            if (sender != null && sender.hasPathId())
            {
                String imageUrl = MediaUrls.buildSizedUrl(sender.getPathId(), 6);
                final String cacheKey = String.format(Locale.getDefault(), "avatar@%s", sender.getPathId());
                if (!imageCache.containsFile(cacheKey)) downloadBitmap(imageUrl, new BitmapCallback()
                {
                    public void onLoaded(final Bitmap bitmap)
                    {
                        imageCache.saveToDisk(cacheKey, bitmap);
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                holder.setImageBitmap(bitmap);
                            }
                        });
                    }
                });
                else imageCache.load(cacheKey, new BitmapCache.BitmapCallback()
                {
                    public void onLoaded(final Bitmap bitmap)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                holder.setImageBitmap(bitmap);
                            }
                        });
                    }
                });
            }
            else if (sender != null)
                switch (sender.getGender())
                {
                    case MALE:
                        holder.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_male));
                        break;
                    case FEMALE:
                        holder.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_female));
                        break;
                    default:
                        break;
                }
            // Tapping the avatar opens the sender's profile. The handler builds a User from the
            // sender's fields, which assumes sender is non-null by then.
            holder.getImage().setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (settings.getBoolean("use_transitions", true))
                    {
                        if (!profileTransition.isStarted())
                        {
                            final User user = new User(sender.getUserId(), sender.getUserName(),
                                    sender.getGender(), sender.getPathId());
                            CircularImageView sharedImage = holder.getImage();
                            Transitions.PropertyList properties = new Transitions.PropertyList();
                            properties.add(new Transitions.TransitionProperty(sharedImage, "userImage",
                                    Transitions.TransitionKey.IMAGE_RADIUS, 600, 600));
                            profileTransition.setProperties(properties);
                            // Both branches send the same extras: the User as user_item, and
                            // caller set to MessageActivity.
                            Intent intent = profileTransition.getIntent();
                            intent.putExtra("user_item", user);
                            intent.putExtra("caller", "MessageActivity");
                            profileTransition.start();
                        }
                    }
                    else
                    {
                        final User user = new User(sender.getUserId(), sender.getUserName(),
                                sender.getGender(), sender.getPathId());
                        Intent intent = new Intent(activity, ProfileOthersActivity.class);
                        intent.putExtra("user_item", user);
                        intent.putExtra("caller", "MessageActivity");
                        activity.startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Result hook for downloadBitmap. Cache hits use BitmapCache.BitmapCallback instead.
     */
    private interface BitmapCallback
    {
        void onLoaded(Bitmap bitmap);
    }

    /**
     * Carries the socket message for the single typing row. It has no equals override, so list
     * lookups match only this exact instance.
     */
    private class TypingItem
    {
        private WebSocketMessage message;

        private TypingItem(WebSocketMessage message)
        {
            this.message = message;
        }

        private void setMessage(WebSocketMessage message)
        {
            this.message = message;
        }

        private WebSocketMessage getMessage()
        {
            return message;
        }
    }

    /**
     * The wrapper classes exist only as type tags for getItemViewType. Equality is identity, and
     * each one holds a single ThreadMessage.
     */
    private class ImageMessage
    {
        private ThreadMessage message;

        /**
         * Received message with attachments, shown as type 5 or 7.
         */
        private ImageMessage(ThreadMessage message)
        {
            this.message = message;
        }

        public ThreadMessage getMessage()
        {
            return message;
        }
    }

    private class SelfImageMessage
    {
        private ThreadMessage message;

        /**
         * Own message with attachments, shown as type 6 or 8.
         */
        private SelfImageMessage(ThreadMessage message)
        {
            this.message = message;
        }

        public ThreadMessage getMessage()
        {
            return message;
        }
    }

    private class TextMessage
    {
        private ThreadMessage message;

        /**
         * Received message without attachments, shown as type 2 or 1.
         */
        private TextMessage(ThreadMessage message)
        {
            this.message = message;
        }

        public ThreadMessage getMessage()
        {
            return message;
        }
    }

    private class SelfTextMessage
    {
        private ThreadMessage message;

        /**
         * Own message without attachments, and also every outgoing message, shown as type 4 or 3.
         */
        private SelfTextMessage(ThreadMessage message)
        {
            this.message = message;
        }

        public ThreadMessage getMessage()
        {
            return message;
        }
    }

    /**
     * The trailing row that refreshDateHeaders moves. Its label is computed once, with the same
     * rules as DateHeader.
     */
    private class DateSeparator
    {
        private Date date;
        private String label;

        private DateSeparator(ThreadMessage message)
        {
            date = message.getDate();
            // The label is fixed at construction against todayCalendar and never recomputed.
            tempCalendar.setTime(date);
            try
            {
                boolean today = false;
                boolean yesterday = false;
                if (tempCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR) &&
                        tempCalendar.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR))
                {
                    today = true;
                }
                // Yesterday needs the same year and a day of year one lower. With today on day
                // 100, a message on day 99 gets Gestern. With today on day 1, a message from the
                // last day of the previous year fails the year test and gets the dd.MM.yyyy form.
                if (tempCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR) &&
                        tempCalendar.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR) - 1)
                {
                    yesterday = true;
                }
                if (today) label = "Heute";
                else if (yesterday) label = "Gestern";
                else label = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date);
            }
            catch (Exception e)
            {
                // Any exception leaves an empty label instead of failing the row.
                label = "";
            }
        }

        public String getLabel()
        {
            return label;
        }
    }

    /**
     * Header placed by needsDateHeader right after its message. Unlike the separator, it stays
     * where it was added.
     */
    private class DateHeader
    {
        private Date date;
        private String label;

        private DateHeader(ThreadMessage message)
        {
            date = message.getDate();
            tempCalendar.setTime(date);
            try
            {
                boolean today = false;
                boolean yesterday = false;
                if (tempCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR) &&
                        tempCalendar.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR))
                {
                    today = true;
                }
                // Same year and day-minus-one test as DateSeparator, so the turn of the year gets
                // no Gestern label here either.
                if (tempCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR) &&
                        tempCalendar.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR) - 1)
                {
                    yesterday = true;
                }
                if (today) label = "Heute";
                else if (yesterday) label = "Gestern";
                else label = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date);
            }
            catch (Exception e)
            {
                label = "";
            }
        }

        public String getLabel()
        {
            return label;
        }
    }
}
