/*
 * Checks Affine's factory transforms on sample points, that then() applies the receiver first, the
 * scale factor of a composite, that a transform composed with its inverse is the identity, and
 * that a singular scale has no inverse.
 */
package com.daltario.studio.edit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sqrt

class AffineTest {
    private fun assertMaps(t: Affine, x: Float, y: Float, ex: Float, ey: Float) {
        assertEquals(ex, t.applyX(x, y), 1e-4f); assertEquals(ey, t.applyY(x, y), 1e-4f)
    }

    @Test fun factoriesComposeAndInvert() {
        // A quarter turn about (10, 10): the centre stays put and (11, 10) goes to (10, 11).
        val rot = Affine.rotateAbout(10f, 10f, (PI / 2).toFloat())
        assertMaps(rot, 10f, 10f, 10f, 10f); assertMaps(rot, 11f, 10f, 10f, 11f)
        // Scaling about (10, 5) by 2 and 3: (11, 6) is 1 right and 1 down of it, so it lands at
        // (12, 8).
        assertMaps(Affine.scaleAbout(10f, 5f, 2f, 3f), 11f, 6f, 12f, 8f)
        val u = (1 / sqrt(2.0)).toFloat()
        // Doubles distances along the diagonal through (1, 1): (2, 2) lies on that axis and goes
        // to (3, 3), while (2, 0) is offset across it and stays.
        val along = Affine.scaleAlong(1f, 1f, u, u, 2f)
        assertMaps(along, 2f, 2f, 3f, 3f); assertMaps(along, 2f, 0f, 2f, 0f)
        // then applies the receiver first
        assertMaps(Affine.translate(1f, 0f).then(Affine.scaleAbout(0f, 0f, 2f, 2f)), 0f, 0f, 2f, 0f)
        val t = rot.then(Affine.scaleAbout(3f, 4f, 4f, 1f)).then(Affine.translate(-7f, 2f))
        // The rotation scales by 1 and the 4 × 1 scale's area factor is 4, so the expected factor
        // is √4 = 2.
        assertEquals(2f, t.scaleFactor(), 1e-4f)
        assertTrue(t.then(t.invert()!!).isIdentity())
        // A zero x scale cannot be undone, so invert gives null.
        assertNull(Affine.scaleAbout(0f, 0f, 0f, 1f).invert())
    }
}
