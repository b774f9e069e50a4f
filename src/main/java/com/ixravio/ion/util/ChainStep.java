/*
 * Guava AsyncFunction that takes the Boolean result of the previous step and passes it, with the
 * stored chain and callable, to one of three static CallableChain methods chosen by the integer
 * mode.
 */
package com.ixravio.ion.util;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Callable;

public final class ChainStep implements AsyncFunction {
    public final int mode;
    public final CallableChain chain;
    public final Callable callable;

    public ChainStep(CallableChain chain, Callable callable, int mode) {
        this.mode = mode;
        this.chain = chain;
        this.callable = callable;
    }

    @Override
    public final ListenableFuture apply(Object input) throws Exception {
        // A non-Boolean input throws ClassCastException here; a null input passes on as a null
        // Boolean.
        Boolean previousResponse = (Boolean) input;
        switch (this.mode) {
            case 0:
                return CallableChain.invokeRegisterCallableWithExecutor(this.chain, this.callable, previousResponse);
            case 1:
                return CallableChain.invokeRegisterCallable(this.chain, this.callable, previousResponse);
            // Any mode other than 0 or 1, including negative values, lands in this branch.
            default:
                return CallableChain.invokeRegisterPropagatingCallable(this.chain, this.callable, previousResponse);
        }
    }
}
