/*
 * Declares a view interface that adds nothing to IBaseView, so implementers take on only its
 * members.
 */
package com.wt.car.merchants.pro

import com.qyc.library.base.IBaseView

interface IProView : IBaseView
