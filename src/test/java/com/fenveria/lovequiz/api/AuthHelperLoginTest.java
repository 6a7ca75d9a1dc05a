/*
 * Logs in through AuthHelper against the backend replacement and checks what a login leaves
 * behind: the member, the token the server maps back to that member, and the stored username. It
 * also checks the error types for a wrong password and an unknown member. The last test removes
 * the session, then revokes the server's tokens, and expects ApiClient to log in again with the
 * stored credentials and resend the request. Each test starts from no session and no stored
 * credentials.
 */
package com.fenveria.lovequiz.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.TestBackend;
import com.fenveria.lovequiz.auth.Accounts;
import com.fenveria.lovequiz.model.UserItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.Member;

@RunWith(RobolectricTestRunner.class)
public class AuthHelperLoginTest {
    private BackendServer backend;

    @Before
    public void setUp() {
        // Starts the shared server once and points the app's backend setting at this sandbox's
        // server.
        backend = TestBackend.get();
        Accounts.forgetCredentials();
    }

    @Test
    public void goodCredentialsStoreTheMemberAndToken() throws Exception {
        // loginResult returns the UserItem on success or the exception on failure. The cast below
        // makes a failed login fail the test.
        Object result = TestBackend.loginResult("AnnaBerlin", "anna-herz-1");

        UserItem user = (UserItem) result;
        assertEquals(1001, user.getUserId());
        assertEquals(1001, LoveQuiz.getUserProfile().getUserId());
        // The token AuthHelper now holds must map, on the server, to the same member as id 1001.
        assertEquals(backend.store().byId(1001), backend.store().memberForToken(AuthHelper.getInstance().getAuthToken()));
        assertEquals("AnnaBerlin", Preferences.getInstance().getString("username"));
    }

    @Test
    public void wrongPasswordAndUnknownMemberGiveTheirErrorTypes() throws Exception {
        // A successful login here would make the cast throw and fail the test.
        ApiException wrong = (ApiException) TestBackend.loginResult("AnnaBerlin", "falsch");
        assertEquals(ApiException.ApiErrorType.PASSWORD_INVALID, wrong.getType());

        ApiException unknown = (ApiException) TestBackend.loginResult("Niemand", "egal");
        assertEquals(ApiException.ApiErrorType.USER_NOT_FOUND, unknown.getType());
    }

    /** Looks a member up: its first error, and its answer once it is sent again. */
    private static void lookUp(CompletableFuture<Exception> firstError, CompletableFuture<ApiResponse> resent) {
        // Asks for the info of a fixed member by username. The request needs a session, which
        // makes it a probe for the token handling.
        ApiParams params = new ApiParams();
        params.addParam("username", "AnnaBerlin");
        // The same callback serves both the first attempt and any resend. Errors complete
        // firstError and a success completes resent. A timeout completes neither, so the waiting
        // get() runs out after 10 s instead.
        ApiClient.getInstance().sendAsync(ApiEndpoint.USER_GET_INFO, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                resent.complete(response);
            }

            @Override
            public void onError(Exception error) {
                firstError.complete(error);
            }

            @Override
            public void onTimeout(Exception error) {
            }
        });
    }

    @Test
    public void aTokenErrorLogsInAgainAndResendsTheRequest() throws Exception {
        // a login again that fails (no stored credentials) doesn't hold back the next one
        assertTrue(TestBackend.loginResult("MaxHH", "max-quiz-2") instanceof UserItem);
        // Member 1002 is the one just logged in. Its tokens are revoked further down.
        Member max = backend.store().byId(1002);
        // This removes the session as well as the stored credentials, so the lookup below has no
        // token and no credentials to log in again with.
        Accounts.forgetCredentials();
        CompletableFuture<Exception> failed = new CompletableFuture<>();
        lookUp(failed, new CompletableFuture<>());
        // Only the error future is checked. The resend future is left incomplete because no login
        // again can succeed.
        assertEquals(ApiException.ApiErrorType.MISSING_AUTH_TOKEN, ((ApiException) failed.get(10, TimeUnit.SECONDS)).getType());

        // This login stores the credentials again, which the automatic login after the token error
        // depends on.
        assertTrue(TestBackend.loginResult("MaxHH", "max-quiz-2") instanceof UserItem);
        String oldToken = AuthHelper.getInstance().getAuthToken();
        // The app's token is now invalid on the server, while the app still holds it.
        backend.store().revokeAllTokens(max);

        CompletableFuture<Exception> firstError = new CompletableFuture<>();
        CompletableFuture<ApiResponse> resent = new CompletableFuture<>();
        lookUp(firstError, resent);

        // The first answer is the token error. The client then logs in again with the stored
        // credentials and resends the same lookup.
        assertEquals(ApiException.ApiErrorType.AUTH_TOKEN, ((ApiException) firstError.get(10, TimeUnit.SECONDS)).getType());
        ApiResponse response = resent.get(10, TimeUnit.SECONDS);
        // The user in the body is member 1001, the one looked up, not member 1002, the one logged
        // in.
        assertEquals(1001, response.getBody().get("user").get("user_id").asInt());
        String newToken = AuthHelper.getInstance().getAuthToken();
        assertNotNull(newToken);
        assertNotEquals(oldToken, newToken);
        // The new token belongs to member 1002, showing that the login again used that member's
        // stored credentials.
        assertEquals(max, backend.store().memberForToken(newToken));
    }
}
