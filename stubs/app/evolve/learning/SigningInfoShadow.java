/*
 * Host stand-in: Robolectric's own SigningInfo keeps signers apart from what Android's package
 * parser verified. With this shadow in its place, SigningInfo's real code runs.
 */
package app.evolve.learning;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class SigningInfoShadow {}
