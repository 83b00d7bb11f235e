/*
 * Part of the sign-in stand-ins (Facebook SDK, Google Play services, Twitter Kit in stubs/java): the one
 * place a run hands them the person's answer at a sign-in screen. These services show no screen here: when
 * the code starts a sign-in, the stand-in takes the answer from this class and hands it back the way the
 * real screen would, as an activity result to the activity that started it.
 */
package signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class SignInStandIn {

    /** What a sign-in answers: an identity (userId and name), a failure (its reason), or else a cancel. */
    public static final class Answer {
        public final String userId;
        public final String name;
        public final String failure;

        Answer(String userId, String name, String failure) {
            this.userId = userId;
            this.name = name;
            this.failure = failure;
        }
    }

    // the identity each provider signs in with, kept until another is handed in
    private static final Map<String, Answer> identities = new HashMap<>();
    // a cancel or failure that the next sign-in of any provider answers once
    private static Answer once;

    private SignInStandIn() {
    }

    /**
     * From now on the person signs in to provider (facebook, google or twitter) as userId with the given
     * name, until another identity is handed in for it. Both travel inside the tokens (provider.userId.name),
     * so they are simple words; Twitter ids are numbers.
     */
    public static synchronized void next(String provider, String userId, String name) {
        if (!"facebook".equals(provider) && !"google".equals(provider) && !"twitter".equals(provider)) {
            throw new IllegalArgumentException("provider is facebook, google or twitter: " + provider);
        }
        if (!userId.matches("[A-Za-z0-9_-]+") || !name.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException("user id and name are simple words");
        }
        if ("twitter".equals(provider) && !userId.matches("[0-9]{1,18}")) {
            throw new IllegalArgumentException("a Twitter user id is a number");
        }
        identities.put(provider, new Answer(userId, name, null));
        once = null;
    }

    /** The next sign-in is cancelled. */
    public static synchronized void cancelNext() {
        once = new Answer(null, null, null);
    }

    /** The next sign-in fails with reason. */
    public static synchronized void failNext(String reason) {
        once = new Answer(null, null, reason);
    }

    /** The answer of a sign-in to provider that starts now: a cancel when nothing was handed in. */
    public static synchronized Answer take(String provider) {
        Answer answer = once;
        once = null;
        if (answer == null) {
            answer = identities.get(provider);
        }
        return answer != null ? answer : new Answer(null, null, null);
    }

    /**
     * Hands a sign-in screen's result to the activity that started the sign-in, on the main thread, as the
     * system does when such a screen finishes (the activity's onActivityResult).
     */
    public static void deliverResult(final Activity activity, final int requestCode, final int resultCode,
            final Intent data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult",
                            String.class, int.class, int.class, Intent.class, String.class);
                    dispatch.setAccessible(true);
                    dispatch.invoke(activity, null, requestCode, resultCode, data, "sign-in");
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot hand the sign-in result to " + activity, e);
                }
            }
        });
    }
}
