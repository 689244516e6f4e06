package fragment

import duplicate.StorageAnalyst

// 存储情况分析
internal suspend fun quickStorageAnalysis(absolutePath2: String?) = StorageAnalyst.instance
.traverseFolder(absolutePath2!!)
