/*
 * Carries only a cast service's numeric id; as a data class, equal ids compare equal.
 */
package com.cyvarel.icast.entity

data class ServerInfo(val serviceId: Int)
