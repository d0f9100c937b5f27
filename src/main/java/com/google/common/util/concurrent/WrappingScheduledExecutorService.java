package com.google.common.util.concurrent;

import com.google.common.annotations.GwtIncompatible;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A wrapper for {@link ScheduledExecutorService} that allows implementations to intercept tasks
 * before they're scheduled.
 *
 * <p>Implementations can override {@link #wrapTask(Callable)} and {@link #wrapTask(Runnable)} to
 * alter the task.
 *
 * <p>Once all tasks are wrapped, {@link WrappingExecutorService} delegates to the provided backing
 * {@link ScheduledExecutorService}.
 */
@NullMarked
@CanIgnoreReturnValue
@GwtIncompatible
abstract class WrappingScheduledExecutorService extends WrappingExecutorService
    implements ScheduledExecutorService {
  /**
   * Kept with its scheduled type because the scheduling calls below need ScheduledExecutorService
   * methods.
   */
  final ScheduledExecutorService delegate;

  protected WrappingScheduledExecutorService(ScheduledExecutorService delegate) {
    super(delegate);
    this.delegate = delegate;
  }

  /**
   * The scheduling methods are final, so every task passes through wrapTask before reaching the
   * delegate. Subclasses change tasks only by overriding wrapTask.
   */
  @Override
  public final ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
    return delegate.schedule(wrapTask(command), delay, unit);
  }

  @Override
  public final <V extends @Nullable Object> ScheduledFuture<V> schedule(
      Callable<V> callable, long delay, TimeUnit unit) {
    return delegate.schedule(wrapTask(callable), delay, unit);
  }

  @Override
  public final ScheduledFuture<?> scheduleAtFixedRate(
      Runnable command, long initialDelay, long period, TimeUnit unit) {
    // wrapTask runs once here, and that same wrapped task is rerun on every period.
    return delegate.scheduleAtFixedRate(wrapTask(command), initialDelay, period, unit);
  }

  @Override
  public final ScheduledFuture<?> scheduleWithFixedDelay(
      Runnable command, long initialDelay, long delay, TimeUnit unit) {
    return delegate.scheduleWithFixedDelay(wrapTask(command), initialDelay, delay, unit);
  }
}
