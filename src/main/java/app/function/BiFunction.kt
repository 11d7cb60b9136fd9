/*
 * Generic interface with two parameter types and a result type, declaring no members.
 */
package app.function

interface BiFunction<P1, P2, R>
