package com.fenveria.lovequiz.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.ProfileOthersActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.TestBackend;
import com.fenveria.lovequiz.model.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Member;
import backend.SocialModule;
import backend.Store;

/** Members of the tests' own (so no other test's data changes), logging in, and waiting for the network. */
final class Social {
    private Social() {
    }

    static Store store() {
        return TestBackend.get().store();
    }

    static SocialModule module() {
        return SocialModule.of(store());
    }

    /** A new member "Name<user id>" (unique in the store) with password "pw-<username>"; gender 1 m, 2 f. */
    static Member member(String name, int gender, boolean paid) {
        Member m = new Member();
        m.gender = gender;
        m.searchGender = 3 - gender;
        m.city = "Potsdam";
        m.birthday = LocalDate.of(1991, 4, 2);
        m.hasPaid = paid;
        m.emailVerified = true;
        synchronized (store()) {
            store().addMember(m);
            m.username = name + m.userId;
            m.email = m.username.toLowerCase() + "@example.org";
            m.password = "pw-" + m.username;
        }
        return m;
    }

    static void login(Member m) throws Exception {
        TestBackend.login(m.username, m.password);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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

    /** The intent a list card opens her profile with. */
    static Intent card(Member her) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileOthersActivity.class);
        intent.putExtra("user_item", new User(her.publicJson(TestBackend.get().url(), store().today())));
        return intent;
    }

    /** Her profile, opened as a list card opens it (the card's User under "user_item"), once loaded. */
    static ProfileOthersActivity profile(Member her) throws Exception {
        ProfileOthersActivity profile = Robolectric.buildActivity(ProfileOthersActivity.class, card(her)).setup().get();
        RecyclerView rows = profile.findViewById(R.id.profile_view_others_rows);
        await("the profile", () -> rows.getAdapter().getItemCount() > 1
                && profile.findViewById(R.id.profile_view_row_button_favorite).isEnabled());
        return profile;
    }

    /** The texts of the dialog shown last. */
    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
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

    /** Reads module state under the store lock. */
    static <T> T locked(java.util.function.Function<SocialModule, T> read) {
        synchronized (store()) {
            return read.apply(module());
        }
    }
}
