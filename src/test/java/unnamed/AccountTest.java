/*
 * Drives HomeActivity and the app's helpers through purchases, purchase restore, sign-in with its
 * settings and account sync, and rate feedback. These run against a local WebApiServer and the
 * billing and Firebase classes. Each test starts a fresh server and points the webservice.url
 * system property at it. The @After method undoes every static change (property, signed-in user,
 * purchases, AppUtils.publicKey) so no test sees another's state. Asynchronous results are polled
 * with StartApp.await.
 */
package unnamed;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.doubleTwist.cloudPlayer.HomeActivity;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Purchases, restore, sign-in with the settings and accounts sync, and feedback, against the
 * stand-ins (billing, Firebase, the web service, Zendesk).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private WebApiServer server;

	/**
	 * A fragment that only inflates the upsell layout, so its subscribe button can be clicked on
	 * its own inside HomeActivity.
	 */
	public static class BannerFragment extends BaseFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_playlists_upsell, container, false);
		}
	}

	@Before
	public void startServer() throws Exception {
		// Permissions are granted before any test builds HomeActivity.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
		server = new WebApiServer();
		System.setProperty("webservice.url", server.getBaseUrl());
	}

	@After
	public void stop() {
		server.close();
		System.clearProperty("webservice.url");
		FirebaseAuth.getInstance().signOut();
		BillingClient.clearPurchases();
		// publicKey is static and is set by signedSubscription, so it is reset to keep one test's
		// key out of the next.
		AppUtils.publicKey = null;
	}

	@Test
	public void subscribingFromTheBannerStaysUnpaid() {
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		activity.getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new BannerFragment()).commitNow();
		activity.findViewById(R.id.btnSubscribe).performClick();
		// Advancing the main looper one second runs the work the click posted; afterwards the
		// upsell view must be gone, yet premium is not granted and no purchase activity is
		// started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(activity.findViewById(R.id.upsellContainer));
		assertFalse(AppUtils.isPremium(activity));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	/**
	 * The store answers with a subscription signed by a key made here, whose public half the app
	 * checks purchases with; returns the purchase's data.
	 */
	static String signedSubscription() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A new 1024-bit RSA pair is made on every call, and only its public half is handed to
		// AppUtils, X.509-encoded as Base64 without line breaks.
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		AppUtils.publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		String json = "{\"productId\":\"twistpass_monthly\"}";
		// The signature covers the UTF-8 bytes of exactly this JSON text, so the purchase's data
		// must be passed on unchanged for the public key to verify it.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(json.getBytes("UTF-8"));
		// Registered as a subs purchase, which is what makes AppUtils.isSubscribed true once the
		// activity starts.
		BillingClient.addPurchase("subs", new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP), "twistpass_monthly"));
		return json;
	}

	@Test
	public void aSignedPurchaseIsKeptReportedAndSignsInWithTheSync() throws Exception {
		String json = signedSubscription();
		// This purchase's signature was made by no key generated here, so no_ads must not be
		// granted from it.
		BillingClient.addPurchase("inapp", new Purchase("{\"productId\":\"no_ads\"}", "forged", "no_ads"));
		Prefs.put(context, "LockPortrait", true);

		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertTrue(AppUtils.isSubscribed(activity));
		assertFalse(AppUtils.hasProduct(activity, "no_ads"));
		activity.launchPurchaseFlow("twistpass_monthly", "subs");
		// Exactly one report must reach the server, carrying the signed JSON unchanged as its
		// data.
		StartApp.await(() -> server.getReports().size() == 1);
		assertEquals(json, server.getReports().get(0).getString("data"));

		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		// After the purchase the activity starts sign-in for a result with request code 111;
		// answering with RESULT_OK and the data from AuthUI.signIn signs the user in.
		assertEquals(111, signIn.requestCode);
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, AuthUI.signIn("ann@example.com"));
		String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
		// Only LockPortrait, set before launch, ends up in the user's settings document, and the
		// accounts node ends with one record for the signed-in email.
		StartApp.await(() -> FirebaseFirestore.getInstance().collection("settings").document(uid).get().getResult().exists());
		assertEquals(Collections.singletonMap("LockPortrait", (Object) true), FirebaseFirestore.getInstance().collection("settings").document(uid).get().getResult().getData());
		Map<String, Object> accounts = read(FirebaseDatabase.getInstance().getReference("users/" + uid + "/accounts"));
		assertEquals(1, accounts.size());
		assertEquals("ann@example.com", ((Map<?, ?>) accounts.values().iterator().next()).get("email"));
	}

	@Test
	public void restorePurchasesListsOnlyTheNewProducts() throws Exception {
		// Only products flagged true come back, so magic_radio stays out; no_ads is already owned
		// locally, which leaves themes as the only new product named in the toast.
		server.addProduct("bob@example.com", "no_ads", true);
		server.addProduct("bob@example.com", "magic_radio", false);
		server.addProduct("bob@example.com", "themes", true);
		AppUtils.addProduct(context, "no_ads");
		shadowOf(AccountManager.get(context)).addAccount(new Account("bob@example.com", "com.google"));

		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.restore_purchases);
		// The restore menu item opens an account chooser for a result, and replying with the
		// account name starts the restore for that account.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "bob@example.com"));
		StartApp.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Restored: themes", ShadowToast.getTextOfLatestToast());
		assertTrue(AppUtils.hasProduct(activity, "themes"));
		assertFalse(AppUtils.hasProduct(activity, "magic_radio"));
		// Restoring an ordinary product must not make the user premium.
		assertFalse(AppUtils.isPremium(activity));
	}

	@Test
	public void restoreAnswersAnEmptyReplyWithNoProductsAndAnErrorStatusWithItsMessage() throws Exception {
		shadowOf(AccountManager.get(context)).addAccount(new Account("cy@example.com", "com.google"));
		final List<Object> results = new ArrayList<>();
		RestoreProductsTask.RestoreCallback callback = new RestoreProductsTask.RestoreCallback() {
			@Override
			public void onError(Exception e) {
				results.add(e.getMessage());
			}

			@Override
			public void onProducts(List<String> products) {
				results.add(products);
			}
		};
		RestoreProductsTask.restoreProducts(context, "cy@example.com", callback);
		// With no products on the server, the first call reports an empty list. After
		// setFailure(503) the second call reports the error message, so results ends holding
		// exactly those two, in order.
		StartApp.await(() -> results.size() == 1);
		server.setFailure(503);
		RestoreProductsTask.restoreProducts(context, "cy@example.com", callback);
		StartApp.await(() -> results.size() == 2);
		assertEquals(Arrays.asList(Collections.emptyList(), "error code=503 message: service unavailable"), results);
	}

	@Test
	public void settingsSyncDownThenEachChangedSettingIsSaved() throws Exception {
		FirebaseUser user = FirebaseAuth.getInstance().signInAs("dee@example.com");
		Map<String, Object> cloud = new HashMap<>();
		cloud.put("ThemeStyle", 7L);
		cloud.put("UpsellDismissed", 12L);
		cloud.put("KeyOfAnotherVersion", true); // not in settingTypes: skipped
		FirebaseFirestore.getInstance().collection("settings").document(user.getUid()).set(cloud);
		Prefs.put(context, "ThemeStyle", 3);
		// The cloud ThemeStyle of 7 replaces the local 3 once sync is enabled, and UpsellDismissed
		// arrives as a long.
		AllPlayAvailability.syncSettings(context);
		StartApp.await(() -> AllPlayAvailability.isSyncEnabled(context));
		assertEquals(7, Prefs.getInt(context, "ThemeStyle", 0));
		assertEquals(12L, Prefs.getLong(context, "UpsellDismissed", 0));

		// Once sync is on, changing one setting locally is enough for it to be written to the
		// cloud document, with no further sync call.
		Prefs.put(context, "LoudnessNormalization", true);
		StartApp.await(() -> Boolean.TRUE.equals(FirebaseFirestore.getInstance().collection("settings").document(user.getUid()).get().getResult().getData().get("LoudnessNormalization")));
	}

	@Test
	public void signingInAgainRewritesTheAccountAndKeepsItsDateAdded() throws Exception {
		FirebaseUser user = FirebaseAuth.getInstance().signInAs("eve@example.com");
		DatabaseReference accounts = FirebaseDatabase.getInstance().getReference("users").child(user.getUid()).child("accounts");
		// Record a belongs to another uid and must stay untouched; record b has this user's uid,
		// so saveAccount rewrites its email but keeps its dateAdded of 1000.
		accounts.child("a").setValue(new AccountRecord("someone-else", "x@example.com").toMap(), null);
		AccountRecord stored = new AccountRecord(user.getUid(), "old@example.com");
		stored.dateAdded = 1000L;
		accounts.child("b").setValue(stored.toMap(), null);
		AllPlayAvailability.saveAccount(context, "eve@example.com");
		StartApp.await(() -> "eve@example.com".equals(((Map<?, ?>) read(accounts).get("b")).get("email")));
		assertEquals(1000L, ((Map<?, ?>) read(accounts).get("b")).get("dateAdded"));
		assertEquals("x@example.com", ((Map<?, ?>) read(accounts).get("a")).get("email"));
	}

	@Test
	public void theRateDialogSendsFeedbackWithTheDevicesDetails() throws Exception {
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// StartApp.rate submits the dialog's text and returns the request that was sent. It must
		// open with the fixed subject, tags and message, then carry the app and Android versions.
		String request = StartApp.rate(activity, "Shuffle, please");
		assertTrue(request, request.startsWith("Rate Prompt Feedback\ntags: [classic, RateFeedback]\nShuffle, please\n\nApp version: "));
		assertTrue(request, request.contains("Android: "));
	}

	private static Map<String, Object> read(DatabaseReference ref) throws Exception {
		final List<Map<String, Object>> value = new ArrayList<>();
		// A one-shot listener fills a list, because the anonymous class can only capture
		// effectively final locals; await then waits until the first snapshot arrives, and its map
		// is returned.
		ref.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			@SuppressWarnings("unchecked")
			public void onDataChange(DataSnapshot snapshot) {
				value.add(snapshot.getValue(Map.class));
			}

			@Override
			public void onCancelled(DatabaseError error) {
			}
		});
		StartApp.await(() -> !value.isEmpty());
		return value.get(0);
	}
}
