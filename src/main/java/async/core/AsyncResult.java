package async.core;

import java.util.concurrent.CompletableFuture;

/** The result of an asynchronous call, completed later with a value or an error. */
public class AsyncResult<T> extends CompletableFuture<T> {
}
