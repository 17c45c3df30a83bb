/*
 * findCause returns the throwable itself, or the first cause in its chain that has the given type,
 * or null. runQuietly runs a block and discards anything it throws.
 */
package com.calvelia.activities.support;

import java.util.HashSet;
import java.util.Set;

public final class ThrowableUtil {

	public static <T extends Throwable> T findCause(Throwable throwable, Class<T> causeType) {

		if (throwable == null || causeType == null) {
			return null;
		}

		if (causeType.isInstance(throwable)) {
			return causeType.cast(throwable);
		}

		// Recording each cause already seen ends the walk if the chain loops back.
		final Set<Throwable> dejaVu = new HashSet<Throwable>();
		dejaVu.add(throwable);

		while ((throwable = throwable.getCause()) != null && !dejaVu.contains(throwable)) {
			if (causeType.isInstance(throwable)) {
				return causeType.cast(throwable);
			}
			dejaVu.add(throwable);
		}

		return null;

	}

	public static void runQuietly(ThrowingRunnable block) {
		try {
			block.call();
		} catch (InterruptedException ex) {
			// Catching the exception clears the interrupt flag, so the flag is set again here.
			Thread.currentThread().interrupt();
		} catch (Throwable ignore) {
			// pass
		}
	}

	public interface ThrowingRunnable {
		void call() throws Throwable;
	}
	
}
