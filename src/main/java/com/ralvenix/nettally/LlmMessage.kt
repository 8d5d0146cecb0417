/*
 * Holds one message as a role string paired with its text content.
 */
package com.ralvenix.nettally

data class LlmMessage(val role: String, val content: String)
