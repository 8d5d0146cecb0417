/*
 * Two-level access tier, FREE or PRO, carrying no data or behavior.
 */
package com.ralvenix.nettally

enum class AccessTier { FREE, PRO }
