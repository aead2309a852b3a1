/*
 * A data class, so two ids with equal strings are equal and hash alike.
 */
package model

data class WorkId(val id: String)
