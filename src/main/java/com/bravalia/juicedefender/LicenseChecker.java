/*
 * Runs a licensing check when constructed and reports the outcome as an integer code through the
 * ValueCallback. Every class, method, URI and URL name it uses is rebuilt at run time from the
 * linked int table by appendChars and then resolved by reflection. Two reflected (String, int)
 * calls on an object obtained from the Context pick the path: the first starts a LicenseWorker
 * with a LicensePolicy, and the second runs a content query and an HTTP POST whose reply is
 * checked against a digest. stop() releases any worker that was started.
 */
package com.bravalia.juicedefender;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public final class LicenseChecker {
	/**
	 * Set only when the first check passes and resource is non-null; stop() tests it for null.
	 */
	private LicenseWorker worker = null;

	static {
		// Unused salt (placeholder values)
		byte[] salt = new byte[20];
	}

	/**
	 * XORs each byte with (i * 63) % 256 in place, so the caller's array is changed; for example,
	 * byte 2 is XORed with 126 because % binds tighter than ^. The bytes are then read as a String
	 * in the platform charset.
	 */
	private static final String xorDecode(byte[] k) {
		for (int i = 0; i < k.length; i++) {
			k[i] = (byte) (k[i] ^ (i * 63) % 256);
			System.out.print(k[i] + ",");
		}
		return new String(k);
	}

	// Linked lookup table from which the obfuscated strings are assembled
	private static final int[] table = {
			187, 661, 491, 395, 599, 63, 89, 105, 651, 370,
			688, 351, 693, 546, 485, 321, 735, 653, 555, 185,
			573, 5, 150, 162, 243, 120, 121, 82, 0, 533,
			190, 123, 7, 5, 130, 38, 528, 299, 104, 39,
			502, 177, 31, 28, 39, 191, 33, 13, 31, 375,
			97, 33, 428, 38, 201, 19, 680, 31, 293, 2,
			297, 166, 53, 7, 580, 11, 737, 16, 238, 22,
			718, 91, 7, 102, 120, 32, 611, 39, 19, 11,
			620, 25, 118, 31, 286, 193, 73, 2, 507, 22,
			516, 11, 510, 33, 473, 25, 495, 235, 76, 11,
			726, 294, 11, 9, 248, 42, 609, 16, 111, 33,
			103, 38, 303, 138, 28, 282, 11, 209, 11, 135,
			34, 582, 80, 10, 625, 82, 17, 174, 17, 2,
			33, 616, 229, 220, 49, 31, 156, 134, 169, 22,
			413, 40, 288, 231, 300, 21, 45, 291, 33, 353,
			25, 435, 25, 16, 17, 443, 25, 521, 101, 190,
			28, 345, 31, 95, 257, 1, 234, 31, 264, 252,
			69, 2, 377, 17, 35, 261, 118, 332, 305, 204,
			251, 292, 67, 36, 1, 1, 430, 2, 456, 36,
			646, 2, 319, 200, 109, 15, 231, 42, 478, 177,
			92, 31, 586, 318, 225, 288, 47, 33, 733, 17,
			7, 14, 463, 61, 7, 116, 11, 415, 108, 11,
			417, 28, 705, 0, 399, 11, 227, 36, 14, 285,
			114, 15, 17, 288, 28, 167, 15, 315, 38, 525,
			28, 381, 83, 20, 629, 225, 11, 139, 75, 18,
			500, 252, 31, 664, 58, 33, 183, 7, 219, 11,
			366, 33, 537, 296, 11, 3, 77, 23, 295, 2,
			601, 31, 333, 76, 33, 79, 31, 383, 95, 294,
			31, 440, 38, 51, 8, 714, 2, 257, 25, 642,
			99, 38, 93, 33, 672, 18, 246, 25, 539, 42,
			317, 73, 36, 11, 276, 15, 701, 1, 590, 6,
			627, 5, 243, 266, 84, 27, 57, 1, 544, 7,
			91, 22, 107, 28, 697, 254, 116, 88, 230, 41,
			656, 28, 402, 33, 53, 324, 158, 78, 51, 7,
			649, 30, 99, 38, 65, 38, 130, 208, 11, 644,
			65, 5, 535, 17, 331, 291, 24, 603, 38, 252,
			25, 249, 111, 271, 31, 729, 25, 341, 28, 423,
			7, 216, 25, 678, 102, 33, 514, 42, 197, 22,
			699, 31, 548, 25, 15, 218, 68, 28, 11, 0,
			29, 387, 9, 11, 162, 42, 165, 258, 110, 36,
			356, 286, 38, 255, 22, 44, 331, 11, 722, 329,
			117, 25, 666, 32, 154, 25, 686, 17, 10, 5,
			46, 189, 100, 14, 550, 211, 42, 542, 22, 731,
			25, 372, 42, 480, 50, 25, 358, 224, 2, 633,
			2, 214, 54, 11, 4, 309, 85, 38, 504, 319,
			2, 339, 11, 419, 28, 211, 31, 567, 46, 28,
			329, 40, 267, 36, 438, 28, 605, 15, 523, 0,
			56, 4, 571, 27, 432, 17, 459, 255, 40, 741,
			42, 67, 105, 36, 284, 22, 368, 33, 0, 36,
			640, 25, 407, 46, 107, 36, 6, 31, 411, 235,
			25, 173, 2, 72, 33, 489, 115, 31, 261, 215,
			20, 569, 42, 141, 17, 114, 28, 364, 118, 2,
			83, 19, 195, 2, 623, 22, 59, 251, 31, 32,
			112, 11, 426, 20, 707, 31, 390, 2, 584, 38,
			240, 109, 1, 221, 28, 42, 7, 259, 40, 305,
			36, 87, 32, 557, 158, 15, 75, 17, 69, 2,
			561, 40, 563, 11, 565, 13, 307, 33, 638, 2,
			280, 25, 8, 37, 575, 9, 577, 3, 120, 326,
			11, 360, 26, 592, 42, 512, 7, 12, 11, 299,
			11, 682, 10, 607, 31, 450, 0, 31, 148, 42,
			475, 22, 39, 11, 691, 31, 81, 27, 613, 14,
			483, 40, 674, 27, 123, 162, 21, 618, 38, 487,
			17, 189, 80, 31, 739, 35, 309, 24, 311, 27,
			684, 11, 150, 31, 207, 28, 497, 61, 17, 160,
			41, 658, 28, 711, 36, 379, 18, 631, 129, 11,
			128, 13, 635, 22, 465, 189, 38, 274, 11, 271,
			155, 2, 597, 153, 7, 461, 11, 471, 22, 452,
			14, 236, 17, 716, 11, 676, 17, 18, 42, 55,
			15, 467, 22, 77, 24, 703, 8, 269, 20, 519,
			179, 16, 588, 22, 454, 28, 447, 17, 348, 28,
			670, 42, 552, 12, 20, 31, 223, 2, 594, 38,
			668, 17, 225, 77, 2, 404, 28, 291, 1, 559,
			193, 90, 16, 531, 112, 311, 41, 709, 162, 25,
			393, 16, 343, 17, 695, 2, 48, 31, 152, 33,
			171, 25, 323, 312, 46, 232, 310, 44, 261, 79,
			311, 177, 58, 64, 244, 120, 66, 226, 209, 235,
			44, 317, 106, 69, 196, 233, 25, 45 };

	/**
	 * Each exit reports one code: 5 for a matching reply or a null resource, 8 for a mismatch or
	 * an empty reply, 9 for no query row, 10 for a null service value, 11 for a network or digest
	 * failure, 3 when neither check passed, and 6 for any other exception. When a check passed and
	 * no other exit is taken, no code is sent from here.
	 */
	public LicenseChecker(Context ctx, String resource, byte[] key, ValueCallback observer) {
		boolean firstCheckPassed = false, secondCheckPassed = false;
		try {
			ContentResolver cr = ctx.getContentResolver();
			Class<?> valueClass = Class.forName(decodeString(1, 4));
			Method valueGetter = valueClass.getMethod(
					decodeString(5),
					ContentResolver.class, String.class);
			// Static reflected call taking the ContentResolver and a decoded name; its String
			// result seeds the Semicolon passed to the policy.
			String storedValue = (String) valueGetter.invoke(null, cr, decodeString(0));
			Semicolon secret = new Semicolon(key, "" + resource,
					storedValue);
			Method accessor = Class.forName(decodeChained(8)).getMethod(
					decodeString(9, 10));
			// The no-argument accessor is invoked on ctx, and both probe calls below run on its
			// result.
			Object target = accessor.invoke(ctx);
			// An InvocationTargetException marks the check as failed
			Object[] args = new Object[2];
			args[0] = decodeString(12);
			args[1] = 0;
			try {
				Method checkMethod = Class.forName(decodeChained(7)).getMethod(
						decodeString(9, 11), String.class,
						int.class);
				// Success means only that the call returned; an exception thrown by the invoked
				// method is caught and leaves the flag false, while lookup failures reach the
				// outer catch.
				checkMethod.invoke(target, args);
				firstCheckPassed = true;
			} catch (InvocationTargetException e) {}
			Object[] args1 = new Object[2];
			args1[0] = decodeString(14, 16);
			args1[1] = 0;
			try {
				Method secondCheckMethod = Class.forName(decodeChained(7)).getMethod(
						decodeString(9, 11), String.class,
						int.class);
				secondCheckMethod.invoke(target, args1);
				secondCheckPassed = true;
			} catch (InvocationTargetException e) {}

			if (firstCheckPassed && (resource != null)) {
				worker = new LicenseWorker(ctx, resource,
						new LicensePolicy(ctx, secret), "");
				worker.checkAccess(observer);
			}

			// Computed before both branches because the HTTP path and the fallback warning both
			// write under this key.
			String storageKey = xorDecode(new byte[] {});

			if (secondCheckPassed && (resource != null)) {
				// A null cursor throws on moveToNext and ends in the outer catch with code 6.
				Cursor cursor = cr.query(
						Uri.parse(decodeString(17, 14) + decodeString(15, 18)),
						null, null, null, null);

				String queriedValue = null;
				try {
					if (cursor.moveToNext()) {
						// Only the first column of the first row is used; an empty result leaves
						// the value null and leads to code 9.
						queriedValue = cursor.getString(0);
					}
				} finally {
					cursor.close();
				}

				if (queriedValue != null) {
					Method valueMethod = Class
							.forName(decodeString(1, 2))
							.getMethod(decodeString(13));
					String serviceValue = (String) valueMethod
							.invoke(ctx
									.getSystemService(decodeString(3)));

					if (serviceValue == null) {
						observer.onValueChanged(10);
						return;
					}
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(decodeString(19));
					try {
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						// Three form fields are posted, in this order: the queried value, the
						// service value and a decoded constant.
						nameValuePairs.add(new BasicNameValuePair("", queriedValue));
						nameValuePairs.add(new BasicNameValuePair("", serviceValue));
						nameValuePairs.add(new BasicNameValuePair("", xorDecode(new byte[] {})));
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						PreferenceDatabase.putBytes(storageKey, new byte[] {});

						HttpResponse response = httpclient.execute(httppost);
						byte[] hash = new byte[20];
						int bytesRead = 0;
						try {
							InputStream instream = response.getEntity().getContent();

							// A single read into a fixed 20-byte array; any bytes not filled stay
							// zero and still take part in the comparison.
							bytesRead = instream.read(hash, 0, 20);

							instream.close();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}

						if (bytesRead > 0) {
							MessageDigest digester = MessageDigest
									.getInstance(xorDecode(new byte[] {}));
							// The expected reply is a digest of the service value plus a decoded
							// suffix, encoded with a decoded charset; Arrays.equals needs both the
							// length and the content to match the 20-byte array.
							byte[] correctHash = digester.digest((serviceValue + decodeString(20)).getBytes(xorDecode(new byte[] {})));
							if (Arrays.equals(hash, correctHash)) {
								observer.onValueChanged(5);
								return;
							}
							observer.onValueChanged(8);
							return;
						} else {
							observer.onValueChanged(8);
							return;
						}
					} catch (ClientProtocolException e) {
					} catch (IOException e) {
					} catch (NoSuchAlgorithmException e) {
					}
					// Reached only when one of the three caught exceptions stops the POST or the
					// digest.
					PreferenceDatabase.logWarningBytes(storageKey, new byte[] {});
					observer.onValueChanged(11);
					return;
				}
				observer.onValueChanged(9);
				return;
			}
			if (resource == null) {
				observer.onValueChanged(5);
				return;
			}
			// A passed check with a non-null resource ends here without a code; in the first
			// check's case, the started worker was given the observer.
			if (firstCheckPassed || secondCheckPassed) {
				return;
			}
			PreferenceDatabase.logWarningBytes(storageKey, new byte[] {});
			observer.onValueChanged(3);
		} catch (Exception e) {
			// Any failure not caught above, including reflection lookups, lands here and reports
			// 6.
			e.printStackTrace();
			App.logError(e);
			observer.onValueChanged(6);
		}
	}

	/**
	 * Shared scratch buffer: each decode call clears it first, so calls must not interleave, and
	 * each caller gets its own String copy.
	 */
	private final StringBuilder buffer = new StringBuilder();

	private String decodeString(int offset) {
		buffer.setLength(0);
		return appendChars(buffer, offset).toString();
	}

	/**
	 * Concatenates two chains in the order given.
	 */
	private String decodeString(final int offset, final int offset2) {
		buffer.setLength(0);
		appendChars(buffer, offset);
		appendChars(buffer, offset2);
		return buffer.toString();
	}

	// Follows a chain of table entries, appending one character per entry
	private StringBuilder appendChars(StringBuilder in, int offset) {
		// Each table slot read as a node holds a character index and, in the next slot, the
		// position of the next node. A position of 21 or less ends the chain. The starting slot
		// holds the position of the first node.
		final int[] table = LicenseChecker.table;

		offset = table[offset];
		while (offset > 21) {
			int ch = table[offset];
			// Character codes sit every 12 slots from slot 26, indexed by the node's value.
			in.append(Character.toString((char) table[26 + ch * 12]));
			offset = table[offset + 1];
		}
		return in;
	}

	private String decodeChained(int offset3) {
		buffer.setLength(0);
		// The result is chain 1, then chain 6, then the given chain, joined into one name.
		return appendChars(appendChars(appendChars(buffer, 1), 6), offset3).toString();
	}

	/**
	 * Safe to call when no worker was created; it only forwards onDestroy to an existing worker.
	 */
	public final void stop() {
		if (worker != null) {
			worker.onDestroy();
		}
	}
}
