/*
 * Holds the cloud analysis endpoint address as a compile-time constant.
 */
package com.gallabex.matlab

object CloudServiceConfig {
    const val ENDPOINT = "http://cloud.example/markdown/mtbianyi2.php"
}
