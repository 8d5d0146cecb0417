/*
 * File-private record pairing a channel with its stars and competing count.
 */
package com.ralvenix.nettally

private data class ChannelRating(val channel: Int, val stars: Int, val competingCount: Int)
