/*
 * Another name for the task completion type, used where results are delivered.
 */
package results

typealias ResultSink = tasks.TaskCompletion
