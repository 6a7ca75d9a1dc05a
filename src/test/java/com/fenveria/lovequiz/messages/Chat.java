package com.fenveria.lovequiz.messages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.fenveria.lovequiz.Service.MessageService;
import com.fenveria.lovequiz.TestBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Member;
import backend.MessageModule;
import backend.Store;

/** The tests' own members and threads (no other test's data changes), logging in, waiting for the network. */
final class Chat {

    private Chat() {
    }

    static Store store() {
        return TestBackend.get().store();
    }

    static MessageModule module() {
        return MessageModule.of(store());
    }

    /** A new member "Name<n>" with password "pw-<name>"; gender 1 m, 2 f. */
    static Member member(String name, int gender, boolean paid) {
        Member m = new Member();
        m.username = TestBackend.username(name);
        m.email = m.username.toLowerCase() + "@example.org";
        m.password = "pw-" + m.username;
        m.gender = gender;
        m.searchGender = 3 - gender;
        m.city = "Potsdam";
        m.birthday = LocalDate.of(1991, 4, 2);
        m.hasPaid = paid;
        m.emailVerified = true;
        return store().addMember(m);
    }

    /** Posts the texts from -> to (in their thread) and returns the thread. */
    static MessageModule.Thread post(Member from, Member to, String... texts) {
        synchronized (store()) {
            MessageModule.Thread t = module().openThread(from, to);
            for (String text : texts) {
                module().post(t, from, text, List.of(), store());
            }
            return t;
        }
    }

    /**
     * The chat service as Android would bind it (Robolectric binds no real service by itself);
     * it connects its socket at once, so log in first.
     */
    static MessageService service() {
        Application app = RuntimeEnvironment.getApplication();
        MessageService service = Robolectric.buildService(MessageService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageService.class),
                service.onBind(null));
        return service;
    }

    static void login(Member m) throws Exception {
        TestBackend.login(m.username, m.password);
    }

    /** Lets the main looper run (its clock moving on) until the condition holds (up to 10 s). */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
