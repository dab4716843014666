/*
 * Contract that extends BaseContract and adds no members of its own.
 */
package app.contract

interface DerivedContract : BaseContract
