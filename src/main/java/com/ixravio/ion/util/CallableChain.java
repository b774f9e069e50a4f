package com.ixravio.ion.util;

import com.ixravio.ion.log.Logger;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * this is a thread safe set of callables that get chained and invoked
 * asynchronously. each callable can be registered and removed to this chain.
 * calling executeChain will chain all registered callables and execute
 * each function one after another as long as the previous function returned a result
 */
public class CallableChain {

    private static final String TAG = CallableChain.class.getSimpleName();

    /**
     * Insertion order is the run order of every chain. Being a set, it keeps one entry when the
     * same callable is added twice, so that callable runs once. Every access is synchronized on
     * this set.
     */
    private final Set<Callable<Boolean>> callables = new LinkedHashSet<>();
    /**
     * One worker thread, so the callables of a chain run strictly one after another, and chains
     * started at the same time share that thread.
     */
    private final ListeningExecutorService executorService = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
    /**
     * Milliseconds, counted from the moment a chain is triggered. It covers the whole chain, not
     * each step.
     */
    private final int timeout;

    /**
     * this wraps a callable and assigns a status that this callable should
     * propagate upon next execution. it is useful to chain callables where
     * upon each call the previous executions result can be feed in.
     */
    public static class PropagatingCallable implements Callable<Boolean> {

        private final Callable<Boolean> call;
        /**
         * Defaults to true so that a wrapper used on its own passes the wrapped result through.
         */
        private Boolean propagatedResult = true;

        @Override
        public Boolean call() throws Exception {
            // The wrapped callable always runs, even when the upstream result is false; only its
            // result is overridden. A null result becomes false, so a propagating chain never
            // stops on null. propagatedResult must be non-null, because the check unboxes it.
            final Boolean finalResponse = call.call();
            if (finalResponse != null && propagatedResult) {
                return finalResponse;
            }
            return false;
        }

        public PropagatingCallable(final Callable<Boolean> call) {
            this.call = call;
        }

        public Boolean getPropagatedResult() {
            return propagatedResult;
        }

        public void setPropagatedResult(final Boolean propagatedResult) {
            this.propagatedResult = propagatedResult;
        }
    }

    /**
     * create a new instance of callable chain given the timeout
     * the timeout is the maximum amount of time the chain may run before it is cancelled
     *
     * @param timeout - the specified timeout (in milliseconds) that the chain will be allowed to run
     */
    public CallableChain(final int timeout) {
        this.timeout = timeout;
    }

    /**
     * add the given callable to the set so that upon calling executeChain()
     * this callable will be submitted to the executor service for asynchronous
     * handling
     *
     * @param callable - the callable to add
     */
    public void add(final Callable<Boolean> callable) {
        synchronized (callables) {
            callables.add(callable);
        }
    }

    /**
     * remove the given callable from the set so that it will not be executed
     * in the chain of callables that will be executed when calling executeChain()
     *
     * @param callable - the callable to remove
     */
    public void remove(final Callable<Boolean> callable) {
        synchronized (callables) {
            callables.remove(callable);
        }
    }

    /**
     * chain and then execute each added callable in the order in which it was added
     * returns a mapped future of every result in the chain with any previous failure resulting
     * in a failed result for the chain
     *
     * @return returns a mapped future of every result in the chain
     */
    public ListenableFuture<Boolean> executeChain() {

        // create a trigger to start the chain
        final SettableFuture<Boolean> chainTrigger = SettableFuture.create();

        // insert the trigger into the chain to give consistent behavior with notifications
        ListenableFuture<Boolean> tail = registerCallable(chainTrigger, () -> true);

        // build up the chain (in a thread safe manner)
        synchronized (callables) {
            // The set is read once, under the lock, while the chain is built. Adds or removes made
            // afterwards do not change a chain that is already built.
            for (Callable<Boolean> callable : callables) {
                // Each step transforms the previous tail. A null upstream result cancels that step
                // and every later one, and a thrown exception fails the rest, but a false result
                // does not stop the chain. Example: results true, false, true give a final true,
                // while true, null, true cancel the third step.
                tail = registerCallable(tail, callable);
            }
        }

        // submit the trigger if it was created only if it is not already resolved
        trigger(chainTrigger, tail);

        // return the tail of the chain
        return Futures.nonCancellationPropagating(tail);
    }

    /**
     * chain and then execute each added callable in the order in which it was added. this execution will run on a
     * single threaded executor while only allowing the last callable in the chain to assign the result of the the
     * chain to be true/false.
     *
     * @return returns a future of the result of the chain if it ran successfully or failed anywhere along the way
     */
    public ListenableFuture<Boolean> executePropagatingChain() {

        // create a trigger to start the chain
        final SettableFuture<Boolean> chainTrigger = SettableFuture.create();

        // insert the trigger into the chain to give consistent behavior with notifications
        ListenableFuture<Boolean> tail = registerCallable(chainTrigger, () -> true);

        // build up the chain (in a thread safe manner)
        synchronized (callables) {
            // Example: results true, false, true give step outputs true, false, false. All three
            // run and the final result is false; the chain ends true only if every callable
            // returned true.
            for (Callable<Boolean> callable : callables) {
                tail = registerPropagatingCallable(tail, callable);
            }
        }

        // submit the trigger if it was created only if it is not already resolved
        trigger(chainTrigger, tail);

        // return the tail of the chain
        return Futures.nonCancellationPropagating(tail);
    }

    /**
     * chain and once triggered execute each callable in the order added to the callables set. execution
     * will occur on the provided {@link ExecutorService}
     *
     * @param executorService the service to use for executing the chain
     * @return the {@link ListenableFuture result} of the entire chain
     */
    public ListenableFuture<Boolean> executeChain(final ExecutorService executorService) {

        // create a trigger to start the chain
        final SettableFuture<Boolean> chainTrigger = SettableFuture.create();

        // insert the trigger into the chain to give consistent behavior with notifications
        ListenableFuture<Boolean> tail = registerCallable(chainTrigger, () -> true, executorService);

        // build up the chain (in a thread safe manner)
        synchronized (callables) {
            // The given executor runs the hand-off step of each link, which is the step that
            // submits the callable.
            for (Callable<Boolean> callable : callables) {
                tail = registerCallable(tail, callable, executorService);
            }
        }

        // submit the trigger if it was created only if it is not already resolved
        trigger(chainTrigger, tail);

        // return the tail of the chain
        return Futures.nonCancellationPropagating(tail);
    }

    /**
     * async trigger of a given future in the chain
     *
     * @param trigger - the trigger to be submitted for asynchronous execution
     * @param future  - the future to await to complete that the trigger will set
     *                the response for
     */
    private void trigger(final SettableFuture<Boolean> trigger, final ListenableFuture<Boolean> future) {
        // Completing the trigger starts the chain. Its first step, the built-in () -> true, gives
        // the first real callable a non-null input. set returns false only if the trigger was
        // already done, and then no watcher is started.
        final boolean triggerSet = trigger.set(true);
        if (triggerSet) {
            // once the trigger is set, wait for the chain on a separate thread so the timeout can cancel it
            new Thread(() -> awaitFuture(future)).start();
        }
    }

    /**
     * asynchronous wait for a single future (used in triggering)
     * used to asynchronously wait for completion
     *
     * @param future - the future to await completion for (has a timeout set)
     */
    private void awaitFuture(final ListenableFuture<Boolean> future) {
        try {
            // Callers get only a view whose cancellation does not reach the chain, so the timeout
            // below is the one place the chain itself is cancelled. Cancelling the tail with
            // interruption propagates back through the transforms to the step that is running.
            future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (final TimeoutException e) {
            // stop all processing of the chain
            future.cancel(true);
        } catch (InterruptedException | ExecutionException e) {
            // A failing step is only logged here; the caller sees the same failure through the
            // returned future.
            Logger.i(TAG, "Exception raised", e);
        }
    }

    /**
     * register the given callable to the end of the chain
     *
     * @param head     - the given chain to add this callable to the end of
     * @param callable - the callable to register in the chain
     * @return returns the mapped chain with the given addition
     */
    private ListenableFuture<Boolean> registerCallable(final ListenableFuture<Boolean> head, final Callable<Boolean> callable) {
        // The lambda runs on the single worker thread, but it only submits the callable and
        // returns, so it never blocks that thread waiting for the callable.
        return Futures.transformAsync(head, input -> submitCallable(callable, input), executorService);
    }

    /**
     * register the given callable to the end of the chain which will execute on provided {@link ExecutorService}
     *
     * @param head     - the given chain to add this callable to the end of
     * @param callable - the callable to register in the chain
     * @return returns the mapped chain with the given addition
     */
    private ListenableFuture<Boolean> registerCallable(final ListenableFuture<Boolean> head, final Callable<Boolean> callable, final ExecutorService executor) {
        return Futures.transformAsync(head, input -> submitCallableWithExecutor(callable, input), executor);
    }

    /**
     * register the given propagating callable to the end of the chain
     *
     * @param head     - the given chain to add this callable to the end of
     * @param callable - the callable to register in the chain
     * @return returns the mapped chain with the given addition
     */
    private ListenableFuture<Boolean> registerPropagatingCallable(final ListenableFuture<Boolean> head, final Callable<Boolean> callable) {
        return Futures.transformAsync(head, input -> submitPropagatingCallable(callable, input), executorService);
    }

    /**
     * helper method which conditionally submits the callable for further execution. The callable is only submitted
     * if the upstream response is not null; otherwise a cancelled future is returned. The submitted callable is
     * wrapped in a {@link PropagatingCallable} carrying the upstream response, so a FALSE upstream response
     * results in a FALSE response for this step.
     * <p/>
     * This is accomplished by submitting the callable on invoking the executor service in this class. The chain is
     * established by registering a callback via the {@link Futures} api
     *
     * @param callable         the callable to execute
     * @param previousResponse the previous chain response used to inspect {@link CallableChain} propagation setting
     * @return the {@link ListenableFuture} of the operation based on the chains propagation settings
     * @throws Exception
     */
    private ListenableFuture<Boolean> submitPropagatingCallable(final Callable<Boolean> callable, final Boolean previousResponse) throws Exception {
        final ListenableFuture<Boolean> lf;
        if (previousResponse == null) {
            lf = Futures.immediateCancelledFuture();
        } else {
            // The upstream result is handed to the wrapper, so a false anywhere forces false on
            // every later step.
            final PropagatingCallable newCallable = new PropagatingCallable(callable);
            newCallable.setPropagatedResult(previousResponse);
            lf = executorService.submit(newCallable);
        }
        return lf;
    }

    /**
     * helper method which conditionally submits the callable for further execution. Like
     * {@link #submitCallable(Callable, Boolean)} the callable is only submitted to the executor service in this
     * class if the upstream response is not null; otherwise a cancelled future is returned.
     *
     * @param callable the callable to execute
     * @param response the previous chain response used to selectively execute the downstream callable
     * @return the {@link ListenableFuture} of the operation based on the upstream results
     * @throws Exception
     */
    private ListenableFuture<Boolean> submitCallableWithExecutor(final Callable<Boolean> callable, final Boolean response) throws Exception {
        final ListenableFuture<Boolean> lf;
        if (response == null) {
            lf = Futures.immediateCancelledFuture();
        } else {
            lf = executorService.submit(callable);
        }
        return lf;
    }

    /**
     * helper method which conditionally submits the callable for further execution. The callable is only submitted
     * if the upstream response is not null; otherwise a cancelled future is returned.
     * <p/>
     * This is accomplished by submitting the callable on invoking the executor service in this class. The chain is
     * established by registering a callback via the {@link Futures} api
     *
     * @param callable the callable to execute
     * @param response the previous chain response
     * @return the {@link ListenableFuture} of the operation
     * @throws Exception
     */
    private ListenableFuture<Boolean> submitCallable(final Callable<Boolean> callable, final Boolean response) throws Exception {

        final ListenableFuture<Boolean> lf;
        // Null is the chain's stop signal: the cancelled future cancels this step and, through the
        // transforms, all remaining ones. False is not checked here, so false results do not stop
        // the chain.
        if (response == null) {
            lf = Futures.immediateCancelledFuture();
        } else {
            lf = executorService.submit(callable);
        }
        return lf;
    }

    /**
     * Entry points for {@link ChainStep}, which runs the same steps as the lambdas of the register
     * methods above.
     */
    static ListenableFuture<Boolean> invokeRegisterCallable(final CallableChain chain, final Callable<Boolean> callable, final Boolean input) throws Exception {
        return chain.submitCallable(callable, input);
    }

    static ListenableFuture<Boolean> invokeRegisterCallableWithExecutor(final CallableChain chain, final Callable<Boolean> callable, final Boolean input) throws Exception {
        return chain.submitCallableWithExecutor(callable, input);
    }

    static ListenableFuture<Boolean> invokeRegisterPropagatingCallable(final CallableChain chain, final Callable<Boolean> callable, final Boolean input) throws Exception {
        return chain.submitPropagatingCallable(callable, input);
    }
}
