package com.fenveria.lovequiz.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.ImageCropActivity;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Service.MessageService;
import com.fenveria.lovequiz.TestBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import backend.Json;
import backend.Member;
import backend.ProfileModule;
import backend.Store;

/** The profile tests' own members (no other test's data changes), logging in, the own profile tab, waiting. */
final class Me {

    private Me() {
    }

    static Store store() {
        return TestBackend.get().store();
    }

    /**
     * A new member "Prof<Name><n>" (f, Berlin, born 1994-03-12) with password "pw-<username>", without a
     * photo. The prefix keeps the usernames apart from other tests' members.
     */
    static Member member(String name, boolean paid) {
        Member m = new Member();
        m.username = TestBackend.username("Prof" + name);
        m.email = m.username.toLowerCase() + "@example.org";
        m.password = "pw-" + m.username;
        m.gender = 2;
        m.searchGender = 1;
        m.city = "Berlin";
        m.birthday = LocalDate.of(1994, 3, 12);
        m.hasPaid = paid;
        m.emailVerified = true;
        return store().addMember(m);
    }

    /** Saves a text or int value on the member's profile, as the edit screen would. */
    static void set(Member m, String key, Object value) throws Exception {
        var cells = Json.array();
        cells.addObject().put("key", key).putPOJO("value", value);
        ProfileModule.of(store()).save(m, Json.MAPPER.readTree(cells.toString()));
    }

    static void login(Member m) throws Exception {
        TestBackend.login(m.username, m.password);
    }

    /** The main screen opened on its profile tab (with the chat service bound as Android would). */
    static MainActivity profileTab() {
        Application app = RuntimeEnvironment.getApplication();
        MessageService service = Robolectric.buildService(MessageService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageService.class),
                service.onBind(null));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("page", 2);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Idles the main looper until the condition holds (up to 10 s). */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Scrolls the list until a row shows the text; that TextView, or null when no row does. */
    static TextView scrollTo(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            TextView found = shownText(list, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list row (item view) showing the text, scrolled into view; fails when no row does. */
    static View row(RecyclerView list, String text) {
        View v = scrollTo(list, text);
        assertTrue("no row shows " + text, v != null);
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Waits until the screen finishes and hands its result to the screen that started it with that intent. */
    static void returnResult(Activity host, Intent request, Activity done) throws InterruptedException {
        await(done.getClass().getSimpleName() + " to finish", done::isFinishing);
        shadowOf(host).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of the field's drop-down list (laid out here, as its popup window would). */
    static void tapSuggestion(AutoCompleteTextView field, int position) {
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A JPEG of the given size in the gallery (a file the gallery app hands back). */
    static Uri galleryImage(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 90));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery-" + width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** The crop screen the host just started, with the picture chosen from the gallery and loaded. */
    static ImageCropActivity cropFromGallery(Activity host, Uri picture, Intent[] request) throws Exception {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);

        request[0] = shadowOf(host).getNextStartedActivity();
        assertEquals(ImageCropActivity.class.getName(), request[0].getComponent().getClassName());
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, request[0]).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Galerie
        Intent pick = shadowOf(crop).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        ImageView cropView = crop.findViewById(R.id.crop_view);
        await("the picture in the crop view", () -> cropView.getDrawable() != null);
        return crop;
    }

    /** The shown TextView under root whose text equals the given one, or null. */
    static TextView shownText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = shownText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
