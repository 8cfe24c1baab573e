/*
 * Declares an empty interface with no members, so implementing it requires nothing.
 */
package com.wt.car.merchants.pro

interface IProCallback
