// Stand-in for Google's account picker (Google Play services' sign-in screen): the result intent
// that Android hands back to the app, the account saved as the signed-in one, and the Google ID
// token registered with the Firebase Auth stand-in.
package stubs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import java.util.HashSet;
import java.util.UUID;

public final class GoogleAccountPicker {
    private GoogleAccountPicker() {
    }

    /** The user picked this account. */
    public static Intent choose(Context context, String id, String email, String givenName, String familyName,
                                String photoUrl) {
        String idToken = "google." + UUID.randomUUID();
        String name = givenName + " " + familyName;
        GoogleSignInAccount account = GoogleSignInAccount.zaa(id, idToken, email, name, givenName, familyName,
                photoUrl == null ? null : Uri.parse(photoUrl), Long.MAX_VALUE, id, new HashSet<>());
        zbn.zbc(context).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account); // the SDK's store of the signed-in account
        FirebaseAuth.getInstance().registerAccount(GoogleAuthProvider.PROVIDER_ID, idToken, email, name, photoUrl);
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /** The user closed the picker. */
    public static Intent cancel() {
        return new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
    }
}
