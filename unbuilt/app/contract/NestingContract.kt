/*
 * Marker contract holding a nested child contract that also extends MarkerContract.
 */
package app.contract

interface NestingContract : MarkerContract {
    interface ChildContract : MarkerContract
}
