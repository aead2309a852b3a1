/*
 * An empty statement type, and a rule that applies to a statement and may name a query.
 */
package rules

class Statement

interface TestRule {
    fun apply(statement: Statement)

    fun getQuery(): String?
}
