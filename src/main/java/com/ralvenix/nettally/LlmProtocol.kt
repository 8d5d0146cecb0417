/*
 * Two provider protocol choices, each carrying a human-readable label string.
 */
package com.ralvenix.nettally

enum class LlmProtocol(val label: String) {
    OPENAI("OpenAI compatible"),
    ANTHROPIC("Anthropic compatible")
}
