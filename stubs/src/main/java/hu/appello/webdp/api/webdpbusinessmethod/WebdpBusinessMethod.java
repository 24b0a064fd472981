/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.webdpbusinessmethod;

import java.io.Serializable;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

/**
 * A business method of an entity, named by its method key. {@link #execute} runs it on one entity
 * in a method execution context.
 */
public abstract class WebdpBusinessMethod<R, E> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String methodKey;

    private transient MethodExecutionContext executionContext;

    protected WebdpBusinessMethod(String methodKey) {
        this.methodKey = methodKey;
    }

    public String getMethodKey() {
        return methodKey;
    }

    protected MethodExecutionContext getExecutionContext() {
        return executionContext;
    }

    public void setExecutionContext(MethodExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

    public R execute(E entity, MethodExecutionContext executionContext) {
        this.executionContext = executionContext;
        return process(entity);
    }

    protected abstract R process(E entity);
}
