/*
 * A marker interface with no members, used as a lookup type.
 */
package model

interface ComponentLookup
