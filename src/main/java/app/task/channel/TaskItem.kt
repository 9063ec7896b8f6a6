/*
 * Holds one task's id, title, priority and two Long values as an immutable record.
 */
package app.task.channel

data class TaskItem(
  val id: String,
  val title: String,
  val priority: String,
  val time: Long,
  val created: Long
) {
  override fun toString(): String =
    "Task(id=$id, title=$title, priority=$priority, time=$time, created=$created)"
}
