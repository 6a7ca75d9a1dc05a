package com.fenveria.lovequiz.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Service.MessageService;
import com.fenveria.lovequiz.SettingDetailActivity;
import com.fenveria.lovequiz.SettingsActivity;
import com.fenveria.lovequiz.auth.Accounts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The settings tests' way in: a row of the settings list, the screens started from there, results back. */
public final class Pages {
    public static final int ACCOUNT = 0;
    public static final int NOTIFICATIONS = 1;
    public static final int MESSAGES = 3;
    public static final int ADVANCED = 5;
    public static final int SUPPORT = 6;

    private Pages() {
    }

    /**
     * The main screen on its profile tab (with the chat service bound as Android would), once it
     * has the member's e-mail status; its menu's "Einstellungen" then opens the settings list.
     */
    public static SettingsActivity settings() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        MessageService service = Robolectric.buildService(MessageService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageService.class),
                service.onBind(null));
        Intent intent = new Intent(app, MainActivity.class).putExtra("page", 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Accounts.await("the e-mail status", () -> LoveQuiz.getUserProfile().isEmailVerified());
        shadowOf(main).clickMenuItem(Menu.FIRST + 1);
        return started(main, SettingsActivity.class);
    }

    /** Opens the settings list from the main screen and taps one of its rows; the settings page it opens. */
    public static SettingDetailActivity open(int row) throws InterruptedException {
        return open(settings(), row);
    }

    /** Taps one of the settings list's rows; the settings page it opens. */
    public static SettingDetailActivity open(SettingsActivity settings, int row) throws InterruptedException {
        ListView rows = settings.findViewById(R.id.settings_list);
        rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
        SettingDetailActivity page = started(settings, SettingDetailActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** The screen the given one started (waiting up to 10 s), created as the system would. */
    public static <T extends Activity> T started(Activity from, Class<T> type) throws InterruptedException {
        Intent next = Accounts.nextStarted(from);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Hands the finished screen's result to the one that started it for a result. */
    public static void returnResult(Activity host, Activity done) throws InterruptedException {
        Accounts.await(done.getClass().getSimpleName() + " to finish", done::isFinishing);
        shadowOf(host).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a list row shows, by adapter position (the list laid out first). */
    public static List<String> row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            collect(holder.itemView, texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
