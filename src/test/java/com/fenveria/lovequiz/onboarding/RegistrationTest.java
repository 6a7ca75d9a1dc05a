/*
 * Drives RegisterActivity as the onboarding opens it, with a hand-built data extra, through the
 * photo step and the basic-data form against the test backend. The happy path draws a blue
 * picture, serves it through a fake gallery and crops it with ImageCropActivity. It then registers
 * and checks the stored member, quiz answers and confirmation mail. Last, it starts MainActivity
 * with MessageService bound, so the picture is uploaded and fetched back from the server. The
 * refusal test checks the errors for each field and that a birthday one day short of 18 creates no
 * member. fillIn and pendingChecks wait for the form's delayed server checks before any finish
 * click.
 */
package com.fenveria.lovequiz.onboarding;

import static com.fenveria.lovequiz.onboarding.Steps.click;
import static com.fenveria.lovequiz.onboarding.Steps.error;
import static com.fenveria.lovequiz.onboarding.Steps.type;
import static com.fenveria.lovequiz.onboarding.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.fenveria.lovequiz.ImageCropActivity;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.RegisterActivity;
import com.fenveria.lovequiz.Screens;
import com.fenveria.lovequiz.Service.MessageService;
import com.fenveria.lovequiz.TestBackend;
import com.fenveria.lovequiz.fragment.RegistrationBasicFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;
import backend.MailModule;
import backend.Member;
import backend.QuizModule;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Registration: photo step, basic data checked per field, the new member, main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationTest {
    /**
     * Gives each registration a fresh name suffix, so it never collides with a name registered
     * earlier in the same store.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private BackendServer backend;

    @Before
    public void setUp() {
        backend = TestBackend.get();
    }

    /** RegisterActivity as the onboarding opens it: its answers (two questions, woman seeking a man, Berlin-Mitte). */
    private static Activity openRegistration(String birthday) {
        // Written with single quotes to avoid escaping; the next line turns them into double
        // quotes before the JSON is read.
        String data = "{'ANSWERS':[{'question_id':7,'answer_values':2,'accepted_answers':3,'importance':3},"
                + "{'question_id':9,'answer_values':1,'accepted_answers':1,'importance':2}],"
                + "'GENDER':2,'SEARCH_GENDER':1,'PLACE_ID':2001,'BIRTHDAY':'" + birthday + "'}";
        // The activity reads this JSON string from the "data" extra, as the onboarding passes it.
        Intent intent = new Intent().putExtra("data", data.replace('\'', '"'));
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    /** Types the three fields and lets their server checks (500 ms after typing) answer. */
    private static void fillIn(Activity registration, String username, String email, String password) throws Exception {
        type(registration, R.id.register_input_username, username);
        type(registration, R.id.register_input_email, email);
        type(registration, R.id.register_input_password, password);
        // 600 ms is past the 500 ms delay, so each field's check has been sent before the wait
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // the form sends nothing while a field's server check is under way
        waitFor(registration, () -> pendingChecks(registration) == 0);
    }

    /**
     * Reads the size of RegistrationBasicFragment's private pendingValidations list by reflection.
     * A renamed field fails the test with an AssertionError.
     */
    private static int pendingChecks(Activity registration) {
        for (android.app.Fragment fragment : registration.getFragmentManager().getFragments()) {
            if (fragment instanceof RegistrationBasicFragment) {
                try {
                    // Uses the framework FragmentManager, not the support one, to find the form
                    // fragment.
                    java.lang.reflect.Field pending = RegistrationBasicFragment.class.getDeclaredField("pendingValidations");
                    pending.setAccessible(true);
                    return ((List<?>) pending.get(fragment)).size();
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // 0 when the form fragment isn't attached yet, for example while the photo step is still
        // showing.
        return 0;
    }

    /** A picture in the "gallery" the crop screen offers (Robolectric has no gallery app). */
    private static Uri galleryPicture(Activity activity) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(0xff3366cc);
        File file = new File(activity.getCacheDir(), "strand.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A made-up activity registered to handle ACTION_PICK for images, so the crop screen's
        // gallery intent resolves.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        // The registered intent must carry the same action, URI and type as the one the crop
        // screen sends, or it won't match.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"), gallery);
        return Uri.fromFile(file);
    }

    @Test
    public void photoAndBasicDataRegisterTheMemberWhoseProfilePictureIsServed() throws Exception {
        String name = "Neu" + COUNTER.incrementAndGet();
        Activity registration = openRegistration("1995-05-20");
        Uri picture = galleryPicture(registration);
        // Granted up front so the crop screen doesn't stop to ask for permissions.
        shadowOf(registration.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The photo step: the crop screen, its gallery, the crop; back on the step with the picture.
        click(registration.findViewById(R.id.register_choose_image));
        ShadowActivity.IntentForResult crop = shadowOf(registration).getNextStartedActivityForResult();
        Activity cropper = Robolectric.buildActivity(ImageCropActivity.class, crop.intent).setup().get();
        // Item 1 of the crop screen's source dialog is the gallery.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // "Galerie"
        ShadowActivity.IntentForResult pick = shadowOf(cropper).getNextStartedActivityForResult();
        // Answers the gallery request with the picture's file URI as its data.
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        waitFor(cropper, () -> ((ImageView) cropper.findViewById(R.id.crop_view)).getDrawable() != null);
        click(cropper.findViewById(R.id.image_crop_apply_crop));
        // The crop screen has set its result once it is finishing; only then is the result read.
        waitFor(cropper, cropper::isFinishing);
        shadowOf(registration).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        click(registration.findViewById(R.id.register_photo_button_next));

        fillIn(registration, name, name.toLowerCase() + "@example.org", "geheim-123");
        // The form sends nothing while a field's server check is still on its way.
        waitFor(registration, () -> pendingChecks(registration) == 0);
        click(registration.findViewById(R.id.register_finish));
        // Finishing after the click means registration succeeded and MainActivity was started.
        waitFor(registration, registration::isFinishing);
        Intent main = shadowOf(registration).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // The member has the onboarding's answers and the basic data; the app is logged in as them.
        Member member = backend.store().byUsername(name);
        // The city comes from place 2001, and the birthday and gender values from the data extra;
        // the password is stored as typed.
        assertEquals(List.of(2, 1, "Berlin", LocalDate.of(1995, 5, 20), name.toLowerCase() + "@example.org", "geheim-123"),
                List.of(member.gender, member.searchGender, member.city, member.birthday, member.email, member.password));
        QuizModule.Answer love = QuizModule.of(backend.store()).answerOf(member.userId, 7);
        // Question 7's values 2, 3 and 3 from the data extra's first entry.
        assertEquals(List.of(2, 3, 3), List.of(love.value(), love.accepted(), love.importance()));
        assertNotNull(QuizModule.of(backend.store()).answerOf(member.userId, 9));
        // Exactly one mail, the address confirmation, has gone to the new address.
        assertEquals(1, MailModule.of(backend.store()).mailsTo(member.email).size()); // the address confirmation

        // The main screen uploads the picture; the replacement serves it as the profile picture.
        Application app = registration.getApplication();
        // Robolectric binds no services on its own, so MessageService is created here and handed
        // out for MainActivity's bind.
        MessageService service = Robolectric.buildService(MessageService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageService.class), service.onBind(null));
        Activity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // pathId is set once the upload has reached the server.
        waitFor(home, () -> member.pathId != null);
        Screens.save(home, "registered-main");
        // Fetches the picture from the URL the member's webPath builds, with a plain HTTP client.
        try (Response image = new OkHttpClient().newCall(new Request.Builder().url(member.webPath(backend.url(), 205)).build()).execute()) {
            Bitmap served = BitmapFactory.decodeStream(image.body().byteStream());
            int pixel = served.getPixel(served.getWidth() / 2, served.getHeight() / 2);
            // Checks the centre pixel: blue (low byte) within 16 of 0xcc and red (bits 16 to 23)
            // within 16 of 0x33, which allows for JPEG loss and scaling; green goes unchecked. The
            // pixel's hex value is the failure message.
            assertTrue(Integer.toHexString(pixel), Math.abs((pixel & 0xff) - 0xcc) < 16 && Math.abs(((pixel >> 16) & 0xff) - 0x33) < 16);
        }
    }

    @Test
    public void takenNameBadOrUsedEmailShortPasswordOrUnderAgeAreRefused() throws Exception {
        // Today minus 18 years plus one day: the member turns 18 tomorrow, so the check should
        // refuse them.
        String under18 = backend.store().today().minusYears(18).plusDays(1).toString();
        Activity registration = openRegistration(under18);
        // Moves on to the form without choosing a picture.
        click(registration.findViewById(R.id.register_photo_text_next));

        // A taken name, an address with no top-level domain, and a too-short password; each maps
        // to one error asserted below.
        fillIn(registration, "annaberlin", "neu@example", "kurz");
        click(registration.findViewById(R.id.register_finish));
        assertEquals(List.of(registration.getString(R.string.registration_error_username_in_use),
                        registration.getString(R.string.registration_error_email_invalid),
                        registration.getString(R.string.registration_error_password_to_short)),
                List.of(error(registration, R.id.register_input_username_error), error(registration, R.id.register_input_email_error),
                        error(registration, R.id.register_input_password_error)));

        // A valid name and password with an address the backend reports as in use; the username
        // error must then be cleared.
        fillIn(registration, "Junior" + COUNTER.incrementAndGet(), "ANNA@example.org", "geheim-123");
        click(registration.findViewById(R.id.register_finish));
        assertEquals(registration.getString(R.string.registration_error_email_in_use), error(registration, R.id.register_input_email_error));
        assertNull(error(registration, R.id.register_input_username_error));

        // All fields pass, but the birthday the onboarding gave is a day short of 18 years.
        String name = "Junior" + COUNTER.incrementAndGet();
        fillIn(registration, name, name.toLowerCase() + "@example.org", "geheim-123");
        // The member count before the attempt proves that no member is added.
        int members = backend.store().members().size();
        click(registration.findViewById(R.id.register_finish));
        // Waits until a dialog has been shown and has closed again, which marks the end of the
        // server's answer.
        waitFor(registration, () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(backend.store().byUsername(name));
        assertEquals(members, backend.store().members().size());
        // No MainActivity was started, so the refused registration stays on the form.
        assertNull(shadowOf(registration).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the "processing" dialog closed again
    }
}
