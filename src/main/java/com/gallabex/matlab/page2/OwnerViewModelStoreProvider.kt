/*
 * Calls ownerProducer on every invoke and returns that owner's ViewModelStore, so the chosen owner
 * decides the sharing scope.
 */
package com.gallabex.matlab.page2

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * 初始化一个owner的ownerProducer中拿到viewModelStore来作为共享依据
 */
class OwnerViewModelStoreProvider(private val ownerProducer: () -> ViewModelStoreOwner) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = ownerProducer().viewModelStore

}
