// Stand-in for Facebook's login screen (FacebookActivity): the result that Android hands back to
// the app for the login request it was started with, the access token registered with the
// Firebase Auth stand-in, and the profile that the SDK loads after a login.
package stubs;

import android.content.Intent;
import android.net.Uri;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Profile;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import java.util.UUID;

public final class FacebookLoginScreen {
    private FacebookLoginScreen() {
    }

    /** The user logged in as this person. */
    public static Intent logIn(Intent started, String userId, String email, String firstName, String middleName,
                               String lastName) {
        LoginClient.Request request = request(started);
        String token = "facebook." + UUID.randomUUID();
        AccessToken accessToken = new AccessToken(token, request.getApplicationId(), userId, request.getPermissions(),
                null, null, AccessTokenSource.WEB_VIEW, null, null, null, null);
        String name = firstName + " " + lastName;
        // The profile is set at once, with no link or picture, whereas the real SDK fetches it
        // over the Graph API.
        Profile.setCurrentProfile(new Profile(userId, firstName, middleName, lastName, name, null, null));
        FirebaseAuth.getInstance().registerAccount(FacebookAuthProvider.PROVIDER_ID, token, email, name,
                "https://graph.facebook.com/" + userId + "/picture");
        return result(LoginClient.Result.createTokenResult(request, accessToken));
    }

    /** The login failed with this message. */
    public static Intent error(Intent started, String message) {
        return result(LoginClient.Result.createErrorResult(request(started), message, null));
    }

    private static LoginClient.Request request(Intent started) {
        return started.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
    }

    private static Intent result(LoginClient.Result result) {
        return new Intent().putExtra(LoginFragment.RESULT_KEY, result);
    }
}
