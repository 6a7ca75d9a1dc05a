/*
 * Shows message threads in a RecyclerView with row selection, avatar thumbnails and relative
 * timestamps refreshed by a timer. replaceMessages and appendMessages fill the list and move the
 * current selection onto the new MessageItem objects with the same thread id. With nothing
 * selected, a tap reports the row to the SelectionListener; once a selection exists, taps toggle
 * rows. A long press always toggles, and every toggle updates selectedMessages and selectionMode
 * and reports to the listener. A Timer starts at construction, rewrites the visible rows' times
 * every 30 seconds, and is stopped on detach or when the activity is finishing.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.MediaUrls;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.model.MessageItem;
import com.fenveria.lovequiz.viewholders.BlankHolder;
import com.fenveria.lovequiz.viewholders.MessageRowHolder;
import com.fenveria.lovequiz.viewholders.PlaceholderHolder;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Response;

public class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private BitmapCache imageCache;

  private RecyclerView recyclerView;

  private ApiClient apiClient;
  /**
   * Typed as Object so non-MessageItem rows can exist; those get view type 3 and are skipped by
   * binding, counting and the timer.
   */
  private ArrayList<Object> messages;
  private ArrayList<MessageItem> selectedMessages;
  private SelectionListener listener;

  private Timer refreshTimer;

  /**
   * Recomputed by updateSelectionMode as "selectedMessages is non-empty"; it decides whether a row
   * tap opens or toggles.
   */
  private boolean selectionMode;

  private Context context;
  private Activity activity;

  public MessageListAdapter(Context context) {

    apiClient = ApiClient.getInstance();
    imageCache = BitmapCache.getInstance();

    messages = new ArrayList<>();
    selectedMessages = new ArrayList<>();

    this.context = context;
    // The cast requires an Activity context, which every runOnUiThread call and the finishing
    // check in UiUpdateTask use.
    this.activity = (Activity) context;
    this.refreshTimer = new Timer();

    // Runs immediately and then every 30000 ms, that is every 30 seconds.
    refreshTimer.scheduleAtFixedRate(new UiUpdateTask(), 0, 30000);
  }

  /**
   * Counts only MessageItem rows, so it can be smaller than getItemCount, which counts every row.
   */
  private int countMessages() {

    int count = 0;

    for (int i = 0; i < messages.size(); i++) {
      if (messages.get(i) instanceof MessageItem) {

        count++;
      }
    }

    return count;
  }

  private void updateSelectionMode() {

    if (selectedMessages.size() > 0) {

      selectionMode = true;
    } else {

      selectionMode = false;
    }
  }

  public void clearSelection() {

    selectedMessages.clear();
    selectionMode = false;

    if (listener != null) {

      listener.onSelectionUpdated(selectedMessages, 0);
    }

    for (int i = 0; i < messages.size(); i++) {

      if (messages.get(i) instanceof MessageItem) {

        ((MessageItem) messages.get(i)).setChecked(false);
      }
    }

    updateSelectionMode();

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        // Rebinds every row so the cleared checked flags show up in the holders.
        notifyItemRangeChanged(0, messages.size());
      }
    });
  }

  public void replaceMessages(final ArrayList<MessageItem> newItems) {

    messages.clear();
    messages.addAll(newItems);

    // Swaps each selected object for the new item with the same thread id and marks it checked.
    // Example: old A with thread "t1" is selected and the new list holds A' with "t1", so A'
    // becomes checked and replaces A. Later toggles that remove by object then hit the displayed
    // item.
    if (selectedMessages.size() > 0 && selectionMode) {
      for (int i = 0; i < messages.size(); i++) {
        if (messages.get(i) instanceof MessageItem) {

          final MessageItem item = (messages.get(i) instanceof MessageItem) ? (MessageItem) messages.get(i) : null;
          for (int j = 0; j < selectedMessages.size(); j++) {
            if (item.getThreadId().equals(selectedMessages.get(j).getThreadId())) {
              item.setChecked(true);

              selectedMessages.remove(j);
              selectedMessages.add(item);
            }
          }
        }
      }
    }

    // A non-empty list triggers a full refresh and reports the carried-over selection to the
    // listener.
    if (messages.size() > 0) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {

          notifyDataSetChanged();
          if (listener != null) {
            listener.onSelectionUpdated(selectedMessages, selectedMessages.size());
          }
        }
      });
    }

    // An empty list instead clears the selection inside the UI-thread runnable and reports a count
    // of 0.
    if (newItems.size() == 0) {

      messages.clear();

      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {

          notifyDataSetChanged();

          selectedMessages.clear();
          if (listener != null) {
            listener.onSelectionUpdated(selectedMessages, selectedMessages.size());
          }
        }
      });
    }
  }

  @Override
  public int getItemCount() {

    return messages.size();
  }

  /**
   * The index must point at a MessageItem row, otherwise the cast throws ClassCastException.
   */
  public MessageItem getMessage(int index) {

    return (MessageItem) messages.get(index);
  }

  public int getMessageCount() {

    return countMessages();
  }

  public void refreshAll() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        notifyItemRangeChanged(0, messages.size());
      }
    });

    if (listener != null) {
      listener.onSelectionUpdated(selectedMessages, selectedMessages.size());
    }
  }

  public void appendMessages(ArrayList<MessageItem> newItems) {
    // Captured before adding, so the insert notice covers only the new rows: with 20 rows and 10
    // appended it reports 10 items starting at position 20.
    final int start = messages.size();

    messages.addAll(newItems);

    if (selectedMessages.size() > 0 && selectionMode) {
      for (int i = 0; i < messages.size(); i++) {
        if (messages.get(i) instanceof MessageItem) {

          final MessageItem item = (messages.get(i) instanceof MessageItem) ? (MessageItem) messages.get(i) : null;
          for (int j = 0; j < selectedMessages.size(); j++) {
            if (item.getThreadId().equals(selectedMessages.get(j).getThreadId())) {
              item.setChecked(true);

              selectedMessages.remove(j);
              selectedMessages.add(item);
            }
          }
        }
      }
    }

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        notifyItemRangeInserted(start, messages.size() - start);
        if (listener != null) {
          listener.onSelectionUpdated(selectedMessages, selectedMessages.size());
        }
      }
    });

  }

  public void setListener(SelectionListener listener) {

    this.listener = listener;
  }

  public void removeMessage(final MessageItem message) {

    // The lookup, the removal and notifyItemRemoved all run together on the UI thread; only the
    // first row equal to message is removed.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        if (messages.size() > 0) {
          for (int i = 0; i < messages.size(); i++) {
            if (message.equals(messages.get(i))) {

              messages.remove(i);
              notifyItemRemoved(i);
              return;
            }
          }
        }
      }
    });
  }

  /**
   * Same as removeMessage, but matches the first MessageItem row whose thread id equals threadId.
   */
  public void removeMessageById(final String threadId) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        if (messages.size() > 0) {
          for (int i = 0; i < messages.size(); i++) {
            Object object = messages.get(i);
            if (object != null && object instanceof MessageItem) {

              if (((MessageItem) object).getThreadId().equals(threadId)) {

                messages.remove(i);
                notifyItemRemoved(i);
                return;
              }
            }
          }
        }
      }
    });
  }

  /**
   * Splits the age into whole days and remainder hours, minutes and seconds. Two days gives
   * "dd.MM.yy", 3 h 20 min gives "vor 3 Std.", and 5 min gives "vor 5 Min.". Because the seconds
   * part is below 60, anything under a minute, including a future date, becomes "gerade eben".
   */
  private String formatTimestamp(Date date) {

    Date now = new Date();
    long diff = now.getTime() - date.getTime();

    long diffSeconds = (diff / 1000) % 60;
    long diffMinutes = (diff / (60 * 1000)) % 60;
    long diffHours = (diff / (60 * 60 * 1000)) % 24;
    long diffDays = diff / (1000 * 60 * 60 * 24);

    if (diffDays > 0) {

      SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
      return formatter.format(date);
    } else {

      if (diffHours > 0 && diffDays == 0) {

        return String.format(Locale.getDefault(), "vor %d Std.", diffHours);
      }

      if (diffMinutes > 0) {

        return String.format(Locale.getDefault(), "vor %d Min.", diffMinutes);
      }

      if (diffSeconds < 60) {

        return "gerade eben";
      }
    }

    return "";
  }

  @Override
  public int getItemViewType(int position) {

    // MessageItem rows get type 1 and every other row gets type 3, the placeholder layout.
    if (position > messages.size()) {

      return 3;
    }

    if (messages.get(position) instanceof MessageItem) {

      return 1;
    } else {

      return 3;
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {

    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    RecyclerView.ViewHolder viewHolder = null;

    switch (i) {

      case 1:
        // message row holder
        viewHolder = new MessageRowHolder(inflater.inflate(R.layout.messages_row, parent, false));
        break;

      case 2:
        // blank
        viewHolder = new BlankHolder(inflater.inflate(R.layout.messages_row_annotation, parent, false));
        break;

      case 3:
        // placeholder
        viewHolder = new PlaceholderHolder(inflater.inflate(R.layout.messages_row_placeholder, parent, false));
        break;

      default:
        // placeholder
        viewHolder = new PlaceholderHolder(inflater.inflate(R.layout.messages_row_placeholder, parent, false));
        break;
    }

    return viewHolder;
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);

    this.recyclerView = recyclerView;
    // Restarts the refresh timer when the adapter is attached again after
    // onDetachedFromRecyclerView cancelled it.
    if (refreshTimer == null) {
      refreshTimer = new Timer();
      refreshTimer.scheduleAtFixedRate(new UiUpdateTask(), 0, 30000);
    }
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);

    if (refreshTimer != null) {
      refreshTimer.cancel();
      refreshTimer = null;
    }
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

    // The row is read at the holder's current adapter position rather than the position argument.
    Object row = messages.get(holder.getAdapterPosition());
    if (row instanceof MessageItem) {

      final MessageRowHolder rowHolder = (MessageRowHolder) holder;
      final MessageItem message = (MessageItem) row;
      final MessageItem.MessageUser user = message.getUser();

      rowHolder.setSender(user.getUserName());

      // System messages show their subject in the subject line, while all others show their body
      // there.
      if (message.isSystemMessage()) {
        rowHolder.setSubject(message.getSubject());
      } else {
        rowHolder.setSubject(message.getBody());
      }
      rowHolder.setTime(formatTimestamp(message.getDate()));
      if (user.hasImage()) {

        // Prefers the sized media URL with the key "avatar@" plus path id. When no such URL exists
        // it falls back to the thumbnail URL and a user-id key such as "avatar@42".
        String url = MediaUrls.buildSizedUrl(user.getPathId(), 6);
        String key = String.format(Locale.getDefault(), "avatar@%s", user.getPathId());
        if (url == null) {

          url = user.getThumbnailImage();
          key = String.format(Locale.getDefault(), "avatar@%d", user.getUserId());
        }

        // A cached bitmap is set on the UI thread as soon as BitmapCache delivers it.
        if (imageCache.containsFile(key)) {
          final String fKey = key;

          imageCache.load(fKey, new BitmapCache.BitmapCallback() {
            @Override
            public void onLoaded(final Bitmap bitmap) {

              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                  rowHolder.setThumbnailBitmap(bitmap);
                }
              });
            }
          });
        } else {
          final String fKey = key;

          loadAvatar(url, new AvatarCallback() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap) {

              // The bitmap goes to the disk cache under the same key, so the next bind of this
              // user takes the cached path above.
              imageCache.saveToDisk(fKey, bitmap);

              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                  int pos = rowHolder.getAdapterPosition();
                  // The download may finish after the holder was recycled for another row, so the
                  // bitmap is applied only if the holder still shows this exact message.
                  if (pos != RecyclerView.NO_POSITION && pos < messages.size() && messages.get(pos) == message) {
                    rowHolder.setThumbnailBitmap(bitmap);
                  }
                }
              });
            }
          });
        }
      } else {

        // Without an image, MALE and FEMALE get their placeholder drawables, and any other gender
        // value sets no drawable.
        switch (user.getGender()) {

          case MALE:
            rowHolder.setThumbnailDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_male));
            break;

          case FEMALE:
            rowHolder.setThumbnailDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_female));
            break;
        }
      }

      rowHolder.setSelected(message.isChecked());
      rowHolder.setUnreadVisible(message.isUnread());

      rowHolder.setOnRowClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {

          // While nothing is selected a tap is passed to the listener as an item click; otherwise
          // it toggles this row like a long press.
          if (!selectionMode) {

            if (listener != null) {

              listener.onItemClicked(view, holder.getAdapterPosition());
            }
          } else {

            boolean toggled = !rowHolder.isSelected();

            rowHolder.setSelected(toggled);
            message.setChecked(toggled);

            if (toggled) {
              selectedMessages.add(message);
            } else {
              selectedMessages.remove(message);
            }

            if (listener != null) {

              listener.onSelectionToggled(view);
              listener.onSelectionUpdated(selectedMessages, selectedMessages.size());
            }
          }

          // Runs after both branches, so deselecting the last row switches taps back to opening
          // items.
          updateSelectionMode();
        }
      });
      rowHolder.setOnRowLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {

          // A long press toggles in any mode and returns true to consume the event; the first one
          // starts selection mode through updateSelectionMode.
          boolean toggled = !rowHolder.isSelected();

          rowHolder.setSelected(toggled);
          message.setChecked(toggled);

          if (toggled) {

            selectedMessages.add(message);
          } else {

            selectedMessages.remove(message);
          }

          if (listener != null) {
            listener.onSelectionToggled(view);
            listener.onSelectionUpdated(selectedMessages, selectedMessages.size());
          }

          updateSelectionMode();
          return true;
        }
      });
    }
  }

  /**
   * Decodes the fetched response body into a Bitmap and hands it to the callback, which gets null
   * if BitmapFactory cannot decode the stream. Exceptions are only printed, and the response is
   * closed in finally.
   */
  private void loadAvatar(String path, final AvatarCallback callback) {

    apiClient.fetch(path, new ApiClient.ResponseHandler() {
      @Override
      public void onResponse(final Response response) {

        try {
          InputStream inputStream = response.body().byteStream();

          final Bitmap image = BitmapFactory.decodeStream(inputStream);
          callback.onBitmapLoaded(image);

          inputStream.close();
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          response.close();
        }
      }

      @Override
      public void onError(Exception error) {

        error.printStackTrace();
      }
    });
  }

  /**
   * onSelectionUpdated receives the live selectedMessages list together with its size after each
   * change.
   */
  public interface SelectionListener {

    void onSelectionToggled(View view);

    void onItemClicked(View view, int position);

    void onSelectionUpdated(ArrayList<MessageItem> selectedItems, int count);
  }

  private interface AvatarCallback {

    void onBitmapLoaded(Bitmap bitmap);
  }

  // refreshes the relative timestamps of the visible rows
  private class UiUpdateTask extends TimerTask {

    @Override
    public void run() {

      Thread.currentThread().setName("UiUpdateWorker");

      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {

          // Stops the timer once the activity is finishing or destroyed, so no further UI work is
          // posted for it.
          if (activity.isFinishing() || activity.isDestroyed()) {
            if (refreshTimer != null) {
              refreshTimer.cancel();
              refreshTimer = null;
            }
            return;
          }

          if (recyclerView != null) {

            for (int i = 0; i < messages.size(); i++) {

              // Only positions with an attached holder are updated; other rows get fresh times
              // when they are next bound.
              RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
              if (holder != null && holder instanceof MessageRowHolder) {

                if (messages.get(i) instanceof MessageItem) {

                  final MessageItem item = (MessageItem) messages.get(i);
                  ((MessageRowHolder) holder).setTime(formatTimestamp(item.getDate()));
                }
              }
            }
          }
        }
      });
    }
  }
}
