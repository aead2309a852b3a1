package support

/** A lock and the callbacks that run under it. */
class LoaderHolder(val lock: Any, val callbacks: Any?)
