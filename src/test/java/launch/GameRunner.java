/*
 * Runs tests under Robolectric with one extra interceptor, NoExit, which turns System.exit calls
 * in instrumented code into no-ops so that the test JVM keeps running.
 */
package launch;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

/** Robolectric, with System.exit made a no-op in the app's code (ZActivity ends the process on destroy). */
public class GameRunner extends RobolectricTestRunner {
    public GameRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        Collection<Interceptor> all = new ArrayList<>(super.findInterceptors());
        all.add(new NoExit());
        return all;
    }

    public static class NoExit extends Interceptor {
        public NoExit() {
            super(new MethodRef("java.lang.System", "exit"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return returnDefaultValue(signature);
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type) {
            // Builds a void handle that takes no arguments: it returns a constant null of type
            // Void, and the asType cast to void throws that value away.
            MethodHandle nothing = MethodHandles.constant(Void.class, null).asType(MethodType.methodType(void.class));
            // Adds ignored leading parameters that match the call site's type, e.g. (int)void for
            // exit(int), so the handle fits where System.exit was called.
            return MethodHandles.dropArguments(nothing, 0, type.parameterArray());
        }
    }
}
