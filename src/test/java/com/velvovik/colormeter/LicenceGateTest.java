package com.velvovik.colormeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.velvovik.colormeter.gui.VtpLCIActivity;
import com.velvovik.colormeter.gui.VtpLCRActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import policy.LicenseObfuscator;
import policy.PreferenceStore;
import policy.ValidationException;

@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {

  /**
   * Both checks are needed: the named screen must have been started and the calling activity must
   * be finishing.
   */
  static void assertStarted(Activity from, Class<? extends Activity> next) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(next.getName(), intent.getComponent().getClassName());
    assertTrue(from.isFinishing());
  }

  /** Buy opens the store page of this package; Exit finishes. */
  static void assertBuysOrExits(Activity refusal, View buy, View exit, String storePage) {
    buy.performClick();
    Intent intent = shadowOf(refusal).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    // The two refusal screens use different store roots, so the caller passes the prefix that
    // comes before details?id=.
    assertEquals(storePage + "details?id=com.velvovik.colormeter", intent.getDataString());
    exit.performClick();
    assertTrue(refusal.isFinishing());
  }

  @Test
  public void gateShowsTheCheckThenRefuses() {
    VtpLCIActivity gate = Robolectric.buildActivity(VtpLCIActivity.class).setup().get();
    assertEquals(gate.getString(R.string.waiting_for_license), gate.statusText.getText().toString());
    assertEquals(View.VISIBLE, gate.progressBar.getVisibility());
    assertStarted(gate, VtpLCRActivity.class);
  }

  @Test
  public void refusalScreenBuysOrExits() {
    VtpLCRActivity refusal = Robolectric.buildActivity(VtpLCRActivity.class).setup().get();
    assertBuysOrExits(refusal, refusal.buyButton, refusal.exitButton, "market://");
  }

  @Test
  public void secondGateRefusesThroughItsResultTask() {
    com.velvovik.export.ui.VtpLCIActivity gate =
          Robolectric.buildActivity(com.velvovik.export.ui.VtpLCIActivity.class).setup().get();
    assertStarted(gate, com.velvovik.export.ui.VtpLCRActivity.class);
  }

  @Test
  public void checkAgainBeforeTheAnswerChecksAgainAndRefuses() {
    com.velvovik.export.ui.VtpLCIActivity gate =
          Robolectric.buildActivity(com.velvovik.export.ui.VtpLCIActivity.class).create().get();
    // Only create() has run, so no checker exists yet when the check-again button is pressed.
    assertNull(gate.licenseChecker);
    String response = gate.responseData.value;
    gate.findViewById(R.id.check_license_button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // After the click and the looper run, responseData.value has lost its last character, and the
    // refusal screen has been started.
    assertEquals(response.substring(0, response.length() - 1), gate.responseData.value);
    assertStarted(gate, com.velvovik.export.ui.VtpLCRActivity.class);
  }

  @Test
  public void secondRefusalScreenBuysOrExits() {
    com.velvovik.export.ui.VtpLCRActivity refusal =
          Robolectric.buildActivity(com.velvovik.export.ui.VtpLCRActivity.class).setup().get();
    assertBuysOrExits(refusal, refusal.buyButton, refusal.exitButton, "http://market.android.com/");
  }

  @Test
  public void storeReadsBackOnlyItsOwnText() throws Exception {
    LicenseObfuscator obfuscator = new LicenseObfuscator(VtpLCIActivity.SALT, "com.velvovik.colormeter", "device");
    SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("store", 0);
    PreferenceStore store = new PreferenceStore(preferences, obfuscator);
    store.putString("key", "86400000");
    store.apply();
    // The raw preference holds text other than what was put, while the store reads the original
    // back.
    assertNotEquals("86400000", preferences.getString("key", null));
    assertEquals("86400000", store.getString("key", "0"));

    String otherDevice = new LicenseObfuscator(VtpLCIActivity.SALT, "com.velvovik.colormeter", "other").obfuscate("86400000");
    assertThrows(ValidationException.class, () -> obfuscator.deobfuscate(otherDevice));
    // A plain value written around the store fails validation on read, so the store returns the
    // given default.
    preferences.edit().putString("key", "86400000").commit();
    assertEquals("0", store.getString("key", "0"));
  }
}
