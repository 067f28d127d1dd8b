package telretra.lang.sema;

/** C23 6.2.4: the storage duration of an object. */
public enum StorageDuration {
    /** Lives for the execution of the enclosing block. */
    AUTOMATIC,
    /** Lives for the whole execution of the program. */
    STATIC,
    /** Lives for the execution of its thread ({@code thread_local}). */
    THREAD
}
