/*
 * Plays one of two roles, chosen by the constructor. The (salt, password) constructor derives an
 * AES key and prepares an AES/CBC/PKCS5Padding cipher; encryptString, encryptStream and
 * decryptStream each re-initialise that one shared Cipher with the same iv, so a returned stream
 * must be finished before the instance is used again. The three-argument constructor stores
 * arbitrary objects in key and cipher and acts as a task listener instead. Kind 1 records a
 * sign-in result, and other kinds take the review info and launch the review flow, whose
 * completion goes to ColourLogListener.
 */
package app.anim;

import app.game.ReviewOrToastTask;
import app.game.config.ResultListener;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * AES encryption/ decryption wrapper class,
 * also used as a completion listener for sign-in and review tasks
 *
 */
public final class CipherWrapper implements OnCompleteListener {
    //Field references
    public final Object key;
    /**
     * In crypto use key holds a SecretKeySpec and cipher a Cipher; as a listener, kind 1 holds an
     * AchievementSync and a ResultListener, and other kinds hold a ReviewOrToastTask and a
     * ReviewFlowManager.
     */
    public final Object cipher;
    /**
     * 0 for the crypto constructor; onComplete treats 1 as sign-in and any other value as review.
     */
    public final int kind;

    /**
     * Each init call uses this same 16-byte IV, one AES block long as CBC requires, so decryption
     * succeeds only with the IV that was used to encrypt.
     */
    public static final byte[] iv = new byte[] { 16, 74, 71, -80, 32, 101, -47, 72, 117, -14,
            0, -29, 70, 65, -12, 74 };
    /**
     * Used only when the caller passes a null password.
     */
    public static final char[] defaultPassword = "PLACEHOLDER_PASSWORD".toCharArray();


    public CipherWrapper(Object key, Object cipher, int kind) {
        this.kind = kind;
        this.key = key;
        this.cipher = cipher;
    }

    /**
     * Derives the key from salt and password, then gets the cipher, and turns any security failure
     * into an unchecked exception.
     */
    public CipherWrapper(byte[] salt, char[] password) {
        kind = 0;

        if (password == null)
            password = defaultPassword;

        byte[] secretKey;
        try {
            try {
                SecretKeyFactory factory = SecretKeyFactory
                        .getInstance("PBEWITHSHAAND256BITAES-CBC-BC");

                // Runs 1024 iterations and asks for 4*8*8 = 256 key bits, which matches the
                // 256-bit AES in the algorithm name.
                SecretKey tmpKey = factory.generateSecret(new PBEKeySpec(password,
                    salt, 1024, 4 * 8 * 8));
                secretKey = tmpKey.getEncoded();
            }
            catch (Exception ex) {
                // Fallback key: the password repeated up to 32 characters
                StringBuilder sb;
                // If the PBE factory is missing or fails, the password text is repeated until it
                // reaches 32 chars and then cut to 32. For example, a 10-char password gives 40
                // chars, trimmed to 32, and its default-charset bytes become the key.
                for (sb = new StringBuilder(); sb.length() < 4 * 8; )
                        sb.append(password);
                sb.delete(4 * 8, sb.length());
                secretKey = sb.toString().getBytes();
            }

            this.key = new SecretKeySpec(secretKey, "AES");
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        }
        catch (GeneralSecurityException ex) {
            // The AES key spec and cipher lookup share this handler, so callers see only
            // RuntimeException.
            throw new RuntimeException("InvalidEnvironment", ex);
        }
    }

    /**
     * Encrypts in a single doFinal. The string is encoded with the platform default charset, so
     * the decrypting side must decode with that same charset.
     */
    public byte[] encryptString(String str) {
        byte[] bytes = str.getBytes();

        Cipher cipher = (Cipher)this.cipher;
        try {
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKeySpec)this.key,
                    new IvParameterSpec(iv));
            return cipher.doFinal(bytes);
        }
        catch (GeneralSecurityException ex) {
            throw new RuntimeException("InvalidEnvironment", ex);
        }
    }



    /**
     * The returned stream decrypts as it is read, and padding is checked only when it reaches the
     * end of the input.
     */
    public CipherInputStream decryptStream(InputStream inputStream) {
        Cipher cipher = (Cipher)this.cipher;
        try {
            cipher.init(Cipher.DECRYPT_MODE, (SecretKeySpec)this.key,
                    new IvParameterSpec(iv));

            return new CipherInputStream(inputStream, cipher);
        }
        catch (GeneralSecurityException ex) {
            throw new RuntimeException("InvalidEnvironment", ex);
        }
    }


    /**
     * The last padded block is written only when the returned stream is closed; data left unclosed
     * is incomplete.
     */
    public CipherOutputStream encryptStream(OutputStream outputStream) {
        Cipher cipher = (Cipher)this.cipher;

        try {
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKeySpec)this.key, new IvParameterSpec(iv));
            return new CipherOutputStream(outputStream, cipher);
        }
        catch (GeneralSecurityException ex) {
            throw new RuntimeException("InvalidEnvironment", ex);
        }
    }


    // Kind 1: sign-in result; other kinds: review flow request result
    @Override
    public void onComplete(Task task) {
        switch(this.kind) {
        case 1: {
            boolean signedIn = true;
            // Short-circuiting means getResult is read only after isSuccessful is true; signed in
            // requires success and an authenticated result.
            if (!task.isSuccessful() || !((AuthenticationResult) task.getResult()).isAuthenticated()) {
                signedIn = false;
            }
            // Uses the same status values as SignInCallback: 3 when signed in, 4 when not.
            int status = signedIn ? 3 : 4;
            ((AchievementSync) this.key).status = status;
            ((ResultListener) this.cipher).onResult(signedIn);
            return;
        }

        default:
            if (task.isSuccessful()) {
                com.google.android.play.core.review.ReviewFlowManager manager
                        = (com.google.android.play.core.review.ReviewFlowManager) this.cipher;

                ReviewInfo result = (ReviewInfo) (task.getResult());

                ReviewOrToastTask rortTask = (ReviewOrToastTask) this.key;
                ReviewPrompt root = (ReviewPrompt)rortTask.owner;

                // The completion listener gets this instance, so ColourLogListener can reach the
                // same ReviewOrToastTask through key.
                manager.launchReviewFlow(root.activity, result)
                        .addOnCompleteListener(new ColourLogListener(1, this));
            }
            else {
                // If getting the review info fails, no review flow will ever complete, so the
                // thread waiting on the task's message monitor is woken here instead.
                ReviewOrToastTask rortTask = (ReviewOrToastTask) this.key;
                synchronized (rortTask.message) {
                    rortTask.message.notify();
                }
            }
            return;
        }
    }
}
