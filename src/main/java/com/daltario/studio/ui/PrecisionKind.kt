/*
 * Three precision kinds: size, opacity and stabilizer, with no behaviour.
 */
package com.daltario.studio.ui

enum class PrecisionKind { SIZE, OPACITY, STABILIZER }
