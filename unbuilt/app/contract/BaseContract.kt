/*
 * Contract that extends RootContract and adds no members of its own.
 */
package app.contract

interface BaseContract : RootContract
