package work

/** A run's extras: the work it performs. */
class Result(val work: Runnable)
