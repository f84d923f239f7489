/*
 * Builds an asynchronous Handler for a Looper through reflection, picking the method by API level.
 * At class load it uses that Handler to wrap the main looper in a coroutine HandlerDispatcher. A
 * failure there becomes a Kotlin Result failure and leaves the dispatcher null, instead of
 * stopping the class from loading.
 */
package app.thread;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import kotlin.Result;
import kotlin.ResultKt;

import kotlinx.coroutines.android.HandlerDispatcher;
import kotlinx.coroutines.android.HandlerDispatcherKt;

public abstract class MainHandlerFactory {
    private static volatile Choreographer choreographer;

    static {
        Object result;
        try {
            result = HandlerDispatcherKt.from(createHandler(Looper.getMainLooper()), null);
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        HandlerDispatcher mainHandler = (HandlerDispatcher) (result instanceof Result.Failure ? null : result);
    }

    // Creates an asynchronous Handler: createAsync on API 28+, the hidden async constructor before that.
    public static final Handler createHandler(Looper looper) {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                Method method = Handler.class.getDeclaredMethod("createAsync", Looper.class);
                Object object = method.invoke(null, looper);
                return (Handler) object;
            } else {
                Constructor<Handler> constructor;
                try {
                    // If this signature is absent, a plain synchronous Handler is returned instead
                    // of failing.
                    constructor = Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, Boolean.TYPE);
                } catch (NoSuchMethodException e) {
                    return new Handler(looper);
                }
                Handler handler = constructor.newInstance(looper, null, Boolean.TRUE);
                return handler;
            }
        } catch (Throwable thrown) {
            // Reflection errors, including InvocationTargetException, are rethrown as they are, so
            // callers receive them without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
