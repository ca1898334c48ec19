/*
 * Handles a sign-in outcome for an AchievementSync host. When sign-in failed and allowPrompt is
 * false, it sets status 2 and starts an interactive signIn. That result goes through a kind-1
 * CipherWrapper, which sets status 3 or 4 and forwards it to the same callback. Otherwise it sets
 * status 3 or 4 now and forwards the result unless the activity is finishing.
 */
package app.anim;

import com.google.android.gms.games.GamesSignInClient;

import app.game.config.ResultListener;

public final class SignInCallback implements ResultListener {
    //Field references
    public final boolean allowPrompt;
    public final AchievementSync host;
    public final ResultListener callback;
    public final GamesSignInClient signInClient;


    public SignInCallback(AchievementSync host
            , boolean allowPrompt, ResultListener callback, GamesSignInClient signInClient) {

        this.host = host;
        this.allowPrompt = allowPrompt;
        this.callback = callback;
        this.signInClient = signInClient;

    }


    @Override
    public final void onResult(boolean signInStatus) {
        ResultListener completionListener = this.callback;
        AchievementSync host = this.host;
        boolean allowPrompt = this.allowPrompt;

        // The interactive prompt runs only when allowPrompt is false; if it is true, a failure is
        // reported at once.
        if (!signInStatus && !allowPrompt) {
            CipherWrapper fixedListener;
            host.status = 2;

            //Prompts user to sign in
            GamesSignInClient signInClient = this.signInClient;
            fixedListener = new CipherWrapper(host, completionListener, 1);

            signInClient.signIn().addOnCompleteListener(fixedListener);
        }
        else {
            host.status = signInStatus? 3: 4;
            // Only this direct path checks for a finishing activity; the result from the prompt
            // path is forwarded by CipherWrapper without that check.
            if (!host.activity.isFinishing()) {
                completionListener.onResult(signInStatus);
            }
        }
    }

}
